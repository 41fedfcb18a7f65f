/*
 * Wraps a stored playlist or saved show and adds parsed meta data, offline download progress and
 * podcast detection on top of it. Owner ID, URL and snapshot ID are parsed lazily by loadMeta from
 * the wrapped item's META property on first access. Only setSnapshotId writes them back, rebuilt
 * by buildMeta. Track lists, renames, deletion and ownership checks go through the
 * SpotifyLibraryDB singleton, while plain properties are read from and written to the wrapped
 * item. The offline flag is cached in mOffline from the OFFLINE property and kept in step by
 * setPropertyLong; it decides whether download progress is tracked at all.
 */
package com.telvitor.plugin.spotify.category;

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
import com.telvitor.plugin.spotify.api.SpotifyAPI;
import com.telvitor.plugin.spotify.api.SpotifyLibraryDB;
import com.telvitor.plugin.spotify.utils.SpotifyUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

public final class LibraryPlaylist extends BasePlaylist {
    private final CategoryItem mPlaylist;
    /**
     * Set once loadMeta has parsed META and never cleared. Every meta getter and setter checks it,
     * so the parse happens at most once per instance.
     */
    private boolean mMetaLoaded;
    private boolean mOffline = false;
    /**
     * Null whenever the playlist is not offline; it is created lazily by updateDownloadProgress.
     */
    private DownloadProgress mDownloadProgress = null;

    private CategoryItem mParent;

