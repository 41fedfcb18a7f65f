/*
 * Lazily creates one shared set of executors: a single lowest-priority worker, a pool of
 * background-priority workers, and a main-thread executor. Callers get the instance through
 * getInstance and submit Runnables with the execute methods. In each pool, tasks wait in an
 * unbounded queue until a worker is free.
 */
package com.telvitor.dashlinq.async.threadpool;

import android.os.Process;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DefaultExecutorSupplier implements IExecutor {

    private static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    private static volatile DefaultExecutorSupplier sInstance = null;
    private final ThreadPoolExecutor mForBackgroundTasks;
    private final ThreadPoolExecutor mForLowestBackgroundTasks;
    private final Executor mMainThreadExecutor;

    private DefaultExecutorSupplier() {
        // One worker, so lowest-priority tasks run one at a time in submission order.
        mForLowestBackgroundTasks = new ThreadPoolExecutor(
                1,
                1,
                60L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new PriorityThreadFactory(Process.THREAD_PRIORITY_LOWEST));

        // Core and max sizes match and the queue is unbounded, so the pool holds twice the core
        // count, for example 8 workers on 4 cores, and extra tasks queue.
        mForBackgroundTasks = new ThreadPoolExecutor(
                NUMBER_OF_CORES * 2,
                NUMBER_OF_CORES * 2,
                60L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new PriorityThreadFactory(Process.THREAD_PRIORITY_BACKGROUND));

        mMainThreadExecutor = new MainThreadExecutor();
    }

    public static DefaultExecutorSupplier getInstance() {
        // Double-checked creation: the volatile field lets the unlocked read see a fully built
        // instance, and the second check under the lock stops two threads from each constructing
        // one.
        if (sInstance == null) {
            synchronized (DefaultExecutorSupplier.class) {
                if (sInstance == null)
                    sInstance = new DefaultExecutorSupplier();
            }
        }
        return sInstance;
    }

    public void cancelBG(Runnable task) {
        // Removes the task only while it is still queued; a task a worker has already taken keeps
        // running.
        mForBackgroundTasks.remove(task);
    }

    public void executeBG(Runnable task) {
        mForBackgroundTasks.execute(task);
    }

    public void executeLowestBG(Runnable task) {
        mForLowestBackgroundTasks.execute(task);
    }

    public void executeUI(Runnable command) {
        mMainThreadExecutor.execute(command);
    }

    public ThreadPoolExecutor forBackgroundTasks() {
        return mForBackgroundTasks;
    }

    /**
     * For main thread tasks
     *
     */
    public Executor forMainThreadTasks() {
        return mMainThreadExecutor;
    }
}
