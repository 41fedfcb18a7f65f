/*
 * Holds the track passed to open and reports caching as finished at once. It serves no data: every
 * size, read and state query returns zero, and seek and onEvent do nothing.
 */
package com.telvitor.plugin.camera;

import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IStreamCache;

final class CameraCache implements IStreamCache {

    /**
     * Null before open and after close or release.
     */
    private TrackCategoryItem track;

    private IStreamCacheListener listener;

    public void release() {
        close();
    }

    @Override
    public void close() {
        track = null;
    }

    @Override
    public int available() {
        return 0;
    }

    @Override
    public TrackCategoryItem getTrack() {
        return track;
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
    public int read(byte[] buffer, int[] offset, int start, int length) {
        return 0;
    }

    @Override
    public void seek(long offset, long length) {

    }

    @Override
    public long size() {
        return 0;
    }

    @Override
    public int getStateFlags() {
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
    public void open(final TrackCategoryItem param, final IStreamCacheListener cacheListener) {
        // open calls back synchronously in this order: opened, caching at 100, finished. A null
        // cacheListener throws NullPointerException at the first callback.
        track = param;
        listener = cacheListener;

        listener.onOpened(track);

        {
            listener.onCaching(100);
        }

        listener.onCachingFinished();
    }
}
