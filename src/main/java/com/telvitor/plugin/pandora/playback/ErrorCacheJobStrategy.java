/*
 * Error state that records how many runs the job had made. Starting it either retries by switching
 * the job back to RUNNING or, once three runs are reached, reports a final error.
 */
package com.telvitor.plugin.pandora.playback;

import java.io.IOException;

class ErrorCacheJobStrategy extends BaseCacheJobStrategy {
    private final int attempts;

    ErrorCacheJobStrategy(TrackCacheJob job, int attempts) {
        super(job);
        this.attempts = attempts;
    }

    @Override
    public TrackCacheJob.Status getStatus() {
        return TrackCacheJob.Status.ERROR;
    }

    // The job gives up after the third failed run
    private boolean isDoomed() {
        return this.attempts == 3;
    }

    /**
     * A retry goes through changeStatus(RUNNING), which raises the job's run count. Runs 1, 2 and
     * 3 may each fail, and after the third, start only reports the error and leaves the status
     * unchanged.
     */
    @Override
    public void start() throws IOException {
        if (isDoomed()) {
            this.job.notifyError(null, "Job is doomed");
        } else {
            this.job.changeStatus(TrackCacheJob.Status.RUNNING);
        }
    }

    @Override
    public long size() {
        return 0L;
    }

}
