/*
 * Storage helpers: byte counts as readable sizes, file arrays as text for logs, and a test for a
 * directory the app can write to.
 */
package tools.environment;

import java.io.File;
import java.util.Locale;

public final class StorageTools {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    private StorageTools() {
    }

    /**
     * Binary units with one decimal from KB on: 512 gives "512 B", 1536 gives "1.5 KB".
     */
    public static String formatSize(long size) {
        // Below 1 KB no decimal is shown; negative sizes also land here and are printed unchanged.
        if (size < 1024) {
            return size + " " + UNITS[0];
        }
        double value = size;
        int unit = 0;
        // The loop stops at TB, so 2048 TB prints as "2048.0 TB" instead of running past the end
        // of the array.
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, UNITS[unit]);
    }

    /**
     * One path a line; a null entry (an unavailable volume) shows as "null".
     */
    public static String fileArrayToString(File[] files) {
        StringBuilder sb = new StringBuilder();
        if (files != null) {
            for (File file : files) {
                sb.append(file != null ? file.getAbsolutePath() : "null").append("\n");
            }
        }
        return sb.toString();
    }

    public static boolean isWritableDir(File dir) {
        // The result can change right after this returns, and canWrite reflects access rights, not
        // free space.
        return dir != null && dir.isDirectory() && dir.canWrite();
    }
}
