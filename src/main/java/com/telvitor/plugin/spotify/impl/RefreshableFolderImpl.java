/*
 * Folder whose first load fetches every page of its path with a page size of 50, and whose later
 * loads refresh the contents on a background AsyncTask. The background step, updateItems, browses
 * the first page and follows next-page paths, dropping any item whose id already appeared on an
 * earlier page. The UI-thread step then replaces the id list when its length changed and
 * broadcasts spotify_refresh_ui.
 */
package com.telvitor.plugin.spotify.impl;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.telvitor.core.R;
import com.telvitor.core.player.App;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.spotify.SpotifyDB;
import com.telvitor.plugin.spotify.SpotifyDBResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RefreshableFolderImpl extends FolderImpl {

    public RefreshableFolderImpl(int id) {
        super(id);
    }

    @Override
    public void load() throws MediaDBException {
        if (!loaded) {
            // The page-size query is appended only on the first load, before loaded is set.
            path = path + "?limit=50";
            loadAllData();
        } else {
            RefreshFolderTask task = new RefreshFolderTask();
            task.execute();
        }
    }

    /**
     * Returns the items whose ids are not among the loaded ids, keeping their order; loaded ids 1
     * and 2 with items 2 and 3 give just item 3.
     */
    protected CategoryItem[] removeMatches(CategoryItem[] items) {
        List<CategoryItem> list = new ArrayList<>(Arrays.asList(items));
        for(int i = 0; i < loadedCount; i++) {
            for (CategoryItem item : items) {
                if (item.getID() == itemsIds[i]) {
                    list.remove(item);
                }
            }
        }

        return list.toArray(new CategoryItem[list.size()]);
    }

    /**
     * Returns basicItems without any item whose id appears in itemsToRemove, keeping their order.
     */
    protected CategoryItem[] removeMatches(CategoryItem[] itemsToRemove, CategoryItem[] basicItems) {
        List<CategoryItem> list = new ArrayList<>(Arrays.asList(basicItems));
        for(int i = 0; i < itemsToRemove.length; i++) {
            for (CategoryItem item : basicItems) {
                if (item.getID() == itemsToRemove[i].getID()) {
                    list.remove(item);
                }
            }
        }
        return list.toArray(new CategoryItem[list.size()]);
    }

    protected CategoryItem[] updateItems() throws MediaDBException {
        List<CategoryItem> list = new ArrayList<>();

        SpotifyDBResult result = SpotifyDB.getInstance().browse(this);
        mMoreTracksPath = result.morePath;

        if(result.items != null) {
            list.addAll(Arrays.asList(result.items));
        }

        // Follows next-page paths until one is null; each page is filtered against all items
        // gathered so far, so an id repeated across pages is kept once.
        while(mMoreTracksPath != null) {
            SpotifyDBResult res = SpotifyDB.getInstance().getMoreItems(mMoreTracksPath, this);
            mMoreTracksPath = res.morePath;
            if(res.items != null) {
                list.addAll(Arrays.asList(removeMatches
                        (list.toArray(new CategoryItem[list.size()]), res.items)));
            }
        }

        // The description becomes the Nsongs plural text for the final count.
        setDescription(App.get().getResources().getQuantityString(R.plurals.Nsongs, list.size(), list.size()) + "");
        return list.toArray(new CategoryItem[list.size()]);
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

            // Runs on the UI thread; only a change in count replaces the ids, so a refreshed list
            // of the same length leaves the old ids in place.
            if(categoryItems != null && itemsCount != categoryItems.length) {
                itemsIds = new int[categoryItems.length];
                itemsCount = categoryItems.length;
                loadedCount = itemsCount;
                for(int i = 0 ; i < categoryItems.length; i++)
                    itemsIds[i] = categoryItems[i].getID();
                SpotifyDB.getInstance().updateFolder(RefreshableFolderImpl.this);
                Intent intent = new Intent("spotify_refresh_ui");
                LocalBroadcastManager.getInstance(App.get()).sendBroadcast(intent);
            }
        }
    }
}
