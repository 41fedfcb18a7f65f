/*
 * Runs AbstractBgTask objects one at a time on a worker thread that exists only while there is
 * work. addTask queues the task and starts a new minimum-priority thread when none is running.
 * That thread polls the queue, pauses 100 ms after each task, and ends when it finds the queue
 * empty. Callers can list, check and cancel tasks while the worker runs.
 */
package com.telvitor.dashlinq.bg;

import com.telvitor.utils.Logger;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

public class QueueThread {

    private static final boolean LOCAL_DEBUG = false;
    protected static final String TAG = "QueueThread";

    private volatile AbstractBgTask mCurrentTask;
    private final LinkedBlockingQueue<AbstractBgTask> mTasksQueue = new LinkedBlockingQueue<AbstractBgTask>();
    private Thread mThread;
    /**
     * Held while a task moves from the queue into mCurrentTask and while cancelTask looks in both,
     * so cancelTask does not miss a task in transit.
     */
    private final Object mSync = new Object();
    private volatile boolean mIsFinished = false;
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            try {

                while (!finishIfEmpty()) {
                    synchronized (mSync) {
                        mCurrentTask = mTasksQueue.poll();
                    }
                    if (mCurrentTask != null) {
                        if (Logger.DEBUG && LOCAL_DEBUG)
                            Logger.v(TAG, "Perform task " + mCurrentTask);

                        mCurrentTask.perform();

                        if (!mCurrentTask.isCancelled()) {
                            if (Logger.DEBUG && LOCAL_DEBUG)
                                Logger.v(TAG, "Finish task " + mCurrentTask);
                        } else {
                            if (Logger.DEBUG && LOCAL_DEBUG)
                                Logger.v(TAG, "Cancel task " + mCurrentTask);
                        }

                        if (mCurrentTask.isReusable()) addTask(mCurrentTask);
                    }

                    synchronized (mSync) {
                        mCurrentTask = null;
                    }

                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt during the pause ends the worker and marks it finished, so the next
                // addTask starts a new one.
                mIsFinished = true;
            }
        }
    };

    /**
     * Shares this object's monitor with addTask: either a task added before the check keeps the
     * loop going, or the flag is already set when addTask looks and it starts a new thread.
     */
    private synchronized boolean finishIfEmpty() {
        if (mTasksQueue.size() > 0) return false;
        mIsFinished = true;
        return true;
    }

    public synchronized void addTask(AbstractBgTask task) {
        addTask(task, false);
    }

    /**
     * Matches by id through equals: a queued match is removed without onRemoved; otherwise, when
     * the running task has the same id, cancel is called on the passed task.
     */
    public void cancelTask(AbstractBgTask task) {
        synchronized (mSync) {
            if (mTasksQueue.contains(task)) {
                mTasksQueue.remove(task);
            } else {
                if (mCurrentTask != null && task.equals(mCurrentTask)) {
                    task.cancel();
                }
            }
        }
    }

    public synchronized void cancelTasks() {
        cancelTasks(AbstractBgTask.IDS.NO_ID);
    }

    public synchronized boolean containsTask(AbstractBgTask task) {
        boolean contains = false;
        contains |= mTasksQueue.contains(task);
        contains |= task.equals(mCurrentTask);
        return contains;
    }

    /**
     * Returns a new queue copying the waiting tasks, with the running task, if any, appended last.
     */
    public synchronized LinkedBlockingQueue<AbstractBgTask> getTasks() {
        LinkedBlockingQueue<AbstractBgTask> result = new LinkedBlockingQueue<AbstractBgTask>();
        result.addAll(mTasksQueue);
        AbstractBgTask current = mCurrentTask;
        if (current != null) result.add(current);
        return result;
    }

    /**
     * True before the first task is added and after the worker's loop has ended.
     */
    public boolean isIsFinished() {
        return mThread == null || mIsFinished;
    }

    public synchronized void addTask(AbstractBgTask task, boolean cancelOther) {
        if (Logger.DEBUG && LOCAL_DEBUG)
            Logger.v(TAG, "Add task (cancelOther) " + task);

        try {
            if (cancelOther) {
                if (Logger.DEBUG && LOCAL_DEBUG)
                    Logger.v(TAG, "cancelTasks");
                cancelTasks();
            }

            mTasksQueue.put(task);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Starts a worker only when none exists or the last one ended; otherwise the running loop
        // reaches the new task. Example: add A, the worker runs A, sleeps, finds the queue empty
        // and ends; adding B later starts a second thread.
        if (mTasksQueue.size() > 0 && (mThread == null || mIsFinished)) {
            mThread = new Thread(mRunnable);
            mThread.setPriority(Thread.MIN_PRIORITY);
            mThread.start();
            mIsFinished = false;
        }
    }

    /**
     * The id is only logged: every cancellable queued task is removed after onRemoved, and the
     * current task, whatever its id, is asked to cancel.
     */
    public synchronized void cancelTasks(int id) {
        if (Logger.DEBUG && LOCAL_DEBUG)
            Logger.v(TAG, "cancelTasks " + id + " " + mThread);

        for (Iterator<AbstractBgTask> it = mTasksQueue.iterator(); it.hasNext(); ) {
            AbstractBgTask task = it.next();
            if (task.isCancellable()) {
                task.onRemoved();

                it.remove();

                if (Logger.DEBUG && LOCAL_DEBUG)
                    Logger.v(TAG, "Remove from queue task " + task);
            }
        }

        AbstractBgTask current = mCurrentTask;
        if (current != null) {
            if (Logger.DEBUG && LOCAL_DEBUG)
                Logger.v(TAG, "Try to cancel current task " + current);

            current.cancel();
        }
    }
}
