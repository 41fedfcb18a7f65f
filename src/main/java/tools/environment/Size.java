/*
 * Captures a partition's total and free bytes once, when fromFile is called, and formats them as
 * text on demand; the used figure is total minus free.
 */
package tools.environment;

import java.io.File;

/**
 * Used and total space of the partition holding a file, formatted by StorageTools.formatSize.
 */
public final class Size {
    private final long mTotal;
    private final long mFree;

    private Size(long total, long free) {
        mTotal = total;
        mFree = free;
    }

    /**
     * A path on no partition reads as 0 / 0.
     */
    public static Size fromFile(File file) {
        // getFreeSpace is used rather than getUsableSpace, so space reserved by the system counts
        // as free, not used.
        return new Size(file.getTotalSpace(), file.getFreeSpace());
    }

    public String getTotal() {
        return StorageTools.formatSize(mTotal);
    }

    public String getUsed() {
        return StorageTools.formatSize(mTotal - mFree);
    }
}
