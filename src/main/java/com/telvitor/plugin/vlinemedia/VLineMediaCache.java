/*
 * Presents a track as a stream that is already fully cached. open stores the track and listener
 * and at once reports opened, 100 percent cached and caching finished, so a player waiting on
 * those events can go ahead straight away. Read, seek, length, size, available and the state flags
 * all report zero, and isNetwork reports false.
 */
package com.telvitor.plugin.vlinemedia;

import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IStreamCache;

public final class VLineMediaCache implements IStreamCache {

    private IStreamCacheListener listener;
    private TrackCategoryItem track;

    public void release() {
        close();
    }

    @Override
    public void close() {
        // release and close both drop the track, so getTrack returns null until the next open.
        track = null;
    }

    @Override
    public int read(byte[] buffer, int[] offset, int size, int timeout) {
        return 0;
    }

    @Override
    public void seek(long time, long timeout) {

    }

    @Override
    public long length() {
        return 0;
    }

    @Override
    public long size() {
        return 0;
    }

    @Override
    public void onEvent(PLAYBACK_STATE state) {
        switch (state) {
            case PLAY:
                break;
            case PAUSE:
                break;
            case STOP:
                break;
        }
    }

    @Override
    public TrackCategoryItem getTrack() {
        return track;
    }

    @Override
    public void open(TrackCategoryItem track, IStreamCacheListener listener) {
        this.track = track;
        this.listener = listener;

        // The listener must be non-null, because it is called straight away, in this order:
        // opened, 100, finished.
        this.listener.onOpened(track);
        this.listener.onCaching(100);
        this.listener.onCachingFinished();
    }

    @Override
    public int available() {
        return 0;
    }

    @Override
    public int getStateFlags() {
        return 0;
    }

    @Override
    public boolean isNetwork() {
        return false;
    }
}
