/*
 * Streams one GMusic track into a local buffer file and serves that data to the player, running
 * the network side on its own looper thread. open() prepares the Buffer on song_cache.tmp and
 * starts the thread; run() creates the handler, whose MSG_OPEN_STREAM opens a StreamReader at
 * seekMs. The reader calls back into this object: onStreamOpened activates the stream, onData
 * appends bytes and reports progress, and onStreamFinished saves the buffer to the track's file.
 * Reader errors are queued back to the handler for delayed retries. Reads, sizes and seeks answer
 * only while closed is false and streamActive is true, and close() ends the looper through
 * MSG_CLOSE.
 */
package com.telvitor.plugin.gmusic;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.dashlinq.utils.UtilsOld;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.exception.NetworkException;
import com.telvitor.media.IStreamCache;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.generic.CacheHelper;
import com.telvitor.utils.Gservices;
import com.telvitor.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

class StreamCache extends Thread implements IStreamCache, StreamReader.StreamReaderListener {
    private final Context context;
    private final long androidId;
    /**
     * Byte offset in the track where the current stream starts; added to the written size when
     * progress is computed.
     */
    private final AtomicLong requestedBytes;
    private final AtomicReference<IStreamCacheListener> listener;
    private final AtomicReference<Buffer> buffer;
    private final AtomicBoolean closed;
    private final AtomicBoolean streamActive;
    private final AtomicLong trackSize;
    /**
     * Last percentage passed to onCaching, so the listener hears only changes.
     */
    private final AtomicInteger lastProgress;
    private String userAgent;
    private Handler handler;
    /**
     * Position passed to openStream on the next MSG_OPEN_STREAM; cleared to 0 after a successful
     * open.
     */
    private long seekMs;
    /**
     * Base position of the current stream and its byte offset. They rebuild the resume position
     * after a reader error and decide whether a seek fits in the buffer.
     */
    private long seekBaseMs;
    private long seekOffsetBytes;
    /**
     * Set by a seek that needs a new stream; makes onStreamOpened reactivate the buffer without
     * calling onOpened again.
     */
    private boolean seekPending;
    private StreamReader streamReader;
    private TrackCategoryItem track;
    private String trackLabel;
    /**
     * True from open() until a stream opens. While it is true, onStreamError gives up after
     * MAX_OPEN_ATTEMPTS; later failures retry without limit.
     */
    private boolean initialOpening;
    private int openAttempts;
    /**
     * Available-byte level above which isBuffering leaves the buffering state.
     */
    private int bufferTargetBytes;
    private int bytesPerSecond;
    private boolean buffering;
    /**
     * True while no stream is open, which makes isBuffering report false.
     */
    private boolean opening;

    StreamCache(Context context) {
        this.context = context;
        // Falls back to 0 when the setting is absent; passed to openStream on each open.
        this.androidId = Gservices.getLong(this.context.getContentResolver(), "android_id", 0L);
        this.requestedBytes = new AtomicLong();
        this.requestedBytes.set(0);
        this.buffer = new AtomicReference<>();
        this.buffer.set(null);
        this.seekOffsetBytes = 0L;
        this.seekBaseMs = 0L;
        this.seekMs = 0L;
        this.track = null;
        this.trackLabel = "";
        this.closed = new AtomicBoolean();
        this.closed.set(false);
        this.streamActive = new AtomicBoolean();
        this.streamActive.set(false);
        this.seekPending = false;
        this.trackSize = new AtomicLong();
        this.trackSize.set(0);
        this.lastProgress = new AtomicInteger();
        this.lastProgress.set(0);
        this.bufferTargetBytes = 0;
        this.buffering = false;
        this.opening = true;
        this.listener = new AtomicReference<>();
    }

    @Override
    public int available() {
        int size = 0;
        if (isStreamActive()) {
            // Returns 0 while the stream is inactive, so callers cannot tell inactivity from an
            // empty buffer.
            size = this.buffer.get().available();
        } else if (Logger.DEBUG) {
            String errorDescription = "Failed to invoke available(): GMusic/StreamCache not active: " + this.trackLabel;
            Logger.e("CacheManager: StreamCache", errorDescription + this.trackLabel);
        }
        return size;
    }

