/*
 * Represents one folder of the local media tree. The constructor loads its record from MediaDB,
 * and parent links it upward, with -1 marking the top folder. Child folders and covers are listed
 * and built directly from MediaDB, tracks are listed through MediaDB.getItems with this folder's
 * ID, and other category requests fall back to CategoryItem. When all tracks are requested in
 * folder order without a filter, getTracks fetches the unsorted list for its length, then rewrites
 * it in place through getTracksRecursiveSortingTree, visiting subfolders before the folder's own
 * files.
 */
package com.telvitor.db.localdb;

import com.telvitor.dashlinq.utils.DataInfoUtils;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB.CATEGORY_ITEM_CAPABILITY;
import com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY;
import com.telvitor.db.IMediaDB.CATEGORY_ITEM_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_SORT_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.IMediaDB.OPERATION_PRIORITY;
import com.telvitor.db.IMediaDB.PROPERTY_COMPARE_OPERATOR;
import com.telvitor.db.IMediaDB.SearchFilter;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.SneakyThrows;

class FolderItemLocal extends CategoryItem {
    private final MediaDB mMediaDB;
    /**
     * ID of the containing folder; for the top folder it is -1, and getParent then returns the
     * folder itself.
     */
    protected int parent;
    /**
     * Directory holding this folder; it stays empty until the record is loaded, and it is combined
     * with the title for FULL_PATH.
     */
    protected String path = "";

    @SneakyThrows
    public FolderItemLocal(MediaDB mediaDB, int id) {
        super(CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_FOLDER, id);
        mMediaDB = mediaDB;

        try {
            // Hands this instance to MediaDB to be filled from the folder record; errors are
            // logged and rethrown undeclared via @SneakyThrows.
            mMediaDB.getItem(getType(), id, this);
        } catch (MediaDBException e) {
            Logger.w(e.getMessage());
            throw e;
        }
    }

    @Override
    public Category[] getCategories() {
        // A folder offers its subfolders and its songs; the songs category lists only the
        // pseudo-ID 0.
        return new Category[]{new CategoryLocal(mMediaDB, CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS), new CategoryLocal(mMediaDB, CATEGORY_TYPE.CATEGORY_TYPE_SONGS)};
    }

    @Override
    public CategoryItem getCategoryItem(CATEGORY_TYPE categoryType, int categoryItemID) throws MediaDBException {
        switch (categoryType) {
            case CATEGORY_TYPE_FOLDERS:
                return new FolderItemLocal(mMediaDB, categoryItemID);
            case CATEGORY_TYPE_COVERS:
                return new CoverItemLocal(mMediaDB, categoryItemID);
            default:
                return super.getCategoryItem(categoryType, categoryItemID);
        }
    }

    @Override
    public int[] getCategoryItems(CATEGORY_TYPE categoryType, CATEGORY_SORT_TYPE sortType, CATEGORY_RETRIEVE_TYPE retrieveType, SearchFilter filter, OPERATION_PRIORITY priority) throws MediaDBException {
        switch (categoryType) {
            case CATEGORY_TYPE_FOLDERS:
            case CATEGORY_TYPE_COVERS:
                // Lists children of this folder by its own type and ID, passing sort, retrieve
                // type and filter through to MediaDB.
                return mMediaDB.getItems(getType(), getID(), categoryType, sortType, retrieveType, filter);
            default:
                return super.getCategoryItems(categoryType, sortType, retrieveType, filter, priority);
        }
    }

    @Override
    public CoverCategoryItem getCover() {
        return null;
    }

