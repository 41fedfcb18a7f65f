/*
 * Adapts an IStreamCache into an ExoPlayer data source for one track at a time. open checks that
 * the requested URI matches the cache's current track, positions the cache, waits for buffering to
 * finish, and reports how many bytes remain. read pulls bytes straight from the cache and reports
 * them to transfer listeners. close resets the stored URL and ends the transfer only if open had
 * started one.
 */
package com.telvitor.aalinq.service;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IStreamCache;
import com.telvitor.utils.Logger;

import java.io.IOException;
import java.util.Locale;

public class StreamCacheDataSource extends BaseDataSource {

    private final static String TAG = StreamCacheDataSource.class.getSimpleName();

    private final IStreamCache mCache;
    private final int[] mStreamBreaks = new int[1024];
    private String mUrl;
    private long mTotalRead;

    StreamCacheDataSource(IStreamCache cache) {
        // The flag passed to BaseDataSource tells transfer listeners whether this source counts as
        // a network transfer.
        super(cache.isNetwork());
        mCache = cache;
    }

    private boolean isBuffering() {
        return (mCache.getStateFlags() & IStreamCache.STREAM_CACHE_FLAG_BUFFERING) != 0;
    }

    @Override
    public void close() {
        TrackCategoryItem track = mCache.getTrack();
        Logger.d(TAG, String.format(Locale.US, "close(): %s. %s.", mUrl, track != null ? track.getFullPath() : "null"));
        // Only open sets a non-empty URL, so transferEnded is called just once per
        // transferStarted; closing before open, or closing twice, only resets the fields.
        boolean started = mUrl != null && !mUrl.isEmpty();
        mTotalRead = 0;
        mUrl = "";
        if (started)
            transferEnded();
    }

    @Override
    public Uri getUri() {
        return Uri.parse(mUrl);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        TrackCategoryItem track = mCache.getTrack();

        // The path match ignores case, and a null track skips the check entirely.
        if (track != null && !track.getFullPath().equalsIgnoreCase(dataSpec.uri.toString())) {
            Logger.e(TAG, "Open wrong track: " + dataSpec.uri.toString() + ", " + track.getFullPath());
            throw new IOException("Open wrong track");
        }

        transferInitializing(dataSpec);

        // Positions the cache at the requested offset, then polls every 3 ms until the buffering
        // flag clears; an interrupt ends the wait early without an error.
        mCache.seek(0, dataSpec.position);

        try {
            while (isBuffering())
                Thread.sleep(3);
        } catch (InterruptedException e) {
        }

        long length = mCache.length();
        long result = length;
        // Remaining length is the cache length minus the start offset: length 1000 opened at
        // position 200 returns 800; an unknown length is returned as LENGTH_UNSET.
        if (length != C.LENGTH_UNSET) {
            result = length - dataSpec.position;
        }

        Logger.d(TAG, String.format(Locale.US,
                "open(). Length: %d. Size: %d. Available: %d. Duration: %d. Return: %d. %s. %s",
                length, mCache.size(), mCache.available(), track != null ? track.getDuration() : -2,
                result, dataSpec, track != null ? track.getFullPath() : "null"));

        transferStarted(dataSpec);
        mUrl = dataSpec.uri.toString();
        mTotalRead = 0;
        return result;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        TrackCategoryItem track = mCache.getTrack();

        // Compares against the URI stored by open, and on a mismatch ends the input instead of
        // throwing.
        if (track != null && !track.getFullPath().equalsIgnoreCase(mUrl)) {
            Logger.e(TAG, "Read wrong track: " + mUrl + ", " + track.getFullPath());
            return C.RESULT_END_OF_INPUT;
        }

        boolean buffering = isBuffering();
        long available = mCache.available();

        int read;

        // While buffering, a request larger than what is available returns 0 bytes: asking for
        // 4096 with 1000 available reads nothing; without buffering the cache is read directly.
        if (buffering && length > available) {
            read = 0;
        } else {
            read = mCache.read(buffer, mStreamBreaks, offset, length);
        }

        // Only positive counts are reported to listeners; zero or negative results are returned
        // unchanged.
        if (read > 0) {
            bytesTransferred(read);
            mTotalRead += read;
        }

        return read;
    }

}
