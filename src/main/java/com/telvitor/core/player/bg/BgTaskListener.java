/*
 * Callbacks that AbstractBgTask makes from whichever thread calls perform, each receiving the task
 * itself.
 */
package com.telvitor.core.player.bg;

public interface BgTaskListener {
    public void onCancelled(AbstractBgTask task);

    public void onFinished(AbstractBgTask task, Object result);

    public void onProgressUpdate(AbstractBgTask task, Object progress);

    public void onStarted(AbstractBgTask task);
}
