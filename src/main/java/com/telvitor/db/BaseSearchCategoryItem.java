/*
 * Holds one category's search results as an array of IDs for BaseSearchCategory. Results enter
 * through setItems or setTracks and leave through getCategoryItems or getTracks, each copying the
 * array so the holder and its callers never share it. Single-entry lookups go to the
 * GetItemCommand supplied by the owner, while type and title come from the wrapped Category.
 */
package com.telvitor.db;

import com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_SORT_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.IMediaDB.OPERATION_PRIORITY;
import com.telvitor.db.IMediaDB.SearchFilter;

import lombok.SneakyThrows;

public class BaseSearchCategoryItem extends CategoryItem {

    /**
     * transient keeps the command out of Java serialization and out of Gson's default field
     * output.
     */
    private final transient GetItemCommand mGetItemCommand;
    private final Category mCategory;
    private int[] mItems = new int[0];

    BaseSearchCategoryItem(Category category, GetItemCommand getItemCommand) {
        super(category.getType().getValue());
        mCategory = category;
        mGetItemCommand = getItemCommand;
    }

    @Override
    public Category[] getCategories() {
        return new Category[]{mCategory};
    }

    @Override
    public CategoryItem getCategoryItem(CATEGORY_TYPE type, int index) throws MediaDBException {
        return mGetItemCommand.getCategoryItem(type, index);
    }

    @Override
    @SneakyThrows
    public int[] getCategoryItems(CATEGORY_TYPE category, CATEGORY_SORT_TYPE type, CATEGORY_RETRIEVE_TYPE retrieve, SearchFilter filter, OPERATION_PRIORITY priority) {
        // Only the wrapped category's own type is served; any other type raises
        // MEDIADB_EXCEPTION_NOT_SUPPORTED, and sort, retrieve, filter and priority are ignored.
        if (category != getType())
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        return mItems.clone();
    }

    @Override
    public String[] getExtendedTitle() {
        // The count is the number of stored IDs, e.g. three song IDs select the Nsongs plural for
        // quantity 3.
        return new String[]{Category.getDescription(mCategory.getType(), mItems.length)};
    }

    @Override
    public String getTitle() {
        return Category.getTitle(mCategory.getType());
    }

    @Override
    public TrackCategoryItem getTrack(int index) throws MediaDBException {
        return mGetItemCommand.getTrack(index);
    }

    @Override
    @SneakyThrows
    public int[] getTracks(CATEGORY_SORT_TYPE type, CATEGORY_RETRIEVE_TYPE retrieve, SearchFilter filter, OPERATION_PRIORITY priority) {
        // Track lists are served only for SONGS or TRACKS categories.
        if (getType() != CATEGORY_TYPE.CATEGORY_TYPE_SONGS && getType() != CATEGORY_TYPE.CATEGORY_TYPE_TRACKS)
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        return mItems.clone();
    }

    @Override
    public CATEGORY_TYPE getType() {
        return mCategory.getType();
    }

    protected void setItems(int[] items) {
        mItems = items.clone();
    }

    @Override
    public void setTracks(int[] tracks) {
        // A null array leaves the current results unchanged.
        if (tracks != null) {
            mItems = tracks.clone();
        }
    }

    /**
     * Supplied by the owner of the search to resolve single entries on demand.
     */
    public interface GetItemCommand {
        CategoryItem getCategoryItem(CATEGORY_TYPE type, int index) throws MediaDBException;

        TrackCategoryItem getTrack(int id) throws MediaDBException;
    }
}
