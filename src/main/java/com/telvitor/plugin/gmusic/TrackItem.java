/*
 * Wraps a TrackCategoryItem and forwards nearly every call to it, changing only how saved and
 * cached state is reported and changed. Cache progress comes from whether a file exists for the
 * wrapped track. The save and offline flags and the SAVE capability come from
 * CategoryItemUtils.isLoaded on this wrapper. Clearing SAVE deletes the stored files before the
 * wrapped track records the change. Everything else, including the ID, the title and the category
 * and track queries, is answered by the wrapped track.
 */
package com.telvitor.plugin.gmusic;

import com.telvitor.dashlinq.utils.CategoryItemUtils;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.OutdatedCountException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.db.UnknownCountException;
import com.telvitor.media.IMediaStream;

import java.util.List;

class TrackItem extends TrackCategoryItem {
    /**
     * This is the wrapped track. Every method without its own logic reads or writes through it, so
     * setters called on the wrapper change this object and not the base-class state.
     */
    private final TrackCategoryItem mTrack;

    TrackItem(TrackCategoryItem track) {
        // The base class receives the same ID, yet getID below still asks the wrapped track.
        super(track.getID());
        mTrack = track;
    }

    @Override
    public Category[] getCategories() throws MediaDBException {
        return mTrack.getCategories();
    }

    @Override
    public CategoryItem getCategoryItem(IMediaDB.CATEGORY_TYPE type, int number) throws MediaDBException {
        return mTrack.getCategoryItem(type, number);
    }

