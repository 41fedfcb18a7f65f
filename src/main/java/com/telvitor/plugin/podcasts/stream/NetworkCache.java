/*
 * Caches a network track in a local file while it streams, so playback can read the bytes already
 * fetched while the download keeps appending to the same file. open() reuses any partial file in
 * the playback folder, then asks the plugin downloader to fetch from the first missing byte, with
 * StreamListener receiving the callbacks. Progress and errors go to the IStreamCacheListener.
 * read(), seek() and available() work from three atomic counters: bytes written, read position and
 * pending seek. writeLock serializes access to the shared RandomAccessFile between the download
 * thread and the reader.
 */
package com.telvitor.plugin.podcasts.stream;

import android.text.TextUtils;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.utils.MediaUtils;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaStream;
import com.telvitor.media.IStreamCache;
import com.telvitor.plugin.podcasts.PodcastsLogger;
import com.telvitor.plugin.podcasts.playback.StreamReader;
import com.telvitor.plugin.podcasts.utils.FileUtils;
import com.telvitor.plugin.podcasts.utils.PluginUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

class NetworkCache implements IStreamCache {
    private static final String TAG = "NetworkCache";
    enum StreamState {
        NOT_DOWNLOADED,
        DOWNLOADED_PARTIALLY,
        DOWNLOADED_FULLY
    }

    /**
     * Receives downloader callbacks for one opened track; once cancelled, every callback returns
     * at once, so a listener left over from an earlier open() cannot touch the new file or state.
     */
    final class StreamListener implements StreamReader.StreamReaderListener {
        private final int itemId;
        private final String filePath;
        private AtomicBoolean cancelled = new AtomicBoolean(false);

        private StreamListener(int itemId, String filePath) {
            this.itemId = itemId;
            this.filePath = filePath;
        }

        private synchronized void cancel() {
            PodcastsLogger.logDebug(TAG, "Cancel listener");
            this.cancelled.set(true);
        }

        @Override
        public synchronized void onConnected(long length, String mimeType) {
            if (this.cancelled.get()) {
                return;
            }
            PodcastsLogger.logDebug(TAG, "Connected");
            // onOpened fires here only on the first connection of a fresh download; when a partial
            // file existed, open() has already sent it.
            if (!NetworkCache.this.connected.get() && NetworkCache.this.state == StreamState.NOT_DOWNLOADED) {
                NetworkCache.this.listener.onOpened(NetworkCache.this.track);
            }
            try {
                NetworkCache.this.track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SIZE, length);
                if (!TextUtils.isEmpty(mimeType)) {
                    NetworkCache.this.track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_MIME_TYPE, mimeType);
                }
                int duration = NetworkCache.this.track.getDuration();
                if (duration != 0) {
                    // Bytes per duration unit times 5000, with integer division done first; for
                    // example length 10,000,000 and duration 200,000 give 50 * 5000 = 250,000
                    // bytes before buffering ends.
                    NetworkCache.this.resumeThreshold = length / duration * 1000L * 5L;   // Build buffer for 5 seconds
                }


