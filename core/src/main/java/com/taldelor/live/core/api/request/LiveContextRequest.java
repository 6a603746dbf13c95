/*
 * Posts an empty JSON body to the routed "GetLiveContext" endpoint; the result object comes from
 * the caller's submit call.
 */
package com.taldelor.live.core.api.request;

import com.taldelor.live.core.api.response.LiveContextResponse;

import org.json.JSONObject;

public final class LiveContextRequest extends BaseApiRequest<LiveContextResponse> {

	@Override
	protected final JSONObject fillParams(JSONObject params) {
		return params;
	}

	@Override
	protected final String getApiName() {
		return "GetLiveContext";
	}
}
