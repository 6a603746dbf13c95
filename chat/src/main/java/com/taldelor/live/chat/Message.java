/*
 * Abstract chat message whose subclasses give their type through getMessageType. GLChatSession
 * copies text, extra and receiver id into send requests, and fills text, extra, sender and
 * receiver fields from incoming notifies.
 */
package com.taldelor.live.chat;

public abstract class Message {
    /**
     * Type ids matched by GLChatSession.toMessage; a notify with any other type is dropped.
     */
    public static final int TEXT = 1;
    public static final int NOTIFY = 3;
    private String recvId;
    private String text;
    private String extra;
    private String senderId;
    private String recvNickname;
    private String senderNickname;
    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * GLChatSession writes this value into the send request's type.
     */
    public abstract int getMessageType();

    public String getRecvId() {
        return recvId;
    }

    public void setRecvId(String recvId) {
        this.recvId = recvId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getRecvNickname() {
        return recvNickname;
    }

    public void setRecvNickname(String recvNickname) {
        this.recvNickname = recvNickname;
    }

    public String getSenderNickname() {
        return senderNickname;
    }

    public void setSenderNickname(String senderNickname) {
        this.senderNickname = senderNickname;
    }
}
