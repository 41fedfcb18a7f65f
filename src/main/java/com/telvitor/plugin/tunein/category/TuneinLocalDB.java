/*
 * Keeps the TuneIn plugin's local SQLite store and turns its rows into Track objects. The store
 * holds saved stations, their streams, favorites, recents, recordings, an on-the-go list and a
 * folder tree. A single helper instance is created by init, fetched by getInstance and released by
 * closeInstance; getInstance throws until init has run. Station ids are pushed above 2000 when the
 * table is created, so getTrack can tell a record id from a station id by value alone. Id lists
 * come from queryIds ordered by timestamp, and the per-id getters map columns by position through
 * stationTrack or recordTrack.
 */
package com.telvitor.plugin.tunein.category;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvitor.dashlinq.App;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.IMediaStream;
import com.telvitor.media.MediaStream;
import com.telvitor.plugin.tunein.TuneinLogger;
import com.telvitor.utils.ArrayUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

final class TuneinLocalDB extends SQLiteOpenHelper {
    private static final String tag = TuneinLocalDB.class.getSimpleName();

    /**
     * Shared singleton; null before init and again after closeInstance.
     */
    private static TuneinLocalDB instance;

    private final SQLiteDatabase database;
    static void deleteDatabase() {
            App.get().deleteDatabase("tunein.db");
    }
    private TuneinLocalDB(final Context context) {
        // Version 18 is the schema level that onUpgrade migrates existing installs to.
        super(context, "tunein.db", null, 18);
        final Hashtable<Integer, Track> caches = new Hashtable<>();
        // Opening the writable database here makes onCreate or onUpgrade run inside init, so
        // schema work is done before any query.
        database = getWritableDatabase();
    }

    /**
     * stationTrack reads these by index: 0 _id, 2 text, 3 subtext, 4 image, 5 url; the last column
     * turns the stored UTC timestamp into local-time text.
     */
    private static final String[] stationColumns = {
            "_id",
            "tunein_id",
            "text",
            "subtext",
            "image",
            "url",
            "datetime(timestamp, 'localtime')"
    };

    /**
     * recordTrack and getRecord read these by index, e.g. 4 is mime_type and 9 the local-time
     * timestamp string.
     */
    private final static String[] recordColumns = {
            "_id",
            "station_id",
            "file_id",
            "text",
            "mime_type",
            "bitrate",
            "size",
            "duration",
            "image",
            "datetime(timestamp, 'localtime')"
    };

    public static void init(Context context) {
        instance = new TuneinLocalDB(context);
    }

    /**
     * Sets instance to null even when close fails, so a later getInstance reports not initialized
     * instead of handing out a closed helper.
     */
    static void closeInstance() {
        if (instance != null) {
            try {
                instance.close();
            } catch (Exception e) {
                TuneinLogger.error(tag, e.getMessage());
            }
            instance = null;
        }
    }

    public static TuneinLocalDB getInstance() throws MediaDBException {
        if (instance == null)
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createStationsTable(db);
        createStreamsTable(db);
        createFavoritesTable(db);
        createRecentsTable(db);
        createRecordsTable(db);
        createOnTheGoTable(db);
        createFolderTables(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        // SQLite leaves foreign keys off per connection; without this the ON DELETE CASCADE
        // clauses on streams, favorites, recents and folders would not fire.
        db.execSQL("PRAGMA foreign_keys=ON");
    }

    private static void createStationsTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE stations(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "tunein_id INTEGER UNIQUE, " +
                "text TEXT NOT NULL, " +
                "subtext TEXT, " +
                "image TEXT, " +
                "url TEXT, " +
                "timestamp DATETIME DEFAULT CURRENT_TIMESTAMP" +
                ");");

        // Inserting and then deleting id 2000 leaves 2000 in sqlite_sequence, so AUTOINCREMENT
        // gives later stations ids from 2001 upward; getTrack depends on this split.
        db.execSQL("INSERT INTO stations(_id, tunein_id, text, subtext, image, url) " +
                " VALUES (2000, 0, 'none', 'none', 'none', 'none'); ");

        db.execSQL("DELETE FROM stations WHERE _id =  2000");
    }

