/*
 * Saves and deletes stream recordings on background AsyncTasks. save passes a StreamStorage and
 * the track details to SaveTask. SaveTask writes the stream into a folder named by the current
 * time under the records directory, then registers the record in TuneinMediaDB. delete looks up
 * the record by track ID, removes its folder recursively, then removes its database entry.
 * getRecordDir maps a file ID to its folder and is also used by RecordCache when loading.
 */
package com.telvitor.plugin.tunein.impl;

import android.os.AsyncTask;

import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Track;
import com.telvitor.plugin.tunein.TuneinLogger;
import com.telvitor.plugin.tunein.TuneinMediaDB;
import com.telvitor.plugin.tunein.streamstorage.StreamStorage;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Records {

    private final static String TAG = Records.class.getSimpleName();

    /**
     * Bundles the save parameters because AsyncTask passes one argument type to doInBackground.
     */
    private static class SaveTaskArgs {
        public StreamStorage streamStorage;
        public String trackTitle;
        public int trackId;
        public String contentType;
        public int bitrate;
        public long size;
        public long duration;
        public String coverPath;

        public SaveTaskArgs(StreamStorage streamStorage, String trackTitle, int trackId, String contentType, int bitrate, long size, long duration, String coverPath) {
            this.streamStorage = streamStorage;
            this.trackTitle = trackTitle;
            this.trackId = trackId;
            this.contentType = contentType;
            this.bitrate = bitrate;
            this.size = size;
            this.duration = duration;
            this.coverPath = coverPath;
        }
    }

    private static class SaveTask extends AsyncTask<SaveTaskArgs, Void, Void> {


        @Override
        protected Void doInBackground(SaveTaskArgs[] args) {
            TuneinLogger.d(TAG, "Start record saving...");
            SaveTaskArgs args0 = args[0];
            // The file ID is the local time down to the second, in year, month, day, hour, minute,
            // second order, so IDs sort chronologically as strings.
            String fileId = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());

            try {
                // If the save fails, the storage is left open and no database entry is added.
                args0.streamStorage.save(getRecordDir(fileId), fileId);
            } catch (IOException e) {
                e.printStackTrace();
                TuneinLogger.e(TAG, "Unable to save record: " + e);
                return null;
            }

            // The storage is closed and dropped only after a successful save, before the record is
            // added to the database.
            args0.streamStorage.close();
            args0.streamStorage = null;

            TuneinMediaDB.getInstance().addRecord(fileId, args0.trackId, args0.trackTitle, args0.contentType, args0.bitrate, args0.size, args0.duration, args0.coverPath);

            TuneinLogger.d(TAG, "Finished record saving...");

            return null;
        }
    }

    private static class DeleteTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer[] ids) {
            TuneinLogger.d(TAG, "Start record deleting...");
            int trackId = ids[0];

            Track track;

            try {
                track = TuneinMediaDB.getInstance().getRecord(trackId);
                // For an unknown ID, nothing is deleted.
                if (track == null)
                    return null;
            } catch (MediaDBException e) {
                TuneinLogger.e(TAG, "Unable to delete record " + trackId + ": record not found.");
                return null;
            }

            // The cast relies on getRecord returning RecordTrack instances.
            File dir = getRecordDir(((RecordTrack) track).getFileId());

            // The folder contents are removed before the database entry.
            deleteFile(dir);
            TuneinMediaDB.getInstance().deleteRecord(trackId);

            TuneinLogger.d(TAG, "Finished record deleting...");

            return null;
        }
    }

    /**
     * Depth-first: children are deleted before their directory, since File.delete fails on a
     * non-empty directory. Delete results are ignored.
     */
    private static void deleteFile(File f) {
        if (f.isDirectory()) {
            for (File c : f.listFiles())
                deleteFile(c);
        }
        f.delete();
    }

    public static void save(StreamStorage streamStorage, String trackTitle, int trackId, String contentType, int bitrate, long size, long duration, String coverPath) {
        SaveTaskArgs args = new SaveTaskArgs(streamStorage, trackTitle, trackId, contentType, bitrate, size, duration, coverPath);
        SaveTask task = new SaveTask();
        // Returns at once while the work runs on the AsyncTask executor, so the caller gets no
        // signal when saving finishes or fails.
        task.execute(args);
    }

    public static void delete(int trackId) {
        DeleteTask task = new DeleteTask();
        task.execute(trackId);
    }

    /**
     * Needs Paths.init to have run first. Otherwise the parent is null and the result is the
     * relative path fileID alone.
     */
    public static File getRecordDir(String fileID) {
        return new File(Paths.getRecordsDir(), fileID);
    }
}
