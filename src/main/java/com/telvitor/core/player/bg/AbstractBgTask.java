/*
 * Base class for tasks run by this package's worker threads. perform drives a task through start,
 * run, finish and cancel notifications to a BgTaskListener. Cancellation is only a volatile flag
 * checked between those steps, so run is not stopped midway unless a subclass polls isCancelled
 * itself. Tasks compare equal by id, which lets the queue thread find a pending or running task of
 * the same kind.
 */
package com.telvitor.core.player.bg;

abstract public class AbstractBgTask {

    protected volatile boolean mIsCanceled = false;

    private int mId;

    protected boolean mIsRunning = false;

    protected boolean mIsPerforming = false;

    protected BgTaskListener mListener;

    public AbstractBgTask() {
        this(IDS.NO_ID);
    }

    public AbstractBgTask(int id) {
        mId = id;
    }

    /**
     * Only tasks whose isCancellable returns true get flagged; forceCancel sets the flag without
     * that check.
     */
    public synchronized void cancel() {
        if (isCancellable()) {
            forceCancel();
        }
    }

    public abstract boolean isCancellable();

    @Override
    public boolean equals(Object o) {
        // Any two tasks built with the same id count as equal, including two tasks that both use
        // NO_ID.
        return (o instanceof AbstractBgTask) && (((AbstractBgTask) o).getId() == getId());
    }

    public synchronized void forceCancel() {
        mIsCanceled = true;
    }

    public int getId() {
        return mId;
    }

    public synchronized boolean isCancelled() {
        return mIsCanceled;
    }

    public boolean isPerforming() {
        return mIsPerforming;
    }

    public boolean isReusable() {
        return false;
    }

    public boolean isRunning() {
        return mIsRunning;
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

    public void onRemoved() {

    }

    protected void onStarted() {
        if (mListener != null) {
            mListener.onStarted(this);
        }
    }

    /**
     * Each notification depends on the cancel flag at that moment. A task cancelled during run
     * gets onCancelled but not onFinished. A task cancelled before perform skips run entirely.
     * mIsRunning drops before onCancelled is sent, while mIsPerforming stays true until the very
     * end.
     */
    public void perform() {
        mIsRunning = true;
        mIsPerforming = true;
        if (!isCancelled()) {
            onStarted();
        }

        if (!isCancelled()) {
            Object result = run();
            if (!isCancelled()) {
                onFinished(result);
            }
        }
        mIsRunning = false;
        if (isCancelled()) {
            onCancelled();
        }
        mIsPerforming = false;
    }

    abstract public Object run();

    public void setListener(BgTaskListener listener) {
        mListener = listener;
    }

    /**
     * Once the task is cancelled, progress is discarded without any callback.
     */
    protected void updateProgress(Object progress) {
        if (!isCancelled()) {
            onProgressUpdate(progress);
        }
    }

    public static class IDS {
        public final static int NO_ID = 0;
        public final static int DURATION_ID = 1;
        public static final int IMAGE_DOWNLOADER_ID = 2;
        public static final int MEDIA_SCANNER_ID = 3;
        public static final int COVER_ART_DOWNLOADER_ID = 4;
    }

}
