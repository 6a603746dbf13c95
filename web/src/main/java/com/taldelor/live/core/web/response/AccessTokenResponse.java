/*
 * Reads an access-token reply from the whole body, not from an entity: the top-level status comes
 * first, and only on 200 the accessToken, expiresIn and optional role. It then copies the token
 * and role into the session and marks the session valid. The entity and entities overloads throw,
 * since this reply never goes through them.
 */
package com.taldelor.live.core.web.response;

import com.taldelor.live.core.GLRoomSession;
import com.taldelor.live.core.model.AuthToken;
import com.taldelor.live.core.model.Role;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessTokenResponse extends RoomScopeResponse {

	private AuthToken authToken;

	/**
	 * Must be set before parse; a 200 reply with no session throws when the token is copied.
	 */
	private GLRoomSession session;

	@Override
	protected void parse(JSONObject jsonObject) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void parse(JSONArray jsonArray) {
		throw new UnsupportedOperationException();

	}

	@Override
	public void parse(String json) throws JSONException {
		JSONObject jsonObject = new JSONObject(json);
		setStatus(jsonObject.getInt("status"));

		if (HttpURLConnection.HTTP_OK != getStatus()) {
			return;
		}

		authToken = new AuthToken();

		authToken.setAccessToken(jsonObject.getString("accessToken"));
		authToken.setExpiresIn(jsonObject.getLong("expiresIn"));
		// Without a role key, the session gets whatever role AuthToken holds when setRole was
		// never called.
		if (jsonObject.has("role")) {
			int role = jsonObject.getInt("role");
			authToken.setRole(Role.getRole(role));
		}

		session.setRole(authToken.getRole());
		session.setAccessToken(authToken.getAccessToken());
		session.getIsValid().set(true);
	}

	public GLRoomSession getSession() {
		return session;
	}

	public void setSession(GLRoomSession session) {
		this.session = session;
	}

	public AuthToken getAuthToken() {
		return authToken;
	}
}
