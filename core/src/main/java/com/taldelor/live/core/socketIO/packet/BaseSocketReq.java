package com.taldelor.live.core.socketIO.packet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request packet; the server's reply to it is decoded as an instance of its ack class.
 */
public abstract class BaseSocketReq<T extends BaseSocketACK> {
    /**
     * Sent as the envelope's "code".
     */
    private final int code;
    /**
     * Package-visible for PacketFactory. The class needs a no-argument constructor that
     * PacketFactory can call.
     */
    final Class<T> ackClass;

    protected BaseSocketReq(int code, Class<T> ackClass) {
        this.code = code;
        this.ackClass = ackClass;
    }

    public int getCode() {
        return code;
    }

    /**
     * The packet's body, or null for none.
     */
    protected abstract JSONObject encodeData() throws JSONException;
}
