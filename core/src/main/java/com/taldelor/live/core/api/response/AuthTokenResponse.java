/*
 * Builds an AuthToken from the top level of a JSON response once its status equals Code.SUCCESS;
 * on any other status getAuthToken stays null. Because parse is overridden, the base entity
 * handling is skipped and neither parseEntity nor parseEntities is reached.
 */
package com.taldelor.live.core.api.response;

import com.taldelor.live.core.Code;
import com.taldelor.live.core.model.AuthToken;
import com.taldelor.live.core.model.Role;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthTokenResponse extends BaseResponse {

	private AuthToken authToken;

	@Override
	public void parse(String content) throws JSONException
	{
		JSONObject rootJson = new JSONObject(content);
		// getInt throws JSONException when "status" is missing or not numeric, so no token is
		// built.
		int status = rootJson.getInt("status");
		setCode(status);
		if (Code.SUCCESS != getCode())
			return;

		// Missing fields fall back to an empty access token and 0 for the numbers; the token's
		// issue time is taken here, when it is constructed.
		this.authToken = new AuthToken();
		this.authToken.setAccessToken(rootJson.optString("accessToken"));
		this.authToken.setExpiresIn(rootJson.optLong("expiresIn"));
		this.authToken.setUserStatus(rootJson.optInt("userStatus"));
		this.authToken.setRole(Role.getRole(rootJson.optInt("role")));
	}

	@Override
	protected void parseEntity(JSONObject rootJson)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	protected void parseEntities()
	{
		throw new UnsupportedOperationException();
	}

	public AuthToken getAuthToken() {
		return authToken;
	}
}
