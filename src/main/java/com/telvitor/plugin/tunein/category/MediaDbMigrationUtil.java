/*
 * Moves favorites, recents, records and On The Go entries from the legacy local database into the
 * library-backed media database, then closes and deletes the legacy database. Each legacy entry is
 * matched to a library track by the station ID in its path, or for records by file name. When no
 * track matches, a library track is created. Entries that still cannot be resolved are skipped.
 * hasLegacyDatabase reports whether the legacy database file is present.
 */
package com.telvitor.plugin.tunein.category;

import android.text.TextUtils;

import com.telvitor.dashlinq.App;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.tunein.TuneinLogger;
import com.telvitor.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

public class MediaDbMigrationUtil {

    private static final String LOG_TAG = "MediaDbMigrationUtil";

    public static void migrateLegacyDatabase() throws MediaDBException {
        TuneinLogger.debug(LOG_TAG, "Migration started");

        // The legacy database must be initialized before any of the getInstance calls below.
        TuneinLocalDB.init(App.get());
        final int[] favoriteIds = TuneinLocalDB.getInstance().getFavoriteIds();
        for (int favoriteId : favoriteIds) {
            final Track favorite = TuneinLocalDB.getInstance().getFavorite(favoriteId);
            final String stationId = getStationId(favorite);
            final LibraryTrack track = findLibraryTrack(stationId, favorite);
            if (track != null) {
                // Besides the favorite flag, the legacy creation date is copied, so the favorites
                // list shows the original timestamps.
                MediaDbUtil.setFavoriteById(track.getID(), true);
                track.getTrackItem().setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE,
                        favorite.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE));
            }
        }
        // This count and the ones below are of legacy entries, including any that could not be
        // matched.
        TuneinLogger.debug(LOG_TAG, "Favorites migrated: " + favoriteIds.length);

        final int[] recentIds = TuneinLocalDB.getInstance().getRecentIds();
        for (int recentId : recentIds) {
            final Track recent = TuneinLocalDB.getInstance().getRecentTrack(recentId);
            final String stationId = getStationId(recent);
            final LibraryTrack track = findLibraryTrack(stationId, recent);
            if (track != null) {
                MediaDbUtil.addRecentTrack(track.getID());
                track.getTrackItem().setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED,
                        recent.getLastTimeListened());
            }
        }
        TuneinLogger.debug(LOG_TAG, "Recents migrated: " + recentIds.length);

        final int[] recordIds = TuneinLocalDB.getInstance().getRecordIds();
        for (int recordId : recordIds) {
            Track record;
            // A record that cannot be read is printed and skipped.
            try {
                record = TuneinLocalDB.getInstance().getRecord(recordId);
            } catch (MediaDBException e) {
                e.printStackTrace();
                continue;
            }
            // Records are matched by file name instead of a station ID, and their MIME type and
            // creation date are written through the LibraryTrack wrapper.
            final LibraryTrack track = findLibraryTrack(record.getFileName(), record);
            if (track != null) {
                MediaDbUtil.setOfflineById(track.getID(), true);
                track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_MIME_TYPE,
                        record.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_MIME_TYPE));
                track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE,
                        record.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE));
            }
        }
        TuneinLogger.debug(LOG_TAG, "Records migrated: " + recordIds.length);

        final int[] onTheGoIds = TuneinLocalDB.getInstance().getOnTheGoIds();
        final List<Integer> onTheGoTrackIds = new ArrayList<>();
        for (int onTheGoId : onTheGoIds) {
            final Track onTheGo = TuneinLocalDB.getInstance().getTrack(onTheGoId);
            final String stationId = getStationId(onTheGo);
            final LibraryTrack track = findLibraryTrack(stationId, onTheGo);
            if (track != null) {
                onTheGoTrackIds.add(track.getID());
            }
        }
        // With no matches, the existing On The Go list is left as it is rather than replaced with
        // an empty one.
        if (!onTheGoTrackIds.isEmpty()) {
            MediaDbUtil.syncTrackIds(ArrayUtils.collectionToArray(onTheGoTrackIds));
        }
        TuneinLogger.debug(LOG_TAG, "On the go migrated: " + onTheGoIds.length);

        // The legacy database is closed before its file is deleted. An exception thrown earlier in
        // the migration leaves the file in place.
        TuneinLocalDB.getInstance().close();
        TuneinLocalDB.deleteDatabase();

        TuneinLogger.debug(LOG_TAG, "Migration finished");
    }

    public static boolean hasLegacyDatabase() {
        // The legacy database counts as present when its file exists in the app's database
        // directory.
        return App.get().getDatabasePath("tunein.db").exists();
    }

    private static LibraryTrack findLibraryTrack(String stationId, Track station) {
        try {
            //
            // Find associated item on the library
            //
            if (TextUtils.isEmpty(stationId)) {
                return null;
            }
            final int itemId = resolveItemId(stationId, station);
            if (itemId == -1) {
                return null;
            }
            // If the returned item is not a LibraryTrack, the cast fails, the exception is caught
            // below and the entry is skipped.
            return (LibraryTrack) MediaDbUtil.getTrackItem(itemId);
        } catch (Exception exp) {
            exp.printStackTrace();
            return null;
        }
    }

    private static int resolveItemId(String stationId, Track station) {
        // An existing library track with this path is reused. Otherwise one is created from the
        // legacy title, album name, duration, size and cover URL; the cover URL is null when there
        // is no cover.
        CategoryItem item = MediaDbUtil.findTrackByPath(stationId);
        final int itemID;
        if (item == null) {
            final CategoryItem artwork = station.getCover();
            final String artworkUrl = artwork != null ? artwork.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL) : null;
            itemID = MediaDbUtil.addTrackToLibrary("root_folder", stationId, station.getTitle(), "", station.getAlbumName(), "", 0, 0, station.getDuration(),
                    (int) station.getSize(), artworkUrl);
        } else {
            itemID = item.getID();
        }
        return itemID;
    }

    private static String getStationId(Track track) {
        // HttpUrl.parse returns null for anything that is not an http or https URL. For a path
        // whose query is ?id=s1&x=2 the result is s1, and without an id parameter it is null.
        final HttpUrl httpUrl = HttpUrl.parse(track.getPath());
        if (httpUrl == null) {
            return null;
        }
        return httpUrl.queryParameter("id");
    }

}
