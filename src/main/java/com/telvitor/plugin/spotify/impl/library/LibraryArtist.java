/*
 * Wraps a media-database artist item for the saved library. Properties, title and categories are
 * read from and written to the wrapped item. Album lists, track lists and single tracks come from
 * the SpotifyLibraryDB singleton, keyed by this item's id. Albums fetched through it are wrapped
 * as LibraryAlbum, and its parent is only available after setParent.
 */
package com.telvitor.plugin.spotify.impl.library;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.spotify.api.model.SpotifyLibraryDB;

public class LibraryArtist extends CategoryItem {

    private CategoryItem mArtist;
    private CategoryItem mParent;

    public LibraryArtist(CategoryItem artist) {
        super(artist.getID());
        mArtist = artist;
    }

    @NonNull
    @Override
    public Category[] getCategories() throws MediaDBException {
        return mArtist.getCategories();
    }

    @NonNull
    @Override
    public CategoryItem getCategoryItem(@NonNull IMediaDB.CATEGORY_TYPE categoryType, int itemId) throws MediaDBException {
        // Each album child is wrapped, so its URL, track count and year are read from its meta
        // string.
        if (categoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS) {
            return new LibraryAlbum(mArtist.getCategoryItem(categoryType, itemId));
        }
        return mArtist.getCategoryItem(categoryType, itemId);
    }

    @NonNull
    @Override
    public int[] getCategoryItems(@NonNull IMediaDB.CATEGORY_TYPE categoryType, @Nullable IMediaDB.CATEGORY_SORT_TYPE sort, @NonNull IMediaDB.CATEGORY_RETRIEVE_TYPE retriveType, @Nullable IMediaDB.SearchFilter filter, @NonNull IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        // Album ids for this artist come from the library database, ignoring sort, retrieve type,
        // filter and priority. Other category types go to the base implementation, not to the
        // wrapped item.
        if (categoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS) {
            return SpotifyLibraryDB.getInstance().getArtistAlbums(getID());
        }
        return super.getCategoryItems(categoryType, sort, retriveType, filter, priority);
    }

    @NonNull
    @Override
    public CategoryItem getParent() throws MediaDBException {
        // No parent is derived from the wrapped item, so calling this before setParent throws
        // NO_PARENT.
        if (mParent == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_PARENT);
        }
        return mParent;
    }

    @NonNull
    @Override
    public String getProperty(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        return mArtist.getProperty(property);
    }

    @Override
    public long getPropertyLong(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        return mArtist.getPropertyLong(property);
    }

    @NonNull
    @Override
    public String getTitle() {
        return mArtist.getTitle();
    }

    @NonNull
    @Override
    public TrackCategoryItem getTrack(int trackOrder) throws MediaDBException {
        return SpotifyLibraryDB.getInstance().getTrackById(trackOrder);
    }

    @NonNull
    @Override
    public int[] getTracks(@Nullable IMediaDB.CATEGORY_SORT_TYPE sort, @NonNull IMediaDB.CATEGORY_RETRIEVE_TYPE retriveType, @Nullable IMediaDB.SearchFilter filter, @NonNull IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        // All query arguments are ignored; the library database returns this artist's track ids by
        // its id alone.
        return SpotifyLibraryDB.getInstance().getArtistTracks(getID());
    }

    @NonNull
    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS;
    }

    public void setParent(CategoryItem parent) {
        mParent = parent;
    }

    @NonNull
    @Override
    public CategoryItem setProperty(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY property, @Nullable String property_value) throws MediaDBException {
        return mArtist.setProperty(property, property_value);
    }

    @Override
    public long setPropertyLong(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY property, long property_value) throws MediaDBException {
        return mArtist.setPropertyLong(property, property_value);
    }
}
