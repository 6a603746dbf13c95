/*
 * Posts a recording start and end date, as longs, to the routed "SetRecordingTime" endpoint.
 */
package com.taldelor.live.core.api.request;

import com.taldelor.live.core.api.response.ServerTimeResponse;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecordingTimeRequest extends
		BaseApiRequest<ServerTimeResponse> {
	private long startDate;

	private long endDate;

	public RecordingTimeRequest() {
		// The no-argument form sends both startDate and endDate as 0.
		this(0, 0);
	}

	public RecordingTimeRequest(long startDate, long endDate) {

		this.startDate = startDate;
		this.endDate = endDate;
	}

	@Override
	protected final JSONObject fillParams(JSONObject params) throws JSONException {
		params.put("startDate", startDate);
		params.put("endDate", endDate);

		return params;
	}

	@Override
	protected final String getApiName() {
		return "SetRecordingTime";
	}

}
