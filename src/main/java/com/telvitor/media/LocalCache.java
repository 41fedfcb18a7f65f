/*
 * Serves a track's bytes straight from a file on the device through a FileInputStream opened on
 * the track's full path. One of the open methods must run first, because it sets the active flag
 * that available, read, seek and size check before doing anything else. The two-argument open
 * reports the file as fully cached at once. Seeking reopens the file and skips forward, and a STOP
 * event rewinds to the start. State flags are always none, and the source never counts as network.
 */
package com.telvitor.media;

import android.util.Log;

import com.telvitor.db.TrackCategoryItem;
import com.telvitor.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class LocalCache implements IStreamCache {

    private static final String TAG = "LocalCache";

    private TrackCategoryItem mTrack;
    private FileInputStream mInputStream;
    private IStreamCacheListener mListener;
    private boolean mIsActive = false;
    private String mTrackTitle;

    public LocalCache() {
    }

    /**
     * Errors on close are logged and swallowed, so close() and a reopen still proceed.
     */
    private void closeInputStream() {
        try {
            if (mInputStream != null) {
                mInputStream.close();
            }
        } catch (IOException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    private boolean isActive() {
        return mIsActive;
    }

    private void openInputStream() throws FileNotFoundException {
        closeInputStream();
        final String path = mTrack.getFullPath();
        mInputStream = new FileInputStream(new File(path));
    }

    @Override
    public int available() {
        if (!isActive()) {
            Logger.d(TAG, "Failed to invoke available(): Local/StreamCache not active: " + mTrackTitle);
            return 0;
        }
        try {
            return mInputStream.available();
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public void close() {
        Log.d(TAG, "close();");
        mIsActive = false;
        closeInputStream();
    }

    @Override
    public TrackCategoryItem getTrack() {
        return mTrack;
    }

    @Override
    public int getStateFlags() {
        return STREAM_CACHE_FLAG_NONE;
    }

    @Override
    public boolean isNetwork() {
        return false;
    }

    @Override
    public long length() {
        return size();
    }

    @Override
    public void onEvent(PLAYBACK_STATE state) {
        switch (state) {
            case STOP:
                try {
                    Log.d(TAG, "onStop() = seek(0,0);");
                    // A stop rewinds so the next read starts at byte 0; PLAY and PAUSE change
                    // nothing.
                    seek(0L, 0L);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void open(TrackCategoryItem track, IStreamCacheListener listener) throws UnableToOpenRecordAudioDataException {
        // Closing first releases any earlier track's stream and clears the active flag, so a
        // missing file below leaves the cache inactive and every accessor returns its default.
        close();
        mTrack = track;
        mTrackTitle = mTrack.getTitle();
        mListener = listener;

        try {
            openInputStream();
        } catch (FileNotFoundException e) {
            Logger.e(TAG, e.getMessage(), e);
            throw new UnableToOpenRecordAudioDataException(e);
        }

        mIsActive = true;

        mListener.onOpened(track);
        // A local file needs no download, so caching is reported as complete at once: 100 percent,
        // then finished.
        mListener.onCaching(100);
        mListener.onCachingFinished();
    }

    @Override
    public int read(byte[] readBuff, int[] swap, final int offset, final int size) throws IOException {
        if (!isActive()) {
            Logger.d(TAG, "Failed to invoke read(): Local/StreamCache not active: " + mTrackTitle);
            return 0;
        }

        return mInputStream.read(readBuff, offset, size);
    }

    @Override
    public void seek(long position, long cur) throws IOException {
        if (!isActive()) {
            Logger.d(TAG, "Failed to invoke seek(): Local/StreamCache not active: " + mTrackTitle);
            return;
        }

        // The target is cur: reopening resets to byte 0 and skip advances from there, so seek(0,
        // 4096) makes the next read start at byte 4096.
        openInputStream();
        mInputStream.skip(cur);
    }

    @Override
    public long size() {
        if (!isActive()) {
            Logger.d(TAG, "Failed to invoke size(): Local/StreamCache not active: " + mTrackTitle);
            return 0;
        }
        // The size comes from the track record, not from the file on disk.
        return mTrack.getSize();
    }

    public void shutdown() {
        close();
    }

    /**
     * Unlike the other open, this skips close(), sets the active flag before any file is opened,
     * and sends no listener callbacks; seek then opens the file at cur.
     */
    public void open(TrackCategoryItem track, long cur, IStreamCacheListener listener) throws IOException {
        mTrack = track;
        mTrackTitle = mTrack.getTitle();
        mListener = listener;
        mIsActive = true;
        seek(0, cur);
    }
}
