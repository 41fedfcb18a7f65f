/*
 * Fixed in-plugin categories served by InternalCategoryItem and SongsItem instead of directory
 * data. getItems reports constant ids for each category type, and getItem maps an id back to its
 * item. While the plugin is migrating, getItems returns no ids. Removing items has no effect.
 */
package com.telvitor.plugin.tunein.category;

import android.support.annotation.NonNull;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.tunein.Plugin;

final class InternalCategory extends BaseCategory {

    /*package*/ InternalCategory(IMediaDB.CATEGORY_TYPE type) {
        super(type);
    }

    @Override
    @NonNull
    public int[] getItems(IMediaDB.OPERATION_PRIORITY operation_priority) throws MediaDBException {
        try {
            // An uninitialized plugin is treated as not migrating, so the fixed ids are still
            // returned.
            if (Plugin.getInstance().isMigrating()) {
                return new int[0];
            }
        } catch (IPlugin.NotInitializedException e) {
            // Do nothing
        }
        switch (getType()) {
            case CATEGORY_TYPE_PLAYLISTS:
                // InternalCategoryItem switches on ids 0 to 3 to serve the on-the-go, favorites,
                // recents and records lists.
                return new int[]
                        {
                                0,
                                1,
                                2,
                                3,
                        };

            case CATEGORY_TYPE_RECORDS:
            // Each of these lists one item with id 0; getItem ignores that id and substitutes the
            // matching list id.
            case CATEGORY_TYPE_RECENTS:
            case CATEGORY_TYPE_FAVORITES:
                return new int[]
                        {
                                0
                        };
            case CATEGORY_TYPE_SONGS:
                return new int[]
                        {
                                0,
                        };

            default:
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }
    }

    @NonNull
    @Override
    public CategoryItem getItem(int id) throws MediaDBException {
        // Out-of-range playlist ids such as 5 skip this branch and reach the exception at the end.
        if (getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS && id >= 0 && id <= 3) {
            return new InternalCategoryItem(id);
        }
        // Any requested id maps to the single SongsItem 0.
        if (getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
            return new SongsItem(0);
        }
        // Example: favorites getItems gives 0, and getItem(0) returns item 1 typed as favorites,
        // whose tracks come from the favorites list; recents and records map to 2 and 3 in the
        // same way.
        if (getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FAVORITES) {
            return new InternalCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FAVORITES, 1);
        }
        if (getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECENTS) {
            return new InternalCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECENTS, 2);
        }
        if (getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECORDS) {
            return new InternalCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECORDS, 3);
        }
        throw new MediaDBException("No item " + id + " for category " + getType().toString());
    }

    @Override
    public void removeItem(int id) throws MediaDBException {
        // No-op
    }
}
