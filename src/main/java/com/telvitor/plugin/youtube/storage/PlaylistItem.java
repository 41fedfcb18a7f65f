/*
 * Represents a remote playlist whose track ids are fetched lazily and cached both in memory and in
 * the local repository. getTracks loads the ids through the YouTube repository on first use and
 * saves the item, getMoreTracks appends further pages and saves again, and getTrack resolves each
 * id through the local repository. Until ids are loaded the track count is unknown and real-time
 * requests fail with NO_CACHE_DATA, so ids must first be fetched at another priority. The SAVE
 * property drives persistence: 1 loads all tracks and saves, any other value clears the stored
 * copy.
 */
package com.telvitor.plugin.youtube.storage;

import androidx.annotation.Keep;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.db.Category;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.db.UnknownCountException;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.youtube.utils.PluginUtils;
import com.telvitor.utils.ArrayUtils;

import java.util.Collections;
import java.util.List;

class PlaylistItem extends BasePlaylistItem {

    private String mPlaylistId;
    private String mVideoId;
    /**
     * Count given at construction; it feeds only the extended title and is not updated when mItems
     * changes.
     */
    private int mVideoCount;
    /**
     * Cached track ids; an empty array means not loaded, so an empty fetch result is treated the
     * same way and fetched again on the next non-real-time call.
     */
    private int[] mItems = new int[0];
    private String mCoverUrl;

    /**
     * Kept only in memory through the LAST_MODIFIED property and never passed to the superclass.
     */
    private long mLastModified;


    PlaylistItem(int id, String playlistId, String videoId,
                 String playlistName, int count, String coverUrl) {
        super(id);

        mPlaylistId = playlistId;
        mVideoId = videoId;
        mVideoCount = count;
        title = playlistName;
        mCoverUrl = coverUrl;
    }

    @Override
    public Category[] getCategories() throws MediaDBException {
        try {
            return new Category[]{
                    PluginUtils.getPlugin().getMediaDB().getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                            IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS)};
        } catch (Exception e) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }
    }

    @Override
    public int getCategoryItemsCount(IMediaDB.CATEGORY_TYPE categoryType, IMediaDB.CATEGORY_RETRIEVE_TYPE categoryRetrieveType) {
        try {
            if (categoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) {
                // With ids cached, the count is mItems.length only if getYoutubeRepository
                // succeeds; a MediaDBException there yields 0.
                if (hasItems()) {
                    try {
                        // the count is only reported while the remote repository is reachable
                        PluginUtils.getYoutubeRepository();
                        return mItems.length;
                    } catch (Exception e) {
                        if (!(e instanceof MediaDBException)) {
                            throw e;
                        }
                    }
                    return 0;
                }
                // No ids loaded yet, so the count is reported as unknown rather than zero.
                throw new UnknownCountException();
            } else {
                return super.getCategoryItemsCount(categoryType, categoryRetrieveType);
            }
        } catch (Throwable e) {
            // Any throwable, checked or not, leaves unchanged through sneakyThrow, though the
            // signature declares none.
            throw sneakyThrow(e);
        }
    }

    @Override
    public List<IMediaDB.CATEGORY_ITEM_CAPABILITY> getSupportedCapabilities() {
        // Exactly one capability: SAVE while the SAVE property reads 0, otherwise DELETE.
        return Collections.singletonList(
                (getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SAVE) == 0) ?
                        IMediaDB.CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_SAVE
                        : IMediaDB.CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_DELETE);
    }

    @Override
    public long setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY itemProperty, long value) throws MediaDBException {
        if (itemProperty == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SAVE) {
            if (value == 1) {
                // Loads every track id first so the saved copy is complete, saves with the flag
                // true, then removes the item id that saveCategoryItem returned.
                getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL,
                        IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
                int id = PluginUtils.getLocalRepository().saveCategoryItem(this, true);
                PluginUtils.getLocalRepository().removeItem(id);
            } else {
                PluginUtils.getLocalRepository().clearItem(getID());
            }

            // SAVE never reaches the superclass; it returns 0 for both branches.
            return 0;
        }

        if (itemProperty == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DELETE) {
            // DELETE clears the stored copy and still falls through to super.setPropertyLong.
            PluginUtils.getLocalRepository().clearItem(getID());
        }

        if (itemProperty == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_MODIFIED) {
            mLastModified = value;
            return 0;
        }

        return super.setPropertyLong(itemProperty, value);
    }

    @Keep
    public PlaylistItem(int id, PlaylistItem item) {
        super(id);
        mPlaylistId = item.mPlaylistId;
        mVideoId = item.mVideoId;
        mVideoCount = item.mVideoCount;
        title = item.title;
        mCoverUrl = item.mCoverUrl;
        mItems = item.mItems;
    }

    @Override
    public String[] getExtendedTitle() {
        // Formats the constructor count with the Nsongs plural resource, passing it both as
        // quantity and as format argument.
        int count = mVideoCount;
        return new String[]{App.get().getResources()
                .getQuantityString(R.plurals.Nsongs, count, count)};
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        // Always reports the remote-playlists type.
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS;
    }

    @Override
    public CoverCategoryItem getCover() {

        // Builds a new YoutubeCover on each call, so every call gets a fresh cover id.
        return YoutubeCover.create(mCoverUrl);
    }

    @Override
    public int[] getMoreTracks(IMediaDB.CATEGORY_SORT_TYPE sortIndex, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType,
                               IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        // Only a non-empty page is merged into the cached ids and persisted; an empty page leaves
        // the cache and repository untouched.
        int[] tracks = super.getMoreTracks(sortIndex, retrieveType, priority);
        if (tracks.length != 0) {
            mItems = ArrayUtils.merge(mItems, tracks);
            PluginUtils.getLocalRepository().saveCategoryItem(this, false);
        }
        return tracks;
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY type) {
        switch (type) {
            case CATEGORY_ITEM_PROPERTY_FOLDER_ID:
                return mVideoId;
            case CATEGORY_ITEM_PROPERTY_COVER_URL:
                // A null cover URL is reported as "".
                return mCoverUrl == null ? "" : mCoverUrl;
            case CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID:
                // The alternative id is the remote playlist id, the value LocalStorage compares
                // when matching playlists.
                return mPlaylistId;
            default:
                return super.getProperty(type);
        }
    }

    @Override
    public long getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY itemProperty) {
        if (itemProperty == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_MODIFIED) {
            return mLastModified;
        }
        return super.getPropertyLong(itemProperty);
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE sortIndex, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType,
                           IMediaDB.SearchFilter searchFilter, IMediaDB.OPERATION_PRIORITY priority) {
        try {
            if (!hasItems()) {
                // A real-time request never triggers a load; an uncached playlist fails with
                // NO_CACHE_DATA instead.
                if (priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME) {
                    throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
                }
                int[] items = PluginUtils.getYoutubeRepository()
                        .loadCategoryItems(getID(), mPlaylistId, mVideoId, priority, false, false);
                // Stores and persists the loaded ids so later calls, including real-time ones, are
                // served from the cache.
                mItems = items;
                PluginUtils.getLocalRepository().saveCategoryItem(this, false);
            }

            // Returns a copy so callers cannot change the cached ids.
            return mItems.clone();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public TrackCategoryItem getTrack(int i) throws MediaDBException {
        // The id is looked up in the local repository directly, without checking it against
        // mItems.
        return PluginUtils.getLocalRepository().getTrackItem(i);
    }

    private boolean hasItems() {
        return mItems.length > 0;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
