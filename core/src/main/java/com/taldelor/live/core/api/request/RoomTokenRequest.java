/*
 * Requests a room-scoped access token by posting password, nick name and a composed room key to
 * the routed "AccessToken" endpoint.
 */
package com.taldelor.live.core.api.request;

import com.taldelor.live.core.GLConfig;
import com.taldelor.live.core.api.response.AuthTokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

public final class RoomTokenRequest extends BaseApiRequest<AuthTokenResponse> {


    private String password;

    private String nickName;

    private String roomId;


    /**
     * The scope argument is accepted but not stored; the body always asks for the room scope.
     */
    public RoomTokenRequest(String scope,String roomId,String password,String nickName) {

        this.password = password;
        this.roomId = roomId;
        this.nickName = nickName;
    }

    @Override
    protected final String getApiName() {
        return "AccessToken";
    }

    @Override
    protected final JSONObject fillParams(JSONObject params) throws JSONException {

        params.put("scope", "room");
        params.put("password", password);
        params.put("nickName", nickName);
        // The room key joins the room id and GLConfig.companyId with "@"; e.g. room "101" gives
        // "101@" followed by the company id. roomId is not sent as a field of its own.
        params.put("roomKey", roomId + "@" + GLConfig.companyId);

        return params;
    }
}
