/*
 * Wraps an item from the media DB and forwards type, cover and extended title to it. It narrows
 * the track list and hands tracks out from the plugin's local repository instead of the wrapped
 * item.
 */
package com.telvitor.plugin.pandora.category;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.pandora.utils.PluginUtils;

/**
 * An album of Your Music: the media DB's album item, listing only the saved (favorite) songs and
 * handing them out as Pandora tracks, so they play through the plugin's cache.
 */
public class PandoraAlbumsItem extends CategoryItem {

    /**
     * Matches tracks whose FAVORITE property equals 1.
     */
    private static final IMediaDB.SearchFilter SAVED = new IMediaDB.SearchFilter(
            IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE,
            IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_EQUAL,
            1);

    private final CategoryItem mItem;

    public PandoraAlbumsItem(CategoryItem item) {
        // Takes the wrapped item's type and id, and copies its title into the inherited field.
        super(item.getItemType(), item.getID());
        mItem = item;
        title = item.getTitle();
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return mItem.getType();
    }

    @Override
    public Category[] getCategories() {
        // Only a songs category is offered below the item.
        return new Category[]{
                new PandoraCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS)
        };
    }

    @Override
    public CoverCategoryItem getCover() throws MediaDBException {
        return mItem.getCover();
    }

    @Override
    public String[] getExtendedTitle() throws MediaDBException {
        return mItem.getExtendedTitle();
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE sortType, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType,
                           IMediaDB.SearchFilter filter, IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        // The caller's sort type and filter are ignored: tracks always come in track-number order,
        // and only the saved ones.
        return mItem.getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_TRACKNUM, retrieveType, SAVED, priority);
    }

    @Override
    public TrackCategoryItem getTrack(int trackId) throws MediaDBException {
        // Tracks are looked up by id in the local repository, not in the wrapped item.
        return PluginUtils.getLocalRepository().getTrack(trackId);
    }
}