    private static void createStreamsTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE streams(_id INTEGER PRIMARY KEY AUTOINCREMENT, station_id INTEGER, text TEXT, server_type INTEGER, server_sub_type TEXT, url TEXT, mime_type TEXT, bitrate INTEGER, timestamp DATETIME DEFAULT CURRENT_TIMESTAMP, FOREIGN KEY(station_id) REFERENCES stations(_id) ON DELETE CASCADE);CREATE INDEX `station_id` ON `streams` (`station_id` ASC);");

    }

    private static void createFavoritesTable(final SQLiteDatabase db) {
        // ON CONFLICT REPLACE on the key makes re-adding a station overwrite its row with a fresh
        // timestamp rather than fail, and the foreign key drops the entry when its station is
        // deleted.
        db.execSQL("CREATE TABLE favorites(_id INTEGER PRIMARY KEY ON CONFLICT REPLACE, timestamp DATETIME DEFAULT CURRENT_TIMESTAMP, FOREIGN KEY(_id) REFERENCES stations(_id) ON DELETE CASCADE);");
    }

    private static void createRecordsTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE records(_id INTEGER PRIMARY KEY AUTOINCREMENT, station_id INTEGER, file_id TEXT, text TEXT NOT NULL, subtext TEXT, mime_type TEXT, bitrate INTEGER, size INTEGER, duration INTEGER, image TEXT, timestamp DATETIME DEFAULT CURRENT_TIMESTAMP);");
    }

    private static void createRecentsTable(final SQLiteDatabase db) {
        // Same replace rule as favorites: re-adding a station gives it the newest timestamp, so
        // queryIdsDesc lists it first.
        db.execSQL("CREATE TABLE recents(_id INTEGER PRIMARY KEY ON CONFLICT REPLACE, timestamp DATETIME DEFAULT CURRENT_TIMESTAMP, FOREIGN KEY(_id) REFERENCES stations(_id) ON DELETE CASCADE);");
    }

    private static void createOnTheGoTable(final SQLiteDatabase db) {
        // Unlike favorites and recents, entries here have no foreign key, so they stay when a
        // station is deleted.
        db.execSQL("CREATE TABLE onthego(_id INTEGER PRIMARY KEY ON CONFLICT REPLACE, timestamp DATETIME DEFAULT CURRENT_TIMESTAMP);");
    }

    private static void createFolderTables(final SQLiteDatabase db) {
        // parent_id points back into folders, so with foreign keys on, deleting a folder removes
        // its whole subtree, and folder_children rows go with their folder.
        db.execSQL("CREATE TABLE folders(_id INTEGER PRIMARY KEY, parent_id INTEGER, is_event INTEGER, text TEXT, url TEXT, url_more TEXT, timestamp INTEGER DEFAULT 0, FOREIGN KEY(parent_id) REFERENCES folders(_id) ON DELETE CASCADE);");
        db.execSQL("CREATE TABLE folder_children(_id INTEGER, station_folder_id INTEGER, is_station INTEGER,  FOREIGN KEY(_id) REFERENCES folders(_id) ON DELETE CASCADE);");

    }
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Only a single-step upgrade from 15, 16 or 17 rebuilds just the changed tables; any other
        // pair, such as 15 to 18, drops every table and runs onCreate, losing all saved data.
        if (oldVersion == 15 && newVersion == 16) {
            db.execSQL("DROP TABLE IF EXISTS records");
            createRecordsTable(db);
        } else if (oldVersion == 16 && newVersion == 17) {
            db.execSQL("DROP TABLE IF EXISTS streams");
            createStreamsTable(db);
        } else if (oldVersion == 17 && newVersion == 18) {
            db.execSQL("DROP TABLE IF EXISTS folders");
            db.execSQL("DROP TABLE IF EXISTS folder_children");
            createFolderTables(db);
        } else {
            db.execSQL("DROP TABLE IF EXISTS stations");
            db.execSQL("DROP TABLE IF EXISTS streams");
            db.execSQL("DROP TABLE IF EXISTS favorites");
            db.execSQL("DROP TABLE IF EXISTS recents");
            db.execSQL("DROP TABLE IF EXISTS records");
            db.execSQL("DROP TABLE IF EXISTS onthego");
            db.execSQL("DROP TABLE IF EXISTS folders");
            db.execSQL("DROP TABLE IF EXISTS folder_children");
            onCreate(db);
        }
    }

    public Track getTrack(int id) throws MediaDBException {
        Track track = null;

        // If ID is the record ID
        if (id <= 2000)
            track = getRecord(id);
        else if (id > 2000)
            track = queryStation("stations", id);

        // Unlike getFavorite, a miss here is an error rather than a null result.
        if (track != null)
            return track;
        else
            throw new MediaDBException(MediaDBException.TYPE.CUSTOM, "Not found track by ID " + id);
    }

    Track getRecord(final int id) throws MediaDBException {
        Track track = null;
        final SQLiteDatabase db = database;
        final Cursor cursor = db.query("records",
                recordColumns,
                "_id=?",
                new String[]{ Integer.toString(id) },
                null,
                null,
                null);

        if (cursor.moveToFirst()) {
            track = recordTrack(cursor);
            // A timestamp that fails to parse is only logged; the track is still returned without
            // a creation date.
            try {
                track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE,
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                                .parse(cursor.getString(9))
                                .getTime());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        cursor.close();

        // No row for the id means the id is invalid.
        if (track == null)
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);

        return track;
    }

    Track getFavorite(final int id) {
        Track track = null;
        final SQLiteDatabase db = database;
        // The inner join returns a row only when the id is both a favorite and an existing
        // station, so null means not a favorite; column 6 is the favorite's own timestamp, not the
        // station's.
        final Cursor cursor = db.rawQuery("SELECT s._id, s.tunein_id, s.text, s.subtext, s.image, s.url, datetime(f.timestamp, 'localtime') FROM favorites AS f INNER JOIN stations AS s ON f._id=s._id WHERE f._id=?",
                new String[]{String.valueOf(id)});

        if (cursor.moveToFirst()) {
            track = stationTrack(cursor);
            try {
                track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE,
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                                .parse(cursor.getString(6))
                                .getTime());
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        }

        cursor.close();

        return track;
    }

    public int[] getFavoriteIds() {
        return queryIds("favorites", true);
    }

    public int[] getRecentIds() {
        return queryIdsDesc("recents");
    }

    public int[] getRecordIds() {
        return queryIdsDesc("records");
    }

    int[] getOnTheGoIds() {
        return queryIds("onthego", true);
    }

    /**
     * Returns every _id in the table sorted by its timestamp, or an empty array for an empty
     * table; the empty selection string applies no filter.
     */
    private int[] queryIds(String table, boolean ascending) {
        final List<Integer> ids = new ArrayList<>();
        final SQLiteDatabase db = database;

        String order = ascending ? " ASC" : " DESC";

        final Cursor cursor = db.query(table,
                new String[] { "_id" },
                "",
                null,
                null,
                null,
                "timestamp" + order);

        while (cursor.moveToNext()) {
            ids.add(cursor.getInt(0));
        }

        cursor.close();

        return (ids.size() > 0) ? ArrayUtils.toIntArray(ids) : new int[] {};
    }

    private int[] queryIdsDesc(final String table) {
        return queryIds(table, false);
    }

    Track getRecentTrack(int id) {
        Track track = null;
        final SQLiteDatabase db = database;
        // Same column layout as getFavorite, so stationTrack can map it; column 6 here is when the
        // station was last added to recents.
        final Cursor cursor = db.rawQuery("SELECT s._id, s.tunein_id, s.text, s.subtext, s.image, s.url, datetime(r.timestamp, 'localtime') FROM recents AS r INNER JOIN stations AS s ON r._id=s._id WHERE r._id=?",
                new String[] { String.valueOf(id) });

        if (cursor.moveToFirst()) {
            track = stationTrack(cursor);
            try {
                track.setLastTimeListened2(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .parse(cursor.getString(6))
                        .getTime());
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        }

        cursor.close();

        return track;
    }

    /**
     * Returns null when no row matches, which getTrack turns into an exception.
     */
    private Track queryStation(final String table, final int id) {
        Track track = null;
        final SQLiteDatabase db = database;
        final Cursor cursor = db.query(table,
                stationColumns,
                "_id=?",
                new String[]{ Integer.toString(id) },
                null,
                null,
                null);
        if (cursor.moveToFirst()) {
            track = stationTrack(cursor);
        }
        cursor.close();

        return track;
    }

    private Track stationTrack(final Cursor cursor) {
        // Reads the shared station layout: text is the title, subtext becomes the album, url the
        // stream address and image the cover.
        Track track = new Track(cursor.getInt(0), cursor.getString(2));
        track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM, cursor.getString(3));
        track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL, cursor.getString(5));
        track.setCoverUrl(cursor.getString(4));

        return track;
    }


    private Track recordTrack(final Cursor cursor) throws MediaDBException {
        // Title comes from text and file name from file_id; the numeric columns are read as int
        // and stored as long properties.
        Track track = new Track(cursor.getInt(0), cursor.getString(3));
        track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FILENAME, cursor.getString(2));
        track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM, cursor.getString(9));
        track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DURATION, cursor.getInt(7));
        track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SIZE, cursor.getInt(6));
        track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_BIT_RATE, cursor.getInt(5));

        // Set mime type
        final IMediaStream.StreamMimeType mimeType =
                MediaStream.getMimeTypeByString(cursor.getString(4));
        // A mime_type string that MediaStream does not recognise makes the whole record
        // unreadable, and getRecord then fails with this exception.
        if (mimeType != null)
            track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_MIME_TYPE,
                    mimeType.getValue());
        else
            throw new MediaDBException("Record is without content type");

        track.setCoverUrl(cursor.getString(8));

        return track;
    }
}
