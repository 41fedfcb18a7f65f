/*
 * Adapts a track file served by MediaCacheManager to the IStreamCache interface, covering
 * connecting, reading, seeking and reporting caching progress. open() closes any previous stream,
 * resets per-track state, registers a progress listener and opens a FileReader at once when
 * connected; otherwise it may start a connect and polls on a main-thread Handler with growing
 * delays until connected. read() pulls bytes from the reader and, on the first non-empty read,
 * records size and bit rate on the track and sets the buffering threshold. close() deactivates the
 * stream, cancels pending retries and unregisters the listener.
 */
package com.telvitor.plugin.spotify.stream;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IStreamCache;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.spotify.Plugin;
import com.telvitor.plugin.spotify.api.model.SpotifyAPI;
import com.telvitor.plugin.spotify.api.model.SpotifyBrowser;
import com.telvitor.plugin.spotify.impl.FileReader;
import com.telvitor.plugin.spotify.impl.MediaCacheManager;
import com.telvitor.plugin.spotify.impl.User;
import com.telvitor.plugin.spotify.impl.UserManager;
import com.telvitor.plugin.spotify.impl.browser.BrowserTrack;
import com.telvitor.plugin.spotify.utils.SpotifyLogger;
import com.telvitor.utils.Logger;

import java.io.IOException;
import java.util.Locale;

/**
 * State is per track: open() resets it, while close() only clears the active flag and pending
 * work, leaving mTrack and mFileReader assigned.
 */
class StreamCache implements IStreamCache {
    private static final String TAG = "StreamCache";
    /**
     * Multiplied by the reader's getBytesInMs value in read() to set mBufferSize once the track's
     * data has started arriving.
     */
    private static final int BUFFER_SIZE = 15000;
    /**
     * While the file is still downloading, fewer available bytes than this turn buffering on.
     */
    private static final int MIN_BUFFER_SIZE = 4096;

    @Nullable
    private FileReader mFileReader;
    private IStreamCacheListener mListener;
    private TrackCategoryItem mTrack;
    private String mTrackId;
    /**
     * Gates available, read, seek and size; set by openFile and cleared by close.
     */
    private boolean mIsActive = false;
    /**
     * Last buffering answer, kept between calls so isBuffering can hold its state between the two
     * thresholds.
     */
    private boolean mIsBuffering = false;
    /**
     * Upper threshold: buffering ends only once more than this many bytes are available; 16000
     * until the first read replaces it.
     */
    private long mBufferSize;
    /**
     * Connection retries are posted to the main thread's looper, and close() removes everything
     * posted here.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Retry counter and delay multiplier; reset by close() and when the retry limit is reached.
     */
    private int mLogInAttempts = 0;
    private static final int MAX_LOG_IN_ATTEMPTS = 50;
    private static final int LOG_IN_ATTEMPT_DELAY = 500;
    /**
     * Last percentage sent from onProgress, used to skip repeated values.
     */
    private long mCachePercent = 0;
    /**
     * Whether read() has already stored size and bit rate for the current track.
     */
    private boolean mIsSizeSet;

    private boolean isActive() {
        return mIsActive;
    }

    /**
     * While downloading, buffering has hysteresis: it turns on below MIN_BUFFER_SIZE, turns off
     * only above mBufferSize, and keeps its last value in between. With the default 16000,
     * available counts of 3000 set it, 10000 leave it set, 17000 clear it, and a later 10000
     * leaves it cleared.
     */
    private boolean isBuffering() {
        if (mFileReader == null) {
            // No reader yet, such as while waiting for a connection, counts as buffering.
            mIsBuffering = true;
        } else {
            if (mFileReader.isPending()) {
                mIsBuffering = true;
            } else if (mFileReader.isDownloading() || mFileReader.isPending() || mFileReader.isDownloadedPartially()) {
                if (available() < MIN_BUFFER_SIZE) {
                    mIsBuffering = true;
                } else if (available() > mBufferSize) {
                    mIsBuffering = false;
                }
            } else {
                // A reader that is neither pending nor downloading, such as a fully cached file,
                // never buffers.
                mIsBuffering = false;
            }
        }
        return mIsBuffering;
    }

    /**
     * Percent cached is bytes available over the size getSize derives from the track duration; the
     * float cast keeps the division from truncating, so 250000 of 1000000 bytes gives 25. Nothing
     * is sent unless the file is only partially downloaded.
     */
    private void notifyProgress() {
        if (mFileReader != null) {
            if (mFileReader.isDownloadedPartially()) {
                int progress = (int) (((float) mFileReader.available() / mFileReader.getSize(mTrack.getDuration())) * 100);
                SpotifyLogger.d(TAG, "Partially downloaded file: " + progress);
                mListener.onCaching(progress);
            }
        }
    }

