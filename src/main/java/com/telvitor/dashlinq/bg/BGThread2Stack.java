/*
 * Second background worker with its own singleton and a 45-task stack, reusing the parent's
 * queueing and cancelling but tracking sInstance2.
 */
package com.telvitor.dashlinq.bg;

public class BGThread2Stack extends BGThread1Stack {
	protected static BGThread2Stack sInstance2;

	protected BGThread2Stack(String ID) {
		super(ID, 45);
	}

	public synchronized static BGThread2Stack getInstance() {
		if (sInstance2 == null || (sInstance2.isFinished() && !sInstance2.isCancel())){
			sInstance2 = new BGThread2Stack("BG Thread2 Stack");
		}
		return sInstance2;
	}

	@Override
	public synchronized void clean() {
		// Resets only sInstance2, leaving the parent's singleton untouched.
		mIsCancel = false;
		sInstance2 = null;
	}

	public synchronized static void cancelBGThread2Stack() {
		if (sInstance2 == null) return;
		sInstance2.mIsCancel = true;
		sInstance2.cancelTasks();
        sInstance2.interrupt();
	}

}
