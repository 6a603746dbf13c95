/*
 * Reads three server URLs from the entity object: chat, stati and status.
 */
package com.taldelor.live.core.web.response;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetServerUrlResponse extends RoomScopeResponse {

	private String	statiWebServer;
	private String	chatWebServerUrl;
	private String	statusWebServer;

	public String getStatiWebServer() {
		return statiWebServer;
	}

	public void setStatiWebServer(String statiWebServer) {
		this.statiWebServer = statiWebServer;
	}

	@Override
	protected void parse(JSONObject jsonObject) throws JSONException {
		if (HttpURLConnection.HTTP_OK != getStatus()) {
			return;
		}

		// The JSON key chatWebServer is stored in chatWebServerUrl.
		chatWebServerUrl = jsonObject.getString("chatWebServer");
		statiWebServer = jsonObject.getString("statiWebServer");
		statusWebServer = jsonObject.getString("statusWebServer");
	}

	/**
	 * An entities array is ignored, so all three URLs stay null.
	 */
	@Override
	protected void parse(JSONArray jsonArray) {
	}

	public String getChatWebServerUrl() {
		return chatWebServerUrl;
	}

	public void setChatWebServerUrl(String chatWebServerUrl) {
		this.chatWebServerUrl = chatWebServerUrl;
	}

	public String getStatusWebServer() {
		return statusWebServer;
	}

}
