/*
 * Playlist item that wraps another CategoryItem and forwards title, track ids and most long
 * properties to it, while adding paging of Pandora tracks, download handling and download
 * progress. getMoreTracks fetches ids from the Pandora repository, merges them with the ids the
 * wrapped item already holds and stores the merged list back on it. Download state is read from
 * the OFFLINE property; when it is 1, a progress object built from local repository counts
 * supplies both the percentage and the extended title.
 */
package com.telvitor.plugin.pandora.category;

import android.util.Pair;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.pandora.utils.PluginUtils;
import com.telvitor.utils.ArrayUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class PandoraPlaylistItem extends PandoraBasePlaylistItem {

    /**
     * Source of truth for title and stored track ids; the title and track setters and getters here
     * read and write this item.
     */
    private final CategoryItem mPlaylistItem;
    private DownloadProgress mDownloadProgress = null;

    public PandoraPlaylistItem(CategoryItem playlistItem, String token, PandoraCover cover, String artistName) {
        super(IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PLAYLIST, playlistItem.getID());
        mPlaylistItem = playlistItem;

        // setTitle is overridden to write into mPlaylistItem, so this copies the wrapped item's
        // own title back onto it, and it relies on mPlaylistItem being assigned on the line above.
        setTitle(mPlaylistItem.getTitle());
        setToken(token);
        setArtistName(artistName);
        setCover(cover);
    }

    /**
     * Id 0 short-circuits to no tracks. Otherwise the remote ids and the ids held so far go
     * through mergeAdvanced; the first array it returns becomes the stored track list and the
     * second, when not null, is handed back to the caller as the result.
     */
    private int[] loadTracks() throws MediaDBException {
        try {
            if (getID() == 0) {
                return new int[0];
            }

            int[] newTracks = PluginUtils.getPandoraRepository().getPlaylistItemIds(this);
            int[] downloaded = getCachedTracks();
            int[][] merged = ArrayUtils.mergeAdvanced(downloaded, newTracks);

            setTracks(merged[0]);

            if (merged[1] != null) {
                if (isOffline()) {
                    // For an offline playlist the availability check runs again whenever new ids
                    // arrive; its boolean result is not used here.
                    PluginUtils.getPandoraRepository().isPlaylistAvailable(this);
                }
                return merged[1];
            }

            return new int[0];

        } catch (MediaDBException e) {
            // The user sees the error text plus the raw message, and the exception is still
            // rethrown so the caller sees the failure too.
            PluginUtils.getPandoraPlugin().showError(App.get().getString(R.string.error_cannot_load_more_tracks) + e
                    .getRawMessage());
            throw e;
        }
    }

    @Override
    public String getTitle() {
        return mPlaylistItem.getTitle();
    }

    @Override
    public String[] getExtendedTitle() throws MediaDBException {
        if (mDownloadProgress != null) {
            return mDownloadProgress.getDescription();
        } else {
            return super.getExtendedTitle();
        }
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE sortType, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType, IMediaDB.SearchFilter searchFilter, IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        return mPlaylistItem.getTracks(sortType, retrieveType, searchFilter, priority);
    }

    @Override
    public TrackCategoryItem getTrack(int trackID) throws MediaDBException {
        return PluginUtils.getPandoraRepository().getTrackAt(trackID, this);
    }

    @Override
    public void setTitle(String title) {
        try {
            mPlaylistItem.setTitle(title);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int[] getMoreTracks(IMediaDB.CATEGORY_SORT_TYPE sortType, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType, IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        // loadTracks queries the repository, so a real-time request is refused with NO_CACHE_DATA
        // rather than run it.
        if (priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME)
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);

        return loadTracks();
    }

    @Override
    public long getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY prop) {
        switch (prop) {
            case CATEGORY_ITEM_PROPERTY_MUTABLE:
                return 1;
            case CATEGORY_ITEM_PROPERTY_DOWNLOAD:
                // Any positive OFFLINE value reports 1 and zero or negative reports 0, whereas
                // isOffline needs exactly 1.
                return getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) <= 0 ? 0 : 1;
            case CATEGORY_ITEM_PROPERTY_CACHE_PROGRESS:
                // Progress is recomputed on each read; a failed refresh is ignored, leaving the
                // last computed percentage, or 0 if none was ever computed.
                if (!isOffline())
                    return 0;
                try {
                    updateDownloadProgress();
                } catch (MediaDBException e) {
                    // nothing to do
                }

                return mDownloadProgress != null ? mDownloadProgress.getProgress() : 0;
            case CATEGORY_ITEM_PROPERTY_FOLLOW:
                return super.getPropertyLong(prop);
            default:
                return mPlaylistItem.getPropertyLong(prop);
        }
    }

    @Override
    public long setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY prop, long param) throws MediaDBException {
        switch (prop) {
            case CATEGORY_ITEM_PROPERTY_DOWNLOAD:
                // Turning download on needs an available cache, otherwise nothing happens; the
                // availability check decides which message is shown. Any other value calls
                // addPlaylist. This case returns 0 on every path.
                if (param == 1) {
                    if (!PluginUtils.isCacheAvailable()) {
                        return 0;
                    }
                    if (PluginUtils.getPandoraRepository().isPlaylistAvailable(this))
                        PluginUtils.getPandoraPlugin().showError(App.get().getString(R.string.download_started));
                    else
                        PluginUtils.getPandoraPlugin().showError(App.get().getString(R.string.pandora_cannot_access_more_tracks));

                } else {
                    PluginUtils.getPandoraRepository().addPlaylist(this);
                }
                return 0;

            case CATEGORY_ITEM_PROPERTY_FOLLOW:
                return super.setPropertyLong(prop, param);

            case CATEGORY_ITEM_PROPERTY_DELETE:
                // Deleting is treated as unfollowing, which reaches the base class through the
                // FOLLOW case.
                return setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FOLLOW, 0);

            default:
                return mPlaylistItem.setPropertyLong(prop, param);
        }
    }

    @Override
    public Category[] getCategories() {
        return new Category[]{
                new PandoraCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS)
        };
    }

    @Override
    public int[] getCachedTracks() {
        try {
            // Real-time priority limits this to ids the wrapped item already holds; any failure
            // yields an empty array, which loadTracks then merges as if nothing was stored.
            return getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                    IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, null,
                    IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        } catch (MediaDBException e) {
            return new int[0];
        }
    }

    @Override
    public void setTracks(int[] tracksIDs) throws MediaDBException {
        mPlaylistItem.setTracks(tracksIDs);
    }

    @Override
    public List<IMediaDB.CATEGORY_ITEM_CAPABILITY> getSupportedCapabilities() throws MediaDBException {
        List<IMediaDB.CATEGORY_ITEM_CAPABILITY> list = new ArrayList<>();

        // Only subscribers get the download capability; for anyone else the list is empty.
        if (PluginUtils.getPandoraRepository().isSubscriber()) {
            list.add(IMediaDB.CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_DOWNLOAD);
        }

        return list;
    }

    private boolean isOffline() {
        return getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) == 1;
    }

    /**
     * Drops progress when the playlist is not offline, creates it on first use and refreshes it
     * from the local repository counts, read as total first and downloaded second.
     */
    public void updateDownloadProgress() throws MediaDBException {
        if (!isOffline()) {
            mDownloadProgress = null;
            return;
        }

        if (mDownloadProgress == null)
            mDownloadProgress = new DownloadProgress();

        Pair<Integer, Integer> progress = PluginUtils.getLocalRepository().getPlaylistCounts(this);
        mDownloadProgress.updateProgress(progress.first, progress.second);
    }

    private static class DownloadProgress implements Serializable {
        private String mDescription = null;
        private int mProgress = 0;

        private String[] getDescription() {
            return new String[]{
                    mDescription
            };
        }

        private void updateProgress(int totalCount, int downloadedCount) {
            mDescription = App.get().getResources().getString(R.string.tracks_loaded_of, downloadedCount, totalCount);
            // Percentage truncated to an int, e.g. 30 of 120 tracks gives 0.25 * 100 = 25. With a
            // total of 0 the float division gives NaN or infinity, which the cast turns into 0 or
            // Integer.MAX_VALUE.
            mProgress = (int) (((float) downloadedCount) / totalCount * 100);
        }

        public int getProgress() {
            return mProgress;
        }
    }
}
