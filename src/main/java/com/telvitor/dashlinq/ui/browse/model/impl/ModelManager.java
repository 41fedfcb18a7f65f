/*
 * Static helpers that turn the media database's categories, fetched through
 * StreamServiceConnection, into the IUICategory objects the browse screen shows, and that reorder,
 * filter and look up arrays of them. getCategories and getCategory both route each database
 * category through getUICategory, which picks a wrapper class from the category type and, for
 * other types, from the shape of its items. Playing Now is always built locally and never read
 * from the database, while Search is looked up under the GUI origin. The array helpers match
 * categories only by getType(), never by identity.
 */
package com.telvitor.dashlinq.ui.browse.model.impl;

import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.ui.browse.model.IBaseCategoryDataModel;
import com.telvitor.dashlinq.ui.browse.model.IUICategory;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.IMediaControl.MEDIA_CONTROL_ORIGIN;

import java.util.ArrayList;
import java.util.List;

public final class ModelManager {
    public static final String TAG = "ModelManager";

    private ModelManager() {
    }

    /**
     * Returns a new array without every category whose type equals the root's type, keeping the
     * order of the rest; a null root returns the same array instance unchanged.
     */
    public static IUICategory[] delete(IUICategory[] categories, IUICategory root) {
        if (root == null) {
            return categories;
        }
        List<IUICategory> items = new ArrayList<>();
        for (IUICategory category : categories) {
            if (category.getType() != root.getType()) {
                items.add(category);
            }
        }
        return items.toArray(new IUICategory[items.size()]);
    }

    /**
     * Holds whichever wrapper was built last, so the Search step can reuse the variable.
     */
    public static IUICategory[] getCategories() {
        IUICategory category = null;

        List<IUICategory> categories = new ArrayList<>();
        IMediaDB db = StreamServiceConnection.get().getMediaDB();
        Category[] dbCategories = db.getCategories();
        // Each database category is first rebuilt through getCategory by type, which gives Search
        // and Playing Now their own classes. If that lookup throws, the category already in hand
        // is wrapped directly, so a failed lookup does not drop it from the list.
        for (Category dbCategory : dbCategories) {
            try {
                category = getCategory(dbCategory.getType());
            } catch (IBaseCategoryDataModel.UICategoryException e) {
                category = getUICategory(dbCategory);
            }
            categories.add(category);
        }

        // PLAYING NOW
        categories.add(getUICategoryPlayingNow());

        // SEARCH
        try {
            // Search is only added when the database can resolve it for the GUI origin; on
            // MediaDBException the list is returned without it.
            Category dbCategory = db.getCategory(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, CATEGORY_TYPE.CATEGORY_TYPE_SEARCH);
            category = new UICategorySearch(dbCategory);
            categories.add(category);
        } catch (MediaDBException e) {
            // Can't create search category
        }

        return categories.toArray(new IUICategory[categories.size()]);
    }

    /**
     * One type per database category, in the same order as db.getCategories().
     */
    public static CATEGORY_TYPE[] getCategoriesType() {
        IMediaDB db = StreamServiceConnection.get().getMediaDB();
        Category[] categories = db.getCategories();

        CATEGORY_TYPE[] types = new CATEGORY_TYPE[categories.length];
        for (int i = 0; i < categories.length; i++) {
            types[i] = categories[i].getType();
        }

        return types;
    }

    /**
     * Search and Playing Now get their own classes first. If Search fails, category stays null and
     * the generic lookup below runs with the same type; if that also fails, the MediaDBException
     * becomes a UICategoryException naming the type. Playing Now never reaches the database.
     */
    public static IUICategory getCategory(CATEGORY_TYPE type) throws IBaseCategoryDataModel.UICategoryException {
        IUICategory category = null;
        IMediaDB db = StreamServiceConnection.get().getMediaDB();
        if (type == CATEGORY_TYPE.CATEGORY_TYPE_SEARCH) {
            try {
                Category dbCategory = db.getCategory(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, CATEGORY_TYPE.CATEGORY_TYPE_SEARCH);
                category = new UICategorySearch(dbCategory);
            } catch (MediaDBException e) {
                e.printStackTrace();
            }
        } else if (type == CATEGORY_TYPE.CATEGORY_TYPE_PLAYING_NOW) {
            category = getUICategoryPlayingNow();
        }
        if (category == null) {
            try {
                Category dbCategory = db.getCategory(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, type);
                category = getUICategory(dbCategory);
            } catch (MediaDBException e) {
                e.printStackTrace();
                throw new IBaseCategoryDataModel.UICategoryException(String.format("Category %s not found", type));
            }
        }
        return category;
    }

