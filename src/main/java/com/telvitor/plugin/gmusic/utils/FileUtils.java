/*
 * Checks whether a downloaded song file has reached at least 98 percent of its track's recorded
 * size.
 */
package com.telvitor.plugin.gmusic.utils;

import com.telvitor.db.models.Track;

import java.io.File;

public class FileUtils {

    public static int get98PercentSize(Track track) {
        // With a null track the threshold is 0, so any existing file counts as complete.
        if (track == null) {
            return 0;
        }
        // Example: a size of 1000 gives 1000 - 20 = 980.
        return (int) (track.getSize() - track.getSize() * 0.02f);
    }

    public static boolean isSongFileComplete(File file, Track track) {
        return file != null && file.exists() && file.length() >= get98PercentSize(track);
    }
}
