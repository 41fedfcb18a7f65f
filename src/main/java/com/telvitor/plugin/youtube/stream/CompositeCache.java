/*
 * Chooses, on each open, between playing a track from a plain local file (LocalCache) and
 * streaming it through NetworkCache, then forwards every IStreamCache call to that delegate.
 * open() must run before the other calls, because until then, and again after close(), the
 * delegate is null and each query returns zero. The lock covers only replacing the delegate in
 * openNetworkCache and close, while the other methods read the field directly. The network flag is
 * stored here so a NetworkCache created later starts with it, and it is also passed to the current
 * one.
 */
package com.telvitor.plugin.youtube.stream;

import com.telvitor.dashlinq.utils.MediaUtils;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IStreamCache;
import com.telvitor.media.LocalCache;
import com.telvitor.plugin.youtube.YoutubeLogger;
import com.telvitor.plugin.youtube.utils.PluginUtils;
import com.telvitor.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public class CompositeCache implements IStreamCache
{
	private final Object lock = new Object();

	/**
	 * Set by open(), cleared by close(); every forwarding method checks it for null first.
	 */
	private IStreamCache delegate;
	private TrackCategoryItem track;
	/**
	 * Kept so a NetworkCache created by a later open() starts with the current setting.
	 */
	private boolean networkAllowed;

	private void openDelegate(IStreamCacheListener listener) throws IOException
	{
		if (delegate != null)
		{
			delegate.open(track, listener);
		}
	}

	private void openLocalCache(IStreamCacheListener listener) throws IOException
	{
		try
		{
			// Fills in a missing duration by probing the file itself; a database write failure is
			// only printed and the open goes on.
			if (track.getDuration() == 0)
			{
				// Проверка наличия длительности в треке
				long nDuration = MediaUtils.getDuration(track.getFullPath());
				if (nDuration != 0)
				{
					try
					{
						track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DURATION, nDuration);
					}
					catch (MediaDBException e)
					{
                        e.printStackTrace();
					}
				}
			}

			// Fills in a missing size from the file length, and only if the file is on disk.
			if (track.getSize() == 0)
			{
				// Проверка наличия размера в треке
				File file = new File(track.getFullPath());

				try
				{
					if (file.exists())
					{
						track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SIZE, file.length());
					}
				}
				catch (MediaDBException e)
				{
                    e.printStackTrace();
				}
			}

			delegate = new LocalCache();
			openDelegate(listener);
		}
		catch (IOException ioe)
		{
			// Any IOException from opening LocalCache is replaced by this generic message, and the
			// original cause is not attached.
			throw new IOException("Can't open this track, cache is broken");
		}
	}

	private void openNetworkCache(IStreamCacheListener listener) throws IOException
	{
		synchronized (lock)
		{
			delegate = new NetworkCache(networkAllowed);
			openDelegate(listener);
		}
	}

	@Override
	public int available()
	{
		return delegate != null ? this.delegate.available() : 0;
	}

	@Override
	public void close()
	{
		synchronized (lock)
		{
			if (this.delegate != null)
			{
				this.delegate.close();
				// Cleared after closing, so later calls return zero values until the next open().
				delegate = null;
			}
		}
	}

	@Override
	public int getStateFlags()
	{
		return this.delegate != null ? this.delegate.getStateFlags() : 0;
	}

	@Override
	public TrackCategoryItem getTrack()
	{
		return this.track;
	}

	@Override
	public long length()
	{
		return this.delegate != null ? this.delegate.length() : 0;
	}

	@Override
	public void onEvent(PLAYBACK_STATE state)
	{
		if (this.delegate != null)
		{
			this.delegate.onEvent(state);
		}
	}

	@Override
	public void open(TrackCategoryItem track, IStreamCacheListener listener) throws IOException
	{
		this.track = track;

		String path = this.track.getFullPath();
		boolean isInPlaylist = false;

		try
		{
			// If the repository lookup fails, isInPlaylist stays false, so an existing file is
			// opened locally.
			isInPlaylist = PluginUtils.getYoutubeRepository().isUrlCached(path);
		}
		catch (MediaDBException ignored)
		{
		}

		// A path the repository reports as cached goes to NetworkCache even when the file exists,
		// so it is handled through the playback directory rather than read as a plain file.
		if (FileUtils.isFileExist(new File(path)) && !isInPlaylist)
		{
			openLocalCache(listener);
		}
		else
		{
			YoutubeLogger.debug(CompositeCache.class.getName(), "open network");
			openNetworkCache(listener);
		}
	}

	@Override
	public int read(byte[] buffer, int[] bufferOffset, int offset, int size) throws IOException
	{
		try
		{
			// With no delegate this returns 0 bytes read, not -1, so the caller sees no data
			// rather than end of stream.
			return this.delegate != null ? this.delegate.read(buffer, bufferOffset, offset, size) : 0;
		}
		catch (IOException e)
		{
			e.getCause();
			throw e;
		}
	}

	@Override
	public void seek(long trackID, long offset) throws IOException
	{
		if (this.delegate == null) return;
		this.delegate.seek(trackID, offset);
	}

	@Override
	public long size()
	{
		return this.delegate != null ? this.delegate.size() : 0;
	}

	public void setNetworkAllowed(boolean networkAllowed)
	{
		this.networkAllowed = networkAllowed;

		if (this.delegate instanceof NetworkCache)
		{
			((NetworkCache) this.delegate).setNetworkAllowed(networkAllowed);
		}
	}

	@Override
	public boolean isNetwork() {
		return this.delegate instanceof NetworkCache;
	}
}
