/*
 * Posts SetRecordingTime with startDate and endDate as JSON numbers; BaseResponse parses the
 * reply.
 */
package com.taldelor.live.core.web.request;

import com.taldelor.live.core.web.response.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SetRecordingTime extends RoomScopeRequest<BaseResponse> {
	private long startDate;
	private long endDate;

	public SetRecordingTime() {
		// With no setters, a request made this way always sends 0 for both dates.
		this(0, 0);
	}

	public SetRecordingTime(long startDate, long endDate) {
		this.startDate = startDate;
		this.endDate = endDate;
	}

	@Override
	protected JSONObject encodeParam(JSONObject jsonObject) throws JSONException {
		jsonObject.put("startDate", startDate);
		jsonObject.put("endDate", endDate);

		return jsonObject;
	}

	@Override
	protected String getMethod() {
		return "SetRecordingTime";
	}
}
