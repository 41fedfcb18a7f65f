/*
 * No-op BgTaskListener adapter, so subclasses override only the events they need; distinct from
 * AbsBGTask.OnTaskListener.
 */
package com.telvitor.dashlinq.bg;

public abstract class OnTaskListener implements BgTaskListener {
    public void onCancelled(AbstractBgTask task) {}
    public void onFinished(AbstractBgTask task, Object result) {}
    public void onProgressUpdate(AbstractBgTask task, Object status) {}
    public void onStarted(AbstractBgTask task) {}
}
