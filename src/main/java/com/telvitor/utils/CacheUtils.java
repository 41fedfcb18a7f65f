/*
 * Decides from the total and free space of a directory's file system whether cached data should be
 * cleaned, and logs the figures when debug logging is on.
 */
package com.telvitor.utils;

import java.io.File;
import java.util.Locale;

public final class CacheUtils {

    private static final String TAG = "CacheUtils";

    public static boolean needCleanCache(final File dir) {
        final long totalSpace = dir.getTotalSpace();
        final long freeSpace = dir.getFreeSpace();
        // Cleaning is needed once free space drops to 10% of the total or less.
        final long minFreeSpace = (long) (0.1f * totalSpace);

        // Both sizes must be positive, so zero free space or an unknown total gives false; e.g.
        // total 1000 MB and free 80 MB gives a limit of 100 MB and true.
        boolean needClean = totalSpace > 0 && freeSpace > 0 && freeSpace <= minFreeSpace;

        if (Logger.DEBUG) {
            final float mb = 1024 * 1024;
            Logger.d(TAG, String.format(Locale.US,
                    "totalSpace: %.3f MB, freeSpace: %.3f MB, space: %.3f MB, needClean: %b",
                    totalSpace / mb, freeSpace / mb, minFreeSpace / mb, needClean));
        }

        return needClean;
    }
}