    private void openFile() {
        // Browser tracks are opened without copying to the internal cache; every other track is
        // copied.
        final boolean copyTrackToInternalCache = !SpotifyBrowser.isBrowserTrack(mTrack.getID());
        SpotifyLogger.d(TAG, "openFile(): " + mTrackId + ". Copy to cache: " + copyTrackToInternalCache);
        // Releases the reader still open from an earlier openFile, for example when the retry
        // runnable reopens a file already opened offline from a partial download.
        if (mIsActive && mFileReader != null) {
            mFileReader.closeFile();
        }
        mFileReader = MediaCacheManager.getInstance().openFile(
                mTrack.getURL(), copyTrackToInternalCache, mTrack.getBitRate());
        mIsActive = true;
        notifyProgress();
    }

    @Override
    public int available() {
        // The reader's long count is narrowed to int; 0 while inactive or before any file is
        // opened.
        return (isActive() && mFileReader != null) ? (int) mFileReader.available() : 0;
    }

    @Override
    public void close() {
        SpotifyLogger.d(TAG, "close(): " + mTrackId);
        // Clearing the flag makes available, read, seek and size return early even though
        // mFileReader stays assigned.
        mIsActive = false;
        if(mFileReader != null) {
            mFileReader.closeFile();
        }
        mLogInAttempts = 0;
        // Drops any pending connection retry so it cannot reopen a file after close.
        mHandler.removeCallbacksAndMessages(null);
        MediaCacheManager.getInstance().removeProgressListener(mProgressListener);
    }

    @Override
    public int getStateFlags() {
        // 2 marks the stream as buffering
        return (isBuffering() ? 2 : 0);
    }

    @Override
    public TrackCategoryItem getTrack() {
        return mTrack;
    }

    @Override
    public void onEvent(PLAYBACK_STATE state) {
        // Only PLAY and STOP are acted on; other states fall through the switch.
        switch (state) {
            case PLAY:
                notifyProgress();
                try {
                    // When disconnected, only an empty native token is reported; a missing user
                    // manager or user returns silently, and a present token leaves reconnection to
                    // the retries started by open().
                    boolean loggedIn = MediaCacheManager.getInstance().isConnected();
                    if (!loggedIn) {
                        UserManager userManager = Plugin.getInstance().getUserManager();
                        if (userManager == null) {
                            return;
                        }
                        User user = userManager.getUser();
                        if (user == null) {
                            return;
                        }

                        if (TextUtils.isEmpty(user.getNativeToken())) {
                            if (mListener != null) {
                                mListener.onError("Not logged in. Tap on plugin icon to log in.");
                            }
                            return;
                        }
                    }
                } catch (Exception e) {
                    // Any failure here, including an uninitialised plugin, is reported as a
                    // generic play error.
                    e.printStackTrace();

                    if (mListener != null) {
                        mListener.onError("Can't play");
                    }
                }
                break;
            case STOP:
                try {
                    SpotifyLogger.d(TAG, "onStop() = seek(0,0);");
                    // Rewinds the reader to the start; seek uses only its second argument.
                    seek(0, 0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void open(TrackCategoryItem track, IStreamCacheListener listener) throws IOException {
        // Closing first cancels the previous track's retries and listener registration, so the
        // progress listener is not registered twice.
        close();

        mTrack = track;
        mListener = listener;
        mTrackId = SpotifyAPI.getTrackIdFromURI(mTrack.getURL());

        SpotifyLogger.d(TAG, "open(): " + mTrackId);
        mIsBuffering = false;
        // Default buffering threshold until the first read derives one from the track's byte rate.
        mBufferSize = 16000L;
        mCachePercent = 0;
        mIsSizeSet = false;

        mListener.onOpened(track);
        mListener.onCaching(0); // reset the progress
        MediaCacheManager.getInstance().addProgressListener(mProgressListener);

        if(MediaCacheManager.getInstance().isConnected()) {
            openFile();
        } else {
            // no connection
            SpotifyLogger.d(TAG, "No connection, run a delayed runnable");
            try {
                // With network but no session, a connect is started when the user has a native
                // token; the retry runnable then waits for it.
                if(Plugin.getInstance().isInternetAvailable()) {
                    UserManager userManager = Plugin.getInstance().getUserManager();
                    if (userManager != null) {
                        User user = userManager.getUser();
                        if (user != null && !TextUtils.isEmpty(user.getNativeToken())) {
                            MediaCacheManager.getInstance().connect(user.getID(), user.getNativeToken(), false);
                        }
                    }
                } else {
                    // no network connection
                    if(MediaCacheManager.getInstance().isFileDownloadedPartially(mTrackId)) {
                        openFile();
                    } else {
                        if(mListener != null) {
                            mListener.onError("No network connection");
                        }
                        return;
                    }
                }
            } catch (IPlugin.NotInitializedException e) {
                // An uninitialised plugin still falls through to the retry scheduling below.
                e.printStackTrace();
            }

            // close() reset the counter, so this first delay is 0 and the runnable runs on the
            // next turn of the main loop.
            int delay = mLogInAttempts * LOG_IN_ATTEMPT_DELAY;
            mHandler.postDelayed(mConnectionRunnable, delay);
        }
    }

    @Override
    public int read(byte[] buffer, int[] info) throws IOException {
        if (isActive() && mFileReader != null) {
            int bytesReadCount = mFileReader.readFile(buffer);
            // Size and bit rate are read from the reader only after it has produced data, and are
            // stored once, on the first non-empty read.
            if(!mIsSizeSet && bytesReadCount > 0) {
                try {
                    long size = mFileReader.getSize(mTrack.getDuration());
                    long bitRate = mFileReader.getBitrate();

                    SpotifyLogger.d(TAG, "Set size and bitrate: " + size + " " + bitRate);
                    mTrack.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SIZE, size);
                    mTrack.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_BIT_RATE, bitRate);

                    if(SpotifyBrowser.isBrowserTrack(mTrack.getID())) {
                        // Browser tracks are handed to SpotifyBrowser.storeTrack with the new
                        // properties set.
                        SpotifyBrowser.getInstance().storeTrack((BrowserTrack)mTrack);
                    }

                    // Turns the 15000 multiplier into a byte threshold; if getBytesInMs returns 40
                    // for this track, buffering ends above 600000 available bytes.
                    mBufferSize = BUFFER_SIZE * mFileReader.getBytesInMs(mTrack.getDuration());
                } catch(MediaDBException e) {
                    e.printStackTrace();
                }

                // Set even after a MediaDBException, so a failed store is not retried for this
                // track.
                mIsSizeSet = true;
            }

            return bytesReadCount;
        } else {
            return 0;
        }
    }

    @Override
    public void seek(long seek, long position) throws IOException {
        // The first argument is ignored; the reader seeks to position.
        if (isActive() && mFileReader != null) {
            mFileReader.seek(position);
        }
    }

    /**
     * Same effect as close().
     */
    public void shutdown() {
        close();
    }

    @Override
    public long size() throws IOException {
        // 0 while inactive; otherwise the size mTrack reports.
        if (isActive()) {
            return mTrack.getSize();
        } else {
            return 0;
        }
    }

    /**
     * Polls for a connection with linearly growing delays: attempt n waits n times 500 ms, so
     * attempts 1 to 50 wait 500 ms up to 25000 ms, about 637.5 s in total, before the counter
     * resets and polling stops until the next open().
     */
    private Runnable mConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            if(MediaCacheManager.getInstance().isConnected()) {
                SpotifyLogger.d(TAG, "Connected in runnable");
                openFile();
            } else {
                if(mLogInAttempts == MAX_LOG_IN_ATTEMPTS) {
                    SpotifyLogger.d(TAG, "Log in failed - attempts limit reached");
                    mLogInAttempts = 0;
                } else {
                    mLogInAttempts++;
                    int delay = mLogInAttempts * LOG_IN_ATTEMPT_DELAY;
                    SpotifyLogger.d(TAG, String.format(Locale.ENGLISH, "Will retry to log in in %d ms...", delay));
                    mHandler.postDelayed(mConnectionRunnable, delay);
                }
            }
        }
    };

