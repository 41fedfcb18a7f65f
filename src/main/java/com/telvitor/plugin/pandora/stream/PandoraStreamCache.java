/*
 * Adapts a MediaCacheManager TrackCacheJob to the IStreamCache interface used for playback. open
 * starts a cache job for a Pandora track and wraps the job's cache file in a PandoraCacheInput.
 * read, available and size answer from that input only once caching is active, which onStart or a
 * resolved seek turns on. The job reports back through the OnCacheEventListener callbacks, which
 * track the cached percentage, forward events to the IStreamCacheListener and finish pending
 * seeks. A seek beyond the cached data is stored and retried from onProgress once enough bytes
 * arrive. close ends reading and lets the job pause.
 */
package com.telvitor.plugin.pandora.stream;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.utils.UtilsOld;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IStreamCache;
import com.telvitor.plugin.pandora.PandoraLogger;
import com.telvitor.plugin.pandora.category.PandoraPlaylistItem;
import com.telvitor.plugin.pandora.category.PandoraTrackItem;
import com.telvitor.plugin.pandora.playback.MediaCacheManager;
import com.telvitor.plugin.pandora.playback.TrackCacheJob;
import com.telvitor.plugin.pandora.utils.PluginUtils;
import com.telvitor.utils.FileUtils;
import com.telvitor.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

class PandoraStreamCache implements IStreamCache, TrackCacheJob.OnCacheEventListener {
    private final static String logTag = PandoraStreamCache.class.getSimpleName();

    private final MediaCacheManager cacheManager;
    /**
     * Set by open and read by every cache callback; when it is null the callbacks skip their
     * notifications.
     */
    private final AtomicReference<IStreamCacheListener> listenerRef = new AtomicReference<>();

    private TrackCacheJob cacheJob;
    private PandoraTrackItem track;
    /**
     * Target of a seek that could not be served yet; seekMillis is derived from seekBytes divided
     * by getBytesPerMs().
     */
    private long seekMillis = 0;
    private long seekBytes = 0;
    /**
     * Gates isReady(); set by onStart or by a pending seek that completes, cleared by close.
     */
    private AtomicBoolean cachingActive = new AtomicBoolean(false);
    /**
     * Cached percentage from 0 to 100; at 100, seek may go right up to the cached size instead of
     * needing 4096 spare bytes.
     */
    private AtomicInteger cacheProgress = new AtomicInteger(0);
    /**
     * Zero means not computed yet; getBytesPerMs fills it once and reuses it.
     */
    private int bytesPerMs = 0;

    private boolean waitingForCache = false;
    private boolean buffering = false;
    /**
     * Compared with available() bytes: buffering that began below 4096 bytes ends only once more
     * than 20000 bytes are available.
     */
    private long resumeThreshold = 20 * 1000;

    private PandoraCacheInput input = null;

