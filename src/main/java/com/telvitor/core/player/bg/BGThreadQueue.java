/*
 * Runs tasks one at a time, first in first out, from an unbounded blocking queue on a thread
 * started by its constructor. The worker blocks in take while the queue is empty, so unlike the
 * stack threads it stays alive between tasks. Callers add tasks and check whether a queued or
 * running task shares an id. They can also remove queued tasks, or flag the running one, by id.
 */
package com.telvitor.core.player.bg;

import com.telvitor.utils.Logger;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * This class contains queue of tasks.
 */
public class BGThreadQueue extends Thread {
    protected final static String TAG = BGThreadQueue.class.getSimpleName();
    private boolean isLocalDebug = false;

    /**
     * Set only after run leaves its loop on an interrupt; getInstance then builds a new thread.
     */
    private boolean mIsFinished;

    private volatile AbstractBgTask mCurrentTask;

    private final LinkedBlockingQueue<AbstractBgTask> mTasksQueue;

    protected BGThreadQueue(String name) {
        super(name);
        if (Logger.DEBUG && isLocalDebug) {
            Logger.v(getTag(), "Create");
        }
        mIsFinished = false;
        this.mTasksQueue = new LinkedBlockingQueue<>();
        // The thread starts during construction, so tasks added right away are picked up
        // immediately.
        this.start();
    }

    protected static BGThreadQueue sInstance;

    public synchronized static BGThreadQueue getInstance() {
        if (sInstance == null || sInstance.isFinished()) {
            sInstance = new BGThreadQueue("BG Thread Queue");
        }
        return sInstance;
    }

    public synchronized void addTask(AbstractBgTask task) {
        if (Logger.DEBUG && isLocalDebug) {
            Logger.v(getTag(), "Add task " + task);
        }

        try {
            mTasksQueue.put(task);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * With isCancelOld, cancellable queued tasks are removed and the current task is flagged
     * before the new task is queued. Only non-cancellable tasks then remain ahead of it.
     */
    public synchronized void addTask(AbstractBgTask task, boolean isCancelOld) {
        if (Logger.DEBUG && isLocalDebug) {
            Logger.v(getTag(), "Add task (cancelOther) " + task);
        }
        try {
            if (isCancelOld)
                cancelTasks();

            mTasksQueue.put(task);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Call this method when you need to cancel all tasks.
     */
    public synchronized void cancelTasks() {
        cancelTasks(AbstractBgTask.IDS.NO_ID);
    }

    /**
     * Call this method when you need to cancel tasks with concrete id.
     *
     * @param taskId id of the tasks to cancel, or NO_ID for all
     */
    public synchronized void cancelTasks(int taskId) {
        if (Logger.DEBUG && isLocalDebug) {
            Logger.v(getTag(), "cancelTasks " + taskId);
        }
        Iterator<AbstractBgTask> i = mTasksQueue.iterator();
        while (i.hasNext()) {
            AbstractBgTask task = i.next();
            // NO_ID is 0, so a zero taskId matches every queued task; any other id matches only
            // equal ids. Tasks that are not cancellable are never removed. Removed tasks get
            // onRemoved but no cancel flag or listener callback.
            if (((0 == taskId) || (taskId == AbstractBgTask.IDS.NO_ID) || (taskId == task.getId()))
                    && task.isCancellable()) {
                //Remove task from queue
                task.onRemoved();
                mTasksQueue.remove(task);
                if (Logger.DEBUG && isLocalDebug) {
                    Logger.v(getTag(), "Remove from queue task " + task);
                }
            }
        }
        // The running task is only flagged, not stopped. A current task with NO_ID is reached only
        // by a zero taskId.
        if ((mCurrentTask != null)
                && ((0 == taskId)
                || (mCurrentTask.getId() != AbstractBgTask.IDS.NO_ID
                && (taskId == mCurrentTask.getId())))
                ) {

            if (Logger.DEBUG && isLocalDebug) {
                Logger.v(getTag(), "Try to cancel current task " + mCurrentTask);
            }
            mCurrentTask.cancel();
        }
    }

    public synchronized boolean containsTask(AbstractBgTask task) {
        // Matches through the id-based equals, so any task sharing an id with a queued or running
        // task counts as contained.
        return (mTasksQueue.contains(task) || task.equals(mCurrentTask));
    }

    protected String getTag() {
        return TAG;
    }

    public boolean isFinished() {
        return mIsFinished;
    }

    @Override
    public void run() {
        setPriority(Thread.MIN_PRIORITY);
        try {
            do {
                // take blocks while the queue is empty, and an interrupt during that wait ends the
                // loop.
                mCurrentTask = mTasksQueue.take();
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
                    if (mCurrentTask.isReusable()) {
                        // A reusable task goes to the tail, behind everything queued meanwhile.
                        // Because addTask is synchronized, the worker waits here for any caller
                        // holding the lock.
                        addTask(mCurrentTask);
                    }
                }
                mCurrentTask = null;
                Thread.yield();
            } while (true);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.mIsFinished = true;
    }
}
