/*
 * Stations category whose top level depends on the plugin's radio mode. Construction reuses or
 * creates a cached root folder plus seven child StationFolders keyed by their browse URL, and
 * stores the child ids in mStations and on the root. In ALL mode getItems returns those ids and
 * getItem reads a cached StationFolder by id. In AM or FM mode both use a single local folder,
 * found by a cache key or obtained from the media DB. While the plugin is migrating, getItem
 * rejects every id and getItems returns nothing.
 */
package com.telvitor.plugin.tunein.db;

import android.support.annotation.NonNull;

import com.telvitor.dashlinq.R;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.MediaDB.CacheItemInfo;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.tunein.Plugin;
import com.telvitor.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class StationsCategory extends BaseCategory {

    /**
     * Child folder ids in creation order; stays empty if initialize fails, because it is assigned
     * only after all seven folders exist.
     */
    private int[] mStations = new int[0];

    /**
     * Numbered 1 to 7 in the same order as the folders created in initialize.
     */
    enum CATEGORY_ROOT_STATION {
        CATEGORY_ROOT_STATION_LOCAL(1),
        CATEGORY_ROOT_STATION_TRENDING(2),
        CATEGORY_ROOT_STATION_MUSIC(3),
        CATEGORY_ROOT_STATION_SPORTS(4),
        CATEGORY_ROOT_STATION_NEWS(5),
        CATEGORY_ROOT_STATION_BY_LOCATION(6),
        CATEGORY_ROOT_STATION_BY_LANGUAGE(7);

        private final int mValue;

        CATEGORY_ROOT_STATION(final int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }


    StationsCategory() {
        super(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS);
        initialize();
    }

    // Returns the cached folder for the path or creates and caches a new one.
    private int createFolder(@NotNull String path, int titleResId, int parentId) throws MediaDBException {
        // The cache lookup by path makes a second construction reuse existing ids instead of
        // registering new entries; a cached folder keeps its stored title.
        CategoryItem item = CacheUtil.getItem(path, StationFolder.class);
        if (item != null) {
            return item.getID();
        }

        // Registers the path under the STATIONS category as a FOLDERS entry with the given parent;
        // the returned id becomes the folder's id.
        int ID = CacheUtil.addInfo(path, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS.getValue(), IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS.getValue(), parentId);
        StationFolder folder = new StationFolder(ID);
        folder.setPath(path);
        folder.setParentId(parentId);
        folder.setTitle(TuneinUtils.getString(titleResId));

        CacheUtil.storeItem(path, folder);
        return ID;
    }

    private Plugin.TUNEIN_RADIO_MODE getRadioMode() throws MediaDBException {
        try {
            return Plugin.getInstance().getRadioMode();
        } catch (IPlugin.NotInitializedException e) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }
    }

    private void initialize() {
        try {
            // A cached root is reused; otherwise a new one is registered with UNKNOWN type and
            // parent -1.
            StationFolder root = CacheUtil.getItem("root_folder", StationFolder.class);
            if (root == null) {
                int ID = CacheUtil.addInfo("root_folder", IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS.getValue(), IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_UNKNOWN.getValue(), -1);
                root = new StationFolder(ID);
            }

            final List<Integer> list = new ArrayList<>();
            // The order of these calls fixes the order of ids that getItems returns in ALL mode.
            list.add(createFolder("http://opml.radiotime.com/Browse.ashx?c=local", R.string.tunein_stations_local, root.getID()));
            list.add(createFolder("http://opml.radiotime.com/Browse.ashx?c=trending", R.string.tunein_stations_trending, root.getID()));
            list.add(createFolder("http://opml.radiotime.com/Browse.ashx?c=music", R.string.tunein_stations_music, root.getID()));
            list.add(createFolder("http://opml.radiotime.com/Browse.ashx?c=sports", R.string.tunein_stations_sports, root.getID()));
            list.add(createFolder("http://opml.radiotime.com/Browse.ashx?id=c57922", R.string.tunein_stations_news, root.getID()));
            list.add(createFolder("http://opml.radiotime.com/Browse.ashx?id=r0", R.string.tunein_stations_by_location, root.getID()));
            list.add(createFolder("http://opml.radiotime.com/Browse.ashx?c=lang", R.string.tunein_stations_by_language, root.getID()));
            mStations = ArrayUtils.toIntArray(list);

            // The root is marked loaded and given the seven ids, then stored back under
            // "root_folder" so later lookups see them.
            root.setLoaded(true);
            root.setFolderIds(mStations);
            CacheUtil.storeItem("root_folder", root);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public CategoryItem getItem(int ID) throws MediaDBException {
        try {
            // If the plugin is not initialized, this check is skipped and getRadioMode below
            // throws NOT_INITIALIZED.
            if (Plugin.getInstance().isMigrating()) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
            }
        } catch (IPlugin.NotInitializedException e) {
        }

        Plugin.TUNEIN_RADIO_MODE radioMode = getRadioMode();

        CategoryItem item = null;

        if (radioMode == Plugin.TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_ALL) {
            // Any id with no cached StationFolder ends in INVALID_ID below.
            item = CacheUtil.getItem(ID, StationFolder.class);
        } else if (radioMode == Plugin.TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_FM || radioMode == Plugin.TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_AM) {
            try {
                // In AM or FM mode the requested ID is not used; the local folder for the mode is
                // returned.
                item = Plugin.getInstance().getMediaDB().getLocalFolder(radioMode);
            } catch (IPlugin.NotInitializedException e) {
                e.printStackTrace();
            }
        }
        // Reached with null for other radio modes, a cache miss, or an uninitialized plugin in the
        // local branch.
        if (item == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
        }
        return item;
    }

    @NonNull
    @Override
    public int[] getItems(IMediaDB.OPERATION_PRIORITY operation_priority) throws MediaDBException {
        try {
            if (Plugin.getInstance().isMigrating()) {
                return new int[0];
            }
        } catch (IPlugin.NotInitializedException e) {
        }

        final Plugin.TUNEIN_RADIO_MODE radioMode = getRadioMode();

        if (radioMode == Plugin.TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_ALL) {
            // A copy, so callers cannot change the stored ids.
            return mStations.clone();
        }

        final CacheItemInfo itemInfo
                = CacheUtil.getItemInfo((radioMode == Plugin.TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_AM) ? "am_key" : "fm_key");
        if (itemInfo != null) {
            return new int[]{itemInfo.getID()};
        }

        // A real-time caller gets an error rather than waiting for the local folder to be fetched.
        if (operation_priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME)
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);

        // Only an ASYNC request fetches the local folder; any other priority falls through to an
        // empty result.
        if (operation_priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC) {
            try {
                final StationFolder localFolder = Plugin.getInstance().getMediaDB().getLocalFolder(radioMode);
                if (localFolder != null) {
                    return new int[]{localFolder.getID()};
                }
            } catch (IPlugin.NotInitializedException e) {
                e.printStackTrace();
            }
        }

        return new int[0];
    }
}
