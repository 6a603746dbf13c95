/*
 * Fills a LiveContext with the recording status and user count from a successful response's
 * "entity"; getLiveContext returns null until an entity is parsed, and the holder's string fields
 * are not set here.
 */
package com.taldelor.live.core.api.response;

import com.taldelor.live.core.Code;
import com.taldelor.live.core.model.LiveContext;

import org.json.JSONObject;

public final class LiveContextResponse extends BaseResponse {

	private LiveContext liveContext;

	@Override
	protected void parseEntity(JSONObject rootJson) {
		if (Code.SUCCESS != getCode())
			return;

		this.liveContext = new LiveContext();
		// Missing keys read as 0.
		this.liveContext.setRecordingStatus(rootJson.optInt("recordingStatus"));
		this.liveContext.setPlayUserCount(rootJson.optInt("playUserCount"));
	}

	@Override
	protected void parseEntities() {}

	public LiveContext getLiveContext() {
		return this.liveContext;
	}
}
