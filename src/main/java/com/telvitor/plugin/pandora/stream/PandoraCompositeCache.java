/*
 * Plays a track through one of two IStreamCache delegates chosen at each open, and forwards every
 * player call to the current one. open closes the old delegate, runs prepare, then builds and
 * opens the new one inside the lock that all forwarded calls share. A downloaded PandoraTrackItem
 * is read from its file by CachedTrack, which reports it as fully cached at once; any other track
 * goes to PandoraStreamCache.
 */
package com.telvitor.plugin.pandora.stream;

import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IStreamCache;
import com.telvitor.plugin.pandora.PandoraLogger;
import com.telvitor.plugin.pandora.category.PandoraTrackItem;
import com.telvitor.plugin.pandora.playback.MediaCacheManager;
import com.telvitor.plugin.pandora.utils.PluginUtils;

import java.io.File;
import java.io.IOException;

/**
 * The plugin's stream cache. Each track is played from its encrypted copy in the cache folder
 * when it has one, else streamed through PandoraStreamCache, which caches it while it plays.
 * Before a track is opened the cache manager trims the cache. With no track open, reads and sizes
 * report 0 and events are dropped.
 */
public class PandoraCompositeCache implements IStreamCache {
    private static final String TAG = PandoraCompositeCache.class.getSimpleName();

    /**
     * Its prepare runs at the start of every open, outside the lock and before the delegate is
     * chosen.
     */
    public interface ICacheManager {
        void prepare();
    }

    /**
     * Guards delegate: open, close and each forwarded call hold it, so no read or seek runs while
     * the delegate is being replaced or closed.
     */
    private final Object lock = new Object();
    private final ICacheManager cacheManager;
    private final MediaCacheManager mediaCacheManager;
    private IStreamCache delegate;
    /**
     * Set at the very start of open and never cleared, so getTrack keeps returning the last track
     * after close or after an open that threw.
     */
    private TrackCategoryItem track;

    public PandoraCompositeCache(ICacheManager cacheManager, MediaCacheManager mediaCacheManager) {
        this.cacheManager = cacheManager;
        this.mediaCacheManager = mediaCacheManager;
    }

    @Override
    public void open(TrackCategoryItem track, IStreamCacheListener listener) throws IOException {
        this.track = track;
        close();
        cacheManager.prepare();

        synchronized (lock) {
            // Only a PandoraTrackItem can be played from its file, since CachedTrack casts to it;
            // other items, and tracks not downloaded, are streamed.
            if (track instanceof PandoraTrackItem && PluginUtils.isTrackDownloaded(track)) {
                PandoraLogger.logDebug(TAG, "open cached: %s", track);
                delegate = new CachedTrack();
            } else {
                delegate = new PandoraStreamCache(mediaCacheManager);
            }
            // Opened while the lock is still held, so no forwarded call reaches the new delegate
            // before its open has finished.
            delegate.open(track, listener);
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            if (delegate != null) {
                delegate.close();
                delegate = null;
            }
        }
    }

    @Override
    public int available() {
        synchronized (lock) {
            return delegate != null ? delegate.available() : 0;
        }
    }

    @Override
    public int getStateFlags() {
        synchronized (lock) {
            return delegate != null ? delegate.getStateFlags() : 0;
        }
    }

    @Override
    public TrackCategoryItem getTrack() {
        return track;
    }

    @Override
    public boolean isNetwork() {
        synchronized (lock) {
            return delegate != null && delegate.isNetwork();
        }
    }

    @Override
    public long length() {
        synchronized (lock) {
            return delegate != null ? delegate.length() : 0;
        }
    }

    @Override
    public void onEvent(PLAYBACK_STATE state) {
        synchronized (lock) {
            if (delegate != null) {
                delegate.onEvent(state);
            }
        }
    }

    @Override
    public int read(byte[] buffer, int[] flags, int offset, int length) throws IOException {
        synchronized (lock) {
            return delegate != null ? delegate.read(buffer, flags, offset, length) : 0;
        }
    }

    @Override
    public void seek(long timeMilliseconds, long position) throws IOException {
        synchronized (lock) {
            if (delegate != null) {
                delegate.seek(timeMilliseconds, position);
            }
        }
    }

    @Override
    public long size() {
        synchronized (lock) {
            return delegate != null ? delegate.size() : 0;
        }
    }

    /**
     * A track whose whole encrypted file is in the cache folder.
     */
    private static final class CachedTrack implements IStreamCache {
        /**
         * Cast from the item given to open; its full path names the file to read, and its size is
         * what size and length report.
         */
        private PandoraTrackItem track;
        private PandoraCacheInput input;

        /**
         * Closes any current input and opens a new one at the file's start; seek relies on this to
         * rewind before skipping.
         */
        private void openInput() throws IOException {
            if (input != null) {
                input.close();
            }
            input = new PandoraCacheInput(track, new File(track.getFullPath()), null);
        }

        @Override
        public void open(TrackCategoryItem track, IStreamCacheListener listener) throws IOException {
            this.track = (PandoraTrackItem) track;
            try {
                openInput();
            } catch (IOException e) {
                // Whatever its cause, a failure to open the file is reported with this one
                // broken-cache message.
                throw new IOException("Can't open this track, cache is broken");
            }
            // The whole file is already local, so the listener hears opened, 100 percent cached
            // and finished in one go.
            listener.onOpened(track);
            listener.onCaching(100);
            listener.onCachingFinished();
        }

        @Override
        public int available() {
            return input != null ? input.availableBytes() : 0;
        }

        @Override
        public void close() {
            if (input != null) {
                input.close();
                input = null;
            }
        }

        @Override
        public int getStateFlags() {
            return STREAM_CACHE_FLAG_NONE;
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
            return size();
        }

        @Override
        public void onEvent(PLAYBACK_STATE state) {
            if (state == PLAYBACK_STATE.STOP) {
                try {
                    seek(0, 0);
                } catch (IOException e) {
                    PandoraLogger.logThrowable(e);
                }
            }
        }

        @Override
        public int read(byte[] buffer, int[] flags, int offset, int length) {
            return input != null ? input.read(buffer, offset, length) : 0;
        }

        @Override
        public void seek(long timeMilliseconds, long position) throws IOException {
            if (input != null) {
                openInput();
                input.skip(position);
            }
        }

        @Override
        public long size() {
            return track != null ? track.getSize() : 0;
        }
    }
}
