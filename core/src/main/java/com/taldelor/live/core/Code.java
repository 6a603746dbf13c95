/*
 * Result codes: server HTTP-style codes and negative client-side codes.
 */
package com.taldelor.live.core;

/**
 * 错误码定义
 *
 */
public interface Code {
    int SUCCESS = 200;
    int VERIFY_FAILED = 401;


    // 客户端自己定义的错误码
    int CANCELED = -101;
    int NETWORK_ERROR = -102;
    int GET_SERVER_URL_FAILED = -103;
}
