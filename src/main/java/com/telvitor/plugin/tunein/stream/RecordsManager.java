/*
 * Saves, locates and deletes stream recordings on disk and keeps the media library in step.
 * startSave names a recording by the current time, resets the storage to that id and runs SaveTask
 * in the background to write the file and register a library track; isSaving reports whether that
 * task is still running. Deleting removes the record's files from every record folder and from the
 * cache folder, then clears the track's offline flag and notifies the records category. setPaths
 * swaps the folders used by later lookups.
 */
package com.telvitor.plugin.tunein.stream;

import android.os.AsyncTask;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaStream;
import com.telvitor.media.MediaStream;
import com.telvitor.plugin.tunein.utils.NotifyHelper;
import com.telvitor.plugin.tunein.Paths;
import com.telvitor.plugin.tunein.TuneinLogger;
import com.telvitor.plugin.tunein.category.MediaDbUtil;
import com.telvitor.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public final class RecordsManager {
	private static final String logTag = RecordsManager.class.getSimpleName();
	private Paths paths;
	private SaveTask saveTask;

	/**
	 * SaveTask cancels itself at the end of doInBackground, so a finished save reads as cancelled
	 * and this returns false; any status other than RUNNING also counts as not saving.
	 */
	public synchronized boolean isSaving() {
		//noinspection RedundantIfStatement
		if (saveTask == null || saveTask.isCancelled() || saveTask.getStatus() != AsyncTask.Status.RUNNING) {
			return false;
		}
		return true;
	}

	RecordsManager(Paths paths) {
		this.paths = paths;
	}

	File getRecordFile(String recordPath) {
		return childFile(paths.getCacheFolder(), recordPath);
	}

	File[] getRecordDirs() {
		return paths.getRecordFolders();
	}

	/**
	 * Returns null when the root folder is null, which callers treat as storage that is not
	 * available.
	 */
	public static File childFile(File rootPath, String recordId) {
		return (rootPath == null) ? null : resolveFile(rootPath, recordId);
	}

	private static File resolveFile(File parent, String recordId) {
		return new File(parent, recordId);
	}

	public void setPaths(Paths paths) {
		this.paths = paths;
	}

	public synchronized void startSave(StreamStorage storage, String trackTitle, int trackId, String fileExt, int bitRate, long fileSize, long duration, String coverPath) {
		// The record id is the start time to the second, in the pattern
		// year_month_day_hour_minute_second; it is both the storage reset key and the file name
		// under the cache folder.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
		String recordId = sdf.format(new Date());
		storage.reset(recordId);

		SaveTaskArgs args = new SaveTaskArgs(
				storage,
				recordId,
				trackTitle,
				trackId,
				fileExt,
				bitRate,
				fileSize,
				duration,
				coverPath,
				paths.getCacheFolder()
		);
		// Each call replaces the tracked task, so isSaving reflects only the latest save.
		saveTask = new SaveTask();
		saveTask.execute(args);
	}

	public void deleteRecordAsync(int trackId) {
		DeleteTaskArgs args = new DeleteTaskArgs(trackId, paths.getCacheFolder(), paths.getRecordFolders());
		(new DeleteTask()).execute(args);
	}

	private static final class DeleteTaskArgs {
		final File recordsDir;
		final int recordId;
		final File[] recordFiles;

		private DeleteTaskArgs(int recordId, File recordsDir, File[] recordFiles) {
			this.recordId = recordId;
			this.recordsDir = recordsDir;
			this.recordFiles = recordFiles;
		}
	}

	private static final class DeleteTask extends AsyncTask<DeleteTaskArgs, Void, Void> {
		@Override
		protected Void doInBackground(DeleteTaskArgs... params) {
			DeleteTaskArgs args = params[0];
			deleteRecord(args.recordId, args.recordsDir, args.recordFiles);
			return null;
		}
	}

	/**
	 * Runs on the caller's thread; deleteRecordAsync wraps it in a DeleteTask. The track is looked
	 * up first because its file name locates the record, and an unknown id is logged with nothing
	 * deleted.
	 */
	public static void deleteRecord(int recordId, File recordsDir, File[] existingPaths) {
		TrackCategoryItem record;
		try {
			record = MediaDbUtil.getTrackItem(recordId);
		} catch (MediaDBException e) {
			TuneinLogger.error(logTag, "Unable to delete record " + recordId + ": record not found.");
			return;
		}

		// File errors are printed and swallowed, so the offline flag is still cleared afterwards;
		// a null cache folder instead returns early, leaving the flag and the category untouched.
		try {
			for (File recordsRootPath : existingPaths) {
				File existingRecordPath = resolveFile(recordsRootPath, record.getFileName());
				if (existingRecordPath.exists()) {
					deleteRecursive(existingRecordPath);
				}
			}
			File recordPath = childFile(recordsDir, record.getFileName());
			if (recordPath == null) {
				return;
			}
			if (recordPath.exists()) {
				deleteRecursive(recordPath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		MediaDbUtil.setOfflineById(recordId, false);
		NotifyHelper.notifyCategoryChanged(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECORDS);
		TuneinLogger.debug(logTag, "Finished record deleting...");
	}

	/**
	 * Deletes each offline track's record one at a time, then empties the cache folder and every
	 * record folder outright.
	 */
	public void deleteAllRecords() {
		int[] trackIds = MediaDbUtil.getOfflineTrackIds();
		for (int trackId : trackIds) {
			deleteRecord(trackId, paths.getCacheFolder(), paths.getRecordFolders());
		}

		File cacheFolder = paths.getCacheFolder();
		if (cacheFolder != null) {
			FileUtils.clearFolder(cacheFolder.getAbsolutePath());
		}
		File[] existingPaths = paths.getRecordFolders();
		for (File existingPath : existingPaths) {
			FileUtils.clearFolder(existingPath.getAbsolutePath());
		}
	}

	/**
	 * Depth-first: children go before their directory, because File.delete fails on a directory
	 * that is not empty.
	 */
	private static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			File[] existingFileList = fileOrDirectory.listFiles();
			for (File child : existingFileList) {
				deleteRecursive(child);
			}
		}
		fileOrDirectory.delete();
	}

	private static final class SaveTaskArgs {
		public final String recordId;
		public final String trackTitle;
		public final int trackId;
		public final String contentType;
		public final int bitrate;
		public final long size;
		public final long duration;
		public final String coverPath;
		public final File recordsDir;
		public StreamStorage storage;

		private SaveTaskArgs(StreamStorage storage, String recordId, String trackTitle, int trackId, String contentType, int bitrate, long size, long duration, String coverPath, File recordsDir) {
			this.storage = storage;
			this.recordId = recordId;
			this.trackTitle = trackTitle;
			this.trackId = trackId;
			this.contentType = contentType;
			this.bitrate = bitrate;
			this.size = size;
			this.duration = duration;
			this.coverPath = coverPath;
			this.recordsDir = recordsDir;
		}

		@Override
		public String toString() {
			return "SaveTaskArgs{" +
					"recordId='" + recordId + '\'' +
					", trackTitle='" + trackTitle + '\'' +
					", trackId=" + trackId +
					", contentType='" + contentType + '\'' +
					", bitrate=" + bitrate +
					", size=" + size +
					", duration=" + duration +
					", coverPath='" + coverPath + '\'' +
					", recordsDir=" + recordsDir +
					'}';
		}
	}

	private static final class SaveTask extends AsyncTask<SaveTaskArgs, Void, Void> {
		@Override
		protected Void doInBackground(SaveTaskArgs[] params) {
			SaveTaskArgs args = params[0];
			TuneinLogger.debug(logTag, "Start record saving: " + args);

			String recordId = args.recordId;

			// Missing storage ends the task without writing anything; cancel(false) marks it
			// cancelled so isSaving returns false.
			File recordFile = childFile(args.recordsDir, recordId);
			if (recordFile == null) {
				TuneinLogger.error(logTag, "Unable to save record since record dir is null, probably external storage is unmounted");
				cancel(false);
				return null;
			}

			try {
				args.storage.saveRecord(recordFile, recordId);
			} catch (IOException e) {
				e.printStackTrace();
				TuneinLogger.error(logTag, "Unable to save record: " + e);
				cancel(false);
				return null;
			}

			// Registers the saved file as a library track named by the record id, with duration
			// and size cast to int; -1 means it was not added, and the records category is
			// notified either way.
			int trackId = MediaDbUtil.addTrackToLibrary("root_folder",
					recordId, args.trackTitle, "", "", "", 0, 0,
					(int) args.duration, (int) args.size, args.coverPath);
			if (trackId != -1) {
				MediaDbUtil.setOfflineById(trackId, true);
				try {
					CategoryItem trackItem = MediaDbUtil.getTrackItem(trackId);
					// The MIME type is stored only when the content-type string maps to a known
					// stream type; a failure here is logged but the track stays in the library.
					IMediaStream.StreamMimeType mime = MediaStream.getMimeTypeByString(args.contentType);
					if (mime != null) {
						trackItem.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_MIME_TYPE, mime.getValue());
					}
				} catch (Exception e) {
					TuneinLogger.error(logTag, "Unable to save record: " + e);
				}

			} else {
				TuneinLogger.error(logTag, "Invalid id");
			}

			NotifyHelper.notifyCategoryChanged(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECORDS);
			TuneinLogger.debug(logTag, "Finished record saving: " + trackId);
			// Marking the finished task cancelled makes isSaving return false at once, before the
			// status leaves RUNNING; AsyncTask then calls onCancelled instead of onPostExecute.
			cancel(false);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
		}
	}
}
