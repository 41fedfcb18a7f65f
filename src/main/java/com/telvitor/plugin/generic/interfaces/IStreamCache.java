/*
 * Declares what a player plugin implements to stream a track. open binds a track and a listener,
 * and read, seek, available and size then serve its bytes. Record, caching and buffering queries
 * and play, pause and stop hooks sit alongside them. The nested listener receives open, caching
 * progress, track update, error and recording events, and reports the playback position back
 * through getPositionMs.
 */
package com.telvitor.plugin.generic.interfaces;

import com.telvitor.db.models.Track;

import java.io.IOException;

/**
 * This is a stream cache interface. Player plugins provide
 * an implementation of this interface to stream tracks.
 */
public interface IStreamCache {

    interface IStreamCacheListener {
        void onOpened(Track track);

        void onCaching(int val);

        void onCachingFinished();

        void onTrackUpdated(Track track);

        void onError(String message);

        void onRecordStarted();

        void onRecordFinished();

        long getPositionMs();
    }

    Track getTrack();

    void open(Track track, IStreamCacheListener listener) throws IOException;

    void prepare(Track track) throws IOException;

    int available() throws IOException;

    long size() throws IOException;

    int read(byte[] b, int[] result) throws IOException;

    void seek(long pos, long sizeInBytes) throws IOException;

    void close();

    boolean record() throws IOException;

    boolean isRecording() throws IOException;

    boolean isStreaming();

    boolean isCaching() throws IOException;

    boolean isBuffering() throws IOException;

    void onPlay();

    void onStop();

    void onPause();

    void shutdown();
}
