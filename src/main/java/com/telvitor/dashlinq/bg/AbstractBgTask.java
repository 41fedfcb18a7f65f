/*
 * Base for tasks run by the queue threads: perform drives the lifecycle, calling run and reporting
 * start, finish, progress and cancellation to an optional listener. Cancellation is a flag that
 * perform checks between steps. A run already in progress stops only if the subclass polls
 * isCancelled.
 */
package com.telvitor.dashlinq.bg;

public abstract class AbstractBgTask {

    private int mId = IDS.NO_ID;
    private volatile boolean mIsCanceled = false;
    protected boolean mIsRunning = false;
    protected boolean mIsPerforming = false;
    protected volatile boolean mIsPerformed = false;
    protected BgTaskListener mListener;

    public AbstractBgTask() { this(IDS.NO_ID); }

    public AbstractBgTask(int id) { mId = id; }

    /**
     * Honors isCancellable; forceCancel sets the flag regardless.
     */
    public void cancel() {
        if (isCancellable()) {
            forceCancel();
        }
    }

    public abstract boolean isCancellable();

    public boolean isReusable() {
        return false;
    }

    public void onRemoved() {}

    public abstract Object run();

    /**
     * Tasks are equal when their ids match, so a task left at NO_ID equals every other NO_ID task;
     * queue contains and remove rely on this.
     */
    public boolean equals(Object obj) {
        boolean bEqual = false;

        if (obj instanceof AbstractBgTask) {
            AbstractBgTask task = (AbstractBgTask) obj;
            bEqual = (task.getId() == getId());
        }

        return bEqual;
    }

    protected void onCancelled() {
        if (mListener != null) {
            mListener.onCancelled(this);
        }
    }

    protected void onFinished(Object result) {
        if (mListener != null) {
            mListener.onFinished(this, result);
        }
    }

    protected void onProgressUpdate(Object progress) {
        if (mListener != null) {
            mListener.onProgressUpdate(this, progress);
        }
    }

    protected void onStarted() {
        if (mListener != null) {
            mListener.onStarted(this);
        }
    }

    public void forceCancel() {
        synchronized (this) {
            mIsCanceled = true;
        }
    }

    public int getId() { return mId; }

    public boolean isCancelled() { return mIsCanceled; }

    public boolean isPerforming() { return mIsPerforming; }

    public boolean isRunning() { return mIsRunning; }

    /**
     * If cancellation arrives during run, onFinished is skipped and onCancelled fires after
     * mIsRunning clears; a task cancelled before perform gets only onCancelled.
     */
    public void perform() {
        mIsRunning = true;
        mIsPerforming = true;

        if (!isCancelled()) onStarted();

        if (!isCancelled()) {
            Object result = run();
            if (!isCancelled()) onFinished(result);
        }

        mIsRunning = false;

        if (isCancelled()) onCancelled();

        mIsPerforming = false;
        mIsPerformed = true;
    }

    public void setListener(BgTaskListener listener) { mListener = listener; }

    /**
     * Progress reported after cancellation is dropped.
     */
    protected void updateProgress(Object status) {
        if (!isCancelled()) {
            onProgressUpdate(status);
        }
    }

    /**
     * Ids used for matching in cancelTasks; NO_ID means no specific id.
     */
    public static class IDS {
        public static final int NO_ID = 0;
        public static final int DURATION_ID = 1;
        public static final int IMAGE_DOWNLOADER_ID = 2;
        public static final int MEDIA_SCANNER_ID = 3;
        public static final int COVER_ART_DOWNLOADER_ID = 4;
    }
}
