/*
 * Manages the plugin's local SQLite cache of Spotify data in five tables: recents, folders,
 * tracks, playlists and on-the-go. onCreate builds the tables, and onUpgrade rebuilds them from
 * scratch whenever the stored version is older than DATABASE_VERSION. clearTables,
 * dropOnTheGoTable and dropPlaylistsTable empty tables without dropping them, and first check
 * sqlite_master so a missing table is skipped. The COLUMN_ and TABLE_ constants mirror the names
 * used in the CREATE statements, so both must be changed together.
 */
package com.telvitor.plugin.spotify;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class SpotifySQLiteDB extends SQLiteOpenHelper {
    public static final String COLUMN_ALBUM = "album";
    public static final String COLUMN_ALBUM_ID = "album_id";
    public static final String COLUMN_ARTIST = "artist";
    public static final String COLUMN_COVER = "cover";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_FOLDER_TYPE = "folder_type";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ITEMS = "items";
    public static final String COLUMN_ITEMS_COUNT = "items_count";
    public static final String COLUMN_LOADED = "loaded";
    public static final String COLUMN_MORE_TRACKS_PATH = "more_tracks";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_PARENT_ID = "parent_id";
    public static final String COLUMN_PATH = "path";
    public static final String COLUMN_PLAYLIST_OWNER_ID = "playlist_owner";
    public static final String COLUMN_RESOURCES_TITLE = "resources_title";
    public static final String COLUMN_SPOTIFY_ID = "spotify_id";
    public static final String COLUMN_TIMESTAMP = "timestamp";

    private static final String DATABASE_NAME = "spotify.db";
    /**
     * Raising this makes onUpgrade run on existing installs, which drops every table and its data.
     */
    private static final int DATABASE_VERSION = 20;

    public static final String TABLE_FOLDERS = "folders";
    public static final String TABLE_ON_THE_GO = "onthego";
    public static final String TABLE_PLAYLISTS = "playlists";
    public static final String TABLE_RECENTS = "recents";
    public static final String TABLE_TRACKS = "tracks";

    private static final String TAG = SpotifySQLiteDB.class.getSimpleName();

    public SpotifySQLiteDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    private void createFoldersTable(SQLiteDatabase sQLiteDatabase) {
        // ON CONFLICT REPLACE on the primary key means inserting a row with an existing _id
        // overwrites the old row instead of failing.
        sQLiteDatabase.execSQL("CREATE TABLE folders(_id INTEGER PRIMARY KEY ON CONFLICT REPLACE, name TEXT, path TEXT, description TEXT, cover TEXT, parent_id INTEGER, loaded INTEGER, items TEXT, folder_type INTEGER, more_tracks TEXT, items_count INTEGER,album_id INTEGER, spotify_id TEXT,playlist_owner TEXT,resources_title INTEGER);");
    }

    private void createOnTheGoTable(SQLiteDatabase sQLiteDatabase) {
        sQLiteDatabase.execSQL("CREATE TABLE onthego(_id INTEGER PRIMARY KEY ON CONFLICT REPLACE, name TEXT, album TEXT, album_id INTEGER, artist TEXT, description TEXT, spotify_id TEXT, cover TEXT, parent_id INTEGER, timestamp DATETIME DEFAULT CURRENT_TIMESTAMP);");
    }

    private void createRecentTable(SQLiteDatabase sQLiteDatabase) {
        // The timestamp column defaults to the insertion time, and clearTables orders by it to
        // decide which recents to keep.
        sQLiteDatabase.execSQL("CREATE TABLE recents(_id INTEGER PRIMARY KEY ON CONFLICT REPLACE, name TEXT, album TEXT, album_id INTEGER, artist TEXT, description TEXT, spotify_id TEXT, cover TEXT, parent_id INTEGER, timestamp DATETIME DEFAULT CURRENT_TIMESTAMP);");
    }

    private void createTracksTable(SQLiteDatabase sQLiteDatabase) {
        sQLiteDatabase.execSQL("CREATE TABLE tracks(_id INTEGER PRIMARY KEY ON CONFLICT REPLACE, name TEXT, album TEXT, album_id INTEGER, artist TEXT, description TEXT, spotify_id TEXT, cover TEXT, parent_id INTEGER);");
    }

    private void createUserPlaylistsTable(SQLiteDatabase sQLiteDatabase) {
        sQLiteDatabase.execSQL("CREATE TABLE playlists(_id INTEGER PRIMARY KEY ON CONFLICT REPLACE, name TEXT, description TEXT, spotify_id TEXT, cover TEXT);");
    }

    /**
     * Returns true only when sqlite_master lists a table with that exact name, closing the cursor
     * on both paths.
     */
    private boolean isTableExists(String str) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        Cursor cursor = readableDatabase.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?",
                new String[]{str});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Empties folders and tracks completely but trims recents to the 100 newest spotify_id values;
     * for example, with 130 recents the rows at sorted positions 100 to 129 are deleted, leaving
     * 100.
     */
    public void clearTables() {
        int i;
        SQLiteDatabase writableDatabase = getWritableDatabase();
        if (isTableExists(TABLE_FOLDERS)) {
            writableDatabase.delete(TABLE_FOLDERS, null, null);
        }
        if (isTableExists(TABLE_TRACKS)) {
            writableDatabase.delete(TABLE_TRACKS, null, null);
        }
        // Keep only the 100 most recent entries
        List arrayList = new ArrayList();
        // Sorting newest first puts the entries to keep at indices 0 to 99 of the list.
        Cursor query = writableDatabase.query(TABLE_RECENTS, new String[]{"spotify_id"}, "", null, null, null, "timestamp DESC");
        while (query.moveToNext()) {
            arrayList.add(query.getString(0));
        }
        query.close();
        if (arrayList.size() > 100) {
            for (i = 100; i < arrayList.size(); i++) {
                // Deletes by spotify_id rather than _id, so every row sharing that id is removed.
                writableDatabase.delete(TABLE_RECENTS, "spotify_id = ?", new String[]{(String) arrayList.get(i)});
            }
        }
        writableDatabase.close();
    }

    /**
     * Deletes all rows but keeps the table, so later inserts need no re-creation.
     */
    public void dropOnTheGoTable() {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        if (isTableExists(TABLE_ON_THE_GO)) {
            writableDatabase.delete(TABLE_ON_THE_GO, null, null);
        }
    }

    public void dropPlaylistsTable() {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        if (isTableExists(TABLE_PLAYLISTS)) {
            writableDatabase.delete(TABLE_PLAYLISTS, null, null);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sQLiteDatabase) {
        createRecentTable(sQLiteDatabase);
        createFoldersTable(sQLiteDatabase);
        createTracksTable(sQLiteDatabase);
        createUserPlaylistsTable(sQLiteDatabase);
        createOnTheGoTable(sQLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sQLiteDatabase, int i, int i2) {
        sQLiteDatabase.execSQL("DROP TABLE IF EXISTS recents");
        sQLiteDatabase.execSQL("DROP TABLE IF EXISTS folders");
        sQLiteDatabase.execSQL("DROP TABLE IF EXISTS tracks");
        sQLiteDatabase.execSQL("DROP TABLE IF EXISTS playlists");
        sQLiteDatabase.execSQL("DROP TABLE IF EXISTS onthego");
        onCreate(sQLiteDatabase);
    }
}
