package com.taldelor.live.core.web.http;

import com.taldelor.live.core.api.task.ApiResult;

/**
 * A web call's reply; its status is the result's code.
 */
public abstract class Response extends ApiResult {

    /**
     * These only forward to getCode and setCode, and subclasses such as BaseResponse override
     * them.
     */
    public int getStatus() {
        return getCode();
    }

    public void setStatus(int status) {
        setCode(status);
    }
}
