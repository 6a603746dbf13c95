/*
 * Reads the chat and visitor URLs from the entity object into a new ClientUrl.
 */
package com.taldelor.live.core.web.response;

import com.taldelor.live.core.model.ClientUrl;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetClientUrlsResponse extends RoomScopeResponse {

	private ClientUrl clientUrl;

	@Override
	protected void parse(JSONObject jsonObject) {
		if (HttpURLConnection.HTTP_OK != getStatus()) {
			return;
		}

		clientUrl = new ClientUrl();
		// Errors are caught here, so a missing key keeps status 200; if modChatUrl is missing,
		// neither URL is set.
		try {
			clientUrl.setModChatUrl(jsonObject.getString("modChatUrl"));
			clientUrl.setEducVisitorUrl(jsonObject.getString("educVisitorUrl"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void parse(JSONArray jsonArray) {

	}

	public ClientUrl getClientUrl() {
		return clientUrl;
	}
}
