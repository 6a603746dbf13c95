/*
 * Status codes carried by Data replies to Ack callbacks. Negative values mark conditions detected
 * on the client, such as a dropped socket, a call before login, or a failed chat-server address
 * lookup. Failure codes from socket requests are passed through as received.
 */
package com.taldelor.live.chat;

/**
 * 错误代码
 */
public interface Code{
    int SUCCESS = 200;
    /**
     * 通用错误代码
     */
    int FAILED = 300;
    /**
     * 验证失败, 无效的token
     */
    int VERIFY_FAILED = 401;

    /**
     * 无效角色
     */
    int IVNALID_ROLE = 403;
    /**
     * 系统错误
     */
    int SYSTEM_ERROR = 500;
    /**
     * 无权限
     */
    int PERMISSION_DENIED = 1001;
    /**
     * 被禁言
     */
    int DISABLE_SPEAK = 1003;
    /**
     * 内容为空
     */
    int CONTENT_IS_NULL = 1005;
    /**
     * 无效目标ID
     */
    int INVALID_TARGET_ID = 1007;
    /**
     * 没有权限访问
     */
    int FORBIDDEN = 1009;

    /**
     * 网络断开
     */
    int NETWORK_DISCONNECT = - 102;
    /**
     * 当前未登陆
     */
    int NOT_LOGIN = -103;

    /**
     * 获取服务器地址失败
     */
    int GET_SERVER_URL_FAILED = -105;
}
