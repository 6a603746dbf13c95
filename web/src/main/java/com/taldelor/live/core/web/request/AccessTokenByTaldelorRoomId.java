/*
 * Asks the AccessToken API for a room token by room id. The constructor's fields go into the JSON
 * body unchanged, next to a secretKey that signs them with the app's secret.
 */
package com.taldelor.live.core.web.request;

import com.taldelor.live.core.GLConfig;
import com.taldelor.live.core.utils.StringUtil;
import com.taldelor.live.core.web.response.AccessTokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A room token for a room of this service, with the body that EnterRoomRequest sends.
 */
public class AccessTokenByTaldelorRoomId extends RoomScopeRequest<AccessTokenResponse> {
	private String scope;
	private String roomId;
	private String password;
	private String nickName;

	public AccessTokenByTaldelorRoomId(String scope, String roomId, String password, String nickName) {
		this.scope = scope;
		this.roomId = roomId;
		this.password = password;
		this.nickName = nickName;
	}

	@Override
	protected JSONObject encodeParam(JSONObject jsonObject) throws JSONException {
		jsonObject.put("scope", scope);
		jsonObject.put("roomId", roomId);
		jsonObject.put("password", password);
		jsonObject.put("nickName", nickName);
		// The digest input is roomId, password and GLConfig.accessSecret joined in that order with
		// no separator. For example, "r1" and "pw" give "r1pw" followed by the secret. A null
		// field is joined as the text "null", as Java string concatenation does.
		jsonObject.put("secretKey", StringUtil.getMD5Str(roomId + password + GLConfig.accessSecret));
		return jsonObject;
	}

	@Override
	protected String getMethod() {
		return "AccessToken";
	}
}
