/*
 * Decodes a pushed message packet once PacketFactory has a mapping from its code to this class.
 */
package com.taldelor.live.chat.packet;

import com.taldelor.live.core.socketIO.packet.BaseSocketNotify;

import org.json.JSONObject;

/**
 * A message from another member of the room (notify 2002).
 */
public class MessageNotify extends BaseSocketNotify {
    private int type;
    private String text;
    private String extra;
    private String sendId;
    private String sendName;

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public String getExtra() {
        return extra;
    }

    public String getSendId() {
        return sendId;
    }

    public String getSendName() {
        return sendName;
    }

    @Override
    protected void decodeData(JSONObject data) {
        // Each field is read with optInt or optString, so a missing key decodes as 0 for type and
        // as an empty string for the others instead of throwing. super runs first so that anything
        // the base class reads is decoded before these fields.
        super.decodeData(data);
        type = data.optInt("type");
        text = data.optString("text");
        extra = data.optString("extra");
        sendId = data.optString("sendId");
        sendName = data.optString("sendName");
    }
}