    public LibraryPlaylist(CategoryItem playlist) {
        super(IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PLAYLIST, playlist.getID());
        mPlaylist = playlist;
        // getPropertyLong(OFFLINE) takes the default branch, so this reads the stored flag from
        // the wrapped item. 1 means offline; any other value means not.
        mOffline = getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) == 1;
    }

    private boolean isPodcast() {
        loadMeta();
        // An empty owner ID marks a show, because buildMeta stores shows with an empty first
        // field. ID 0 is never treated as a podcast.
        return TextUtils.isEmpty(super.getOwnerId()) && getID() != 0;
    }

    private void loadMeta() {
        if (mMetaLoaded) return;
        meta = mPlaylist.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_META);
        // Pattern.quote is needed because split takes a regex, and a bare | would match the empty
        // string. For u1|p1|s1 this gives owner u1, a playlist URI built from u1 and p1, and
        // snapshot s1. For |p1|s1 the owner is empty, so the URL is a show URI built from p1.
        // split drops trailing empty fields, so u1|p1| yields two fields and leaves the snapshot
        // untouched.
        final String[] fields = meta.split(Pattern.quote("|"));
        final int size = fields.length;
        if (size > 0)
            super.setOwnerId(fields[0]);
        if (size > 1)
            super.setUrl(!TextUtils.isEmpty(super.getOwnerId())
                    ? SpotifyAPI.makePlaylistUri(super.getOwnerId(), fields[1])
                    : SpotifyAPI.buildShowUri(fields[1]));
        if (size > 2)
            super.setSnapshotId(fields[2]);

        mMetaLoaded = true;
    }

    private void saveMeta() throws MediaDBException {
        // getUrl and getSnapshotId load the stored meta first, so the rebuilt string keeps the
        // owner and ID parsed earlier.
        meta = buildMeta(getUrl(), getSnapshotId());
        mPlaylist.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_META, meta);
    }

    public void setParent(CategoryItem parent) {
        mParent = parent;
    }

    @Override
    public void setSnapshotId(String id) {
        // Loading before the change stops a later loadMeta from overwriting the new snapshot ID
        // with the stored one.
        if (!mMetaLoaded) loadMeta();
        super.setSnapshotId(id);
        try {
            saveMeta();
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setUrl(String url) {
        // Loading first stops a later loadMeta from replacing this URL. Unlike a snapshot change,
        // the URL is not saved to META here; it is only saved when setSnapshotId next runs.
        if (!mMetaLoaded) loadMeta();
        super.setUrl(url);
    }

    @Override
    public String getUrl() {
        if (!mMetaLoaded) loadMeta();
        return super.getUrl();
    }

    public void updateDownloadProgress() {
        // Progress is tracked only for offline playlists. Dropping the object makes
        // getExtendedTitle show the normal description.
        if (!mOffline) {
            mDownloadProgress = null;
        } else {
            if (null == mDownloadProgress) {
                mDownloadProgress = new DownloadProgress();
            }

            // The total counts all of the playlist's track IDs in the library DB, and done counts
            // those stored offline; 40 of 50 gives progress 80.
            int totalTracks = SpotifyLibraryDB.getInstance().getPlaylistTrackIds(getID()).length;
            int oflineTracks = SpotifyLibraryDB.getInstance().countOfflineTracks(getID());
            mDownloadProgress.update(totalTracks, oflineTracks);
        }
    }

    @Override
    public Category[] getCategories() {
        return new Category[]{
                new CategorySpotify(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS)
        };
    }

    @Override
    @SneakyThrows
    public CoverCategoryItem getCover() {
        return mPlaylist.getCover();
    }

    @Override
    @SneakyThrows
    public String[] getExtendedTitle() {
        updateDownloadProgress();
        // The progress text replaces the description only while a download is unfinished and the
        // playlist has tracks. An empty or complete playlist shows the usual description.
        if (null != mDownloadProgress && mDownloadProgress.getProgress() != 100
                && getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) > 0) {
            return mDownloadProgress.getDescriptions();
        }

        StringBuilder extendedTitle = new StringBuilder();
        try {
            // A failure to build the description is printed, and an empty title string is
            // returned.
            extendedTitle.append(DataInfoUtils.getCategoryItemDescription(this));
        } catch (MediaDBException e) {
            e.printStackTrace();
        }

        return new String[]{extendedTitle.toString()};
    }

    @Override
    public IMediaDB.CATEGORY_ITEM_TYPE getItemType() {
        return isPodcast() ? IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PODCAST
                : IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PLAYLIST;
    }

    @Override
    public CategoryItem getParent() throws MediaDBException {
        if (mParent == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_PARENT);
        }
        return mParent;
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY type) {
        return mPlaylist.getProperty(type);
    }

    @Override
    public long getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY type) {
        long value = 0;
        switch (type) {
            // CACHE_PROGRESS is 0 for playlists that are not offline. Otherwise it is recomputed
            // on every read, and any exception from the refresh is swallowed, so the last known
            // progress (or 0) is returned.
            case CATEGORY_ITEM_PROPERTY_CACHE_PROGRESS:
                if (!mOffline) {
                    return 0;
                }
                try {
                    updateDownloadProgress();
                } catch (Exception ignore) {
                }
                if (mDownloadProgress != null) {
                    value = mDownloadProgress.getProgress();
                }
                break;
            case CATEGORY_ITEM_PROPERTY_MUTABLE:
                // MUTABLE is 1 only when the library DB reports the playlist as owned.
                value = SpotifyLibraryDB.getInstance().isOwnedPlaylist(this) ? 1 : 0;
                break;
            case CATEGORY_ITEM_PROPERTY_FOLLOW:
            // FOLLOW and DOWNLOAD are answered by BasePlaylist rather than by the wrapped item.
            case CATEGORY_ITEM_PROPERTY_DOWNLOAD:
                value = super.getPropertyLong(type);
                break;
            default:
                value = mPlaylist.getPropertyLong(type);
                break;
        }
        return value;
    }

    @Override
    public List<IMediaDB.CATEGORY_ITEM_CAPABILITY> getSupportedCapabilities() {
        // Shows expose no capabilities; playlists use the base class list.
        return isPodcast() ? new ArrayList<>() : super.getSupportedCapabilities();
    }

    @Override
    public String getTitle() {
        return getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TITLE);
    }

    @Override
    public TrackCategoryItem getTrack(int resultIndex) {
        return SpotifyLibraryDB.getInstance().getTrack(resultIndex);
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE sort, IMediaDB.CATEGORY_RETRIEVE_TYPE filter, IMediaDB.SearchFilter search_filter, IMediaDB.OPERATION_PRIORITY priority) {
        return SpotifyLibraryDB.getInstance().getPlaylistTrackIds(getID());
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS;
    }

    @Override
    @SneakyThrows
    public CategoryItem setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY propertyType, String data) {
        return mPlaylist.setProperty(propertyType, data);
    }

    @Override
    @SneakyThrows
    public long setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY propertyType, long value) {
        // The cached offline flag is updated before the value is stored, so later progress reads
        // already see the change.
        if (propertyType == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) {
            mOffline = value == 1;
        } else if (propertyType == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DELETE) {
            // DELETE first removes the offline copy, then the library DB entry. It still falls
            // through to store the value on the base class and on the wrapped item.
            SpotifyUtils.removeOfflinePlaylist(this);
            SpotifyLibraryDB.getInstance().deletePlaylist(this);
        }
        super.setPropertyLong(propertyType, value);
        return mPlaylist.setPropertyLong(propertyType, value);
    }

    @Override
    public void setTitle(String title) {
        updateTitle(title, false);
    }

    @Override
    public void setTracks(int[] trackIds) {
        updateTracks(trackIds, false);
    }

    /**
     * Empty or null titles are ignored. With refreshOnly false the rename goes to the library DB
     * first; in both cases the wrapped item's title is updated.
     */
    @SneakyThrows
    public void updateTitle(String title, boolean refreshOnly) {
        if (TextUtils.isEmpty(title)) {
            return;
        }

        if (!refreshOnly) {
            SpotifyLibraryDB.getInstance().renamePlaylist(this, title, false);
        }
        mPlaylist.setTitle(title);
    }

    @Override
    public String getSnapshotId() {
        if (!mMetaLoaded) loadMeta();
        return super.getSnapshotId();
    }

    @Override
    public String getOwnerId() {
        if (!mMetaLoaded) loadMeta();
        return super.getOwnerId();
    }

    /**
     * With refreshOnly, the IDs only replace the wrapped item's track list. Otherwise they are
     * written to the library DB and the wrapped item is left as is.
     */
    @SneakyThrows
    public void updateTracks(int[] trackIds, boolean refreshOnly) {
        if (refreshOnly) {
            mPlaylist.setTracks(trackIds);
        } else {
            SpotifyLibraryDB.getInstance().setPlaylistTracks(getID(), trackIds);
        }
    }

    // Meta format: ownerId|playlistId|snapshotId (ownerId is empty for shows)
    private static String buildMeta(String uri, String snapShotId) throws MediaDBException {
        String userId;
        String playlistId;
        // A show URI yields its ID with an empty owner. Anything else must parse as a user
        // playlist URI, or a MediaDBException is thrown. A show with snapshot s1 becomes an empty
        // owner, the show ID and s1 joined by bars.
        if ((playlistId = SpotifyAPI.extractShowId(uri)) != null) {
            userId = "";
        } else {
            final SpotifyAPI.UserURI userURI = SpotifyAPI.parseUserUri(uri);
            if (userURI == null)
                throw new MediaDBException("Unable to get playlist ID from URI: " + uri);
            userId = userURI.getUserId();
            playlistId = userURI.getPlaylistId();
        }
        return userId + "|" + playlistId + "|" + snapShotId;
    }

    /**
     * Holds the last computed progress text and percentage. update must run before getDescriptions
     * returns a non-null text.
     */
    private static class DownloadProgress implements Serializable {
        private String mDescription = null;
        private int mProgress = 0;

        private int getProgress() {
            return mProgress;
        }

        private void update(int total, int done) {
            mDescription = App.get().getResources().getString(R.string.spotify_tracks_loaded_of, done, total);
            // Float division keeps the fraction before scaling, so 3 of 8 gives 37 after
            // truncation, not 0 from integer division. 0 of 0 gives NaN, which the cast turns into
            // 0.
            mProgress = (int) ((done/(float)total) * 100);
        }

        private String[] getDescriptions() {
            return new String[]{mDescription};
        }
    }
}
