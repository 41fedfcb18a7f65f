/*
 * Feeds a track's bytes from a file, through a native client handle, into caller buffers, and
 * holds reads back while the file is still downloading. A progress listener registered in the
 * constructor follows the download of the current track ID: it opens the native handle on start
 * when the pending flag is set, and clears the downloading state on finish. Callers open a track
 * with one of the openFile overloads, may seek, and then call readFile repeatedly. available and
 * getSize estimate how much can be read, from downloaded bytes, the local file length or the
 * bitrate.
 */
package com.telvitor.plugin.spotify.impl;

import android.support.annotation.NonNull;

import com.telvitor.media.Spotify;
import com.telvitor.plugin.spotify.utils.SpotifyLogger;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileReader {
    private static final String TAG = FileReader.class.getSimpleName();

    /**
     * Number of bytes dropped from the front of the first chunk read after a file is opened.
     */
    private static final int INITIAL_OFFSET = 167;

    private final int mReceiver;
    private final Spotify mNativeClient;

    private File mFile;
    private int mNativeFile;

    private long mBitrate;
    private boolean mDownloadedPartially;
    private boolean mDownloading;
    private long mBytesDownloaded;
    private long mCurrentOffset;
    private boolean mFirstRead;
    private String mTrackId = "";
    private AtomicBoolean mPending = new AtomicBoolean();
    /**
     * Each callback ignores events whose track ID differs, ignoring case, from the one currently
     * open.
     */
    private MediaCacheManager.ProgressListener mProgressListener = new MediaCacheManager.ProgressListener() {
        @Override
        public void onStart(@NonNull String trackId) {
            if (!mTrackId.equalsIgnoreCase(trackId)) {
                return;
            }
            SpotifyLogger.d(TAG, "ProgressListener.onStart()");
            if (FileReader.this.isPending()) {
                FileReader.this.open();
            }
        }

        @Override
        public void onError(@NonNull String trackId, int error) {
            if (!mTrackId.equalsIgnoreCase(trackId)) {
                return;
            }
            SpotifyLogger.d(TAG, "ProgressListener.onError()");
        }

        @Override
        public void onFinish(@NonNull String trackId, int bitrate, boolean fromNetWork) {
            if (!mTrackId.equalsIgnoreCase(trackId)) {
                return;
            }
            SpotifyLogger.d(TAG, "ProgressListener.onFinish()");
            mDownloading = false;
        }

        @Override
        public void onProgress(@NonNull String trackId, int downloaded) {
            if (!mTrackId.equalsIgnoreCase(trackId)) {
                return;
            }
            // Progress arrives as a byte count, which readFile and available measure against the
            // read offset.
            mBytesDownloaded = downloaded;
        }
    };

    FileReader(int receiver, Spotify nativeClient) {
        mReceiver = receiver;
        mNativeClient = nativeClient;
        MediaCacheManager.getInstance().addProgressListener(mProgressListener);
    }

    private long getLocalFileSize() {
        return (mFile != null) ? mFile.length() : 0;
    }

    private boolean isFileOpened(@NonNull String trackId) {
        return (mNativeFile != 0) && trackId.equalsIgnoreCase(mTrackId);
    }

    private synchronized void open() {
        mNativeFile = mNativeClient.openFile(mReceiver, mFile.getAbsolutePath());
        SpotifyLogger.d(TAG, "open(): nativeFile = " + mNativeFile);
        setPending(false);
    }

    /**
     * Bytes left past the read offset. While downloading they are measured against the downloaded
     * bytes, for a partial file against the local file length, and otherwise against getSize(0),
     * which for a complete file is the file length.
     */
    public long available() {
        if (isDownloading()) {
            return mBytesDownloaded - mCurrentOffset;
        } else if (mDownloadedPartially) {
            return getLocalFileSize() - mCurrentOffset;
        }
        return getSize(0) - mCurrentOffset;
    }

    public synchronized void closeFile() {
        if (mNativeFile == 0) {
            return;
        }
        SpotifyLogger.d(TAG, "closeFile()");
        mNativeClient.closeFile(mReceiver, mNativeFile);
        mNativeFile = 0;
        // Clearing the track ID makes isFileOpened false, so the next openFile reopens even the
        // same track and strips the first chunk again.
        mTrackId = "";
        mCurrentOffset = 0;
        mFirstRead = false;
    }

    public long getBitrate() {
        return mBitrate;
    }

    /**
     * ms must not be zero, because long division by zero throws.
     */
    public long getBytesInMs(long ms) {
        return getSize(ms) / ms;
    }

    public long getSize(long ms) {
        if (isDownloading() || isPending() || mDownloadedPartially) {
            // Estimates the bytes for ms of audio at mBitrate bits per second. At 320000, 320000 /
            // 8 / 1000 = 40 bytes per ms, so 1000 ms gives 40000.
            return (long) (ms * (mBitrate / 8F / 1000F));
        }
        return getLocalFileSize();
    }

    public boolean isDownloadedPartially() {
        return mDownloadedPartially;
    }

    public boolean isDownloading() {
        return mDownloading;
    }

    public boolean isPending() {
        return mPending.get();
    }

    /**
     * Opens a fully local file: the four-argument call sets up the state, then downloading is
     * cleared and the native handle is opened at once.
     */
    public void openFile(@NonNull String trackId, @NonNull File file) {
        openFile(trackId, file, 0, false);
        mDownloading = false;
        open();
    }

    public void openFile(@NonNull String trackId, @NonNull File file, int bitrate, boolean downloadedPartially) {
        SpotifyLogger.d(TAG, "open(): " + file.getAbsolutePath() + ". Bitrate = " + bitrate);

        // A new track, or no native handle, closes the old handle and resets the state. A partial
        // file opens now; otherwise the handle waits for onStart while pending, or for the caller.
        if (!isFileOpened(trackId)) {
            closeFile();
            mFile = file;
            mTrackId = trackId;
            mFirstRead = true;
            if (downloadedPartially) {
                open();
            }
        }

        mBitrate = bitrate;
        mDownloading = true;
        mBytesDownloaded = 0;
        mDownloadedPartially = downloadedPartially;
        if (downloadedPartially) {
            mDownloading = false;
        }
    }

    public synchronized int readFile(byte[] buffer) {
        if (isPending()) {
            return 0;
        }
        if (mNativeFile == 0) {
            return -1;
        } else if (isDownloading() && mCurrentOffset + buffer.length * 2 >= mBytesDownloaded) {
            return 0;
        } else if (isDownloadedPartially() && buffer.length * 2 >= available()) {
            return 0;
        }

        byte[] data = mNativeClient.readFile(mReceiver, mNativeFile, mCurrentOffset, buffer.length);
        if (data != null && data.length > 0) {
            if (mFirstRead) {
                System.arraycopy(data, INITIAL_OFFSET, buffer, 0, data.length - INITIAL_OFFSET);
            } else {
                System.arraycopy(data, 0, buffer, 0, data.length);
            }
            // The offset advances by the whole chunk, including the bytes skipped on the first
            // read.
            mCurrentOffset += data.length;
            final int result;
            if (mFirstRead) {
                result = data.length - INITIAL_OFFSET;
            } else {
                result = data.length;
            }
            mFirstRead = false;
            return result;
        }
        return -1;
    }

    public void seek(long seek) {
        SpotifyLogger.d(TAG, "seek(): " + seek);
        // Rounds down to a multiple of 16, so seek(100) reads from offset 96.
        mCurrentOffset = (seek / 16) * 16;
    }

    public void setPending(boolean pending) {
        SpotifyLogger.d(TAG, "setPending(): " + pending);
        mPending.set(pending);
    }
}
