/*
 * Wraps a single track as a leaf in the browse tree, with a fixed list display and a position
 * within a list of a known size. All navigation calls throw or report an error asynchronously,
 * because a track has no children. getMediaPath builds a playable path by joining the root
 * category's path items, the chain of parent items and the track's position index.
 * updateRootCategory swaps in a refreshed root category and starts reloading it, and later
 * getRootCategory calls return the new instance.
 */
package com.telvitor.dashlinq.ui.browse.model.impl;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.async.Callback;
import com.telvitor.dashlinq.async.OnErrorRunnable;
import com.telvitor.dashlinq.async.threadpool.DefaultExecutorSupplier;
import com.telvitor.dashlinq.ui.browse.model.IBaseCategoryDataModel;
import com.telvitor.dashlinq.ui.browse.model.IUICategory;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItemIcon;
import com.telvitor.dashlinq.utils.DateUtils;
import com.telvitor.dashlinq.utils.MediaPathUtils;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.MediaPath;
import com.telvitor.media.MediaPathItem;
import com.telvitor.utils.TimeUtils;
import com.telvitor.utils.Utils;

final class UICategoryItemTrack implements IUICategoryItem {

    private final TrackCategoryItem mTrack;
    private final IUICategoryItem mParent;
    /**
     * Total number of tracks, used with the position to build the track-number string; a negative
     * value suppresses that string.
     */
    private final int mCountTracks;
    /**
     * A negative position means unknown: the string property becomes null and the numeric property
     * becomes 0.
     */
    private final int mTrackPosition;
    /**
     * Not final because updateRootCategory replaces it.
     */
    private IUICategory mRootCategory;

    UICategoryItemTrack(IUICategory rootCategory, IUICategoryItem parent,
                        TrackCategoryItem trackCategoryItem, int position, int countTracks) {
        mRootCategory = rootCategory;
        mParent = parent;
        mTrack = trackCategoryItem;
        mTrackPosition = position;
        mCountTracks = countTracks;
    }

    CategoryItem getCategoryItem() {
        return mTrack;
    }