    @Override
    public void close() {
        // Flags change under the same lock run() holds while creating the handler. A close()
        // racing with run() therefore still gets MSG_CLOSE posted, by run() itself if the handler
        // did not exist yet.
        synchronized (this) {
            this.closed.set(true);
            this.streamActive.set(false);
            this.listener.set(null);
            if (this.buffer.get() != null) {
                this.buffer.get().reset();
            }
        }
        final Handler handler = this.handler;
        if (handler != null) {
            // Pending or delayed reopen attempts are dropped so MSG_CLOSE is not followed by a new
            // stream.
            handler.removeMessages(MSG_OPEN_STREAM);
            this.handler.obtainMessage(MSG_CLOSE).sendToTarget();
        }
        if (Logger.DEBUG) {
            Logger.d("CacheManager: StreamCache", "close(): " + this.trackLabel);
        }
    }

    @Override
    protected void finalize()
            throws Throwable {
        Logger.d("CacheManager: StreamCache", "Finalize thread: " + this.trackLabel);
        close();
        super.finalize();
    }

    @Override
    public int getStateFlags() {
        // Example: an active stream with fewer than MIN_BUFFER_LEVEL bytes available gives
        // FLAG_CACHING | FLAG_BUFFERING = 6; an inactive one gives 0.
        int flags = 0;
        if (isCaching()) {
            flags |= FLAG_CACHING;
        }
        if (isBuffering()) {
            flags |= FLAG_BUFFERING;
        }
        return flags;
    }

    @Override
    public TrackCategoryItem getTrack() {
        return this.track;
    }

    @Override
    public boolean isNetwork() {
        return false;
    }

    @Override
    public long length() {
        // A fixed length is reported regardless of the track's size.
        return Integer.MAX_VALUE;
    }

    @Override
    public void onStreamClosed() {
        // Marks the cache as opening so isBuffering reports false until the next stream opens.
        this.opening = true;
        buffer.get().reset();
        final IStreamCacheListener listener = this.listener.get();
        if (listener != null) {
            listener.onCachingClose();
        }
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public void onStreamFinished() {
        this.opening = true;
        try {
            // The finished buffer is kept as the track's file only if the cache folder is writable
            // and the cache is within its limit. The listener still gets 100 and finished in every
            // case, including when the plugin is not initialized.
            PluginPreferences preferences = Plugin.getInstance().getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID);
            File cacheFolder = CacheHelper.getCacheFolder(preferences, PluginID.GMUSIC);
            if (!CacheHelper.isWritableDirectory(cacheFolder)) {
                CacheHelper.showStorageError(CacheHelper.StorageError.STORAGE_NOT_AVAILABLE);
            } else if (CacheHelper.isCacheWithinLimit(preferences,  PluginID.GMUSIC)) {
                buffer.get().saveToTrackFile();
            }
        } catch (IPlugin.NotInitializedException ignored) {
        }

        final IStreamCacheListener listener = this.listener.get();
        if (listener != null) {
            listener.onCaching(100);
            listener.onCachingFinished();
        }
    }

    @Override
    public void onData(byte[] data, int bytes, double timeIncrementMs)
    {
        // The write happens outside the lock; only the progress check and the listener call are
        // synchronized with close().
        buffer.get().write(data, bytes);

        synchronized (this) {
            IStreamCacheListener listener = this.listener.get();
            if (listener != null) {
                // Example: a stream started at 1,000,000 bytes with 500,000 written, for a
                // 3,000,000-byte track, gives (1,000,000 + 500,000) / 3,000,000 * 100 = 50.
                int progress = (int) ((float) (requestedBytes.get() + size()) / trackSize.get() * 100);
                if (progress != lastProgress.get()) {
                    lastProgress.set(progress);
                    listener.onCaching(lastProgress.get());
                }
            }
        }
    }

