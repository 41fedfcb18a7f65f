/*
 * Creates threads whose body first applies a fixed Android thread priority and then runs the task.
 */
package com.telvitor.dashlinq.async.threadpool;

import java.util.concurrent.ThreadFactory;

class PriorityThreadFactory implements ThreadFactory {

    private final int mThreadPriority;

    PriorityThreadFactory(int threadPriority) {
        mThreadPriority = threadPriority;
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        Runnable wrapperRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Called inside the new thread because the priority applies to the calling
                    // thread; a failure is ignored and the task still runs.
                    android.os.Process.setThreadPriority(mThreadPriority);
                } catch (Throwable ignored) {
                }
                runnable.run();
            }
        };
        return new Thread(wrapperRunnable);
    }
}
