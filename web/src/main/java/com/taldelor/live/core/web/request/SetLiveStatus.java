/*
 * Posts the SetLiveStatus method with a timeout and a live status, sent as the status enum's
 * ordinal; SetLiveStatusResponse parses the reply.
 */
package com.taldelor.live.core.web.request;

import com.taldelor.live.core.model.LiveStatus;
import com.taldelor.live.core.web.response.SetLiveStatusResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SetLiveStatus extends
		RoomScopeRequest<SetLiveStatusResponse> {
	private int timeout;
	private LiveStatus status;

	public SetLiveStatus(int timeout, LiveStatus status) {
		this.timeout = timeout;
		this.status = status;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public LiveStatus getmStatus() {
		return status;
	}

	public void setmStatus(LiveStatus status) {
		this.status = status;
	}

	@Override
	protected JSONObject encodeParam(JSONObject jsonObject) throws JSONException {
		jsonObject.put("timeout", timeout);
		// The server gets the enum's position, so reordering the LiveStatus constants changes what
		// is sent; a null status throws here, which sendRequest catches.
		jsonObject.put("status", status.ordinal());

		return jsonObject;
	}

	@Override
	protected String getMethod() {
		return "SetLiveStatus";
	}
}
