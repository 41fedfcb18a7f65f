/*
 * Browse-screen view of one database Category, holding the item ids it lists and building a typed
 * item wrapper for each id on request. loadData and loadMoreData fetch ids asynchronously on the
 * background executor into mItems and report back through the callback on the UI executor.
 * getCategoryItem and getCategoryItemsCount also work before any load: they fall back to
 * mItemsTemp, a synchronous real-time fetch that each load discards. getItem and getCount read
 * only mItems, so before a successful load they throw or report zero.
 */
package com.telvitor.dashlinq.ui.browse.model.impl;

import com.telvitor.dashlinq.async.Callback;
import com.telvitor.dashlinq.async.OnCompleteRunnable;
import com.telvitor.dashlinq.async.OnErrorRunnable;
import com.telvitor.dashlinq.async.OnResultRunnable;
import com.telvitor.dashlinq.async.threadpool.DefaultExecutorSupplier;
import com.telvitor.dashlinq.ui.browse.model.IBaseCategoryDataModel;
import com.telvitor.dashlinq.ui.browse.model.IUICategory;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.db.Category;
import com.telvitor.db.Category.DISPLAY_TYPE;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.MediaPath;
import com.telvitor.utils.ArrayUtils;

class UICategory implements IUICategory {

    protected final Category mCategory;
    /**
     * Ids from the last async load, extended by loadMoreData; null before loading or after a
     * failed loadData.
     */
    protected int[] mItems;
    /**
     * Ids fetched with real-time priority when mItems is still null; cleared by cleanTempData at
     * the start of each load.
     */
    int[] mItemsTemp;

    UICategory(Category category) {
        mCategory = category;
    }

    static void executeBG(final Runnable runnable) {
        DefaultExecutorSupplier.getInstance().executeBG(runnable);
    }

    static void executeUI(Runnable runnable) {
        DefaultExecutorSupplier.getInstance().executeUI(runnable);
    }

    private int[] getSubItems() throws MediaDBException {
        // A non-null mItems wins even when empty, so the temporary fetch only happens before the
        // first successful load.
        int[] items = mItems != null ? mItems : mItemsTemp;
        if (items == null) {
            items = mItemsTemp = mCategory.getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        }
        return items;
    }

    /**
     * The category type, not the item, decides which wrapper is built. Types without a case, such
     * as Songs, get the plain UICategoryItem.
     */
    private IUICategoryItem getSubItem(final CategoryItem item) {
        final CATEGORY_TYPE type = mCategory.getType();
        switch (type) {
            case CATEGORY_TYPE_CHARTS:
            case CATEGORY_TYPE_PLAYLISTS:
            case CATEGORY_TYPE_FOLLOWING:
                return new UICategoryItemPlaylist(this, null, item);
            case CATEGORY_TYPE_YOUR_MUSIC:
                return new UICategoryItemYourMusic(this, null, item);
            case CATEGORY_TYPE_ARTISTS:
                return new UICategoryItemArtist(this, null, item);
            case CATEGORY_TYPE_GENRES:
            case CATEGORY_TYPE_GENRES_STATION:
                return new UICategoryItemGenres(this, null, item);
            case CATEGORY_TYPE_DECADES:
                return new UICategoryItemDecades(this, null, item);
            case CATEGORY_TYPE_MOODS_AND_ACTIVITIES:
                return new UICategoryItemMoodsAndActivities(this, null, item);
            case CATEGORY_TYPE_GENRES_AND_MOODS:
                return new UICategoryItemGenresAndMoods(this, null, item);
            case CATEGORY_TYPE_PODCASTS:
                return new UICategoryItemPodcasts(this, null, item);
            case CATEGORY_TYPE_STATIONS:
                return new UICategoryItemFolder(this, null, item);
            default:
                return new UICategoryItem(this, null, item);
        }
    }

    protected void cleanTempData() {
        mItemsTemp = null;
    }

