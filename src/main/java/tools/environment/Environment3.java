/*
 * Builds Device lists from three sources: the primary external storage, secondary volumes found by
 * scanning the storage root and /mnt, and optionally the data partition. getDevices applies the
 * filters in that order and then filters by key folder. The other public methods are fixed
 * settings of it, apart from getPrimaryDevices. Every call rescans the file system, so results
 * reflect the mounts at the moment of the call.
 */
package tools.environment;

import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Lists storage devices: the primary storage and the secondary volumes Android knows (entries
 * of /storage and /mnt that have a storage state), e.g. /storage/1234-ABCD or /mnt/usb_storage.
 */
public final class Environment3 {

    private Environment3() {
    }

    /**
     * The primary storage and every secondary volume, mounted or not.
     */
    public static Device[] getAllDevices() {
        return getDevices(null, false, true, false);
    }

    /**
     * The primary (built-in) storage only.
     */
    public static Device[] getPrimaryDevices() {
        // This always returns one element, even when the primary storage is unmounted.
        return new Device[]{primary()};
    }

    /**
     * The mounted devices: primary and secondary.
     */
    public static Device[] getMountedDevices() {
        return getDevices(null, true, true, false);
    }

    /**
     * @param key       null for all devices, else only those holding a folder of that name (e.g.
     *                  Environment.DIRECTORY_MUSIC)
     * @param available only mounted devices
     * @param intern    include the primary storage
     * @param data      include the internal data partition (always available, not removable)
     */
    public static Device[] getDevices(String key, boolean available, boolean intern, boolean data) {
        List<Device> devices = new ArrayList<>();
        // With available false, the primary storage is listed whatever its state.
        if (intern && (!available || isMounted(Environment.getExternalStorageState()))) {
            devices.add(primary());
        }
        for (File dir : getSecondaryMountPoints()) {
            if (!available || isMounted(getState(dir))) {
                // Secondary devices are named after their folder and are always marked removable.
                devices.add(new Device(dir, dir.getName(), true));
            }
        }
        if (data) {
            devices.add(new Device(Environment.getDataDirectory(), "Data", false));
        }
        // The key filter runs last, so it also applies to the data partition. A device where that
        // directory is absent or cannot be seen is dropped.
        if (key != null) {
            // An explicit Iterator is used because removing from the list inside a for-each loop
            // would throw ConcurrentModificationException.
            for (Iterator<Device> it = devices.iterator(); it.hasNext(); ) {
                if (!new File(it.next().getMountPoint(), key).isDirectory()) {
                    it.remove();
                }
            }
        }
        return devices.toArray(new Device[0]);
    }

    private static Device primary() {
        return new Device(Environment.getExternalStorageDirectory(), "Internal", Environment.isExternalStorageRemovable());
    }

    /**
     * Entries of the storage directory and of /mnt that Android reports a state for, without the
     * primary storage and without a second path (symbolic link) to the same folder.
     */
    private static List<File> getSecondaryMountPoints() {
        List<File> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // The primary storage's canonical path is seeded first, so a link that resolves to it is
        // never listed again as a secondary volume.
        seen.add(canonicalPath(Environment.getExternalStorageDirectory()));
        // Environment.getStorageDirectory exists from API 30; older releases use the fixed
        // /storage path.
        File storage = Build.VERSION.SDK_INT >= 30 ? Environment.getStorageDirectory() : new File("/storage");
        for (File root : new File[]{storage, new File("/mnt")}) {
            File[] children = root.listFiles();
            // listFiles returns null for a missing or unreadable folder, which is skipped rather
            // than treated as an error.
            if (children == null) {
                continue;
            }
            for (File dir : children) {
                String state = getState(dir);
                // seen.add is evaluated last, so only entries that pass the state test are
                // recorded. Its false result drops a second path to a folder already listed.
                if (state != null && !Environment.MEDIA_UNKNOWN.equals(state) && seen.add(canonicalPath(dir))) {
                    result.add(dir);
                }
            }
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    private static String getState(File dir) {
        // getExternalStorageState(File) exists from API 21, and the older call covers earlier
        // releases. The scan drops null and MEDIA_UNKNOWN results.
        return Build.VERSION.SDK_INT >= 21 ? Environment.getExternalStorageState(dir) : Environment.getStorageState(dir);
    }

    private static boolean isMounted(String state) {
        // Read-only mounts also count as available.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    private static String canonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            // When links can't be resolved, the absolute path is used, so duplicate detection for
            // that entry falls back to plain path equality.
            return file.getAbsolutePath();
        }
    }
}
