/*
 * Final state of a finished download; it keeps the size and IV that the running state produced, so
 * getCacheFile, getIv and size still answer after the writer is closed.
 */
package com.telvitor.plugin.pandora.job;

import android.support.annotation.NonNull;

import com.telvitor.plugin.PluginID;

import java.io.File;
import java.io.IOException;

import javax.crypto.spec.IvParameterSpec;

class CompleteJobStrategy extends BaseCacheJobStrategy {
	@NonNull
	private final File mCacheFile;
	@NonNull
	private final IvParameterSpec mIv;
	private final long mSize;

	CompleteJobStrategy(@NonNull TrackCacheJob trackCacheJob, long size, @NonNull IvParameterSpec iv, @NonNull String cacheFilename) {
		super(trackCacheJob);
		// Same folder and name that RunningCacheJobStrategy uses, so the file path does not change
		// across the transition.
		mCacheFile = new File(PluginID.PANDORA.getMusicFolder(), cacheFilename);
		mIv = iv;
		mSize = size;
	}

	@NonNull
	@Override
	public File getCacheFile() {
		return mCacheFile;
	}

	@NonNull
	@Override
	public IvParameterSpec getIv() {
		return mIv;
	}

	@NonNull
	@Override
	public TrackCacheJob.Status getStatus() {
		return TrackCacheJob.Status.COMPLETE;
	}

	@Override
	public long size() {
		return mSize;
	}

	@Override
	public void start() throws IOException {
		// Reports completion again without changing status, for a listener that starts a job which
		// is already done.
		mTrackCacheJob.onCacheComplete();
	}
}
