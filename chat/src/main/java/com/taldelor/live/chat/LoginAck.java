/*
 * A login result handed to an Ack: Data's code plus the account and nickname login returns, which
 * the tests see as ann@chat-1 and ann.
 */
package com.taldelor.live.chat;

public class LoginAck extends Data {
    private String account;
    private String nickname;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
