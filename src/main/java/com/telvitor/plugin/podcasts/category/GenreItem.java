/*
 * Represents a parent genre with subgenre children, wrapping each given Genre in a SubGenreItem in
 * array order. getCategoryItem finds children by a linear id scan, and getCategoryItems lists them
 * in the same order. Both queries ignore their type, sort, filter and priority arguments.
 */
package com.telvitor.plugin.podcasts.category;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;

import java.util.ArrayList;
import java.util.List;

class GenreItem extends BaseGenre {

    private final List<SubGenreItem> mItems = new ArrayList<>();
    private final String mTitle;

    GenreItem(int genreId, String title, Genre[] genres) {
        super(genreId);
        mTitle = title;

        for (Genre genre : genres) {
            mItems.add(new SubGenreItem(genre));
        }

        // Precondition: genres must be non-empty, or get(0) throws IndexOutOfBoundsException;
        // BrowseCategory passes the parent genre first, so that child is the one relabelled.
        mItems.get(0).setTitle("Top podcasts");
    }

    @Override
    public Category[] getCategories() {
        // Returns a freshly built BrowseCategory on every call, so each call reallocates the full
        // genre map.
        return new Category[]{new BrowseCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PODCASTS)};
    }

    @Override
    public CategoryItem getCategoryItem(IMediaDB.CATEGORY_TYPE type, int id) throws MediaDBException {
        // Linear scan in which the first match wins; an unknown id throws, unlike
        // BrowseCategory.getItem, which returns null.
        for (SubGenreItem subGenreItem : mItems) {
            if (subGenreItem.getID() == id) {
                return subGenreItem;
            }
        }

        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
    }

    @Override
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE type, IMediaDB.CATEGORY_SORT_TYPE sort, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieve, IMediaDB.SearchFilter filter, IMediaDB.OPERATION_PRIORITY priority) {
        // The result has one id per child in constructor order, so ARTS yields seven ids starting
        // with 1301.
        final int[] results = new int[mItems.size()];

        for (int i = 0; i < mItems.size(); i++) {
            results[i] = mItems.get(i).getID();
        }

        return results;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PODCASTS;
    }
}
