/*
 * Saves recorded streams into per-record directories and deletes them, with all file and
 * media-database work on background AsyncTasks. save names the record by the current time, lets
 * the StreamStorage prepare, then a SaveTask writes the files into recordsDir/recordID and adds a
 * track whose file name is that id, flags it as a record and sets its MIME type. delete looks the
 * track up, removes the directories named by its file name under both the old and the current
 * records dir, and clears the record flag. Both tasks finish by notifying the records category.
 */
package com.telvitor.plugin.tunein.db;

import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaStream;
import com.telvitor.media.MediaStream;
import com.telvitor.plugin.tunein.Paths;
import com.telvitor.plugin.tunein.TuneinLogger;
import com.telvitor.plugin.tunein.streamstorage.StreamStorage;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class RecordsManager {

    private static final String TAG = RecordsManager.class.getSimpleName();

    /**
     * Both records directories are read from here on each save or delete call, so a task uses the
     * values current when it was started.
     */
    private final Paths mPaths;

    RecordsManager(Paths paths) {
        mPaths = paths;
    }

    // Deletes the file or, for a directory, its whole content recursively.
    private static void deleteFile(File file) {
        // Children go first because File.delete does not remove a directory that still has
        // content.
        if (file.isDirectory()) {
            for (File f : file.listFiles())
                deleteFile(f);
        }
        file.delete();
    }

    /**
     * Unlike getRecordDir, the parent is not checked for null here.
     */
    private static File getOldRecordDir(File recordsDir, String recordID) {
        return new File(recordsDir, recordID);
    }

    @Nullable
    private static File getRecordDir(@Nullable File recordsDir, String recordID) {
        // A null records dir yields null, which both tasks treat as "storage not available" and
        // stop on.
        if (recordsDir == null) {
            return null;
        }
        return new File(recordsDir, recordID);
    }

    public void delete(int trackID) {
        // Returns at once; deletion finishes later on the background task.
        new DeleteTask().execute(new DeleteTaskArgs(trackID, mPaths.getRecordsDir(), mPaths.getOldRecordsDir()));
    }

    File getOldRecordDir(String recordID) {
        return getOldRecordDir(mPaths.getOldRecordsDir(), recordID);
    }

    File getRecordDir(String recordID) {
        return getRecordDir(mPaths.getRecordsDir(), recordID);
    }

    public void save(StreamStorage streamStorage, String trackTitle, int trackID, String contentType, int bitrate, long size, long duration, String coverUrl) {
        // The record id is the current timestamp.
        String recordID = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date());
        // Called on the caller's thread before the task starts, with the same id the task later
        // passes to save. Ids have one-second resolution, so two saves within the same second
        // share one id and one directory.
        streamStorage.prepareSave(recordID);
        final SaveTaskArgs taskArgs = new SaveTaskArgs(streamStorage, recordID, trackTitle, trackID, contentType, bitrate, size, duration, coverUrl, mPaths.getRecordsDir());
        new SaveTask().execute(taskArgs);
    }

    private static final class DeleteTask extends AsyncTask<DeleteTaskArgs, Void, Void> {

        @Override
        protected Void doInBackground(DeleteTaskArgs[] params) {
            TuneinLogger.d(TAG, "Start record deleting...");
            final DeleteTaskArgs args = params[0];

            final TrackCategoryItem track;
            try {
                // An unknown track id throws here, and the task stops without touching any file.
                track = MediaDbUtil.getTrack(args.trackId);
            } catch (MediaDBException e) {
                TuneinLogger.e(TAG, "Unable to delete record " + args.trackId + ": record not found.");
                return null;
            }

            // The old-location directory is removed first, whether or not the current records dir
            // is available.
            deleteFile(getOldRecordDir(args.oldRecordsDir, track.getFileName()));

            final File oldFileDir = getRecordDir(args.recordsDir, track.getFileName());
            // With no current records dir the task stops here: the record flag stays set and no
            // update is sent.
            if (oldFileDir == null) {
                return null;
            }
            deleteFile(oldFileDir);

            MediaDbUtil.updateRecord(args.trackId, false);
            NotifyHelper.notifyUpdate(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECORDS);

            TuneinLogger.d(TAG, "Finished record deleting...");
            return null;
        }
    }

    private static final class DeleteTaskArgs {
        final int trackId;
        final File recordsDir;
        final File oldRecordsDir;

        private DeleteTaskArgs(int trackId, File recordsDir, File oldRecordsDir) {
            this.trackId = trackId;
            this.recordsDir = recordsDir;
            this.oldRecordsDir = oldRecordsDir;
        }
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
        /**
         * The only non-final field, unlike the others in this holder.
         */
        public StreamStorage streamStorage;

        private SaveTaskArgs(StreamStorage streamStorage, String recordId, String trackTitle, int trackId, String contentType, int bitrate, long size, long duration, String coverPath, File recordsDir) {
            this.streamStorage = streamStorage;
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
    }

    private static final class SaveTask extends AsyncTask<SaveTaskArgs, Void, Void> {

        @Override
        protected Void doInBackground(SaveTaskArgs[] params) {
            TuneinLogger.d(TAG, "Start record saving...");
            final SaveTaskArgs args = params[0];

            // The record id serves as both the directory name and the file name inside it.
            final String fileName = args.recordId;
            final File recordDir = getRecordDir(args.recordsDir, fileName);
            if (recordDir == null) {
                TuneinLogger.e(TAG, "Unable to save record since record dir is null, probably external storage is unmounted");
                return null;
            }
            try {
                // A failed write stops the task before any database entry is made.
                args.streamStorage.save(recordDir, fileName);
            } catch (IOException e) {
                e.printStackTrace();
                TuneinLogger.e(TAG, "Unable to save record: " + e);
                return null;
            }

            // Duration and size are narrowed to int, so a size of 3,000,000,000 wraps to a
            // negative number.
            final int trackID = MediaDbUtil.addTrack("root_folder", args.recordId, args.trackTitle, "", "", "", 0, 0, (int) args.duration, (int) args.size, args.coverPath);

            // -1 means the track was not added; flag and MIME type are then skipped.
            if (trackID != -1) {
                MediaDbUtil.updateRecord(trackID, true);

                try {
                    final TrackCategoryItem track = MediaDbUtil.getTrack(trackID);
                    // An unrecognised content type gives null and leaves the MIME property unset;
                    // any exception here is only printed, so the update below still runs.
                    final IMediaStream.StreamMimeType mimeTypeByString = MediaStream.getMimeTypeByString(args.contentType);
                    if (mimeTypeByString != null) {
                        track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_MIME_TYPE, mimeTypeByString.getValue());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Sent even when addTrack returned -1.
            NotifyHelper.notifyUpdate(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECORDS);

            TuneinLogger.d(TAG, "Finished record saving...");
            return null;
        }
    }
}
