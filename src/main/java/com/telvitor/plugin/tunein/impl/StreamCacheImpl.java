/*
 * Picks a playback strategy for each track and forwards every stream-cache call to it. open closes
 * any previous strategy, builds a StationCache for station tracks or a RecordCache for recordings,
 * and opens it. Every other method returns 0, false or null, or does nothing, when no strategy is
 * set. prepare works without a strategy and refreshes a station's stream list ahead of playback.
 */
package com.telvitor.plugin.tunein.impl;

import com.telvitor.db.models.Track;
import com.telvitor.plugin.generic.interfaces.IStreamCache;
import com.telvitor.plugin.tunein.radio.StreamCollector;

import java.io.IOException;

public class StreamCacheImpl implements IStreamCache {

    private final static String TAG = StreamCacheImpl.class.getSimpleName();
    /**
     * 128000 bits per second, the same value TrackImpl uses as its default bitRate. It is not read
     * in this class.
     */
    public static final int DEFAULT_BITRATE = 128000;
    private IStreamCache mCacheStrategy;

    public StreamCacheImpl() {

    }

    @Override
    public int available() throws IOException {
        return (mCacheStrategy != null) ? mCacheStrategy.available() : 0;
    }

    @Override
    public void close() {
        if (mCacheStrategy != null)
            mCacheStrategy.close();
        mCacheStrategy = null;
    }

    @Override
    public Track getTrack() {
        return (mCacheStrategy != null) ? mCacheStrategy.getTrack() : null;
    }

    @Override
    public boolean isBuffering() throws IOException {
        return (mCacheStrategy != null) ? mCacheStrategy.isBuffering() : false;
    }

    @Override
    public boolean isCaching() throws IOException {
        return (mCacheStrategy != null) ? mCacheStrategy.isCaching() : false;
    }

    @Override
    public boolean isRecording() throws IOException {
        return (mCacheStrategy != null) ? mCacheStrategy.isRecording() : false;
    }

    @Override
    public boolean isStreaming() {
        // Streaming here means a strategy is set, even for a recording whose own isStreaming
        // returns false.
        return (mCacheStrategy != null);
    }

    @Override
    public void onPause() {
        if (mCacheStrategy != null)
            mCacheStrategy.onPause();
    }

    @Override
    public void onPlay() {
        if (mCacheStrategy != null)
            mCacheStrategy.onPlay();
    }

    @Override
    public void onStop() {
        if (mCacheStrategy != null)
            mCacheStrategy.onStop();
    }

    @Override
    public void open(Track track, IStreamCacheListener listener) throws IOException {
        // Releases the previous strategy first, so this object holds at most one open cache.
        close();
        if (track instanceof StationTrack)
            mCacheStrategy = new StationCache();
        else if (track instanceof RecordTrack)
            mCacheStrategy = new RecordCache();
        else
            throw new IOException("Unsupported track type: " + track.getClass().getSimpleName());
        mCacheStrategy.open(track, listener);
    }

    @Override
    public void prepare(Track track) throws IOException {
        // Only station tracks need preparing, and other types are ignored.
        if (track instanceof StationTrack)
            StreamCollector.updateStreams((StationTrack) track);
    }

    @Override
    public int read(byte[] buffer, int[] task) throws IOException {
        return (mCacheStrategy != null) ? mCacheStrategy.read(buffer, task) : 0;
    }

    @Override
    public boolean record() throws IOException {
        return (mCacheStrategy != null) ? mCacheStrategy.record() : false;
    }

    @Override
    public void seek(long from, long to) throws IOException {
        if (mCacheStrategy != null)
            mCacheStrategy.seek(from, to);
    }

    @Override
    public void shutdown() {
        // Unlike close, this keeps the strategy, so isStreaming still returns true after shutdown.
        if (mCacheStrategy != null)
            mCacheStrategy.shutdown();
    }

    @Override
    public long size() throws IOException {
        return (mCacheStrategy != null) ? mCacheStrategy.size() : 0;
    }
}
