/*
 * Runs ApiTask instances on a background thread. submit attaches the caller's result box, counts
 * the attempt, queues a TaskRunner and returns the box at once; the runner then calls execute,
 * which fills the box and posts the callback. Tasks on the shared single-thread executor run one
 * after another, in submit order.
 */
package com.taldelor.live.core.api.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步任务提交管理器
 */
public final class TaskExecutor {
    private static TaskExecutor instance = new TaskExecutor();
    /**
     * 用于泛型请求的单线程线程池
     */
    private ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * 多线程线程池,目前未被使用
     */
    private final ExecutorService multiExecutor = Executors.newFixedThreadPool(8);
    private final Handler handler = new Handler(
            Looper.getMainLooper());

    public static TaskExecutor getInstance() {
        return instance;
    }

    public final <R extends ApiResult> ApiResult submit(final ApiTask<R> task,
                                                        final R result) {
        return submitOn(executor, task, result);
    }

    /**
     * 泛型请求,交给线程池处理
     *
     * @param service 用于执行此泛型请求的线程池
     * @param result  task执行完毕后,存放task异步执行结果的盒子
     * @param task    泛型任务
     * @param <R>     泛型任务的结果类型
     * @return 返回存放task异步执行结果的盒子
     */
    private <R extends ApiResult> ApiResult submitOn(final ExecutorService service,
                                                     final ApiTask<R> task, final R result) {

        // Locks the task, then the result, so the result, the attempt count and the future are set
        // together against other code that locks the same objects.
        synchronized (task) {
            synchronized (result) {
                task.setResult(result);
                task.setAttempts(task.getAttempts() + 1);
                task.setFuture(service.submit(new TaskRunner<R>(task)));
            }
        }

        // The returned box is still unfilled; its code is set later on the worker thread.
        return result;
    }

    final class TaskRunner<R extends ApiResult> implements Callable {
        private ApiTask<R> task;

        public TaskRunner(ApiTask<R> task) {
            this.task = task;
        }

        @Override
        public final Object call() {
            // The value returned here becomes the future's value, and it is the same result box
            // the task holds.
            return task.execute();
        }
    }
}
