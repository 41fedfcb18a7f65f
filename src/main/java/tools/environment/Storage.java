/*
 * Pairs a directory with a display name and an icon resource ID, and reads the directory's free
 * and total space once, at construction. These figures are a snapshot: nothing re-reads the
 * directory afterwards, so later changes on disk are not reflected. Title, size label and log text
 * all format the byte counts through StorageTools.formatSize.
 */
package tools.environment;

import com.telvitor.utils.Logger;

import java.io.File;

public final class Storage {

    public static final class StorageException extends Exception {

        private StorageException(String msg) {
            super(msg);
        }
    }

    private final File mCacheDir;
    private long mFreeSpace;
    private int mIconResID;
    private String mName;
    private long mTotalSpace;

    /**
     * Rejects a null directory because the space queries below dereference it; a null name falls
     * back to "Unknown".
     */
    public Storage(String name, File cacheDir) throws StorageException {
        if (cacheDir == null) {
            throw new StorageException("Input parameter is invalid");
        }
        mName = name == null ? "Unknown" : name;
        mCacheDir = cacheDir;
        // File reports 0 for both values when the path does not name a partition, so a missing
        // directory gives zero sizes rather than an error.
        mFreeSpace = mCacheDir.getFreeSpace();
        mTotalSpace = mCacheDir.getTotalSpace();
    }

    private long getFreeSpace() {
        return mFreeSpace;
    }

    private String getFreeSpaceString() {
        return StorageTools.formatSize(mFreeSpace);
    }

    private long getTotalSpace() {
        return mTotalSpace;
    }

    public String getCacheDirAbsolutePath() {
        return mCacheDir != null ? mCacheDir.getAbsolutePath() : "";
    }

    public int getIconResID() {
        return mIconResID;
    }

    public String getName() {
        return mName;
    }

    public String getSize() {
        return String.format("%s / %s", getFreeSpaceString(), getTotalSpaceString());
    }

    public String getStringObj() {
        return "[Storage] {name: " + getName() + "; size= " + getFreeSpaceString() + " / " + getTotalSpaceString() + "("
                + getFreeSpace() + "/" + getTotalSpace() + "); cache dir: " + getCacheDirAbsolutePath() + "}";
    }

    public String getTitle() {
        return String.format("%s %s / %s", getName(), getFreeSpaceString(), getTotalSpaceString());
    }

    public String getTotalSpaceString() {
        return StorageTools.formatSize(mTotalSpace);
    }

    public void printObj() {
        Logger.d(Storage.class.getSimpleName(), getStringObj());
    }

    public void setIconResID(int iconResID) {
        mIconResID = iconResID;
    }

    /**
     * Unlike the constructor, this stores null as given, so getName can then return null.
     */
    public void setName(String name) {
        mName = name;
    }
}
