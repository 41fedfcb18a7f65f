/*
 * Stores equalizer presets, each a title, a preamp gain and five band gains, in one SQLite table.
 * The first open creates the table and inserts five built-in rows whose ids match the
 * EQUALIZER_*_ID constants. One instance is shared through getInstance, and its constructor opens
 * the database at once; if the file cannot be opened, it deletes the database files and tries
 * again. Every public method first calls checkSQLiteDatabase to reopen mDb, then returns null, 0
 * or nothing while no database is available.
 */
package com.telvitor.dashlinq.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.utils.FileUtils;
import com.telvitor.utils.Logger;

import java.io.File;

public final class EQDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "media.db";

    private static final int DATABASE_VERSION = 5;

    private static final String DATABASE_DIRECTORY = "databases";

    /**
     * Row ids of the built-in presets inserted by addDefaultData; deleting by title protects the
     * first four, but not CUSTOM.
     */
    public static final int EQUALIZER_FLAT_ID = 0;
    public static final int EQUALIZER_JAZZ_ID = 1;
    public static final int EQUALIZER_ROCK_ID = 2;
    public static final int EQUALIZER_POP_ID = 3;
    public static final int EQUALIZER_CUSTOM_ID = 4;

    /*************************************************************************************************/
    //EQUALIZER
    private static final String TABLE_EQUALIZER = "equalizer";
    private static final String EQUALIZER_ID = "id";
    private static final String EQUALIZER_TITLE = "title";
    private static final String EQUALIZER_PREAMP = "preamp";
    private static final String EQUALIZER_BAND_0 = "band0";
    private static final String EQUALIZER_BAND_1 = "band1";
    private static final String EQUALIZER_BAND_2 = "band2";
    private static final String EQUALIZER_BAND_3 = "band3";
    private static final String EQUALIZER_BAND_4 = "band4";

    private static final String[] EQUALIZER_COLUMNS = new String[]{
            EQUALIZER_ID,
            EQUALIZER_TITLE,
            EQUALIZER_PREAMP,
            EQUALIZER_BAND_0, EQUALIZER_BAND_1, EQUALIZER_BAND_2, EQUALIZER_BAND_3, EQUALIZER_BAND_4};

    /**
     * One selection-argument array is reused by every title delete; each call overwrites slot 0
     * before deleting.
     */
    private static final String[] COL_DEL_EQ_PRESET = new String[1];
    /*************************************************************************************************/
    private static volatile EQDatabaseHelper sInstance;
    private SQLiteDatabase mDb;

    /**
     * Only the application context is handed to SQLiteOpenHelper, since the instance is kept in a
     * static field.
     */
    private EQDatabaseHelper(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);

        // A disk I/O error leaves mDb null; later calls retry through checkSQLiteDatabase.
        try {
            mDb = getWritableDatabase();
        } catch (SQLiteCantOpenDatabaseException e) {
            // An unopenable database is deleted with its side files and opened once more, which
            // runs onCreate and the defaults. A second failure propagates out of getInstance.
            deleteDataBase(context);
            mDb = getWritableDatabase();
        } catch (SQLiteDiskIOException ignored) {
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs inside getWritableDatabase, so the database is stored here before the
        // constructor's own assignment completes.
        mDb = db;
        if (mDb == null)
            return;

        createTables(mDb);
        addDefaultData(mDb);
    }

    /**
     * A version bump leaves the existing table and its rows unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * All five presets go in one transaction, so a failure part way leaves none of them. Titles
     * come from string resources in the language active at creation. Band gains lie in [-1, 1] and
     * the tuned presets use a preamp of -2.
     */
    private void addDefaultData(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();

            values.put(EQUALIZER_ID, EQUALIZER_FLAT_ID);
            values.put(EQUALIZER_TITLE, App.get().getResources().getString(R.string.eq_preset_flat));
            values.put(EQUALIZER_PREAMP, 0.0f);
            values.put(EQUALIZER_BAND_0, 0.0f);
            values.put(EQUALIZER_BAND_1, 0.0f);
            values.put(EQUALIZER_BAND_2, 0.0f);
            values.put(EQUALIZER_BAND_3, 0.0f);
            values.put(EQUALIZER_BAND_4, 0.0f);
            db.insert(TABLE_EQUALIZER, null, values);

            values = new ContentValues();
            values.put(EQUALIZER_ID, EQUALIZER_JAZZ_ID);
            values.put(EQUALIZER_TITLE, App.get().getResources().getString(R.string.eq_preset_jazz));
            values.put(EQUALIZER_PREAMP, -2.0f);
            values.put(EQUALIZER_BAND_0, -0.54f);
            values.put(EQUALIZER_BAND_1, -0.58f);
            values.put(EQUALIZER_BAND_2, -0.04f);
            values.put(EQUALIZER_BAND_3, -0.83f);
            values.put(EQUALIZER_BAND_4, -0.91f);
            db.insert(TABLE_EQUALIZER, null, values);

            values = new ContentValues();
            values.put(EQUALIZER_ID, EQUALIZER_ROCK_ID);
            values.put(EQUALIZER_TITLE, App.get().getResources().getString(R.string.eq_preset_rock));
            values.put(EQUALIZER_PREAMP, -2.0f);
            values.put(EQUALIZER_BAND_0, -0.20f);
            values.put(EQUALIZER_BAND_1, -0.125f);
            values.put(EQUALIZER_BAND_2, 0.167f);
            values.put(EQUALIZER_BAND_3, 0.0f);
            values.put(EQUALIZER_BAND_4, 0.2f);
            db.insert(TABLE_EQUALIZER, null, values);

            values = new ContentValues();
            values.put(EQUALIZER_ID, EQUALIZER_POP_ID);
            values.put(EQUALIZER_TITLE, App.get().getResources().getString(R.string.eq_preset_pop));
            values.put(EQUALIZER_PREAMP, -2.0f);
            values.put(EQUALIZER_BAND_0, -0.125f);
            values.put(EQUALIZER_BAND_1, -0.625f);
            values.put(EQUALIZER_BAND_2, -0.20f);
            values.put(EQUALIZER_BAND_3, 0.16f);
            values.put(EQUALIZER_BAND_4, 0.16f);
            db.insert(TABLE_EQUALIZER, null, values);

            values = new ContentValues();
            values.put(EQUALIZER_ID, EQUALIZER_CUSTOM_ID);
            values.put(EQUALIZER_TITLE, App.get().getResources().getString(R.string.eq_preset_custom));
            values.put(EQUALIZER_PREAMP, 0.0f);
            values.put(EQUALIZER_BAND_0, 0.0f);
            values.put(EQUALIZER_BAND_1, 0.0f);
            values.put(EQUALIZER_BAND_2, 0.0f);
            values.put(EQUALIZER_BAND_3, 0.0f);
            values.put(EQUALIZER_BAND_4, 0.0f);
            db.insert(TABLE_EQUALIZER, null, values);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void createTables(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            if (!db.isReadOnly()) {
                db.execSQL("PRAGMA " + "foreign_keys = ON;");
            }

            // AUTOINCREMENT never reuses an id, so after the defaults 0 to 4 the first user preset
            // gets id 5, and ids of deleted presets are not handed out again.
            execSQL(db, "CREATE TABLE " + TABLE_EQUALIZER + "(" + EQUALIZER_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + EQUALIZER_TITLE + " TEXT, " + EQUALIZER_PREAMP + " FLOAT, " + EQUALIZER_BAND_0 + " FLOAT, " + EQUALIZER_BAND_1 + " FLOAT, " + EQUALIZER_BAND_2 + " FLOAT, " + EQUALIZER_BAND_3 + " FLOAT, " + EQUALIZER_BAND_4 + " FLOAT " + ")");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes every file in the databases folder of the app directory whose name starts with
     * media.db, which also catches side files such as media.db-journal. A missing folder returns
     * early, and a failed delete is logged without stopping the loop.
     */
    private void deleteDataBase(Context context) {
        File appDir = FileUtils.getAppDirectory(context);
        File dir = new File(appDir, DATABASE_DIRECTORY);
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (file.getName().startsWith(DATABASE_NAME)) {
                if (!file.delete()) {
                    Logger.e("EQDatabaseHelper", file.getAbsolutePath() + " not delete");
                }
            }
        }
    }

    /**
     * Deletes user presets whose title matches with LIKE, so % and _ in the title act as wildcards
     * and ASCII letters match regardless of case; flat, jazz, rock and pop are excluded by id.
     */
    private void deleteEqualizerPreset(String title) {
        checkSQLiteDatabase();

        if (mDb == null)
            return;

        COL_DEL_EQ_PRESET[0] = title;

        mDb.delete(TABLE_EQUALIZER, EQUALIZER_ID + " <> " + EQUALIZER_JAZZ_ID + " AND " + EQUALIZER_ID + " <> " + EQUALIZER_ROCK_ID + " AND " + EQUALIZER_ID + " <> " + EQUALIZER_POP_ID + " AND " + EQUALIZER_ID + " <> " + EQUALIZER_FLAT_ID + " AND " + EQUALIZER_TITLE + " LIKE ?", COL_DEL_EQ_PRESET);
    }

    private void execSQL(SQLiteDatabase db, String sql) {
        db.execSQL(sql);
    }

    /**
     * A null bandsGains leaves the band columns out, so they keep their stored values; otherwise
     * the array needs at least five entries. The preamp is written only when strictly inside (-20,
     * 20), so 20f or -25f leaves the stored preamp unchanged.
     */
    private static ContentValues getEqualizerContentValues(float[] bandsGains, float preampGain) {
        ContentValues cv = new ContentValues();

        if (bandsGains != null) {
            cv.put(EQUALIZER_BAND_0, bandsGains[0]);
            cv.put(EQUALIZER_BAND_1, bandsGains[1]);
            cv.put(EQUALIZER_BAND_2, bandsGains[2]);
            cv.put(EQUALIZER_BAND_3, bandsGains[3]);
            cv.put(EQUALIZER_BAND_4, bandsGains[4]);
        }

        if (preampGain > -20f && preampGain < 20f)
            cv.put(EQUALIZER_PREAMP, preampGain);

        return cv;
    }

    /**
     * Double-checked locking on a volatile field; the context is used only by the call that
     * creates the instance.
     */
    public static EQDatabaseHelper getInstance(Context context) {
        EQDatabaseHelper localInstance = sInstance;
        if (localInstance == null) {
            synchronized (EQDatabaseHelper.class) {
                localInstance = sInstance;
                if (localInstance == null)
                    sInstance = localInstance = new EQDatabaseHelper(context);
            }
        }

        return sInstance;
    }

    /**
     * Returns a cursor over all rows with columns in EQUALIZER_COLUMNS order, or null without a
     * database; the caller closes it.
     */
    public Cursor getEqualizerPresets() {
        checkSQLiteDatabase();
        Cursor cursor = null;
        if (mDb != null) {
            cursor = mDb.query(TABLE_EQUALIZER, EQUALIZER_COLUMNS, null, null, null, null, null);
        }
        return cursor;
    }

    public Cursor getEqualizersPreset(long id) {
        checkSQLiteDatabase();
        Cursor cursor = null;
        if (mDb != null) {
            // The id is the primary key, so this cursor holds at most one row.
            String selection = EQUALIZER_ID + " = " + id;
            cursor = mDb.query(TABLE_EQUALIZER, EQUALIZER_COLUMNS, selection, null, null, null, null);
        }
        return cursor;
    }

    public long insertEqualizerPreset(String title, float[] bandsGains, float preampGain) {
        // Saving under an existing user title first deletes that preset, so the result is a fresh
        // row with a new id rather than an update. bandsGains needs five entries, and the preamp
        // is stored without the range check used by updates.
        deleteEqualizerPreset(title);
        ContentValues cv = new ContentValues();
        cv.put(EQUALIZER_TITLE, title);
        cv.put(EQUALIZER_PREAMP, preampGain);
        cv.put(EQUALIZER_BAND_0, bandsGains[0]);
        cv.put(EQUALIZER_BAND_1, bandsGains[1]);
        cv.put(EQUALIZER_BAND_2, bandsGains[2]);
        cv.put(EQUALIZER_BAND_3, bandsGains[3]);
        cv.put(EQUALIZER_BAND_4, bandsGains[4]);
        // Stays 0 when no database could be opened; SQLite's insert returns -1 when it rejects the
        // row.
        long insertId = 0;
        checkSQLiteDatabase();
        if (mDb != null) {
            insertId = mDb.insert(TABLE_EQUALIZER, null, cv);
        }
        return insertId;
    }

    public int updateEqualizer(long id, float[] bandsGains, float preampGain) {
        checkSQLiteDatabase();
        int result = 0;
        if (mDb != null) {
            ContentValues cv = EQDatabaseHelper.getEqualizerContentValues(bandsGains, preampGain);
            String whereClause = EQUALIZER_ID + " = " + id;
            // Returns the number of rows changed: 1 for an existing id, 0 for an unknown id or
            // when there is no database.
            result = mDb.update(TABLE_EQUALIZER, cv, whereClause, null);
        }
        return result;
    }

    /**
     * Reopens only when mDb is missing or closed; any failure is swallowed and mDb keeps its
     * previous value.
     */
    private void checkSQLiteDatabase() {
        if (mDb == null || !mDb.isOpen()) {
            try {
                mDb = getWritableDatabase();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Unlike the title delete, this removes any row with the id, built-in presets included.
     */
    public void deleteEqualizerPreset(long id) {
        checkSQLiteDatabase();
        if (mDb != null) {
            String whereClause = EQUALIZER_ID + " = " + id;
            mDb.delete(TABLE_EQUALIZER, whereClause, null);
        }
    }

}
