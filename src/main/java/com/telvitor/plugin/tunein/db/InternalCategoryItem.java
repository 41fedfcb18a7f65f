/*
 * Represents the four built-in lists by id: 0 on-the-go, 1 favorites, 2 recents and 3 records.
 * getTracks fetches each list's ids from MediaDbUtil, and getTrack resolves an id. For lists 1 to
 * 3, getTrack rewrites the album text with a formatted date, and for lists 2 and 3 it also clears
 * the artist. The stored category type, set by InternalCategory, is what getType returns and
 * decides the extended title, while the item type is always PLAYLIST.
 */
package com.telvitor.plugin.tunein.db;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvitor.dashlinq.R;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.tunein.Plugin;

import java.text.SimpleDateFormat;
import java.util.Date;

final class InternalCategoryItem extends CategoryItem {

    /**
     * Category this item is shown under, returned by getType; it can differ from PLAYLISTS.
     */
    private IMediaDB.CATEGORY_TYPE mCategoryType;

    /*package*/ InternalCategoryItem(int id) {
        // Items in the playlists category use their id directly as the list id.
        this(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, id);
    }

    /*package*/ InternalCategoryItem(IMediaDB.CATEGORY_TYPE type, int id) {
        super(IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PLAYLIST, id);
        mCategoryType = type;
    }

    @NonNull
    @Override
    public int[] getTracks(@Nullable IMediaDB.CATEGORY_SORT_TYPE category_sort_type, @NonNull IMediaDB.CATEGORY_RETRIEVE_TYPE category_retrieve_type, @Nullable IMediaDB.SearchFilter filter, @NonNull IMediaDB.OPERATION_PRIORITY operation_priority) throws MediaDBException {
        try {
            // During migration every list reads as empty; an uninitialized plugin is treated as
            // not migrating.
            if (Plugin.getInstance().isMigrating()) {
                return new int[0];
            }
        } catch (IPlugin.NotInitializedException e) {
            // Do nothing
        }
        switch (getID()) {
            case 0:
                return MediaDbUtil.getOnTheGo();
            case 1:
                return MediaDbUtil.getFavorites();
            case 2:
                return MediaDbUtil.getRecents();
            case 3:
                return MediaDbUtil.getRecords();
        }
        // Ids outside 0 to 3 defer to the base class.
        return super.getTracks(category_sort_type, category_retrieve_type, filter, operation_priority);
    }

    @Override
    @NonNull
    public TrackCategoryItem getTrack(int id) throws MediaDBException {
        if (getID() == 0) {
            // Only on-the-go can hold cache ids, which are resolved as cached Tracks such as those
            // stored by CacheElementUtil; a missing cached Track raises INVALID_ID rather than
            // returning null.
            if (CacheUtil.isCacheItem(id)) {
                Track item = CacheUtil.getItem(id, Track.class);
                if (item == null) {
                    throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
                }
                return item;
            } else {
                return MediaDbUtil.getTrack(id);
            }
        }

        if (getID() == 1) {
            TrackCategoryItem item = MediaDbUtil.getTrack(id);
            Date date = new Date();
            // Favorites show when they were added: the creation date in milliseconds, formatted
            // with the local pattern after the added-on prefix string.
            date.setTime(item.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE));
            // A new SimpleDateFormat is built on each call, so no formatter instance is shared
            // between threads.
            item.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM, TuneinUtils.getString(R.string.tunein_favorites_added_on) + new SimpleDateFormat(TuneinUtils.getLocalFormat()).format(date));
            return item;
        }

        if (getID() == 2) {
            TrackCategoryItem item = MediaDbUtil.getTrack(id);
            Date date = new Date();
            // Recents show the last-listened time with its own prefix, and the artist is blanked.
            date.setTime(item.getLastTimeListened());
            item.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM, TuneinUtils.getString(R.string.tunein_recents_last_listened) + new SimpleDateFormat(TuneinUtils.getLocalFormat()).format(date));
            item.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST, "");
            return item;
        }

        if (getID() == 3) {
            TrackCategoryItem item = MediaDbUtil.getTrack(id);
            Date date = new Date();
            date.setTime(item.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE));
            // Records show the bare creation date with no prefix, and the artist is blanked.
            item.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM, new SimpleDateFormat(TuneinUtils.getLocalFormat()).format(date));
            item.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST, "");
            return item;
        }

        // Any list id other than 0 to 3 cannot resolve tracks.
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID, Integer.toString(id));
    }

    @Override
    public void setTracks(@Nullable int[] track_ids) throws MediaDBException {
        // Only on-the-go is writable; setting tracks on the other lists has no effect.
        if (getID() == 0) {
            MediaDbUtil.setOnTheGo(track_ids);
        }
    }

    @Override
    @NonNull
    public String getTitle() {
        switch (getID()) {
            case 0:
                // Only on-the-go has a literal title; the other lists reuse their category titles.
                return "On The Go";

            case 1:
                return Category.getTitle(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FAVORITES);

            case 2:
                return Category.getTitle(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECENTS);

            case 3:
                return Category.getTitle(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECORDS);
        }
        return super.getTitle();
    }

    @Override
    @NonNull
    public Category[] getCategories() throws MediaDBException {
        // Every item exposes a single songs sub-category, whose getItem always yields SongsItem 0.
        return
                new Category[]
                        {
                                new InternalCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS)
                        };
    }

    @Override
    @NonNull
    public String[] getExtendedTitle() throws MediaDBException {
        // Favorites, recents and records items get the single extended title all; playlist-typed
        // items use the base class title.
        return getType() != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS
                ?
                new String[]
                        {
                                "all",
                        }
                :
                super.getExtendedTitle();
    }

    @NonNull
    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return mCategoryType;
    }

}
