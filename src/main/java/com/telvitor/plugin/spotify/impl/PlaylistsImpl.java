/*
 * Holds the signed-in user's playlists, fetched from the Spotify Web API user playlists endpoint
 * in pages of 50, with the now-playing playlist kept as the first entry. The first load fetches
 * every page and then loads each child playlist in full. Later loads refresh the list on a
 * background AsyncTask and rewrite it on the UI thread when the count changed. Each rewrite is
 * stored through SpotifyDB.updateFolder.
 */
package com.telvitor.plugin.spotify.impl;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.telvitor.core.player.App;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.spotify.SpotifyDB;

public class PlaylistsImpl extends RefreshableFolderImpl {
    
    public PlaylistsImpl(int id) {
        super(id);
    }

    @Override
    public void load() throws MediaDBException {
        if(!loaded) {
            // The path is set again by loadAllData, which load calls next.
            path = String.format("https://api.spotify.com/v1/users/%1$s/playlists", SpotifyDB.getUserId()) + "?limit=50";
            loadAllData();

            // Keep the "now playing" playlist as the first entry.
            int nowPlayingId = SpotifyDB.getInstance().getNowPlayingPlaylistID();
            // loadAllData has already put the now-playing id first, so this check normally finds
            // it there and adds nothing. A null list becomes just that id, and an empty array is
            // left as is. Example: ids 7 and 9 become now-playing, 7, 9, with both counts set to
            // 3.
            if(itemsIds == null || (itemsIds.length > 0 && itemsIds[0] != nowPlayingId)) {
                int[] ids1;
                if(itemsIds == null)
                    ids1 = new int[1];
                else {
                    ids1 = new int[itemsIds.length + 1];
                    for(int i = 1; i < ids1.length; i++) {
                        ids1[i] = itemsIds[i-1];
                    }
                }
                ids1[0] = nowPlayingId;
                itemsIds = ids1;
                itemsCount = ids1.length;
                loadedCount = itemsCount;
                SpotifyDB.getInstance().updateFolder(this);
            }
        } else {
            RefreshFolderTask task = new RefreshFolderTask();
            task.execute();
        }
    }

    @Override
    public void loadAllData() throws MediaDBException {
        path = String.format("https://api.spotify.com/v1/users/%1$s/playlists", SpotifyDB.getUserId()) + "?limit=50";
        super.loadAllData();
        int[] items = getCategoryItems();
        // Every child id is expected to resolve to a PlaylistImpl, which is then loaded in full so
        // its tracks are available.
        for(int i : items) {
            PlaylistImpl play = (PlaylistImpl)getCategoryItem(i, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
            play.loadAllData();
        }

        int nowPlayingId = SpotifyDB.getInstance().getNowPlayingPlaylistID();
        if(itemsIds == null || (itemsIds.length > 0 && itemsIds[0] != nowPlayingId)) {
            int[] ids1;
            if(itemsIds == null)
                ids1 = new int[1];
            else {
                ids1 = new int[itemsIds.length + 1];
                for(int i = 1; i < ids1.length; i++) {
                    ids1[i] = itemsIds[i-1];
                }
            }
            ids1[0] = nowPlayingId;
            itemsIds = ids1;
            itemsCount = ids1.length;
            loadedCount = itemsCount;
            SpotifyDB.getInstance().updateFolder(this);
        }
    }

    private class RefreshFolderTask extends AsyncTask<Void, Void, CategoryItem[]> {

        @Override
        protected CategoryItem[] doInBackground(Void... voids) {
            CategoryItem[] ret = null;
            try {
                ret = updateItems();
            } catch (MediaDBException mbde) {
                mbde.printStackTrace();
            }


            return ret;
        }

        @Override
        protected void onPostExecute(CategoryItem[] categoryItems) {

            // The refreshed list excludes the now-playing entry, so its length plus one is
            // compared with itemsCount; only a change in count rewrites the ids, with now-playing
            // first, and sends spotify_refresh_ui.
            if(categoryItems != null && itemsCount != categoryItems.length + 1) {
                itemsIds = new int[categoryItems.length + 1];
                itemsCount = categoryItems.length + 1;
                loadedCount = itemsCount;
                itemsIds[0] = SpotifyDB.getInstance().getNowPlayingPlaylistID();
                for(int i = 1 ; i < categoryItems.length + 1; i++)
                    itemsIds[i] = categoryItems[i-1].getID();
                SpotifyDB.getInstance().updateFolder(PlaylistsImpl.this);
                Intent intent = new Intent("spotify_refresh_ui");
                LocalBroadcastManager.getInstance(App.get()).sendBroadcast(intent);
            }
        }
    }

}
