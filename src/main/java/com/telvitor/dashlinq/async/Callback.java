/*
 * Receives completion, result and error notifications from the async runnables.
 */
package com.telvitor.dashlinq.async;

public interface Callback {

    void onComplete();
    void onResult();
    void onError(Throwable throwable);

}
