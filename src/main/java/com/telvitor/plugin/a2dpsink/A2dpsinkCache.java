/*
 * Acts as a stream cache for the A2DP sink source that holds no audio data. open reports the track
 * as fully cached at once, the size, length and available queries all return zero, and seek does
 * nothing. Only the track and listener are kept, and close or release clears the track.
 */
package com.telvitor.plugin.a2dpsink;

import com.telvitor.dashlinq.utils.MediaUtils;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IStreamCache;

final class A2dpsinkCache implements IStreamCache {

    A2dpsinkCache() {
        MediaUtils.headerAsByteArray(2, 44100, 16);
    }

    private IStreamCacheListener listener;
    private TrackCategoryItem currentTrack;

    public void release() {
        close();
    }

    @Override
    public boolean isNetwork() {
        return false;
    }

    @Override
    public long size() {
        return 0;
    }

    @Override
    public long length() {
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
    public void seek(long offset, long length) {
    }

    @Override
    public void close() {
        currentTrack = null;
    }

    @Override
    public void open(TrackCategoryItem track, IStreamCacheListener listener) {
        currentTrack = track;
        this.listener = listener;
        // The listener must be non-null. Opened, 100% cached and finished are all reported, in
        // that order, before open returns.
        this.listener.onOpened(track);
        this.listener.onCaching(100);
        this.listener.onCachingFinished();
    }

    @Override
    public int read(byte[] dataToRead, int[] dataReadSize, int dataToReadLength, int state) {

        // Try pause here
        try {
            // read always reports 0 bytes and leaves the buffers untouched. The 100 ms sleep slows
            // a caller that polls read in a loop.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return 0;
    }

    @Override
    public TrackCategoryItem getTrack() {
        return currentTrack;
    }

    @Override
    public void onEvent(PLAYBACK_STATE state) {
        // Stop, pause and play are all accepted and ignored.
        switch (state) {
            case STOP:
                break;
            case PAUSE:
                break;
            case PLAY:
                break;
        }
    }
}
