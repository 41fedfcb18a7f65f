/*
 * Plays a track while it is still downloading. The repository resolves the track's stream URL, the
 * plugin's media downloader pushes the bytes to StreamListener, which appends them to a
 * RandomAccessFile named by the track's alternative ID in the playback directory, and read()
 * serves the player from that same file. Three counters link the two sides: downloadedBytes marks
 * the writer's end, readPosition the player's position, and pendingSeek a seek target beyond the
 * downloaded data that is applied once the data reaches it. fileLock keeps each seek-then-read and
 * seek-then-write pair together, because both use the file's single pointer. open() resumes from
 * an earlier partial file, and an unfinished download restarts from downloadedBytes when the
 * network is allowed again.
 */
package com.telvitor.plugin.youtube.stream;

import android.text.TextUtils;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.utils.MediaUtils;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IStreamCache;
import com.telvitor.plugin.youtube.YoutubeLogger;
import com.telvitor.plugin.youtube.api.YoutubeNetworkService;
import com.telvitor.plugin.youtube.playback.StreamReader;
import com.telvitor.plugin.youtube.utils.FileUtils;
import com.telvitor.plugin.youtube.utils.PluginUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

class NetworkCache implements IStreamCache
{

	private final static String TAG = "NetworkCache";

	private final Object fileLock = new Object();

	enum StreamState
	{
		NOT_DOWNLOADED,
		DOWNLOADED_PARTIALLY,
		DOWNLOADED_FULLY
	}

	private TrackCategoryItem track;                          // Track
	private String trackId;                           // TrackID
	private IStreamCacheListener listener;                    // Listener
	private AtomicLong downloadedBytes = new AtomicLong(0);   // How many bytes currently downloaded
	private AtomicLong readPosition = new AtomicLong(0);      // How many bytes current player consumed
	/**
	 * A value of 0 means no seek is pending, so a seek to position 0 can never be left pending.
	 */
	private AtomicLong pendingSeek = new AtomicLong(0);       // Position for seeking
	private int lastPercent = 0;                              // Last percent when listener's been notified
	private long totalSize = 0;                               // Total size
	private String resolvedUrl;                               // Resolved extractor url
	private boolean buffering;                                // Is currently buffering

	private AtomicBoolean networkAllowed = new AtomicBoolean(false);  // Allows Internet connection
	private AtomicBoolean connected = new AtomicBoolean(false);      // Is connected to extractor successfully
	private AtomicBoolean resolved = new AtomicBoolean(false);       // Is extractor url resolved

	// Write with synchronized(fileLock)
	private RandomAccessFile file;

	private StreamListener streamListener;

	/**
	 * NOT_DOWNLOADED decides whether onOpened and resolve errors are reported; DOWNLOADED_FULLY
	 * stops setNetworkAllowed from restarting the download.
	 */
	private StreamState state = StreamState.NOT_DOWNLOADED;

	/**
	 * Number of available bytes above which buffering ends; 20000 until onConnected derives a
	 * value from the track's size and duration.
	 */
	private long bufferThreshold;

	/**===============================================================================================
	 CONSTRUCTOR	                                                                                   |
	===============================================================================================*/
	NetworkCache(boolean networkAllowed)
	{
		this.networkAllowed.set(networkAllowed);
	}

	/**===============================================================================================
	 AVAILABLE                                                                                       |
	===============================================================================================*/
	@Override
	public int available()
	{
		// Example: with 50,000 bytes downloaded and 10,000 read, this returns 40,000. With a
		// pending seek to 60,000 it returns 0; with a pending seek to 30,000 it returns 20,000.
		if (pendingSeek.get() > downloadedBytes.get())
		{
			return 0;
		}
		else
		{
			return (int) (downloadedBytes.get() - Math.max(readPosition.get(), pendingSeek.get()));
		}
	}

	/**===============================================================================================
	 CLOSE                                                                                           |
	===============================================================================================*/
	@Override
	public void close()
	{
		YoutubeLogger.debug(TAG, "close();");

		this.trackId = null;
		this.resolved.set(false);

		try
		{
			// Stops the shared downloader; any failure is swallowed so closeStream still runs.
			PluginUtils.getPlugin().getMediaDownloader().cancelPlayback();
		}
		catch (Exception ignored) {}

		closeStream();
	}

	/**===============================================================================================
	 getStateFlags                                                                                   |
	===============================================================================================*/
	@Override
	public int getStateFlags()
	{
		// 2 marks the buffering state
		return isBuffering() ? 2 : 0;
	}

