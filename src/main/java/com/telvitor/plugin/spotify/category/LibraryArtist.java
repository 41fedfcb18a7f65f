/*
 * Wraps an artist item from the local Spotify library. Title, categories and properties are
 * forwarded to the wrapped artist. Album and track lists are answered by SpotifyLibraryDB, keyed
 * by the artist's ID. Albums handed out are wrapped as LibraryAlbum, so browsing stays inside the
 * library wrappers. The parent is not known at construction: callers must call setParent before
 * getParent, which otherwise throws.
 */
package com.telvitor.plugin.spotify.category;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.spotify.api.SpotifyLibraryDB;

import lombok.SneakyThrows;

public class LibraryArtist extends CategoryItem {
    private CategoryItem mArtist;
    private CategoryItem mParent;

    public LibraryArtist(CategoryItem artist) {
        // The wrapper reuses the wrapped artist's ID, which getCategoryItems and getTracks use as
        // the key into SpotifyLibraryDB.
        super(artist.getID());
        mArtist = artist;
    }

    @Override
    public Category[] getCategories() throws MediaDBException {
        return mArtist.getCategories();
    }

    /**
     * SneakyThrows lets a MediaDBException from the wrapped artist pass up unchecked, although the
     * signature declares none. Only album lookups are rewrapped; any other category returns the
     * wrapped artist's item unchanged.
     */
    @Override
    @SneakyThrows
    public CategoryItem getCategoryItem(IMediaDB.CATEGORY_TYPE category, int result_index) {
        CategoryItem result = null;
        if (category == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS) {
            result = new LibraryAlbum(mArtist.getCategoryItem(category, result_index));
        } else {
            result = mArtist.getCategoryItem(category, result_index);
        }
        return result;
    }

    @Override
    @SneakyThrows
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE category, IMediaDB.CATEGORY_SORT_TYPE sort, IMediaDB.CATEGORY_RETRIEVE_TYPE filter, IMediaDB.SearchFilter search_filter, IMediaDB.OPERATION_PRIORITY priority) {
        int[] result = null;
        if (category == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS) {
            // Album IDs come from the library DB keyed by this artist's ID, and sort, filter and
            // search_filter are ignored here. Every other category falls back to the base class.
            result = SpotifyLibraryDB.getInstance().getArtistAlbumIds(getID());
        } else {
            result = super.getCategoryItems(category, sort, filter, search_filter, priority);
        }
        return result;
    }

    @Override
    public CategoryItem getParent() throws MediaDBException {
        // Until setParent runs, mParent is null, and callers get a NO_PARENT MediaDBException
        // rather than null.
        if (mParent == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_PARENT);
        }
        return mParent;
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY propertyType) {
        return mArtist.getProperty(propertyType);
    }

    @Override
    public long getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY propertyType) {
        return mArtist.getPropertyLong(propertyType);
    }

    @Override
    public String getTitle() {
        return mArtist.getTitle();
    }

    @Override
    public TrackCategoryItem getTrack(int result_index) {
        // result_index is passed straight to the library DB's getTrack as the track identifier.
        return SpotifyLibraryDB.getInstance().getTrack(result_index);
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE type, IMediaDB.CATEGORY_RETRIEVE_TYPE filter, IMediaDB.SearchFilter search_filter, IMediaDB.OPERATION_PRIORITY priority) {
        // All four arguments are ignored; the list is whatever the library DB holds for this
        // artist's ID.
        return SpotifyLibraryDB.getInstance().getArtistTrackIds(getID());
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS;
    }

    @Override
    @SneakyThrows
    public CategoryItem setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY propertyType, String data) {
        return mArtist.setProperty(propertyType, data);
    }

    @Override
    @SneakyThrows
    public long setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY propertyType, long value) {
        return mArtist.setPropertyLong(propertyType, value);
    }

    public void setParent(CategoryItem parent) {
        mParent = parent;
    }
}
