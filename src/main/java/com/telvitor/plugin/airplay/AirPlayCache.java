/*
 * Acts as a stream cache that holds no data. open records the track and listener and at once
 * reports the track opened and fully cached. Reads, sizes, availability and state flags all return
 * zero, and seek and playback events do nothing. close and reset only drop the track, so getTrack
 * returns null until the next open.
 */
package com.telvitor.plugin.airplay;

import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IStreamCache;

final class AirPlayCache implements IStreamCache {

    private IStreamCacheListener listener;
    private TrackCategoryItem track;

    public AirPlayCache() {
    }

    public void reset() {
        close();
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
    public void onEvent(PLAYBACK_STATE control) {

        switch (control) {
            case PLAY:
                break;
            case PAUSE:
                break;
            case STOP:
                break;
        }
    }

    @Override
    public void seek(long pos, long whence) {
    }

    @Override
    public void open(TrackCategoryItem track, IStreamCacheListener listener) {
        this.track = track;
        this.listener = listener;

        // These three listener calls run synchronously inside open, in this order, so the caller
        // sees caching finished before open returns. A null listener throws NullPointerException
        // here, after track and listener have already been stored.
        this.listener.onOpened(track);
        this.listener.onCaching(100);
        this.listener.onCachingFinished();
    }

    @Override
    public long size() {
        return 0;
    }

    @Override
    public boolean isNetwork() {
        return false;
    }

    @Override
    public int read(byte[] buffer, int[] bytesReadOut, int offset, int count) {
        return 0;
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
    public long length() {
        return 0;
    }
}