    /**
     * Returns the first position whose type matches, for example 1 for a Genres category in
     * [Artists, Genres, Albums]. It returns -1 when either argument is null or no type matches.
     */
    public static int getCategoryIndex(IUICategory[] categories, IUICategory category) {
        if (categories != null && category != null) {
            for (int i = 0; i < categories.length; i++) {
                if (category.getType() == categories[i].getType()) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Unwraps only UICategoryItem and UICategoryItemTrack; any other implementation, or null,
     * yields null.
     */
    public static CategoryItem getCategoryItem(IUICategoryItem UICategoryItem) {
        if (UICategoryItem instanceof UICategoryItem) {
            return ((UICategoryItem) UICategoryItem).getCategoryItem();
        } else if (UICategoryItem instanceof UICategoryItemTrack) {
            return ((UICategoryItemTrack) UICategoryItem).getCategoryItem();
        } else {
            return null;
        }
    }

    public static IUICategory getUICategory(Category category) {
        // UICategoryWrapperTracks for Songs and categories with 1 (All)
        switch (category.getType()) {
            // Songs and Folders are chosen here, before isUICategoryWrapperTracks runs, so its own
            // Songs check is not reached from this method.
            case CATEGORY_TYPE_SONGS:
                return new UICategorySongs(category);
            case CATEGORY_TYPE_FOLDERS:
                return new UICategoryFolders(category);
        }

        if (isUICategoryWrapperTracks(category)) {
            return new UICategoryWrapperTracks(category);
        }
        return new UICategory(category);
    }

    public static IUICategory getUICategoryPlayingNow() {
        return new UICategoryPlayingNow();
    }

    public static boolean isOfflineCategory(IMediaDB.CATEGORY_TYPE type) {
        return type == CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC
                || type == CATEGORY_TYPE.CATEGORY_TYPE_FOLLOWING
                || type == CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS
                || type == CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS
                || type == CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS
                || type == CATEGORY_TYPE.CATEGORY_TYPE_GENRES
                || type == CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS
                || type == CATEGORY_TYPE.CATEGORY_TYPE_SONGS
                || type == CATEGORY_TYPE.CATEGORY_TYPE_RECORDS
                || type == CATEGORY_TYPE.CATEGORY_TYPE_SEARCH
                || type == CATEGORY_TYPE.CATEGORY_TYPE_PLAYING_NOW;
    }

    /**
     * True for Songs, or for a category whose only item has the single extended title "all" (any
     * case) and links to exactly one category, of type Songs. Items are read with real-time
     * priority, and any MediaDBException counts as false.
     */
    public static boolean isUICategoryWrapperTracks(Category category) {
        if (category.getType() == CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
            return true;
        }
        try {
            int[] items = category.getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
            if (items.length == 1) {
                CategoryItem item = category.getItem(items[0]);
                String[] extTitles = item.getExtendedTitle();
                if (extTitles.length == 1 && extTitles[0].equalsIgnoreCase("all")) {
                    Category[] categories = item.getCategories();
                    if (categories.length == 1 && categories[0].getType() == CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
                        return true;
                    }
                }
            }
        } catch (MediaDBException e) {
        }
        return false;
    }

    /**
     * Moves each category of the root's type to the front and keeps the others in order, so [A, B,
     * C] with root B gives [B, A, C]. Several matches each go to index 0, which reverses their
     * order among themselves.
     */
    public static IUICategory[] makeFirst(IUICategory[] categories, IUICategory root) {
        if (root == null) {
            return categories;
        }
        List<IUICategory> items = new ArrayList<>();
        for (IUICategory category : categories) {
            if (category.getType() == root.getType()) {
                items.add(0, category);
            } else {
                items.add(category);
            }
        }
        return items.toArray(new IUICategory[items.size()]);
    }

    /**
     * Builds a fresh wrapper for the same type through getCategory instead of refreshing the given
     * object; null in gives null out.
     */
    public static IUICategory updateItem(IUICategory category) throws IBaseCategoryDataModel.UICategoryException {
        return category != null ? getCategory(category.getType()) : null;
    }
}
