package com.taldelor.live.core.socketIO.packet;

import org.json.JSONObject;

/**
 * A packet the server pushes unasked; PacketFactory makes one for each code that is mapped.
 */
public class BaseSocketNotify {

    /**
     * Reads the notify's data; subclasses call super, then read their own fields.
     */
    protected void decodeData(JSONObject data) {
    }
}
