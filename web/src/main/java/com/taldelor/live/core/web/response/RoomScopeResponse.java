/*
 * Default parsing for room-scoped replies: it reads the top-level status, and on 200 passes the
 * entity object or the entities array to the subclass's matching overload.
 */
package com.taldelor.live.core.web.response;

import com.taldelor.live.core.web.http.Response;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RoomScopeResponse extends Response {

	public void parse(String json) throws JSONException {
		JSONObject jsonObject = new JSONObject(json);
		setStatus(jsonObject.getInt("status"));

		if (HttpURLConnection.HTTP_OK != getStatus()) {
			return;
		}

		// When both keys are present, only entity is parsed; when neither is, no subclass parse
		// runs.
		if (jsonObject.has("entity")) {
			parse(jsonObject.getJSONObject("entity"));
		} else if (jsonObject.has("entities")) {
			parse(jsonObject.getJSONArray("entities"));
		}
	}

	protected abstract void parse(JSONObject jsonObject) throws JSONException;

	protected abstract void parse(JSONArray jsonArray) throws JSONException;
}
