/*
 * Receives session-wide events from GLChatSession rather than answers to single requests:
 * connection loss, reconnect progress and results, forced logout and incoming messages, each
 * delivered on the main thread.
 */
package com.taldelor.live.chat;

public interface ChatObserver{
    /**
     * 网络断开
     */
    void onDisconnected(GLChatSession client);

    /**
     * 重连成功
     */
    void onReloginSuccess(GLChatSession client);


    /**
     * 重连失败
     */
    void onReloginFailed(GLChatSession client);

    /**
     * 正在重连
     */
    void onRelogining(GLChatSession client);

    /**
     * 被踢
     */
    void onForceLogout(GLChatSession client);

    /**
     * 收到消息
     */
    void onReceiveMessage(GLChatSession client,Message message);
}
