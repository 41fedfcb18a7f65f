/*
 * Provides the podcast plugin's search: initItems registers the podcasts and songs categories with
 * one lookup command that turns a category type and id into an item, and search fills per-category
 * result ids from the podcasts and local repositories. The base class holds the registered items
 * and results. search first defers to it and queries the repositories only when it returns
 * nothing, then records the query and returns the items.
 */
package com.telvitor.plugin.podcasts.category;

import com.telvitor.db.BaseSearchCategory;
import com.telvitor.db.BaseSearchCategoryItem;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.podcasts.utils.PluginUtils;

import lombok.SneakyThrows;

final class SearchCategory extends BaseSearchCategory {
    /**
     * Used only in initItems to fetch the two categories registered there; being transient, it is
     * left out of default Java serialization.
     */
    private transient IMediaDB mediaDB;

    SearchCategory(IMediaDB mediaDB) {
        super("Podcasts");
        this.mediaDB = mediaDB;
    }

    @Override
    protected void initItems() {
        try {
            // Shared by both registrations: podcast, playlist and remote-playlist ids resolve
            // through the local repository, songs always map to a SongsItem with id 0, and any
            // other type throws not-supported.
            BaseSearchCategoryItem.GetItemCommand command = new BaseSearchCategoryItem.GetItemCommand() {
                @Override
                public CategoryItem getCategoryItem(IMediaDB.CATEGORY_TYPE type, int id) throws MediaDBException {
                    switch (type) {
                        default:
                            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);

                        case CATEGORY_TYPE_PODCASTS:
                        case CATEGORY_TYPE_PLAYLISTS:
                        case CATEGORY_TYPE_REMOTE_PLAYLISTS:
                            return PluginUtils.getLocalRepository().getCategory(id);

                        case CATEGORY_TYPE_SONGS:
                            return new SongsItem(0);
                    }
                }

                @Override
                public TrackCategoryItem getTrack(int id) {
                    SongsItem songsItem = new SongsItem(0);
                    return songsItem.getTrack(id);
                }
            };

            putItem(mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PODCASTS), command);
            putItem(mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS), command);

        } catch (MediaDBException e) {
            // A failure in either lookup is only printed, so if the songs lookup fails after the
            // podcasts item was put, only the podcasts entry stays registered.
            e.printStackTrace();
        }
    }

    @Override
    @SneakyThrows
    public int[] search(String query, IMediaDB.PROPERTY_COMPARE_OPERATOR op, IMediaDB.OPERATION_PRIORITY priority) {
        query = query.trim();

        // The trimmed query goes to the base search first; a non-empty answer is returned as is,
        // which skips the repository queries and saveSearch below.
        int[] res = super.search(query, op, priority);
        if (res.length > 0) {
            return res;
        }

        setResult(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PODCASTS, PluginUtils.getPodcastsRepository().getPodcastIds(query));
        setResult(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS, PluginUtils.getLocalRepository().findCategoryIds(query));

        saveSearch(query);

        return getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
    }
}
