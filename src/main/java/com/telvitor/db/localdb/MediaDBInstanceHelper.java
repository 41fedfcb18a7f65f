/*
 * Keeps at most one open MediaDB per id, stored under that id's media-DB directory, and returns
 * new MediaDBLocal wrappers that share it. openInstance creates and registers the database on
 * first use. After that, getInstance, rescan, syncDB and setMediaPath act on the registered
 * database. isDifferentMediaPath and setMediaPath let callers detect and apply a media path
 * change, because reopening an open id keeps its old path. closeInstance syncs, closes and
 * unregisters the database, and removeInstance also deletes its directory.
 */
package com.telvitor.db.localdb;

import com.telvitor.dashlinq.App;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.utils.FileUtils;

import java.io.File;
import java.util.HashMap;

public class MediaDBInstanceHelper {

    /**
     * Open databases keyed by id. The map also serves as the lock for open, get and close.
     */
    private final HashMap<String, MediaDB> mInstances = new HashMap<String, MediaDB>(0);

    private MediaDB getInstanceInt(String pId) {
        return mInstances.get(pId);
    }

    public void closeInstance(String id) {
        synchronized (mInstances) {
            MediaDB mediaDB = getInstanceInt(id);
            if (mediaDB != null) {
                mediaDB.sync();
                mediaDB.close();
                mInstances.remove(id);
            }
        }
    }

    public IMediaDB getInstance(final String id) throws MediaDBException {
        synchronized (mInstances) {
            MediaDB mediaDB = getInstanceInt(id);
            if (mediaDB == null) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
            }

            return new MediaDBLocal(mediaDB);
        }
    }

    /**
     * Returns false only when the id is open and its stored path is non-null and equal. For
     * example, stored "/a" with "/a" gives false, while stored null with "/a" gives true, and so
     * does an id that is not open.
     */
    public boolean isDifferentMediaPath(final String id, String mediaPath) {
        MediaDB mDB = getInstanceInt(id);
        if (mDB != null) {
            String oldMediaPath = mDB.getMediaPath();
            if (oldMediaPath != null && oldMediaPath.equals(mediaPath)) {
                return false;
            }
        }

        return true;
    }

    public IMediaDB openInstance(final String id, final String mediaPath) throws MediaDBException {

        synchronized (mInstances) {
            MediaDB mediaDB = getInstanceInt(id);
            if (mediaDB == null) {
                File db = FileUtils.getMediaDBDir(App.get(), id);
                mediaDB = new MediaDB(db.getAbsolutePath(), mediaPath);

                // A database that is not ready is discarded unregistered, so a later call retries
                // the creation.
                if (!mediaDB.isReadyForOperation()) {
                    throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
                }

                mInstances.put(id, mediaDB);
            }

            // For an id that is already open, the passed mediaPath is ignored.
            return new MediaDBLocal(mediaDB);
        }
    }

    public void removeInstance(String id) {
        // The database is closed first so nothing writes to its files while they are deleted.
        closeInstance(id);

        FileUtils.deleteRecursive(FileUtils.getMediaDBDir(App.get(), id));
    }

    public void rescan(final String id) throws MediaDBException {
        MediaDB mediaDB = getInstanceInt(id);
        if (mediaDB == null) {
            return;
        }

        MediaDBLocal mediaDBLocal = new MediaDBLocal(mediaDB);
        mediaDBLocal.rescan();
    }

    /**
     * Silently does nothing for an id that is not open.
     */
    public void setMediaPath(String id, String mediaPath) {
        MediaDB mDB = getInstanceInt(id);
        if (mDB != null) {
            mDB.setMediaPath(mediaPath);
        }
    }

    public void syncDB(String id) {
        MediaDB mDB = getInstanceInt(id);
        if (mDB != null) {
            mDB.sync();
        }
    }
}
