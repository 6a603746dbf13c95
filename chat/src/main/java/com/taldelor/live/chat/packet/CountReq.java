/*
 * Requests a count under code 1003 with no body, since encodeData returns null and PacketFactory
 * then omits data. Its reply decodes as a CountAck.
 */
package com.taldelor.live.chat.packet;

import com.taldelor.live.core.socketIO.packet.BaseSocketReq;

import org.json.JSONObject;

public class CountReq extends BaseSocketReq<CountAck> {
    public CountReq() {
        super(1003, CountAck.class);
    }

    @Override
    protected JSONObject encodeData() {
        return null;
    }
}
