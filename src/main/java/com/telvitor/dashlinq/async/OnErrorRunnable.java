/*
 * Captures a Callback and a Throwable so that onError with that Throwable can run later on an
 * executor.
 */
package com.telvitor.dashlinq.async;

public class OnErrorRunnable implements Runnable {

    private final Callback mCallback;
    private final Throwable mThrowable;

    public OnErrorRunnable(Callback callback, Throwable throwable) {
        mCallback = callback;
        mThrowable = throwable;
    }

    @Override
    public void run() {
        mCallback.onError(mThrowable);
    }
}
