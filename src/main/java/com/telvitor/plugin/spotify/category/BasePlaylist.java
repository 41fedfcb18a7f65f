/*
 * Provides common playlist behavior for the catalog browser: equality by URL, capability lists,
 * and the FOLLOW and DOWNLOAD properties, which are routed to the library database and the media
 * cache. Setting DOWNLOAD to 1 runs downloadPlaylist, which reads the leaf track IDs, marks tracks
 * already in the media cache as offline, queues the rest, and flags the playlist offline before
 * notifying the playlists category. Setting FOLLOW flips the current follow state and removes any
 * offline copy before unfollowing. The snapshot ID, owner ID and URL are plain fields filled by
 * callers.
 */
package com.telvitor.plugin.spotify.category;

import android.text.TextUtils;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.utils.CategoryItemUtils;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.spotify.Plugin;
import com.telvitor.plugin.spotify.api.SpotifyBrowser;
import com.telvitor.plugin.spotify.api.SpotifyLibraryDB;
import com.telvitor.plugin.spotify.playback.MediaCacheManager;
import com.telvitor.plugin.spotify.utils.SpotifyUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public abstract class BasePlaylist extends BaseBrowserCategoryItem {

    private String mSnapshotId;
    private String mOwnerId;
    private String mUrl;

    public BasePlaylist(IMediaDB.CATEGORY_ITEM_TYPE type, int id) {
        super(type, id);
    }

    public BasePlaylist(int id) {
        super(id);
    }

    public void setOwnerId(String ownerId) {
        mOwnerId = ownerId;
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * On-the-go playlists get no capabilities. FOLLOW is offered for playlists the user does not
     * own. DOWNLOAD needs a library playlist with the same title, a non-browser ID and at least
     * one track. An exception thrown midway, such as from the count, is caught, so the list keeps
     * whatever was added before it, for example FOLLOW without DOWNLOAD.
     */
    @Override
    public List<IMediaDB.CATEGORY_ITEM_CAPABILITY> getSupportedCapabilities() {
        List<IMediaDB.CATEGORY_ITEM_CAPABILITY> capabilities = new ArrayList<>();

        if (CategoryItemUtils.isOnTheGoPlaylist(this)) {
            return capabilities;
        }

        try {
            if (!SpotifyLibraryDB.getInstance().isOwnedPlaylist(this)) {
                capabilities.add(IMediaDB.CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_FOLLOW);
            }

            if (SpotifyLibraryDB.getInstance().hasPlaylist(getTitle())
                    && !SpotifyBrowser.isBrowserPlaylist(getID())
                    && getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF) > 0) {
                capabilities.add(IMediaDB.CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_DOWNLOAD);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return capabilities;
    }

    @Override
    public boolean itemEquals(CategoryItem item) {
        if (item == null)
            return false;

        // An item with ID 0 only matches another item with ID 0, and URLs are not consulted.
        if (getID() == 0) {
            return getID() == item.getID();
        }

        if (item instanceof BasePlaylist) {
            try {
                String url1 = getUrl();
                String url2 = ((BasePlaylist) item).getUrl();

                // A non-empty URL decides equality on its own, while playlists without one fall
                // back to the base comparison.
                if (mUrl != null && !url1.isEmpty()) {
                    return url1.equals(url2);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return super.itemEquals(item);
    }

    private static void downloadPlaylist(BasePlaylist playlist) {
        try {
            int[] tracks = playlist.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);

            List<String> offlineTracks = new ArrayList<>();
            // A track found in the media cache is flagged offline first, so only tracks still
            // flagged 0 are queued; tracks whose resolved ID is empty are skipped. For example, 5
            // unflagged tracks with 2 cached queue 3 IDs.
            for (int id : tracks) {
                LibraryTrack track = SpotifyLibraryDB.getInstance().getTrack(id);
                String trackId = MediaCacheManager.resolveTrackId(track.getURL());
                if (!TextUtils.isEmpty(trackId)) {
                    if (MediaCacheManager.getInstance().isTrackDownloaded(trackId)) {
                        track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE, 1);
                    }
                    if (track.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) == 0) {
                        offlineTracks.add(trackId);
                    }
                }
            }

            if (!offlineTracks.isEmpty()) {
                if (MediaCacheManager.getInstance().downloadTracks(offlineTracks)) {
                    SpotifyUtils.showToast(R.string.spotify_loading_started);
                    playlist.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE, 1);
                    Plugin.getInstance().notifyCategoryChanged(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
                } else {
                    SpotifyUtils.showToast(R.string.spotify_playlist_cannot_download);
                }
            } else if (offlineTracks.isEmpty() && tracks.length == 0) {
                // ignore
            } else {
                // This branch runs when tracks exist but every one is already offline, so no
                // download is requested and the playlist is only flagged offline.
                SpotifyUtils.showToast(R.string.spotify_loading_started);
                playlist.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE, 1);
                Plugin.getInstance().notifyCategoryChanged(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
            }
        } catch (MediaDBException ignored) {
            ignored.printStackTrace();
        } catch (IPlugin.NotInitializedException e) {
            e.printStackTrace();
        }
    }

    @Override
    @SneakyThrows
    public long getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY in_type) {
        // FOLLOW queries the library on each call. DOWNLOAD is derived from OFFLINE through the
        // overridable getPropertyLong, so a subclass's OFFLINE value decides it. Every other
        // property reads as 0.
        if (in_type == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FOLLOW) {
            boolean bFollowing = SpotifyLibraryDB.getInstance().isFollowingPlaylist(this);
            return bFollowing ? 1 : 0;
        } else if (in_type == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DOWNLOAD) {
            long offline = getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE);
            return (offline > 0) ? 1 : 0;
        }
        return 0;
    }

    @Override
    public long setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY in_type, long in_value) {
        try {
            // FOLLOW ignores in_value and toggles the state: a followed playlist first loses its
            // offline copy and is then unfollowed.
            if (in_type == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FOLLOW) {
                boolean isFollowed = SpotifyLibraryDB.getInstance().isFollowingPlaylist(this);
                if (isFollowed) {
                    SpotifyUtils.removeOfflinePlaylist(this);
                    SpotifyLibraryDB.getInstance().unfollowPlaylist(this);
                } else {
                    SpotifyLibraryDB.getInstance().followPlaylistItem(this);
                }
            } else if (in_type == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DOWNLOAD) {
                // DOWNLOAD accepts 1 to download and 0 to remove the offline copy; other values do
                // nothing, and the method returns 0 in every case.
                if (in_value == 1) {
                    downloadPlaylist(this);
                } else if (in_value == 0) {
                    SpotifyUtils.removeOfflinePlaylist(this);
                }
            }
        } catch (MediaDBException ignored) {
            ignored.printStackTrace();
        }
        return 0;
    }

    public void setSnapshotId(String snapshotId) {
        mSnapshotId = snapshotId;
    }

    public String getSnapshotId() {
        return mSnapshotId;
    }
}
