/*
 * A Message whose type reports NOTIFY, as received for sendNotify messages.
 */
package com.taldelor.live.chat;

public class NotifyMessage extends Message {
    @Override
    public int getMessageType() {
        return NOTIFY;
    }
}
