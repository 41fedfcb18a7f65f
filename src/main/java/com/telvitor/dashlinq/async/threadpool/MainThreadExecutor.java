/*
 * Runs commands on the main thread by posting them, in order, to a Handler on the main Looper.
 */
package com.telvitor.dashlinq.async.threadpool;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

class MainThreadExecutor implements Executor {

    private final Handler mUIHandler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable command) {
        mUIHandler.post(command);
    }
}
