/*
 * An empty reply to SendMessageReq; the shared code 1002 pairs the two.
 */
package com.taldelor.live.chat.packet;

import com.taldelor.live.core.socketIO.packet.BaseSocketACK;

public class SendMessageAck extends BaseSocketACK {
    public SendMessageAck() {
        super(1002);
    }
}
