/*
 * Shared base for the per-status strategies, holding the owning job and a closed flag. By default
 * it throws UnsupportedOperationException for IV and cache-file access, and
 * TrackCacheJob.changeStatus relies on that exception to detect strategies with no cached data.
 */
package com.telvitor.plugin.pandora.playback;

import java.io.File;

import javax.crypto.spec.IvParameterSpec;

abstract class BaseCacheJobStrategy implements CacheJobStrategy {
    final TrackCacheJob job;
    /**
     * Lets changeStatus skip closing a strategy a second time.
     */
    private boolean closed = false;

    BaseCacheJobStrategy(TrackCacheJob job) {
        this.job = job;
    }

    @Override
    public IvParameterSpec getIv() {
        throw new UnsupportedOperationException("Can't get Input vector form state: " + getStatus());
    }

    @Override
    public File getCacheFile() {
        throw new UnsupportedOperationException("Can't get Cache File form state: " + getStatus());
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

}
