/*
 * Acts as the plugin's media database over a default database that it wraps, passing it track
 * creation and any category the plugin does not supply. The plugin supplies its own stations,
 * favorites, recents and records categories. Construction seeds the default database's first
 * playlist with one station when that playlist is empty, and adds playlists so the index constants
 * below can address them. getLocalFolder serves cached local, FM or AM station folders, reloading
 * the local folder off the main thread when it is unloaded or the FM or AM folder is empty.
 */
package com.telvitor.plugin.tunein.db;

import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.tunein.Paths;
import com.telvitor.plugin.tunein.Plugin;
import com.telvitor.plugin.tunein.TuneinLogger;

import java.util.UUID;

public class MediaDB implements IMediaDB {
    private static final String TAG = TuneinMediaDB.class.getSimpleName();

    /**
     * Indices into the default database's playlist category. The constructor adds three playlists
     * whenever fewer than four exist; starting from one playlist, that gives exactly four,
     * matching these indices.
     */
    static final int PLAYLIST_ONTHEGO = 0;
    static final int PLAYLIST_FAVORITES = 1;
    static final int PLAYLIST_RECENTS = 2;
    static final int PLAYLIST_RECORDS = 3;

    @NonNull
    private IMediaDB mDefaultMediaDB;

    public MediaDB(@NonNull IMediaDB defaultMediaDB, Paths paths) {
        mDefaultMediaDB = defaultMediaDB;
        // initOnTheGo runs first, so it reads playlist 0 before any playlists are added. The count
        // goes straight to the default database's playlist category, not the InternalCategory that
        // getCategory returns for playlists. Each new playlist is added with an empty string and a
        // random UUID string. A MediaDBException is printed and construction still completes.
        try {
            initOnTheGo();
            if (mDefaultMediaDB.getCategory(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS).getItems(OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME).length < 4) {
                mDefaultMediaDB.getCategory(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS).addItem("", UUID.randomUUID().toString());
                mDefaultMediaDB.getCategory(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS).addItem("", UUID.randomUUID().toString());
                mDefaultMediaDB.getCategory(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS).addItem("", UUID.randomUUID().toString());
            }
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    private void initOnTheGo() throws MediaDBException {
        // A failed read of playlist 0 is treated like an empty playlist, so the seeding below
        // still runs.
        int tracksIds[] = null;

        try {
            tracksIds = mDefaultMediaDB.getCategory(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS).getItem(0).getTracks(CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL, OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        } catch (MediaDBException e) {
        }
        if (tracksIds == null || tracksIds.length == 0) {
            TuneinLogger.d(TAG, "There are no tracks in On The Go, populate...");

            // Adds a single station track with a fixed file name and title, attaches a cover added
            // to the covers category from its logo address, and makes that track the playlist's
            // only entry.
            TrackCategoryItem track = addTrack("root_folder", "s55005", "TechnoBase.FM", "", "", "", 0, 0, 0, 0);
            track.setCover((CoverCategoryItem) mDefaultMediaDB.getCategory(CATEGORY_TYPE.CATEGORY_TYPE_COVERS).addItem(null, "http://cdn-radiotime-logos.tunein.com/s55005q.png"));

            mDefaultMediaDB.getCategory(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS).getItem(0).setTracks(new int[]{track.getID()});
        }
    }

    @NonNull
    @Override
    public TrackCategoryItem addTrack(@NonNull String rootPath, @NonNull String fileName, @NonNull String title, @NonNull String artist, @NonNull String album, @NonNull String genre, int number, int recordId, int duration, int year) throws MediaDBException {
        return mDefaultMediaDB.addTrack(rootPath, fileName, title, artist, album, genre, number, recordId, duration, year);
    }

    @NonNull
    @Override
    public Category[] getCategories() {
        // New category objects are built on each call, so two calls never return the same
        // instances.
        return new Category[]{
                new StationsCategory(),
                new InternalCategory(CATEGORY_TYPE.CATEGORY_TYPE_FAVORITES),
                new InternalCategory(CATEGORY_TYPE.CATEGORY_TYPE_RECENTS),
                new InternalCategory(CATEGORY_TYPE.CATEGORY_TYPE_RECORDS),
        };
    }

    @NonNull
    @Override
    public Category getCategory(@NonNull CATEGORY_TYPE type) throws MediaDBException {
        // Lookup order is the four plugin categories, then songs and playlists as plugin-side
        // InternalCategory objects, and only then the default database.
        for (Category category : getCategories()) {
            if (category.getType() == type)
                return category;
        }
        if (type == CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
            return new InternalCategory(CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
        } else if (type == CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
            return new InternalCategory(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        }
        return mDefaultMediaDB.getCategory(type);
    }

    @NonNull
    @Override
    public Category[] getSearchCategories() {
        return new Category[]{
                new SearchCategory(CATEGORY_TYPE.CATEGORY_TYPE_SONGS),
        };
    }

    @NonNull
    public IMediaDB getDefaultMediaDB() {
        return mDefaultMediaDB;
    }

    @Nullable
    public StationFolder getLocalFolder(Plugin.TUNEIN_RADIO_MODE mode) {
        StationFolder item_folder = null;
        CategoryItem folder = null;

        if (mode == Plugin.TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_ALL) {
            return CacheUtil.getItem("http://opml.radiotime.com/Browse.ashx?c=local", StationFolder.class);
        } else if (mode == Plugin.TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_FM) {
            folder = CacheUtil.getItem("fm_key", StationFolder.class);
        } else if (mode == Plugin.TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_AM) {
            folder = CacheUtil.getItem("am_key", StationFolder.class);
        }

        if (folder != null)
            item_folder = (StationFolder) folder;
        if (item_folder != null && (item_folder.getTrackIds().length > 0 || item_folder.getFolderIds().length > 0)) {
            return item_folder;
        }
        // No loading happens on the main thread. Elsewhere the cached local folder, when present,
        // is reloaded if it was never loaded or if the FM or AM folder exists but is empty.
        Thread thread = Thread.currentThread();
        if (thread != Looper.getMainLooper().getThread()) {
            StationFolder local_folder = CacheUtil.getItem("http://opml.radiotime.com/Browse.ashx?c=local", StationFolder.class);
            if (local_folder != null) {
                boolean need_reload;
                // && binds tighter than ||, so this reads as "not loaded, or (folder present and
                // empty)". A missing FM or AM folder alone does not force a reload of a loaded
                // local folder.
                need_reload = !local_folder.isLoaded() || item_folder != null && item_folder.getTrackIds().length == 0 && item_folder.getFolderIds().length == 0;
                if (need_reload) {
                    try {
                        local_folder.setLoaded(false);
                        local_folder.load();
                    } catch (MediaDBException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The FM or AM entry is read from the cache again after any reload and may still be null
        // or empty. Modes other than ALL, FM and AM give null.
        if (mode == Plugin.TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_FM) {
            return CacheUtil.getItem("fm_key", StationFolder.class);
        } else if (mode == Plugin.TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_AM) {
            return CacheUtil.getItem("am_key", StationFolder.class);
        }
        return null;
    }
}
