/*
 * Adds playlist behaviour on top of the browser category item. It stores the url, owner id and
 * snapshot id, and serves the follow and download properties from SpotifyLibraryDB and
 * MediaCacheManager. getSupportedCapabilities decides whether follow and download apply.
 * setPropertyLong toggles follow, or starts or removes an offline download. downloadPlaylist
 * queues the tracks that are not yet offline, then marks the playlist offline and refreshes the
 * playlists UI. Equality compares urls before falling back to the inherited comparison.
 */
package com.telvitor.plugin.spotify.impl;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.utils.CategoryItemUtils;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.spotify.Plugin;
import com.telvitor.plugin.spotify.api.model.SpotifyBrowser;
import com.telvitor.plugin.spotify.api.model.SpotifyLibraryDB;
import com.telvitor.plugin.spotify.impl.browser.BaseBrowserCategoryItem;
import com.telvitor.plugin.spotify.utils.SpotifyUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePlaylist extends BaseBrowserCategoryItem {

    private static final String TAG = BasePlaylist.class.getSimpleName();
    private String mUrl;
    private String mOwnerId;
    private String mSnapshotId;

    public BasePlaylist(int id) {
        super(id);
    }

    public BasePlaylist(@NonNull IMediaDB.CATEGORY_ITEM_TYPE categoryItemType, int id) {
        super(categoryItemType, id);
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    public void setOwnerId(String ownerId) {
        mOwnerId = ownerId;
    }

    @Override
    public long getPropertyLong(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        long value = 0;
        // FOLLOW is read from SpotifyLibraryDB on each call, not stored. DOWNLOAD is derived from
        // OFFLINE, which reaches the default branch and the superclass: an OFFLINE value of 3
        // gives DOWNLOAD 1, and 0 gives 0.
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_FOLLOW:
                value = SpotifyLibraryDB.getInstance().isPlaylistFollowed(this) ? 1 : 0;
                break;
            case CATEGORY_ITEM_PROPERTY_DOWNLOAD:
                value = getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) > 0 ? 1 : 0;
                break;
            default:
                value = super.getPropertyLong(property);
                break;
        }
        return value;
    }

    public String getSnapshotId() {
        return mSnapshotId;
    }

    public void setSnapshotId(String snapshotId) {
        mSnapshotId = snapshotId;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    @NonNull
    @Override
    public List<IMediaDB.CATEGORY_ITEM_CAPABILITY> getSupportedCapabilities() throws MediaDBException {
        List<IMediaDB.CATEGORY_ITEM_CAPABILITY> list = new ArrayList<>();
        // An on-the-go playlist gets no capabilities at all, not even follow.
        if (CategoryItemUtils.isOnTheGoPlaylist(this)) {
            return list;
        }

        try {
            // Only playlists the user does not own are offered follow.
            boolean canBeFollowed = !SpotifyLibraryDB.getInstance().isPlaylistOwnedByMe(this);
            if (canBeFollowed) {
                list.add(IMediaDB.CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_FOLLOW);
            }
            // Download needs all three conditions: a library playlist with this title, an id that
            // is not a browser playlist, and at least one leaf track. For example, an owned
            // library playlist with 5 tracks gets DOWNLOAD but not FOLLOW.
            if (SpotifyLibraryDB.getInstance().isPlaylistExists(getTitle())
                    && !SpotifyBrowser.isBrowserPlaylist(getID())
                    && (getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF) > 0)
                    ) {
                list.add(IMediaDB.CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_DOWNLOAD);
            }

        } catch (Exception e) {
            // A failure is printed, and the capabilities gathered so far are still returned, so
            // FOLLOW survives a failure in the download check.
            e.printStackTrace();
        }

        return list;
    }

    @Override
    public boolean itemEquals(@Nullable CategoryItem item) {
        if (item == null) {
            return false;
        }

        // With id 0 only another item with id 0 matches, and the url is not consulted.
        if (getID() == 0) {
            return getID() == item.getID();
        }

        // Items that are not BasePlaylist go straight to the inherited comparison.
        if ((item instanceof BasePlaylist)) {
            String cItemUrl;
            String itemUrl;
            try {
                cItemUrl = getUrl();
                itemUrl = ((BasePlaylist) item).getUrl();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            // A null or empty url falls through to the inherited comparison. Otherwise the urls
            // must match exactly, so a null url on the other item gives false.
            if (mUrl != null && !cItemUrl.isEmpty()) {
                return cItemUrl.equals(itemUrl);
            }
        }

        return super.itemEquals(item);
    }

    @Override
    public long setPropertyLong(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY property, long value) throws MediaDBException {
        try {
            // For FOLLOW the value is ignored and the current state is flipped. Unfollowing first
            // removes the playlist from offline storage.
            if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FOLLOW) {
                if (SpotifyLibraryDB.getInstance().isPlaylistFollowed(this)) {
                    SpotifyUtils.tryRemovePlaylistFromOffline(this);
                    SpotifyLibraryDB.getInstance().unfollowPlaylist(this);
                } else {
                    SpotifyLibraryDB.getInstance().followPlaylist(this);
                }
            } else if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DOWNLOAD) {
                // For DOWNLOAD, 1 starts a download and 0 removes offline copies; any other value
                // does nothing.
                if (value == 1) {
                    downloadPlaylist(this);
                } else if (value == 0) {
                    SpotifyUtils.tryRemovePlaylistFromOffline(this);
                }
            }
        } catch (MediaDBException e) {
            e.printStackTrace();
        }

        // The result is 0 whenever the method returns. A MediaDBException is printed, not
        // rethrown.
        return 0;
    }

    /**
     * Worked case with three tracks: one with no id in its url is skipped; one whose file is
     * already downloaded is marked OFFLINE and left out; one still not offline goes into the list.
     * One id is then sent to MediaCacheManager.
     */
    private static void downloadPlaylist(BasePlaylist playlist) {
        try {
            int[] tracks = playlist.getTracks(
                    IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                    IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);

            // Collect ids of tracks that are not yet available offline
            List<String> downloadList = new ArrayList<>();
            for (int trackId : tracks) {
                TrackCategoryItem track = SpotifyLibraryDB.getInstance().getTrackById(trackId);
                final String trackSpotifyId = MediaCacheManager.getIdFromUrl(track.getURL());
                if (TextUtils.isEmpty(trackSpotifyId)) {
                    continue;
                }
                // A file already in the cache is marked OFFLINE before the check below, so it is
                // not queued a second time.
                if (MediaCacheManager.getInstance().isFileDownloaded(trackSpotifyId)) {
                    track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE, 1L);
                }
                if (track.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) == 0) {
                    downloadList.add(trackSpotifyId);
                }
            }
            // The cannot-download toast appears only when there was something to fetch and
            // download returned false.
            if (!downloadList.isEmpty()
                    && !MediaCacheManager.getInstance().download(downloadList)) {
                SpotifyUtils.showToast(R.string.spotify_playlist_cannot_download, Toast.LENGTH_SHORT);
            } else {
                // An empty playlist ends silently. If every track was already offline, the started
                // toast still shows and the playlist is still marked.
                if (downloadList.isEmpty() && (tracks.length == 0)) {
                    return;
                }
                SpotifyUtils.showToast(R.string.spotify_loading_started, Toast.LENGTH_SHORT);
                playlist.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE, 1L);
                Plugin.getInstance()
                        .updateUI(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
            }
        } catch (MediaDBException e) {
            // Either exception is printed and swallowed, so a failure part way through skips the
            // toast and the UI refresh.
            e.printStackTrace();
        } catch (IPlugin.NotInitializedException e) {
            e.printStackTrace();
        }
    }

}
