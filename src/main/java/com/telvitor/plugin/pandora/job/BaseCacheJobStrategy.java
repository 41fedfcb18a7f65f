/*
 * Shared base for the cache job states: it holds the owning TrackCacheJob and a closed flag, and
 * makes getCacheFile and getIv fail for states that have neither.
 */
package com.telvitor.plugin.pandora.job;

import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;

import javax.crypto.spec.IvParameterSpec;

abstract class BaseCacheJobStrategy implements CacheJobStrategy {
	@NonNull
	final TrackCacheJob mTrackCacheJob;

	private boolean mIsClosed = false;

	BaseCacheJobStrategy(@NonNull final TrackCacheJob trackCacheJob) {
		mTrackCacheJob = trackCacheJob;
	}

	@Override
	@CallSuper
	public void close() throws IOException {
		// Subclasses must call this so isClosed turns true; TrackCacheJob.changeStatus skips
		// closing a state that already reports closed.
		mIsClosed = true;
	}

	@Override
	public File getCacheFile() {
		throw new UnsupportedOperationException("Can't get Cache File form state: " + getStatus());
	}

	@Override
	@NonNull
	public IvParameterSpec getIv() {
		// TrackCacheJob.changeStatus catches this when moving to COMPLETE and falls back to a
		// fresh PENDING state.
		throw new UnsupportedOperationException("Can't get Input vector form state: " + getStatus());
	}

	@Override
	public boolean isClosed() {
		return mIsClosed;
	}
}
