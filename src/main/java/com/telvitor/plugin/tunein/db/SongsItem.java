/*
 * Songs item that resolves a track id from either of two stores: ids marked as cache items are
 * read as cached Track objects, any other id comes from the media database. Listing returns all
 * database tracks, ignoring sort type, retrieve type, filter and priority.
 */
package com.telvitor.plugin.tunein.db;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;

final class SongsItem extends CategoryItem {
    SongsItem(int ID) {
        super(ID);
    }

    @NonNull
    @Override
    public String getTitle() {
        return "Songs";
    }

    @NonNull
    @Override
    public TrackCategoryItem getTrack(int ID) throws MediaDBException {
        // A cache id with no stored Track fails with INVALID_ID instead of falling back to the
        // database.
        if (CacheUtil.isCacheItem(ID)) {
            final Track track = CacheUtil.getItem(ID, Track.class);
            if (track == null) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
            }
            return track;
        }
        return MediaDbUtil.getTrack(ID);
    }

    @NonNull
    @Override
    public int[] getTracks(@Nullable IMediaDB.CATEGORY_SORT_TYPE categorySortType, @NonNull IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType, @Nullable IMediaDB.SearchFilter filter, @NonNull IMediaDB.OPERATION_PRIORITY operationPriority) throws MediaDBException {
        return MediaDbUtil.getTracks();
    }

    @Override
    @NonNull
    public IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS;
    }
}
