/*
 * Represents the "Songs" category node, which lists every library track. Track IDs come from
 * SpotifyLibraryDB. Each single track is looked up in SpotifyBrowser or in SpotifyLibraryDB,
 * depending on what SpotifyBrowser.isBrowserTrack says about its ID.
 */
package com.telvitor.plugin.spotify.impl.library;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.spotify.api.model.SpotifyBrowser;
import com.telvitor.plugin.spotify.api.model.SpotifyLibraryDB;

public final class SongsItem extends CategoryItem {
    public SongsItem(int id) {
        super(id);
    }

    @NonNull
    @Override
    public String getTitle() {
        return "Songs";
    }

    @NonNull
    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS;
    }

    @NonNull
    @Override
    public int[] getTracks(@NonNull IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType, @NonNull IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        // The short form defaults to sorting by title, with no search filter.
        return getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_TITLE, retrieveType, null, priority);
    }

    @NonNull
    @Override
    public int[] getTracks(@Nullable IMediaDB.CATEGORY_SORT_TYPE sortType, @NonNull IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType, @Nullable IMediaDB.SearchFilter searchFilter, @NonNull IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        // Only the sort type, retrieve type and priority are handed to the library DB, which
        // supplies the ordered ID array.
        return SpotifyLibraryDB.getInstance().getTracks(sortType, retrieveType, priority);
    }

    @NonNull
    @Override
    public TrackCategoryItem getTrack(int id) throws MediaDBException {
        // Browser-owned IDs are resolved by SpotifyBrowser, and all other IDs by the library DB.
        return SpotifyBrowser.isBrowserTrack(id) ? SpotifyBrowser.getInstance().getTrackById(id) : SpotifyLibraryDB.getInstance().getTrackById(id);
    }
}