    @Override
    public IUICategoryItem getCategoryItem(int index) throws MediaDBException {
        final int[] items = getSubItems();
        // Bounds are checked against the same id array that is indexed below, whether it came from
        // mItems or mItemsTemp.
        if (index < 0 || index >= items.length) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
        }
        return getSubItem(mCategory.getItem(items[index]));
    }

    @Override
    public int getCategoryItemsCount() throws MediaDBException {
        return getSubItems().length;
    }

    @Override
    public int getCount() {
        final int[] items = mItems;
        return items != null ? items.length : 0;
    }

    /**
     * Renders the item count in parentheses, for example "(12)" for twelve ids. A database error
     * shows "(0)", and calling this may trigger the synchronous fetch in getSubItems.
     */
    protected String getDescription() {
        int count = 0;
        try {
            count = getCategoryItemsCount();
        } catch (MediaDBException localException) {
            // Ignore
        }
        return "(" + count + ')';
    }

    @Override
    public DISPLAY_TYPE getDisplayType() {
        return mCategory.getDisplayType();
    }

    @Override
    public int getIconRes() {
        return mCategory.getIconRes();
    }

    @Override
    public IUICategoryItem getItem(final int i) throws IBaseCategoryDataModel.UICategoryException {
        final int[] items = mItems;
        // Only loaded ids are valid here; a null mItems or an index outside 0..length-1 throws
        // without touching the database.
        if (items == null || (i < 0 || i >= items.length)) {
            throw new IBaseCategoryDataModel.UICategoryException();
        }
        try {
            return getSubItem(mCategory.getItem(items[i]));
        } catch (MediaDBException e) {
            e.printStackTrace();
            throw new IBaseCategoryDataModel.UICategoryException();
        }
    }

    @Override
    public MediaPath getMediaPath() {
        return new MediaPath(getType());
    }

    @Override
    public String getProperty(final CATEGORY_ITEM_PROPERTY property) {
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_EXTENDED_DESCRIPTION:
                return null;
            case CATEGORY_ITEM_PROPERTY_TITLE:
                return mCategory.getTitle();
            case CATEGORY_ITEM_PROPERTY_DESCRIPTION:
                return getDescription();
            default:
                // Any property without a case returns this marker string rather than null.
                return "!!ERROR!!";
        }
    }

    @Override
    public CATEGORY_TYPE getType() {
        return mCategory.getType();
    }

    @Override
    public void loadData(final Callback callback) {
        cleanTempData();
        executeBG(new Runnable() {
            @Override
            public void run() {
                try {
                    // Replaces the whole id list; on failure it is set to null, so getItem throws
                    // and getCount reports zero until a later load succeeds.
                    mItems = mCategory.getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
                    executeUI(new OnResultRunnable(callback));
                } catch (MediaDBException e) {
                    mItems = null;
                    executeUI(new OnErrorRunnable(callback, e));
                }
            }
        });
    }

    @Override
    public void loadMoreData(final Callback callback) {
        cleanTempData();
        executeBG(new Runnable() {
            @Override
            public void run() {
                try {
                    int[] moreItems = mCategory.getMoreItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
                    if (moreItems.length > 0) {
                        // New ids are appended to the current list through ArrayUtils.add. An
                        // empty page instead reports completion, which signals that there is
                        // nothing more to load.
                        mItems = ArrayUtils.add(mItems, moreItems);
                        executeUI(new OnResultRunnable(callback));
                    } else {
                        executeUI(new OnCompleteRunnable(callback));
                    }

                } catch (MediaDBException e) {
                    // A category that cannot page is treated as complete rather than failed. Any
                    // other error reports through the callback and leaves mItems as it was.
                    if (e.getType() == MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED) {
                        executeUI(new OnCompleteRunnable(callback));
                    } else {
                        executeUI(new OnErrorRunnable(callback, e));
                    }
                }
            }
        });
    }
}
