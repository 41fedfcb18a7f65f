package com.telvitor.plugin.local.impl;

import android.util.Log;

import com.telvitor.connect.interfaces.IMediaStream;
import com.telvitor.db.models.Track;
import com.telvitor.media.MediaStorage;
import com.telvitor.plugin.generic.interfaces.IStreamCache;
import com.telvitor.utils.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves a local track file directly. The whole file counts as cached once opened, so the
 * buffering, caching, streaming and recording flags are always false.
 */
public class StreamCacheImpl implements IStreamCache {

    private static final String TAG = StreamCacheImpl.class.getSimpleName();

    private FileInputStream mInputStream;
    private Track mTrack;
    private IStreamCache.IStreamCacheListener mListener;
    private String mTrackTitle;
    private boolean mIsActive = false;

    public StreamCacheImpl() {
    }

    private void closeInputStream() {
        try {
            if (mInputStream != null) {
                mInputStream.close();
            }
        } catch (IOException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * When inactive, read, available and size return 0 and seek does nothing, so mInputStream is
     * never touched.
     */
    private boolean isActive() {
        return mIsActive;
    }

    /**
     * Closes any previous stream first, so reopening for a seek does not leave a handle open.
     */
    private void openInputStream() throws IOException {
        closeInputStream();

        mInputStream = new FileInputStream(mTrack.getFile());
    }

    @Override
    public int available() throws IOException {
        if (!isActive()) {
            Logger.d(TAG, "Failed to invoke available(): Local/StreamCache not active: " + mTrackTitle);
            return 0;
        }

        return mInputStream.available();
    }

    @Override
    public void close() {
        Log.d(TAG, "close();");

        mIsActive = false;
        closeInputStream();
    }

    @Override
    public Track getTrack() {
        return mTrack;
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
    public boolean isStreaming() {
        return false;
    }

    @Override
    public boolean isRecording() throws IOException {
        return false;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onPlay() {
        MediaStorage.get().onPlay();
    }

    /**
     * Rewinds by reopening the file at byte 0. This has no effect when inactive.
     */
    @Override
    public void onStop() {
        try {
            Log.d(TAG, "onStop() = seek(0,0);");
            seek(0, 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the specified track and skips to {startPosition} bytes from the start of the file.
     *
     * @param inputTrack    track to open
     * @param startPosition byte offset to start from
     * @param listener      cache listener
     * @throws IOException
     */
    public void open(Track inputTrack, long startPosition, IStreamCacheListener listener) throws IOException {
        // This overload sends no listener callbacks and skips no cover. seek reopens the file and
        // skips startPosition bytes.
        mTrack = inputTrack;
        mTrackTitle = mTrack.getTitle();
        mListener = listener;
        mIsActive = true;

        seek(0, startPosition);
    }

    @Override
    public void open(Track input, IStreamCache.IStreamCacheListener listener) throws IOException {
        // mIsActive stays false until the file opens. After a failed open, reads return 0.
        close();

        mTrack = input;
        mTrackTitle = mTrack.getTitle();
        mListener = listener;

        try {
            openInputStream();
        } catch (FileNotFoundException e) {
            Logger.e(TAG, e.getMessage(), e);
            throw new IOException("Unable to open record audio data : " + e.getMessage());
        }

        // For MP3, the cover bytes are skipped. For example, offset 10 plus size 2000 starts
        // reading at byte 2010. A failed skip is only logged.
        if (mTrack.getMimeType() == IMediaStream.StreamMimeType.STREAM_MIME_MP3) {
            try {
                mInputStream.skip(mTrack.getCoverSize() + mTrack.getCoverOffset());
            } catch (IOException e) {
                Logger.e(TAG, "Cannot skip the file because of: " + e.getMessage());
            }
        }
        mIsActive = true;

        // The data is local, so the listener is told at once that caching is 100% done.
        mListener.onOpened(input);
        mListener.onCaching(100);
        mListener.onCachingFinished();
    }

    @Override
    public void prepare(Track input) throws IOException {
        // nothing to do here
    }

    @Override
    public int read(byte[] buffer, int[] result) throws IOException {
        if (!isActive()) {
            Logger.d(TAG, "Failed to invoke read(): Local/StreamCache not active: " + mTrackTitle);
            return 0;
        }

        // Returns the count of bytes read, or -1 at end of file. The result array is not touched.
        return mInputStream.read(buffer);
    }

    @Override
    public boolean record() throws IOException {
        return false;
    }

    @Override
    public void seek(long blockIndex, long byteOffset) throws IOException {
        if (!isActive()) {
            Logger.d(TAG, "Failed to invoke seek(): Local/StreamCache not active: " + mTrackTitle);
            return;
        }

        // Reopening makes the offset absolute, from byte 0, so backward seeks work. blockIndex is
        // ignored.
        openInputStream();
        mInputStream.skip(byteOffset);
    }

    @Override
    public void shutdown() {
        close();
    }

    @Override
    public long size() throws IOException {
        if (!isActive()) {
            Logger.d(TAG, "Failed to invoke size(): Local/StreamCache not active: " + mTrackTitle);
            return 0;
        }

        // The size comes from track metadata, not from the open stream.
        return mTrack.getSize();
    }
}
