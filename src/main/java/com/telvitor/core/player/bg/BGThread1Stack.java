/*
 * Runs tasks on a single worker thread that pops them from a stack capped at MAX_SIZE_STACK, so
 * the newest task runs first and the oldest entries are discarded when it is full. getInstance
 * hands out a shared thread and builds a new one once the old one has emptied its stack and exited
 * without being cancelled. addTask starts the thread on its first call. The static sync lock
 * guards stack access shared by callers and the worker. A cancelled instance rejects new tasks and
 * remains the one getInstance returns until clean clears it.
 */
package com.telvitor.core.player.bg;

import com.telvitor.utils.Logger;

import java.util.Stack;

/**
 * Background thread that runs tasks from a bounded stack,
 * most recently added task first.
 */
public class BGThread1Stack extends Thread {

    public static final int MAX_SIZE_STACK = 15;
    public static final Object sync = new Object();
    public String TAG;
    private static BGThread1Stack sInstance;
    private boolean isLocalDebug = false;

    /**
     * Set by cancelBGThread1Stack. While set, addTask rejects tasks, reusable tasks are not pushed
     * back, and getInstance keeps returning this instance.
     */
    protected volatile boolean mIsCancel = false;

    private volatile boolean mIsFinished;

    private volatile boolean mIsRun = false;

    private volatile AbstractBgTask mCurrentTask;

    private volatile SizedStack<AbstractBgTask> mStack;

    protected BGThread1Stack(String name) {
        super(name);
        TAG = name;
        if (Logger.DEBUG && isLocalDebug) {
            Logger.v(getTag(), "Create BGThread");
        }
        mIsFinished = false;
        mStack = new SizedStack<>(MAX_SIZE_STACK);
    }

    /**
     * The flag is set first so addTask stops accepting work while tasks are cancelled. The
     * interrupt then breaks the worker's sleep between tasks, making run exit through its
     * InterruptedException handler.
     */
    public synchronized static void cancelBGThread1Stack() {
        if (sInstance != null) {
            sInstance.mIsCancel = true;
            sInstance.cancelTasks();
            sInstance.interrupt();
        }
    }

    /**
     * Cancels all stacked tasks and the current task if its id matches,
     * then waits until the thread has finished.
     *
     * @param taskId id of the current task to cancel, or NO_ID for any
     */
    private synchronized void cancelTasks(int taskId) {
        if (Logger.DEBUG && isLocalDebug) {
            Logger.v(getTag(), "cancelTasks " + taskId);
        }

        // Every stacked task is removed, oldest first. Each is only asked to cancel, so a task
        // that is not cancellable is dropped from the stack without being flagged.
        synchronized (sync) {
            while (mStack.size() > 0) {
                AbstractBgTask task = mStack.remove(0);
                task.cancel();
            }
        }

        // With NO_ID (0), any current task is asked to cancel. With another id, only a current
        // task carrying that same non-zero id is.
        if ((mCurrentTask != null)
                && ((0 == taskId)
                || (mCurrentTask.getId() != AbstractBgTask.IDS.NO_ID
                && (taskId == mCurrentTask.getId()))
        )) {
            if (Logger.DEBUG && isLocalDebug) {
                Logger.v(getTag(), "Try to cancel current task " + mCurrentTask);
            }
            mCurrentTask.cancel();
        }

        // The caller polls in 10 ms steps until the current task stops running and, if the thread
        // was started, until run has finished. It blocks for as long as a task keeps running.
        while ((mCurrentTask != null && mCurrentTask.isRunning()) ||
                (mIsRun && !mIsFinished)) {
            try {
                Thread.sleep(10, 0);
                if (Logger.DEBUG && isLocalDebug) {
                    Logger.d(TAG, "waiting cancel tasks ...");
                }
            } catch (InterruptedException e) {
                Logger.e(TAG, "Thread.sleep() aborted");
            }
        }

        if (Logger.DEBUG && isLocalDebug) {
            Logger.i(TAG, "stack= " + mStack.size() +
                    "currentTask= " + (mCurrentTask == null ? "NULL" : "not null") +
                    " currentTask isRunning= " + (mCurrentTask == null ? "false" : mCurrentTask.isRunning()));
        }
    }

