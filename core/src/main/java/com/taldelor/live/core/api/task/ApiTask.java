/*
 * Holds per-task state: the target url, the result box, the callback, the pending future and a
 * submit count. TaskExecutor fills this in before running execute on its thread, and request
 * subclasses read it while they run.
 */
package com.taldelor.live.core.api.task;

import com.taldelor.live.core.ApiCallback;

import java.util.concurrent.Future;

/**
 * 异步任务基类.<br>
 * 泛型T用于声明此异步任务的返回类型
 */
public abstract class ApiTask<T extends ApiResult> {
    /**
     * 该task最终发往服务器的url
     */
    private String url = null;
    /**
     * 任务执行结果
     */
    private T result;
    /**
     * 任务提交给线程池后,用于异步接收结果
     */
    private Future<T> future;
    /**
     * 请求回调接口
     */
    private ApiCallback<T> callback;

    /**
     * 任务被提交执行的次数
     */
    private int attempts;

    /**
     * The path argument is ignored; url starts as null and changes only through setUrl.
     */
    public ApiTask(final String path) {
    }

    private synchronized Future<T> getFuture() {
        return future;
    }

    /**
     * Reports false until a future has been attached, so cancellation is only seen after submit.
     */
    public final boolean isCancelled() {
        boolean isCancelled = false;
        synchronized (this) {
            if (getFuture() != null) {
                isCancelled = getFuture().isCancelled();
            }
        }
        return isCancelled;
    }

    public final void setFuture(Future<T> future) {
        this.future = future;
    }

    public abstract ApiResult execute();

    public final String getUrl() {
        return url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final T getResult() {
        return result;
    }

    public final void setResult(T result) {
        this.result = result;
    }

    public final ApiCallback<T> getCallback() {
        return callback;
    }

    public final void setCallback(ApiCallback<T> callback) {
        this.callback = callback;
    }

    public final int getAttempts() {
        return attempts;
    }

    /**
     * TaskExecutor increments this once per submission.
     */
    public final void setAttempts(int attempts) {
        this.attempts = attempts;
    }
}
