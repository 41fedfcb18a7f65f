/*
 * Implements one category per instance, choosing its behaviour from the type passed in. Songs
 * resolve to a single SongsItem at index 0. Playlists and remote playlists resolve through the
 * local repository, and any other type is rejected as not supported.
 */
package com.telvitor.plugin.youtube.category;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.youtube.utils.PluginUtils;

class YoutubeCategory extends Category {

    YoutubeCategory(IMediaDB.CATEGORY_TYPE type) {
        super(type);
    }

    @Override
    public CategoryItem addItem(String unused, String title) throws MediaDBException {
        // Only the playlists type can create items; every other type falls through to the
        // not-supported exception.
        if (getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
            // findIdsByKey only narrows the candidates; each title is then compared ignoring case,
            // so adding "Rock" when "rock" exists throws.
            int[] playlists = PluginUtils.getLocalRepository().findIdsByKey(title);
            if (playlists.length > 0) {
                for (int allPlaylist : playlists) {
                    if (PluginUtils.getLocalRepository().getCategoryItem(allPlaylist).getTitle().equalsIgnoreCase(title)) {
                        throw new MediaDBException("Playlist already exists");
                    }
                }
            }
            return PluginUtils.getLocalRepository().createPlaylist(title);
        }
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public CategoryItem getItem(int index) throws MediaDBException {
        switch (getType()) {
            case CATEGORY_TYPE_SONGS: {
                // The index is ignored because the songs category has exactly one item, matching
                // the {0} returned by getItems.
                return new SongsItem();
            }
            case CATEGORY_TYPE_PLAYLISTS:
            case CATEGORY_TYPE_REMOTE_PLAYLISTS: {
                return PluginUtils.getLocalRepository().getCategoryItem(index);
            }
            default: {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
            }
        }
    }

    @Override
    public int[] getItems(IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        switch (getType()) {
            case CATEGORY_TYPE_SONGS: {
                return new int[]{0};
            }
            case CATEGORY_TYPE_PLAYLISTS: {
                // Both playlist types list the same ids from the local repository.
                return PluginUtils.getLocalRepository().getOfflineIdsByDate(false);
            }
            case CATEGORY_TYPE_REMOTE_PLAYLISTS: {
                return PluginUtils.getLocalRepository().getOfflineIdsByDate(false);
            }
            default: {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
            }
        }
    }

    /**
     * Removal does nothing for any type.
     */
    @Override
    public void removeItem(int index) {
    }

    /**
     * Always empty, so searching these categories directly yields no ids.
     */
    @Override
    public int[] search(String query, IMediaDB.PROPERTY_COMPARE_OPERATOR operator, IMediaDB.OPERATION_PRIORITY priority) {
        return new int[0];
    }
}
