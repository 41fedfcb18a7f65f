/*
 * Implements a stream cache that chooses, on each open, between reading a track from its local
 * file and streaming it over the network. Every later read, seek, size, state and event call is
 * then forwarded to the chosen delegate. When no delegate exists, before open, after close or
 * after a failed mime check, queries return 0 and seek does nothing. The flag from setNetwork goes
 * to each new NetworkCache and to the current one. Network opening and close are serialized on a
 * lock.
 */
package com.telvitor.plugin.podcasts.stream;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.utils.MediaUtils;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaStream;
import com.telvitor.media.IStreamCache;
import com.telvitor.media.LocalCache;
import com.telvitor.plugin.podcasts.PodcastsLogger;
import com.telvitor.plugin.podcasts.repository.IPodcastsRepository;
import com.telvitor.plugin.podcasts.utils.PluginUtils;
import com.telvitor.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public class CompositeCache implements IStreamCache {

    /**
     * Forwarding methods copy this into a local first, so a concurrent close nulling it cannot
     * cause a NullPointerException between the null check and the call.
     */
    private IStreamCache delegate;
    private TrackCategoryItem track;
    private boolean network;
    private final Object lock = new Object();

    @Override
    public boolean isNetwork() {
        // True when the cache in use is a NetworkCache.
        return delegate instanceof NetworkCache;
    }

    private void openDelegate(IStreamCacheListener listener) throws IOException {
        IStreamCache cache = delegate;
        if (cache != null) {
            cache.open(track, listener);
        }
    }

    private void openLocal(IStreamCacheListener listener) throws IOException {
        try {
            IMediaStream.StreamMimeType streamMimeType = track.getMimeType();
            // An unknown or missing mime type is reported through the listener. The method then
            // returns without creating a delegate, so reads yield 0.
            if (streamMimeType == null || streamMimeType == IMediaStream.StreamMimeType.STREAM_MIME_UNKNOWN) {
                listener.onError(null, App.get().getString(R.string.error_media_type_is_not_supported));

                return;
            }

            // Missing duration and size are filled from the file. Failures to store them are
            // printed and ignored, so opening continues.
            if (track.getDuration() == 0) {
                long duration = MediaUtils.getDuration(track.getFullPath());
                if (duration != 0) {
                    try {
                        track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DURATION, duration);
                    } catch (MediaDBException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (track.getSize() == 0) {
                File file = new File(track.getFullPath());
                try {
                    if (file.exists()) {
                        track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SIZE, file.length());
                    }
                } catch (MediaDBException e) {
                    e.printStackTrace();
                }
            }

            delegate = new LocalCache();
            openDelegate(listener);
        } catch (IOException e) {
            throw new IOException("Can't open this track, cache is broken");
        }
    }

    private void openNetwork(IStreamCacheListener listener) throws IOException {
        // Holding the lock keeps close from running between creating the network delegate and
        // opening it. Local opening does not take this lock.
        synchronized (lock) {
            delegate = new NetworkCache(network);

            openDelegate(listener);
        }
    }

    @Override
    public int available() {
        IStreamCache cache = delegate;
        return (cache != null) ? cache.available() : 0;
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
    public int getStateFlags() {
        IStreamCache cache = delegate;
        return (cache != null) ? cache.getStateFlags() : 0;
    }

    @Override
    public TrackCategoryItem getTrack() {
        return track;
    }

    @Override
    public long length() {
        IStreamCache cache = delegate;
        return (cache != null) ? cache.length() : 0;
    }

    @Override
    public void onEvent(PLAYBACK_STATE event) {
        IStreamCache cache = delegate;
        if (cache != null) {
            cache.onEvent(event);
        }
    }

    @Override
    public void open(TrackCategoryItem track, IStreamCacheListener listener) throws IOException {
        this.track = track;
        // The repository knowing the path forces network playback even when the file exists. For
        // example, a present file with a known path opens the network cache. If the repository
        // lookup fails, the decision rests on the file alone.
        boolean inCloud = false;
        String fullPath = track.getFullPath();

        try {
            IPodcastsRepository podcastsRepository = PluginUtils.getPodcastsRepository();
            if (podcastsRepository.hasPodcast(fullPath)) {
                inCloud = true;
            }
        } catch (MediaDBException e) {
            // repository unavailable: decide by the local file only
        }

        if (FileUtils.isFileExist(new File(fullPath)) && !inCloud) {
            openLocal(listener);
        } else {
            PodcastsLogger.logDebug(CompositeCache.class.getName(), "open network");
            openNetwork(listener);
        }
    }

    @Override
    public int read(byte[] outBuffer, int[] outOffsets, int startOffset, int endOffset) throws IOException {
        try {
            IStreamCache cache = delegate;
            return (cache != null) ? cache.read(outBuffer, outOffsets, startOffset, endOffset) : 0;
        } catch (IOException e) {
            // The cause is read but not used, and the exception is rethrown unchanged.
            e.getCause();
            throw e;
        }
    }

    @Override
    public void seek(long pos, long track) throws IOException {
        IStreamCache cache = delegate;
        if (cache == null) {
            return;
        }

        cache.seek(pos, track);

    }

    @Override
    public long size() {
        IStreamCache cache = delegate;
        return (cache != null) ? cache.size() : 0;
    }

    /**
     * Changes the live setting only when a network delegate is active; a local delegate ignores
     * it. The stored value is used by the next openNetwork.
     */
    public void setNetwork(boolean isOnline) {
        this.network = isOnline;
        IStreamCache cache = delegate;
        if (cache instanceof NetworkCache) {
            ((NetworkCache) cache).setNetworkOnline(isOnline);
        }
    }
}
