/*
 * Defines the contract for a source of track audio bytes that a player opens with a track and a
 * listener, then reads, seeks and closes. Implementations report back through the nested
 * listener's callbacks, describe failures with the error enum, and expose their current state as a
 * combination of the bit flags declared here.
 */
package com.telvitor.media;

import com.telvitor.db.TrackCategoryItem;

import java.io.IOException;

public interface IStreamCache {

    enum ERROR_TYPE {
        LICENSE,
        NETWORK,
        NO_STREAM,
        SELECTION_EXPIRED,
        ERROR_TYPE_OTHER
    }

    enum PLAYBACK_STATE {
        PLAY,
        PAUSE,
        STOP;
    }

    /**
     * Each flag is a distinct power of two, so getStateFlags can OR several together; for example,
     * BUFFERING with STREAMING gives 10.
     */
    int STREAM_CACHE_FLAG_NONE = 0;
    int STREAM_CACHE_FLAG_RECORDING = 1;
    int STREAM_CACHE_FLAG_BUFFERING = 2;
    int STREAM_CACHE_FLAG_CACHING = 4;
    int STREAM_CACHE_FLAG_STREAMING = 8;
    int STREAM_CACHE_FLAG_REOPEN_FOR_SEEK = 16;

    class UnableToOpenRecordAudioDataException extends IOException {
        public UnableToOpenRecordAudioDataException(Throwable e) {
            // The text embeds the cause's message, so a cause without a message produces text
            // ending in "null".
            super("Unable to open record audio data : " + e.getMessage());
        }

        @Override
        public String toString() {
            return this.getMessage();
        }
    }

    interface IStreamCacheListener {
        long getPositionMs();

        void onTrackUpdated(TrackCategoryItem track);

        void onOpened(TrackCategoryItem trackCategoryItem);

        void onError(ERROR_TYPE error, String msg);

        void onCaching(int percent);

        void onCachingFinished();

        void onCachingClose();
    }

    int available();

    void close();

    int getStateFlags();

    TrackCategoryItem getTrack();

    boolean isNetwork();

    long length();

    void onEvent(PLAYBACK_STATE state);

    void open(TrackCategoryItem track, IStreamCacheListener listener) throws IOException;

    int read(byte[] readBuff, int[] swap, final int offset, final int size) throws IOException;

    void seek(long position, long cur) throws IOException;

    long size();
}
