/*
 * Keeps a SQLite cache of radio stations, their streams, favorites, recents, recordings, an
 * ordered "on the go" list and a browse tree of folders, all behind one process-wide instance that
 * initialize creates and destroy closes. Station ids start at 2001 and recording ids stay at or
 * below RECORDS_LIMIT, so getTrack picks the table from the id alone. Folders are stored as rows
 * in folders, and their children as rows in folder_children that point to stations or subfolders.
 * Each navigation through onFolderNavigate stamps the folder's access time and counts moves away
 * from event folders; that count decides when event folders are purged and when a background pass
 * prunes folders not near the ten most recently visited.
 */
package com.telvitor.plugin.tunein.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvitor.dashlinq.App;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.IMediaStream;
import com.telvitor.media.MediaStream;
import com.telvitor.plugin.tunein.Plugin;
import com.telvitor.plugin.tunein.TuneinLogger;
import com.telvitor.plugin.tunein.api.Element;
import com.telvitor.plugin.tunein.radio.Stream;
import com.telvitor.utils.ArrayUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Singleton SQLiteOpenHelper; all queries go through the single writable handle opened in the
 * constructor.
 */
final class TuneinLocalDB extends SQLiteOpenHelper {

    /**
     * Lower bound for random folder ids: generateFolderId adds 0 to 1000000, and 2146483647 +
     * 1000000 = 2147483647, the int maximum, so the sum cannot overflow.
     */
    private static final int MIN_FOLDER_ID = 2146483647;

    private static final String TAG = "TuneinLocalDB";

    // Database Name
    static final String DATABASE_NAME = "tunein.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which rebuilds only the tables tied to
     * that exact single step.
     */
    private static final int DATABASE_VERSION = 18;

    // Table names
    private static final String TABLE_STATIONS = "stations";
    private static final String TABLE_STREAMS = "streams";
    private static final String TABLE_FAVORITES = "favorites";
    private static final String TABLE_RECENTS = "recents";
    private static final String TABLE_RECORDS = "records";
    private static final String TABLE_FOLDERS = "folders";
    private static final String TABLE_FOLDER_CHILDREN = "folder_children";

    private static final String TABLE_ONTHEGO = "onthego";

    // Column names
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_TUNEIN_ID = "tunein_id";
    private static final String COLUMN_TEXT = "text";
    private static final String COLUMN_SUBTEXT = "subtext";
    private static final String COLUMN_IMAGE = "image";
    private static final String COLUMN_URL = "url";
    private static final String COLUMN_URL_MORE = "url_more";
    private static final String COLUMN_TIMESTAMP = "timestamp";
    private static final String COLUMN_IS_EVENT = "is_event";
    private static final String COLUMN_IS_STATION = "is_station";

    private static final String COLUMN_PARENT_ID = "parent_id";

    private static final String COLUMN_FILE_ID = "file_id";
    private static final String COLUMN_STATION_ID = "station_id";
    private static final String COLUMN_SERVER_TYPE = "server_type";
    private static final String COLUMN_SERVER_SUB_TYPE = "server_sub_type";
    private static final String COLUMN_MIMETYPE = "mime_type";
    private static final String COLUMN_BITRATE = "bitrate";
    private static final String COLUMN_SIZE = "size";
    private static final String COLUMN_DURATION = "duration";

    private static final String COLUMN_STATION_FOLDER_ID = "station_folder_id";

    /**
     * Number of most recently accessed folders that clearOldCache keeps, together with their
     * ancestors and direct children.
     */
    private static final int NUMBER_OF_SELECTIONS_TO_STORE = 10;
    /**
     * Two consecutive navigations to non-event folders are needed before event folders may be
     * purged.
     */
    private static final int NAVIGATIONS_COUNT_TO_REMOVE_EVENTS = 2;

    /**
     * Column positions in STATIONS_COLUMNS; getFavorite and getRecent select the same seven
     * columns in the same order, so loadStation and these indices also work on their cursors.
     */
    private static final int COL_STATION_ID = 0;
    private static final int COL_STATION_ORIGIN_ID = 1;
    private static final int COL_STATION_TEXT = 2;
    private static final int COL_STATION_SUBTEXT = 3;
    private static final int COL_STATION_IMAGE = 4;
    private static final int COL_STATION_URL = 5;
    private static final int COL_STATION_TIMESTAMP = 6;

    /**
     * The last column converts the stored UTC timestamp to local time; getFavorite, getRecent and
     * getRecord parse that text with the same yyyy-MM-dd HH:mm:ss pattern.
     */
    private static final String[] STATIONS_COLUMNS = {
            COLUMN_ID,
            COLUMN_TUNEIN_ID,
            COLUMN_TEXT,
            COLUMN_SUBTEXT,
            COLUMN_IMAGE,
            COLUMN_URL,
            "datetime(" + COLUMN_TIMESTAMP + ", 'localtime')"
    };

    /**
     * Column positions in RECORDS_COLUMNS, read by loadRecord and getRecord.
     */
    private static final int COL_RECORD_ID = 0;
    private static final int COL_RECORD_STATION_ID = 1;
    private static final int COL_RECORD_FILE_ID = 2;
    private static final int COL_RECORD_TEXT = 3;
    private static final int COL_RECORD_MIMETYPE = 4;
    private static final int COL_RECORD_BITRATE = 5;
    private static final int COL_RECORD_SIZE = 6;
    private static final int COL_RECORD_DURATION = 7;
    private static final int COL_RECORD_IMAGE = 8;
    private static final int COL_RECORD_TIMESTAMP = 9;

    private static final String[] RECORDS_COLUMNS = {
            COLUMN_ID,
            COLUMN_STATION_ID,
            COLUMN_FILE_ID,
            COLUMN_TEXT,
            COLUMN_MIMETYPE,
            COLUMN_BITRATE,
            COLUMN_SIZE,
            COLUMN_DURATION,
            COLUMN_IMAGE,
            "datetime(" + COLUMN_TIMESTAMP + ", 'localtime')"
    };

    private static final int COL_FOLDERS_ID = 0;

    /**
     * Fixed ids of the FM and AM band folders; both are below MIN_FOLDER_ID, so generateFolderId
     * can never hand them out.
     */
    static final int FOLDER_FM_ID = 2146483644;
    static final int FOLDER_AM_ID = 2146483645;
    /**
     * Stream rows older than this are skipped by getStreams when onlyActual is set;
     * getActualStreamsCount writes the same interval as a literal.
     */
    private static final String STREAMS_ACTUAL_TIMEOUT = "7 days";
    /**
     * deleteExcessRecents trims the recents table back to this many rows, oldest first.
     */
    private static final int RECENTS_LIMIT = 500;
    /**
     * Also the split point of the id space: ids up to 2000 are recordings, higher ids are stations
     * (see getTrack).
     */
    private static final int RECORDS_LIMIT = 2000;

    /**
     * Null until initialize and again after destroy; getInstance throws while it is null.
     */
    private static TuneinLocalDB sInstance;

    private final SQLiteDatabase mSQLiteDB;

    /**
     * In-memory folder map keyed by folder id; the code here only checks and removes entries,
     * keeping it in step with rows deleted from the database.
     */
    private Map<Integer, StationFolder> mFolders;
    /**
     * Last folder passed to onFolderNavigate, so repeated calls for the same folder do nothing; -1
     * means none yet.
     */
    private int mLastNavigatedFolderId;
    /**
     * Count of consecutive navigations to non-event folders; reset to 0 whenever an event folder
     * is entered.
     */
    private int mNumberOfNavigationsNotToEventsFolders;
    /**
     * Id of the local stations root folder, set through setLocalFolderId; -1 means unset, and
     * getFolder(-1) returns null.
     */
    private int mLocalFolderId;

