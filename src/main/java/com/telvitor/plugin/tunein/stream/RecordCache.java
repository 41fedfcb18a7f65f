/*
 * Serves a saved recording to the player through the stream-cache interface. open() checks that
 * the item is an offline BaseTrack, finds its record file through RecordsManager (the cache folder
 * first, then each record folder), and only then marks the cache active. While inactive, read,
 * seek, size and available return 0 or do nothing. Each read pushes changed artist and title into
 * the track and notifies the listener, and close() puts the original title back.
 */
package com.telvitor.plugin.tunein.stream;

import com.telvitor.db.IMediaDB;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IStreamCache;
import com.telvitor.plugin.tunein.TuneinLogger;
import com.telvitor.plugin.tunein.category.BaseTrack;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

final class RecordCache implements IStreamCache {
	private static final String logTag = RecordCache.class.getSimpleName();
	private final RecordsManager recordsManager;

	// ++ Playing info
	private AtomicBoolean active = new AtomicBoolean(false);
	private StreamRecord record;
	private BaseTrack track;
	private String trackTitle;
	private IStreamCacheListener listener;
	private Metadata lastMetadata;
	// -- Playing info

	RecordCache(RecordsManager recordsManager) {
		this.recordsManager = recordsManager;
	}

	/**
	 * Runs after every read; the listener fires only when artist or title differ from the last
	 * value seen, since Metadata.equals ignores the timestamp. The stream's title goes into the
	 * title field and the recording's own title moves into the album field.
	 */
	private void updateMetadata() {
		Metadata meta;

		meta = record.getCurrentMetadata();
		if (meta != null) {
			if (!meta.equals(lastMetadata)) {
				TuneinLogger.debug(logTag, "Metadata changed. Artist: " + meta.artist + ". Track: " + meta.title);
				track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TITLE, meta.title);
				track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM, trackTitle);
				track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST, meta.artist);
				lastMetadata = meta;
				if (listener != null) { // Notify the framework when metadata changed
					listener.onTrackUpdated(getTrack());
				}
			}
		}
	}

	private synchronized boolean isActive() {
		return active.get();
	}

	public void release() {
		close();
	}

	@Override
	public int available() {
		if (!isActive()) {
			TuneinLogger.debug(logTag, "Failed to invoke available(): Cache not active: " + trackTitle);
			return 0;
		}

		return (int) track.getSize();
	}

	@Override
	public void close() {
		TuneinLogger.debug(logTag, "close()");
		active.set(false);
		if (record != null) {
			record.close();
		}
		record = null;

		// Undoes updateMetadata: the title saved in open() goes back into the title field, and
		// album and artist are blanked.
		if (track != null) {
			if (trackTitle != null) {
				track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TITLE, trackTitle);
			}
			track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM, "");
			track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST, "");
			trackTitle = null;
		}
	}

	@Override
	public TrackCategoryItem getTrack() {
		return track;
	}

	@Override
	public long length() {
		return size();
	}

	@Override
	public void onEvent(PLAYBACK_STATE state) {
		TuneinLogger.debug(logTag, "onEvent = " + state);
		// Stopping rewinds the record so the next play starts from its beginning; seek(0, 0) hands
		// 0 to the record.
		if (state == PLAYBACK_STATE.STOP) {
			try {
				TuneinLogger.debug(logTag, "onStop() = seek(0,0);");
				seek(0, 0);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void open(TrackCategoryItem item, IStreamCacheListener listener) throws IOException {
		TuneinLogger.debug(logTag, "open()");

		// The listener is stored before the type check, so it is kept even when open() throws.
		this.listener = listener;

		if (!(item instanceof BaseTrack)
				|| !((BaseTrack) item).isOffline2()) {
			throw new IOException("Wrong track type: " + item.getClass().getSimpleName());
		}
		track = (BaseTrack) item;
		trackTitle = track.getTitle();

		String fileName = track.getFileName();

		// The record is looked up under the cache folder first; a null folder is turned into an
		// IOException so that the fallback below handles it too.
		try {
			File recordFile = recordsManager.getRecordFile(fileName);
			if (recordFile == null) {
				throw new IOException("Record dir is null, probably external storage is unmounted");
			}

			record = StreamRecord.openRecord(recordFile);
		} catch (IOException e) {

			// Every record folder is checked and the last one holding the file wins; if no folder
			// has it, the null check below closes the cache and rethrows the first error.
			try { // Look for the record in the other record folders
				File[] recordsPaths = recordsManager.getRecordDirs();
				for (File rootPath : recordsPaths) {
					File recordPath = RecordsManager.childFile(rootPath, fileName);
					if (recordPath.exists()) {
						record = StreamRecord.openRecord(recordPath);
					}
				}
			} catch (IOException recordsManagerException) {
				close();
				throw new IOException("Unable to load record: " + e + "/" + recordsManagerException);
			}

			if (record == null) {
				close();
				throw new IOException("Unable to load record: " + e);
			}
		}

		TuneinLogger.debug(logTag, "on opened()");
		// Only from here on do read, seek and size stop returning early.
		active.set(true);
		this.listener.onOpened(item);
	}

	@Override
	public int read(byte[] data, int[] brInKbps, int offset, int count) throws IOException {
		if (!isActive()) {
			TuneinLogger.debug(logTag, "Failed to invoke read(): Cache not active: " + trackTitle);
			return 0;
		}
		int readCount = record.read(data, brInKbps, offset, count);
		updateMetadata();
		return readCount;
	}

	@Override
	public void seek(long offset, long whence) throws IOException {
		TuneinLogger.debug(logTag, "Seek = " + whence);

		if (!isActive()) {
			TuneinLogger.debug(logTag, "Failed to invoke seek(): Cache not active: " + trackTitle);
			return;
		}

		record.seek(whence);
	}

	@Override
	public long size() {
		if (!isActive()) {
			TuneinLogger.debug(logTag, "Failed to invoke size(): Cache not active: " + trackTitle);
			return 0;
		}

		return track.getSize();
	}

	@Override
	public int getStateFlags() {
		return 0;
	}

	@Override
	public boolean isNetwork() {
		return false;
	}
}
