/*
 * Presents a media-database playlist item as a library playlist with owner, URL, snapshot id,
 * offline download progress and edit rules. Owner, playlist id and snapshot id live in the wrapped
 * item's meta property as "owner|id|snapshot". loadMeta reads them once into the base class and
 * rebuilds the URL from owner and id. Renames and track changes go through the SpotifyLibraryDB
 * singleton unless the cloud flag is set, in which case only the wrapped item changes. Offline
 * state is cached at construction and updated by setPropertyLong, and updateProgress turns library
 * track counts into a percentage and a caption.
 */
package com.telvitor.plugin.spotify.impl.library;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.utils.DataInfoUtils;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.spotify.CategorySpotify;
import com.telvitor.plugin.spotify.api.model.SpotifyAPI;
import com.telvitor.plugin.spotify.api.model.SpotifyLibraryDB;
import com.telvitor.plugin.spotify.impl.BasePlaylist;
import com.telvitor.plugin.spotify.utils.SpotifyUtils;

import java.io.Serializable;
import java.util.regex.Pattern;

public final class LibraryPlaylist extends BasePlaylist {

    private static final String META_SEPARATOR = "|";
    @NonNull
    private final CategoryItem mPlaylist;
    private CategoryItem mParent;
    /**
     * Mirrors the OFFLINE property, so getPropertyLong and updateProgress read this flag instead
     * of asking the wrapped item each time.
     */
    private boolean mOffline = false;
    @Nullable
    private DownloadProgress mDownloadProgress = null;
    /**
     * Set after the first loadMeta, so the meta string is parsed once and later setters change
     * only the in-memory values.
     */
    private boolean mMetaLoaded;

