/*
 * A Message whose type reports TEXT, as received for sendText messages.
 */
package com.taldelor.live.chat;

public class TextMessage extends Message {
    @Override
    public int getMessageType() {
        return TEXT;
    }
}
