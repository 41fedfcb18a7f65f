/*
 * Wraps a Callback so its onResult call can be posted to an executor.
 */
package com.telvitor.dashlinq.async;

public class OnResultRunnable implements Runnable {

    private final Callback mCallback;

    public OnResultRunnable(Callback callback) {
        mCallback = callback;
    }

    @Override
    public void run() {
        mCallback.onResult();
    }
}
