/*
 * Reads the user id, the Windows publisher version and its download URL from the entity object
 * that RoomScopeResponse.parse passes in once the reply status is 200.
 */
package com.taldelor.live.core.web.response;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetClientSdkResponse extends RoomScopeResponse {

	private int userId;
	/**live windows publisher version*/
	private int publishWinVersion;
	/**live windows publisher download url*/
	private String publishWinDownUrl;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getPublishWinVersion() {
		return publishWinVersion;
	}

	public void setPublishWinVersion(int publishWinVersion) {
		this.publishWinVersion = publishWinVersion;
	}

	public String getPublishWinDownUrl() {
		return publishWinDownUrl;
	}

	public void setPublishWinDownUrl(String publishWinDownUrl) {
		this.publishWinDownUrl = publishWinDownUrl;
	}

	@Override
	protected void parse(JSONObject jsonObject) throws JSONException {
		// getStatus here is the value that the base parse has just read from the body.
		if (HttpURLConnection.HTTP_OK != getStatus()) {
			return;
		}

		// A missing key throws JSONException, which reaches execute and ends the request with
		// -101, possibly after some fields are already set.
		setUserId(jsonObject.getInt("userId"));
		setPublishWinVersion(jsonObject.getInt("publishWinVersion"));
		setPublishWinDownUrl(jsonObject.getString("publishWinDownUrl"));
	}

	/**
	 * An entities array is ignored, leaving every field at its default.
	 */
	@Override
	protected void parse(JSONArray jsonArray) {

	}
}
