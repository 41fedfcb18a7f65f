/*
 * Search result pointing at a Pandora song or artist by token and type, which loads its playlist
 * lazily the first time tracks are requested and then passes track access on to it. It reports no
 * child category items, acts as its own parent and is keyed for caching by type plus token.
 */
package com.telvitor.plugin.pandora.category;

import androidx.annotation.Keep;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.pandora.utils.PluginUtils;

public class PandoraSearchItem extends CategoryItem implements CacheModel {

    private final String mMusicToken;
    private Type mMusicType;

    private String mArtistName;
    private PandoraBasePlaylistItem mPandoraPlaylistItem = null;
    private long mLastModified;

    /**
     * Copies another item under a new id, sharing its loaded playlist object; mLastModified is not
     * copied and starts at 0.
     */
    @Keep
    public PandoraSearchItem(int id, PandoraSearchItem item) {
        super(IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PLAYLIST, id);
        title = item.title;
        mMusicToken = item.mMusicToken;
        mMusicType = item.mMusicType;
        mArtistName = item.mArtistName;
        mPandoraPlaylistItem = item.mPandoraPlaylistItem;
    }

    @Override
    public String getKey() {
        // Concatenates the enum name and the token, e.g. type artist with token abc gives the key
        // artistabc.
        return mMusicType + mMusicToken;
    }

    @Override
    public void setLastModified(long modifiedAt) {
        mLastModified = modifiedAt;
    }

    @Override
    public Category[] getCategories() {
        return new Category[]{
                new PandoraStationsCategory(),
                new PandoraCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS)
        };
    }

    @Override
    public String[] getExtendedTitle() {
        return new String[]{
                mArtistName
        };
    }

    @Override
    public TrackCategoryItem getTrack(int trackID) throws MediaDBException {
        // Tracks can only be reached once getTracks has loaded the playlist.
        if (mPandoraPlaylistItem == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_ITEM_FOUND);
        }

        return mPandoraPlaylistItem.getTrack(trackID);
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType, IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        // A real-time request cannot trigger the lookup, so without a loaded playlist it fails
        // with NO_CACHE_DATA; any other priority searches once and keeps the result for later
        // calls.
        if ((priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME) && (mPandoraPlaylistItem == null)) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
        }

        if (this.mPandoraPlaylistItem == null) {
            this.mPandoraPlaylistItem = PluginUtils.getPandoraRepository().searchPlaylist(mMusicToken, mMusicType, null);
        }

        return this.mPandoraPlaylistItem.getTracks(retrieveType, priority);
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        // A song result reports the stations type and an artist result the artists type.
        return mMusicType.getCategoryType();
    }

    @Override
    public int[] getMoreTracks(IMediaDB.CATEGORY_SORT_TYPE sortType, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType, IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        // Before the playlist is loaded there is nothing to page, so an empty array is returned.
        if (mPandoraPlaylistItem == null) {
            return new int[0];
        }

        return mPandoraPlaylistItem.getMoreTracks(sortType, retrieveType, priority);
    }

    @Override
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE type, IMediaDB.OPERATION_PRIORITY priority) {
        return new int[0];
    }

    @Override
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE type, IMediaDB.CATEGORY_SORT_TYPE sortType, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType, IMediaDB.SearchFilter searchFilter, IMediaDB.OPERATION_PRIORITY priority) {
        return new int[0];
    }

    @Override
    public int[] getMoreCategoryItems(IMediaDB.OPERATION_PRIORITY priority) {
        return new int[0];
    }

    @Override
    public CategoryItem getParent() {
        // Returns itself, so walking up parents never leaves this item.
        return this;
    }

    /**
     * Maps each kind of search result to the category type that getType reports.
     */
    public enum Type {
        song(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS),
        artist(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS),
        ;

        private final IMediaDB.CATEGORY_TYPE mType;

        Type(IMediaDB.CATEGORY_TYPE type) {
            mType = type;
        }

        public IMediaDB.CATEGORY_TYPE getCategoryType() {
            return mType;
        }
    }

}