    public LibraryPlaylist(@NonNull CategoryItem playlist) {
        super(IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PLAYLIST, playlist.getID());
        // Must be assigned before the next line, since getPropertyLong falls through to mPlaylist
        // for OFFLINE.
        mPlaylist = playlist;
        mOffline = getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) == 1;
    }

    /**
     * Stores the owner and id parsed from the URL, not the owner field. So a URL for owner A and
     * id X, with snapshot S, is written as "A|X|S". Throws when the URL cannot be parsed.
     */
    private static String composeMeta(@NonNull String url, @NonNull String snapshotId) throws MediaDBException {
        SpotifyAPI.UserURI userAndIdFromURI = SpotifyAPI.getPlaylistUserAndIdFromURI(url);
        if (userAndIdFromURI == null) {
            throw new MediaDBException("Unable to get playlist ID from URI: " + url);
        }
        return userAndIdFromURI.getUser() + META_SEPARATOR + userAndIdFromURI.getURI() + META_SEPARATOR + snapshotId;
    }

    /**
     * Parts go through the base setters, not the overrides, because the overrides call loadMeta
     * themselves. The owner must be set before the URL, since the URL is built from getOwnerId and
     * the second part.
     */
    private void loadMeta() {
        if (mMetaLoaded) {
            return;
        }
        meta = mPlaylist.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_META);
        String[] parts = meta.split(Pattern.quote(META_SEPARATOR));
        if (parts.length > 0) {
            super.setOwnerId(parts[0]);
        }
        if (parts.length > 1) {
            super.setUrl(SpotifyAPI.composePlaylistURI(super.getOwnerId(), parts[1]));
        }
        if (parts.length > 2) {
            super.setSnapshotId(parts[2]);
        }
        mMetaLoaded = true;
    }

    private void saveMeta() throws MediaDBException {
        meta = composeMeta(getUrl(), getSnapshotId());
        mPlaylist.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_META, meta);
    }

    @NonNull
    @Override
    public Category[] getCategories() throws MediaDBException {
        return new Category[]{new CategorySpotify(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS)};
    }

    @Nullable
    @Override
    public CoverCategoryItem getCover() throws MediaDBException {
        return mPlaylist.getCover();
    }

    @Override
    @NonNull
    public String[] getExtendedTitle() throws MediaDBException {
        updateProgress();
        // While offline and below 100%, a playlist with tracks shows the download caption.
        // Otherwise it shows the DataInfoUtils description, or an empty string if that call fails.
        if (mDownloadProgress != null && mDownloadProgress.getProgress() != 100 && getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) > 0) {
            return mDownloadProgress.getExtendedTitle();
        }
        StringBuilder description = new StringBuilder();
        try {
            String descr = DataInfoUtils.getCategoryItemDescription(this);
            description.append(descr);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
        return new String[]{description.toString()};
    }

    @Override
    public String getOwnerId() {
        loadMeta();
        return super.getOwnerId();
    }

    @NonNull
    @Override
    public CategoryItem getParent() throws MediaDBException {
        if (mParent == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_PARENT);
        }
        return mParent;
    }

    @NonNull
    @Override
    public String getProperty(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        return mPlaylist.getProperty(property);
    }

    @Override
    public long getPropertyLong(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        switch (property) {
        case CATEGORY_ITEM_PROPERTY_DOWNLOAD:
        case CATEGORY_ITEM_PROPERTY_FOLLOW:
            return super.getPropertyLong(property);
        // Zero when not offline. Otherwise the counts are refreshed, and a failure keeps whatever
        // progress was last stored.
        case CATEGORY_ITEM_PROPERTY_CACHE_PROGRESS:
            if (!mOffline) {
                return 0;
            }
            try {
                updateProgress();
            } catch (MediaDBException ignored) {}
            return mDownloadProgress == null ? 0 : mDownloadProgress.getProgress();
        // Editable only when the library database's ownership check for this playlist passes.
        case CATEGORY_ITEM_PROPERTY_MUTABLE:
            final boolean isOwnedByMe = SpotifyLibraryDB.getInstance().isPlaylistOwnedByMe(this);
            return isOwnedByMe ? 1 : 0;
        default:
            return mPlaylist.getPropertyLong(property);
        }
    }

    @Override
    public String getSnapshotId() {
        loadMeta();
        return super.getSnapshotId();
    }

    @NonNull
    @Override
    public String getTitle() {
        return getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TITLE);
    }

    @NonNull
    @Override
    public TrackCategoryItem getTrack(int trackOrder) throws MediaDBException {
        return SpotifyLibraryDB.getInstance().getTrackById(trackOrder);
    }

    @NonNull
    @Override
    public int[] getTracks(@Nullable IMediaDB.CATEGORY_SORT_TYPE sort, @NonNull IMediaDB.CATEGORY_RETRIEVE_TYPE retriveType, @Nullable IMediaDB.SearchFilter filter, @NonNull IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        return SpotifyLibraryDB.getInstance().getPlaylistTracks(getID());
    }

    @NonNull
    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS;
    }

    @Override
    public String getUrl() {
        loadMeta();
        return super.getUrl();
    }

    @Override
    public void setOwnerId(String ownerId) {
        loadMeta();
        super.setOwnerId(ownerId);
    }

    public void setParent(CategoryItem parent) {
        mParent = parent;
    }

    @NonNull
    @Override
    public CategoryItem setProperty(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY property, @Nullable String property_value) throws MediaDBException {
        return mPlaylist.setProperty(property, property_value);
    }

    @Override
    public long setPropertyLong(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY property, long property_value) throws MediaDBException {
        // OFFLINE also updates the cached flag. DELETE first takes the playlist out of offline
        // storage, then deletes it from the library. Every property, these included, is then
        // passed to the base class and to the wrapped item, whose result is returned.
        switch (property) {
        case CATEGORY_ITEM_PROPERTY_OFFLINE:
            mOffline = property_value == 1;
            break;
        case CATEGORY_ITEM_PROPERTY_DELETE:
            SpotifyUtils.tryRemovePlaylistFromOffline(this);
            SpotifyLibraryDB.getInstance().deletePlaylist(this);
            break;
        }
        super.setPropertyLong(property, property_value);
        return mPlaylist.setPropertyLong(property, property_value);
    }

    @Override
    public void setSnapshotId(String snapshotId) {
        loadMeta();
        super.setSnapshotId(snapshotId);
        try {
            saveMeta();
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setTitle(@Nullable String title) throws MediaDBException {
        setTitle(title, false);
    }

    public void setTitle(@Nullable String title, boolean cloud) throws MediaDBException {
        // A null or empty title is ignored. Without the cloud flag the library database renames
        // first, and the wrapped title changes only if that call does not throw.
        if (TextUtils.isEmpty(title)) {
            return;
        }
        if (!cloud) {
            SpotifyLibraryDB.getInstance().renamePlaylist(this, title, false);
        }
        mPlaylist.setTitle(title);
    }

    @Override
    public void setTracks(@Nullable int[] trackOrders) throws MediaDBException {
        setTracks(trackOrders, false);
    }

    public void setTracks(@Nullable int[] trackOrders, boolean cloud) throws MediaDBException {
        // With the cloud flag only the wrapped item's tracks are replaced. Without it the library
        // database sets them, and the wrapped item is not touched here.
        if (cloud) {
            mPlaylist.setTracks(trackOrders);
        } else {
            SpotifyLibraryDB.getInstance().setTracksToPlaylist(getID(), trackOrders);
        }
    }

    @Override
    public void setUrl(String url) {
        // Loading first stops a later lazy load from replacing this URL with the stored one.
        loadMeta();
        super.setUrl(url);
    }

    /**
     * Clears the progress when not offline. Otherwise it reuses one holder and fills it from the
     * library's total and offline track counts for this id.
     */
    public void updateProgress() throws MediaDBException {
        if (!mOffline) {
            mDownloadProgress = null;
        } else {
            if (mDownloadProgress == null) {
                mDownloadProgress = new DownloadProgress();
            }
            int count = SpotifyLibraryDB.getInstance().getPlaylistTracks(getID()).length;
            int offlineCount = SpotifyLibraryDB.getInstance().getPlaylistOfflineTracksCount(getID());
            mDownloadProgress.setPlaylistProgress(count, offlineCount);
        }
    }

    private static class DownloadProgress implements Serializable {

        private int mProgress = 0;
        private String mDescription = null;

        private String[] getExtendedTitle() {
            return new String[]{mDescription};
        }

        private int getProgress() {
            return mProgress;
        }

        private void setPlaylistProgress(int totalCount, int offlineCount) {
            mDescription = App.get().getResources().getString(R.string.spotify_tracks_loaded_of, offlineCount, totalCount);
            // Truncates the ratio to a whole percent: 3 of 8 offline gives 37.5, stored as 37.
            // With both counts 0 the float division gives NaN, which casts to 0.
            mProgress = (int) (offlineCount / ((float) totalCount) * 100);
        }
    }

}