    PandoraStreamCache(MediaCacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    @Override
    public int available() {
        // Returns 0 before caching has started, after close, or when open never created an input.
        if (!isReady() || input == null)
            return 0;

        return input.availableBytes();
    }

    @Override
    public void close() {

        // Clearing this first makes isReady() false, so read, available and size return 0 from now
        // on.
        cachingActive.set(false);

        if (input != null) {
            input.close();
        }

        if (cacheJob != null)
            cacheJob.pauseIfUnused();
    }

    @Override
    public int getStateFlags() {

        // No other bit is set here, so the result is either 0 or 2.
        int res = 0;

        // 2 marks the stream as buffering
        if (waitingForCache || updateBufferState()) {
            res |= 2;
        }

        return res;
    }

    @Override
    public TrackCategoryItem getTrack() {
        return track;
    }

    @Override
    public boolean isNetwork() {
        return false;
    }

    @Override
    public long length() {

        // A size of 0 or less counts as unknown and falls through to Integer.MAX_VALUE.
        if (track != null) {
            long size = track.getSize();

            if (size > 0)
                return size;
        }

        return Integer.MAX_VALUE;
    }

    /**
     * Cache manager callbacks
     */

    @Override
    public void onComplete(PandoraTrackItem track, PandoraPlaylistItem playlist) {

        // Nothing happens without a listener; otherwise progress is forced to 100 and the complete
        // cache file is copied to the track's playback file after the playback folder is cleared.
        IStreamCacheListener listener = listenerRef.get();
        if (listener != null) {
            cacheProgress.set(100);
            listener.onCaching(100);
            listener.onCachingFinished();

            if (cacheJob != null) {
                File cacheFile = cacheJob.getCacheFile();
                if (cacheFile != null && cacheFile.exists()) {
                    File trackFile = PluginUtils.getTrackFile(this.track);
                    if (trackFile != null) {
                        // the track was fully loaded
                        PluginUtils.clearPlaybackFolder();

                        Logger.d(logTag, "Copying playback file: " + trackFile.getPath());
                        FileUtils.copy(cacheFile, trackFile);
                    }
                }
            }
        }
    }

    @Override
    public void onError(PandoraTrackItem track, PandoraPlaylistItem playlist, ERROR_TYPE type, String message) {

        // The cached size becomes the resume point, e.g. 480000 bytes at 16 bytes per ms gives
        // seekMillis 30000; with no known rate seekMillis is 0.
        long size = size();
        int bytesPerMillisecond = getBytesPerMs();
        seekMillis = bytesPerMillisecond > 0 ? (size / bytesPerMillisecond) : 0;
        seekBytes = size;
        PandoraLogger.logDebug(logTag, "MSG_ON_STREAM_READER_ERROR: %s, message: %s, set mSeekMSec to %d", describeTrack(), message, seekMillis);

        IStreamCacheListener listener = listenerRef.get();
        if (listener != null) {
            // SELECTION_EXPIRED is passed on only while the track's parent can still be loaded; if
            // getParent throws, the listener gets a null type.
            if (type == ERROR_TYPE.SELECTION_EXPIRED) {
                try {
                    this.track.getParent();
                } catch (MediaDBException e) {
                    type = null;
                }
            }

            listener.onError(type, message);
        }
    }

    @Override
    public void onProgress(PandoraTrackItem track, PandoraPlaylistItem playlist, long progress) {

        // check if we have waited for the requested amount of data
        // and seek to it
        if (waitingForCache && progress > seekBytes) {
            try {
                // seek checks the job's size again and may set waitingForCache back to true if too
                // little is cached past seekBytes.
                waitingForCache = false;
                cachingActive.set(true);
                seek(seekMillis, seekBytes);
            } catch (IOException ex) {
                PandoraLogger.logThrowable(ex);
            }
        }

        IStreamCacheListener listener = listenerRef.get();
        if (listener != null) {
            long cachedSize = size();
            // For example 1,500,000 of 6,000,000 bytes gives 25; the track and the listener are
            // updated only when the whole percentage changes.
            int percentageCached = (int) ((float) cachedSize / this.track.getSize() * 100f);

            if (percentageCached != cacheProgress.get()) {
                this.track.setCacheProgress(percentageCached);
                cacheProgress.set(percentageCached);
                listenerRef.get().onCaching(cacheProgress.get());
            }
        }
    }

    @Override
    public void onStart(PandoraTrackItem track, PandoraPlaylistItem playlist) {
        cachingActive.set(true);

        IStreamCacheListener listener = listenerRef.get();
        // onOpened is sent only for a fresh start, not when the job starts while a seek is
        // waiting.
        if (listener != null && !waitingForCache)
            listener.onOpened(this.track);

        waitingForCache = false;

        if (listener != null)
            listener.onCaching(0);
    }

    @Override
    public void onEvent(PLAYBACK_STATE state) {
        // STOP rewinds to the start; an IOException from that seek is ignored.
        if (state == IStreamCache.PLAYBACK_STATE.STOP) {
            try {
                seek(0, 0);
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void open(TrackCategoryItem track, IStreamCacheListener listener) throws IOException {
        PandoraLogger.logDebug(logTag, "open(): " + track);

        try {
            // A track that is not a PandoraTrackItem ends open silently, with no state changed and
            // no listener call.
            checkTrackType(track);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return;
        }
        this.track = (PandoraTrackItem) track;
        listenerRef.set(listener);

        // Per-track progress and seek time are reset here; the bytes-per-ms value is kept.
        cacheProgress.set(0);
        seekMillis = 0;

        try {
        // Without internet the listener gets a NETWORK error and no cache job is started; if the
        // check itself throws MediaDBException, open continues.
        if (!PluginUtils.getPandoraPlugin().isInternetAvailable()) {
                if (listener != null) {
                    listener.onError(ERROR_TYPE.NETWORK, App.get().getString(R.string.no_network_connection_available));
                }
                return;
            }
        } catch (MediaDBException e) {
            e.printStackTrace();
        }

        cacheJob = cacheManager.startPlayback(this.track);
        // This object becomes the job's event listener, and the input decrypts the job's cache
        // file with the job's IV.
        cacheJob.start(this);

        input = new PandoraCacheInput(this.track, cacheJob.getCacheFile(), cacheJob.getIv());
    }

    @Override
    public int read(byte[] buffer, int[] mediaCodecFlags, int offset, int length) {
        // Returns 0 rather than -1 while not ready, so callers see no data instead of end of
        // stream.
        return isReady() && input != null ? input.read(buffer, offset, length) : 0;
    }

    @Override
    public void seek(long timeMilliseconds, long position) throws IOException {
        if (cacheJob == null)
            return;

        long currentSize = cacheJob.getSize();
        PandoraLogger.logDebug(logTag, "Seek bytes: %d, size: %d", position, currentSize);

        // The skip happens only for a position of 0 or more that is either within a fully cached
        // file or has more than 4096 cached bytes after it: with 100000 cached, 90000 is skipped
        // to, 97000 waits.
        if (position >= 0 && ((cacheProgress.get() == 100 && currentSize >= position) || (currentSize - position > 4096))) {
            long skipped = 0;
            if (input != null) {
                skipped = input.skip(position);
            }
            PandoraLogger.logDebug(logTag, "Skipping buffer... (skipped=%d)", skipped);
            waitingForCache = false;
        } else {
            // The stored target is picked up by onProgress once the job has cached more than
            // seekBytes.
            waitingForCache = true;
            seekBytes = position;
            int bytesPerMillisecond = getBytesPerMs();
            seekMillis = bytesPerMillisecond > 0 ? (position / bytesPerMillisecond) : 0;
            PandoraLogger.logDebug(logTag, "-> Waiting for caching...");
        }
    }

    @Override
    public long size() {
        return isReady() ? cacheJob.getSize() : 0;
    }

    /**
     * private helpers
     */

    private String describeTrack() {
        return track != null ? track.toString() : "no track";
    }

    private int getBytesPerMs() {
        if (bytesPerMs == 0)
            bytesPerMs = UtilsOld.getBytesByPositionMs(track, 1);
        return bytesPerMs;
    }

    private void checkTrackType(TrackCategoryItem track) {
        if (!(track instanceof PandoraTrackItem))
            throw new IllegalArgumentException("track has to be instance of " + PandoraTrackItem.class.getName());
    }

    private boolean isReady() {
        return cachingActive.get() && cacheJob != null;
    }

    /**
     * Hysteresis: buffering starts below 4096 available bytes and stops above resumeThreshold or
     * once the file is fully cached; between the two, the previous state is kept.
     */
    private boolean updateBufferState() {

        if (!isReady())
            return false;

        if (cacheJob == null) {
            return false;
        } else if (cacheJob.getSize() > 0 && cacheProgress.get() == 100) {
            buffering = false;

        } else if (available() < 4096) {
            buffering = true;

        } else if (available() > resumeThreshold) {
            buffering = false;
        }

        return buffering;
    }
}
