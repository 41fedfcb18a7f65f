/*
 * A list-style search result holding track IDs and the query text, both set by its creator. Every
 * category-item and paging method throws a not-supported MediaDBException, so only the track
 * methods work. getTrack loads a station from TuneinMediaDB and sets this result as its parent.
 * The title combines the query with "stations" or "tracks", depending on the category type.
 */
package com.telvitor.plugin.tunein.impl;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.SearchResult;
import com.telvitor.db.models.Track;
import com.telvitor.plugin.tunein.TuneinMediaDB;

public class SearchResultImpl extends SearchResult {

    private String mSearchQuery;
    private int[] mTracks;

    /**
     * Both fields are public and are not read anywhere in this class.
     */
    public int total;
    public String morePath;


    public SearchResultImpl(int id) {
        super(id);
        setDisplayType(Category.DISPLAY_TYPE.DISPLAY_TYPE_LIST);
    }

    @Override
    public int[] geMoreCategoryItems() throws MediaDBException {
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public CategoryItem getCategoryItem(int index) throws MediaDBException {
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public CategoryItem getCategoryItem(int index, IMediaDB.CATEGORY_TYPE type) throws MediaDBException {
        // Delegates to the one-argument version, so it throws not-supported whatever the type.
        return getCategoryItem(index);
    }

    @Override
    public int[] getCategoryItems() throws MediaDBException {
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE type) throws MediaDBException {
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public int[] getMoreTracks() throws MediaDBException {
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public String getTitle() {
        // A null or empty query gives the plain label, such as "Stations". A query "jazz" with the
        // stations type gives "jazz stations", and with any other type gives "jazz tracks".
        boolean hideSearchQuery = (mSearchQuery == null) || mSearchQuery.isEmpty();
        IMediaDB.CATEGORY_TYPE type = getType();
        if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS) {
            return hideSearchQuery ? "Stations" : mSearchQuery + " stations";
        } else {
            return hideSearchQuery ? "Tracks" : mSearchQuery + " tracks";
        }
    }

    @Override
    public Track getTrack(int trackID) throws MediaDBException {
        // The cast expects every ID here to belong to a StationTrack. The parent is set again on
        // each call.
        StationTrack res = (StationTrack) TuneinMediaDB.getInstance().getTrack(trackID);
        res.setParent(this);
        return res;
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE sortType, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType) throws MediaDBException {
        // Returns the stored array itself, which is null until setTracks is called. The sort and
        // retrieve types are ignored.
        return mTracks;
    }

    public void setSearchQuery(String searchQuery) {
        mSearchQuery = searchQuery;
    }

    public void setTracks(int[] tracks) {
        mTracks = tracks;
    }
}
