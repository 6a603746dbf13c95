/*
 * Reads the "apiUrl" string from a successful response's "entity" object and hands it out through
 * getApiUrl.
 */
package com.taldelor.live.core.api.response;

import org.json.JSONObject;

public final class ApiUrlResponse extends BaseResponse {

	private String apiUrl;

	@Override
	protected void parseEntity(JSONObject rootJson) {
		// optString yields an empty string when "apiUrl" is missing.
		this.apiUrl = rootJson.optString("apiUrl");
	}

	@Override
	protected void parseEntities()
	{
		throw new UnsupportedOperationException();
	}

	public String getApiUrl()
	{
		return this.apiUrl;
	}

}
