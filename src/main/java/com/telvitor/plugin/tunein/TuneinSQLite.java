/*
 * Creates and upgrades the local SQLite schema that stores stations, their streams, favorites,
 * recents, recordings and an on-the-go id list. SQLiteOpenHelper calls onCreate for a new file and
 * onUpgrade when the stored version differs from DATABASE_VERSION. Favorites and recents use the
 * station id as their own primary key and declare a cascading foreign key to stations. Streams
 * link to stations through station_id. Upgrades rebuild single tables for two specific version
 * steps and drop and recreate everything otherwise.
 */
package com.telvitor.plugin.tunein;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TuneinSQLite extends SQLiteOpenHelper
{
    private static final String TAG = TuneinSQLite.class.getSimpleName();

    private static final String DATABASE_NAME = "tunein.db";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade; see there for which steps keep
     * data.
     */
    private static final int DATABASE_VERSION = 17;

    /**
     * Table and column names are public so that query code elsewhere can use the same identifiers
     * as the schema built here.
     */
    public static final String TABLE_STATIONS = "stations";
    public static final String TABLE_STREAMS = "streams";
    public static final String TABLE_FAVORITES = "favorites";
    public static final String TABLE_RECENTS = "recents";
    public static final String TABLE_RECORDS = "records";
    public static final String TABLE_ONTHEGO = "onthego";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TUNEIN_ID = "tunein_id";
    public static final String COLUMN_STATION_ID = "station_id";
    public static final String COLUMN_FILE_ID = "file_id";
    public static final String COLUMN_TEXT = "text";
    public static final String COLUMN_SUBTEXT = "subtext";
    public static final String COLUMN_IMAGE = "image";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_BITRATE = "bitrate";
    public static final String COLUMN_MIMETYPE = "mime_type";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_SIZE = "size";
    public static final String COLUMN_DURATION = "duration";
    public static final String COLUMN_SERVER_TYPE = "server_type";
    public static final String COLUMN_SERVER_SUB_TYPE = "server_sub_type";

    public static final int RECENTS_LIMIT = 500;
    public static final int RECORDS_LIMIT = 2000;


    public TuneinSQLite(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Stations are created before streams, favorites and recents, because those tables declare
        // foreign keys into stations.
        createStationsTable(db);
        createStreamsTable(db);
        createFavoritesTable(db);
        createRecentsTable(db);
        createRecordsTable(db);
        createOnTheGoTable(db);
    }

    private void createStationsTable(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE " + TABLE_STATIONS + "(" +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_TUNEIN_ID + " INTEGER UNIQUE, " +
                COLUMN_TEXT + " TEXT NOT NULL, " +
                COLUMN_SUBTEXT + " TEXT, " +
                COLUMN_IMAGE + " TEXT, " +
                COLUMN_URL + " TEXT, " +
                COLUMN_TIMESTAMP + " DATETIME DEFAULT CURRENT_TIMESTAMP" +
                ");");

        // Insert and remove a placeholder row so that AUTOINCREMENT ids start above 2000
        db.execSQL("INSERT INTO " + TABLE_STATIONS + "(" +
                COLUMN_ID + ", " +
                COLUMN_TUNEIN_ID + ", " +
                COLUMN_TEXT + ", " +
                COLUMN_SUBTEXT + ", " +
                COLUMN_IMAGE + ", " +
                COLUMN_URL + ") " +
                " VALUES (2000, 0, 'none', 'none', 'none', 'none'); ");

        // After this delete, SQLite's AUTOINCREMENT counter for the table stays at 2000, so the
        // first real station gets id 2001.
        db.execSQL("DELETE FROM " + TABLE_STATIONS + " WHERE " + COLUMN_ID + " =  2000");

    }

    private void createStreamsTable(SQLiteDatabase db)
    {
        // Each stream row points at its station through station_id and is declared to cascade when
        // that station is deleted.
        db.execSQL("CREATE TABLE " + TABLE_STREAMS + "(" +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_STATION_ID + " INTEGER, " +
                COLUMN_TEXT + " TEXT, " +
                COLUMN_SERVER_TYPE + " INTEGER, " +
                COLUMN_SERVER_SUB_TYPE + " TEXT, " +
                COLUMN_URL + " TEXT, " +
                COLUMN_MIMETYPE + " TEXT, " +
                COLUMN_BITRATE + " INTEGER, " +
                COLUMN_TIMESTAMP + " DATETIME DEFAULT CURRENT_TIMESTAMP, " +
                "FOREIGN KEY(" + COLUMN_STATION_ID + ") REFERENCES " + TABLE_STATIONS + "(" + COLUMN_ID + ") ON DELETE CASCADE" +
                ");" +

                "CREATE INDEX `" + COLUMN_STATION_ID + "` ON `" + TABLE_STREAMS + "` (`" + COLUMN_STATION_ID + "` ASC);");
    }

    private void createFavoritesTable(SQLiteDatabase db)
    {
        // Using ON CONFLICT REPLACE on the key means a repeat insert of the same station id
        // replaces the old row. Without an explicit value, the replacement also gets a fresh
        // default timestamp.
        db.execSQL("CREATE TABLE " + TABLE_FAVORITES + "(" +
                COLUMN_ID + " INTEGER PRIMARY KEY ON CONFLICT REPLACE, " +
                COLUMN_TIMESTAMP + " DATETIME DEFAULT CURRENT_TIMESTAMP, " +
                "FOREIGN KEY(" + COLUMN_ID + ") REFERENCES " + TABLE_STATIONS + "(" + COLUMN_ID + ") ON DELETE CASCADE" +
                ");");
    }

    private void createRecentsTable(SQLiteDatabase db)
    {
        // Uses the same layout as favorites: one row per station id, where re-inserting replaces
        // the row, so each station appears once.
        db.execSQL("CREATE TABLE " + TABLE_RECENTS + "(" +
                COLUMN_ID + " INTEGER PRIMARY KEY ON CONFLICT REPLACE, " +
                COLUMN_TIMESTAMP + " DATETIME DEFAULT CURRENT_TIMESTAMP, " +
                "FOREIGN KEY(" + COLUMN_ID + ") REFERENCES " + TABLE_STATIONS + "(" + COLUMN_ID + ") ON DELETE CASCADE" +
                ");");
    }

    private void createRecordsTable(SQLiteDatabase db)
    {
        // Recordings get their own AUTOINCREMENT ids and keep station_id as a plain column with no
        // foreign key, so rows are not tied to stations in the schema.
        db.execSQL("CREATE TABLE " + TABLE_RECORDS + "(" +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_STATION_ID + " INTEGER, " +
                COLUMN_FILE_ID + " TEXT, " +
                COLUMN_TEXT + " TEXT NOT NULL, " +
                COLUMN_SUBTEXT + " TEXT, " +
                COLUMN_MIMETYPE + " TEXT, " +
                COLUMN_BITRATE + " INTEGER, " +
                COLUMN_SIZE + " INTEGER, " +
                COLUMN_DURATION + " INTEGER, " +
                COLUMN_IMAGE + " TEXT, " +
                COLUMN_TIMESTAMP + " DATETIME DEFAULT CURRENT_TIMESTAMP" +
                ");");
    }

    private void createOnTheGoTable(SQLiteDatabase db)
    {
        // Holds ids with timestamps only; there is no foreign key to stations here.
        db.execSQL("CREATE TABLE " + TABLE_ONTHEGO + "(" +
                COLUMN_ID + " INTEGER PRIMARY KEY ON CONFLICT REPLACE, " +
                COLUMN_TIMESTAMP + " DATETIME DEFAULT CURRENT_TIMESTAMP" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Only two single steps keep data. Going from 15 to 16 rebuilds records, and going from 16
        // to 17 rebuilds streams. A jump such as 15 to 17 falls through to the else branch and
        // drops and recreates every table, losing all stored stations, favorites, recents and
        // recordings.
        if (oldVersion == 15 && newVersion == 16) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECORDS);
            createRecordsTable(db);
        } else if (oldVersion == 16 && newVersion == 17) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_STREAMS);
            createStreamsTable(db);
        } else {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_STATIONS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_STREAMS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECENTS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECORDS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_ONTHEGO);
            onCreate(db);
        }
    }

}
