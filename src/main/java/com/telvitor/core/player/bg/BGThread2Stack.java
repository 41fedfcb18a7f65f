/*
 * Runs a second, independent stack worker with its own singleton field, so its tasks execute in
 * parallel with those of the first stack thread. getInstance and cancelBGThread2Stack mirror the
 * parent's static methods but act on sInstance2.
 */
package com.telvitor.core.player.bg;

/**
 * Second background thread that runs tasks from a bounded stack,
 * most recently added task first.
 */
public class BGThread2Stack extends BGThread1Stack {

    protected static BGThread2Stack sInstance2;

    protected BGThread2Stack(String name) {
        super(name);
    }

    public synchronized static void cancelBGThread2Stack() {
        if (sInstance2 != null) {
            sInstance2.mIsCancel = true;
            sInstance2.cancelTasks();
            sInstance2.interrupt();
        }
    }

    public synchronized static BGThread2Stack getInstance() {

        if ((sInstance2 == null || (sInstance2.isFinished() && !sInstance2.isCancel()))) {
            sInstance2 = new BGThread2Stack("BG Thread2 Stack");
        }
        return sInstance2;
    }

    /**
     * Resets only sInstance2 and leaves the parent's sInstance untouched.
     */
    @Override
    public synchronized void clean() {
        mIsCancel = false;
        sInstance2 = null;
    }

}
