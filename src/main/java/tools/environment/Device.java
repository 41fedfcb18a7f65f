/*
 * Value object for one storage volume, created by Environment3, that can also find the app's cache
 * folder on that volume. The mount point is kept as an absolute path string, which getCacheDir
 * compares with the data directory and with the system's external cache folders.
 */
package tools.environment;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * One storage device as Environment3 lists it: the primary storage, a secondary (SD/USB)
 * volume or the internal data partition.
 */
public final class Device {
    private final String mMountPoint;
    private final String mName;
    private final boolean mRemovable;

    /**
     * Package-private, so only code in this package creates devices.
     */
    Device(File mountPoint, String name, boolean removable) {
        mMountPoint = mountPoint.getAbsolutePath();
        mName = name;
        mRemovable = removable;
    }

    /**
     * The app's own cache folder on this device (it may not exist yet): the data partition gives
     * Context.getCacheDir(), the others the external cache dir Android assigns on that volume,
     * else Android/data/[package]/cache under the mount point.
     */
    public File getCacheDir(Context context) {
        if (mMountPoint.equals(Environment.getDataDirectory().getAbsolutePath())) {
            return context.getCacheDir();
        }
        // getExternalCacheDirs can hold null for a volume that is not available, which is why each
        // entry is null-checked.
        for (File dir : context.getExternalCacheDirs()) {
            // The separator is appended so that a mount point ending in 0 does not match a folder
            // on a volume whose path ends in 01.
            if (dir != null && dir.getAbsolutePath().startsWith(mMountPoint + File.separator)) {
                return dir;
            }
        }
        // This is the fallback when no assigned cache folder lies on this volume; the path is only
        // built, not created.
        return new File(mMountPoint, "Android/data/" + context.getPackageName() + "/cache");
    }

    public String getMountPoint() {
        return mMountPoint;
    }

    public String getName() {
        return mName;
    }

    public boolean isRemovable() {
        return mRemovable;
    }
}
