/*
 * Exposes one podcast genre as a podcasts-type item whose children are remote-playlist entries,
 * the episode ids of that genre. getCategoryItems fetches the episode ids lazily from the podcasts
 * repository and caches them in mItems, which getCategoryItemsCount then reads, so the count stays
 * unknown until the items have been fetched once. Child ids resolve to items through the local
 * repository.
 */
package com.telvitor.plugin.podcasts.category;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.OutdatedCountException;
import com.telvitor.db.UnknownCountException;
import com.telvitor.plugin.podcasts.repository.IPodcastsRepository;
import com.telvitor.plugin.podcasts.utils.PluginUtils;

import lombok.SneakyThrows;

class SubGenreItem extends BaseGenre {
    private Genre mGenre;
    private String mTitle;
    /**
     * Episode id cache. Empty means not yet fetched, and an empty fetch result leaves it empty, so
     * the next call fetches again.
     */
    private int[] mItems = {};

    SubGenreItem(Genre genre) {
        super(genre.getGenreId());
        mGenre = genre;
        mTitle = mGenre.getTitle();
    }

    private boolean hasItems() {
        return mItems.length > 0;
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PODCASTS;
    }

    @Override
    public Category[] getCategories() {
        return new Category[]{new PodcastCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS)};
    }

    @Override
    @SneakyThrows
    public CategoryItem getCategoryItem(IMediaDB.CATEGORY_TYPE catType, int itemID) {
        if (catType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS)
            return PluginUtils.getLocalRepository().getCategory(itemID);
        return super.getCategoryItem(catType, itemID);
    }

    @Override
    public int getCategoryItemsCount(IMediaDB.CATEGORY_TYPE catType, IMediaDB.CATEGORY_RETRIEVE_TYPE cat) throws UnknownCountException, OutdatedCountException {
        // The checks run in order: with no cache the count is unknown, an unavailable repository
        // gives 0, an offline podcast marks the cached count as outdated, and otherwise the cached
        // length is returned, so 12 fetched episodes give 12.
        if (catType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS) {
            if (!hasItems())
                throw new UnknownCountException();

            IPodcastsRepository repository;
            try {
                repository = PluginUtils.getPodcastsRepository();
            } catch (MediaDBException e) {
                return 0;
            }

            if (repository.isPodcastOffline(mGenre.getGenreId()))
                throw new OutdatedCountException();

            return mItems.length;
        }

        return 0;
    }

    @Override
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE catType,
                                  IMediaDB.CATEGORY_SORT_TYPE sort,
                                  IMediaDB.CATEGORY_RETRIEVE_TYPE retrieve,
                                  IMediaDB.SearchFilter searchFilter,
                                  IMediaDB.OPERATION_PRIORITY op) throws MediaDBException {
        if (catType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS) {
            if (!hasItems()) {
                mItems = PluginUtils.getPodcastsRepository().getEpisodeIds(mGenre.getGenreId(), op);
            }

            // Returns a copy so callers cannot change the cache.
            return mItems.clone();
        }

        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public void setTitle(String title) {
        // Only mTitle changes; the title is not read from the genre again after construction.
        mTitle = title;
    }
}
