/*
 * Builds a LiveContext from the entity object: the publisher and talker accounts, the share value,
 * the recording status and the play-user count.
 */
package com.taldelor.live.core.web.response;

import com.taldelor.live.core.model.LiveContext;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetLiveContextResponse extends RoomScopeResponse {

	private LiveContext	liveContext;

	@Override
	protected void parse(JSONObject jsonObject) throws JSONException {
		if (HttpURLConnection.HTTP_OK != getStatus()) {
			return;
		}

		// All five keys are required; if one is missing, the object stays partly filled and
		// execute sets status -101.
		liveContext = new LiveContext();
		liveContext.setPublisherAccount(jsonObject.getString("publisherAccount"));
		liveContext.setShare(jsonObject.getString("share"));
		liveContext.setTalkerAccount(jsonObject.getString("talkerAccount"));
		liveContext.setRecordingStatus(jsonObject.getInt("recordingStatus"));
		liveContext.setPlayUserCount(jsonObject.getInt("playUserCount"));
	}

	@Override
	protected void parse(JSONArray jsonArray) {

	}

	public LiveContext getLiveContext() {
		return liveContext;
	}
}
