/*
 * Holds the outcome of a search as a map from result category type to the matching item ids, over
 * a search category from the database. Results arrive only through setSearchResult and are cleared
 * by onReset. loadData and loadMoreData just report an error. Callers ask first for the result
 * types present, then for the ids or the count of each type. They can also get a UI wrapper for
 * the search category's item of a given type, chosen by type.
 */
package com.telvitor.dashlinq.ui.browse.model.impl;

import com.telvitor.dashlinq.async.Callback;
import com.telvitor.dashlinq.async.OnCompleteRunnable;
import com.telvitor.dashlinq.async.OnErrorRunnable;
import com.telvitor.dashlinq.async.threadpool.DefaultExecutorSupplier;
import com.telvitor.dashlinq.ui.browse.model.IBaseCategoryDataModel;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.ui.browse.model.IUISearchCategory;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.MediaPath;
import com.telvitor.utils.Logger;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Search Category
 */
class UICategorySearch implements IUISearchCategory {

    /**
     * Log tag used when building a result item fails.
     */
    private static final String TAG = "UICategorySearch";

    /**
     * Source of the per-type items wrapped by getCategoryItem(type).
     */
    private final Category mSearchCategory;
    /**
     * Synchronized so that the result setter and readers on other threads do not see the map
     * mid-update. The LinkedHashMap keeps the order in which result types were inserted, and
     * getSearchCategoriesType reports them in that order.
     */
    private final Map<IMediaDB.CATEGORY_TYPE, int[]> mSubItems;

    UICategorySearch(Category searchCategory) {
        mSearchCategory = searchCategory;
        mSubItems = Collections.synchronizedMap(new LinkedHashMap<IMediaDB.CATEGORY_TYPE, int[]>());
    }

    private static void executeUI(Runnable runnable) {
        DefaultExecutorSupplier.getInstance().executeUI(runnable);
    }

    private IUICategoryItem getSubItem(IMediaDB.CATEGORY_TYPE type, CategoryItem item) {
        // Each type maps to one wrapper class, created with this search as parent and no root.
        // Several types share a wrapper: playlists and charts use the playlist one, and genres and
        // genre stations use the genre one. Any type not listed gets the plain item wrapper.
        switch (type) {

            case CATEGORY_TYPE_ARTISTS:
                return new UICategoryItemArtist(this, null, item);
            case CATEGORY_TYPE_PLAYLISTS:
            case CATEGORY_TYPE_CHARTS:
                return new UICategoryItemPlaylist(this, null, item);
            case CATEGORY_TYPE_GENRES_AND_MOODS:
                return new UICategoryItemGenresAndMoods(this, null, item);
            case CATEGORY_TYPE_GENRES:
            case CATEGORY_TYPE_GENRES_STATION:
                return new UICategoryItemGenres(this, null, item);
            case CATEGORY_TYPE_MOODS_AND_ACTIVITIES:
                return new UICategoryItemMoodsAndActivities(this, null, item);
            case CATEGORY_TYPE_DECADES:
                return new UICategoryItemDecades(this, null, item);
            case CATEGORY_TYPE_YOUR_MUSIC:
                return new UICategoryItemYourMusic(this, null, item);
            case CATEGORY_TYPE_STATIONS:
                return new UICategoryItemFolder(this, null, item);
            default:
                return new UICategoryItem(this, null, item);
        }
    }

    private IUICategoryItem getUICategoryItem(IMediaDB.CATEGORY_TYPE type, int categoryType, int id, int count) throws IBaseCategoryDataModel.UICategoryException {
        try {
            // Reads the search category's item at the given index and wraps it according to type.
            return getSubItem(type, mSearchCategory.getItem(categoryType));
        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
            throw new IBaseCategoryDataModel.UICategoryException();
        }
    }

    @Override
    public IUICategoryItem getCategoryItem(int id) throws MediaDBException {
        // Search results are reached by type, not by index, so the index-based lookups on this
        // class always fail.
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public IUICategoryItem getCategoryItem(IMediaDB.CATEGORY_TYPE type) throws IBaseCategoryDataModel.UICategoryException {
        try {
            // The enum's value is used as the index into the search category, so each type maps to
            // one fixed item of it. A database failure is printed and rethrown as the UI
            // exception.
            return getSubItem(type, mSearchCategory.getItem(type.getValue()));
        } catch (MediaDBException e) {
            e.printStackTrace();
            throw new IBaseCategoryDataModel.UICategoryException();
        }
    }

    @Override
    public int getCategoryItemsCount() throws MediaDBException {
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public int getCategoryItemsCount(IMediaDB.CATEGORY_TYPE type) {
        // A type missing from the current results counts as 0 instead of raising an error.
        int[] ids = mSubItems.get(type);
        return ids != null ? ids.length : 0;
    }

    @Override
    public int[] getCategoryItemsIDs(IMediaDB.CATEGORY_TYPE type) {
        int[] items = mSubItems.get(type);
        // Gives an empty array for an absent type, so callers can iterate without a null check.
        if (items == null)
            items = new int[0];
        return items;
    }

    @Override
    public int getCount() {
        // Counts result types, not result items. For example, results for artists and playlists
        // give 2 however many ids each holds.
        return mSubItems.size();
    }

    @Override
    public Category.DISPLAY_TYPE getDisplayType() {
        return Category.DISPLAY_TYPE.DISPLAY_TYPE_LIST;
    }

    @Override
    public int getIconRes() {
        return Category.getIconRes(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SEARCH);
    }

    @Override
    public IUICategoryItem getItem(int id) throws IBaseCategoryDataModel.UICategoryException {
        throw new IBaseCategoryDataModel.UICategoryException();
    }

    @Override
    public MediaPath getMediaPath() {
        return new MediaPath(getType());
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        // Title comes from the search category type, and both description kinds yield null. Any
        // other property returns the literal "!!ERROR!!".
        String value = null;
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_TITLE:
                value = Category.getTitle(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SEARCH);
                break;
            case CATEGORY_ITEM_PROPERTY_EXTENDED_DESCRIPTION:
            case CATEGORY_ITEM_PROPERTY_DESCRIPTION:
                break;
            default:
                value = "!!ERROR!!";
        }
        return value;
    }

    @Override
    public IMediaDB.CATEGORY_TYPE[] getSearchCategoriesType() {
        Set<IMediaDB.CATEGORY_TYPE> searchCategories = mSubItems.keySet();
        // Copies the keys into a new array in map order, so later changes to the results do not
        // alter an array already returned.
        return searchCategories.toArray(new IMediaDB.CATEGORY_TYPE[searchCategories.size()]);
    }

    @Override
    public Category getSearchCategory() {
        return mSearchCategory;
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SEARCH;
    }

    @Override
    public void loadData(Callback callback) {
        // Loading does not apply here, since data arrives only through setSearchResult, so the
        // callback always gets an error.
        executeUI(new OnErrorRunnable(callback, new Exception("Not Support")));
    }

    @Override
    public void loadMoreData(Callback callback) {
        executeUI(new OnErrorRunnable(callback, new Exception("Not Support")));
    }

    @Override
    public void onReset(Callback callback) {
        mSubItems.clear();
        // The callback is optional here. The map is cleared either way.
        if (callback != null)
            executeUI(new OnCompleteRunnable(callback));
    }

    @Override
    public void setSearchResult(Map<IMediaDB.CATEGORY_TYPE, int[]> result, Callback callback) {
        // Replaces rather than merges: types absent from the new result disappear. Completion is
        // then posted to the UI thread.
        mSubItems.clear();
        mSubItems.putAll(result);
        executeUI(new OnCompleteRunnable(callback));
    }

}
