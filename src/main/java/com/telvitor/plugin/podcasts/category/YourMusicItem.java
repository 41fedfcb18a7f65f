/*
 * Implements the item behind a user-library category, with its behaviour chosen by the category
 * type given at construction. Favorites and recents act as track containers whose track ids and
 * tracks come from the local repository. A podcasts-type item instead lists the local repository's
 * sorted ids as playlist children. Calls that do not match the item's type throw a media DB
 * exception rather than returning an empty result.
 */
package com.telvitor.plugin.podcasts.category;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.podcasts.utils.PluginUtils;

class YourMusicItem extends CategoryItem {

    /**
     * Fixed for the item's lifetime; the methods below branch on it.
     */
    private final IMediaDB.CATEGORY_TYPE mCategoryType;

    YourMusicItem(IMediaDB.CATEGORY_TYPE categoryType, int id) {
        super(id);
        mCategoryType = categoryType;
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return mCategoryType;
    }

    @Override
    public Category[] getCategories() {
        // Favorites and recents point to the songs category; any other type points to playlists.
        return new Category[]{new PodcastCategory(
                getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FAVORITES || getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECENTS
                        ? IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS
                        : IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS
        )};
    }

    @Override
    public CategoryItem getCategoryItem(IMediaDB.CATEGORY_TYPE catType, int itemID) throws MediaDBException {
        // Both conditions must hold, so only a podcasts-type item resolves playlist children; a
        // favorites item asked for a playlist, for example, throws category-not-found.
        if (getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PODCASTS && catType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
            return PluginUtils.getLocalRepository().getCategory(itemID);
        }

        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_CATEGORY_NOT_FOUND);
    }

    @Override
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE catType,
                                  IMediaDB.CATEGORY_SORT_TYPE sort,
                                  IMediaDB.CATEGORY_RETRIEVE_TYPE retrieve,
                                  IMediaDB.SearchFilter searchFilter,
                                  IMediaDB.OPERATION_PRIORITY op) throws MediaDBException {

        if (getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PODCASTS && catType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
            // Uses the same false argument to getSortedIds that YourMusicCategory passes for its
            // following list.
            return PluginUtils.getLocalRepository().getSortedIds(false);
        }

        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_CATEGORY_NOT_FOUND);
    }

    @Override
    public String[] getExtendedTitle() {
        return new String[]{"all"};
    }

    @Override
    public long getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        // Reports the item as available offline (1) regardless of its content; other properties go
        // to the base class.
        if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE)
            return 1;
        return super.getPropertyLong(property);
    }

    @Override
    public TrackCategoryItem getTrack(int id) throws MediaDBException {
        if (getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FAVORITES || getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECENTS) {
            return PluginUtils.getLocalRepository().getTrack(id);
        }

        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE sort, IMediaDB.CATEGORY_RETRIEVE_TYPE catRetrieving, IMediaDB.SearchFilter searchFilter, IMediaDB.OPERATION_PRIORITY op) throws MediaDBException {
        // Favorites list the local repository's category ids and recents list its remote category
        // ids, while getTrack resolves an id for both types through the same repository.
        if (getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FAVORITES) {
            return PluginUtils.getLocalRepository().getCategoryIds();

        } else if (getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECENTS) {
            return PluginUtils.getLocalRepository().getRemoteCategoryIds();
        }

        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public String getTitle() {
        switch (getType()) {
            case CATEGORY_TYPE_PODCASTS:
                return App.get().getString(R.string.podcasts_title);
            case CATEGORY_TYPE_FAVORITES:
                return App.get().getString(R.string.favorites_title);
            case CATEGORY_TYPE_RECENTS:
                return App.get().getString(R.string.recents_title);

            default:
                // Types without a title resource get an empty title.
                return "";
        }
    }

}
