package com.taldelor.live.core.socketIO.packet;

import org.json.JSONObject;

/**
 * A reply packet.
 */
public class BaseSocketACK {
    /**
     * The subclass's fixed packet code, not the reply's result.
     */
    private final int code;

    public BaseSocketACK(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Reads the reply's data; subclasses call super, then read their own fields.
     */
    protected void decodeData(JSONObject data) {
    }
}
