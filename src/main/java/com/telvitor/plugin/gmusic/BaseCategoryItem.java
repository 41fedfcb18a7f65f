/*
 * Wraps an existing CategoryItem and forwards every overridden call to it with the same arguments,
 * returning its result unchanged. The one exception is getTrack, which wraps the returned track in
 * a TrackItem. The wrapped item holds all the state: ID, type, properties, title, tracks and cover
 * are read and written through it. This object keeps only the reference and what its superclass
 * constructor received.
 */
package com.telvitor.plugin.gmusic;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.OutdatedCountException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.db.UnknownCountException;

import java.util.List;

class BaseCategoryItem extends CategoryItem {

    /**
     * Target of every forwarded call. It is set once in the constructor and never replaced, and
     * the constructor dereferences it straight away, so the item passed in must not be null.
     */
    private final CategoryItem mItem;

    BaseCategoryItem(CategoryItem item) {
        // The superclass needs a type and an ID when it is built, so both are taken from the
        // wrapped item before it is stored.
        super(item.getItemType(), item.getID());
        mItem = item;
    }

    @Override
    public Category[] getCategories() throws MediaDBException {
        return mItem.getCategories();
    }

    @Override
    public CategoryItem getCategoryItem(IMediaDB.CATEGORY_TYPE type, int index) throws MediaDBException {
        return mItem.getCategoryItem(type, index);
    }

    @Override
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE type, IMediaDB.OPERATION_PRIORITY operation_priority) throws MediaDBException {
        return mItem.getCategoryItems(type, operation_priority);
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
     * Asks the wrapped item on each call instead of relying on the ID handed to the superclass
     * constructor.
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
    public int[] getMoreCategoryItems(IMediaDB.OPERATION_PRIORITY operation_priority) throws MediaDBException {
        return mItem.getMoreCategoryItems(operation_priority);
    }

    @Override
    public int[] getMoreTracks(IMediaDB.OPERATION_PRIORITY operation_priority) throws MediaDBException {
        return mItem.getMoreTracks(operation_priority);
    }

    @Override
    public CategoryItem getParent() throws MediaDBException {
        return mItem.getParent();
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY category_item_property) {
        return mItem.getProperty(category_item_property);
    }

    @Override
    public long getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY category_item_property) {
        return mItem.getPropertyLong(category_item_property);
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
     * The only method that does more than forward. The track from the wrapped item is put into a
     * new TrackItem on each call, so two calls with the same index return two distinct objects.
     */
    @Override
    public TrackCategoryItem getTrack(int index) throws MediaDBException {
        return new TrackItem(mItem.getTrack(index));
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE category_retrieve_type, IMediaDB.OPERATION_PRIORITY operation_priority) throws MediaDBException {
        return mItem.getTracks(category_retrieve_type, operation_priority);
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return mItem.getType();
    }

    /**
     * The wrapped item compares itself with the argument as given. If another wrapper is passed,
     * the wrapped item receives that BaseCategoryItem, not the item inside it.
     */
    @Override
    public boolean itemEquals(CategoryItem categoryItem) {
        return mItem.itemEquals(categoryItem);
    }

    @Override
    public int[] search(IMediaDB.CATEGORY_ITEM_TYPE category_item_type, String s, IMediaDB.PROPERTY_COMPARE_OPERATOR property_compare_operator, IMediaDB.OPERATION_PRIORITY operation_priority) throws MediaDBException {
        return mItem.search(category_item_type, s, property_compare_operator, operation_priority);
    }

    /**
     * Setters forward too, so the change lands on the wrapped item and nothing is kept here.
     */
    @Override
    public void setCover(CoverCategoryItem coverCategoryItem) {
        mItem.setCover(coverCategoryItem);
    }

    @Override
    public CategoryItem setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY category_item_property, String s) throws MediaDBException {
        return mItem.setProperty(category_item_property, s);
    }

    @Override
    public long setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY category_item_property, long l) throws MediaDBException {
        return mItem.setPropertyLong(category_item_property, l);
    }

    @Override
    public void setTitle(String s) throws MediaDBException {
        mItem.setTitle(s);
    }

    @Override
    public void setTracks(int[] ints) throws MediaDBException {
        mItem.setTracks(ints);
    }

    @Override
    public String toString() {
        return mItem.toString();
    }

    /**
     * These overloads take sort, retrieve type and filter and forward the same way as the shorter
     * forms above; no argument is checked or altered here.
     */
    @Override
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE category_type, IMediaDB.CATEGORY_SORT_TYPE category_sort_type, IMediaDB.CATEGORY_RETRIEVE_TYPE category_retrieve_type, IMediaDB.SearchFilter searchFilter, IMediaDB.OPERATION_PRIORITY operation_priority) throws MediaDBException {
        return mItem.getCategoryItems(category_type, category_sort_type, category_retrieve_type, searchFilter, operation_priority);
    }

    @Override
    public int getCategoryItemsCount(IMediaDB.CATEGORY_TYPE category_type, IMediaDB.CATEGORY_RETRIEVE_TYPE category_retrieve_type) throws UnknownCountException, OutdatedCountException {
        return mItem.getCategoryItemsCount(category_type, category_retrieve_type);
    }

    @Override
    public int[] getMoreTracks(IMediaDB.CATEGORY_SORT_TYPE category_sort_type, IMediaDB.CATEGORY_RETRIEVE_TYPE category_retrieve_type, IMediaDB.OPERATION_PRIORITY operation_priority) throws MediaDBException {
        return mItem.getMoreTracks(category_sort_type, category_retrieve_type, operation_priority);
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE category_sort_type, IMediaDB.CATEGORY_RETRIEVE_TYPE category_retrieve_type, IMediaDB.SearchFilter searchFilter, IMediaDB.OPERATION_PRIORITY operation_priority) throws MediaDBException {
        return mItem.getTracks(category_sort_type, category_retrieve_type, searchFilter, operation_priority);
    }

}
