/*
 * Exposes a CacheStore through ICacheStorage. Reads look items up by ID as VideoItem or
 * PlaylistItem and report a miss as an invalid-ID MediaDBException. Adds pass straight to the
 * store and return the ID it assigns, or -1 when storing fails.
 */
package com.telvitor.plugin.youtube.storage;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.MediaDB.ICache;

final class CacheStorage implements ICacheStorage {
    private final CacheStore cacheStore;

    //==============================================================================================
    // Constructor
    //==============================================================================================

    CacheStorage(final ICache cacheHandler) {
        cacheStore = new CacheStore(cacheHandler);
    }

    //==============================================================================================
    // ICacheStorage
    //==============================================================================================

    @Override
    public TrackCategoryItem getTrackItem(final int id) {
        // The method declares no checked exception, so the invalid-ID MediaDBException is passed
        // through sneakyThrow and reaches callers unchanged, although the signature does not
        // declare it.
        try {
            final VideoItem item = cacheStore.getCachedItem(id, VideoItem.class);

            if (item == null) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
            }

            return item;
        } catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public CategoryItem getItem(final int id)
            throws MediaDBException {
        // A null from the store covers every lookup failure, not only an unknown ID, and all of
        // these are reported as an invalid ID.
        final PlaylistItem item = cacheStore.getCachedItem(id, PlaylistItem.class);

        if (item == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
        }

        return item;
    }

    @Override
    public int addTrackItem(final TrackCategoryItem item) {
        return cacheStore.storeItem(item);
    }

    @Override
    public int addItem(final CategoryItem item) {
        return cacheStore.storeItem(item);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // Because the cast to T is erased, the original throwable is thrown as it is. The
        // RuntimeException return type lets callers write "throw sneakyThrow(t)" so the compiler's
        // flow check passes.
        throw (T) thrown;
    }
}
