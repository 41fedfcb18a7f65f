/*
 * Defers a Callback's onComplete call so an executor can run it later.
 */
package com.telvitor.dashlinq.async;

public class OnCompleteRunnable implements Runnable {

    private final Callback mCallback;

    public OnCompleteRunnable(Callback callback) {
        mCallback = callback;
    }

    @Override
    public void run() {
        mCallback.onComplete();
    }
}
