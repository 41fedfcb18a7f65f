/*
 * Wraps one of two stream caches for a track and forwards most calls to it. open picks the
 * local-file reader when the file named by the track's URL and file name already exists on disk,
 * and a GMusicCache otherwise. While no delegate is set, before open or after close, queries
 * return 0 or false and playback callbacks do nothing. A seek on a GMusicCache whose file has
 * since appeared on disk swaps in the local reader, reopened with the stream duration, instead of
 * seeking in it.
 */
package com.telvitor.plugin.gmusic.impl;

import com.telvitor.db.models.Track;
import com.telvitor.plugin.generic.interfaces.IStreamCache;

import java.io.File;
import java.io.IOException;

public class StreamCacheImpl implements IStreamCache {
    public static final String TAG = StreamCacheImpl.class.getSimpleName();

    /**
     * Current delegate; null until open and again after close, which is why each forwarding method
     * checks it first.
     */
    private IStreamCache mCacheStrategy;
    /**
     * Listener and track from the last open, kept so that seek can build a replacement delegate
     * with the same arguments.
     */
    private IStreamCacheListener mListener;
    private Track mTrack;

    /**
     * Treats the track URL as the parent directory and the file name as the child; the result is
     * read fresh on each call, so it can differ between open and a later seek.
     */
    private boolean hasFile(Track track) {
        File file = new File(track.getURL(), track.getFileName());
        return file.exists();
    }

    @Override
    public int available() throws IOException {
        return mCacheStrategy != null ? mCacheStrategy.available() : 0;
    }

    @Override
    public void close() {
        if (mCacheStrategy != null) {
            mCacheStrategy.close();
            mCacheStrategy = null;
        }
    }

    @Override
    public Track getTrack() {
        return mTrack;
    }

    @Override
    public boolean isBuffering() throws IOException {
        return mCacheStrategy != null && mCacheStrategy.isBuffering();
    }

    @Override
    public boolean isCaching() throws IOException {
        return mCacheStrategy != null && mCacheStrategy.isCaching();
    }

    @Override
    public boolean isRecording() throws IOException {
        return mCacheStrategy != null && mCacheStrategy.isRecording();
    }

    /**
     * Always false, whichever delegate is active.
     */
    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public void onPause() {
        if (mCacheStrategy != null) {
            mCacheStrategy.onPause();
        }
    }

    @Override
    public void onPlay() {
        if (mCacheStrategy != null) {
            mCacheStrategy.onPlay();
        }
    }

    @Override
    public void onStop() {
        if (mCacheStrategy != null) {
            mCacheStrategy.onStop();
        }
    }

    @Override
    public void open(Track track, IStreamCacheListener listener) throws IOException {
        // Releases any previous delegate first so reopening does not leave the old one open.
        close();

        this.mTrack = track;
        this.mListener = listener;

        if (hasFile(mTrack)) {
            mCacheStrategy = new com.telvitor.plugin.local.impl.StreamCacheImpl();
        } else {
            mCacheStrategy = new GMusicCache();
        }

        mCacheStrategy.open(track, listener);
    }

    @Override
    public void prepare(Track track) throws IOException {

    }

    @Override
    public int read(byte[] buffer, int[] bufferSizeToCache) throws IOException {
        return mCacheStrategy != null ? mCacheStrategy.read(buffer, bufferSizeToCache) : 0;
    }

    @Override
    public boolean record() throws IOException {
        return mCacheStrategy != null && mCacheStrategy.record();
    }

    @Override
    public void seek(long position, long streamDuration) throws IOException {
        if (mCacheStrategy != null) {
            // Only a GMusicCache is replaced; a local reader, or a GMusicCache whose file is still
            // absent, seeks normally.
            if (mCacheStrategy instanceof GMusicCache && hasFile(mTrack)) {
                mCacheStrategy.close();

                // The local reader's three-argument open takes the stream duration; the requested
                // position is not passed to it.
                mCacheStrategy = new com.telvitor.plugin.local.impl.StreamCacheImpl();
                ((com.telvitor.plugin.local.impl.StreamCacheImpl) mCacheStrategy).open(mTrack, streamDuration, mListener);
            } else {
                mCacheStrategy.seek(position, streamDuration);
            }
        }
    }

    @Override
    public void shutdown() {
        close();
    }

    @Override
    public long size() throws IOException {
        return mCacheStrategy != null ? mCacheStrategy.size() : 0;
    }
}
