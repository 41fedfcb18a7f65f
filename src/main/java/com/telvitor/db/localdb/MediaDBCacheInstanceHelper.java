/*
 * Keeps at most one open MediaDB per id, stored under that id's media-DB cache directory, and
 * hands out new MediaDBCache wrappers around it. Call openInstance before getInstance, because
 * getInstance throws when no database is registered for the id. closeInstance syncs, closes and
 * unregisters a database. removeInstance does the same and then deletes the directory.
 */
package com.telvitor.db.localdb;

import com.telvitor.dashlinq.App;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.IMediaDBCache;
import com.telvitor.db.MediaDBException;
import com.telvitor.utils.FileUtils;

import java.io.File;
import java.util.HashMap;

public class MediaDBCacheInstanceHelper {

    /**
     * Open databases keyed by id. The map is also the lock for open, get and close, so the
     * check-then-put in openInstance cannot register two databases for one id.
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

            // Each call builds a fresh MediaDBLocal wrapper, and every wrapper for the id shares
            // the one registered MediaDB.
            return new MediaDBLocal(mediaDB);
        }
    }

    public IMediaDBCache openInstance(final String id, final String mediaPath) throws MediaDBException {
        synchronized (mInstances) {
            MediaDB mediaDB = getInstanceInt(id);
            if (mediaDB == null) {
                File db = FileUtils.getMediaDBCacheDir(App.get(), id);

                mediaDB = new MediaDB(db.getAbsolutePath(), mediaPath);
                // A database that is not ready is never registered, so the next openInstance for
                // the same id starts again from scratch.
                if (!mediaDB.isReadyForOperation()) {
                    throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
                }
                mInstances.put(id, mediaDB);
            }

            // If the id was already open, mediaPath is ignored and the existing database is
            // wrapped.
            return new MediaDBCache(mediaDB);
        }
    }

    public void removeInstance(String id) {
        // The database is synced and closed before its files are deleted.
        closeInstance(id);
        FileUtils.deleteRecursive(FileUtils.getMediaDBCacheDir(App.get(), id));
    }

    public void rescan(final String id) throws MediaDBException {
        // An id that was never opened is a silent no-op, not an error.
        MediaDB mediaDB = getInstanceInt(id);
        if (mediaDB == null) {
            return;
        }

        MediaDBLocal mediaDBLocal = new MediaDBLocal(mediaDB);
        mediaDBLocal.rescan();
    }

    public void syncDB(String id) {
        MediaDB mDB = getInstanceInt(id);
        if (mDB != null) {
            mDB.sync();
        }
    }
}
