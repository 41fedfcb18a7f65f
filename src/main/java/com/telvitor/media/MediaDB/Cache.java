/*
 * Stores arbitrary objects as JSON files in one directory, keeping their metadata (key, type,
 * parent) in an IMediaDBCache index that hands out integer ids. Registering an item takes two
 * calls with the same key: addInfo creates the index entry and addItem writes the file. The index
 * and the file are linked only through the key, which getFile turns into a filename. Lookups by id
 * go through the index to find the key, then read the file. Lookups by key binary-search the
 * index's id list.
 */
package com.telvitor.media.MediaDB;

import com.google.gson.Gson;
import com.telvitor.db.IMediaDBCache;
import com.telvitor.db.MediaDBException;
import com.telvitor.utils.Base64Coder;
import com.telvitor.utils.HashingUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

class Cache implements ICache {

    /**
     * Index holding item metadata and ids; the object bodies live only in files under mDirectory.
     */
    private final IMediaDBCache mMediaDBCache;
    private final File mDirectory;
    private final Gson mGson;

    public Cache(IMediaDBCache mediaDBCache, File directory) {
        mMediaDBCache = mediaDBCache;
        mDirectory = directory;
        mGson = new Gson();
    }

    /**
     * Mutates and returns the same object, filling in the file's modification time in
     * milliseconds, which File.lastModified gives as 0 when the file is absent.
     */
    private CacheItemInfo appendLastModified(CacheItemInfo info) {
        info.lastModified = getFile(info.key).lastModified();
        return info;
    }

    private File getFile(String key) {
        return new File(mDirectory, getFilename(key));
    }

    /**
     * The filename comes from HashingUtil.sha1 of the key. If hashing throws,
     * Base64Coder.encodeString of the key is used instead.
     */
    private static String getFilename(String key) {
        try {
            return HashingUtil.sha1(key);
        } catch (Exception ex) {
            return Base64Coder.encodeString(key);
        }
    }

    /**
     * Reads the whole file, appending a newline after each line, and deserialises it with Gson
     * into cls. Any failure, including a parse error, is rethrown as a MediaDBException carrying
     * the cause's message.
     */
    private <T> T read(String key, Class<T> cls) throws MediaDBException {
        BufferedReader reader = null;
        try {
            File file = getFile(key);

            if (!file.exists()) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_FOUND);
            }

            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line = reader.readLine();
            StringBuilder buffer = new StringBuilder();
            while (line != null) {
                buffer.append(line).append("\n");
                line = reader.readLine();
            }
            String jsonString = buffer.toString();

            // Gson gives null for empty input, so an empty file is reported as a read error rather
            // than returned as null.
            T object = mGson.fromJson(jsonString, cls);
            if (object != null) {
                return object;
            } else {
                throw new MediaDBException("Can't read from disk: ");
            }
        } catch (Exception ex) {
            throw new MediaDBException("Can't read from disk: " + ex.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Overwrites any existing file for the key and leaves the index untouched. FileWriter and the
     * reader in read both use the platform default charset, so they match on one device.
     */
    private void save(Object object, String key) throws MediaDBException {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(getFile(key)));
            writer.write(mGson.toJson(object));
        } catch (Exception ex) {
            throw new MediaDBException("Can't write on disk: " + ex.getMessage());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only creates the index entry and returns its id; no file is written until addItem is called
     * with the same key.
     */
    @Override
    public int addInfo(String key, int type, int parent, int parentType) {
        return mMediaDBCache.addCacheItem(key, type, parent, parentType);
    }

    @Override
    public void addItem(String key, Object object) throws MediaDBException {
        save(object, key);
    }

    @Override
    public CacheItemInfo getInfo(int itemId) {
        CacheItemInfo info = mMediaDBCache.getCacheItem(itemId);
        return appendLastModified(info);
    }

    @Override
    public <T> T getItem(String key, Class<T> cls) throws MediaDBException {
        return read(key, cls);
    }

    @Override
    public int[] getItems() {
        return mMediaDBCache.getCacheItems();
    }

    /**
     * The info is fetched before the index entry is removed, because its key is needed afterwards
     * to find and delete the file.
     */
    @Override
    public void remove(int itemId) {
        CacheItemInfo info = getInfo(itemId);
        mMediaDBCache.removeCacheItem(itemId);
        getFile(info.key).delete();
    }

    /**
     * Binary search works only if getItems returns ids ordered so that their keys ascend by
     * String.compareTo. Each probe loads one entry from the index. For example, with keys
     * "a","c","e" and key "c": low=0, high=2, mid=1, a match on the first probe.
     */
    @Override
    public CacheItemInfo getInfo(String key) throws MediaDBException {
        int[] ids = getItems();

        int low = 0;
        int high = ids.length - 1;

        while (low <= high) {
            // Written as low + half the span so that low + high cannot overflow int.
            int mid = low + ((high - low) / 2);
            CacheItemInfo info = getInfo(ids[mid]);

            int cmp = key.compareTo(info.key);

            if (cmp < 0) high = mid - 1;
            else if (cmp > 0) low = mid + 1;
            else return appendLastModified(info);
        }

        // Reached when the range empties, including when the index has no items (high starts at
        // -1).
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_FOUND);
    }

    /**
     * Resolves the key through the index, then reads the file for that key.
     */
    @Override
    public <T> T getItem(int itemId, Class<T> cls) throws MediaDBException {
        CacheItemInfo info = getInfo(itemId);
        return read(info.key, cls);
    }
}
