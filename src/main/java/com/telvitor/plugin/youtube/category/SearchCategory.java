/*
 * Implements the plugin's search category on top of BaseSearchCategory. initItems registers the
 * playlists and songs categories with one shared lookup command that turns an id back into a songs
 * item, a playlist or a track. search first tries the base class's search. Only when that finds
 * nothing does it ask the remote repository, store the per-category results, save the query and
 * return the updated item list.
 */
package com.telvitor.plugin.youtube.category;

import androidx.core.util.Pair;

import com.telvitor.db.BaseSearchCategory;
import com.telvitor.db.BaseSearchCategoryItem;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.youtube.utils.PluginUtils;

final class SearchCategory extends BaseSearchCategory {

    /**
     * The database that created this category; initItems fetches the registered categories from
     * it.
     */
    private transient IMediaDB mediaDB;

    SearchCategory(IMediaDB db) {
        super("Youtube");

        mediaDB = db;
    }

    @Override
    protected void initItems() {
        try {
            // One command serves both registered categories; it dispatches on the requested type
            // rather than on which category asked.
            BaseSearchCategoryItem.GetItemCommand getItemCommand = new BaseSearchCategoryItem.GetItemCommand() {
                @Override
                public CategoryItem getCategoryItem(IMediaDB.CATEGORY_TYPE type, int playlistId) throws MediaDBException {
                    switch (type) {
                        case CATEGORY_TYPE_SONGS:
                            return new SongsItem();
                        case CATEGORY_TYPE_PLAYLISTS:
                        case CATEGORY_TYPE_REMOTE_PLAYLISTS:
                            return PluginUtils.getLocalRepository().getCategoryItem(playlistId);
                    }
                    // Reached for every type other than songs, playlists and remote playlists.
                    throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
                }

                @Override
                public TrackCategoryItem getTrack(int trackId) throws MediaDBException {
                    return new SongsItem().getTrack(trackId);
                }

            };

            putItem(mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS), getItemCommand);
            putItem(mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS), getItemCommand);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int[] search(String query, IMediaDB.PROPERTY_COMPARE_OPERATOR operator, IMediaDB.OPERATION_PRIORITY items_priority) throws MediaDBException {
        // Trimmed so the base search, the remote lookup and the saved query all use the same text,
        // e.g. " cats " becomes "cats".
        query = query.trim();
        int[] res = super.search(query, operator, items_priority);

        // A non-empty base result returns at once, so the remote repository is not queried and
        // nothing is saved.
        if (res.length > 0) {
            return res;
        }

        for (Pair<IMediaDB.CATEGORY_TYPE, int[]> p : PluginUtils.getYoutubeRepository().searchCategories(query)) {
            setResult(p.first, p.second);
        }

        saveSearch(query);

        return getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
    }
}
