/*
 * Keeps one process-wide set of storage volumes, with no two entries sharing a mount point.
 * Volumes enter the set from device enumeration in init and getAllMediaStorage, and from mount
 * events that arrive through mountStorage. unMountStorage removes them. Both event paths notify
 * the OnExternalMediaListener, but only for volumes that are not internal. Callers always receive
 * copies of the set, never the live one.
 */
package com.telvitor.storage;

import com.telvitor.utils.Logger;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import tools.environment.Device;
import tools.environment.Environment3;

public final class MediaStorageManager {
    private final static String TAG = MediaStorageManager.class.getSimpleName();

    /**
     * Volatile so that the double-checked locking in get() sees a fully built instance.
     */
    private static volatile MediaStorageManager sInstance = null;

    /**
     * The set is synchronized for single calls, but iterating it needs the set's own lock, as
     * removeStorage takes.
     */
    private final Set<Storage> mAllStorage = Collections.synchronizedSet(new HashSet<Storage>());

    private OnExternalMediaListener mExternalMediaListener;

    private MediaStorageManager() {
    }

    /**
     * Uniqueness is by mount point, not equals, and the first entry wins, so a later Storage for
     * the same path is dropped even if its type differs.
     */
    private void addStorage(Storage storage) {
        for (Storage s : mAllStorage) {
            if (storage.getMountPoint().equals(s.getMountPoint())) {
                return;
            }
        }

        Logger.d(TAG, "addStorage(): " + storage);

        mAllStorage.add(storage);
    }

    /**
     * The volatile field is read into a local once, so the common path costs one volatile read and
     * the lock is taken only while the instance is still null.
     */
    public static MediaStorageManager get() {
        MediaStorageManager sM = sInstance;

        if (sM == null) {
            synchronized (MediaStorageManager.class) {
                sM = sInstance;

                if (sM == null) {
                    sM = sInstance = new MediaStorageManager();
                }
            }
        }

        return sM;
    }

    private void removeStorage(Storage storage) {
        synchronized (mAllStorage) {
            // Matching by mount point lets a freshly built Storage from an unmount event remove
            // the stored entry, and only the first match is removed.
            for (Iterator<Storage> iterator = mAllStorage.iterator(); iterator.hasNext(); ) {
                Storage next = iterator.next();
                if (storage.getMountPoint().equals(next.getMountPoint())) {
                    iterator.remove();
                    Logger.d(TAG, "removeStorage(): " + storage);
                    return;
                }
            }
        }
    }

    /**
     * Rescans the mounted devices on every call and merges them in, but never removes an entry, so
     * stale volumes go away only through unMountStorage. The result is an unmodifiable snapshot
     * copy.
     */
    public Collection<Storage> getAllMediaStorage() {
        for (Device dev : Environment3.getMountedDevices()) {
            Storage storage = new Storage(dev);
            storage.setType(StorageUtil.getType(storage));

            addStorage(storage);
        }

        return Collections.unmodifiableSet(new HashSet<>(mAllStorage));
    }

    public HashSet<Storage> getExternalMediaStorage() {
        HashSet<Storage> res = new HashSet<>();

        for (Storage storage : getAllMediaStorage()) {
            if (!storage.isInternal()) {
                res.add(storage);
            }
        }

        return res;
    }

    /**
     * Init media storage manager
     */
    public void init() {
        // Primary devices are added first and forced to INTERNAL, so they win the mount-point
        // check over any later entry for the same path.
        for (Device dev : Environment3.getPrimaryDevices()) {
            Storage storage = new Storage(dev);
            storage.setType(Storage.TYPE.INTERNAL);

            addStorage(storage);
        }

        for (Device dev : Environment3.getAllDevices()) {
            Storage storage = new Storage(dev);
            Storage.TYPE storageType = StorageUtil.getType(storage);
            if (storageType != Storage.TYPE.INTERNAL) {
                storage.setType(storageType);

                // Iterates a copy because addStorage changes mAllStorage inside the loop. A device
                // is added once it differs in size from any existing entry, and repeat calls are
                // dropped by the mount-point check. If the set is empty here, no device from this
                // loop is added.
                for (Storage s : new HashSet<>(mAllStorage)) {
                    if (!storage.getSize().equals(s.getSize())) {
                        addStorage(storage);
                    }
                }
            }
        }
    }

    /**
     * Called from MediaStorageReceiver on a mount broadcast. The type is recomputed because the
     * receiver builds the Storage from a bare path.
     */
    void mountStorage(Storage storage) {
        storage.setType(StorageUtil.getType(storage));

        addStorage(storage);

        if (mExternalMediaListener != null && !storage.isInternal()) {
            mExternalMediaListener.onMount(storage);
        }
    }

    public void setExternalMediaListener(OnExternalMediaListener listener) {
        mExternalMediaListener = listener;
    }

    void unMountStorage(Storage storage) {
        storage.setType(StorageUtil.getType(storage));

        removeStorage(storage);

        // The listener is notified even when no matching entry was in the set.
        if (mExternalMediaListener != null && !storage.isInternal()) {
            mExternalMediaListener.onUnMount(storage);
        }
    }

    public interface OnExternalMediaListener {
        /**
         * Mounted external media
         */
        void onMount(Storage storage);

        /**
         * Unmounted external media
         */
        void onUnMount(Storage storage);
    }
}
