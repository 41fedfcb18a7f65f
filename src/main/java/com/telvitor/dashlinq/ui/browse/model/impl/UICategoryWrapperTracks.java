/*
 * Shows a database category as a flat list of leaf tracks, using the category's first item as the
 * track source. Track ids come from three places in turn: the array filled by loadData in the
 * background, a temporary array filled on demand by getCategoryItem, or a direct count query. Rows
 * are built lazily as track wrappers. A failure to get the source item is kept and later handed to
 * loadData's callback.
 */
package com.telvitor.dashlinq.ui.browse.model.impl;

import com.telvitor.dashlinq.async.Callback;
import com.telvitor.dashlinq.async.OnErrorRunnable;
import com.telvitor.dashlinq.async.OnResultRunnable;
import com.telvitor.dashlinq.ui.browse.model.IBaseCategoryDataModel;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.MediaPath;

class UICategoryWrapperTracks extends UICategory {

    /**
     * First item of the category, which supplies every track; null if reading it failed.
     */
    private CategoryItem mItem;
    /**
     * Error from reading the first item, kept so loadData can report the real cause instead of a
     * generic one.
     */
    private MediaDBException mException;

    UICategoryWrapperTracks(Category category) {
        super(category);
        try {
            mItem = mCategory.getItem(0);
        } catch (MediaDBException e) {
            mException = e;
        }
    }

    @Override
    public IUICategoryItem getCategoryItem(int id) throws MediaDBException {
        // Prefers ids from loadData, then ids fetched earlier here. Only when neither exists does
        // it fetch at real-time priority and store the result in mItemsTemp, so later calls skip
        // the fetch.
        int[] items = mItems;
        if (items == null) {
            items = mItemsTemp;
            if (items == null && mItem != null) {
                // Cache the fetched track ids.
                items = mItem.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                        IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
                mItemsTemp = items;
            }
        }

        // Checks the index against whichever id array was used. For example, with 3 ids, id 3
        // throws the invalid-parameter exception.
        if (mItem != null && id >= 0 && id < items.length) {
            TrackCategoryItem track = mItem.getTrack(items[id]);
            return new UICategoryItemTrack(this, null, track, id, getCount());
        }

        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
    }

    @Override
    public int getCategoryItemsCount() throws MediaDBException {
        // With ids in memory their length is the count. Otherwise the count of leaf tracks is
        // asked from the database, and without a source item it is 0.
        int[] items = mItems != null ? mItems : mItemsTemp;
        if (items == null && mItem != null)
            return mItem.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS,
                    IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF);
        return items != null ? items.length : 0;
    }

    @Override
    protected String getDescription() {
        // Counts tracks without the leaf retrieve type, so this can differ from
        // getCategoryItemsCount. A database error leaves the count at 0, giving "(0)".
        int count = 0;
        try {
            if (mItem != null)
                count = mItem.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS);
        } catch (MediaDBException ignored) {
        }

        return "(" + count + ")";
    }

    @Override
    public IUICategoryItem getItem(int i) throws IBaseCategoryDataModel.UICategoryException {
        // Unlike getCategoryItem, this only uses ids from loadData and never fetches. Before
        // loading, or when the lookup fails, every index throws.
        if (mItem != null && mItems != null && i >= 0 && i < mItems.length) {
            try {
                final TrackCategoryItem track = mItem.getTrack(mItems[i]);
                return new UICategoryItemTrack(this, null, track, i, getCount());
            } catch (MediaDBException e) { /** FALLTHROUGH **/ }
        }
        throw new IBaseCategoryDataModel.UICategoryException();
    }

    @Override
    public MediaPath getMediaPath() {
        // The path names this category type plus the single source item.
        return new MediaPath(getType(), new CategoryItem[]{mItem});
    }

    @Override
    public void loadData(final Callback callback) {
        UICategory.executeBG(new Runnable() {
            @Override
            public void run() {
                if (mItem != null) {
                    try {
                        // Fetches at asynchronous priority, since this runs on a background
                        // thread. The result callback is posted only after mItems is set.
                        mItems = mItem.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                                IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
                        UICategory.executeUI(new OnResultRunnable(callback));
                    } catch (MediaDBException e) {
                        // On failure mItems becomes empty rather than null, so counts read 0 and
                        // getItem rejects every index.
                        mItems = new int[0];
                        UICategory.executeUI(new OnErrorRunnable(callback, e));
                    }
                } else {
                    // Reports the exception kept from construction when there is one, and
                    // otherwise a generic one.
                    final MediaDBException e = mException != null
                            ? mException
                            : new MediaDBException("CategoryItem is null");
                    UICategory.executeUI(new OnErrorRunnable(callback, e));
                }
            }
        });
    }

}
