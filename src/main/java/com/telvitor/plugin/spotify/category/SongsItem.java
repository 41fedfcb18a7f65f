/*
 * Presents the Songs category. Track IDs come from a library DB query, and each ID is resolved
 * through the browser or the library depending on which one owns it.
 */
package com.telvitor.plugin.spotify.category;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.spotify.api.SpotifyBrowser;
import com.telvitor.plugin.spotify.api.SpotifyLibraryDB;

public final class SongsItem extends CategoryItem {
    public SongsItem(int ID) {
        super(ID);
    }

    @Override
    public TrackCategoryItem getTrack(int id) {
        // SpotifyBrowser.isBrowserTrack decides which source owns an ID, so browser and library
        // IDs can be mixed in one list.
        return SpotifyBrowser.isBrowserTrack(id) ?
                SpotifyBrowser.getInstance().getTrack(id) :
                SpotifyLibraryDB.getInstance().getTrack(id);
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE sort, IMediaDB.CATEGORY_RETRIEVE_TYPE filter, IMediaDB.SearchFilter search_filter, IMediaDB.OPERATION_PRIORITY priority) {
        // search_filter is not passed on; only sort, filter and priority reach the query.
        return SpotifyLibraryDB.getInstance().queryTrackIds(sort, filter, priority);
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS;
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE filter, IMediaDB.OPERATION_PRIORITY priority) {
        // The short form defaults to title sort with no search filter.
        return getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_TITLE, filter, null, priority);
    }

    @Override
    public String getTitle() {
        return "Songs";
    }
}
