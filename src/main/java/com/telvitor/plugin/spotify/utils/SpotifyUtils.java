/*
 * Keeps Spotify offline tracks in step with the library database. syncOfflineTracks queues
 * downloads for tracks of offline playlists that are not yet marked offline. removeOfflinePlaylist
 * unmarks a playlist and removes only those of its tracks that no other offline playlist holds,
 * then resyncs. Both methods print and swallow every exception.
 */
package com.telvitor.plugin.spotify.utils;

import com.telvitor.dashlinq.App;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.spotify.Plugin;
import com.telvitor.plugin.spotify.api.SpotifyLibraryDB;
import com.telvitor.plugin.spotify.category.BasePlaylist;
import com.telvitor.plugin.spotify.category.LibraryTrack;
import com.telvitor.plugin.spotify.playback.MediaCacheManager;
import com.telvitor.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SpotifyUtils {
    public static void showToast(int message) {
        ViewUtils.showToast(App.get(), message);
    }

    public static void syncOfflineTracks() {
        try {
            // An exception partway through stops the scan and nothing is downloaded, since
            // downloadTracks is called only once, with the full list, at the end.
            List<String> trackIds = new ArrayList<>();
            for (int offlineId : SpotifyLibraryDB.getInstance().getOfflinePlaylistIds())
                for (int id : SpotifyLibraryDB.getInstance().getPlaylistTrackIds(offlineId)) {
                    if (SpotifyLibraryDB.getInstance().getTrack(id).getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) == 0) {
                        trackIds.add(MediaCacheManager.resolveTrackId(SpotifyLibraryDB.getInstance().getTrack(id).getURL()));
                    }
                }
            if (!trackIds.isEmpty())
                MediaCacheManager.getInstance().downloadTracks(trackIds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removeOfflinePlaylist(BasePlaylist playlist) {
        try {
            int[] playlistTounset = null;
            int[] ids_check = null;

            if (playlist.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) == 0) {
                return;
            }

            SpotifyLogger.debug("Spotify", "Delete playlist: " + playlist.getUrl());

            // Gathers every track ID from the other offline playlists, so that tracks shared with
            // them stay cached.
            Set<Integer> ids_playlist_not_check = new HashSet<>();
            for (int id : SpotifyLibraryDB.getInstance().getOfflinePlaylistIds()) {
                if (playlist.getID() != id) {
                    ids_check = SpotifyLibraryDB.getInstance().getPlaylistTrackIds(id);
                    for (int ids_ : ids_check)
                        ids_playlist_not_check.add(ids_);
                }
            }

            playlistTounset = SpotifyLibraryDB.getInstance().getPlaylistTrackIds(playlist.getID());
            List<Integer> integerList = new ArrayList<>();

            // Example: this playlist holds tracks 1, 2 and 3, and another offline playlist holds
            // 2; only 1 and 3 are unmarked and removed.
            for (int i : playlistTounset) {
                if (!ids_playlist_not_check.contains(i))
                    integerList.add(i);
            }

            List<String> list = new ArrayList<>();
            LibraryTrack track;
            for (Integer id : integerList) {
                track = SpotifyLibraryDB.getInstance().getTrack(id);
                // Each track's offline flag is reset before its resolved ID is passed to
                // removeTracks.
                track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE, 0);
                list.add(MediaCacheManager.resolveTrackId(track.getURL()));
            }
            if (!list.isEmpty()) {
                MediaCacheManager.getInstance().removeTracks(list);
            } else {
                SpotifyLogger.debug("Spotify", "No tracks will be removed");
            }

            // After the playlist flag is cleared and listeners are notified, syncOfflineTracks
            // re-queues any track of the remaining offline playlists that is still unmarked.
            playlist.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE, 0);

            Plugin.getInstance().notifyCategoryItemChanged(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, playlist.getID());

            syncOfflineTracks();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
