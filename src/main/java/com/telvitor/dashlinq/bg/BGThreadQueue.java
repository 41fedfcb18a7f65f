/*
 * A single long-lived, minimum-priority worker thread that runs AbstractBgTask objects one at a
 * time in queue order. The thread starts in the constructor and blocks on the queue while it is
 * empty. It stops only when interrupted, after which getInstance builds a new one. Callers add
 * tasks, optionally cancelling the others first, and can cancel queued and running tasks by id.
 * Reusable tasks are put back at the tail after each run.
 */
package com.telvitor.dashlinq.bg;

import com.telvitor.utils.Logger;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

public class BGThreadQueue extends Thread {

    protected static final String TAG = BGThreadQueue.class.getSimpleName();

    protected static BGThreadQueue sInstance = null;

    /**
     * Task being performed, or null between tasks; read by cancelTasks and containsTask from other
     * threads.
     */
    private volatile AbstractBgTask mCurrentTask;
    private final LinkedBlockingQueue<AbstractBgTask> mTasksQueue;
    private boolean mIsFinished;

    private boolean isLocalDebug = false;

    protected BGThreadQueue(String name) {
        super(name);

        if (Logger.DEBUG && isLocalDebug)
            Logger.v(getTag(), "Create");

        mIsFinished = false;

        mTasksQueue = new LinkedBlockingQueue<AbstractBgTask>();

        start();
    }

    public static synchronized BGThreadQueue getInstance() {
        // A finished instance is replaced by a new thread with an empty queue.
        if (sInstance == null || sInstance.isFinished()) {
            sInstance = new BGThreadQueue("BG Thread Queue");
        }

        return sInstance;
    }

    public synchronized void addTask(AbstractBgTask task) {
        if (Logger.DEBUG && isLocalDebug)
            Logger.v(getTag(), "Add task " + task);

        try {
            mTasksQueue.put(task);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public synchronized void cancelTasks() {
        cancelTasks(AbstractBgTask.IDS.NO_ID);
    }

    public synchronized boolean containsTask(AbstractBgTask task) {
        // Matches by id through equals, so a different task with the same id counts as present.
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
            while (true) {
                // Blocks until a task arrives; an interrupt here ends the loop and marks the queue
                // finished.
                mCurrentTask = mTasksQueue.take();

                if (mCurrentTask != null) {
                    if (Logger.DEBUG && isLocalDebug)
                        Logger.v(getTag(), "Perform task " + mCurrentTask);

                    mCurrentTask.perform();

                    if (!mCurrentTask.isCancelled()) {
                        if (Logger.DEBUG && isLocalDebug)
                            Logger.v(getTag(), "Finish task " + mCurrentTask);
                    }
                    else {
                        if (Logger.DEBUG && isLocalDebug)
                            Logger.v(getTag(), "Cancel task " + mCurrentTask);
                    }

                    // Requeued at the tail, so a reusable task runs again after the tasks already
                    // waiting.
                    if (mCurrentTask.isReusable()) addTask(mCurrentTask);
                }

                mCurrentTask = null;
                yield();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mIsFinished = true;
    }

    /**
     * NO_ID cancels every task; any other id matches only tasks carrying that id, never NO_ID
     * tasks. For example, cancelTasks(2) removes queued cancellable tasks with id 2, calling
     * onRemoved on each. It also asks the current task to cancel if its id is 2, which takes
     * effect only if that task is cancellable.
     */
    public synchronized void cancelTasks(int id) {
        if (Logger.DEBUG && isLocalDebug)
            Logger.v(getTag(), "cancelTasks " + id);

        for (Iterator<AbstractBgTask> it = mTasksQueue.iterator(); it.hasNext(); ) {
            AbstractBgTask task = it.next();
            if ((id == AbstractBgTask.IDS.NO_ID) || (task.getId() != AbstractBgTask.IDS.NO_ID && id == task.getId())) {
                if (task.isCancellable()) {
                    task.onRemoved();

                    it.remove();

                    if (Logger.DEBUG && isLocalDebug)
                        Logger.v(getTag(), "Remove from queue task " + task);
                }
            }
        }

        // Read once so the check and the cancel use the same task even if the worker moves on.
        AbstractBgTask current = mCurrentTask;
        if (current != null && (id == AbstractBgTask.IDS.NO_ID || (current.getId() != AbstractBgTask.IDS.NO_ID && id == current.getId()))) {
            if (Logger.DEBUG && isLocalDebug)
                Logger.v(getTag(), "Try to cancel current task " + current);

            current.cancel();
        }
    }

    public synchronized void addTask(AbstractBgTask task, boolean cancelOther) {
        if (Logger.DEBUG && isLocalDebug)
            Logger.v(getTag(), "Add task (cancelOther) " + task);

        try {
            // Cancels the existing cancellable work before queuing, so the new task itself is not
            // removed by this call.
            if (cancelOther) cancelTasks();

            mTasksQueue.put(task);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