    public synchronized static BGThread1Stack getInstance() {

        // A thread that finished on its own cannot be restarted, so a fresh one is built. A
        // cancelled one is returned as is until clean resets sInstance.
        if ((sInstance == null || (sInstance.isFinished() && !sInstance.isCancel()))) {
            sInstance = new BGThread1Stack("BG Thread1 Stack");
        }
        return sInstance;
    }

    public synchronized void addTask(AbstractBgTask task) {
        synchronized (sync) {
            if (mIsCancel)
                return;
        }
        if (Logger.DEBUG && isLocalDebug) {
            Logger.v(getTag(), "Add task " + task);
        }
        synchronized (sync) {
            // push can evict the oldest entry. For example, with 15 tasks stacked, adding a 16th
            // removes the task at index 0.
            mStack.push(task);
        }

        // Thread.start may be called only once per thread object, so mIsRun records that it has
        // already happened.
        if (!mIsRun) {
            mIsRun = true;
            start();
        }
    }

    /**
     * Cancels all tasks.
     */
    protected synchronized void cancelTasks() {
        cancelTasks(AbstractBgTask.IDS.NO_ID);

    }

    /**
     * Clears the cancel flag and the singleton so the next getInstance builds a new thread, even
     * after cancellation.
     */
    public synchronized void clean() {
        mIsCancel = false;
        sInstance = null;
    }

    protected String getTag() {
        return TAG;
    }

    public boolean isCancel() {
        return mIsCancel;
    }


    public boolean isFinished() {
        return mIsFinished;
    }

    @Override
    public void run() {
        setPriority(Thread.MIN_PRIORITY);
        try {
            while (true) {
                synchronized (sync) {
                    // An empty stack ends the thread instead of waiting for more work. Later
                    // addTask calls on this instance do not start it again because mIsRun stays
                    // true, so callers must go through getInstance.
                    if (mStack.size() == 0) {
                        mIsFinished = true;
                        break;
                    }
                    mCurrentTask = mStack.pop();
                }

                if (mCurrentTask != null) {
                    if (Logger.DEBUG && isLocalDebug) {
                        Logger.v(getTag(), "Perform task " + mCurrentTask);
                    }

                    mCurrentTask.perform();

                    if (!mCurrentTask.isCancelled()) {
                        if (Logger.DEBUG && isLocalDebug) {
                            Logger.v(getTag(), "Finish task " + mCurrentTask);
                        }
                    } else {
                        if (Logger.DEBUG && isLocalDebug) {
                            Logger.v(getTag(), "Cancel task " + mCurrentTask);
                        }
                    }

                    // A reusable task goes back on top of the stack and runs again next, unless
                    // newer tasks are pushed first or the thread was cancelled.
                    if (mCurrentTask.isReusable()) {
                        synchronized (sync) {
                            if (!mIsCancel) {
                                mStack.push(mCurrentTask);
                            }
                        }
                    }

                }
                mCurrentTask = null;
                // An interrupt during this pause throws InterruptedException, which ends the loop
                // and marks the thread finished.
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mIsFinished = true;
    }

    /**
     * A Stack whose push evicts from index 0, the oldest entry, until there is room, holding at
     * most maxSize items for a positive maxSize.
     */
    public static class SizedStack<T> extends Stack<T> {
        private int maxSize;

        public SizedStack(int size) {
            super();
            this.maxSize = size;
        }

        @Override
        public T push(T object) {
            //If the stack is too big, remove elements until it's the right size.
            while (this.size() >= maxSize) {
                this.remove(0);
            }
            return super.push(object);
        }
    }
}
