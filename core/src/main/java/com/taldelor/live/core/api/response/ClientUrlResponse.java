/*
 * Fills a ClientUrl with two visitor URLs from a successful response's "entity" object;
 * getClientUrl stays null on failure or when no entity arrives, and an "entities" array is
 * ignored.
 */
package com.taldelor.live.core.api.response;

import com.taldelor.live.core.Code;
import com.taldelor.live.core.model.ClientUrl;

import org.json.JSONObject;

public final class ClientUrlResponse extends BaseResponse {

	private ClientUrl clientUrl;

	@Override
	protected void parseEntity(JSONObject rootJson) {
		if (Code.SUCCESS != getCode())
			return;

		this.clientUrl = new ClientUrl();
		// A missing key leaves that URL as an empty string.
		this.clientUrl.setEducVisitorUrl(rootJson.optString("educVisitorUrl"));
		this.clientUrl.setModVisitorShareUrl(rootJson.optString("modVisitorShareUrl"));
	}

	public ClientUrl getClientUrl() {
		return this.clientUrl;
	}

	@Override
	protected void parseEntities() {}
}
