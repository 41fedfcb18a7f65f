/*
 * Describes one audio file, given as a directory plus a file name, as a media item handed to the
 * stream service. It answers file name, full path, extension, duration and size itself, and defers
 * every other property to the superclass. The name silence.wav is special: it reports the largest
 * duration and size values instead of reading the file. Duration is looked up on first request and
 * cached.
 */
package com.telvitor.dashlinq.tts;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;

import com.telvitor.dashlinq.App;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.TrackCategoryItem;

import java.io.File;

public class Track extends TrackCategoryItem {
    public static final String SILENCE = "silence.wav";

    private String mDirectory;
    private String mFilename;
    /**
     * 0 means not yet known; a failed lookup leaves it 0, so the next request tries again.
     */
    private long mDuration = 0;

    /**
     * The superclass id is 0 for every track built here.
     */
    public Track(String directory, String filename) {
        super(0);
        mDirectory = directory;
        mFilename = filename;
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FILENAME) {
            return mFilename;
        }
        if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FULL_PATH) {
            return mDirectory + File.separator + mFilename;
        }
        if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_EXTENSION) {
            // Text after the last dot: "note.v2.wav" gives "wav"; a name with no dot gives the
            // whole name, since lastIndexOf returns -1 and the substring starts at 0.
            return mFilename.substring(mFilename.lastIndexOf(".") + 1, mFilename.length());
        }

        return super.getProperty(property);
    }

    @Override
    public long getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DURATION) {
            if (0 != mDuration) {
                return mDuration;
            }

            if (SILENCE.equalsIgnoreCase(mFilename)) {
                mDuration = Long.MAX_VALUE;
                return mDuration;
            }

            // Reads the duration from the file's metadata first; the retriever is released even
            // when reading or parsing fails.
            try {
                MediaMetadataRetriever meta = new MediaMetadataRetriever();
                try {
                    meta.setDataSource(getFullPath());
                    mDuration = Long.parseLong(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                } finally {
                    meta.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Falls back to MediaPlayer when metadata gave nothing. create returns null for a file
            // it cannot open; the resulting exception is caught and the duration stays 0.
            if (0 == mDuration) {
                try {
                    MediaPlayer mp = MediaPlayer.create(App.get(), Uri.parse(getFullPath()));
                    mDuration = mp.getDuration();
                    mp.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return mDuration;
        }

        // A missing file reports size 0.
        if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SIZE) {
            if (SILENCE.equalsIgnoreCase(mFilename)) {
                return Integer.MAX_VALUE;
            }

            long fileSize = 0;
            File file = new File(getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FULL_PATH));
            if (file.exists()) {
                fileSize = file.length();
            }

            return fileSize;
        }

        return super.getPropertyLong(property);
    }
}
