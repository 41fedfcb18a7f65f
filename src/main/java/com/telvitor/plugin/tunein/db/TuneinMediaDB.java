/*
 * Presents the plugin's media database to the host. It offers a fixed set of categories (stations,
 * favorites, recents, records), lookup by type with songs and playlists created on demand, and a
 * single song search category. Adding tracks always fails. The only context-menu action handled is
 * deleting a recorded track through this object's own RecordsManager. The Context argument is not
 * stored.
 */
package com.telvitor.plugin.tunein.db;

import android.content.Context;
import android.support.annotation.NonNull;

import com.telvitor.dashlinq.ui.model.MENU_ITEM;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.tunein.Paths;

import java.util.ArrayList;
import java.util.List;

public class TuneinMediaDB implements IMediaDB {

    private static final String TAG = TuneinMediaDB.class.getSimpleName();

    /**
     * Package-visible playlist identifiers, numbered 0 to 3.
     */
    static final int PLAYLIST_ONTHEGO = 0;

    static final int PLAYLIST_FAVORITES = 1;

    static final int PLAYLIST_RECENTS = 2;

    static final int PLAYLIST_RECORDS = 3;


    /**
     * Built from the constructor's Paths. It is a separate instance from the one TuneinCache
     * creates.
     */
    private final RecordsManager mRecordsManager;

    public TuneinMediaDB(@NonNull Context context, Paths paths) {
        mRecordsManager = new RecordsManager(paths);

        // Errors from the on-the-go setup are printed and swallowed, so construction still
        // succeeds.
        try {
            initOnTheGo();
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    private void initOnTheGo() throws MediaDBException {
    }

    public void close() {

    }

    public void onContextMenuItemClick(MENU_ITEM menuItem, CategoryItem category) {
        // Deletion needs all three conditions: a Track, one that reports isRecord, and the DELETE
        // menu item. Any other item or category is ignored.
        if (category instanceof Track && ((Track) category).isRecord() && menuItem == MENU_ITEM.DELETE) {
            mRecordsManager.delete(category.getID());
        }
    }

    @NonNull
    @Override
    public TrackCategoryItem addTrack(@NonNull String s, @NonNull String s1, @NonNull String s2,
                                      @NonNull String s3, @NonNull String s4, @NonNull String s5,
                                      int i, int i1, int i2, int i3) throws MediaDBException {
        // Always throws, whatever the arguments.
        throw new MediaDBException("Adding new stations is not supported");
    }

    @NonNull
    @Override
    public Category[] getCategories() {
        // Each call builds a new array of new category objects, so a caller can keep or change the
        // result without affecting later calls.
        Category[] categories = {
                new StationsCategory(),
                // Custom categories
                new InternalCategory(CATEGORY_TYPE.CATEGORY_TYPE_FAVORITES),
                new InternalCategory(CATEGORY_TYPE.CATEGORY_TYPE_RECENTS),
                new InternalCategory(CATEGORY_TYPE.CATEGORY_TYPE_RECORDS)
        };
        return categories;
    }

    @NonNull
    @Override
    public Category getCategory(@NonNull CATEGORY_TYPE categoryType) throws MediaDBException {
        // Lookup first scans the four fixed categories. SONGS and PLAYLISTS are not among them, so
        // they get a fresh InternalCategory. Any other unmatched type throws NOT_SUPPORTED.
        Category[] categories = getCategories();
        for (Category category : categories) {
            if (category.getType() == categoryType) {
                return category;
            }
        }
        if (categoryType == CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
            return new InternalCategory(CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
        } else if (categoryType == CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
            return new InternalCategory(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        } else {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED,
                    String.format("category <%s> does not supported into item %s", categoryType, this.toString()));
        }
    }

    @NonNull
    @Override
    public Category[] getSearchCategories() {
        return new Category[]{
                new SearchCategory(CATEGORY_TYPE.CATEGORY_TYPE_SONGS)
        };
    }

    public static List<MENU_ITEM> getItemsForType(CategoryItem categoryItem) {
        // Returns a new, empty, mutable list, so no item gets menu entries from here.
        return new ArrayList<MENU_ITEM>();
    }
}
