/*
 * Keeps a per-track audio cache in a FileBuffer together with two offset-indexed side lists:
 * artist/track metadata records and stream breaks with a reason. The constructor loads both lists
 * from files named by the track id in the cache directory, and each add rewrites the matching
 * file. When write makes the buffer drop bytes, the offsets in both lists are shifted down so they
 * keep pointing at the same audio. read reports the metadata for the new read position and the
 * breaks crossed by the chunk, and save moves audio and lists into a record directory. Adds and
 * offset shifts lock on the list they change, and the Utils readers lock on the list they scan.
 */
package com.telvitor.plugin.tunein.streamstorage;

import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.tunein.TuneinLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StreamStorage {

	private static final String TAG = "StreamStorage";

	/**
	 * Metadata offsets are shifted only once more than this many dropped bytes have built up;
	 * smaller drops wait in mMetaOffsetDelta.
	 */
	private static final int MIN_META_OFFSET_DELTA = 16000;

	private File mCacheDirectory;
	private int mTrackId;
	private FileBuffer mCache;
	/**
	 * Dropped bytes not yet subtracted from metadata offsets; set back to zero after each applied
	 * shift.
	 */
	private long mMetaOffsetDelta;

	/**
	 * The constructor may replace both lists with loaded ones; after that the same list objects
	 * also serve as locks.
	 */
	private List<StreamBreak> mStreamBreaks = new ArrayList<StreamBreak>(0);
	private List<Metadata> mMetadata = new ArrayList<Metadata>(0);
	/**
	 * Record at or before the read position after the last successful read; null before any read
	 * or when no record qualifies.
	 */
	private Metadata mCurrentMetadata = null;

	public StreamStorage(File cacheDirectory, int id, long bufferSize) throws IOException {
		mCacheDirectory = cacheDirectory;
		mTrackId = id;
		mCache = new FileBuffer(cacheDirectory, id, bufferSize);
		loadMetaFromFile();
		loadStreamBreaksFromFile();
	}

	/**
	 * An IOException is only logged, and the assignment never happens, so an unreadable file
	 * leaves the empty list in place and construction goes on.
	 */
	private void loadMetaFromFile() {
		FileInputStream fis = null;
        try {
			File file = new File(mCacheDirectory, Metadata.constructFilename(mTrackId));
			if (file.exists()) {
				fis = new FileInputStream(file);
				mMetadata = Utils.loadMetadata(fis);
				TuneinLogger.d(TAG, "Load meta ok, id: " + mTrackId + ", size: " + mMetadata.size());
			} else {
				TuneinLogger.d(TAG, "No meta file: " + mTrackId);
			}
		} catch (IOException e) {
			TuneinLogger.d(TAG, "Loading meta failed: " + mTrackId);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	/**
	 * Same handling as loadMetaFromFile, for the breaks file.
	 */
	private void loadStreamBreaksFromFile() {
		FileInputStream fis = null;
        try {
			File file = new File(mCacheDirectory, StreamBreak.constructFilename(mTrackId));
			if (file.exists()) {
				fis = new FileInputStream(file);
				mStreamBreaks = Utils.loadStreamBreaks(fis);
				TuneinLogger.d(TAG, "Load breaks ok, id: " + mTrackId + ", size: " + mStreamBreaks.size());
			} else {
				TuneinLogger.d(TAG, "No stream breaks file: " + mTrackId);
			}
		} catch (IOException e) {
			TuneinLogger.d(TAG, "Loading stream breaks failed: " + mTrackId);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	/**
	 * The delete result is ignored, so a missing file is no error.
	 */
	private void removeMetadataFile() {
		File file = new File(mCacheDirectory, Metadata.constructFilename(mTrackId));
		file.delete();
	}

	private void removeStreamBreaksFile() {
		File file = new File(mCacheDirectory, StreamBreak.constructFilename(mTrackId));
		file.delete();
	}

	/**
	 * Rewrites the whole file, truncating old content; with an empty list nothing is opened and an
	 * older file stays as it was. Errors are logged, not thrown.
	 */
	private void saveMetadataToFile() {
	    TuneinLogger.d(TAG, "Try to save meta: " + mTrackId);
	    FileOutputStream fos = null;
		try {
			if (mMetadata.size() > 0) {
				File file = new File(mCacheDirectory, Metadata.constructFilename(mTrackId));
				fos = new FileOutputStream(file, false);
	    		Utils.saveMetadata(mMetadata, fos);
			}
        } catch (IOException e) {
			TuneinLogger.e(TAG, e.getMessage());
        } finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Same rules as saveMetadataToFile, for the breaks list.
	 */
	private void saveStreamBreaksToFile() {
		TuneinLogger.d(TAG, "Try to save breaks: " + mTrackId);
		FileOutputStream fos = null;
		try {
			if (mStreamBreaks.size() > 0) {
				File file = new File(mCacheDirectory, StreamBreak.constructFilename(mTrackId));
				fos = new FileOutputStream(file, false);
				Utils.saveStreamBreaks(mStreamBreaks, fos);
			}
		} catch (IOException e) {
			TuneinLogger.e(TAG, e.getMessage());
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Negative offsets are clamped to zero, so a record whose start was dropped still applies from
	 * the buffer start. The flag compares the follower's offset before its own shift; then index 0
	 * alone is removed, once per call, and the file rewritten. Example: delta 20000, records at
	 * 5000 and 18000: the first becomes 0, 18000 - 20000 is -2000, so the first is removed and the
	 * second ends at 0.
	 */
	private void updateMetadata(long bytesToRemove) {
		synchronized (mMetadata) {
			mMetaOffsetDelta += bytesToRemove;
			if (mMetaOffsetDelta > MIN_META_OFFSET_DELTA) {
				Metadata metadata;
				boolean deleteFirstAndSave = false;
				for (int i = 0; i < mMetadata.size(); i++) {
					metadata = mMetadata.get(i);
					metadata.offsetBytes -= mMetaOffsetDelta;

					// Offsets that fall below zero are clamped to zero
					if (metadata.offsetBytes < 0) {
						metadata.offsetBytes = 0;

						// For the last record get throws, leaving metaNext null.
						Metadata metaNext = null;
						try {
							metaNext = mMetadata.get(i + 1);
						} catch (IndexOutOfBoundsException e) {
						}

						// The first record is dropped once the next one also reaches zero
						if (metaNext != null) {
							if ((metaNext.offsetBytes - mMetaOffsetDelta) <= 0) {
								deleteFirstAndSave = true;
							}
						}
					}
				}

				if (deleteFirstAndSave) {
					metadata = mMetadata.remove(0);
					saveMetadataToFile();
				}
				mMetaOffsetDelta = 0;
			}
		}
	}

	/**
	 * Breaks are shifted on every drop with no threshold; one whose offset goes negative points at
	 * audio no longer held and is removed, with the file rewritten after each removal.
	 */
	private void updateStreamBreaks(long bytesToRemove) {
		synchronized (mStreamBreaks) {
			for (Iterator<StreamBreak> it = mStreamBreaks.iterator(); it.hasNext();) {
				StreamBreak streamBreak = it.next();
				streamBreak.offsetBytes -= bytesToRemove;
				if (streamBreak.offsetBytes < 0) {
					it.remove();
					saveStreamBreaksToFile();
				}
			}
		}
	}

	public void addMetaData(String artist_name, String track_name) {
		synchronized (mMetadata) {
			// The record takes the current cache size as its byte offset.
			long size = mCache.getSize();
			mMetadata.add(Metadata.createInstance(size, artist_name, track_name));
			saveMetadataToFile();
		}
	}

	public void addStreamBreak(String reason) {
		synchronized (mStreamBreaks) {
			long offset = mCache.getSize();
			// No break is stored at offset zero or at an offset that already has one, so repeated
			// calls with no write between them add one entry.
			if (offset == 0) {
				return;
			}
			for (StreamBreak sb:mStreamBreaks) {
				if (sb.offsetBytes == offset) {
					return;
				}
			}
			mStreamBreaks.add(StreamBreak.createInstance(offset, reason));
			saveStreamBreaksToFile();
		}
	}

	public void close() {
		TuneinLogger.d(TAG, "close()");
		if (mCache != null) {
			mCache.close();
		}
	}

	public long getAvailable() {
		return mCache.getAvailable();
	}

	public long getCapacity() {
		return mCache.getCapacity();
	}

	public Metadata getMetadata() {
		return mCurrentMetadata;
	}

	public long getSize() {
		return mCache.getSize();
	}

	/**
	 * The in-memory lists are left untouched; only their per-track files are deleted.
	 */
	public void prepareSave(String tag) {
		mCache.renameFiles(tag);
		removeMetadataFile();
		removeStreamBreaksFile();
	}

	/**
	 * Returns mCache.read's count. When it is not negative, mCurrentMetadata is picked at the
	 * position after the read, and streamBreaks gets the count in slot 0 and, after it, the
	 * offsets relative to the chunk start of breaks in [start, end). Example: reading from 1000 to
	 * 5096 with a break at 3000 gives {1, 2000}.
	 */
	public int read(byte[] data, int[] streamBreaks) throws IOException {
		long currentPosition = mCache.getPosition();
		int length = mCache.read(data);

		long position = mCache.getPosition();
		if (length >= 0) {
			mCurrentMetadata = Utils.getMetaData(mMetadata, position);
			Utils.getStreamBreaks(mStreamBreaks, currentPosition, position, streamBreaks);
		}

		return length;
	}

	/**
	 * meta.dat and breaks.dat are written only for non-empty lists. On IOException the directory
	 * and every file variable already set are deleted, and a new IOException carrying the cause's
	 * message is thrown.
	 */
	public void save(File destDirectory, String fileTag) throws IOException {
		if (!destDirectory .exists()) {
			if (!destDirectory .mkdirs()) {
				throw new IOException("Unable to create record directory");
			}
		}

		FileOutputStream fos;
		File fileAudio = null;
		File fileMetadata = null;
		File fileBreaks = null;
		try {
			fileAudio = new File(destDirectory, "audio.dat");
			mCache.moveTo(fileAudio);
			if (mMetadata.size() > 0) {
				fileMetadata = new File(destDirectory, "meta.dat");
				fos = new FileOutputStream(fileMetadata);
				try {
					Utils.saveMetadata(mMetadata, fos);
					fos.flush();
				} finally {
					fos.close();
				}
			}
			if (mStreamBreaks.size() > 0) {
				fileBreaks = new File(destDirectory, "breaks.dat");
				fos = new FileOutputStream(fileBreaks);
				try {
					Utils.saveStreamBreaks(mStreamBreaks, fos);
					fos.flush();
				} finally {
					fos.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			destDirectory.delete();
			if (fileAudio != null) {
				fileAudio.delete();
			}
			if (fileMetadata != null) {
				fileMetadata.delete();
			}
			if (fileBreaks != null) {
				fileBreaks.delete();
			}
			throw new IOException("Unable to save record data: " + e.getMessage());
		}
	}

	public void seek(long position) throws IOException {
		mCache.seek(position);
	}

	public void setCapacity(long capacity) {
		mCache.setCapacity(capacity);
	}

	/**
	 * With no current record the item is left unchanged; MediaDBException is only logged.
	 */
	public void updateTrackMetadata(TrackCategoryItem trackCategoryItem) {
		try {
			if (mCurrentMetadata != null) {
				trackCategoryItem.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST, mCurrentMetadata.artistName);
				trackCategoryItem.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TITLE, mCurrentMetadata.trackName);
			}
		} catch (MediaDBException e) {
			TuneinLogger.d(TAG, "Cannot set track metadata: " + e.toString());
		}
	}

	/**
	 * Returns mCache.write's result; the side lists are shifted only when it is true.
	 */
	public boolean write(byte[] data, int length) throws IOException {
		if (mCache.write(data, length)) {

			// Shift stored offsets by the bytes dropped from the cache.
			long totalStreamOffsetBytes = mCache.getTotalOffsetDelta();

			// Metadata may defer this shift until the threshold is passed, while breaks are
			// shifted at once.
			updateMetadata(totalStreamOffsetBytes);
			updateStreamBreaks(totalStreamOffsetBytes);

			return true;
		}

		return false;
	}

}
