/*
 * Receives lifecycle events from AbstractBgTask.perform and updateProgress, each with the
 * reporting task.
 */
package com.telvitor.dashlinq.bg;

public interface BgTaskListener {
    void onCancelled(AbstractBgTask task);
    void onFinished(AbstractBgTask task, Object result);
    void onProgressUpdate(AbstractBgTask task, Object status);
    void onStarted(AbstractBgTask task);
}
