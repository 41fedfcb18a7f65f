/*
 * Moves favorites, recents, records and on-the-go tracks from a legacy SQLite database into the
 * current media database, and then tears down the legacy database. needsMigration only checks
 * whether the legacy database file exists, and migrateSqlite performs the move. Each legacy track
 * is matched to a new track by a key: an existing track with that file name is reused, or a new
 * one is added. List membership and one timestamp are then copied across.
 */
package com.telvitor.plugin.tunein.db;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.telvitor.dashlinq.App;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.tunein.TuneinLogger;
import com.telvitor.utils.ArrayUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

public class MediaDbMigrationUtil {
    private static final String TAG = MediaDbMigrationUtil.class.getSimpleName();

    public static boolean needsMigration() {
        File sqliteFile = App.get().getDatabasePath("tunein.db");
        return sqliteFile.exists();
    }

    /**
     * Favorites, recents and on-the-go tracks are keyed by the id query parameter of their old
     * path; records are keyed by their old file name. An entry whose key is missing or whose move
     * fails is skipped. The logged counts are legacy entry counts, not successful moves. A
     * MediaDBException thrown outside moveTrack and the record load aborts the run before
     * teardown.
     */
    public static void migrateSqlite() throws MediaDBException {
        TuneinLogger.d(TAG, "Migration started");

        TuneinLocalDB.initialize(App.get());

        int favorites[] = TuneinLocalDB.getInstance().getFavorites();
        for (int favorite : favorites) {
            Track oldFavorite = TuneinLocalDB.getInstance().getFavorite(favorite);
            final String id = parseTrackId(oldFavorite);
            LibraryTrack newFavorite = moveTrack(id, oldFavorite);
            if (newFavorite != null) {
                MediaDbUtil.setFavorite(newFavorite.getID(), true);
                // The creation date is written on the wrapped track, not through the LibraryTrack.
                newFavorite.getOriginalTrack().setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE, oldFavorite.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE));
            }
        }
        TuneinLogger.d(TAG, "Favorites migrated: " + favorites.length);

        int recents[] = TuneinLocalDB.getInstance().getRecents();
        for (int recent_id : recents) {
            Track oldRecent = TuneinLocalDB.getInstance().getRecent(recent_id);
            final String id = parseTrackId(oldRecent);
            LibraryTrack newRecent = moveTrack(id, oldRecent);
            if (newRecent != null) {
                MediaDbUtil.addRecent(newRecent.getID());
                // Writing the listen time on the wrapped track bypasses
                // LibraryTrack.setPropertyLong, which could otherwise add the station to recents
                // again and signal the recents category.
                newRecent.getOriginalTrack().setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED, oldRecent.getLastTimeListened());
            }
        }
        TuneinLogger.d(TAG, "Recents migrated: " + recents.length);

        int records[] = TuneinLocalDB.getInstance().getRecords();
        for (int record_id : records) {
            Track oldRecord = null;
            try {
                // A record that cannot be loaded is skipped, and the rest of the migration
                // continues.
                oldRecord = TuneinLocalDB.getInstance().getRecord(record_id);
            } catch (MediaDBException e) {
                e.printStackTrace();
                continue;
            }
            TrackCategoryItem newRecord = moveTrack(oldRecord.getFileName(), oldRecord);
            if (newRecord != null) {
                MediaDbUtil.updateRecord(newRecord.getID(), true);
                // Here the LibraryTrack itself is written, so each value passes through its base
                // class before reaching the wrapped track.
                newRecord.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_MIME_TYPE, oldRecord.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_MIME_TYPE));
                newRecord.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE, oldRecord.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE));
            }
        }
        TuneinLogger.d(TAG, "Records migrated: " + records.length);

        int onTheGo[] = TuneinLocalDB.getInstance().getOnTheGo();
        List<Integer> newOnTheGo = new ArrayList<>();
        for (int onTheGoId : onTheGo) {
            Track oldOnTheGo = TuneinLocalDB.getInstance().getTrack(onTheGoId);
            final String id = parseTrackId(oldOnTheGo);
            TrackCategoryItem newOnTheGoTrack = moveTrack(id, oldOnTheGo);
            if (newOnTheGoTrack != null) {
                newOnTheGo.add(newOnTheGoTrack.getID());
            }
        }
        // The on-the-go list is replaced only when at least one track moved, so an empty or fully
        // failed legacy list leaves the current one untouched.
        if (!newOnTheGo.isEmpty()) {
            MediaDbUtil.setOnTheGo(ArrayUtils.collectionToArray(newOnTheGo));
        }
        TuneinLogger.d(TAG, "On the go migrated: " + onTheGo.length);

        TuneinLocalDB.destroy();
        TuneinLocalDB.removeDatabase();

        TuneinLogger.d(TAG, "Migration finished");
    }

    /**
     * Returns the ID of the track whose file name equals path. When none exists, one is added
     * under "root_folder" with the old title, album, duration, size (narrowed to int) and cover
     * URL, or null for a track without a cover; artist and genre are left empty.
     */
    private static int addTrackIfNotExists(@NonNull String path, @NonNull Track oldTrack) {
        TrackCategoryItem trackMain = MediaDbUtil.getTrackByFilename(path);
        final int newId;
        if (trackMain == null) {
            final CoverCategoryItem cover = oldTrack.getCover();
            newId = MediaDbUtil.addTrack("root_folder",
                    path,
                    oldTrack.getTitle(),
                    "",
                    oldTrack.getAlbumName(),
                    "",
                    0,
                    0,
                    oldTrack.getDuration(),
                    (int) oldTrack.getSize(),
                    cover != null ? cover.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL) : null
            );
        } else {
            newId = trackMain.getID();
        }

        return newId;
    }

    /**
     * Returns null for an empty or null key, for a new ID of -1, or on any exception, including a
     * failed cast when the looked-up track is not a LibraryTrack.
     */
    private static LibraryTrack moveTrack(@NonNull String path, @NonNull Track oldTrack) {
        LibraryTrack newTrack = null;
        try {
            if (TextUtils.isEmpty(path)) {
                return null;
            }

            final int newId = addTrackIfNotExists(path, oldTrack);

            if (newId != -1) {
                newTrack = (LibraryTrack) MediaDbUtil.getTrack(newId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return newTrack;
    }

    /**
     * Returns null when the old path does not parse as an HTTP or HTTPS URL or has no id
     * parameter. For example, a path whose query is id=abc&x=1 gives abc. When id repeats, the
     * first value wins.
     */
    private static String parseTrackId(@NonNull Track track) {
        String result = null;
        HttpUrl url = HttpUrl.parse(track.getPath());
        if (url != null) {
            result = url.queryParameter("id");
        }
        return result;
    }
}
