package com.taldelor.live.chat;

/**
 * A result handed to an {@link Ack}; code is one of {@link Code}.
 */
public class Data {
    /**
     * Stays 0 until setCode; every result built in GLChatSession sets it before delivery.
     */
    private int code;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
