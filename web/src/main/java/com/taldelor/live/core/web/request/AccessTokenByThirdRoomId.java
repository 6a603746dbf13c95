/*
 * Asks the AccessToken API for a token to a third party's room. The body sends the scope, password
 * and nickname, plus a roomKey that joins the room id to GLConfig.companyId with "@". No room id
 * field or signature is sent.
 */
package com.taldelor.live.core.web.request;

import com.taldelor.live.core.GLConfig;
import com.taldelor.live.core.web.response.AccessTokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A room token for a third party's room, roomId@companyId, with the body that RoomTokenRequest
 * sends.
 */
public class AccessTokenByThirdRoomId extends RoomScopeRequest<AccessTokenResponse> {
	private String scope;
	private String roomId;
	private String password;
	private String nickName;

	public AccessTokenByThirdRoomId(String scope, String roomId, String password, String nickName) {
		this.scope = scope;
		this.roomId = roomId;
		this.password = password;
		this.nickName = nickName;
	}

	@Override
	protected JSONObject encodeParam(JSONObject jsonObject) throws JSONException {
		jsonObject.put("scope", scope);
		jsonObject.put("password", password);
		jsonObject.put("nickName", nickName);
		// roomId is stored but sent only inside roomKey. For example, room "r1" with companyId
		// "c9" gives "r1@c9".
		jsonObject.put("roomKey", roomId + "@" + GLConfig.companyId);
		return jsonObject;
	}

	@Override
	protected String getMethod() {
		return "AccessToken";
	}
}