    @Override
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE filter_type, IMediaDB.OPERATION_PRIORITY operationPriority) throws MediaDBException {
        return mTrack.getCategoryItems(filter_type, operationPriority);
    }

    @Override
    public int getCategoryItemsCount(IMediaDB.CATEGORY_TYPE filter_type) throws UnknownCountException, OutdatedCountException {
        return mTrack.getCategoryItemsCount(filter_type);
    }

    @Override
    public CoverCategoryItem getCover() throws MediaDBException {
        return mTrack.getCover();
    }

    @Override
    public String[] getExtendedTitle() throws MediaDBException {
        return mTrack.getExtendedTitle();
    }

    @Override
    public int getID() {
        return mTrack.getID();
    }

    @Override
    public IMediaStream.StreamMimeType getMimeType() {
        return mTrack.getMimeType();
    }

    @Override
    public int[] getMoreCategoryItems(IMediaDB.OPERATION_PRIORITY operationPriority)
            throws MediaDBException {
        return mTrack.getMoreCategoryItems(operationPriority);
    }

    @Override
    public int[] getMoreTracks(IMediaDB.OPERATION_PRIORITY operationPriority) throws MediaDBException {
        return mTrack.getMoreTracks(operationPriority);
    }

    @Override
    public CategoryItem getParent() throws MediaDBException {
        return mTrack.getParent();
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        return mTrack.getProperty(property);
    }

    @Override
    public long getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        switch (property) {
            // The result is all or nothing: 100 when a file exists for the wrapped track and 0
            // otherwise, never a partial value.
            case CATEGORY_ITEM_PROPERTY_CACHE_PROGRESS: {
                return CategoryItemUtils.isExistsFileByTrack(mTrack) ? (long) 100 : 0;
            }
            case CATEGORY_ITEM_PROPERTY_SAVE:
            case CATEGORY_ITEM_PROPERTY_OFFLINE: {
                // SAVE and OFFLINE give the same answer: 1 when isLoaded holds for this wrapper
                // and 0 otherwise. The wrapper is passed, not mTrack.
                return CategoryItemUtils.isLoaded(TrackItem.this) ? (long) 1 : 0;
            }
            default: {
                // Any other property is read from the wrapped track unchanged.
                return mTrack.getPropertyLong(property);
            }
        }
    }

    @Override
    public List<IMediaDB.CATEGORY_ITEM_CAPABILITY> getSupportedCapabilities() throws MediaDBException {
        // add is called on the list the wrapped track returned, so that list has to be modifiable.
        List<IMediaDB.CATEGORY_ITEM_CAPABILITY> list = mTrack.getSupportedCapabilities();
        // SAVE is offered only for a loaded track; for any other track the list comes back exactly
        // as the wrapped track gave it.
        if (CategoryItemUtils.isLoaded(TrackItem.this)) {
            list.add(IMediaDB.CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_SAVE);
        }
        return list;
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
    public TrackCategoryItem getTrack(final int number) throws MediaDBException {
        return mTrack.getTrack(number);
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE category_retrieve_type, IMediaDB.OPERATION_PRIORITY operationPriority) throws MediaDBException {
        return mTrack.getTracks(category_retrieve_type, operationPriority);
    }

    @Override
    public boolean itemEquals(final CategoryItem newItem) {
        // Equality is decided by the wrapped track, with the argument passed as given.
        return mTrack.itemEquals(newItem);
    }

    @Override
    public int[] search(IMediaDB.CATEGORY_ITEM_TYPE type, String pattern,
                        IMediaDB.PROPERTY_COMPARE_OPERATOR operator, IMediaDB.OPERATION_PRIORITY operationPriority)
            throws MediaDBException {
        return mTrack.search(type, pattern, operator, operationPriority);
    }

    @Override
    public void setCover(final CoverCategoryItem cover) {
        mTrack.setCover(cover);
    }

    @Override
    public CategoryItem setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY property, String value) throws MediaDBException {
        return mTrack.setProperty(property, value);
    }

    @Override
    public long setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY property, long value) throws MediaDBException {
        // Only SAVE set to 0 triggers deletion. The files are removed first, then the wrapped
        // track stores the value. SAVE set to 1, or any other property, is only forwarded.
        if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SAVE && value == 0) {
            CategoryItemUtils.deleteTracksFileByCategory(TrackItem.this);
        }
        return mTrack.setPropertyLong(property, value);
    }

    @Override
    public void setTitle(final String title) throws MediaDBException {
        mTrack.setTitle(title);
    }

    @Override
    public void setTracks(final int[] tracks) throws MediaDBException {
        mTrack.setTracks(tracks);
    }

    @Override
    public String toString() {
        // String output, including log lines that print this item, shows the wrapped track.
        return mTrack.toString();
    }

    @Override
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE filter_type, IMediaDB.CATEGORY_SORT_TYPE sort_type, IMediaDB.CATEGORY_RETRIEVE_TYPE type, IMediaDB.SearchFilter searchFilter, IMediaDB.OPERATION_PRIORITY operationPriority) throws MediaDBException {
        // The overloads that take sort type, retrieve type and search filter are forwarded
        // unchanged as well.
        return mTrack.getCategoryItems(filter_type, sort_type, type, searchFilter, operationPriority);
    }

    @Override
    public int getCategoryItemsCount(IMediaDB.CATEGORY_TYPE filter_type, IMediaDB.CATEGORY_RETRIEVE_TYPE category_retrieve_type) throws UnknownCountException, OutdatedCountException {
        return mTrack.getCategoryItemsCount(filter_type, category_retrieve_type);
    }

    @Override
    public int[] getMoreTracks(IMediaDB.CATEGORY_SORT_TYPE sort_type, IMediaDB.CATEGORY_RETRIEVE_TYPE type, IMediaDB.OPERATION_PRIORITY operationPriority) throws MediaDBException {
        return mTrack.getMoreTracks(sort_type, type, operationPriority);
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE sort_type, IMediaDB.CATEGORY_RETRIEVE_TYPE category_retrieve_type, IMediaDB.SearchFilter searchFilter, IMediaDB.OPERATION_PRIORITY operationPriority) throws MediaDBException {
        return mTrack.getTracks(sort_type, category_retrieve_type, searchFilter, operationPriority);
    }
}
