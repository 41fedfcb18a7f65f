/*
 * Routes every IStreamCache call to a strategy chosen for the current track. open first closes any
 * previous strategy, then creates a StationCache for stations or a RecordCache for records; both
 * share the one RecordsManager built from the paths. While no strategy is open, read, available,
 * size and getStateFlags return 0, getTrack returns null, and seek, onEvent and close do nothing.
 * record and shutdown reach features that only the concrete strategies offer, so each checks the
 * strategy's type before calling it.
 */
package com.telvitor.plugin.tunein.db;

import android.support.annotation.Nullable;

import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IStreamCache;
import com.telvitor.plugin.tunein.Paths;
import com.telvitor.plugin.tunein.TuneinLogger;

import java.io.IOException;

public class TuneinCache implements IStreamCache {

    private static final String TAG = TuneinCache.class.getSimpleName();

    /**
     * Upper bound on how long shutdown waits in Thread.join for a threaded strategy to finish.
     */
    private static final int SHUTDOWN_TIMEOUT = 5000;   // Milliseconds

    static final int DEFAULT_BITRATE = 128000;

    private final Paths mPaths;

    /**
     * One manager for the cache's lifetime, handed to every strategy that open creates and exposed
     * through getRecordsManager.
     */
    private final RecordsManager mRecordsManager;

    private IStreamCache mCacheStrategy;


    public TuneinCache(Paths paths) {
        mPaths = paths;
        mRecordsManager = new RecordsManager(mPaths);
    }


    @Override
    public void onEvent(PLAYBACK_STATE ps) {
        if (mCacheStrategy != null) {
            mCacheStrategy.onEvent(ps);
        }
    }

    @Override
    public void open(TrackCategoryItem track, IStreamCacheListener listener) throws IOException {
        // Closing first means reopening never leaves the previous strategy's resources open. If
        // the type check below fails, the cache is left with no strategy.
        close();

        if (!(track instanceof BaseTrack)) throw
                new IOException("Unsupported track type: " + track.getClass().getSimpleName());

        BaseTrack baseTrack = (BaseTrack) track;

        // Stations are tested before records, so a track that reports both gets a StationCache.
        if (baseTrack.isStation()) {
            mCacheStrategy = new StationCache(mPaths, mRecordsManager);
        } else if (baseTrack.isRecord()) {
            mCacheStrategy = new RecordCache(mRecordsManager);
        }

        mCacheStrategy.open(track, listener);
    }

    @Override
    public int read(byte[] buffer, int[] streamOffset) throws IOException {
        return mCacheStrategy != null ? mCacheStrategy.read(buffer, streamOffset) : 0;
    }

    @Override
    public void seek(long seekTime, long streamOffset) throws IOException {
        if (mCacheStrategy != null) {
            mCacheStrategy.seek(seekTime, streamOffset);
        }
    }

    @Override
    public void close() {
        if (mCacheStrategy != null) {
            mCacheStrategy.close();
        }
        mCacheStrategy = null;
    }

    @Override
    public int available() {
        return mCacheStrategy != null ? mCacheStrategy.available() : 0;
    }

    @Override
    public long size() throws IOException {
        return mCacheStrategy != null ? mCacheStrategy.size() : 0;
    }

    public RecordsManager getRecordsManager() {
        return mRecordsManager;
    }

    public boolean record() throws IOException {
        // Returns false without recording whenever the current strategy is not a StationCache,
        // including when nothing is open.
        return (mCacheStrategy instanceof StationCache) && ((StationCache) mCacheStrategy).record();
    }

    public void shutdown(boolean wait) {
        if (mCacheStrategy != null) {
            if (mCacheStrategy instanceof StationCache) ((StationCache) mCacheStrategy).shutdown(wait);
            else if (mCacheStrategy instanceof RecordCache) ((RecordCache) mCacheStrategy).shutdown();
        }

        // The join runs only when the strategy is also a Thread and the caller asked to wait. It
        // is bounded by SHUTDOWN_TIMEOUT, so shutdown returns after at most 5000 ms even if the
        // thread is still running. Interruption is only printed. The strategy reference is not
        // cleared here.
        if (mCacheStrategy instanceof Thread && wait) {
            try {
                TuneinLogger.d(TAG, "Start shutting down IStreamCache");
                ((Thread) mCacheStrategy).join(SHUTDOWN_TIMEOUT);
                TuneinLogger.d(TAG, "Shutting down IStreamCache completed");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Nullable
    @Override
    public TrackCategoryItem getTrack() {
        return mCacheStrategy != null ? mCacheStrategy.getTrack() : null;
    }

    @Override
    public int getStateFlags() {
        return mCacheStrategy != null ? mCacheStrategy.getStateFlags() : 0;
    }
}