    @Override
    public String[] getExtendedTitle() {
        // The array always has one slot, left null if the description cannot be built.
        String[] result = new String[]{null};

        try {
            result[0] = DataInfoUtils.getCategoryItemDescription(this);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public CategoryItem getParent() throws MediaDBException {
        final int id = parent;

        // The top folder is its own parent, so walking upward stops there instead of looking up ID
        // -1.
        if (id == -1) {
            return this;
        }

        // The new FolderItemLocal already loads its record in its constructor, and MediaDB.getItem
        // is then handed that instance for the same ID.
        return mMediaDB.getItem(CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, id, new FolderItemLocal(mMediaDB, id));
    }

    @Override
    public String getProperty(CATEGORY_ITEM_PROPERTY propertyID) {
        switch (propertyID) {
            case CATEGORY_ITEM_PROPERTY_URL:
                return path;
            case CATEGORY_ITEM_PROPERTY_FULL_PATH:
                // Example: path "/sdcard/Music" and title "Rock" give "/sdcard/Music/Rock".
                return new File(path, getTitle()).getAbsolutePath();
        }

        return super.getProperty(propertyID);
    }

    @Override
    public long getPropertyLong(CATEGORY_ITEM_PROPERTY propertyID) {
        switch (propertyID) {
            case CATEGORY_ITEM_PROPERTY_PARENT_ID:
                return parent;
        }

        return super.getPropertyLong(propertyID);
    }

    @Override
    public List<CATEGORY_ITEM_CAPABILITY> getSupportedCapabilities() {
        final List<CATEGORY_ITEM_CAPABILITY> capabilities = new ArrayList<>();

        // If the base list cannot be read, the folder still reports ADD_TO_PLAYLIST on its own.
        try {
            capabilities.addAll(super.getSupportedCapabilities());
        } catch (MediaDBException ignored) {
        }

        capabilities.add(CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_ADD_TO_PLAYLIST);

        return capabilities;
    }

    @Override
    public TrackCategoryItem getTrack(int id) throws MediaDBException {
        return new TrackItemLocal(mMediaDB, id);
    }

    @Override
    public int[] getTracks(CATEGORY_SORT_TYPE sortType, CATEGORY_RETRIEVE_TYPE retrieveType, SearchFilter filter, OPERATION_PRIORITY priority) throws MediaDBException {
        int[] trackIDs;
        // Folder-order requests for all tracks without a filter use the unsorted list only to size
        // the result, then overwrite it in place.
        if (retrieveType == CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL && sortType == CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_FOLDER && filter == null) {
            trackIDs = mMediaDB.getItems(getType(), getID(), CATEGORY_TYPE.CATEGORY_TYPE_TRACKS, CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE, retrieveType, filter);
            // Example: folder A with subfolder B holding b1 and b2, plus A's own a1, ends as [b1,
            // b2, a1]; any slot the walk does not write keeps its unsorted ID.
            getTracksRecursiveSortingTree(this, trackIDs, 0, priority);
        } else {
            trackIDs = mMediaDB.getItems(getType(), getID(), CATEGORY_TYPE.CATEGORY_TYPE_TRACKS, sortType, retrieveType, filter);
        }

        return trackIDs;
    }

    @Override
    public CATEGORY_TYPE getType() {
        return CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS;
    }

    @Override
    public int[] search(CATEGORY_ITEM_TYPE base, String category, PROPERTY_COMPARE_OPERATOR op, OPERATION_PRIORITY priority) throws MediaDBException {
        // The track named by category is looked up inside this folder's full path, giving at most
        // one ID.
        final String fullPath = getProperty(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FULL_PATH);

        final int trackID = mMediaDB.findTrackID(fullPath, category);

        // A result of -1 from findTrackID means no match, and the method returns an empty array
        // rather than null.
        if (trackID != -1) {
            return new int[]{
                    trackID
            };
        }

        return new int[0];
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "folder #%4d, parent #%4d, path= %s", getID(), parent, getProperty(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FULL_PATH));
    }

    // Writes the tracks of all subfolders (depth first, by file name), then the folder's own tracks,
    // into result starting at startPos; returns the number of track IDs written.
    private int getTracksRecursiveSortingTree(FolderItemLocal parent, int[] result, int startPos, OPERATION_PRIORITY priority) throws MediaDBException {
        // A null folder, or the top-folder ID -1, adds no tracks.
        if (parent == null || parent.getID() == -1) {
            return 0;
        }

        int trackCount = 0;
        // Child folder IDs are walked in the order this returns them, each one recursing before
        // the next.
        final int[] folderIDs = parent.getCategoryItems(CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, priority);
        for (int nItemID : folderIDs) {
            final FolderItemLocal track = new FolderItemLocal(mMediaDB, nItemID);
            // Each subfolder writes from the current startPos, and its count advances startPos so
            // the next sibling follows directly after it.
            final int count = getTracksRecursiveSortingTree(track, result, startPos, priority);
            trackCount += count;
            startPos += count;
        }

        // LEAF retrieval gives only this folder's own tracks, sorted by file name, placed after
        // all subfolder tracks.
        final int[] items = mMediaDB.getItems(CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, parent.getID(),
                CATEGORY_TYPE.CATEGORY_TYPE_TRACKS, CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_FILENAME, CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF);

        // The block is copied only if it fits entirely in the remaining slots; otherwise these
        // tracks are skipped and not counted, so the next block starts where this one would have.
        if (result.length >= startPos && (result.length - startPos) >= items.length) {
            System.arraycopy(items, 0, result, startPos, items.length);
            trackCount += items.length;
        }

        return trackCount;
    }
}
