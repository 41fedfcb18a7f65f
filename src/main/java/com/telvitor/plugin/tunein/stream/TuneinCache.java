/*
 * Implements IStreamCache by forwarding each call to a delegate chosen per track in open.
 * Favoritable tracks get a StationCache and offline ones a RecordCache, and both share one
 * RecordsManager. With no delegate, queries return 0 or null and commands do nothing. close and
 * shutdown clear the delegate. When a station is recording or a save is running, they first wait
 * up to 5 seconds for the delegate thread.
 */
package com.telvitor.plugin.tunein.stream;

import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IStreamCache;
import com.telvitor.plugin.tunein.Paths;
import com.telvitor.plugin.tunein.TuneinLogger;
import com.telvitor.plugin.tunein.category.BaseTrack;

import java.io.IOException;

public class TuneinCache implements IStreamCache {
    private static final String TAG = TuneinCache.class.getSimpleName();

    private IStreamCache delegate;
    private final String stationId;
    private final Paths paths;
    private final RecordsManager recordsManager;

    public TuneinCache(final Paths paths, final String stationId) {
        this.paths = paths;
        this.recordsManager = new RecordsManager(paths);
        this.stationId = stationId;
    }

    /**
     * For a StationCache, a running save or recording forces waitForFinish to true, so the join
     * below runs when the delegate is a Thread. A RecordCache is released without waiting. The
     * join is capped at 5000 ms, an interrupt is only printed, and the delegate is dropped either
     * way.
     */
    public void shutdown(boolean waitForFinish) {
        if (delegate != null) {
            if (delegate instanceof StationCache) {
                final StationCache stationCache = (StationCache) delegate;
                waitForFinish = (waitForFinish || recordsManager.isSaving() || stationCache.isRecording());
                stationCache.closeWaiting(waitForFinish);
            } else if (delegate instanceof RecordCache) {
                ((RecordCache) delegate).release();
            }
        }
        if (delegate instanceof Thread) {
            if (waitForFinish) {
                try {
                    TuneinLogger.debug(TAG, "Start shutting down IStreamCache");
                    ((Thread) delegate).join(5000);
                    TuneinLogger.debug(TAG, "Shutting down IStreamCache completed");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        delegate = null;
    }

    @Override
    public int available() {
        return delegate != null ? delegate.available() : 0;
    }

    public boolean isStationActive() {
        return delegate instanceof StationCache && ((StationCache) delegate).isStreaming();
    }

    @Override
    public void close() {
        // delegate.close runs first. The wait applies only to a StationCache that is still saving
        // or recording, and it joins the delegate as a Thread for at most 5000 ms.
        if (delegate != null) {
            delegate.close();

            if (delegate instanceof StationCache) {
                if (recordsManager.isSaving() || ((StationCache) delegate).isRecording()) {
                    TuneinLogger.debug(TAG, "StationCache is recording, waiting to finish");
                    try {
                        ((Thread) delegate).join(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    TuneinLogger.debug(TAG, "StationCache recording finished");
                }
            }
        }
        delegate = null;
    }

    @Override
    public int getStateFlags() {
        return delegate != null ? delegate.getStateFlags() : 0;
    }

    @Override
    public TrackCategoryItem getTrack() {
        return delegate != null ? delegate.getTrack() : null;
    }

    @Override
    public long length() {
        return delegate != null ? delegate.length() : 0;
    }

    @Override
    public void onEvent(PLAYBACK_STATE playback_state) {
        if (delegate != null) {
            delegate.onEvent(playback_state);
        }
    }

    @Override
    public void open(TrackCategoryItem track, IStreamCacheListener streamCacheListener) throws IOException {
        // The previous delegate is closed first, so a failed type check below leaves no delegate
        // at all.
        close();

        if (!(track instanceof BaseTrack)) {
            throw new IOException("Unsupported track type: " + track.getClass().getSimpleName());
        }
        final BaseTrack baseTrack = (BaseTrack) track;
        // Favoritable is tested first, so a track that is both favoritable and offline gets a
        // StationCache.
        if (baseTrack.isFavoritable()) {
            delegate = new StationCache(paths, recordsManager, stationId);
        } else if (baseTrack.isOffline2()) {
            delegate = new RecordCache(recordsManager);
        } else {
            throw new IOException("Unsupported track: neither favoritable nor offline");
        }
        delegate.open(track, streamCacheListener);
    }

    @Override
    public int read(final byte[] data, final int[] splits, final int offset, final int length) throws IOException {
        // With no delegate this returns 0, not -1.
        return delegate != null ? delegate.read(data, splits, offset, length) : 0;
    }

    @Override
    public void seek(final long startAt, final long startPos) throws IOException {
        if (delegate != null) {
            delegate.seek(startAt, startPos);
        }
    }

    @Override
    public long size() {
        return delegate != null ? delegate.size() : 0;
    }

    public RecordsManager getRecordsManager() {
        return recordsManager;
    }

    /**
     * Starts or stops recording the playing station (BaseTrack's RECORD property).
     */
    public boolean record() {
        // Returns false without toggling anything when the delegate is not a StationCache.
        return delegate instanceof StationCache && ((StationCache) delegate).toggleRecording();
    }

    @Override
    public boolean isNetwork() {
        return false;
    }
}
