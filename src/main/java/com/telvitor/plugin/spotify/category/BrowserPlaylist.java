/*
 * Represents a remote playlist whose track IDs are paged in from SpotifyBrowser by playlist URL,
 * in pages of 20, and cached along with the last played track index and playback position. An
 * async getTracks call reloads the first page and resets the playback position, and getMoreTracks
 * appends further pages. Each change saves the playlist through SpotifyBrowser. Real-time callers
 * get NO_CACHE_DATA instead of a fetch while nothing is loaded or more tracks remain. The parent
 * is the genres folder given through setParent when one was set, otherwise whatever BasePlaylist
 * reports.
 */
package com.telvitor.plugin.spotify.category;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY;
import com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_SORT_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.IMediaDB.OPERATION_PRIORITY;
import com.telvitor.db.IMediaDB.SearchFilter;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.spotify.CategorySpotify;
import com.telvitor.plugin.spotify.api.SpotifyBrowser;
import com.telvitor.utils.ArrayUtils;

import lombok.SneakyThrows;

public class BrowserPlaylist extends BasePlaylist {

    private int mCoverId = -1;          // Id обложки
    private int[] mTracks = new int[0];// Индексы треков этого плейлиста
    /**
     * Set from outside through setTotalTracksCount; getExtendedTitle overwrites it with the loaded
     * count once no pages remain.
     */
    private int mTotalTracksCount;

    private long mLastPlayedTrackIndex = -1;   // Индекс последнего прослушанного трека
    private long mLastPlayedTrackPlaybackPosition = 0; // Позиция воспроизведения последнего прослушанного трека

    private int mParentId = -1;         // Id родительской папки
    /**
     * Cleared once a fetch returns no IDs; from then on loadMoreTracks returns an empty array
     * without making a request.
     */
    private boolean mMoreTracks = true; // Признак наличия треков, которые еще не загружены.

    public BrowserPlaylist(int albumId, String ownerId, String snapshotId) {
        super(albumId);
        setOwnerId(ownerId);
        setSnapshotId(snapshotId);
    }

    private void loadTracks() throws MediaDBException {
        // Starts again from offset 0, replacing any pages loaded before.
        mTracks = SpotifyBrowser.getInstance().getPlaylistTracks(getUrl(), 20, 0); // Запрашиваем индексы первых 20 треков

        mMoreTracks = mTracks.length != 0;                  // Треков у плейлиста больше нет

        setLoaded(true);
        // A fresh track list makes the saved position meaningless, so it is reset to no track and
        // position 0; each setPropertyLong call here also saves the playlist.
        setPropertyLong(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_TRACK_LISTENED_INDEX, -1);
        setPropertyLong(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED, 0);
        SpotifyBrowser.getInstance().savePlaylist(this);
    }

    private int[] loadMoreTracks() throws MediaDBException {
        if (!mMoreTracks)
            return new int[0];

        // The offset is the number of tracks already cached: with 40 loaded, this asks for up to
        // 20 more starting at 40.
        int[] newTracksId = SpotifyBrowser.getInstance().getPlaylistTracks(getUrl(), 20, mTracks.length);

        if (newTracksId.length == 0)
            mMoreTracks = false;                                // Запрос вернул 0 треков: значит, у данного плейлиста больше нет треков.

        mTracks = ArrayUtils.concat(mTracks, newTracksId);  // Обработка кэша: берем все ID, что были получены ранее, и объединяем с новыми ID
        setLoaded(true);
        SpotifyBrowser.getInstance().savePlaylist(this);
        return newTracksId;
    }

    public void setTotalTracksCount(int totalTracksCount) {
        this.mTotalTracksCount = totalTracksCount;
    }

    public int getTotalTracksCount() {
        return this.mTotalTracksCount;
    }

    @Override
    public Category[] getCategories() {
        return new Category[]{
                new CategorySpotify(CATEGORY_TYPE.CATEGORY_TYPE_SONGS),
        };
    }

