/*
 * Songs category item that serves both cached web-radio tracks and library tracks: getTrack
 * chooses the source by the kind of id, and getTracks lists only library song ids whatever
 * arguments it is given.
 */
package com.telvitor.plugin.tunein.category;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_SORT_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.IMediaDB.OPERATION_PRIORITY;
import com.telvitor.db.IMediaDB.SearchFilter;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;

import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS;
import static com.telvitor.db.MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID;

final class SongsItem extends CategoryItem {
    SongsItem(int parentId) {
        super(parentId);
    }

    @Override
    public TrackCategoryItem getTrack(int trackId) {
        try {
            // Ids for which CacheUtil.isCacheId holds come from the cache, and the Track is
            // returned as is. A missing entry throws INVALID_ID unchecked.
            if (CacheUtil.isCacheId(trackId)) {
                final Track track = CacheUtil.getItemById(trackId, Track.class);
                if (track == null) {
                    throw new MediaDBException(MEDIADB_EXCEPTION_INVALID_ID);
                }
                return track;
            }
            // All other ids go to the library and are wrapped by MediaDbUtil.getTrackItem.
            return MediaDbUtil.getTrackItem(trackId);
        } catch (MediaDBException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public int[] getTracks(CATEGORY_SORT_TYPE sort_type, CATEGORY_RETRIEVE_TYPE listType, SearchFilter searchFilter, OPERATION_PRIORITY priority) {
        // Sort type, list type, filter and priority are all ignored; failures reach the caller
        // unchecked.
        return MediaDbUtil.getAllSongIds();
    }

    @Override
    public CATEGORY_TYPE getType() {
        return CATEGORY_TYPE_SONGS;
    }

    @Override
    public String getTitle() {
        return "Songs";
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original exception is thrown and the method never returns.
        throw (T) thrown;
    }
}
