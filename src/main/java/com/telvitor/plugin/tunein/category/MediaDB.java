/*
 * Wraps another IMediaDB and answers category requests with its own set: stations, favorites,
 * recents, records, songs, playlists and search. Any other type is handed to the wrapped database.
 * Construction seeds the wrapped playlists: playlist item 0 (On The Go) gets one default station
 * if it has no tracks, and three more playlist items are added when fewer than four exist.
 * getStationFolder reads the radio-mode folders from CacheUtil. When the caller is off the main
 * thread, it reloads the local root folder if a mode's folder is missing or empty.
 */
package com.telvitor.plugin.tunein.category;

import android.os.Looper;

import com.telvitor.dashlinq.utils.ServerSettings;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.tunein.Plugin;
import com.telvitor.plugin.tunein.TuneinLogger;

import java.util.UUID;

public class MediaDB implements IMediaDB {

    private final static String LOG_TAG = TuneinMediaDB.class.getSimpleName();

    /**
     * Search category returned by getCategory, created once. getSearchCategories builds a new one
     * on every call instead.
     */
    private final SearchCategory mSearchCategory;
    private IMediaDB mDelegate;

    public MediaDB(IMediaDB mediaDB) {
        mDelegate = mediaDB;

        try {
            // On The Go is filled before the playlist count is checked, so an empty On The Go gets
            // its default station first.
            populateOnTheGo();

            Category playlists = mDelegate.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
            // Exactly three items are added whenever fewer than four exist: starting from one item
            // this gives four, and from two it gives five. A failure anywhere in seeding is
            // printed and construction continues.
            if (playlists.getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME).length < 4) {
                mDelegate.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS).addItem("", UUID.randomUUID().toString());
                mDelegate.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS).addItem("", UUID.randomUUID().toString());
                mDelegate.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS).addItem("", UUID.randomUUID().toString());
            }
        } catch (MediaDBException e) {
            e.printStackTrace();
        }

        // Created last, once the wrapped database is seeded, and given this wrapper rather than
        // the delegate.
        mSearchCategory = new SearchCategory(this);
    }

    private void populateOnTheGo() throws MediaDBException {
        int[] tracks = null;

        try {
            // A missing playlist or item makes this lookup throw, which is treated the same as an
            // empty track list.
            CategoryItem playlist = mDelegate.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS).getItem(0);
            tracks = playlist.getTracks(CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL, OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        } catch (MediaDBException e) {
            // No op
        }

        if (tracks == null || tracks.length == 0) {
            TuneinLogger.debug(LOG_TAG, "There are no tracks in On The Go, populate...");
            // The default station is added to the library with a cover whose logo host comes from
            // server settings. It then becomes the only track of playlist item 0.
            CategoryItem track = addTrack("root_folder", "s55005", "TechnoBase.FM", "", "", "", 0, 0, 0, 0);
            track.setCover((CoverCategoryItem) mDelegate.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_COVERS).
                    addItem(null, ServerSettings.get("server_tunein_logos", "http://cdn-radiotime-logos.tunein.com") + "/s55005q.png"));
            mDelegate.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS).getItem(0).setTracks(new int[]{track.getID()});
        }
    }

    public IMediaDB getDelegate() {
        return mDelegate;
    }

    @Override
    public TrackCategoryItem addTrack(String filePath, String fileName, String title, String artistName, String artistSortName, String genre, int trackNumber, int year, int duration, int modificationTime) throws MediaDBException {
        return mDelegate.addTrack(filePath, fileName, title, artistName, artistSortName, genre, trackNumber, year, duration, modificationTime);
    }

    @Override
    public Category[] getCategories() {
        // New category objects are built on each call, so callers never share instances.
        return new Category[]{new StationsCategory(),
                new InternalCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FAVORITES),
                new InternalCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECENTS),
                new InternalCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECORDS)
        };
    }

    @Override
    public Category getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN application, IMediaDB.CATEGORY_TYPE type) throws MediaDBException {
        // Lookup order: the fixed categories first, then songs, playlists and search, then the
        // delegate. The requested origin is not passed on; the delegate is always queried with the
        // GUI origin.
        for (Category cat : getCategories())
            if (cat.getType() == type) {
                return cat;
            }

        if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS) return new InternalCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
        if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) return new InternalCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SEARCH) return mSearchCategory;

        return mDelegate.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, type);
    }

    @Override
    public Category[] getSearchCategories() {
        return new Category[]{new SearchCategory(this)};
    }

    public StationFolder getStationFolder(Plugin.TUNEIN_RADIO_MODE mode) {
        CategoryItem cachedItem = null;
        if (mode == Plugin.TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_ALL) {
            // All-stations mode returns whatever is cached for the local root folder, possibly
            // null, without any reload.
            return CacheUtil.getItemByKey("http://opml.radiotime.com/Browse.ashx?c=local", StationFolder.class);
        } else if (mode == Plugin.TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_FM) {
            cachedItem = CacheUtil.getItemByKey("fm_key", StationFolder.class);
        } else if (mode == Plugin.TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_AM) {
            cachedItem = CacheUtil.getItemByKey("am_key", StationFolder.class);
        }
        final StationFolder cachedStationFolder = cachedItem != null ? (StationFolder) cachedItem : null;
        // A cached FM or AM folder is returned only if it has at least one track or subfolder.
        if (cachedStationFolder != null &&
                (cachedStationFolder.getTrackIds().length > 0 || cachedStationFolder.getFolderIds().length > 0)) {
            return cachedStationFolder;
        }
        //
        // Reload the local root folder when not running on the main thread
        //
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            final StationFolder localRootFolder = CacheUtil.getItemByKey("http://opml.radiotime.com/Browse.ashx?c=local", StationFolder.class);
            // The root is reloaded when it was never loaded, or when the mode's cached folder
            // exists but is empty. Its loaded flag is cleared first so that load runs again.
            if (localRootFolder != null && (!localRootFolder.isLoaded() || (cachedStationFolder != null && cachedStationFolder.getTrackIds().length == 0 && cachedStationFolder.getFolderIds().length == 0))) {
                try {
                    localRootFolder.setLoaded(false);
                    localRootFolder.load();
                } catch (MediaDBException e) {
                    e.printStackTrace();
                }
            }
        }
        // The cache is read again rather than reusing the earlier lookup, so a folder stored
        // during the reload is returned. A mode other than FM or AM yields null.
        if (mode == Plugin.TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_FM) {
            return CacheUtil.getItemByKey("fm_key", StationFolder.class);
        } else if (mode == Plugin.TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_AM) {
            return CacheUtil.getItemByKey("am_key", StationFolder.class);
        } else {
            return null;
        }
    }

}
