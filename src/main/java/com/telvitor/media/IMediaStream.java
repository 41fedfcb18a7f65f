/*
 * Declares the contract for an audio output stream, including EOF state, bulk mode, an optional
 * HardwareTrack and seeking, plus the StreamMimeType codes.
 */
package com.telvitor.media;

import android.util.SparseArray;

import com.telvitor.db.TrackCategoryItem;

public interface IMediaStream {

    StreamMimeType getAvailableMimeFormat(StreamMimeType mime);

    void setHardwareMediaTypes(StreamMimeType[] mimeTypesArray);

    HardwareTrack getHardwareTrack();

    long getPosition();

    void invalidate();

    boolean isEOF();

    void setEOF(boolean eof);

    boolean isHWBulkMode();

    boolean isEmpty();

    boolean isHWConnected();

    boolean isValid();

    void setAudioModeBulk(boolean bulkMode);

    void pause();

    void play();

    void release();

    long seek(int ms);

    void setNewTrack(TrackCategoryItem track);

    void stop();

    int write(byte[] data, int size);

    int getAudioSessionId();

    enum StreamMimeType {
        STREAM_MIME_UNKNOWN(0),
        STREAM_MIME_PCM(1),
        STREAM_MIME_WAV(2),
        STREAM_MIME_MP3(3),
        STREAM_MIME_WMA(4),
        STREAM_MIME_OGG(5),
        STREAM_MIME_FLAC(6),
        STREAM_MIME_AAC(7);
        /**
         * Filled in the static block from values(), keyed by each type's code.
         */
        private final static SparseArray<StreamMimeType> sMap = new SparseArray<>();

        static {
            for (StreamMimeType tag : values())
                sMap.put(tag.getValue(), tag);

        }

        private final int mValue;

        StreamMimeType(int value) {
            mValue = value;
        }


        public static StreamMimeType fromInt(int value) {
            StreamMimeType mime = sMap.get(value);
            // Unmapped codes give STREAM_MIME_UNKNOWN instead of null; for example, fromInt(9)
            // returns STREAM_MIME_UNKNOWN.
            return mime == null ? STREAM_MIME_UNKNOWN : mime;
        }

        public int getValue() {
            return mValue;
        }
    }
}
