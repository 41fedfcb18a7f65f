/*
 * Builds a new StreamCacheDataSource over the same shared IStreamCache for each player request,
 * and attaches the transfer listener when one is set.
 */
package com.telvitor.aalinq.service;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.telvitor.media.IStreamCache;

public final class StreamCacheDataSourceFactory implements DataSource.Factory {

    private final TransferListener mListener;
    private final IStreamCache mStreamCache;

    StreamCacheDataSourceFactory(IStreamCache streamCache) {
        // The only constructor reachable from outside passes a null listener, so no listener is
        // attached on that path.
        this(null, streamCache);
    }

    private StreamCacheDataSourceFactory(TransferListener listener, IStreamCache streamCache) {
        mListener = listener;
        mStreamCache = streamCache;
    }

    @Override
    public DataSource createDataSource() {
        StreamCacheDataSource dataSource = new StreamCacheDataSource(mStreamCache);
        if (mListener != null) {
            dataSource.addTransferListener(mListener);
        }
        return dataSource;
    }
}
