/*
 * Asks for a room-entry access token. It posts scope, room id, password, nick name and a derived
 * secretKey to the routed "AccessToken" endpoint.
 */
package com.taldelor.live.core.api.request;

import com.taldelor.live.core.GLConfig;
import com.taldelor.live.core.api.response.AuthTokenResponse;
import com.taldelor.live.core.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class EnterRoomRequest extends BaseApiRequest<AuthTokenResponse> {
    private String scope;
    private String roomId;
    private String password;
    private String nickName;

    public EnterRoomRequest(String scope, String roomId, String password, String nickName) {
        this.scope = scope;
        this.roomId = roomId;
        this.password = password;
        this.nickName = nickName;
    }

    @Override
    protected final String getApiName() {
        return "AccessToken";
    }

    @Override
    protected final JSONObject fillParams(JSONObject params) throws JSONException {
        params.put("scope", scope);
        params.put("roomId", roomId);
        params.put("password", password);
        params.put("nickName", nickName);
        // secretKey is the MD5 of roomId, password and GLConfig.accessSecret joined with no
        // separator; e.g. "12" and "ab" hash "12ab" followed by the secret. A null field joins as
        // the text "null".
        params.put("secretKey", StringUtil.getMD5Str(roomId + password + GLConfig.accessSecret));

        return params;
    }
}
