/*
 * Answers one category type by switching on getType at each call and reading from the local or
 * podcasts repository through PluginUtils. Playlists and remote playlists map ids to local
 * repository categories, while songs is a single item with id 0. Unhandled types throw
 * not-supported.
 */
package com.telvitor.plugin.podcasts.category;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.podcasts.utils.PluginUtils;

class PodcastCategory extends Category {
    PodcastCategory(IMediaDB.CATEGORY_TYPE type) {
        super(type);
    }

    @Override
    public CategoryItem getItem(int id) throws MediaDBException {
        switch (getType()) {
            case CATEGORY_TYPE_PLAYLISTS:
            case CATEGORY_TYPE_REMOTE_PLAYLISTS:
                return PluginUtils.getLocalRepository().getCategory(id);
            case CATEGORY_TYPE_SONGS:
                // Any requested id returns a new SongsItem with id 0, matching the single id that
                // getItems returns.
                return new SongsItem(0);

            default:
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }
    }

    @Override
    public int[] getItems(IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        switch (getType()) {
            case CATEGORY_TYPE_PLAYLISTS:
                // Remote playlists are not handled here and fall to the not-supported branch,
                // although getItem resolves their ids.
                return PluginUtils.getLocalRepository().getSortedIds(false);
            case CATEGORY_TYPE_SONGS:
                return new int[]{0};

            default:
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }
    }

    /**
     * Removal is accepted and does nothing, whatever the type.
     */
    @Override
    public void removeItem(int id) throws MediaDBException {
    }

    @Override
    public int[] search(String name, IMediaDB.PROPERTY_COMPARE_OPERATOR operator, IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        // Playlist search uses the podcasts repository and song search uses the local repository;
        // any other type throws.
        if (getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
            return PluginUtils.getPodcastsRepository().getPodcastIds(name);

        } else if (getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
            return PluginUtils.getLocalRepository().findCategoryIds(name);
        }

        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }
}