	/**===============================================================================================
	 getTrack                                                                                        |
	===============================================================================================*/
	@Override
	public TrackCategoryItem getTrack()
	{
		return track;
	}

	/**===============================================================================================
	 length                                                                                          |
	===============================================================================================*/
	@Override
	public long length()
	{
		// Integer.MAX_VALUE stands in while the size is unknown, which is before onConnected has
		// stored it.
		if ((track != null) && (track.getSize() > 0))
			return track.getSize();
		else
			return Integer.MAX_VALUE;
	}

	/**===============================================================================================
	 onEvent                                                                                         |
	===============================================================================================*/
	@Override
	public void onEvent(PLAYBACK_STATE eEvent)
	{
		switch (eEvent)
		{
			case STOP:

				try
				{
					YoutubeLogger.debug(TAG, "onStop() = seek(0,0);");
					// Rewinds to the start; seek(0, 0) always takes the immediate branch because
					// downloadedBytes is never negative.
					this.seek(0, 0);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}

				break;
		}
	}

	/**===============================================================================================
	 open                                                                                           |
	 ===============================================================================================*/
	@Override
	public void open(TrackCategoryItem track, IStreamCacheListener listener) throws IOException
	{
		YoutubeLogger.debug(TAG, "open();");

		// Closing first cancels the previous listener and file and nulls trackId, so late resolve
		// callbacks for the old track are dropped.
		close();

		this.track    = track;
		this.listener = listener;
		trackId = this.track.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID);

		// trackId names the cache file, so an empty ID cannot be played.
		if (TextUtils.isEmpty(trackId))
			throw new IOException("Invalid track id");

		if (!this.networkAllowed.get())
		{
			YoutubeLogger.debug(TAG, "No network");

			if (getFile().exists())
			{
				// It's fine let's try to play from previously downloaded file
			}
			else
			{
				YoutubeLogger.debug(TAG, "No partially downloaded file");

				// Offline with nothing on disk, the error is reported and open stops; with no
				// listener it continues and opens the stream anyway.
				if (this.listener != null)
				{
					listener.onError(ERROR_TYPE.NETWORK, App.get().getString(R.string.no_network_connection_available));
					return;
				}
			}
		}

		openStream();


		// Якщо файл вже локально є під кеш
		if (state != StreamState.NOT_DOWNLOADED)
		{
			// Cached bytes already exist, so the player is told now; onConnected skips onOpened in
			// this state.
			listener.onOpened(this.track);
			updateProgress();
		}

		bufferThreshold = 20000;
		YoutubeLogger.debug(TAG, "Stream state: " + state.name());

