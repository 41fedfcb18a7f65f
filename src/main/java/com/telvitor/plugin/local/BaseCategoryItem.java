/*
 * Wraps one category item from the media database so that the local plugin can hand it out as its
 * own object. WrapperCategory.getItem in MediaDB builds one of these for each item of a
 * non-playlist category. Browsing, counting, searching and property reads and writes then reach
 * the underlying item without change. The wrapping layer changes only the result of getTrack;
 * every other override returns exactly what the wrapped item returns.
 */
package com.telvitor.plugin.local;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.OutdatedCountException;
import com.telvitor.db.UnknownCountException;
import com.telvitor.db.TrackCategoryItem;

import java.util.List;

/*
 *  Delegates every call to the wrapped CategoryItem; tracks are wrapped in TrackItem.
 */
class BaseCategoryItem extends CategoryItem {

    /**
     * The wrapped item, fixed at construction and never replaced. Every override reads from or
     * writes to it, so the wrapper keeps no state of its own beyond what the super constructor
     * stores.
     */
    private final CategoryItem mItem;

    /**
     * The item type and ID are handed to the base class so that its own fields match the wrapped
     * item from the start. The argument must not be null, because both values are read from it
     * before the field is set.
     */
    BaseCategoryItem(CategoryItem categoryItem) {
        super(categoryItem.getItemType(), categoryItem.getID());
        mItem = categoryItem;
    }

    @Override
    public Category[] getCategories() throws MediaDBException {
        return mItem.getCategories();
    }

    /**
     * The result comes back unwrapped, so a caller gets the database's own item here rather than a
     * BaseCategoryItem.
     */
    @Override
    public CategoryItem getCategoryItem(IMediaDB.CATEGORY_TYPE type, int iItem) throws MediaDBException {
        return mItem.getCategoryItem(type, iItem);
    }

    @Override
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE type, IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        return mItem.getCategoryItems(type, priority);
    }

    @Override
    public int getCategoryItemsCount(IMediaDB.CATEGORY_TYPE type) throws UnknownCountException, OutdatedCountException {
        return mItem.getCategoryItemsCount(type);
    }

    @Override
    public CoverCategoryItem getCover() throws MediaDBException {
        return mItem.getCover();
    }

    @Override
    public String[] getExtendedTitle() throws MediaDBException {
        return mItem.getExtendedTitle();
    }

    /**
     * Reads the ID from the wrapped item on every call, rather than using the value passed to the
     * super constructor.
     */
    @Override
    public int getID() {
        return mItem.getID();
    }

    @Override
    public IMediaDB.CATEGORY_ITEM_TYPE getItemType() {
        return mItem.getItemType();
    }

    @Override
    public int[] getMoreCategoryItems(IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        return mItem.getMoreCategoryItems(priority);
    }

    @Override
    public int[] getMoreTracks(IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        return mItem.getMoreTracks(priority);
    }

    /**
     * The parent is returned as the wrapped item reports it, not wrapped in this class.
     */
    @Override
    public CategoryItem getParent() throws MediaDBException {
        return mItem.getParent();
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY name) {
        return mItem.getProperty(name);
    }

    @Override
    public long getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY name) {
        return mItem.getPropertyLong(name);
    }

    @Override
    public List<IMediaDB.CATEGORY_ITEM_CAPABILITY> getSupportedCapabilities() throws MediaDBException {
        return mItem.getSupportedCapabilities();
    }

    @Override
    public List<IMediaDB.CATEGORY_ITEM_PROPERTY> getSupportedProperties() throws MediaDBException {
        return mItem.getSupportedProperties();
    }

    @Override
    public String getTitle() {
        return mItem.getTitle();
    }

    /**
     * This is the one place where a result is changed. Each call wraps the fetched track in a new
     * TrackItem, so callers that take single tracks through this item always see the local
     * plugin's track type. getTracks and getMoreTracks return plain ID arrays, which need no
     * wrapping.
     */
    @Override
    public TrackCategoryItem getTrack(int iTrack) throws MediaDBException {
        return new TrackItem(mItem.getTrack(iTrack));
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType, IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        return mItem.getTracks(retrieveType, priority);
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return mItem.getType();
    }

    /**
     * The argument is passed on as it is. When it is another BaseCategoryItem, the wrapped item
     * compares itself against that wrapper and not against the wrapper's inner item.
     */
    @Override
    public boolean itemEquals(CategoryItem item) {
        return mItem.itemEquals(item);
    }

    @Override
    public int[] search(IMediaDB.CATEGORY_ITEM_TYPE type, String value, IMediaDB.PROPERTY_COMPARE_OPERATOR operator, IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        return mItem.search(type, value, operator, priority);
    }

    @Override
    public void setCover(CoverCategoryItem coverItem) {
        mItem.setCover(coverItem);
    }

    /**
     * Returns whatever the wrapped item returns, which can be an object other than this wrapper.
     */
    @Override
    public CategoryItem setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY name, String value) throws MediaDBException {
        return mItem.setProperty(name, value);
    }

    @Override
    public long setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY name, long value) throws MediaDBException {
        return mItem.setPropertyLong(name, value);
    }

    @Override
    public void setTitle(String title) throws MediaDBException {
        mItem.setTitle(title);
    }

    @Override
    public void setTracks(int[] aiTracks) throws MediaDBException {
        mItem.setTracks(aiTracks);
    }

    /**
     * Log and debug output looks the same as for the wrapped item, so the two cannot be told apart
     * there.
     */
    @Override
    public String toString() {
        return mItem.toString();
    }

    /**
     * The overloads from here on take sort, retrieve and filter arguments. They are forwarded in
     * the same way as the shorter forms above.
     */
    @Override
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE type, IMediaDB.CATEGORY_SORT_TYPE sortType, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType, IMediaDB.SearchFilter filter, IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        return mItem.getCategoryItems(type, sortType, retrieveType, filter, priority);
    }

    @Override
    public int getCategoryItemsCount(IMediaDB.CATEGORY_TYPE type, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType) throws UnknownCountException, OutdatedCountException {
        return mItem.getCategoryItemsCount(type, retrieveType);
    }

    @Override
    public int[] getMoreTracks(IMediaDB.CATEGORY_SORT_TYPE sortType, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType, IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        return mItem.getMoreTracks(sortType, retrieveType, priority);
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE sortType, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType, IMediaDB.SearchFilter filter, IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        return mItem.getTracks(sortType, retrieveType, filter, priority);
    }
}
