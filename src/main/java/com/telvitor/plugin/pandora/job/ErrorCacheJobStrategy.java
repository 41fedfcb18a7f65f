/*
 * State after a failed run; starting it retries by moving back to RUNNING until the attempt count
 * reaches the limit, and then reports a final error instead.
 */
package com.telvitor.plugin.pandora.job;

import android.support.annotation.NonNull;

import java.io.IOException;

class ErrorCacheJobStrategy extends BaseCacheJobStrategy {
	public static final int MAX_ATTEMPTS = 3;

	private final int mAttempts;

	ErrorCacheJobStrategy(@NonNull TrackCacheJob trackCacheJob, int attempts) {
		super(trackCacheJob);
		mAttempts = attempts;
	}

	private boolean isDoomed() {
		// Attempts count RUNNING transitions: if runs 1, 2 and 3 all fail, the result is an ERROR
		// state holding 3, which is doomed.
		return mAttempts == MAX_ATTEMPTS;
	}

	@NonNull
	@Override
	public TrackCacheJob.Status getStatus() {
		return TrackCacheJob.Status.ERROR;
	}

	@Override
	public void start() throws IOException {
		if (isDoomed()) {
			mTrackCacheJob.onCacheError(null, "Job is doomed");
		} else {
			mTrackCacheJob.changeStatus(TrackCacheJob.Status.RUNNING);
		}
	}

	@Override
	public long size() {
		return 0;
	}
}
