/*
 * Wraps an existing TrackCategoryItem and forwards each method it overrides to that track, with
 * one exception: reading the offline property as a long always yields 1, whatever the wrapped
 * track holds. Because the wrapper is itself a TrackCategoryItem, it can be passed anywhere a
 * track is expected. It keeps no state beyond the wrapped reference. Setters therefore write
 * straight through, and later reads see the change.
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
import com.telvitor.media.IMediaStream;

import java.util.List;

/*package */class TrackItem extends TrackCategoryItem {
    /**
     * The wrapped track, which every overridden method reads or writes through. The constructor
     * dereferences it at once, so a null track fails at construction.
     */
    private final TrackCategoryItem mTrack;

    /**
     * Seeding the base class with the wrapped track's ID keeps the inherited ID in step with the
     * track being wrapped.
     */
    TrackItem(TrackCategoryItem track) {
        super(track.getID());
        mTrack = track;
    }

    @Override
    public Category[] getCategories() throws MediaDBException {
        return mTrack.getCategories();
    }

    @Override
    public CategoryItem getCategoryItem(IMediaDB.CATEGORY_TYPE type, int index) throws MediaDBException {
        return mTrack.getCategoryItem(type, index);
    }

    @Override
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE type,
                                  IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        return mTrack.getCategoryItems(type, priority);
    }

    @Override
    public int getCategoryItemsCount(IMediaDB.CATEGORY_TYPE type) throws UnknownCountException, OutdatedCountException {
        return mTrack.getCategoryItemsCount(type);
    }

    @Override
    public CoverCategoryItem getCover() throws MediaDBException {
        return mTrack.getCover();
    }

    @Override
    public String[] getExtendedTitle() throws MediaDBException {
        return mTrack.getExtendedTitle();
    }

    /**
     * Reads the ID live from the wrapped track rather than from the base class. Both values agree
     * unless the wrapped track's ID changes after construction.
     */
    @Override
    public int getID() {
        return mTrack.getID();
    }

    @Override
    public IMediaStream.StreamMimeType getMimeType() {
        return mTrack.getMimeType();
    }

    @Override
    public int[] getMoreCategoryItems(IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        return mTrack.getMoreCategoryItems(priority);
    }

    @Override
    public int[] getMoreTracks(IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        return mTrack.getMoreTracks(priority);
    }

    @Override
    public CategoryItem getParent() throws MediaDBException {
        return mTrack.getParent();
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        return mTrack.getProperty(property);
    }

    /**
     * Only CATEGORY_ITEM_PROPERTY_OFFLINE is replaced; every other property is forwarded. For
     * example, a wrapped track that reports 0 for offline yields 1 here. The String form
     * getProperty is not special-cased, so it still returns the wrapped value. A setPropertyLong
     * on the offline property writes through, but reading it back here still gives 1.
     */
    @Override
    public long getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        long res;
        // Switching on a null enum throws NullPointerException, so a null property fails here
        // before any call reaches the wrapped track.
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_OFFLINE: {
                res = 1;
                break;
            }
            default: {
                res = mTrack.getPropertyLong(property);
            }
        }
        return res;
    }

    @Override
    public List<IMediaDB.CATEGORY_ITEM_CAPABILITY> getSupportedCapabilities() throws MediaDBException {
        return mTrack.getSupportedCapabilities();
    }

    @Override
    public List<IMediaDB.CATEGORY_ITEM_PROPERTY> getSupportedProperties() throws MediaDBException {
        return mTrack.getSupportedProperties();
    }

    @Override
    public String getTitle() {
        return mTrack.getTitle();
    }

    @Override
    public TrackCategoryItem getTrack(int position) throws MediaDBException {
        return mTrack.getTrack(position);
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE category_retrieve_type, IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        return mTrack.getTracks(category_retrieve_type, priority);
    }

    /**
     * Equality follows the wrapped track's own rule, so comparing this wrapper against another
     * item gives the same answer as comparing the wrapped track.
     */
    @Override
    public boolean itemEquals(CategoryItem categoryItem) {
        return mTrack.itemEquals(categoryItem);
    }

    @Override
    public int[] search(IMediaDB.CATEGORY_ITEM_TYPE category_item_type, String search,
                        IMediaDB.PROPERTY_COMPARE_OPERATOR property_compare_operator,
                        IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        return mTrack.search(category_item_type, search, property_compare_operator, priority);
    }

    @Override
    public void setCover(CoverCategoryItem coverCategoryItem) {
        mTrack.setCover(coverCategoryItem);
    }

    @Override
    public CategoryItem setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY category_item_property, String value) throws MediaDBException {
        return mTrack.setProperty(category_item_property, value);
    }

    @Override
    public long setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY category_item_property, long value) throws MediaDBException {
        return mTrack.setPropertyLong(category_item_property, value);
    }

    @Override
    public void setTitle(String title) throws MediaDBException {
        mTrack.setTitle(title);
    }

    @Override
    public void setTracks(int[] tracks) throws MediaDBException {
        mTrack.setTracks(tracks);
    }

    /**
     * Delegating keeps log and debug output identical to the wrapped track's.
     */
    @Override
    public String toString() {
        return mTrack.toString();
    }

    /**
     * The five-argument overload is forwarded with its arguments unchanged, just like the
     * two-argument form above.
     */
    @Override
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE category,
                                  IMediaDB.CATEGORY_SORT_TYPE sort_by_column, IMediaDB.CATEGORY_RETRIEVE_TYPE category_retrieve_type,
                                  IMediaDB.SearchFilter filter, IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        return mTrack.getCategoryItems(category, sort_by_column, category_retrieve_type, filter, priority);
    }

    @Override
    public int getCategoryItemsCount(IMediaDB.CATEGORY_TYPE type,
                                     IMediaDB.CATEGORY_RETRIEVE_TYPE category_retrieve_type) throws UnknownCountException, OutdatedCountException {
        return mTrack.getCategoryItemsCount(type, category_retrieve_type);
    }

    @Override
    public int[] getMoreTracks(IMediaDB.CATEGORY_SORT_TYPE sort_by_column, IMediaDB.CATEGORY_RETRIEVE_TYPE category_retrieve_type, IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        return mTrack.getMoreTracks(sort_by_column, category_retrieve_type, priority);
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE sort_by_column, IMediaDB.CATEGORY_RETRIEVE_TYPE category_retrieve_type, IMediaDB.SearchFilter filter, IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        return mTrack.getTracks(sort_by_column, category_retrieve_type, filter, priority);
    }
}
