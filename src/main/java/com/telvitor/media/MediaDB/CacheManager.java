/*
 * Process-wide singleton that opens one cache per path. open gets an index instance for the path
 * from the helper, ensures the directory media-db-cache/path under the app directory exists, and
 * wraps both in a Cache. close syncs that path's index and then closes it. remove delegates only
 * to the helper and does not touch the directory.
 */
package com.telvitor.media.MediaDB;

import com.telvitor.dashlinq.App;
import com.telvitor.db.IMediaDBCache;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.localdb.MediaDBCacheInstanceHelper;
import com.telvitor.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;

public class CacheManager {

    private static CacheManager sInstance = null;
    private MediaDBCacheInstanceHelper mMediaDBCacheInstanceHelper = new MediaDBCacheInstanceHelper();

    /**
     * Synchronized lazy creation, so concurrent first calls share one instance.
     */
    public static synchronized CacheManager getInstance() {
        if (sInstance == null) {
            sInstance = new CacheManager();
        }

        return sInstance;
    }

    public void close(String path) {
        mMediaDBCacheInstanceHelper.syncDB(path);
        mMediaDBCacheInstanceHelper.closeInstance(path);
    }

    public ICache open(String path) throws MediaDBException {
        IMediaDBCache mediaDBCache = mMediaDBCacheInstanceHelper.openInstance(path,
                "windows-1251");

        File cacheDirectory = new File(FileUtils.getAppDirectory(App.get()), "media-db-cache");
        File dbCacheDirectory = new File(cacheDirectory, path);

        try {
            FileUtils.createFolderIfNotExists(dbCacheDirectory);
        } catch (FileNotFoundException e) {
            // A folder that cannot be created is reported as NOT_FOUND, not as a write error.
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_FOUND);
        }

        return new Cache(mediaDBCache, dbCacheDirectory);
    }

    public void remove(String path) {
        mMediaDBCacheInstanceHelper.removeInstance(path);
    }
}
