/*
 * Fills a ServerUrl with three server addresses from a successful response's "entity";
 * getServerUrl returns null until that happens or after a failed status.
 */
package com.taldelor.live.core.api.response;

import com.taldelor.live.core.Code;
import com.taldelor.live.core.model.ServerUrl;

import org.json.JSONObject;

public final class ServerUrlResponse extends BaseResponse {

	private ServerUrl serverUrl;

	public ServerUrl getServerUrl() {
		return this.serverUrl;
	}

	@Override
	protected void parseEntity(JSONObject rootJson) {
		if (Code.SUCCESS != getCode())
			return;

		this.serverUrl = new ServerUrl();
		// The JSON key "chatWebServer" maps to the chatWebServerUrl property; a missing key gives
		// an empty string.
		this.serverUrl.setChatWebServerUrl(rootJson.optString("chatWebServer"));
		this.serverUrl.setStatiWebServer(rootJson.optString("statiWebServer"));
		this.serverUrl.setStatusWebServer(rootJson.optString("statusWebServer"));
	}

	@Override
	protected void parseEntities() {}
}
