/*
 * Splits work between a background executor and the UI thread.
 */
package com.telvitor.dashlinq.async.threadpool;

public interface IExecutor {

    void executeBG(Runnable command);

    void executeUI(Runnable command);

}
