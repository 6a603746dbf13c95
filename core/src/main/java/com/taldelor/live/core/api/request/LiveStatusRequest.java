/*
 * Reports a live status, together with a timeout value, to the routed "SetLiveStatus" endpoint.
 */
package com.taldelor.live.core.api.request;

import com.taldelor.live.core.api.response.ServerTimeResponseV2;
import com.taldelor.live.core.model.LiveStatus;

import org.json.JSONException;
import org.json.JSONObject;

public final class LiveStatusRequest extends
		BaseApiRequest<ServerTimeResponseV2> {

	private LiveStatus status;
	private int timeout;

	public LiveStatusRequest(int timeout, LiveStatus status) {
		this.timeout = timeout;
		this.status = status;
	}

	@Override
	protected final JSONObject fillParams(JSONObject params) throws JSONException {
		params.put("timeout", this.timeout);
		// The enum's ordinal is sent, so reordering the LiveStatus constants changes the numbers.
		// A null status throws here inside sendRequest, which then returns null.
		params.put("status", this.status.ordinal());

		return params;
	}

	@Override
	protected final String getApiName() {
		return "SetLiveStatus";
	}

}
