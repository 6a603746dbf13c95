/*
 * The reply to CountReq, sharing its code 1003. decodeData reads the count from the reply's data,
 * and optInt gives 0 when the key is absent.
 */
package com.taldelor.live.chat.packet;

import com.taldelor.live.core.socketIO.packet.BaseSocketACK;

import org.json.JSONObject;

public class CountAck extends BaseSocketACK {
    private int count;

    public CountAck() {
        super(1003);
    }

    public int getCount() {
        return count;
    }

    @Override
    protected void decodeData(JSONObject data) {
        super.decodeData(data);
        count = data.optInt("count");
    }
}
