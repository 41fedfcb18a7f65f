/*
 * Acts as a stream cache that never holds audio data: open only records the track and listener and
 * at once reports the track as opened and fully cached, while reads, sizes and state flags all
 * report zero.
 */
package com.telvitor.plugin.aoap;

import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IStreamCache;

final class AOAPCache implements IStreamCache {

    private IStreamCacheListener statusListener;
    private TrackCategoryItem track;

    /**
     * Same as close(): drops the stored track, so getTrack() returns null until the next open().
     */
    public void reset() {
        this.close();
    }

    @Override
    public int available() {
        return 0;
    }

    @Override
    public void close() {
        track = null;
    }

    @Override
    public TrackCategoryItem getTrack() {
        return track;
    }

    @Override
    public int getStateFlags() {
        return 0;
    }

    @Override
    public boolean isNetwork() {
        return false;
    }

    @Override
    public long length() {
        return 0;
    }

    @Override
    public void onEvent(PLAYBACK_STATE state) {
        switch (state) {
            case PLAY:
            case PAUSE:
            case STOP:
                break;
        }
    }

    @Override
    public void open(TrackCategoryItem track, IStreamCacheListener statusListener) {
        this.track = track;
        this.statusListener = statusListener;
        // The three reports fire right away in this order (opened, 100, finished), and
        // statusListener must be non-null or this throws NullPointerException.
        this.statusListener.onOpened(track);
        this.statusListener.onCaching(100);
        this.statusListener.onCachingFinished();
    }

    @Override
    public int read(byte[] buffer, int[] position, int offset, int size) {
        return 0;
    }

    @Override
    public void seek(long offset, long whence) {

    }

    @Override
    public long size() {
        return 0;
    }
}