		// Resolving comes last because its callback starts the reader from downloadedBytes, using
		// the streamListener that openStream just created.
		resolveAudioUrl();
	}

	/**===============================================================================================
	 read                                                                                            |
	 ===============================================================================================*/
	@Override
	public int read(byte[] buffer, int[] bufferOffset, int offset, int size) throws IOException
	{
		// Check if we're already downloaded fully and read completed
		if (totalSize > 0 && readPosition.get() == totalSize)
		{
			return -1;
		}

		if (available() == 0)
		{
			// 0 means wait for more data, not end of stream.
			return  0;
		}

		// Если идет перемотка
		if (pendingSeek.get() != 0)
		{
			// available() was non-zero, so the pending target is now within the downloaded data.
			readPosition.set(pendingSeek.get());
			pendingSeek.set(0);
		}

		synchronized(fileLock)
		{
			// The seek and read are kept together under fileLock because onData moves the same
			// file pointer to write.
			file.seek(readPosition.get());
			int actual = file.read(buffer, offset, size);
			// Advanced by the count actually read, which can be less than size.
			readPosition.addAndGet(actual);

			return actual;
		}
	}

	/**===============================================================================================
	 seek                                                                                            |
	===============================================================================================*/
	@Override
	public void seek(long offset, long offsetMax) throws IOException
	{
		YoutubeLogger.debug(TAG, "seek(): " + offsetMax);

		// Only offsetMax is used. Example: with 100,000 bytes downloaded, a seek to 80,000 takes
		// effect at once, while a seek to 150,000 stays pending, and available() stays 0 until
		// downloadedBytes reaches it.
		if (downloadedBytes.get() >= offsetMax)
		{
			readPosition.set((int) offsetMax);
			pendingSeek.set(0);

		}
		else
		{
			this.pendingSeek.set((int) offsetMax);
		}
	}

	/**===============================================================================================
	 size                                                                                            |
	===============================================================================================*/
	@Override
	public long size()
	{
		return this.track.getSize();
	}

	/**===============================================================================================
	 closeStream                                                                                          |
	===============================================================================================*/
	private void closeStream()
	{
		try
		{
			YoutubeLogger.debug(TAG, "closeStream();");

			if (streamListener != null)
			{
				// cancel() is synchronized on the listener, so it waits for any running callback
				// to finish; after that, late onData calls return before touching the file.
				streamListener.cancel();
			}

			if (this.file != null)
			{
				this.file.close();
			}
		}
		catch (IOException ex)
		{
			YoutubeLogger.error(TAG, ex.getMessage(), ex);
		}
	}

	/**===============================================================================================
	 getFile                                                                                              |
	===============================================================================================*/
	private File getFile()
	{
		return new File(getFilePath());
	}

	/**===============================================================================================
	 getTrackId                                                                                      |
	===============================================================================================*/
	private String getTrackId()
	{
		return trackId;
	}

	/**===============================================================================================
	 getFilePath                                                                                     |
	===============================================================================================*/
	private String getFilePath()
	{
		// One file per track, named by its alternative ID.
		return FileUtils.getPlaybackDirectory() + getTrackId();
	}

	/**===============================================================================================
	PRIVATE METHODS                                                                                  |
	===============================================================================================*/

	/**===============================================================================================
	 isBuffering
	===============================================================================================*/
	private boolean isBuffering()
	{
		// Once everything is downloaded, buffering is always reported as off.
		if (downloadedBytes.get() > 0 && downloadedBytes.get() == totalSize)
		{
			buffering = false;
		}
		else
		{
			// Hysteresis: buffering turns on below 4096 available bytes, turns off above
			// bufferThreshold, and keeps its last value in between. Example with a threshold of
			// 20,000: after dropping to 3,000, buffering stays on at 10,000 and turns off at
			// 25,000.
			if (available() < 4096)
			{
				buffering = true;
			} else if (available() > bufferThreshold)
			{
				buffering = false;
			}
		}

		return buffering;
	}

	/**===============================================================================================
	 openStream                                                                                     |
	===============================================================================================*/
	private void openStream() throws FileNotFoundException
	{
		YoutubeLogger.debug(TAG, "openStream();");

		// Resets the counters so values from the previous track do not carry over.
		closeStream();
		resetState();

		File file = getFile();

		if (file.exists())
		{
			// We already have partially downloaded file
			YoutubeLogger.debug(TAG, "Partially downloaded file: " + file.length());
			// Bytes already on disk count as downloaded, so the downloader later restarts at this
			// offset and appends.
			downloadedBytes.set(file.length());

			state = StreamState.DOWNLOADED_PARTIALLY;
			totalSize = track.getSize();

			// Other files are removed unless the repository reports them as cached.
			deleteStaleFiles(getTrackId());
		} else
		{
			// With no earlier file, the whole playback directory is cleared before starting fresh.
			FileUtils.clearDirectory(FileUtils.getPlaybackDirectory());
		}

		// Mode "rw" creates the file if it is missing.
		this.file = new RandomAccessFile(file, "rw");
		// A new listener is created on each open; the previous one was cancelled in closeStream,
		// so its callbacks are ignored.
		this.streamListener = new StreamListener(track.getID(), getFilePath());
	}

	private void resetState()
	{
		YoutubeLogger.debug(TAG, "reset()");

		this.readPosition.set(0);
		this.downloadedBytes.set(0);
		this.pendingSeek.set(0);
		this.connected.set(false);
		this.lastPercent = 0;
		this.totalSize = 0;
		this.resolvedUrl = null;
		this.state = StreamState.NOT_DOWNLOADED;

		notifyCaching(0);
	}

	/**===============================================================================================
	 resolveAudioUrl                                                                                 |
	 ===============================================================================================*/
	private void resolveAudioUrl() throws IOException
	{
		try
		{
			PluginUtils.getYoutubeRepository().resolveAudioUrl(track, new YoutubeNetworkService.ResolveAudioCallback()
			{
				@Override
				public void onResolved(String trackId, String streamUrl)
				{
					// Compared case-insensitively against the open track; after close() trackId is
					// null and the comparison is false, so callbacks for a track that is no longer
					// open are dropped.
					if (!trackId.equalsIgnoreCase(NetworkCache.this.trackId))
					{
						YoutubeLogger.debug(
								TAG,
								String.format(
										Locale.ENGLISH,
										"Wrong id. Requested: %s, current: %s",
										trackId,
										NetworkCache.this.trackId)
						);

						return;
					}

					try
					{
						NetworkCache.this.resolvedUrl = streamUrl;
						// Starts downloading at downloadedBytes, so a partial file is extended
						// rather than rewritten.
						PluginUtils.getPlugin().getMediaDownloader().startPlayback(
								NetworkCache.this.resolvedUrl,
										NetworkCache.this.downloadedBytes.get(),
										NetworkCache.this.streamListener
							);
							// Set only after startPlayback returns; setNetworkAllowed relies on
							// this to decide whether to restart.
							NetworkCache.this.resolved.set(true);
							}
							catch (MediaDBException mde)
							{
								NetworkCache.this.listener
									.onError(ERROR_TYPE.ERROR_TYPE_OTHER, mde.getMessage());
							}
					}

					@Override
					public void onError(String trackId, ERROR_TYPE errorType, String msg)
					{
						// Errors are reported only when nothing is cached; with a partial file,
						// playback goes on from what is on disk.
						if (NetworkCache.this.state == StreamState.NOT_DOWNLOADED)
							NetworkCache.this.listener
								.onError(errorType, msg);
					}
				}
			);
		}
		catch (MediaDBException e)
		{
			throw new IOException(e.getMessage());
		}
	}

	/**===============================================================================================
	 updateProgress                                                                                  |
	 ===============================================================================================*/
	private void updateProgress()
	{
		// With the size unknown, 0% is reported.
		if (totalSize <= 0)
		{
			notifyCaching(0);
			return;
		}

		// Example: 1,500,000 of 4,000,000 bytes gives 37.5, which truncates to 37.
		int currentPercent = (int) (((float) downloadedBytes.get() / (float) totalSize) * 100);

		// The listener is notified only when the whole percent changes.
		if (currentPercent != lastPercent)
		{
			lastPercent = currentPercent;
			notifyCaching(lastPercent);
		}
	}

	/**===============================================================================================
	 deleteStaleFiles                                                                                |
	 ===============================================================================================*/
	private void deleteStaleFiles(String currentTrackId)
	{
		File folder = new File(FileUtils.getPlaybackDirectory());
		for (File file : folder.listFiles())
		{
			if (!file.getName().equalsIgnoreCase(currentTrackId))
			{
				boolean isInPlaylist = false;

				try
				{
					isInPlaylist = PluginUtils.getYoutubeRepository().isUrlCached(file.getPath());
				}
				catch (MediaDBException ignored)
				{
					isInPlaylist = false;
				}

				// Files the repository reports as cached are kept.
				if (!isInPlaylist)
					file.delete();
			}
		}
	}

	/**===============================================================================================
	 notifyCaching                                                                                   |
	 ===============================================================================================*/
	private void notifyCaching(int percent)
	{
		if (listener != null)
			listener.onCaching(percent);
	}

	/**===============================================================================================
	 STREAM3 LISTENER                                                                                   |
	 ===============================================================================================*/
	final class StreamListener implements StreamReader.StreamReaderListener
	{
		/**
		 * The track's database ID and the file path, used on completion to save the status and
		 * read the duration.
		 */
		private final int id;
		private final String path;
		/**
		 * After cancel, every callback returns at once. The callbacks are synchronized on this
		 * object, so connect, data and finish never interleave.
		 */
		private AtomicBoolean cancelled = new AtomicBoolean(false);

		/**===========================================================================================
		 CONSTRUCTOR                                                                                   |
		 ===========================================================================================*/
		private StreamListener(int trackId, String filePath)
		{
			this.id = trackId;
			this.path = filePath;
		}

		/**===========================================================================================
		 cancel                                                                                        |
		 ===========================================================================================*/
		private synchronized void cancel()
		{
			YoutubeLogger.debug(TAG, "Cancel listener");
			cancelled.set(true);
		}

		/**===========================================================================================
		 {@inherit}                                                                                    |
		 ===========================================================================================*/
		@Override
		public synchronized void onConnected(long totalBytes, String mimeType)
		{
			if (cancelled.get())
				return;

			YoutubeLogger.debug(TAG, "Connected");

			// onOpened is sent only on the first connect of a fresh download; for resumed files
			// open() already sent it, and reconnects after retries do not repeat it.
			if (!connected.get() && state == StreamState.NOT_DOWNLOADED)
				listener.onOpened(track);

			try
			{
				track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SIZE, totalBytes);

				if (!TextUtils.isEmpty(mimeType))
					track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_MIME_TYPE, mimeType);

				int duration = track.getDuration();
				// Five thousand times the bytes per duration unit. Example: 4,000,000 bytes over a
				// duration of 200,000 gives 20, so the threshold is 100,000. The division is on
				// integers, so a size smaller than the duration gives a threshold of 0.
				if (duration != 0)
					bufferThreshold = 5 * 1000 * (totalBytes / duration);
			}
			catch (Exception ex)
			{
				YoutubeLogger.error(TAG, ex.getMessage());
			}

			// Stored even if the property writes above failed.
			totalSize = totalBytes;
			updateProgress();

			connected.set(true);
		}

		/**===========================================================================================
		 {@inherit}                                                                                    |
		 ===========================================================================================*/
		@Override
		public synchronized void onData(byte[] data, int size)
		{
			if (cancelled.get())
			{
				return;
			}

			synchronized (fileLock)
			{
				try
				{
					// The writer seeks to the end of its own data each time, because read() may
					// have moved the shared file pointer.
					NetworkCache.this.file.seek(downloadedBytes.get());
					NetworkCache.this.file.write(data, 0, size);
				}
				catch (IOException ex)
				{
					YoutubeLogger.debug(TAG, "Error writing data: " + ex.getMessage());
					NetworkCache.this.listener.onError(null, "Can't write: " + ex.getMessage());
					cancel();
				}
			}

			// Advanced only after the write, so available() never counts bytes that are not yet in
			// the file.
			downloadedBytes.addAndGet(size);

			updateProgress();
		}

		/**===========================================================================================
		 {@inherit}                                                                                    |
		 ===========================================================================================*/
		@Override
		public synchronized void onFinished(boolean success, String errorMsg)
		{
			if (cancelled.get())
			{
				return;
			}

			YoutubeLogger.debug(TAG, "Finished: " + success + ", " + errorMsg + ". Written: " + NetworkCache.this.downloadedBytes.get());

			// Completion is decided by errorMsg being null; success is only logged.
			if (errorMsg == null)
			{
				NetworkCache.this.state = StreamState.DOWNLOADED_FULLY;
				NetworkCache.this.listener.onCaching(100);
				NetworkCache.this.listener.onCachingFinished();

				try
				{
					// Records the finished file for this track, then reads its real duration from
					// the complete file.
					PluginUtils.getYoutubeRepository().saveStatus(this.id, -1, this.path);
					long nDuration = MediaUtils.getDuration(this.path);
					if (nDuration != 0)
					{
						track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DURATION, nDuration);
					}
				}
				catch (MediaDBException mde)
				{
					/**
					 * @TODO Ошибка записи
					 */

					YoutubeLogger.error(TAG, mde.getMessage());
				}

			}
			else
			{
				// An unfinished download is kept as partial. When online, it restarts with the
				// same resolved URL from downloadedBytes; when offline, it waits for
				// setNetworkAllowed(true).
				state = StreamState.DOWNLOADED_PARTIALLY;

				if (networkAllowed.get())
				{
					// Seems like we just got timeout, so just continue
					YoutubeLogger.debug(TAG, "Internet is online, so maybe we got a timeout, try again");

					try
					{
						PluginUtils.getPlugin().getMediaDownloader().startPlayback(NetworkCache.this.resolvedUrl, NetworkCache.this.downloadedBytes.get(), NetworkCache.this.streamListener);
					}
					catch (MediaDBException ignored) {}
				}
			}
		}
	}

	/*========================================*
	 * CONNECTION ENABLED STATE               *
	 *========================================*/

	void setNetworkAllowed(boolean networkAllowed)
	{
		this.networkAllowed.set(networkAllowed);

		// Acts when a download was started or no URL is resolved yet, and the file is not
		// complete. A resolved URL whose startPlayback threw leaves resolved false, so nothing
		// restarts. Turning the network off only stores the flag.
		if (
				(resolved.get() || (resolvedUrl == null))
				&& (state != StreamState.DOWNLOADED_FULLY)
		)
		{
			// Download not finished yet,
			// so resolve the url or restart downloading
			if (networkAllowed)
			{
				/**
				 * Resume download
				 */
				YoutubeLogger.debug(TAG, "Resume download");
				try
				{
					if (resolvedUrl == null)
					{
						// No URL yet, so resolving first; its callback then starts the download.
						resolveAudioUrl();
					}
					else
					{
						PluginUtils.getPlugin().getMediaDownloader().startPlayback(resolvedUrl, downloadedBytes.get(), streamListener);
					}
				}
				catch (Exception ex)
				{
					YoutubeLogger.error(TAG, ex.getMessage());
				}
			}
		}
	}

	@Override
	public boolean isNetwork()
	{
		// Always true, even when playing only from a previously downloaded file.
		return true;
	}
}
