/*
 * Holds the integer status code that request code sets and callbacks read.
 */
package com.taldelor.live.core.api.task;

/**
 * 异步请求的返回包结构
 */
public abstract class ApiResult {

    private int code;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
