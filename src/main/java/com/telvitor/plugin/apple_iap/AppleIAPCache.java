/*
 * Implements the stream-cache contract without holding any bytes: open stores the track and at
 * once tells the listener it is opened and fully cached, while size, available and read all return
 * zero and seek does nothing.
 */
package com.telvitor.plugin.apple_iap;

import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IStreamCache;

import java.io.IOException;

final class AppleIAPCache implements IStreamCache {

	private static final String TAG = AppleIAPCache.class.getSimpleName();

	private IStreamCacheListener mListener;
	private TrackCategoryItem mTrack;

	public AppleIAPCache() {
	}

	@Override
	public void open(TrackCategoryItem track, IStreamCacheListener listener) throws IOException {
		mTrack = track;
		mListener = listener;
		// These three callbacks run synchronously inside open and in this order, so the listener
		// sees 100 percent caching before open returns.
		mListener.onOpened(track);
		mListener.onCaching(100);
		mListener.onCachingFinished();
	}

	@Override
	public TrackCategoryItem getTrack() {
		return mTrack;
	}

	@Override
	public int getStateFlags() {
		return 0;
	}

	@Override
	public long size() throws IOException {
		return 0;
	}

	@Override
	public int available() {
		return 0;
	}

	@Override
	public void onEvent(PLAYBACK_STATE eventType) {
		switch (eventType) {
			case PLAY:
			case PAUSE:
			case STOP:
				break;
			default:
				break;
		}
	}

	@Override
	public void seek(long position, long startPosition) throws IOException {

	}

	@Override
	public int read(byte[] buffer, int[] param) throws IOException {
		return 0;
	}

	@Override
	public void close() {
		mTrack = null;
	}

	public void shutdown() {
		close();
	}
}
