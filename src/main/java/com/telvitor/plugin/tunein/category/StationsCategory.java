/*
 * Builds and serves the stations category. On construction it makes sure a cached root folder and
 * seven fixed browse folders exist, and it keeps their ids in mStations. getItem and getItems
 * answer according to the plugin's current radio mode. In the all-stations mode they use those
 * cached folders. In FM or AM mode they use a single station folder for that mode, taken from the
 * cache key or from the plugin's media database. While the plugin is migrating, both report
 * nothing.
 */
package com.telvitor.plugin.tunein.category;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.tunein.Plugin;
import com.telvitor.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

final class StationsCategory extends BaseCategory {

    /**
     * Ids of the browse folders, in the order they are created. It stays empty if loading fails
     * before it is assigned, and getItems then returns an empty array in all-stations mode.
     */
    private int[] mStations = {};

    StationsCategory() {
        super(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS);
        // Runs during construction, so the cache entries exist before any getItem or getItems
        // call.
        loadStations();
    }

    /**
     * Looks the folder up by its URL key first, so building the category again reuses the existing
     * id instead of adding another cache row. Only on a miss does it register a cache entry of
     * folder type under the stations category, build a StationFolder titled from the string
     * resource, and store it under the same key.
     */
    private int getOrCreateStationFolder(String url, int name, int parentId) throws MediaDBException {
        CategoryItem item = CacheUtil.getItemByKey(url, StationFolder.class);
        if (item != null) {
            return item.getID();
        }
        int folderId = CacheUtil.addCacheInfo(url, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS.getValue(), IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS.getValue(), parentId);
        StationFolder stationFolder = new StationFolder(folderId);
        stationFolder.setPath(url);
        stationFolder.setParentId(parentId);
        stationFolder.setTitle(App.get().getString(name));
        CacheUtil.putItem(url, stationFolder);
        return folderId;
    }

    private void loadStations() {
        try {
            // The root uses the fixed key "root_folder" and parent -1. A root created here is only
            // written to the cache after its folder ids are set below.
            StationFolder rootFolder = CacheUtil.getItemByKey("root_folder", StationFolder.class);
            if (rootFolder == null) {
                int rootId = CacheUtil.addCacheInfo("root_folder", IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS.getValue(), IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_UNKNOWN.getValue(), -1);
                rootFolder = new StationFolder(rootId);
            }

            // The order of these calls fixes the order of mStations and of the root's folder ids:
            // local is index 0 and by-language is index 6.
            List<Integer> stationsFolders = new ArrayList<>();
            stationsFolders.add(getOrCreateStationFolder("http://opml.radiotime.com/Browse.ashx?c=local", R.string.tunein_stations_local, rootFolder.getID()));
            stationsFolders.add(getOrCreateStationFolder("http://opml.radiotime.com/Browse.ashx?c=trending", R.string.tunein_stations_trending, rootFolder.getID()));
            stationsFolders.add(getOrCreateStationFolder("http://opml.radiotime.com/Browse.ashx?c=music", R.string.tunein_stations_music, rootFolder.getID()));
            stationsFolders.add(getOrCreateStationFolder("http://opml.radiotime.com/Browse.ashx?c=sports", R.string.tunein_stations_sports, rootFolder.getID()));
            stationsFolders.add(getOrCreateStationFolder("http://opml.radiotime.com/Browse.ashx?id=c57922", R.string.tunein_stations_news, rootFolder.getID()));
            stationsFolders.add(getOrCreateStationFolder("http://opml.radiotime.com/Browse.ashx?id=r0", R.string.tunein_stations_by_location, rootFolder.getID()));
            stationsFolders.add(getOrCreateStationFolder("http://opml.radiotime.com/Browse.ashx?c=lang", R.string.tunein_stations_by_language, rootFolder.getID()));
            mStations = ArrayUtils.toIntArray(stationsFolders);

            // Writing the root back under the same key also stores a root that was newly created
            // above.
            rootFolder.setLoaded(true);
            rootFolder.setFolderIds(mStations);
            CacheUtil.putItem("root_folder", rootFolder);
        } catch (MediaDBException e) {
            // A cache failure is only printed, and mStations keeps its earlier value.
            e.printStackTrace();
        }
    }

    @Override
    public CategoryItem getItem(int id) throws MediaDBException {
        // During migration every id is reported invalid. If the plugin is not initialized, this
        // check is skipped and getRadioMode then throws not-initialized.
        try {
            if (Plugin.getInstance().isMigrating()) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
            }
        } catch (IPlugin.NotInitializedException e) {
            /* Ignore */
        }

        Plugin.TUNEIN_RADIO_MODE radioMode = getRadioMode();

        CategoryItem item = null;
        // In all mode the id is resolved against cached StationFolders. In FM or AM mode the id is
        // ignored and the single folder for that mode is returned. Any other mode leaves item
        // null.
        if (radioMode == Plugin.TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_ALL) {
            item = CacheUtil.getItemById(id, StationFolder.class);
        } else if (radioMode == Plugin.TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_FM || radioMode == Plugin.TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_AM) {
            try {
                item = Plugin.getInstance().getMediaDB().getStationFolder(radioMode);
            } catch (IPlugin.NotInitializedException e) {
                e.printStackTrace();
            }
        }

        // A null from any branch, including an uninitialized plugin in FM or AM mode, becomes an
        // invalid-id error.
        if (item == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
        }

        return item;
    }

    @Override
    public int[] getItems(IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        try {
            if (Plugin.getInstance().isMigrating()) {
                return new int[0];
            }
        } catch (IPlugin.NotInitializedException e) {
            /* Ignore */
        }

        Plugin.TUNEIN_RADIO_MODE radioMode = getRadioMode();
        if (radioMode == Plugin.TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_ALL) {
            // Returns a copy, so callers cannot change the stored ids.
            return mStations.clone();
        }

        // Every mode other than all reaches this line. AM reads "am_key" and every other mode
        // reads "fm_key".
        CategoryItem cache = CacheUtil.getInfoByKey(radioMode == Plugin.TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_AM ? "am_key" : "fm_key");
        if (cache != null) {
            return new int[]{cache.getID()};
        }

        // With no cached entry, real-time callers get a no-cache-data error right away, while
        // async callers fetch the folder from the media database. Any other priority, or a null
        // folder, gives an empty array.
        if (priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
        } else if (priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC) {
            try {
                CategoryItem item = Plugin.getInstance().getMediaDB().getStationFolder(radioMode);
                if (item != null) {
                    return new int[]{item.getID()};
                }
            } catch (IPlugin.NotInitializedException e) {
                e.printStackTrace();
            }
        }

        return new int[0];
    }

    /**
     * Turns the plugin's not-initialized error into a MediaDBException, so callers only have to
     * handle the database exception type.
     */
    private Plugin.TUNEIN_RADIO_MODE getRadioMode() throws MediaDBException {
        try {
            return Plugin.getInstance().getRadioMode();
        } catch (IPlugin.NotInitializedException e) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }
    }

}
