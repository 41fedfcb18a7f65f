/*
 * Initial state of a job, and the state a suspended or reset job returns to.
 */
package com.telvitor.plugin.pandora.job;

import android.support.annotation.NonNull;

import com.telvitor.plugin.pandora.category.PandoraTrackItem;
import com.telvitor.plugin.pandora.utils.PluginUtils;

import java.io.IOException;

class PendingCacheJobStrategy extends BaseCacheJobStrategy {
	PendingCacheJobStrategy(@NonNull TrackCacheJob trackCacheJob) {
		super(trackCacheJob);
	}

	@NonNull
	@Override
	public TrackCacheJob.Status getStatus() {
		return TrackCacheJob.Status.PENDING;
	}

	@Override
	public void start() throws IOException {
		final PandoraTrackItem track = mTrackCacheJob.getTrack();
		// A track whose file already exists is reported complete without downloading; otherwise
		// RUNNING creates the stream reader and the cache output.
		if (PluginUtils.hasFile(track)) {
			mTrackCacheJob.changeStatus(TrackCacheJob.Status.COMPLETE);
			mTrackCacheJob.onCacheComplete();
		} else {
			mTrackCacheJob.changeStatus(TrackCacheJob.Status.RUNNING);
		}
	}

	@Override
	public long size() {
		return 0;
	}
}
