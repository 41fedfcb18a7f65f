/*
 * Wraps a database CategoryItem as a browsable UI node whose children are grouped by category
 * type. loadData runs on a background executor, fills mSubItems with child ids for each category
 * type and recounts mCount, then posts the outcome to the UI executor; loadMoreData grows one
 * type's id array per call. getItem maps one flat index across the per-type id arrays in insertion
 * order, while getCategoryItem looks a type up directly and caches ids it fetches itself in
 * mSubItemsTemp. Children are built as UICategoryItemTrack for tracks and songs, and otherwise
 * through getSubItem, which subclasses override so the whole tree keeps their type.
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
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItemIcon;
import com.telvitor.dashlinq.utils.MediaPathUtils;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.OutdatedCountException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.db.UnknownCountException;
import com.telvitor.media.MediaPath;
import com.telvitor.media.MediaPathItem;
import com.telvitor.utils.ArrayUtils;
import com.telvitor.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class UICategoryItem implements IUICategoryItem {
    public static final String TAG = "UICategoryItem";
    protected final IUICategoryItem mParent;
    protected final CategoryItem mItem;
    /**
     * Child ids per category type, in the order loadData stored them; getItem's flat index and
     * getSubItemType's first key both depend on this order. loadData stores only non-empty arrays.
     */
    private final Map<IMediaDB.CATEGORY_TYPE, int[]> mSubItems;
    /**
     * Ids that getCategoryItem fetched on demand for types absent from mSubItems; cleared at the
     * start of every load.
     */
    private final Map<IMediaDB.CATEGORY_TYPE, int[]> mSubItemsTemp;
    /**
     * Not final because updateRootCategory replaces it; children already built keep the reference
     * they were given.
     */
    IUICategory mRootCategory;
    /**
     * Total ids across mSubItems; volatile so a getCount on the UI thread sees the value written
     * by the background loader.
     */
    private volatile int mCount;

    UICategoryItem(IUICategory rootCategory, IUICategoryItem parent, CategoryItem item) {
        mRootCategory = rootCategory;
        mParent = parent;
        mItem = item;
        mSubItems = Collections.synchronizedMap(new LinkedHashMap<IMediaDB.CATEGORY_TYPE, int[]>());
        mSubItemsTemp = Collections.synchronizedMap(new LinkedHashMap<IMediaDB.CATEGORY_TYPE, int[]>());
    }

    /**
     * Sums the array lengths, counting a null array as zero: {ALBUMS: 3 ids, TRACKS: 5 ids} gives
     * 8. Every change to mSubItems must be followed by this call, or getCount goes stale.
     */
    private synchronized void calculateCountItems() {
        int count = 0;
        for (Map.Entry<IMediaDB.CATEGORY_TYPE, int[]> entry : mSubItems.entrySet()) {
            int[] ids = entry.getValue();
            count += ids != null ? ids.length : 0;
        }
        mCount = count;
    }

    private static void executeBG(Runnable r) {
        DefaultExecutorSupplier.getInstance().executeBG(r);
    }

    private static void executeUI(Runnable r) {
        DefaultExecutorSupplier.getInstance().executeUI(r);
    }

    /**
     * Uses the first loaded type, otherwise the item's first category type, otherwise SONGS; a
     * failing getCategories also ends in SONGS. getProperty uses the result to describe the item
     * by the count of its first child type.
     */
    private IMediaDB.CATEGORY_TYPE getSubItemType() {
        IMediaDB.CATEGORY_TYPE type = null;
        if (!mSubItems.isEmpty()) {
            Object[] keys = mSubItems.keySet().toArray();
            if (keys.length > 0) {
                Object key = keys[0];
                if (key instanceof IMediaDB.CATEGORY_TYPE) {
                    type = (IMediaDB.CATEGORY_TYPE) key;
                }
            }
        }
        if (type == null) {
            try {
                Category[] categories = mItem.getCategories();
                if (categories.length > 0) {
                    type = categories[0].getType();
                }
            } catch (MediaDBException e) {
                // Nothing
            }
        }
        return type != null ? type : IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS;
    }

    /**
     * Tracks and songs come as leaf tracks, folders are filtered to those holding tracks, and
     * every other type is read with getCategoryItems. Exceptions reach loadData, which keeps the
     * last one.
     */
    private int[] getSubItemsId(IMediaDB.CATEGORY_TYPE type, IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        switch (type) {
            case CATEGORY_TYPE_TRACKS:
            case CATEGORY_TYPE_SONGS:
                return mItem.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, priority);
            case CATEGORY_TYPE_FOLDERS:
                return getSubItemsIdWithTracks(type, priority);
        }
        return mItem.getCategoryItems(type, priority);
    }

    /**
     * Keeps a folder id when its track count is positive, or when the count is unknown or
     * outdated, so folders not yet counted still show. Example: ids [4, 7, 9] with counts 2, 0 and
     * unknown give [4, 9]. A folder whose lookup fails otherwise is logged and dropped, and a
     * failed folder listing returns an empty array rather than throwing.
     */
    private int[] getSubItemsIdWithTracks(IMediaDB.CATEGORY_TYPE type, IMediaDB.OPERATION_PRIORITY priority) {
        int[] categoryIds;
        try {
            categoryIds = mItem.getCategoryItems(type, priority);
        } catch (MediaDBException e) {
            return new int[0];
        }
        List<Integer> ids = new ArrayList<>();
        for (int categoryId : categoryIds) {
            try {
                CategoryItem categoryItem = mItem.getCategoryItem(type, categoryId);
                try {
                    if (categoryItem.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL) > 0) {
                        ids.add(categoryId);
                    }
                } catch (UnknownCountException e) {
                    ids.add(categoryId);
                } catch (OutdatedCountException e) {
                    ids.add(categoryId);
                }
            } catch (MediaDBException e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        }
        return ArrayUtils.toIntArray(ids);
    }


    /**
     * For internal use
     */
    CategoryItem getCategoryItem() {
        return mItem;
    }

    @Override
    public int getCategoryItemsCount(IMediaDB.CATEGORY_TYPE type) throws MediaDBException {
        int[] items = mSubItems.get(type);
        if (items == null) {
            items = mSubItemsTemp.get(type);
            if (items == null) {
                return mItem.getCategoryItemsCount(type);
            }
        }
        return items.length;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public Category.DISPLAY_TYPE getDisplayType() {
        // Default list layout; UICategoryItemArtist overrides it.
        return Category.DISPLAY_TYPE.DISPLAY_TYPE_LIST;
    }

    @Override
    public int getID() {
        return mItem.getID();
    }

    @Override
    public IUICategoryItemIcon getIcon() {
        // A playlist shown under a playlists root gets no icon; every other item gets one carrying
        // the placeholder resource for its type.
        if (mItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS && mRootCategory.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
            return null;
        }
        return new UICategoryItemIcon(mItem, Category.getPlaceholderIconRes(mItem.getType()));
    }

    @Override
    public IUICategoryItem getItem(int index) throws IBaseCategoryDataModel.UICategoryException {
        List<Map.Entry<IMediaDB.CATEGORY_TYPE, int[]>> entries;
        // Copying the entries under the map's own lock is required, because iterating a
        // synchronized map's view is not guarded and the background loader may put into it
        // meanwhile.
        synchronized (mSubItems) {
            entries = new ArrayList<>(mSubItems.entrySet());
        }
        for (Map.Entry<IMediaDB.CATEGORY_TYPE, int[]> entry : entries) {
            IMediaDB.CATEGORY_TYPE type = entry.getKey();
            int[] items = entry.getValue();
            // Skips whole types until the index falls inside one: with ALBUMS (3 ids) then TRACKS
            // (5 ids), index 6 becomes 3 and yields the fourth track. A negative index matches
            // nothing and ends in UICategoryException.
            if (index >= items.length) {
                index -= items.length;
                continue;
            }
            if (index >= 0 && index < items.length) {
                try {
                    IUICategoryItem item;
                    switch (type) {
                        case CATEGORY_TYPE_TRACKS:
                        case CATEGORY_TYPE_SONGS:
                            TrackCategoryItem trackItem = mItem.getTrack(items[index]);
                            // The track learns its position and the total, taken from this type's
                            // array.
                            item = new UICategoryItemTrack(mRootCategory, UICategoryItem.this, trackItem, index, items.length);
                            break;
                        default:
                            item = getSubItem(mItem.getCategoryItem(type, items[index]));
                            break;
                    }
                    return item;
                } catch (MediaDBException e) {
                    // A database error is logged rather than thrown; if the loop ends without a
                    // return, UICategoryException is thrown.
                    Logger.e(TAG, e.getMessage(), e);
                }
            }
        }
        throw new IBaseCategoryDataModel.UICategoryException();
    }

    @Override
    public IMediaDB.CATEGORY_ITEM_TYPE getItemType() {
        return mItem.getItemType();
    }

    @Override
    public MediaPath getMediaPath() {
        // Builds the path by prepending: this item first, then each ancestor going up, then the
        // root category's items in reverse. Root path [R] with ancestors A above B and this item C
        // yields [R, A, B, C]. The POSITION property, narrowed to int, becomes the track index.
        IUICategory category = getRootCategory();
        MediaPathItem[] pathItems = new MediaPathItem[0];
        int trackIndex = (int) getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_POSITION);
        pathItems = MediaPathUtils.insertStartToArray(pathItems, new MediaPathItem(getType(), getID()));

        for (IUICategoryItem pItem = getParent(); pItem != null; pItem = pItem.getParent()) {
            pathItems = MediaPathUtils.insertStartToArray(pathItems, new MediaPathItem(pItem.getType(), pItem.getID()));
        }
        MediaPath path = category.getMediaPath();
        List<MediaPathItem> rootItems = new ArrayList<>();
        for (MediaPathItem sItem : path.getPathItems()) {
            rootItems.add(sItem);
        }
        for (int i = rootItems.size() - 1; i >= 0; i--) {
            pathItems = MediaPathUtils.insertStartToArray(pathItems, rootItems.get(i));
        }
        IMediaDB.CATEGORY_TYPE type = path.getRootCategoryType();
        return new MediaPath(type, pathItems).setTrackIndex(trackIndex);
    }

    @Override
    public IUICategoryItem getParent() {
        return mParent;
    }

    /**
     * Asks the count for each category of the item: if all are known it returns real time, while
     * any unknown or outdated count, or any other database error, gives async. loadData passes the
     * result to getSubItemsId.
     */
    protected IMediaDB.OPERATION_PRIORITY getPriority() {
        try {
            for (Category category : mItem.getCategories()) {
                mItem.getCategoryItemsCount(category.getType());
            }
            return IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME;
        } catch (UnknownCountException e) {
            return IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC;
        } catch (OutdatedCountException e) {
            return IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC;
        } catch (MediaDBException e) {
            return IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC;
        }
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_TRANSITION_NAME_COVER:
                return "icon_" + mItem.getTitle() + "_id_" + getID();
            case CATEGORY_ITEM_PROPERTY_TRANSITION_NAME_TITLE:
                return "title_" + mItem.getTitle() + "_id_" + getID();
            case CATEGORY_ITEM_PROPERTY_TRANSITION_NAME_DESCRIPTION:
                return "description_" + mItem.getTitle() + "_id_" + getID();
            case CATEGORY_ITEM_PROPERTY_TITLE:
                return mItem.getTitle();
            case CATEGORY_ITEM_PROPERTY_DESCRIPTION:
                IMediaDB.CATEGORY_TYPE subItemsType = getSubItemType();
                try {
                    int count = mItem.getCategoryItemsCount(subItemsType);
                    if (count > 0) {
                        return Category.getDescription(subItemsType, count);
                    }
                } catch (MediaDBException e) {
                    // Nothing
                }
                try {
                    String[] extendedTitle = mItem.getExtendedTitle();
                    return extendedTitle.length > 0 ? extendedTitle[0] : " ";
                } catch (MediaDBException ignore) {
                    // Nothing
                }
                return " ";
            case CATEGORY_ITEM_PROPERTY_EXTENDED_DESCRIPTION:
                return getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DESCRIPTION);
            default:
                // Any property not listed gets this marker string rather than null.
                return "!!ERROR!!";
        }
    }

    @Override
    public long getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        return mItem.getPropertyLong(property);
    }

    @Override
    public IUICategory getRootCategory() {
        return mRootCategory;
    }

    /**
     * Sets this item as parent so getMediaPath can walk upward; subclasses override it to keep
     * their own wrapper type for children.
     */
    protected UICategoryItem getSubItem(CategoryItem item) {
        return new UICategoryItem(mRootCategory, UICategoryItem.this, item);
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return mItem.getType();
    }

    @Override
    public void loadData(final Callback callback) {
        executeBG(new Runnable() {
            @Override
            public void run() {
                // Both maps are emptied first so ids from an earlier load don't mix in; until new
                // ids are put, readers on other threads see empty maps.
                mSubItems.clear();
                mSubItemsTemp.clear();
                IMediaDB.OPERATION_PRIORITY priority = getPriority();
                MediaDBException ex = null;
                Category categories[] = null;
                try {
                    categories = mItem.getCategories();
                } catch (MediaDBException e) {
                    // Nothing
                }
                if (categories != null) {
                    for (Category category : categories) {
                        IMediaDB.CATEGORY_TYPE type = category.getType();
                        try {
                            int[] items = getSubItemsId(type, priority);
                            if (items.length > 0) {
                                mSubItems.put(type, items);
                            }
                        } catch (MediaDBException exc) {
                            ex = exc;
                        }
                    }
                }

                // Reports an error only when nothing loaded and some fetch failed; a category list
                // that couldn't be read, or only empty types, still counts as success with zero
                // items.
                if (mSubItems.isEmpty() && ex != null) {
                    executeUI(new OnErrorRunnable(callback, ex));
                } else {
                    calculateCountItems();
                    executeUI(new OnResultRunnable(callback));
                }
            }
        });


    }

    @Override
    public void loadMoreData(final Callback callback) {
        executeBG(new Runnable() {
            @Override
            public void run() {
                mSubItemsTemp.clear();
                if (mSubItems.isEmpty()) {
                    Exception exception = new Exception();
                    executeUI(new OnErrorRunnable(callback, exception));
                    return;
                }
                for (Map.Entry<IMediaDB.CATEGORY_TYPE, int[]> entry : mSubItems.entrySet()) {
                    IMediaDB.CATEGORY_TYPE type = entry.getKey();
                    int[] items = entry.getValue();
                    try {
                        int[] moreItems;
                        switch (type) {
                            case CATEGORY_TYPE_TRACKS:
                            case CATEGORY_TYPE_SONGS:
                                moreItems = mItem.getMoreTracks(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
                                break;
                            default:
                                moreItems = mItem.getMoreCategoryItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
                                break;
                        }
                        if (moreItems.length > 0) {
                            // Stores the combination of the old and new ids in place of the old
                            // entry, then recounts so getCount includes them.
                            int[] result = ArrayUtils.add(items, moreItems);
                            mSubItems.put(type, result);
                            calculateCountItems();
                            executeUI(new OnResultRunnable(callback));
                            return;
                        }
                    } catch (MediaDBException e) {
                        executeUI(new OnErrorRunnable(callback, e));
                    }
                }
                executeUI(new OnCompleteRunnable(callback));
            }
        });
    }

    @Override
    public void updateRootCategory() {
        try {
            mRootCategory = ModelManager.updateItem(mRootCategory);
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
            e.printStackTrace();
        }
    }

    @Override
    public IUICategoryItem getCategoryItem(IMediaDB.CATEGORY_TYPE type, int index) throws MediaDBException {
        if (index < 0) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
        }

        int[] items = mSubItems.get(type);
        if (items == null) {
            items = mSubItemsTemp.get(type);
            if (items == null) {
                switch (type) {
                    case CATEGORY_TYPE_TRACKS:
                    case CATEGORY_TYPE_SONGS:
                        items = mItem.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
                        break;
                    default:
                        items = mItem.getCategoryItems(type, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
                        break;
                }
                mSubItemsTemp.put(type, items);
            }

        }
        if (index >= items.length) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_ITEM_FOUND);
        }
        IUICategoryItem item;
        switch (type) {
            case CATEGORY_TYPE_TRACKS:
            case CATEGORY_TYPE_SONGS:
                TrackCategoryItem trackItem = mItem.getTrack(items[index]);
                item = new UICategoryItemTrack(mRootCategory, UICategoryItem.this, trackItem, index, items.length);
                break;
            default:
                item = getSubItem(mItem.getCategoryItem(type, items[index]));
                break;
        }
        return item;
    }
}
