/*
 * Presents a media category as one flat list, folders first and then tracks, under a root folder.
 * The root is found by taking the first top-level folder that has tracks and going down while a
 * single subfolder holds all of them. Two copies of this state are kept. getCategoryItem and
 * getCategoryItemsCount fill the temp copy on demand, on the calling thread, at real-time
 * priority. loadData fills the main copy on a background thread at async priority, and getCount
 * and getItem read that copy. In both copies, a position below the folder count picks a folder,
 * and any later position picks the track at that position minus the folder count.
 */
package com.telvitor.dashlinq.ui.browse.model.impl;

import com.telvitor.dashlinq.async.Callback;
import com.telvitor.dashlinq.async.OnResultRunnable;
import com.telvitor.dashlinq.ui.browse.model.IBaseCategoryDataModel;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.OutdatedCountException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.db.UnknownCountException;
import com.telvitor.utils.ArrayUtils;
import com.telvitor.utils.Logger;

import java.util.ArrayList;
import java.util.List;

class UICategoryFolders extends UICategory {

    public static final String TAG = "UICategoryFolders";
    /**
     * Main index arrays, written by the loadData background runnable and read only while
     * mRootFolder is non-null.
     */
    private int[] mFoldersID = new int[0];
    private int[] mTrackIDs = new int[0];

    /**
     * Temp index arrays, empty until initTempData finds a root and emptied again by cleanTempData.
     */
    private int[] mFoldersIDTemp = new int[0];
    private int[] mTrackIDsTemp = new int[0];

    /**
     * A null mRootFolderTemp tells initTempData to compute the temp data. When no root exists it
     * stays null, so every lazy call searches again.
     */
    private CategoryItem mRootFolderTemp;
    private CategoryItem mRootFolder;

    UICategoryFolders(Category category) {
        super(category);
    }