    @Override
    public void onEvent(IStreamCache.PLAYBACK_STATE state) {
        switch (state) {
            case STOP:
                try {
                    // seek(0, 0) always takes the new-stream path, because 0 is never greater than
                    // the current seekOffsetBytes, so STOP restarts caching from the track's
                    // start; it does nothing while the stream is inactive.
                    seek(0, 0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onStreamReaderError(String errorDescription) {
        final Handler handler = this.handler;
        if (handler != null) {
            // Called on the reader's side; the error is handed to the looper thread, where the
            // resume position is computed and a retry scheduled.
            handler.obtainMessage(MSG_ON_STREAM_READER_ERROR, errorDescription).sendToTarget();
        }
    }

    @Override
    public void onStreamOpened(TrackCategoryItem track) {
        // Only the first open, or one requested by a seek, reactivates the buffer; a reopen after
        // a reader error does nothing here.
        if (this.initialOpening || this.seekPending) {
            this.opening = false;

            try {
                // If the buffer file cannot be reopened, the stream stays inactive and the
                // listener is not told.
                this.buffer.get().reopen();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }
            synchronized (this) {
                this.streamActive.set(true);
            }
            final IStreamCache.IStreamCacheListener listener = this.listener.get();
            if ((listener != null) && (!this.seekPending)) {
                listener.onOpened(this.track);
            }
            this.seekPending = false;
            if (listener != null) {
                listener.onCaching(0);
            }
        }
    }

    @Override
    public void open(TrackCategoryItem track, IStreamCacheListener listener) throws IOException {
        // Any previous buffer is reset and dropped before a new one is created.
        if (this.buffer.get() != null) {
            this.buffer.get().reset();
            this.buffer.set(null);
        }

        File songCacheFile;
        try {
            File cacheDirFile = CacheHelper.getCacheFolder(Plugin.getInstance().getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID), PluginID.GMUSIC);
            this.track = track;
            // Every open uses the same temporary file name in the cache folder.
            songCacheFile = new File(cacheDirFile, "song_cache" + ".tmp");
        } catch (IPlugin.NotInitializedException e) {
            throw new IOException("Plugin is not initialized");
        }
        this.buffer.set(new Buffer(this.track, songCacheFile));
        if (this.track != null) {
            this.trackLabel = this.track.toString();
        }
        this.bytesPerSecond = UtilsOld.getBytesByPositionMs(this.track, 1);
        this.trackSize.set(this.track.getSize());
        this.listener.set(listener);
        this.seekMs = (this.seekBaseMs = this.seekOffsetBytes = 0L);
        // Example: with bytesPerSecond 16 and PRELOAD_SEC 15, the target is 16 * 15 * 1000 =
        // 240,000 bytes.
        this.bufferTargetBytes = (this.bytesPerSecond * PRELOAD_SEC * 1000);
        this.openAttempts = 0;
        this.initialOpening = true;
        Logger.d("CacheManager: StreamCache", "open(): " + this.trackLabel);
        // Thread.start may run only once per instance, so each StreamCache serves a single open();
        // a second call throws IllegalThreadStateException.
        super.start();
    }

    @Override
    public int read(byte[] bytes, int[] orientation, int compressed, int length) {
        if (isStreamActive()) {
            // Reads come from the buffer file; while inactive the method returns 0 without
            // touching the arrays.
            return this.buffer.get().read(bytes, orientation, compressed, length);
        }
        if (Logger.DEBUG) {
            String errorDescription = "Failed to invoke read(): GMusic/StreamCache not active: " + this.trackLabel;
            Logger.e("CacheManager: StreamCache", errorDescription + this.trackLabel);
        }
        return 0;
    }

    @Override
    public void run() {
        Logger.d("CacheManager: StreamCache", "Starting thread " + this.trackLabel);
        // The Looper must be prepared on this thread before the handler is made. loop() returns
        // only after MSG_CLOSE quits it; a close() that ran before the handler existed is sent here.
        Looper.prepare();
        synchronized (this) {
            this.handler = new StationCacheHandler(Looper.myLooper());
            this.handler.obtainMessage(this.closed.get() ? MSG_CLOSE : MSG_OPEN_STREAM).sendToTarget();
        }
        Looper.loop();
        Logger.d("CacheManager: StreamCache", "Exit thread " + this.trackLabel);
        this.track = null;
    }


    @Override
    public void seek(long seekBaseMs, long seekOffsetBytes)
            throws IOException {
        if (isStreamActive()) {
            if (Logger.DEBUG) {
                Logger.d("CacheManager: StreamCache",
                        String.format(Locale.US, "seek bytes: %d, size: %d, mSeekOffsetBytes: %d",
                                seekOffsetBytes, this.buffer.get().getWrittenSize(), this.seekOffsetBytes));
            }

            // Example: with a stream starting at offset 0 and 200,000 bytes written, a seek to
            // 150,000 skips 150,000 bytes in the buffer. A seek to 300,000, or back to 0, resets
            // the buffer and reopens.
            if ((seekOffsetBytes < this.buffer.get().getWrittenSize()) && (seekOffsetBytes > this.seekOffsetBytes)) {
                Logger.d("CacheManager: StreamCache", "Skipping buffer...");
                // Just skip seek offset to be read from cache buffer
                this.buffer.get().seek(seekOffsetBytes - this.seekOffsetBytes);
            } else {
                Logger.d("CacheManager: StreamCache", "Request new stream...");
                synchronized (this) {
                    // Cleared first so reads, sizes and buffering checks return their inactive
                    // values until onStreamOpened sees seekPending and reactivates the buffer.
                    this.streamActive.set(false);
                }

                this.seekPending = true;

                this.buffer.get().reset();
                this.requestedBytes.set(seekOffsetBytes);
                // The requested offset divided by bytesPerSecond, or 0 when that rate is not
                // positive; e.g. 300,000 / 16 = 18,750.
                this.seekMs = this.bytesPerSecond > 0 ? this.requestedBytes.get() / this.bytesPerSecond : 0L;
                this.seekBaseMs = seekBaseMs;
                this.seekOffsetBytes = seekOffsetBytes;
                // notify this thread to reopen the stream at the requested position
                final Handler handler = this.handler;
                if (handler != null) {
                    handler.obtainMessage(MSG_OPEN_STREAM).sendToTarget();
                }
            }
        } else if (Logger.DEBUG) {
            String errorDescription = "Failed to invoke seek(): GMusic/StreamCache not active: " + this.trackLabel;
            Logger.e("CacheManager: StreamCache", errorDescription + this.trackLabel);
        }
    }

    @Override
    public long size() {
        long size = 0L;
        if (isStreamActive()) {
            size = buffer.get().getWrittenSize();
        } else if (Logger.DEBUG) {
            String errorDescription = "Failed to invoke size(): GMusic/StreamCache not active: " + this.trackLabel;
            Logger.e("CacheManager: StreamCache", errorDescription + this.trackLabel);
        }
        return size;
    }

    /**
     * Called before every open and on close, so at most one reader belongs to this cache at a
     * time.
     */
    private void closeStreamReader() {
        final StreamReader streamReader = this.streamReader;
        if (streamReader != null) {
            streamReader.close();
        }
        this.streamReader = null;
    }

    private StreamReader getStreamReader() {
        if (this.streamReader == null) {
            // Created on demand with this object as its listener; 2048 is passed to the reader as
            // given.
            this.streamReader = StreamReader.startReader(2048, this);
        }
        return this.streamReader;
    }

    private boolean isStreamActive() {
        return (!this.closed.get() && this.streamActive.get());
    }

    private boolean isBuffering() {
        if (!isStreamActive()) {
            if (Logger.DEBUG) {
                String errorDescription = "Failed to invoke isBuffering(): GMusic/StreamCache not active: " + this.trackLabel;
                Logger.e("CacheManager: StreamCache", errorDescription + this.trackLabel);
            }
            return false;
        }
        // Hysteresis: buffering starts when fewer than MIN_BUFFER_LEVEL bytes are available and
        // ends only once more than bufferTargetBytes are. Between the two the previous state is
        // kept, so with a 240,000 target, 100,000 available keeps whichever state was last set.
        if (this.opening) {
            this.buffering = false;
        } else if (available() < MIN_BUFFER_LEVEL) {
            this.buffering = true;
            Logger.d("CacheManager: StreamCache",
                    String.format(Locale.US, "isBuffering: available(): %d", available()));
        } else if (available() > bufferTargetBytes) {
            this.buffering = false;
        }
        return this.buffering;
    }

    private boolean isCaching() {
        if (isStreamActive()) {
            return true;
        }
        if (Logger.DEBUG) {
            String errorDescription = "Failed to invoke isCaching(): GMusic/StreamCache not active: " + this.trackLabel;
            Logger.e("CacheManager: StreamCache", errorDescription + this.trackLabel);
        }

        return false;
    }

    private void onStreamError(IStreamCache.ERROR_TYPE errorType, String errorDescription) {
        CategoryItem currentTrack = this.track;
        Logger.d("CacheManager: StreamCache",
                String.format("onStreamError: %s : %s", errorDescription, (currentTrack != null) ? currentTrack.getTitle() : ""));
        // Each failure counts toward the limit; a successful open resets the count to 0.
        this.openAttempts += 1;
        if (this.initialOpening && (this.openAttempts >= MAX_OPEN_ATTEMPTS)) {
            Logger.d("CacheManager: StreamCache", String.format(Locale.US,
                    "Max number of stream open attempts %d has reached, stop attempting. isInitialOpening: %s, track= %s",
                    MAX_OPEN_ATTEMPTS, true, this.track != null ? this.track.getTitle() : ""));
            IStreamCacheListener listener = this.listener.get();
            if (listener != null) {
                listener.onError(errorType, errorDescription);
            }
        } else {
            // Backoff grows by one second per attempt and stops at fifteen: attempt 3 waits 3,000
            // ms, attempt 20 waits 15,000 ms.
            int delayMs = Math.min(OPEN_ATTEMPT_DELAY_MS * this.openAttempts, OPEN_ATTEMPT_MAX_DELAY_MS);
            Logger.d("CacheManager: StreamCache", "Will try to reopen stream in: " + delayMs / 1000 + " seconds");
            final Handler handler = this.handler;
            if (handler != null) {
                handler.sendMessageDelayed(handler.obtainMessage(MSG_OPEN_STREAM), delayMs);
            }
        }
    }

    private final static int BUFFER_LEVEL_PRELOAD_SECONDS = 15;
    private static final int FLAG_BUFFERING = 2;
    private static final int FLAG_CACHING = 4;
    private static final int MAX_OPEN_ATTEMPTS = 10;
    private static final int MIN_BUFFER_LEVEL = 4096;
    private static final int MSG_CLOSE = 3;
    private static final int MSG_OPEN_STREAM = 2;
    private static final int MSG_ON_STREAM_READER_ERROR = 4;
    private static final int OPEN_ATTEMPT_DELAY_MS = 1000;
    private static final int OPEN_ATTEMPT_MAX_DELAY_MS = 15000;
    private static final int PRELOAD_SEC = BUFFER_LEVEL_PRELOAD_SECONDS;

    private final class StationCacheHandler extends Handler {
        private StationCacheHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_OPEN_STREAM: {
                    if (Logger.DEBUG) {
                        String trackLabel = track != null ? track.toString() : "track is NULL";
                        Logger.d("CacheManager: StreamCache",
                                String.format(Locale.US, "MSG_OPEN_STREAM: %s, mSeekMSec=%d", trackLabel, seekMs));
                    }
                    // Any earlier reader is closed before opening again, so retries and seeks
                    // replace readers rather than stack them.
                    closeStreamReader();

                    lastProgress.set(0);
                    try {
                        getStreamReader().openStream(track, seekMs, userAgent, androidId);
                        openAttempts = 0;
                        initialOpening = false;
                        // After the first success initialOpening is false, so later failures retry
                        // without a limit.
                        seekMs = 0L;
                    } catch (NetworkException ne) {
                        String description = "send BR status code= " + String.valueOf(ne.getStatusCode()) + " " + ne.getMessage();
                        Logger.e("CacheManager: StreamCache", description, ne);
                        onStreamError(IStreamCache.ERROR_TYPE.ERROR_TYPE_OTHER, description);
                    } catch (Exception e) {
                        if (UtilsOld.isNetworkAvailable()) {
                            Logger.e("CacheManager: StreamCache", e.getMessage(), e);
                            onStreamError(IStreamCache.ERROR_TYPE.ERROR_TYPE_OTHER, e.getMessage());
                        } else {
                            String description = context.getString(R.string.no_network_connection_available);
                            // With no network, attempts are set to the maximum so onStreamError
                            // raises the count past the limit. During the initial open it then
                            // reports the error at once; afterward the retry waits 11,000 ms.
                            openAttempts = MAX_OPEN_ATTEMPTS;
                            Logger.e("CacheManager: StreamCache", description + " : " + e.getMessage(), e);
                            onStreamError(IStreamCache.ERROR_TYPE.NETWORK, description);
                        }
                    }
                    break;
                }

                case MSG_CLOSE: {
                    if (Logger.DEBUG) {
                        String trackLabel = track != null ? track.toString() : "track is NULL";
                        Logger.d("CacheManager: StreamCache", "MSG_CLOSE: " + trackLabel);
                    }
                    closeStreamReader();
                    if (handler != null) {
                        // Quitting the looper lets run() return, and clearing handler makes later
                        // close(), seek and error posts skip sending.
                        handler.getLooper().quit();
                        handler = null;
                    }
                    interrupt();
                    break;
                }

                case MSG_ON_STREAM_READER_ERROR: {
                    // The resume position is the stream's base plus written bytes divided by
                    // bytesPerSecond; e.g. base 10,000 with 160,000 written at 16 gives 20,000.
                    seekMs = seekBaseMs + (bytesPerSecond > 0 ? buffer.get().getWrittenSize() / bytesPerSecond : 0L);
                    final String description = (String) (msg.obj != null ? msg.obj : null);
                    if (Logger.DEBUG) {
                        String trackLabel = track != null ? track.toString() : "track is NULL";
                        Logger.d("CacheManager: StreamCache", String.format(Locale.US,
                                "MSG_ON_STREAM_READER_ERROR: %s, message: %s, set mSeekMSec to %d", trackLabel, description, seekMs));
                    }
                    // The break is recorded in the buffer before the retry is scheduled.
                    buffer.get().addStreamBreak(description);
                    onStreamError(IStreamCache.ERROR_TYPE.ERROR_TYPE_OTHER, description);
                    break;
                }
            }
        }
    }
}
