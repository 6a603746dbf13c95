package com.taldelor.live.core.web.response;

import android.text.TextUtils;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetIPResponse extends RoomScopeResponse {

	/**
	 * Stays the value returned when the reply's ip is empty.
	 */
	private String ip = "0.0.0.0";

	@Override
	protected void parse(JSONObject jsonObject) {
		throw new UnsupportedOperationException();

	}

	@Override
	protected void parse(JSONArray jsonArray) {
		throw new UnsupportedOperationException();

	}

	public String getIp() {
		return ip;
	}

	@Override
	public void parse(String json) throws JSONException {
		// This reply has no status field. Status becomes 200 only for a non-empty ip, and a
		// missing "ip" throws.
		JSONObject jsonObject = new JSONObject(json);
		String ip = jsonObject.getString("ip");
		if (!TextUtils.isEmpty(ip)) {
			setStatus(HttpURLConnection.HTTP_OK);
			this.ip = ip;
		}
	}
}
