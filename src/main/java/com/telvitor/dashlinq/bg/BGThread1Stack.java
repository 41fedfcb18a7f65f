/*
 * Runs background tasks one at a time on a low-priority worker thread, taking the newest task
 * first from a bounded stack. addTask pushes a task and starts the thread on first use; run pops
 * and performs tasks until the stack is empty, then marks itself finished so getInstance builds a
 * fresh worker. Cancelling blocks new tasks, cancels queued and running work, waits for the worker
 * to end and interrupts it; clean clears that state.
 */
package com.telvitor.dashlinq.bg;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvitor.utils.Logger;

import java.util.Stack;

public class BGThread1Stack extends Thread {
	private boolean isLocalDebug = false;
	/**
	 * Static, so every instance, including the subclass, shares one lock; it is held while
	 * touching the stack and mCurrentTask.
	 */
	public static final Object sync = new Object();
	/**
	 * Package-private so the subclass's cancel method can set it; once true, addTask ignores new
	 * tasks until clean resets it.
	 */
	volatile boolean mIsCancel = false;
	private volatile boolean mIsRun = false;
	private volatile boolean mIsFinished;

	private volatile SizedStack<AbstractBgTask> mStack;
    private volatile AbstractBgTask mCurrentTask;

	public String TAG;
	static final int DEFAULT_STACK_SIZE = 15;

	/**
	 * Drops from the bottom, so with size 15, pushing a 16th task discards the first one pushed.
	 */
	private static class SizedStack<T> extends Stack<T> {
		private int maxSize;

		SizedStack(int size) {
			super();
			this.maxSize = size;
		}

		@Override
		public T push(T object) {
			// If the stack is too big, remove elements until it's the right
			// size.
			while (this.size() >= maxSize) {
				this.remove(0);
			}
			return super.push(object);
		}
	}

	private static BGThread1Stack sInstance;

	public synchronized static BGThread1Stack getInstance() {
		// A finished worker thread cannot be restarted, so a new one is built; a cancelled one is
		// kept until clean clears it.
		if (sInstance == null || (sInstance.isFinished() && !sInstance.isCancel())) {
			sInstance = new BGThread1Stack("BG Thread1 Stack", DEFAULT_STACK_SIZE);
		}
		return sInstance;
	}

    public static void cancelBGThread1Stack() {
        BGThread1Stack instance = sInstance;
        if (instance == null) return;
        instance.mIsCancel = true;
        instance.cancelTasks();
    	instance.interrupt();
    }

	BGThread1Stack(String TAG, int stackSize) {
		super(TAG);
		this.TAG = TAG;
		if (Logger.DEBUG && isLocalDebug)
			Logger.v(getTag(), "Create BGThread");
		mIsFinished = false;
		mStack = new SizedStack<>(stackSize);
	}

	public void addTask(AbstractBgTask task) {
		if (mIsCancel)
			return;
		if (Logger.DEBUG && isLocalDebug)
			Logger.v(getTag(), "Add task " + task);
		if (mStack != null) mStack.push(task);
		// Thread.start may run only once, so mIsRun guards it; later tasks just land on the stack
		// for the running loop.
		if (!mIsRun) {
			this.mIsRun = true;
			this.start();
		}
	}

	void cancelTasks() {
		cancelTasks(AbstractBgTask.IDS.NO_ID);
	}

	/**
	 * Clears every queued task whatever the id, but cancels the running task only for NO_ID or a
	 * matching non-NO_ID id, then polls every 10 ms until it stops and the worker has finished.
	 */
	private synchronized void cancelTasks(int id) {
		if (Logger.DEBUG && isLocalDebug) {
			Logger.v(getTag(), "cancelTasks " + id);
		}
		synchronized (sync) {
			while (mStack.size() > 0) {
				mStack.remove(0).cancel();
			}
		}
		final AbstractBgTask currentTask = mCurrentTask;
		if (currentTask != null && (
				id == AbstractBgTask.IDS.NO_ID
				|| currentTask.getId()!= AbstractBgTask.IDS.NO_ID && id == currentTask.getId()
		)) {
			if (Logger.DEBUG && isLocalDebug) {
				Logger.v(getTag(), "Try to cancel current task " + currentTask);
			}
			currentTask.cancel();
		}
		while (currentTask != null && currentTask.isRunning() || mIsRun && !mIsFinished) {
			try {
				Thread.sleep(10, 0);
				if (Logger.DEBUG && isLocalDebug) {
					Logger.d(TAG, "waiting cancel tasks ...");
				}
			} catch (InterruptedException e) {
				Logger.e(TAG, "Thread.sleep() aborted");
			}
		}
		if (Logger.DEBUG && isLocalDebug)
			Logger.i(TAG, "stack= " + mStack.size()
				+ "currentTask= "
				+ (currentTask == null ? "NULL" : "not null")
					+ " currentTask isRunning= "
					+ (currentTask == null ? "false" : currentTask.isRunning()));
	}

	public synchronized void clean() {
		mIsCancel = false;
		sInstance = null;
	}

	protected String getTag() {
		return TAG;
	}

	@Override
	public void run() {
		setPriority(Thread.MIN_PRIORITY);
		try {
			while (true) {
				synchronized (sync) {
					if (mStack.isEmpty()) {
						mIsFinished = true;
						break;
					}
					mCurrentTask = mStack.pop();
				}
				AbstractBgTask currentTask = mCurrentTask;
				if (currentTask != null) {
					if (Logger.DEBUG && isLocalDebug)
						Logger.v(getTag(), "Perform task " + currentTask);
					currentTask.perform();
					if (!currentTask.isCancelled()) {
						if (Logger.DEBUG && isLocalDebug)
							Logger.v(getTag(), "Finish task " + currentTask);
					} else {
						if (Logger.DEBUG && isLocalDebug)
							Logger.v(getTag(), "Cancel task " + currentTask);
					}
					// Reusable tasks go back on the stack; mIsRun is already true, so no restart
					// is attempted.
					if (currentTask.isReusable()) addTask(currentTask);
				}
				synchronized (sync) {
					mCurrentTask = null;
				}
				// An interrupt during this pause ends the loop through the catch below, which
				// still marks the worker finished.
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mIsFinished = true;
	}

    @Nullable
    public synchronized AbstractBgTask getTask(@NonNull AbstractBgTask task) {
        synchronized (sync) {
            if (mStack != null && !mStack.isEmpty()) {
                final int i = mStack.indexOf(task);
                if (i >= 0 && i < mStack.size()) {
                    return mStack.get(i);
                }
            }
        }
        if (task.equals(mCurrentTask)) {
            return mCurrentTask;
        }
        return null; // Not found
    }

	public boolean isCancel() {
		return mIsCancel;
	}

	public boolean isFinished() {
		return mIsFinished;
	}

}