    /**
     * Keeps, in listing order, the subfolder IDs that hold at least one track. A folder with an
     * unknown count is kept. A folder with an outdated count, or one whose lookup throws, is
     * dropped. If the listing itself fails, the result is an empty array.
     */
    private static int[] getFoldersData(CategoryItem folder, IMediaDB.OPERATION_PRIORITY operationPriority) {
        try {
            int[] foldersArray = folder.getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, operationPriority);
            // process folders and remove empty one
            List<Integer> folders = new ArrayList<>();
            for (int folderID : foldersArray) {
                try {
                    CategoryItem item = folder.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, folderID);
                    try {
                        if (item.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL) > 0) {
                            folders.add(folderID);
                        }
                    } catch (UnknownCountException e) {
                        folders.add(folderID);
                    } catch (OutdatedCountException ignored) {

                    }
                } catch (MediaDBException ignored) {

                }
            }
            return ArrayUtils.toIntArray(folders);
        } catch (MediaDBException e) {
            return new int[0];
        }
    }

    /**
     * Scans the category items in order and refines the first one with parent ID -1 and a positive
     * track count through initRootItem. Items whose lookup throws are skipped. Returns null when
     * the listing fails, is empty, or no item qualifies.
     */
    private static CategoryItem getRootFolder(Category category, IMediaDB.OPERATION_PRIORITY operationPriority) {
        int[] folders;
        try {
            folders = category.getItems(operationPriority);
        } catch (MediaDBException e) {
            Logger.w("UICategoryFolders", e.getMessage(), e);
            folders = null;
        }
        if (folders != null && folders.length > 0) {
            for (final int folderID : folders) {
                try {
                    final CategoryItem item = category.getItem(folderID);
                    if (item.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_PARENT_ID) == -1L
                            && item.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS,
                            IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL) > 0) {
                        // find the first top-level folder with tracks to set it as root
                        return initRootItem(item, category.getType(), operationPriority);
                    }
                } catch (MediaDBException ignored) {

                }
            }
        }
        return null;
    }

    /**
     * Returns an empty array when the track query fails, so the track part of the list is empty
     * rather than an error.
     */
    private static int[] getTracksData(CategoryItem folder, IMediaDB.OPERATION_PRIORITY operationPriority) {
        try {
            return folder.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, operationPriority);
        } catch (MediaDBException e) {
            return new int[0];
        }
    }

    /**
     * Recursive descent that stops at the first subfolder with a positive count. For example, a
     * folder with 10 tracks whose first non-empty subfolder has 10 recurses into that subfolder.
     * If that subfolder had 4, the folder itself would be kept. A subfolder with more tracks than
     * size matches neither branch, so the loop moves on.
     */
    private static CategoryItem initRootItem(CategoryItem categoryItem, IMediaDB.CATEGORY_TYPE category, IMediaDB.OPERATION_PRIORITY operationPriority) {
        if (categoryItem == null) return null;

        int size;
        try {
            size = categoryItem.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL);
        } catch (MediaDBException ignore) {
            // With size at -6, no positive subSize is smaller or equal, so the loop always ends
            // and this item is kept.
            size = -6;
        }

        if (Logger.DEBUG)
            Logger.d("", String.format("CategoryItem(type= %s title= %s) tracks # = %s", categoryItem.getType(), categoryItem.getTitle(), size));
        // go deeper while a single subfolder holds all the tracks of this item
        try {
            // The subfolder list uses the category type passed in, while the lookup below uses the
            // item's own type.
            int[] folders = categoryItem.getCategoryItems(category, null, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, null, operationPriority);
            for (int subItemId : folders) {
                try {
                    CategoryItem tmpItem = categoryItem.getCategoryItem(categoryItem.getType(), subItemId);
                    int subSize = tmpItem.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL);
                    if (subSize > 0) {
                        if (subSize < size) {
                            // tracks are split between subfolders, keep this item
                            return categoryItem;
                        } else if (subSize == size) {
                            // subfolder holds all tracks, go deeper
                            return initRootItem(tmpItem, category, operationPriority);
                        }
                    }
                } catch (MediaDBException ignore) {

                }

            }
        } catch (MediaDBException ignore) {

        }
        // no deeper root found, keep this item
        return categoryItem;
    }

    /**
     * Runs the whole root and array computation at most once between cleanTempData calls, as long
     * as a root was found.
     */
    private void initTempData() {
        if (mRootFolderTemp == null) {
            final IMediaDB.OPERATION_PRIORITY operationPriority = IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME;
            mRootFolderTemp = getRootFolder(mCategory, operationPriority);

            if(null != mRootFolderTemp) {
                mFoldersIDTemp = getFoldersData(mRootFolderTemp, operationPriority);
                mTrackIDsTemp = getTracksData(mRootFolderTemp, operationPriority);
            }
        }
    }

    @Override
    protected void cleanTempData() {
        mRootFolderTemp = null;
        mFoldersIDTemp = new int[0];
        mTrackIDsTemp = new int[0];
    }

    @Override
    public IUICategoryItem getCategoryItem(int itemID) throws MediaDBException {
        initTempData();
        try {
            if (mRootFolderTemp != null) {
                // Example with 3 folders and 5 tracks: itemID 4 gives track index 1, and itemID 8
                // matches neither range.
                if (itemID < mFoldersIDTemp.length) {
                    CategoryItem tmp = mRootFolderTemp.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, mFoldersIDTemp[itemID]);
                    return new UICategoryItemFolder(this, null, tmp);
                } else {
                    // Indices past both ranges, a missing root, and logged lookup failures all end
                    // in the MediaDBException thrown below.
                    int itemIDTrack = itemID - mFoldersIDTemp.length;
                    if (itemIDTrack < mTrackIDsTemp.length) {
                        final TrackCategoryItem tmp = mRootFolderTemp.getTrack(mTrackIDsTemp[itemIDTrack]);
                        // Track items built here get no parent. They carry their track index and
                        // the total track count.
                        return new UICategoryItemTrack(this, null, tmp, itemIDTrack, mTrackIDsTemp.length);
                    }
                }
            }
        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
        throw new MediaDBException("");
    }

    @Override
    public int getCategoryItemsCount() {
        initTempData();
        // Calling this fills the temp data, so a following getCategoryItem reuses the same arrays.
        return mFoldersIDTemp.length + mTrackIDsTemp.length;
    }

    @Override
    public int getCount() {
        // Stays 0 until a loadData run has found a root.
        if (mRootFolder != null)
            return mFoldersID.length + mTrackIDs.length;
        return 0;
    }

    @Override
    public IUICategoryItem getItem(int pos) throws IBaseCategoryDataModel.UICategoryException {
        try {
            if (mRootFolder != null) {
                // Unlike getCategoryItem, both ranges are bounds-checked here, so negative or
                // too-large positions reach the UICategoryException.
                if (pos >= 0 && pos < mFoldersID.length) {
                    CategoryItem tmp = mRootFolder.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, mFoldersID[pos]);
                    return new UICategoryItemFolder(this, null, tmp);
                } else {
                    int posTrack = pos - mFoldersID.length;
                    if (posTrack >= 0 && posTrack < mTrackIDs.length) {
                        // Each track item receives a fresh folder wrapper around the root as its
                        // parent.
                        UICategoryItemFolder parent = new UICategoryItemFolder(this, null, mRootFolder);
                        final TrackCategoryItem tmp = mRootFolder.getTrack(mTrackIDs[posTrack]);
                        return new UICategoryItemTrack(this, parent, tmp, posTrack, mTrackIDs.length);
                    }
                }
            }
        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
        throw new IBaseCategoryDataModel.UICategoryException();
    }

    @Override
    public void loadData(final Callback callback) {
        // Clearing the temp data first makes the lazy getters recompute rather than serve the
        // state from before this load.
        cleanTempData();
        executeBG(new Runnable() {
            @Override
            public void run() {
                final IMediaDB.OPERATION_PRIORITY operationPriority = IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC;
                mRootFolder = getRootFolder(mCategory, operationPriority);

                if(null != mRootFolder) {
                    mFoldersID = getFoldersData(mRootFolder, operationPriority);
                    mTrackIDs = getTracksData(mRootFolder, operationPriority);
                }
                // The callback is posted to the UI thread even when no root was found. In that
                // case getCount reports 0.
                executeUI(new OnResultRunnable(callback));
            }
        });
    }
}