                IMediaStream.StreamMimeType fileMime = NetworkCache.this.track.getMimeType();
                if (fileMime == null || fileMime == IMediaStream.StreamMimeType.STREAM_MIME_UNKNOWN) {
                    NetworkCache.this.listener.onError(null, App.get().getString(R.string.error_media_type_is_not_supported_defined, mimeType));
                    cancel();
                }
            } catch (Exception e) {
                PodcastsLogger.logError(TAG, e.getMessage());
            }
            // Recorded even when the mime check failed, so notifyProgress can compute a percent.
            NetworkCache.this.expectedSize = (long) length;
            NetworkCache.this.notifyProgress();
            NetworkCache.this.connected.set(true);
        }

        @Override
        public synchronized void onData(byte[] b, int bytes) {
            if (this.cancelled.get()) {
                return;
            }
            // Held so the seek and write cannot interleave with read(), which moves the same file
            // pointer.
            synchronized (NetworkCache.this.writeLock) {
                try {
                    // bytesWritten is both the count of cached bytes and the offset where the next
                    // chunk goes, so chunks append in arrival order.
                    NetworkCache.this.cacheFile.seek(NetworkCache.this.bytesWritten.get());
                    NetworkCache.this.cacheFile.write(b, 0, bytes);
                } catch (IOException e) {
                    PodcastsLogger.logDebug(TAG, "Error writing data: " + e.getMessage());
                    NetworkCache.this.listener.onError(null, "Can't write: " + e.getMessage());
                    cancel();
                }
            }
            NetworkCache.this.bytesWritten.addAndGet(bytes);
            NetworkCache.this.notifyProgress();
        }

        @Override
        public synchronized void onFinished(boolean success, String error) {
            if (this.cancelled.get()) {
                return;
            }
            PodcastsLogger.logDebug(TAG, "Finished: " + success + ", " + error + ". Written: " + NetworkCache.this.bytesWritten.get());
            // Success is judged only by error being null; the success flag is logged but not used.
            if (error == null) {
                NetworkCache.this.state = StreamState.DOWNLOADED_FULLY;
                NetworkCache.this.listener.onCaching(100);
                NetworkCache.this.listener.onCachingFinished();
                long duration;
                try {
                    // Stores the finished file path for the episode in the podcasts repository,
                    // then takes the real duration from the file and overwrites the track's value
                    // when it is non-zero.
                    PluginUtils.getPodcastsRepository().updateEpisodeInfo(this.itemId, -1, this.filePath);
                    duration = MediaUtils.getDuration(this.filePath);
                    if (duration != 0) {
                        NetworkCache.this.track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DURATION, duration);
                    }
                } catch (MediaDBException e) {
                    PodcastsLogger.logError(TAG, e.getMessage());
                }
            } else {
                NetworkCache.this.state = StreamState.DOWNLOADED_PARTIALLY;
                if (NetworkCache.this.networkOnline.get()) {    // Timeout?
                    PodcastsLogger.logDebug(TAG, "Internet is online, so maybe we got a timeout, try again");
                    try {
                        // Restarts from the current byte count, so the new request continues where
                        // the file ends instead of from the start.
                        PluginUtils.getPlugin().getDownloader().startPlayback(NetworkCache.this.url, NetworkCache.this.bytesWritten.get(), NetworkCache.this.streamListener);
                    } catch (MediaDBException e) {
                    }
                }
            }
        }
    }

    /**
     * Number of bytes in the cache file; set from the partial file's length on open and advanced
     * by onData.
     */
    private AtomicLong bytesWritten = new AtomicLong(0);
    private AtomicLong readPosition = new AtomicLong(0);
    /**
     * Target offset of a seek past the written data; 0 means no seek is pending, which works
     * because a seek to 0 is always within the written data.
     */
    private AtomicLong pendingSeek = new AtomicLong(0);
    private final Object writeLock = new Object();
    private int cachingPercent;
    private boolean buffering;
    private RandomAccessFile cacheFile;
    private TrackCategoryItem track;
    private IStreamCache.IStreamCacheListener listener;
    private String url;
    private long resumeThreshold;
    private StreamListener streamListener;
    private long expectedSize = 0;
    private StreamState state = StreamState.NOT_DOWNLOADED;
    private AtomicBoolean networkOnline = new AtomicBoolean(false);
    /**
     * Set after the first onConnected so that reconnects do not send onOpened again.
     */
    private AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * True between a successful startPlayback in open() and close(); setNetworkOnline only resumes
     * while it is set.
     */
    private AtomicBoolean downloading = new AtomicBoolean(false);

    NetworkCache(boolean networkOnline) {
        this.cachingPercent = 0;
        this.networkOnline.set(networkOnline);
    }

    @Override
    public boolean isNetwork() {
        return true;
    }

    @Override
    public long size() {
        return this.track.getSize();
    }

    @Override
    public int available() {
        // A pending seek beyond the written data leaves nothing readable until the download
        // reaches it.
        if (this.pendingSeek.get() > this.bytesWritten.get()) {
            return 0;
        }
        // Counts from whichever is further, the read position or the pending seek; for example
        // 5,000 written and read position 1,000 leave 4,000.
        return (int) (this.bytesWritten.get() - Math.max(this.readPosition.get(), this.pendingSeek.get()));
    }

    @Override
    public void seek(long len, long pos) {
        PodcastsLogger.logDebug(TAG, "seek(): " + pos);
        // A target inside the cached bytes takes effect at once; any other target waits in
        // pendingSeek until read() applies it.
        if (this.bytesWritten.get() >= pos) {
            this.readPosition.set((int) pos);
            this.pendingSeek.set(0);
            return;
        }
        this.pendingSeek.set((int) pos);
    }

    @Override
    public void open(TrackCategoryItem item, IStreamCache.IStreamCacheListener l) throws IOException {
        PodcastsLogger.logDebug(TAG, "open();");
        // Cancels any running download and closes the previous file before state is replaced.
        close();
        this.track = item;
        this.listener = l;
        if (!this.networkOnline.get()) {
            PodcastsLogger.logDebug(TAG, "No network");
            File file = getCacheFile();
            if (!file.exists()) {
                PodcastsLogger.logDebug(TAG, "No partially downloaded file");
                // With no listener the error is not reported and open goes on to create the file
                // and start the download anyway.
                if (this.listener != null) {
                    this.listener.onError(IStreamCache.ERROR_TYPE.NETWORK, App.get().getString(R.string.no_network_connection_available));
                    return;
                }
            }
        }
        openStream();
        // A partial file lets playback start from cached bytes without waiting for the connection.
        if (this.state != StreamState.NOT_DOWNLOADED) {
            this.listener.onOpened(this.track);
            notifyProgress();
        }
        // Default buffer target until onConnected derives one from length and duration.
        this.resumeThreshold = 20000L;
        PodcastsLogger.logDebug(TAG, "Stream state: " + this.state.name());
        try {
            this.url = PluginUtils.getLocalRepository().getTrackUrl(this.track.getID());
            if (TextUtils.isEmpty(this.url)) {
                throw new IOException("Url is empty");
            }
        } catch (MediaDBException e) {
            throw new IOException(e.getMessage());
        }
        try {
            // Requests bytes starting at the end of the existing partial file, or at 0 for a new
            // download.
            PluginUtils.getPlugin().getDownloader().startPlayback(this.url, this.bytesWritten.get(), this.streamListener);
            this.downloading.set(true);
        } catch (MediaDBException e1) {
            throw new IOException("Can't start download, plugin is null");
        }
    }

    @Override
    public int read(byte[] b, int[] bytesRemaining, int start, int len) throws IOException {
        // End of stream is reported only once the total size is known and every byte has been
        // read.
        if (this.expectedSize > 0 && this.readPosition.get() == this.expectedSize) {
            return -1;
        }
        // Returns 0 instead of blocking; the caller must try again after more data arrives.
        if (available() == 0) {
            return 0;
        }
        // A pending seek is applied here only after available() shows its target is now written.
        if (this.pendingSeek.get() != 0) {
            this.readPosition.set(this.pendingSeek.get());
            this.pendingSeek.set(0);
        }
        synchronized (this.writeLock) {
            this.cacheFile.seek(this.readPosition.get());
            len = this.cacheFile.read(b, start, len);
        }
        this.readPosition.addAndGet((long) len);
        return len;
    }

    @Override
    public void close() {
        PodcastsLogger.logDebug(TAG, "close();");
        this.downloading.set(false);
        try {
            PluginUtils.getPlugin().getDownloader().cancelPlayback();
        } catch (Exception e) {
        }
        closeStream();
    }

    @Override
    public long length() {
        if (this.track != null) {
            long size = this.track.getSize();
            if (size > 0) {
                return size;
            }
        }
        // Unknown size is reported as Integer.MAX_VALUE rather than 0.
        return Integer.MAX_VALUE;
    }

    @Override
    public void onEvent(IStreamCache.PLAYBACK_STATE state) {
        switch (state) {
            case STOP:
                PodcastsLogger.logDebug(TAG, "onStop() = seek(0,0);");
                // Stopping rewinds to the start and clears any pending seek, keeping the cached
                // bytes.
                seek(0, 0);
                return;
            default:
                return;
        }
    }

    @Override
    public TrackCategoryItem getTrack() {
        return this.track;
    }

    private void closeStream() {
        try {
            PodcastsLogger.logDebug(TAG, "closeStream();");
            if (this.streamListener != null) {
                this.streamListener.cancel();
            }
            if (this.cacheFile != null) {
                this.cacheFile.close();
            }
        } catch (IOException e) {
            PodcastsLogger.logError(TAG, e.getMessage(), e);
        }
    }

    /**
     * The cache file is named after the track's alternative id inside the playback folder.
     */
    private File getCacheFile() {
        return new File(getCachePath());
    }

    private String getAlternativeId() {
        return this.track.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID);
    }

    private String getCachePath() {
        return FileUtils.getPlaybackFolder() + getAlternativeId();
    }

    @Override
    public int getStateFlags() {
        // Flag value 2 signals buffering to the caller.
        return isBuffering() ? 2 : 0;
    }

    private boolean isBuffering() {
        long written = this.bytesWritten.get();
        // A fully downloaded file never buffers.
        if (written > 0 && this.bytesWritten.get() == this.expectedSize) {
            this.buffering = false;
        } else if (((long) available()) < 4096) {
            this.buffering = true;
        } else if (((long) available()) > this.resumeThreshold) {
            this.buffering = false;
        }
        return this.buffering;
    }

    private void openStream() throws FileNotFoundException {
        PodcastsLogger.logDebug(TAG, "openStream();");
        // closeStream then reset must run before the file check, so counters from a previous track
        // do not leak into this one.
        closeStream();
        reset();
        File file = getCacheFile();
        if (file.exists()) {
            PodcastsLogger.logDebug(TAG, "Partially downloaded file: " + file.length());
            // Resumes counting from the partial file's length; expectedSize comes from the stored
            // track size until onConnected updates it.
            this.bytesWritten.set(file.length());
            this.state = StreamState.DOWNLOADED_PARTIALLY;
            this.expectedSize = this.track.getSize();
            deleteStaleFiles(getAlternativeId());
        } else {
            // No partial file for this track, so other files in the playback folder that the
            // repository does not store are removed.
            deleteStaleFiles(getAlternativeId());
        }
        // Mode "rw" creates the file when it does not exist.
        this.cacheFile = new RandomAccessFile(file, "rw");
        // A new listener for each open, so the old one, cancelled in closeStream, is no longer in
        // use.
        this.streamListener = new StreamListener(this.track.getID(), getCachePath());
    }

    private void reset() {
        PodcastsLogger.logDebug(TAG, "reset()");
        this.readPosition.set(0);
        this.bytesWritten.set(0);
        this.pendingSeek.set(0);
        this.connected.set(false);
        this.cachingPercent = 0;
        this.expectedSize = 0;
        this.url = null;
        this.state = StreamState.NOT_DOWNLOADED;
        // Tells the listener caching is back at 0 percent.
        reportCaching(0);
    }

    private void notifyProgress() {
        if (this.expectedSize > 0) {
            // Percent is truncated; for example 2,500,000 of 10,000,000 bytes gives 25, and the
            // listener is called only when this value changes.
            int percent = (int) ((((float) this.bytesWritten.get()) / ((float) this.expectedSize)) * 100.0f);
            if (percent != this.cachingPercent) {
                this.cachingPercent = percent;
                reportCaching(this.cachingPercent);
                return;
            }
            return;
        }
        reportCaching(0);
    }

    /**
     * Removes every file in the playback folder except keepName, compared case-insensitively, and
     * files the podcasts repository knows by path; a failed lookup counts as unknown, so that file
     * is deleted.
     */
    private void deleteStaleFiles(String keepName) {
        for (File file : new File(FileUtils.getPlaybackFolder()).listFiles()) {
            if (!file.getName().equalsIgnoreCase(keepName)) {
                boolean fromLocalRepo = false;
                try {
                    fromLocalRepo = PluginUtils.getPodcastsRepository().hasPodcast(file.getPath());
                } catch (MediaDBException e) {
                }
                if (!fromLocalRepo) {
                    file.delete();
                }
            }
        }
    }

    private void reportCaching(int percent) {
        if (this.listener != null) {
            this.listener.onCaching(percent);
        }
    }

    /**
     * Resumes the download from bytesWritten when the network comes back during an unfinished
     * download; going offline only records the flag.
     */
    void setNetworkOnline(boolean networkOnline) {
        this.networkOnline.set(networkOnline);
        if (this.downloading.get() && this.state != StreamState.DOWNLOADED_FULLY && networkOnline) {
            PodcastsLogger.logDebug(TAG, "Resume download");
            try {
                PluginUtils.getPlugin().getDownloader().startPlayback(this.url, this.bytesWritten.get(), this.streamListener);
            } catch (MediaDBException e) {
                PodcastsLogger.logError(TAG, e.getMessage());
            }
        }
    }
}