    private TuneinLocalDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mFolders = new Hashtable<>();
        this.mLastNavigatedFolderId = -1;
        this.mNumberOfNavigationsNotToEventsFolders = 0;
        this.mLocalFolderId = -1;
        // Opening the writable database here runs onCreate or onUpgrade and then onOpen, so the
        // tables exist and foreign keys are on before any method runs.
        mSQLiteDB = getWritableDatabase();
    }

    /**
     * True if at least one folder row has is_event = 1; used as a cheap guard before deleteEvents
     * and the ancestor walk in onFolderNavigate.
     */
    private boolean areAnyEventsInDatabase() {
        Cursor cursor = this.mSQLiteDB.query("folders", new String[]{"_id"}, "is_event=?", new String[]{Integer.toString(1)}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    /**
     * Runs on a worker thread started by tryClearOldCache. The cursor lists accessed folder ids,
     * newest first, and only the first ten are taken. Each folder and each child in
     * folder_children gets a RemoveEntry marked for removal; the ten folders, every ancestor and
     * each of their direct children are then unmarked, and everything still marked is dropped from
     * the database and from mFolders.
     */
    private void clearOldCache(Cursor cursor) {
        Iterator<Integer> cursor2Iterator;
        Integer cursor2Next;
        TuneinLogger.d(TAG, "Clear old cache");
        List<Integer> folderIdsForClear = new ArrayList<>();
        // The size check stops after ten ids; with 14 accessed folders only the 10 newest are kept
        // as anchors.
        while (cursor.moveToNext() && folderIdsForClear.size() != NUMBER_OF_SELECTIONS_TO_STORE) {
            folderIdsForClear.add(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
        }

        // Keyed by folder or station id; each entry holds its parent id, whether it is a folder,
        // and its direct children.
        Map<Integer, RemoveEntry> removeEntries = new Hashtable<>();
        // The condition _id > -1 excludes only negative ids, so in practice every folder row gets
        // an entry that points to its parent.
        Cursor cursor3 = this.mSQLiteDB.query(TABLE_FOLDERS, new String[]{COLUMN_ID, COLUMN_PARENT_ID}, "_id>?", new String[]{Integer.toString(-1)}, null, null, null);
        while (cursor3.moveToNext()) {
            removeEntries.put(
                    cursor3.getInt(cursor3.getColumnIndex(COLUMN_ID)),
                    new RemoveEntry(
                            cursor3.getInt(cursor3.getColumnIndex(COLUMN_PARENT_ID))
                    )
            );
        }

        // Child rows link parents to their children; children not already in the map, such as
        // stations, get an entry that points to the parent.
        cursor3 = this.mSQLiteDB.query(TABLE_FOLDER_CHILDREN, null, null, null, null, null, null);
        while (cursor3.moveToNext()) {
            int id = cursor3.getInt(cursor3.getColumnIndex(COLUMN_ID));
            // Child rows whose parent folder has no entry are ignored.
            if (removeEntries.containsKey(id)) {
                int crId = cursor3.getInt(cursor3.getColumnIndex(COLUMN_STATION_FOLDER_ID));
                removeEntries.get(id).directChildren.add(crId);
                // A child that already has an entry, such as a folder that is itself a row in
                // folders, keeps its own parent id and isFolder value.
                if (!removeEntries.containsKey(crId)) {
                    removeEntries.put(crId, new RemoveEntry(id));
                    // is_station = 0 marks a subfolder; station children become entries with
                    // isFolder false.
                    removeEntries.get(crId).isFolder = cursor3.getInt(cursor3.getColumnIndex(COLUMN_IS_STATION)) == 0;
                }
            }
        }
        cursor3.close();

        // Keep the recently selected folders, their direct children and all their ancestors
        for (Integer integer : folderIdsForClear) {
            // Walks from a kept folder up through parentId links, unmarking each node and its
            // direct children; the walk stops at a parent id of -1 or at an id with no entry.
            int i = ((Integer) integer).intValue();
            while (removeEntries.containsKey(i)) {
                removeEntries.get(Integer.valueOf(i)).remove = false;
                cursor2Iterator = removeEntries.get(Integer.valueOf(i)).directChildren.iterator();
                while (cursor2Iterator.hasNext()) {
                    cursor2Next = cursor2Iterator.next();
                    if (removeEntries.containsKey(cursor2Next)) {
                        removeEntries.get(cursor2Next).remove = false;
                    }
                }
                // Example: kept folder 7 with parent 3 and root parent -1 unmarks 7 and its
                // children, then 3 and its children, then stops.
                i = ((RemoveEntry) removeEntries.get(Integer.valueOf(i))).parentId;
                if (i == -1) {
                    break;
                }
            }
        }
        // Entries still marked for removal are either dropped folders or station links to drop.
        for (Map.Entry<Integer, RemoveEntry> removeEntryIntegerEntry : removeEntries.entrySet()) {
            if (removeEntryIntegerEntry.getValue().remove) {
                // The parent is evicted from mFolders so that a cached copy does not still list
                // the removed child.
                deleteFolderFromCache(removeEntryIntegerEntry.getValue().parentId);
                // Deleting a folder row also removes its child rows; with foreign keys on,
                // cascades remove subfolders whose parent_id points to it.
                if (removeEntryIntegerEntry.getValue().isFolder) {
                    deleteFolderFromCache(removeEntryIntegerEntry.getKey());
                    deleteFolderFromDatabase(removeEntryIntegerEntry.getKey());
                } else {
                    // A station is unlinked from every folder that lists it; its stations row
                    // stays.
                    this.mSQLiteDB.delete(TABLE_FOLDER_CHILDREN, "station_folder_id=?", new String[]{Integer.toString(removeEntryIntegerEntry.getKey())});
                }
            }
        }
        // Sweeps subfolder links that point to folder rows deleted above, including those removed
        // by cascade.
        this.mSQLiteDB.execSQL("delete from folder_children where is_station = 0 and station_folder_id not in (select _id from folders)");
    }

    /**
     * favorites._id references stations._id with ON DELETE CASCADE, and ON CONFLICT REPLACE means
     * adding an existing id again replaces the row and its timestamp.
     */
    private static void createFavoritesTable(SQLiteDatabase db) {
        String CREATE_CONTACTS_TABLE = "CREATE TABLE " + TABLE_FAVORITES + "("
                + COLUMN_ID + " INTEGER PRIMARY KEY ON CONFLICT REPLACE, "
                + COLUMN_TIMESTAMP + " DATETIME DEFAULT CURRENT_TIMESTAMP, "
                + "FOREIGN KEY(" + COLUMN_ID + ") REFERENCES " + TABLE_STATIONS + "(" + COLUMN_ID + ") ON DELETE CASCADE"
                + ");";

        db.execSQL(CREATE_CONTACTS_TABLE);
    }

    /**
     * folders.parent_id references folders._id, and folder_children._id references the parent
     * folder, both cascading on delete; folders.timestamp holds epoch milliseconds, and 0 means
     * never navigated.
     */
    private static void createFoldersTables(SQLiteDatabase db) {
        String CREATE_TABLE = "CREATE TABLE " + TABLE_FOLDERS + "("
                + COLUMN_ID + " INTEGER PRIMARY KEY, "
                + COLUMN_PARENT_ID + " INTEGER, "
                + COLUMN_IS_EVENT + " INTEGER, "
                + COLUMN_TEXT + " TEXT, "
                + COLUMN_URL + " TEXT, "
                + COLUMN_URL_MORE + " TEXT, "
                + COLUMN_TIMESTAMP + " INTEGER DEFAULT 0, "
                + "FOREIGN KEY(" + COLUMN_PARENT_ID + ") REFERENCES " + TABLE_FOLDERS + "(" + COLUMN_ID + ") ON DELETE CASCADE"
                + ");";

        db.execSQL(CREATE_TABLE);

        // One row per child: _id is the parent folder, station_folder_id the child, and is_station
        // 1 for a station or 0 for a subfolder.
        CREATE_TABLE = "CREATE TABLE " + TABLE_FOLDER_CHILDREN + "("
                + COLUMN_ID + " INTEGER, "
                + COLUMN_STATION_FOLDER_ID + " INTEGER, "
                + COLUMN_IS_STATION + " INTEGER,  "
                + "FOREIGN KEY(" + COLUMN_ID + ") REFERENCES " + TABLE_FOLDERS + "(" + COLUMN_ID + ") ON DELETE CASCADE"
                + ");";

        db.execSQL(CREATE_TABLE);
    }

    /**
     * Has no foreign key to stations; rows are replaced wholesale by setOnTheGo, and ON CONFLICT
     * REPLACE keeps one row per id.
     */
    private static void createOnTheGoTable(SQLiteDatabase db) {
        String CREATE_CONTACTS_TABLE = "CREATE TABLE " + TABLE_ONTHEGO + "("
                + COLUMN_ID + " INTEGER PRIMARY KEY ON CONFLICT REPLACE, "
                + COLUMN_TIMESTAMP + " DATETIME DEFAULT CURRENT_TIMESTAMP" +
                ");";

        db.execSQL(CREATE_CONTACTS_TABLE);
    }

    /**
     * Like favorites; re-adding a station replaces its row, so the timestamp becomes the time it
     * was last listened to.
     */
    private static void createRecentsTable(SQLiteDatabase db) {
        String CREATE_CONTACTS_TABLE = "CREATE TABLE " + TABLE_RECENTS + "("
                + COLUMN_ID + " INTEGER PRIMARY KEY ON CONFLICT REPLACE, "
                + COLUMN_TIMESTAMP + " DATETIME DEFAULT CURRENT_TIMESTAMP, "
                + "FOREIGN KEY(" + COLUMN_ID + ") REFERENCES " + TABLE_STATIONS + "(" + COLUMN_ID + ") ON DELETE CASCADE"
                + ");";

        db.execSQL(CREATE_CONTACTS_TABLE);
    }

    /**
     * AUTOINCREMENT creates the sqlite_sequence row that getFreeRecordId reads to detect when ids
     * reach RECORDS_LIMIT.
     */
    private static void createRecordsTable(SQLiteDatabase db) {
        String CREATE_CONTACTS_TABLE = "CREATE TABLE " + TABLE_RECORDS + "("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_STATION_ID + " INTEGER, "
                + COLUMN_FILE_ID + " TEXT, "
                + COLUMN_TEXT + " TEXT NOT NULL, "
                + COLUMN_SUBTEXT + " TEXT, "
                + COLUMN_MIMETYPE + " TEXT, "
                + COLUMN_BITRATE + " INTEGER, "
                + COLUMN_SIZE + " INTEGER, "
                + COLUMN_DURATION + " INTEGER, "
                + COLUMN_IMAGE + " TEXT, "
                + COLUMN_TIMESTAMP + " DATETIME DEFAULT CURRENT_TIMESTAMP" +
                ");";

        db.execSQL(CREATE_CONTACTS_TABLE);
    }

    /**
     * tunein_id is UNIQUE, which lets saveTrack update by that id instead of inserting a
     * duplicate.
     */
    private static void createStationsTable(SQLiteDatabase db) {
        String CREATE_CONTACTS_TABLE = "CREATE TABLE " + TABLE_STATIONS + "("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_TUNEIN_ID + " INTEGER UNIQUE, "
                + COLUMN_TEXT + " TEXT NOT NULL, "
                + COLUMN_SUBTEXT + " TEXT, "
                + COLUMN_IMAGE + " TEXT, "
                + COLUMN_URL + " TEXT, "
                + COLUMN_TIMESTAMP + " DATETIME DEFAULT CURRENT_TIMESTAMP" +
                ");";

        db.execSQL(CREATE_CONTACTS_TABLE);

        // Station ids start above the record id range
        db.execSQL("INSERT INTO " + TABLE_STATIONS
                + "(_id, tunein_id, text, subtext, image, url) "
                + " VALUES (2000, 0, 'none', 'none', 'none', 'none'); ");
        // The inserted row is deleted at once, but sqlite_sequence keeps 2000, so the first real
        // station gets id 2001, just above RECORDS_LIMIT.
        db.execSQL("DELETE FROM stations WHERE _id =  2000");
    }

    /**
     * station_id references stations._id with cascade, so deleting a station removes its streams.
     */
    private static void createStreamsTable(SQLiteDatabase db) {
        String CREATE_CONTACTS_TABLE = "CREATE TABLE " + TABLE_STREAMS + "("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_STATION_ID + " INTEGER, "
                + COLUMN_TEXT + " TEXT, "
                + COLUMN_SERVER_TYPE + " INTEGER, "
                + COLUMN_SERVER_SUB_TYPE + " TEXT, "
                + COLUMN_URL + " TEXT, "
                + COLUMN_MIMETYPE + " TEXT, "
                + COLUMN_BITRATE + " INTEGER, "
                + COLUMN_TIMESTAMP + " DATETIME DEFAULT CURRENT_TIMESTAMP, "
                + "FOREIGN KEY(" + COLUMN_STATION_ID + ") REFERENCES " + TABLE_STATIONS + "(" + COLUMN_ID + ") ON DELETE CASCADE"
                + ");";
        CREATE_CONTACTS_TABLE += "CREATE INDEX `" + COLUMN_STATION_ID + "` ON `" + TABLE_STREAMS + "` (`"
                + COLUMN_STATION_ID + "` ASC);";

        db.execSQL(CREATE_CONTACTS_TABLE);
    }

    /**
     * Purges all event folders. For each one it evicts the folder and its parent from mFolders and
     * clears the child lists of both; the parent loses all its child rows, not only the link to
     * the event folder.
     */
    private void deleteEvents() {
        if (!areAnyEventsInDatabase()) {
            return;
        }

        TuneinLogger.d(TAG, "Delete events");

        Cursor cursor = this.mSQLiteDB.query(TABLE_FOLDERS, null, "is_event=?", new String[]{Integer.toString(1)}, null, null, null, null);
        while (cursor.moveToNext()) {
            deleteFolderFromCache(cursor.getInt(cursor.getColumnIndex("_id")));
            deleteFolderFromCache(cursor.getInt(cursor.getColumnIndex("parent_id")));
            // Child rows are removed before the folder rows are deleted below.
            deleteFolderChildren(cursor.getInt(cursor.getColumnIndex("_id")));
            deleteFolderChildren(cursor.getInt(cursor.getColumnIndex("parent_id")));
        }
        cursor.close();

        // Foreign-key cascades also remove subfolders whose parent_id pointed to a deleted event
        // folder.
        this.mSQLiteDB.delete(TABLE_FOLDERS, "is_event=?", new String[]{Integer.toString(1)});
    }

    /**
     * Returns the number of rows removed; example: 503 recents gives count 3, so the three oldest
     * by timestamp are deleted.
     */
    private int deleteExcessRecents() {
        int count = getRecentsCount() - RECENTS_LIMIT;
        if (count > 0) {
            return this.mSQLiteDB.delete(TABLE_RECENTS, "_id IN (SELECT _id FROM recents ORDER BY timestamp ASC LIMIT ?)",
                    new String[]{Integer.toString(count)});
        } else {
            return 0;
        }
    }

    /**
     * Removes every child row of the given parent; any exception is swallowed, so callers get no
     * signal of failure.
     */
    private void deleteFolderChildren(int id) {
        try {
            this.mSQLiteDB.delete(TABLE_FOLDER_CHILDREN, "_id=?", new String[]{Integer.toString(id)});
        } catch (Exception e) {
        }
    }

    /**
     * Removes only the in-memory entry; the database rows are left alone.
     */
    private void deleteFolderFromCache(int id) {
        if (isFolderInCache(id)) {
            this.mFolders.remove(Integer.valueOf(id));
        }
    }

    /**
     * Child rows are deleted first, then the folder row; exceptions from either step are
     * swallowed.
     */
    private void deleteFolderFromDatabase(int id) {
        try {
            deleteFolderChildren(id);
            this.mSQLiteDB.delete(TABLE_FOLDERS, "_id=?", new String[]{Integer.toString(id)});
        } catch (Exception e) {
        }
    }

    /**
     * Closes the helper and clears the singleton so that getInstance throws until initialize runs
     * again; a close error is only logged.
     */
    static void destroy() {
        if (sInstance != null) {
            try {
                sInstance.close();
            } catch (Exception e) {
                TuneinLogger.e(TAG, e.getMessage());
            }
            sInstance = null;
        }
    }

    /**
     * True when the folder has at least one subfolder link (is_station = 0) to a folder marked
     * is_event = 1.
     */
    private boolean doesFolderContainsEvents(int folderId) {
        String query = "select station_folder_id from folder_children where _id = " + Integer.toString(folderId) + " and is_station = 0 and station_folder_id in (select _id from folders where is_event = 1)";
        Cursor cursor = this.mSQLiteDB.rawQuery(query, null);
        int count = cursor.getCount();
        cursor.close();
        TuneinLogger.d(TAG, "Folder " + folderId + " contains " + count + " events");
        return count > 0;
    }

    /**
     * Rebuilds the stored station and subfolder id lists in rowid (insertion) order and compares
     * them with the arrays, so the same ids in another order count as different.
     */
    private boolean areFolderChildrenEqual(int folderId, int[] trackIds, int[] folderIds) {
        List<Integer> tracks = new ArrayList<>();
        List<Integer> folders = new ArrayList<>();
        // Column 0 is the child id and column 1 the is_station flag, read by index below.
        Cursor cursor = this.mSQLiteDB.query(TABLE_FOLDER_CHILDREN, new String[]{COLUMN_STATION_FOLDER_ID, COLUMN_IS_STATION}, "_id=?", new String[]{Integer.toString(folderId)}, null, null, "rowid");
        while (cursor.moveToNext()) {
            if (cursor.getInt(1) > 0) {
                tracks.add(cursor.getInt(0));
            } else {
                folders.add(cursor.getInt(0));
            }
        }
        cursor.close();
        // saveChildren writes each kind in array order, so a list written from the same arrays
        // compares equal.
        return Arrays.equals(ArrayUtils.toIntArray(tracks), trackIds) && Arrays.equals(ArrayUtils.toIntArray(folders), folderIds);
    }

    private int getFolderChildrenCount(int folderId) {
        int count = 0;
        Cursor cursor = this.mSQLiteDB.query(TABLE_FOLDER_CHILDREN, new String[]{"_id"}, "_id=?", new String[]{Integer.toString(folderId)}, null, null, null);
        count += cursor.getCount();
        cursor.close();
        return count;
    }

    private StationFolder getFolderFromCache(int id) {
        return this.mFolders.get(id);
    }

    /**
     * Builds a StationFolder from one folders row; returns null when no row has that id.
     */
    private StationFolder getFolderFromDatabase(int id) {
        Cursor cursor = this.mSQLiteDB.query(TABLE_FOLDERS, null, "_id = " + Integer.toString(id), null, null, null, null);

        if (!cursor.moveToFirst()) {
            return null;
        }

        StationFolder folder = new StationFolder(cursor.getInt(cursor.getColumnIndex("_id")));
        folder.setPath(cursor.getString(cursor.getColumnIndex("url")));
        folder.setPathMore(cursor.getString(cursor.getColumnIndex("url_more")));
        folder.setTitle(cursor.getString(cursor.getColumnIndex("text")));
        folder.setParentId(cursor.getInt(cursor.getColumnIndex("parent_id")));
        folder.setEvent(cursor.getInt(cursor.getColumnIndex("is_event")));

        cursor.close();

        // Only folder 0 gets its child id lists filled from folder_children here; other folders
        // are returned without them.
        if (id == 0) {
            getChildren(folder);
        }

        return folder;
    }

    /**
     * Returns the instance made by initialize; throws MEDIADB_EXCEPTION_NOT_INITIALIZED before
     * that call or after destroy.
     */
    @NonNull
    public static TuneinLocalDB getInstance() throws MediaDBException {
        if (sInstance != null) {
            return sInstance;
        } else {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }
    }

    /**
     * count(*) always returns one row, so moveToFirst needs no check.
     */
    private int getRecentsCount() {
        Cursor cursor = this.mSQLiteDB.rawQuery("select count(*) from recents", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Returns -1 while the records sequence is below RECORDS_LIMIT, so AUTOINCREMENT picks the id.
     * After that it returns the lowest unused id from 1 up, so ids never go past the limit.
     */
    private int getFreeRecordId() {
        Cursor cursor = this.mSQLiteDB.rawQuery("SELECT seq FROM sqlite_sequence WHERE name=?", new String[]{TABLE_RECORDS});
        // Before any record has been inserted there is no sequence row, and seq counts as 0.
        int seq = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        if (seq < RECORDS_LIMIT) {
            return -1;
        }
        // Scans ids in ascending order and stops at the first gap; example: ids 1, 2, 4 give 3.
        cursor = this.mSQLiteDB.rawQuery("SELECT _id FROM records ORDER BY _id ASC", null);
        int id = 1;
        // With no gap the result is one past the last id; addRecord calls this only while fewer
        // than 2000 rows exist, so with ids 1 to 1999 the result is 2000.
        while (cursor.moveToNext() && cursor.getInt(0) == id) {
            id++;
        }
        cursor.close();
        return id;
    }

    private int getRecordsCount() {
        Cursor cursor = this.mSQLiteDB.rawQuery("select count(*) from records", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Reads one row through STATIONS_COLUMNS, so the table must have those columns; returns null
     * when the id is missing.
     */
    private Track getStation(String table, int stationId) throws MediaDBException {
        Track stationObj;

        Cursor cursor = this.mSQLiteDB.query(table, STATIONS_COLUMNS, "_id=?", new String[]{Integer.toString(stationId)}, null, null, null);
        if (cursor.moveToFirst()) {
            stationObj = loadStation(cursor);
        } else {
            stationObj = null;
        }
        cursor.close();

        return stationObj;
    }

    /**
     * Defaults to descending order, newest timestamp first.
     */
    private int[] getStations(String table) {
        return getStations(table, false);
    }

    /**
     * Returns the ids of all rows in the table ordered by timestamp; an empty table gives a
     * zero-length array.
     */
    private int[] getStations(String table, boolean asc) {
        List<Integer> songList = new ArrayList<>();

        // Build the sort order
        String sortType = asc ? " ASC" : " DESC";
        // The empty selection string matches every row.
        Cursor cursor = this.mSQLiteDB.query(table, new String[]{COLUMN_ID}, "", null, null, null, COLUMN_TIMESTAMP + sortType);
        while (cursor.moveToNext()) {
            songList.add(cursor.getInt(0));
        }
        cursor.close();

        // Make an array from the list
        if (songList.size() > 0) {
            return ArrayUtils.toIntArray(songList);
        } else {
            return new int[0];
        }
    }

    /**
     * Maps a TuneIn numeric id to the local station _id, or -1 if it has not been saved.
     */
    private int getTrackIdByTuneinId(int tuneinId) {
        int value = -1;
        Cursor cursor = this.mSQLiteDB.query(TABLE_STATIONS, new String[]{COLUMN_ID}, "tunein_id=?", new String[]{Integer.toString(tuneinId)}, null, null, null);
        if (cursor.moveToFirst()) {
            value = cursor.getInt(0);
        }
        cursor.close();
        return value;
    }

    /**
     * Creating the helper opens the database at once (see the constructor); calling it again
     * replaces the instance without closing the previous one.
     */
    public static void initialize(Context context) {
        sInstance = new TuneinLocalDB(context);
    }

    private boolean isFolderInCache(int id) {
        return this.mFolders.containsKey(Integer.valueOf(id));
    }

    /**
     * Turns a RECORDS_COLUMNS row into a Track and throws when the stored MIME type string is not
     * recognised.
     */
    @NonNull
    private Track loadRecord(@NonNull Cursor cursor) throws MediaDBException {
        Track track;
        track = new Track(cursor.getInt(COL_RECORD_ID), cursor.getString(COL_RECORD_TEXT));
        track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FILENAME, cursor.getString(COL_RECORD_FILE_ID));
        // The album property carries the local-time recording timestamp as text.
        track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM, cursor.getString(COL_RECORD_TIMESTAMP));
        track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DURATION, cursor.getInt(COL_RECORD_DURATION));
        track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SIZE, cursor.getInt(COL_RECORD_SIZE));
        track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_BIT_RATE, cursor.getInt(COL_RECORD_BITRATE));
        // A null result means MediaStream did not recognise the stored type string, and the record
        // is rejected.
        IMediaStream.StreamMimeType streamContentType = MediaStream.getMimeTypeByString(cursor.getString(COL_RECORD_MIMETYPE));
        if (streamContentType == null) {
            throw new MediaDBException("Record is without content type");
        }
        track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_MIME_TYPE, streamContentType.getValue());
        track.setCoverByUrl(cursor.getString(COL_RECORD_IMAGE));

        return track;
    }

    /**
     * Fills id, title, subtitle as album, URL and cover from a STATIONS_COLUMNS-ordered row; the
     * timestamp column is left to callers.
     */
    @NonNull
    private Track loadStation(@NonNull Cursor cursor) throws MediaDBException {
        Track track;
        track = new Track(cursor.getInt(COL_STATION_ID), cursor.getString(COL_STATION_TEXT));
        // The station's subtitle is stored in the album property.
        track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM, cursor.getString(COL_STATION_SUBTEXT));
        track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL, cursor.getString(COL_STATION_URL));
        track.setCoverByUrl(cursor.getString(COL_STATION_IMAGE));

        return track;
    }

    /**
     * Deletes the database file through the application context; it does not close or clear
     * sInstance.
     */
    static void removeDatabase() {
        App.get().deleteDatabase(TuneinLocalDB.DATABASE_NAME);
    }

    /**
     * Writes each track id with is_station 1, then each folder id with is_station 0, all under
     * parentId.
     */
    private void saveChildren(int parentId, int[] trackIds, int[] folderIds) {
        // The stored child rows are compared with the new ids; when they match, nothing is
        // rewritten. Old rows are deleted outside the transaction that inserts the new ones.
        if (getFolderChildrenCount(parentId) == trackIds.length + folderIds.length
                && areFolderChildrenEqual(parentId, trackIds, folderIds)) {
            return;
        }
        deleteFolderChildren(parentId);

        // The inserts run in one transaction, so a failure partway leaves no new child rows.
        this.mSQLiteDB.beginTransaction();
        try {
            // One ContentValues is reused; every key is overwritten on each pass, so no value
            // carries over between rows.
            ContentValues cv = new ContentValues();
            for (int trackId : trackIds) {
                cv.put(COLUMN_ID, Integer.valueOf(parentId));
                cv.put(COLUMN_STATION_FOLDER_ID, Integer.valueOf(trackId));
                cv.put(COLUMN_IS_STATION, Integer.valueOf(1));
                this.mSQLiteDB.insert(TABLE_FOLDER_CHILDREN, null, cv);
            }

            for (int folderId : folderIds) {
                cv.put(COLUMN_ID, Integer.valueOf(parentId));
                cv.put(COLUMN_STATION_FOLDER_ID, Integer.valueOf(folderId));
                cv.put(COLUMN_IS_STATION, Integer.valueOf(0));
                this.mSQLiteDB.insert(TABLE_FOLDER_CHILDREN, null, cv);
            }

            this.mSQLiteDB.setTransactionSuccessful();
        } finally {
            this.mSQLiteDB.endTransaction();
        }
    }

    private void saveFolderToCache(StationFolder folder) {
    }

    /**
     * Upserts the folder row and then its child list.
     */
    private void saveFolderToDatabase(StationFolder folder) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_ID, Integer.valueOf(folder.getID()));
        cv.put(COLUMN_PARENT_ID, Integer.valueOf(folder.getParentId()));
        cv.put(COLUMN_IS_EVENT, Integer.valueOf(folder.getEvent()));
        cv.put(COLUMN_TEXT, folder.getTitle());
        cv.put(COLUMN_URL, folder.getPath());
        cv.put(COLUMN_URL_MORE, folder.getMorePath());

        // CONFLICT_IGNORE returns -1 when the id already exists, and the update below then
        // overwrites that row in place.
        long id = this.mSQLiteDB.insertWithOnConflict(TABLE_FOLDERS, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        if (((int) id) == -1) {
            this.mSQLiteDB.update(TABLE_FOLDERS, cv, "_id=?", new String[]{Integer.toString(folder.getID())});
        }

        // Runs even when the row was only updated; saveChildren skips the rewrite if the stored
        // children already match.
        saveChildren(folder.getID(), folder.getTrackIds(), folder.getFolderIds());
    }

    /**
     * Lists folders that have been navigated (timestamp above 0), newest first, and starts a
     * pruning thread only when more than ten exist.
     */
    private void tryClearOldCache() {
        final Cursor cursor = this.mSQLiteDB.query(
                TABLE_FOLDERS,
                new String[]{ COLUMN_ID },
                "timestamp>?",
                new String[]{"0"},
                null,
                null,
                "timestamp DESC"
        );
        // Example: 11 accessed folders start a clear that keeps the 10 newest; exactly 10 start
        // nothing.
        if (cursor.getCount() > NUMBER_OF_SELECTIONS_TO_STORE) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        clearOldCache(cursor);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * Stores the current epoch milliseconds, which orders folders for tryClearOldCache and marks
     * them as accessed.
     */
    private void updateFolderAccessTime(int id) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_TIMESTAMP, Long.valueOf(System.currentTimeMillis()));
        this.mSQLiteDB.update(TABLE_FOLDERS, cv, "_id=?", new String[]{Integer.toString(id)});
    }

    /**
     * Only ids that resolve through getTrack (a recording or a saved station) are added; re-adding
     * replaces the row and refreshes its timestamp.
     */
    void addFavorite(int id) {
        Track track = null;
        try {
            track = getTrack(id);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
        if (track == null) {
            return;
        }

        SQLiteDatabase db = this.mSQLiteDB;
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_ID, Integer.valueOf(track.getID()));
        // The favorites foreign key allows only station ids, so adding a recording id fails at
        // insert.
        db.insert(TABLE_FAVORITES, null, cv);
    }

    /**
     * Returns true only when the station was not already in recents; in both cases its row is
     * rewritten with a fresh timestamp.
     */
    boolean addRecent(int id) {
        Track track = null;
        try {
            track = getTrack(id);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
        if (track == null) {
            return false;
        }

        // Checked before the insert so the return value reflects the earlier state.
        Track recentTrack = null;
        try {
            recentTrack = getRecent(id);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }

        SQLiteDatabase db = this.mSQLiteDB;
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_ID, Integer.valueOf(track.getID()));
        db.insert(TABLE_RECENTS, null, cv);

        // Trimming happens after the insert, so the table never stays above RECENTS_LIMIT after
        // this call.
        deleteExcessRecents();

        return (recentTrack == null);
    }

    /**
     * Saves a recording's metadata only while fewer than RECORDS_LIMIT rows exist; otherwise it
     * logs an error and stores nothing.
     */
    void addRecord(String fileId, int tuneinId,
                   String name, String contentType,
                   int bitrate, long size, long duration,
                   String coverUrl) {
        SQLiteDatabase db = this.mSQLiteDB;
        if (getRecordsCount() < RECORDS_LIMIT) {
            ContentValues cv = new ContentValues();
            // With no explicit id SQLite assigns the next AUTOINCREMENT value; once the sequence
            // reaches 2000, the lowest free id is reused.
            int freeId = getFreeRecordId();
            if (freeId != -1) {
                cv.put(COLUMN_ID, Integer.valueOf(freeId));
            }
            cv.put(COLUMN_FILE_ID, fileId);
            cv.put(COLUMN_STATION_ID, Integer.valueOf(tuneinId));
            cv.put(COLUMN_TEXT, name);
            cv.put(COLUMN_MIMETYPE, contentType);
            cv.put(COLUMN_BITRATE, Integer.valueOf(bitrate));
            cv.put(COLUMN_SIZE, Long.valueOf(size));
            cv.put(COLUMN_DURATION, Long.valueOf(duration));
            cv.put(COLUMN_IMAGE, coverUrl);

            db.insert(TABLE_RECORDS, null, cv);
        } else {
            TuneinLogger.e(TAG, "Limit of " + RECORDS_LIMIT + " records reached. No more records can be saved.");
        }
    }

    /**
     * Adds a stream row for a station without removing older ones; the row timestamp defaults to
     * now, which getStreams uses to tell recent streams.
     */
    void addStream(int tuneinId, Stream stream) {
        SQLiteDatabase db = this.mSQLiteDB;
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_STATION_ID, Integer.valueOf(tuneinId));
        cv.put(COLUMN_TEXT, stream.name);
        cv.put(COLUMN_SERVER_TYPE, Integer.valueOf(stream.serverType));
        cv.put(COLUMN_SERVER_SUB_TYPE, stream.serverSubType);
        cv.put(COLUMN_URL, stream.url.toString());
        cv.put(COLUMN_MIMETYPE, stream.contentType);
        cv.put(COLUMN_BITRATE, Integer.valueOf(stream.bitrate));
        db.insert(TABLE_STREAMS, null, cv);
    }

    /**
     * True when a favorites row was removed.
     */
    boolean deleteFavorite(int id) {
        return this.mSQLiteDB.delete(TABLE_FAVORITES, "_id=?", new String[]{Integer.toString(id)}) > 0;
    }

    boolean deleteRecord(int id) {
        return this.mSQLiteDB.delete(TABLE_RECORDS, "_id=?", new String[]{Integer.toString(id)}) > 0;
    }

    /**
     * Returns the number of stream rows deleted for the station, or 0 when the database throws
     * IllegalStateException.
     */
    int deleteStreams(int id) {
        try {
            return this.mSQLiteDB.delete(TABLE_STREAMS, "station_id=?", new String[]{Integer.toString(id)});
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    /**
     * Draws random ids until one is not in folders; the value is checked but not reserved, so a
     * later insert decides ownership.
     */
    int generateFolderId() {
        int id;
        while (true) {
            // nextInt(1000001) yields 0 to 1000000, so ids run from MIN_FOLDER_ID to
            // Integer.MAX_VALUE.
            id = new Random().nextInt(1000001) + MIN_FOLDER_ID;
            Cursor cursor = this.mSQLiteDB.query(TABLE_FOLDERS, new String[]{"_id"}, "_id = " + Integer.toString(id), null, null, null, null);
            if (cursor.getCount() == 0) {
                cursor.close();
                break;
            }
        }
        return id;
    }

    /**
     * Counts the station's stream rows stored within the last seven days, compared in UTC.
     */
    int getActualStreamsCount(int id) {
        Cursor cursor = this.mSQLiteDB.rawQuery("select count(*) from streams WHERE station_id=? AND timestamp > datetime('now', '-7 days')",
                new String[]{Integer.toString(id)});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Joins favorites and recents with stations and returns the ids sorted by station title; UNION
     * drops duplicate rows, so a station in both lists appears once.
     */
    int[] getAllSongs() {
        List<Integer> songList = new ArrayList<>();
        // Ids with no stations row are dropped by the inner joins.
        Cursor cursor = mSQLiteDB.rawQuery(
                "SELECT favorites._id, text FROM favorites inner join stations on favorites._id=stations._id " +
                        "UNION " +
                        "SELECT recents._id, text FROM recents inner join stations on recents._id=stations._id " +
                        "order by text ASC", null);
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            songList.add(id);
        }
        cursor.close();
        return ArrayUtils.toIntArray(songList);
    }

    /**
     * Fills the given folder's station and subfolder id lists from folder_children; a list with no
     * rows is left as it was.
     */
    void getChildren(StationFolder parentFolder) {
        Cursor cursor = this.mSQLiteDB.query(TABLE_FOLDER_CHILDREN, null, "_id=?", new String[]{Integer.toString(parentFolder.getID())}, null, null, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return;
        }
        ArrayList<Integer> folderChildren = new ArrayList<>();
        ArrayList<Integer> recordChildren = new ArrayList<>();
        while (cursor.moveToNext()) {
            if (cursor.getInt(cursor.getColumnIndex("is_station")) > 0) {
                recordChildren.add(cursor.getInt(cursor.getColumnIndex("station_folder_id")));
            } else {
                folderChildren.add(cursor.getInt(cursor.getColumnIndex("station_folder_id")));
            }
        }

        // Only non-empty lists are assigned, so a folder with only stations keeps its previous
        // folder id list.
        if (!folderChildren.isEmpty()) {
            parentFolder.setFolderIds(ArrayUtils.toIntArray(folderChildren));
        }

        if (!recordChildren.isEmpty()) {
            parentFolder.setTrackIds(ArrayUtils.toIntArray(recordChildren));
        }

        cursor.close();
    }

    /**
     * Reads a favorite joined with its station and sets the creation date to the local time it was
     * added; returns null if it is not a favorite.
     */
    Track getFavorite(int id) throws MediaDBException {
        Track stationObj;

        Cursor cursor = this.mSQLiteDB.rawQuery(
                "SELECT s._id, s.tunein_id, s.text, s.subtext, s.image, s.url, datetime(f.timestamp, 'localtime') " +
                        "FROM favorites AS f " +
                        "INNER JOIN stations AS s ON f._id=s._id " +
                        "WHERE f._id=?", new String[]{String.valueOf(id)}
        );

        if (cursor.moveToFirst()) {
            stationObj = loadStation(cursor);
            try {
                // Parses the local-time text produced by datetime(..., 'localtime') in the default
                // time zone, so the result is the true epoch time.
                SimpleDateFormat coralDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date timestamp = coralDf.parse(cursor.getString(COL_STATION_TIMESTAMP));
                stationObj.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE, timestamp.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            stationObj = null;
        }
        cursor.close();

        return stationObj;
    }


    /**
     * Ascending order returns favorites in the order they were added, oldest first.
     */
    public int[] getFavorites() {
        return getStations(TABLE_FAVORITES, true);
    }

    /**
     * Returns null for the unset id -1 or for an id with no folder row.
     */
    @Nullable
    StationFolder getFolder(int id) {
        if (id == -1) {
            return null;
        }

        return getFolderFromDatabase(id);
    }

    /**
     * ALL returns the local root folder. FM or AM returns the band folder if it already has
     * children; otherwise it reloads the root once and fetches the band folder again. Other modes
     * return null.
     */
    StationFolder getLocalFolder(Plugin.TUNEIN_RADIO_MODE mode) {
        StationFolder localFolder = null;

        if (mode == Plugin.TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_ALL) {
            return getFolder(this.mLocalFolderId);
        }

        if (mode == Plugin.TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_FM) {
            localFolder = getFolder(FOLDER_FM_ID);
        } else if (mode == Plugin.TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_AM) {
            localFolder = getFolder(FOLDER_AM_ID);
        }

        // The band folder is returned at once only when it exists and has at least one station or
        // subfolder id.
        if (!(localFolder == null || (localFolder.getTrackIds().length <= 0 && localFolder.getFolderIds().length <= 0))) {
            return localFolder;
        }

        // Reload the local root folder if it is not loaded yet or the band folder is empty
        StationFolder rootFolder = getFolder(this.mLocalFolderId);
        // Reloads the root when it was never loaded or the band folder exists but is empty; a
        // missing band folder alone does not trigger a reload if the root is loaded.
        if (rootFolder != null && (
                !rootFolder.isLoaded() ||
                        (
                                localFolder != null &&
                                        localFolder.getTrackIds().length == 0 &&
                                        localFolder.getFolderIds().length == 0
                        )
        )) {
            try {
                rootFolder.setLoaded(false);
                rootFolder.load();
            } catch (MediaDBException e) {
                e.printStackTrace();
            }
        }

        // Still missing after the reload gives an unloaded placeholder with the band's fixed id
        // rather than null.
        if (mode == Plugin.TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_FM) {
            StationFolder folder2 = getFolder(FOLDER_FM_ID);
            if (folder2 == null) {
                folder2 = new StationFolder(FOLDER_FM_ID);
                folder2.setLoaded(false);
                return folder2;
            }
            return folder2;
        } else if (mode == Plugin.TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_AM) {
            StationFolder folder2 = getFolder(FOLDER_AM_ID);
            if (folder2 == null) {
                folder2 = new StationFolder(FOLDER_AM_ID);
                folder2.setLoaded(false);
                return folder2;
            }
            return folder2;
        }
        return null;
    }

    /**
     * Ascending timestamps return the list in the order setOnTheGo received it.
     */
    int[] getOnTheGo() {
        return getStations(TABLE_ONTHEGO, true);
    }

    /**
     * Like getFavorite, but the recents timestamp sets the last-listened time; returns null when
     * the station is not in recents.
     */
    Track getRecent(int id) throws MediaDBException {
        Track stationObj;

        Cursor cursor = this.mSQLiteDB.rawQuery(
                "SELECT s._id, s.tunein_id, s.text, s.subtext, s.image, s.url, datetime(r.timestamp, 'localtime') " +
                        "FROM recents AS r " +
                        "INNER JOIN stations AS s ON r._id=s._id " +
                        "WHERE r._id=?", new String[]{String.valueOf(id)}
        );

        if (cursor.moveToFirst()) {
            stationObj = loadStation(cursor);

            try {
                SimpleDateFormat coralDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date timestamp = coralDf.parse(cursor.getString(COL_STATION_TIMESTAMP));
                stationObj.setLastListened(timestamp.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            stationObj = null;
        }
        cursor.close();

        return stationObj;
    }

    /**
     * Newest first, since recents are sorted by descending timestamp.
     */
    public int[] getRecents() {
        return getStations(TABLE_RECENTS);
    }

    /**
     * Unlike the station getters, a missing record throws MEDIADB_EXCEPTION_INVALID_ID instead of
     * returning null.
     */
    Track getRecord(int id) throws MediaDBException {
        Track stationObj;

        Cursor cursor = this.mSQLiteDB.query(TABLE_RECORDS, RECORDS_COLUMNS, "_id=?", new String[]{Integer.toString(id)}, null, null, null);
        if (cursor.moveToFirst()) {
            stationObj = loadRecord(cursor);

            try {
                SimpleDateFormat coralDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date timestamp = coralDf.parse(cursor.getString(COL_RECORD_TIMESTAMP));
                stationObj.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE, timestamp.getTime());
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            stationObj = null;
        }
        cursor.close();
        // The parse is attempted only after a successful load, and any parse failure is just
        // printed.
        if (stationObj == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
        }

        return stationObj;
    }

    /**
     * Record ids ordered by recording time, newest first.
     */
    public int[] getRecords() {
        return getStations(TABLE_RECORDS);
    }

    Track getStation(int id) throws MediaDBException {
        return getStation(TABLE_STATIONS, id);
    }

    /**
     * All saved station ids, most recently inserted first.
     */
    public int[] getStations() {
        return getStations(TABLE_STATIONS);
    }

    /**
     * Returns the stream rows stored for a station; with onlyActual, rows older than
     * STREAMS_ACTUAL_TIMEOUT are left out.
     */
    List<Stream> getStreams(final int stationID, boolean onlyActual) {
        List<Stream> listResult = new ArrayList<>();

        String sqlWhere = "";
        // The timeout constant is concatenated into the SQL text; only the station id goes in as a
        // bound argument.
        if (onlyActual) {
            sqlWhere = " AND timestamp > datetime('now', '-" + STREAMS_ACTUAL_TIMEOUT + "')";
        }

        Cursor cursor = mSQLiteDB.query(
                TABLE_STREAMS,
                new String[]{
                        COLUMN_TEXT,
                        COLUMN_SERVER_TYPE,
                        COLUMN_SERVER_SUB_TYPE,
                        COLUMN_URL,
                        COLUMN_MIMETYPE,
                        COLUMN_BITRATE,
                        COLUMN_TIMESTAMP,
                        "datetime('now', '-" + STREAMS_ACTUAL_TIMEOUT + "')"
                },
                COLUMN_STATION_ID + "=?" + sqlWhere,
                new String[]{Integer.toString(stationID)},
                null, null, null
        );
        while (cursor.moveToNext()) {
            Stream stream = new Stream();
            stream.name = cursor.getString(0);
            stream.serverType = cursor.getInt(1);
            stream.serverSubType = cursor.getString(2);
            // A malformed URL is printed and the stream is still added without a URL assigned
            // here.
            try {
                stream.url = new URL(cursor.getString(3));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            stream.contentType = cursor.getString(4);
            stream.bitrate = cursor.getInt(5);
            String timestamp = cursor.getString(6);
            String diff = cursor.getString(7);

            listResult.add(stream);
        }
        cursor.close();

        return listResult;
    }

    /**
     * Ids up to RECORDS_LIMIT, including 0 and negatives, are read as recordings and higher ids as
     * stations; a missing id throws instead of returning null.
     */
    @NonNull
    public Track getTrack(int id) throws MediaDBException {
        Track track = null;

        // Example: id 1500 goes to getRecord, which throws INVALID_ID if absent; id 2001 goes to
        // the stations table, and a miss throws CUSTOM below.
        if (id <= RECORDS_LIMIT) {
            track = getRecord(id);
        } else if (id > RECORDS_LIMIT) {
            track = getStation(TABLE_STATIONS, id);
        }

        if (track == null) {
            throw new MediaDBException(MediaDBException.TYPE.CUSTOM, "Not found track by ID " + id);
        }
        return track;
    }

    /**
     * True when the id has a favorites row.
     */
    boolean isFavorite(int id) {
        Cursor cursor = this.mSQLiteDB.query(TABLE_FAVORITES, new String[]{COLUMN_ID}, "_id=?", new String[]{Integer.toString(id)}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    /**
     * Stations is created first because the streams, favorites and recents foreign keys reference
     * it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createStationsTable(db);
        createStreamsTable(db);
        createFavoritesTable(db);
        createRecentsTable(db);
        createRecordsTable(db);
        createOnTheGoTable(db);
        createFoldersTables(db);
    }

    /**
     * Records a visit to a folder. It updates the access time, counts consecutive non-event
     * visits, purges event folders once the user has left them, and on every fifth such visit
     * starts cache pruning.
     */
    void onFolderNavigate(StationFolder folder) {
        // Repeat visits to the same folder change neither counters nor timestamps.
        if (this.mLastNavigatedFolderId == folder.getID()) {
            return;
        }

        this.mLastNavigatedFolderId = folder.getID();

        updateFolderAccessTime(this.mLastNavigatedFolderId);

        // Example: event, A, B gives counts 0, 1, 2; at 2 the event check runs, and at 5 and 10
        // pruning also runs.
        int NavigationsCountToNotEvents;
        if (folder.isEvent()) {
            NavigationsCountToNotEvents = 0;
        } else {
            NavigationsCountToNotEvents = this.mNumberOfNavigationsNotToEventsFolders + 1;
        }
        this.mNumberOfNavigationsNotToEventsFolders = NavigationsCountToNotEvents;
        // Event folders are kept while the current folder or any of its ancestors still links to
        // an event subfolder.
        if (NavigationsCountToNotEvents >= NAVIGATIONS_COUNT_TO_REMOVE_EVENTS && areAnyEventsInDatabase()) {
            boolean isFoundEvent = false;
            // Walks up by parent id from the current folder; the loop ends at the root (-1) or
            // when a parent row is missing.
            while (folder != null) {
                if (doesFolderContainsEvents(folder.getID())) {
                    isFoundEvent = true;
                    break;
                }
                if (folder.getParentId() == -1) {
                    break;
                }
                folder = getFolderFromDatabase(folder.getParentId());
            }
            // Only when no folder on the path links to an event are all event folders deleted.
            if (!isFoundEvent) {
                deleteEvents();
            }
        }

        // Returns unless the count is a positive multiple of five.
        if (NavigationsCountToNotEvents < 1 || NavigationsCountToNotEvents % 5 != 0) {
            return;
        }

        tryClearOldCache();
    }

    /**
     * Turns on foreign-key enforcement for each connection so the ON DELETE CASCADE clauses in the
     * schema take effect.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        db.execSQL("PRAGMA foreign_keys=ON");
    }

    /**
     * Only the exact single steps 15→16, 16→17 and 17→18 rebuild a single table group; any other
     * pair, such as 15→18, drops every table and recreates the schema, losing all data.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if ((oldVersion == 15) && (newVersion == 16)) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECORDS);
            createRecordsTable(db);
        } else if ((oldVersion == 16) && (newVersion == 17)) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_STREAMS);
            createStreamsTable(db);
        } else if ((oldVersion == 17) && (newVersion == 18)) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FOLDERS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FOLDER_CHILDREN);
            createFoldersTables(db);
        } else {
            // Tables are dropped without foreign keys on, since onOpen runs only after the
            // upgrade.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_STATIONS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_STREAMS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECENTS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECORDS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_ONTHEGO);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FOLDERS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FOLDER_CHILDREN);

            onCreate(db);
        }
    }

    /**
     * Writes the folder only when there is no stored row or the stored folder does not equal the
     * given one.
     */
    void saveFolder(@NonNull StationFolder folder) {
        StationFolder localData = getFolderFromDatabase(folder.getID());

        // The stored copy has child lists only for folder 0 (see getFolderFromDatabase), so equals
        // compares against a copy that may lack children.
        if (localData == null || !localData.equals(folder)) {
            saveFolderToCache(folder);
            saveFolderToDatabase(folder);
        }
    }

    /**
     * Inserts or updates a station keyed by its TuneIn id and returns the local _id, which is
     * above 2000 for new rows, or -1 if the insert fails.
     */
    int saveTrack(@NonNull Element track) {
        SQLiteDatabase db = this.mSQLiteDB;
        // The first character of guide_id is dropped and the rest must parse as an int, or
        // Integer.parseInt throws NumberFormatException.
        int id = Integer.parseInt(track.guide_id.substring(1));

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_TUNEIN_ID, Integer.valueOf(id));
        cv.put(COLUMN_TEXT, track.text);
        cv.put(COLUMN_SUBTEXT, track.subtext);
        cv.put(COLUMN_IMAGE, track.image);
        cv.put(COLUMN_URL, track.url);

        // Looking up first turns an existing tunein_id into an update, so the row keeps its _id
        // and its favorites and recents links.
        int trackId = getTrackIdByTuneinId(id);
        if (trackId == -1) {
            trackId = (int) db.insert(TABLE_STATIONS, null, cv);
        } else {
            db.update(TABLE_STATIONS, cv, "_id=?", new String[]{Integer.toString(trackId)});
        }

        return trackId;
    }

    /**
     * Sets the root used by getLocalFolder; -1 makes it unset again.
     */
    void setLocalFolderId(int id) {
        this.mLocalFolderId = id;
    }

    /**
     * Replaces the whole list with the given ids and gives them increasing timestamps, so
     * getOnTheGo returns them in the same order.
     */
    void setOnTheGo(int[] idList) {
        // The clear runs outside the transaction below, so a failed insert leaves the table empty
        // or partly filled.
        int rowsRemoved = this.mSQLiteDB.delete(TABLE_ONTHEGO, "1", null);
        TuneinLogger.d(TAG, "Deleted rows from On the go = " + rowsRemoved);
        SQLiteDatabase db = this.mSQLiteDB;
        db.beginTransaction();
        try {
            // Ensures timestamps strictly increase even when several inserts fall in the same
            // millisecond.
            long timestampValue = 0;
            for (int stationId : idList) {
                ContentValues insertCV = new ContentValues();
                long calendarTimeValue = System.currentTimeMillis();
                // Example: two ids stored within millisecond t get t and t+1; a later clock value
                // replaces the counter.
                if (timestampValue >= calendarTimeValue) {
                    timestampValue += 1;
                } else {
                    timestampValue = calendarTimeValue;
                }
                Date calendarDate = new Date();
                calendarDate.setTime(timestampValue);
                insertCV.put(COLUMN_ID, Integer.valueOf(stationId));
                // Millisecond text in this fixed format sorts by time as a string; a duplicate id
                // replaces its earlier row and takes the later timestamp.
                insertCV.put(COLUMN_TIMESTAMP, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(calendarDate));
                db.insert(TABLE_ONTHEGO, null, insertCV);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Per-node bookkeeping for clearOldCache: the parent id, direct child ids, whether the node is
     * a folder, and whether it is still marked for deletion.
     */
    private static final class RemoveEntry {
        private List<Integer> directChildren = new ArrayList<>();
        /**
         * Starts true; clearOldCache clears it for nodes close to a recently accessed folder.
         */
        private boolean remove = true;
        /**
         * Starts true; entries created from folder_children rows take this from is_station
         * instead.
         */
        private boolean isFolder = true;
        private int parentId;

        private RemoveEntry(int id) {
            this.parentId = id;
        }
    }
}
