/*
 * Builds a message-send request under code 1002, whose reply decodes as SendMessageAck. Callers
 * set the fields first, and PacketFactory.encode then calls encodeData to build the body.
 */
package com.taldelor.live.chat.packet;

import com.taldelor.live.core.socketIO.packet.BaseSocketReq;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageReq extends BaseSocketReq<SendMessageAck> {
    private String extra;
    private String recvId;
    private String text;
    private int type;

    public SendMessageReq() {
        super(1002, SendMessageAck.class);
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setRecvId(String recvId) {
        this.recvId = recvId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    protected JSONObject encodeData() throws JSONException {
        JSONObject data = new JSONObject();
        // org.json's put removes a key whose value is null, so an unset extra, recvId or text is
        // left out of the body instead of being sent as null. type is always sent, as 0 if it was
        // never set.
        data.put("extra", extra);
        data.put("recvId", recvId);
        data.put("text", text);
        data.put("type", type);
        return data;
    }
}
