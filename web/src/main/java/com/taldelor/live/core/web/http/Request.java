package com.taldelor.live.core.web.http;

import com.taldelor.live.core.api.task.ApiTask;

/**
 * A web call as an {@link ApiTask}, so TaskExecutor runs it as it runs the core's requests; its
 * response is the task's result.
 */
public abstract class Request<T extends Response> extends ApiTask<T> {

    /**
     * path goes straight to ApiTask. RoomScopeRequest passes null here and sets its URL right
     * after.
     */
    public Request(String path) {
        super(path);
    }

    public T getResponse() {
        return getResult();
    }

    public void setResponse(T response) {
        setResult(response);
    }

    public boolean isCancel() {
        return isCancelled();
    }

    /**
     * Breaks off the call's connection.
     */
    public abstract void onAbort();
}