    /**
     * Receives progress from MediaCacheManager and ignores events whose track id differs, ignoring
     * case, from the current one.
     */
    private MediaCacheManager.ProgressListener mProgressListener = new MediaCacheManager.ProgressListener() {

        @Override
        public void onStart(@NonNull String trackId) {
            if(!mTrackId.equalsIgnoreCase(trackId)) {
                return;
            }
        }

        @Override
        public void onFinish(@NonNull String trackId, int error, boolean canceled) {
            if(!mTrackId.equalsIgnoreCase(trackId)) {
                return;
            }

            SpotifyLogger.d(TAG, "ProgressListener.onFinish()");

            // The listener field is read once so the null check and both calls use the same
            // object.
            final IStreamCacheListener listener = mListener;
            if (listener != null) {
                listener.onCaching(100);
                listener.onCachingFinished();
            }
        }

        @Override
        public void onProgress(@NonNull String trackId, int readByteCount) {
            if(!mTrackId.equalsIgnoreCase(trackId)) {
                return;
            }

            final IStreamCacheListener listener = mListener;
            if (listener != null) {
                // Percent is bytes read so far over the derived size, forwarded only when it
                // changes: with a size of 1000000, reads of 123456 and 125000 both give 12, so
                // only the first is sent.
                int percentCached = (int)(((float)readByteCount / mFileReader.getSize(mTrack.getDuration())) * 100);
                if(mCachePercent != percentCached) {
                    Logger.d(TAG, "Progress: " + percentCached);
                    mCachePercent = percentCached;
                    listener.onCaching(percentCached);
                }
            }
        }

        @Override
        public void onError(@NonNull String trackId, int error) {
            if(!mTrackId.equalsIgnoreCase(trackId)) {
                return;
            }

            SpotifyLogger.d(TAG, "ProgressListener.onError()");
            final IStreamCacheListener listener = mListener;
            if(listener != null) {
                // The numeric code from the cache manager is passed through in the message.
                listener.onError("Can't play track, error code: " + error);
            }
        }
    };
}
