/*
 * Stream cache that presents live audio from a SocketReader as an endless stream. The reader
 * thread starts in the constructor. Each read returns first a header built for 2-channel, 44100
 * Hz, 16-bit audio, then whatever bytes the reader's ring buffer yields. open only records the
 * track and reports caching as finished at once, while seeking, sizing and recording do nothing.
 * shutdown is the only call that stops the reader thread.
 */
package com.telvitor.plugin.a2dpsink.impl;

import android.util.Log;

import com.telvitor.connect.BoardHandler;
import com.telvitor.db.models.Track;
import com.telvitor.plugin.generic.interfaces.IStreamCache;

import java.io.IOException;

public class StreamCacheImpl implements IStreamCache {

    private static final String TAG = StreamCacheImpl.class.getSimpleName();

    private static final int AUDIO_CHANNELS = 2;
    private static final int AUDIO_SAMPLE_RATE = 44100;
    private static final int AUDIO_SAMPLESIZE = 16;

    private Track mTrack;
    private byte[] mHeader;
    private boolean mSendHeader;
    private final SocketReader mSocketReader;
    private IStreamCacheListener mListener;

    public StreamCacheImpl() {
        mSocketReader = new SocketReader();
        mSocketReader.start();

        mSendHeader = true;
        // The header is built once; open sets mSendHeader again, so each newly opened track
        // receives it first.
        mHeader = BoardHandler.headerAsByteArray(AUDIO_CHANNELS, AUDIO_SAMPLE_RATE, AUDIO_SAMPLESIZE);

    }

    @Override
    public int read(byte[] buffer, int[] uriIndex) throws IOException {
        if (mSendHeader) {
            Log.d(TAG, "read: send header");
            int size = mHeader.length;
            System.arraycopy(mHeader, 0, buffer, 0, size);
            mSendHeader = false;
            return size;

        } else {
            // After the header, data comes directly from the socket reader's ring buffer.
            return mSocketReader.read(buffer);
        }
    }

    @Override
    public void seek(long position, long from) throws IOException {
    }

    @Override
    public long size() throws IOException {
        return 0;
    }

    @Override
    public int available() throws IOException {
        return mSocketReader.available();
    }

    @Override
    public void close() {
        // Only forgets the track; the reader thread keeps running and buffering, so a later open
        // can continue streaming.
        mTrack = null;
    }

    // The live stream cannot start at an offset, so the position is ignored.
    public void open(Track track, long startPosition, IStreamCacheListener listener) throws IOException {
        // The start position is dropped, so playback always begins with the header and the current
        // live data.
        open(track, listener);
    }

    @Override
    public void open(Track track, IStreamCacheListener listener) throws IOException {
        mTrack = track;
        mSendHeader = true;
        mListener = listener;
        // The listener is called synchronously in this order; a null listener throws
        // NullPointerException after the track and header flag are already set.
        mListener.onOpened(mTrack);
        // Caching is reported complete right away, because the data comes from the live socket
        // rather than a file.
        mListener.onCaching(100);
        mListener.onCachingFinished();

    }

    @Override
    public Track getTrack() {
        return mTrack;
    }

    @Override
    public void shutdown() {
        // Forgets the track, then interrupts the reader and drops its buffer; a Java thread cannot
        // be started twice, so this instance can no longer stream afterwards.
        close();
        mSocketReader.close();
    }

    @Override
    public boolean isBuffering() throws IOException {
        return false;
    }

    @Override
    public boolean isCaching() throws IOException {
        return false;
    }

    @Override
    public boolean record() throws IOException {
        return false;
    }

    @Override
    public boolean isRecording() throws IOException {
        return false;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public void prepare(Track track) throws IOException {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onPlay() {
    }
}
