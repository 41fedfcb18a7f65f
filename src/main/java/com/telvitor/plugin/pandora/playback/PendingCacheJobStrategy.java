/*
 * Initial and paused state of a job. Starting it either completes at once for a track already
 * downloaded or switches the job to RUNNING, which opens the stream.
 */
package com.telvitor.plugin.pandora.playback;

import com.telvitor.plugin.pandora.utils.PluginUtils;

import java.io.IOException;

class PendingCacheJobStrategy extends BaseCacheJobStrategy {
    PendingCacheJobStrategy(TrackCacheJob job) {
        super(job);
    }

    @Override
    public TrackCacheJob.Status getStatus() {
        return TrackCacheJob.Status.PENDING;
    }

    @Override
    public void start() throws IOException {
        if (PluginUtils.isTrackDownloaded(this.job.getTrack())) {
            // changeStatus(COMPLETE) from this state hits the base getIv exception and falls back
            // to PENDING, so the job reports completion while its status stays PENDING.
            this.job.changeStatus(TrackCacheJob.Status.COMPLETE);
            this.job.notifyComplete();
        } else {
            this.job.changeStatus(TrackCacheJob.Status.RUNNING);
        }

    }

    @Override
    public long size() {
        return 0L;
    }

}
