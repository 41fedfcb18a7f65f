/*
 * For each track, picks between reading a file already on disk and streaming it, and forwards
 * reads, sizes and events to the source it picked. open replaces any previous source. seek can
 * switch a streaming source over to the file once that file has appeared on disk. While nothing is
 * open, the query methods return 0 and seek does nothing.
 */
package com.telvitor.plugin.gmusic;

import android.content.Context;

import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IStreamCache;

import java.io.File;
import java.io.IOException;

/**
 * Delegates to a {@link LocalCache} for tracks already stored on disk
 * and to a {@link StreamCache} otherwise.
 */

class Cache implements IStreamCache {

    /**
     * Null until open succeeds and again after close; each forwarding method checks it.
     */
    private IStreamCache stream;

    private TrackCategoryItem track;
    private IStreamCacheListener listener;
    private final Context context;
    private String cacheDir;

    Cache(Context context) {
        super();
        this.context = context;
    }

    public void release() {
        close();
    }

    @Override
    public int available() {
        return (stream != null ? stream.available() : 0);
    }

    @Override
    public void close() {
        if (stream != null) {
            stream.close();
            stream = null;
        }
    }

    @Override
    public int getStateFlags() {
        return (stream != null ? stream.getStateFlags() : 0);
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
        return (stream != null ? stream.length() : 0);
    }

    @Override
    public void onEvent(PLAYBACK_STATE event) {
        if (stream != null) {
            stream.onEvent(event);
        }
    }

    @Override
    public void open(TrackCategoryItem track, IStreamCacheListener listener) throws IOException {
        close();
        this.track = track;
        this.listener = listener;
        // Built in a local first and stored only after its own open returns, so a failing open
        // leaves the field null, as close set it.
        IStreamCache stream;
        if (isLocallyCached(this.track)) {
            stream = new LocalCache();
        } else {
            StreamCache sc = new StreamCache(this.context);
            // The stored cacheDir is passed to setUserAgent as it stands; it is still null if
            // setCacheDir was never called.
            sc.setUserAgent(cacheDir);
            stream = sc;
        }
        stream.open(track, listener);
        this.stream = stream;
    }

    @Override
    public int read(byte[] buffer, int[] stream_breaks, int offset, int size) throws IOException {
        return stream != null ? stream.read(buffer, stream_breaks, offset, size) : 0;
    }

    @Override
    public void seek(long timeMs, long offsetBytes) throws IOException {
        if (stream == null) {
            return;
        }

        // Once the file checked by isLocallyCached exists, a seek on a streaming source closes it
        // and continues from offsetBytes in that file; timeMs is not used on this path.
        if (stream instanceof StreamCache && isLocallyCached(this.track)) {
            stream.close();
            LocalCache localCache = new LocalCache();
            stream = localCache;
            localCache.start(track, offsetBytes, listener);
        } else {
            stream.seek(timeMs, offsetBytes);
        }
    }

    @Override
    public long size() {
        return (stream != null ? stream.size() : 0);
    }

    /**
     * Local means a file named by getFileName exists in the folder given by getURL, the same place
     * Buffer.saveToTrackFile moves its cache to.
     */
    private static boolean isLocallyCached(TrackCategoryItem track) {
        final File file = new File(track.getURL(), track.getFileName());
        return file.exists();
    }

    /**
     * Also applied to a streaming source that is already open, so the change takes effect without
     * reopening.
     */
    public void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
        if (stream instanceof StreamCache) {
            ((StreamCache) stream).setUserAgent(cacheDir);
        }
    }
}
