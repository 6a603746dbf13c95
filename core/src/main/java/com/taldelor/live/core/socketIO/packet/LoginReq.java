/*
 * A login request under code 1001 whose body is just the token. Set token before emitting, because
 * put drops a null value and the body would then go as {}.
 */
package com.taldelor.live.core.socketIO.packet;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginReq extends BaseSocketReq<LoginAck> {
    public String token;

    public LoginReq() {
        super(1001, LoginAck.class);
    }

    @Override
    protected JSONObject encodeData() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("token", token);
        return data;
    }
}
