/*
 * Chooses where a track's bytes come from and forwards stream calls to that choice. open picks a
 * LocalCache when the track's resolved id is already downloaded, otherwise a NetworkCache, and
 * keeps it as the single delegate. Apart from getTrack, every call goes to the current delegate,
 * and each returns a neutral value (0, false or no action) while none is set, such as before open
 * or after close. The lock guards only delegate creation in openNetwork and teardown in close.
 */
package com.telvitor.plugin.spotify.stream;

import android.text.TextUtils;

import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IStreamCache;
import com.telvitor.plugin.spotify.playback.MediaCacheManager;
import com.telvitor.utils.Logger;

import java.io.IOException;

public class CompositeCache implements IStreamCache {
    private TrackCategoryItem track;
    /**
     * The current LocalCache or NetworkCache; null before the first open and after close.
     */
    private IStreamCache delegate;
    private final Object lock = new Object();

    /**
     * A null delegate is skipped silently, so callers get no error and later calls see the neutral
     * defaults.
     */
    private void openDelegate(IStreamCacheListener listener) throws IOException {
        if (delegate != null)
            delegate.open(track, listener);
    }

    private void openNetwork(IStreamCacheListener listener) throws IOException {
        synchronized (lock) {
            delegate = new NetworkCache();
            openDelegate(listener);
        }
    }

    @Override
    public int available() {
        return delegate != null ? delegate.available() : 0;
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
        return delegate != null ? delegate.getStateFlags() : 0;
    }

    @Override
    public TrackCategoryItem getTrack() {
        return track;
    }

    @Override
    public boolean isNetwork() {
        return delegate != null && delegate.isNetwork();
    }

    @Override
    public long length() {
        return delegate != null ? delegate.length() : 0;
    }

    @Override
    public void onEvent(PLAYBACK_STATE state) {
        if (delegate != null)
            delegate.onEvent(state);
    }

    @Override
    public void open(TrackCategoryItem track, IStreamCacheListener listener) throws IOException {
        // The track is stored before close runs; close touches only the delegate, so getTrack
        // reports the new track from here on.
        this.track = track;

        // Any previous delegate is closed and dropped before a new one is built, so two readers
        // never exist at once.
        close();

        String trackId = MediaCacheManager.resolveTrackId(this.track.getURL());
        // An empty resolved id skips the download lookup and goes straight to the network path.
        if (!TextUtils.isEmpty(trackId) && MediaCacheManager.getInstance().isTrackDownloaded(trackId)) {
            try {
                delegate = new LocalCache();
                openDelegate(listener);
            } catch (IOException e) {
                // Any open failure on the local copy surfaces as this fixed message, and the
                // network path is not tried instead.
                throw new IOException("Can't open this track, cache is broken");
            }
        } else {
            Logger.d(CompositeCache.class.getName(), "open network");
            openNetwork(listener);
        }
    }

    @Override
    public int read(byte pBuffer[], int pSize[], int offset, int length) throws IOException {
        try {
            // Returns 0, not -1, when there is no delegate; an IOException from the delegate
            // propagates unchanged.
            return delegate != null ? delegate.read(pBuffer, pSize, offset, length) : 0;
        } catch (IOException e) {
            e.getCause();
            throw e;
        }
    }

    @Override
    public void seek(long position, long orientation) throws IOException {
        if (delegate == null)
            return;
        delegate.seek(position, orientation);
    }

    @Override
    public long size() {
        return delegate != null ? delegate.size() : 0;
    }
}
