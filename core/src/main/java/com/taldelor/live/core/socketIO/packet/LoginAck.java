/*
 * The reply to LoginReq under code 1001. decodeData reads nickname and account from the reply
 * data, each an empty string when its key is absent.
 */
package com.taldelor.live.core.socketIO.packet;

import org.json.JSONObject;

public class LoginAck extends BaseSocketACK {
    private String nickname;
    private String account;

    public LoginAck() {
        super(1001);
    }

    public String getNickname() {
        return nickname;
    }

    public String getAccount() {
        return account;
    }

    @Override
    protected void decodeData(JSONObject data) {
        super.decodeData(data);
        nickname = data.optString("nickname");
        account = data.optString("account");
    }
}