    @Override
    public IUICategoryItem getCategoryItem(IMediaDB.CATEGORY_TYPE type, int id) throws MediaDBException {
        // Tracks have no child categories, so every lookup of children fails with a not-supported
        // error.
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public int getCategoryItemsCount(IMediaDB.CATEGORY_TYPE type) throws MediaDBException {
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public Category.DISPLAY_TYPE getDisplayType() {
        return Category.DISPLAY_TYPE.DISPLAY_TYPE_LIST;
    }

    @Override
    public int getID() {
        return mTrack.getID();
    }

    @Override
    public IUICategoryItemIcon getIcon() {
        // An icon is built unless both this track and its parent are podcasts; a podcast episode
        // under a podcast parent gets no icon.
        if (getItemType() != IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PODCAST ||
                ( getParent() == null || getParent().getItemType() != IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PODCAST) ) {
            return new UICategoryItemIcon(mTrack, Category.getPlaceholderIconRes(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS));
        } else {
            return null;
        }
    }

    @Override
    public IUICategoryItem getItem(int position) throws IBaseCategoryDataModel.UICategoryException {
        throw new IBaseCategoryDataModel.UICategoryException("Not supported getItem() into track: " + mTrack.toString());
    }

    @Override
    public IMediaDB.CATEGORY_ITEM_TYPE getItemType() {
        return mTrack.getItemType();
    }

    @Override
    public MediaPath getMediaPath() {

        IUICategory rootCategory = getRootCategory();

        MediaPathItem[] items = new MediaPathItem[0];
        // Uses the clamped position from getPropertyLong, so an unknown position plays from index
        // 0.
        int index = (int) getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_POSITION);

        IUICategoryItem parent = getParent();
        // Each ancestor is inserted at the front, so the topmost ancestor ends up first: a track
        // under album A under artist R gives [R, A].
        while (parent != null) {
            items = MediaPathUtils.insertStartToArray(items, new MediaPathItem(parent.getType(), parent.getID()));
            parent = parent.getParent();
        }

        MediaPath mediaPath = rootCategory.getMediaPath();

        // The root path items are first collected in reverse, then inserted at the front one at a
        // time, which keeps their order. For example, root items [a, b] followed by parents [p] give [a, b, p].
        MediaPathItem[] rootItems = new MediaPathItem[0];
        for (MediaPathItem item : mediaPath.getPathItems()) {
            rootItems = MediaPathUtils.insertStartToArray(rootItems, item);
        }
        for (MediaPathItem item : rootItems) {
            items = MediaPathUtils.insertStartToArray(items, item);
        }

        // The track index marks where in the resolved list playback starts.
        return new MediaPath(mediaPath.getRootCategoryType(), items).setTrackIndex(index);
    }

    @Override
    public IUICategoryItem getParent() {
        return mParent;
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        // Any property not handled by the switch returns this error marker instead of null.
        String result = "!!ERROR!!";

        switch (property) {

            case CATEGORY_ITEM_PROPERTY_TITLE:
                result = mTrack.getTitle();
                break;

            case CATEGORY_ITEM_PROPERTY_FULL_PATH:
                result = mTrack.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FULL_PATH);
                break;

            case CATEGORY_ITEM_PROPERTY_ARTIST:
                result = mTrack.getArtistName();
                break;

            case CATEGORY_ITEM_PROPERTY_ALBUM:
                result = mTrack.getAlbumName();
                break;

            case CATEGORY_ITEM_PROPERTY_DESCRIPTION:
                // A podcast episode with a positive creation date shows "added <date>"; otherwise
                // it falls through to the general description.
                if (getCategoryItem().getItemType() == IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PODCAST) {
                    long creationDate = getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE);
                    if (creationDate > 0) {
                        result = App.get().getString(R.string.added) + DateUtils.formatLocal(creationDate);
                        break;
                    }
                }

                String[] descriptions = null;
                try {
                    // A failed extended-title lookup is only logged, and the artist/album text
                    // below is used.
                    descriptions = mTrack.getExtendedTitle();
                } catch (MediaDBException e) {
                    e.printStackTrace();
                }

                if (descriptions != null && descriptions.length > 0) {
                    result = descriptions[0];
                } else {
                    // Without an extended title the description is "<artist> - <album>".
                    result = mTrack.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST)
                            + " - " + mTrack.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM);
                }

                break;
            case CATEGORY_ITEM_PROPERTY_EXTENDED_DESCRIPTION:
                result = null;
                break;

            case CATEGORY_ITEM_PROPERTY_DURATION:
                // Duration is stored in milliseconds and cut to whole seconds first, so 999 ms
                // shows as "--:--", and 61500 ms is formatted as 61000 ms.
                long duration = mTrack.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DURATION) / 1000;
                result = duration == 0 ? "--:--" : TimeUtils.makeTimeString(duration * 1000);
                break;

            case CATEGORY_ITEM_PROPERTY_POSITION:
                // Needs both position and count to be non-negative; otherwise null.
                result = mTrackPosition >= 0 && mCountTracks >= 0 ? Utils.makeTrackNumberString(mTrackPosition, mCountTracks).toString() : null;
                break;
        }
        return result;
    }

    @Override
    public long getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        long result = 0;

        switch (property) {
            case CATEGORY_ITEM_PROPERTY_POSITION:
                // Clamps an unknown (negative) position to 0.
                result = mTrackPosition < 0 ? 0 : mTrackPosition;
                break;

            default:
                result = mTrack.getPropertyLong(property);
                break;
        }

        return result;
    }

    @Override
    public IUICategory getRootCategory() {
        return mRootCategory;
    }

    @Override
    public int getCount() {
        // A track has no child items.
        return 0;
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return mTrack.getType();
    }

    @Override
    public void loadData(Callback callback) {
        // The failure is delivered to the callback's error path on the UI executor instead of
        // being thrown to the caller.
        IBaseCategoryDataModel.UICategoryException exceptions = new IBaseCategoryDataModel.UICategoryException("Not supported getItem() into track: " + mTrack.toString());
        DefaultExecutorSupplier.getInstance().executeUI(new OnErrorRunnable(callback, exceptions));
    }

    @Override
    public void loadMoreData(Callback callback) {
        // Loading more data fails in the same way, since a track has no further pages.
        loadData(callback);
    }

    @Override
    public void updateRootCategory() {
        try {
            // The refreshed category replaces the stored root before reloading, so getRootCategory
            // and getMediaPath use the new instance.
            mRootCategory = ModelManager.updateItem(mRootCategory);
            // The reload result is not observed; all three callback methods are empty.
            mRootCategory.loadData(new Callback() {
                @Override
                public void onComplete() {

                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onResult() {

                }
            });
        } catch (IBaseCategoryDataModel.UICategoryException e) {
            // If the update fails, only the stack trace is printed and the old root category is
            // kept.
            e.printStackTrace();
        }
    }
}