    @Override
    @SneakyThrows
    public int getCategoryItemsCount(CATEGORY_TYPE type,
                                     CATEGORY_RETRIEVE_TYPE retrieveType) {
        // Songs and tracks name the same list here; both report the tracks loaded so far, after
        // the cache check.
        if (type == CATEGORY_TYPE.CATEGORY_TYPE_SONGS ||
                type == CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) {
            // The cache key is the playlist URL, and 86400000 is one day in milliseconds.
            validateCache(getUrl(), 86400000);
            return mTracks.length;
        } else {
            return 0;
        }
    }

    @Override
    @SneakyThrows
    public CoverCategoryItem getCover() {
        if (mCoverId == -1)
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);

        return SpotifyBrowser.getInstance().getCover(mCoverId);
    }

    @Override
    public void setCover(CoverCategoryItem cover) {
        mCoverId = (cover != null) ? cover.getID() : -1;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String[] getExtendedTitle() {
        if (!mMoreTracks)
            mTotalTracksCount = mTracks.length; // Больше не осталось треков для прогрузки у данного плейлиста
        Object[] objs = {Integer.valueOf(mTotalTracksCount)};
        // The count both picks the plural form and fills the format argument.
        String tracksCount = App.get().getResources().getQuantityString(R.plurals.Nsongs, mTotalTracksCount, objs);
        String[] res = new String[1];
        res[0] = "" + tracksCount;
        return res;
    }

    @Override
    public int[] getMoreTracks(OPERATION_PRIORITY priority) throws MediaDBException {
        // At real-time priority the call is refused while more tracks may remain. Once none
        // remain, it returns an empty array without fetching.
        if (priority == OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME && mMoreTracks)
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);

        return loadMoreTracks();
    }

    @Override
    @SneakyThrows
    public void setTracks(int[] trackIDs) {
        // Track lists come only from paging, so replacing them always throws NOT_SUPPORTED.
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public CATEGORY_TYPE getType() {
        return CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS;
    }

    @Override
    public String toString() {
        return "playlist #" + getID() + getTitle();
    }

    public void setParent(CategoryItem playlistsFolder) {
        // Only the ID is kept, and getParent later treats it as a genres folder ID.
        mParentId = playlistsFolder.getID();
    }

    @Override
    public CategoryItem getParent() throws MediaDBException {
        // A parent given through setParent is looked up as a genres folder; otherwise BasePlaylist
        // decides.
        if (mParentId != -1)
            return SpotifyBrowser.getInstance().getGenresFolder(mParentId);

        return super.getParent();
    }

    @Override
    public TrackCategoryItem getTrack(int trackIndex) {
        return SpotifyBrowser.getInstance().getTrack(trackIndex);
    }

    @Override
    public long getPropertyLong(CATEGORY_ITEM_PROPERTY type) {
        if (type == CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_TRACK_LISTENED_INDEX) {
            return mLastPlayedTrackIndex;
        } else if (type == CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED) {
            return mLastPlayedTrackPlaybackPosition;
        } else {
            return super.getPropertyLong(type);
        }
    }

    @Override
    public long setPropertyLong(CATEGORY_ITEM_PROPERTY type, long value) {
        // Each of the two playback properties is saved at once. The value is then passed on to the
        // base class for every property, and the base class result is returned.
        if (type == CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_TRACK_LISTENED_INDEX) {
            mLastPlayedTrackIndex = value;
            SpotifyBrowser.getInstance().savePlaylist(this);
        } else if (type == CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED) {
            mLastPlayedTrackPlaybackPosition = value;
            SpotifyBrowser.getInstance().savePlaylist(this);
        }
        return super.setPropertyLong(type, value);
    }

    @Override
    @SneakyThrows
    public int[] getTracks(CATEGORY_SORT_TYPE sort, CATEGORY_RETRIEVE_TYPE typeRetrieve, SearchFilter filter, OPERATION_PRIORITY priority) {
        if (priority == OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME && !getLoaded())
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);

        // Only async priority fetches, always restarting from the first page; other priorities
        // return the cached IDs.
        if (priority == OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC)
            loadTracks();
        return mTracks.clone();
    }

    @Override
    public int[] getMoreCategoryItems(OPERATION_PRIORITY priority) {
        // Playlists hold no subcategory pages; paging goes through getMoreTracks instead.
        return new int[0];
    }

}
