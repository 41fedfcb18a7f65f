/*
 * Exposes the track list currently being played as a browsable list category. The current item is
 * read from the media control's GUI-origin state, and its track ids are fetched at real-time
 * priority when the object is built and again on each loadData call. Later pages are fetched in
 * the background and added to the held id array. Each row is built lazily from an id into a track
 * wrapper. All callbacks are posted to the UI executor.
 */
package com.telvitor.dashlinq.ui.browse.model.impl;

import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.async.Callback;
import com.telvitor.dashlinq.async.OnCompleteRunnable;
import com.telvitor.dashlinq.async.OnErrorRunnable;
import com.telvitor.dashlinq.async.OnResultRunnable;
import com.telvitor.dashlinq.async.threadpool.DefaultExecutorSupplier;
import com.telvitor.dashlinq.ui.browse.model.IBaseCategoryDataModel;
import com.telvitor.dashlinq.ui.browse.model.IUICategory;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.utils.MediaUtils;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.MediaPath;
import com.telvitor.utils.ArrayUtils;

import java.util.Locale;

/**
 * Playing Now category
 */
public class UICategoryPlayingNow implements IUICategory {

    /**
     * Item from the last playback state read; null when nothing was playing at that moment.
     */
    private CategoryItem mItem;
    /**
     * Track ids in row order. Row n maps to mItems[n]; null until a successful load.
     */
    private int[] mItems;

    UICategoryPlayingNow() {
        // Runs a load with no callback, so the object already holds data when it is first handed
        // out.
        reloadData(null);
    }


    private static void executeBG(Runnable runnable) {
        DefaultExecutorSupplier.getInstance().executeBG(runnable);
    }

    private static void executeUI(Runnable runnable) {
        DefaultExecutorSupplier.getInstance().executeUI(runnable);
    }

    private void reloadData(final Callback callback) {
        // Takes a fresh snapshot of the playback state on every reload, so a reload can switch to
        // a different playing item.
        mItem = StreamServiceConnection.get().getMediaControl()
                .getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mCategoryItem;
        try {
            // With no playing item, mItems keeps its previous value and only the callback learns
            // of the failure.
            if (mItem != null) {
                // The second element of the track list info is the int array of track ids.
                mItems = MediaUtils.getTrackListInfo(mItem,
                        IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME).second;

                if (callback != null)
                    executeUI(new OnResultRunnable(callback));
            } else {
                if (callback != null)
                    executeUI(new OnErrorRunnable(callback, new MediaDBException("CategoryItem is null")));
            }
        } catch (MediaDBException e) {
            e.printStackTrace();
            // A database failure is logged and then passed to the callback on the UI thread.
            // Without a callback it is only logged.
            if (callback != null)
                executeUI(new OnErrorRunnable(callback, e));
        }
    }

    @Override
    public IUICategoryItem getCategoryItem(int id) throws MediaDBException {
        try {
            return getItem(id);
        } catch (IBaseCategoryDataModel.UICategoryException e) {
            // Turns the UI-layer "no such row" error into the database-layer exception this method
            // declares.
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_ITEM_FOUND);
        }
    }

    @Override
    public int getCategoryItemsCount() {
        return getCount();
    }

    @Override
    public int getCount() {
        // Reports 0 rather than failing before any ids are loaded.
        return mItems != null ? mItems.length : 0;
    }

    @Override
    public Category.DISPLAY_TYPE getDisplayType() {
        return Category.DISPLAY_TYPE.DISPLAY_TYPE_LIST;
    }

    @Override
    public int getIconRes() {
        return Category.getIconRes(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
    }

    @Override
    public IUICategoryItem getItem(int id) throws IBaseCategoryDataModel.UICategoryException {
        // Both the item and the id array must be present and the index in range. For example, with
        // 5 ids, id 5 or -1 throws.
        if (mItems != null && mItem != null && id >= 0 && id < mItems.length) {
            try {
                // The row index is mapped to a track id before the database lookup, and that id,
                // not the row index, is what the database sees.
                final TrackCategoryItem track = mItem.getTrack(mItems[id]);
                return new UICategoryItemTrack(this, null, track, id, getCount());
            } catch (MediaDBException e) {
                // A failed lookup is logged and then reported through the same exception as an
                // out-of-range index.
                e.printStackTrace();
            }
        }
        throw new IBaseCategoryDataModel.UICategoryException();
    }

    @Override
    public MediaPath getMediaPath() {
        return new MediaPath(getType());
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        String value;
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_TITLE:
                value = App.get().getString(R.string.playing_now);
                break;
            case CATEGORY_ITEM_PROPERTY_DESCRIPTION:
                // Locale.US keeps the digits ASCII whatever the device locale is, so 12 tracks
                // give "(12)".
                value = String.format(Locale.US, "(%d)", getCount());
                break;
            default:
                value = null;
        }
        return value;
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYING_NOW;
    }

    @Override
    public void loadData(Callback callback) {
        // Runs on the caller's thread, not through executeBG, because the fetch uses real-time
        // priority.
        reloadData(callback);
    }

    @Override
    public void loadMoreData(final Callback callback) {
        executeBG(new Runnable() {
            @Override
            public void run() {
                if (mItem == null) {
                    executeUI(new OnErrorRunnable(callback,
                            new MediaDBException("CategoryItem is null")));
                    return;
                }

                int[] items;
                try {
                    // Asynchronous priority, as this code already runs on a background thread.
                    items = mItem.getMoreTracks(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
                } catch (MediaDBException e) {
                    executeUI(new OnErrorRunnable(callback, e));
                    return;
                }

                // An empty batch means there are no more tracks, so the callback gets completion
                // instead of a result, and mItems is left untouched.
                if (items.length == 0) {
                    executeUI(new OnCompleteRunnable(callback));
                } else {
                    // New ids are combined with the existing array through ArrayUtils.add, and the
                    // callback is told only after mItems holds them.
                    mItems = ArrayUtils.add(mItems, items);
                    executeUI(new OnResultRunnable(callback));
                }
            }
        });
    }
}
