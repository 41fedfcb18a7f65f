/*
 * Owns the SQLite database media.db as a process-wide singleton. On first open it creates the
 * playlist, track-to-playlist and equalizer tables and seeds them with a Favorites playlist and
 * five equalizer presets. The equalizer methods read, update, insert and delete preset rows by id,
 * with the built-in presets at fixed ids 0 to 4. getPlayListsData walks user playlists, their
 * linked track ids and each track's source column to build a map from title to file paths. One
 * writable handle, mDb, opened in the constructor, is shared by every method, and onCreate
 * repoints it at the handle being created so that seeding works during the first open.
 */
package com.telvitor.core.media.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvitor.core.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "media.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which leaves the existing tables as they
     * are.
     */
    private static final int DATABASE_VERSION = 5;

    public static final String TABLE_TRACKS_PLAYLISTS = "tracks_playlists";
    public static final String EQUALIZER_ID = "id";
    // playlist
    public static final int PLAYLISTS_FAVORITES_RADIO_ID = -2;
    public static final String PLAYLISTS_FAVORITES_RADIO_TITLE = "Favorites";
    public static final String TABLE_PLAYLISTS = "playlists";
    public static final String PLAYLISTS_COL_ID = "id";
    public static final String PLAYLISTS_COL_TITLE = "title";
    public static final String PLAYLISTS_COL_IS_SYSTEM = "is_system";
    /**
     * Compared as text against is_system; SQLite returns the integer 0 as the string "0", so only
     * rows stored with 0 pass the user-playlist filter.
     */
    public static final String IS_NOT_SYSTEM_PLAYLIST = "0";
    public static final String PLAYLISTS_COL_SOURCE = "source";
    public static final String PLAYLISTS_COL_LAST_MODIFIED = "last_mod_date";
    public static final String PLAYLISTS_COL_SOUNDEX = "soundex";
    public static final String TABLE_TRACKS = "tracks";
    public static final String TRACKS_COL_ID = "id";
    public static final String TRACKS_COL_SOURCE = "source";
    public static final String TABLE_EQUALIZER = "equalizer";
    public static final String EQUALIZER_TITLE = "title";
    public static final String EQUALIZER_PREAMP = "preamp";
    public static final String EQUALIZER_BAND_0 = "band0";
    public static final String EQUALIZER_BAND_1 = "band1";
    public static final String EQUALIZER_BAND_2 = "band2";
    public static final String EQUALIZER_BAND_3 = "band3";
    public static final String EQUALIZER_BAND_4 = "band4";
    public static final String TRACKS_PLAYLISTS_COL_ID_TRACK = "id_track";
    public static final String TRACKS_PLAYLISTS_COL_ID_PLAYLIST = "id_playlist";
    /**
     * Ids given to the seeded presets by addDefaultData; deleteEqualizerPreset(String) protects
     * ids 0 to 3 from removal by title.
     */
    public static final int EQUALIZER_FLAT_ID = 0;
    public static final int EQUALIZER_JAZZ_ID = 1;
    public static final int EQUALIZER_ROCK_ID = 2;
    public static final int EQUALIZER_POP_ID = 3;
    public static final int EQUALIZER_CUSTOM_ID = 4;
    /**
     * Column order of every cursor returned by getEqualizerPresets and getEqualizersPreset.
     */
    private static String[] EQUALIZER_COLUMNS = new String[]{EQUALIZER_ID, EQUALIZER_TITLE, EQUALIZER_PREAMP, EQUALIZER_BAND_0, EQUALIZER_BAND_1, EQUALIZER_BAND_2, EQUALIZER_BAND_3, EQUALIZER_BAND_4};
    //equalizer

    private final static String[] COL_DEL_EQ_PRESET = new String[1];
    /**
     * Created lazily by getInstance under the class lock, so all callers share one helper and one
     * open database.
     */
    private static MediaDatabaseHelper sInstance;
    private SQLiteDatabase mDb;
    private Context mContext;

    /**
     * mContext is assigned before getWritableDatabase because opening a new database runs
     * onCreate, and its seeding reads preset titles from mContext's resources.
     */
    public MediaDatabaseHelper(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);

        mContext = context;
        mDb = getWritableDatabase();
    }

    /**
     * Only the first call's context is used; the arguments of later calls are ignored.
     */
    public static synchronized MediaDatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MediaDatabaseHelper(context);
        }
        return sInstance;
    }

    /**
     * Returns the source column for one track id, or null when no row matches, the id read back
     * differs, or the query throws; the cursor is closed on every path.
     */
    private String getPathTrack(int TrackId) {
        String pathTrack = null;

        Cursor cursor = null;
        try {
            cursor = mDb.query(TABLE_TRACKS, new String[]{TRACKS_COL_ID, TRACKS_COL_SOURCE}, TRACKS_COL_ID + " = " + TrackId, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int id = cursor.getInt(cursor.getColumnIndex(TRACKS_COL_ID));

                if (id == TrackId) {
                    pathTrack = cursor.getString(cursor.getColumnIndex(TRACKS_COL_SOURCE));
                }
            }
        } catch (Exception e) {
            return pathTrack;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return pathTrack;
    }

    /**
     * Collects id to title for rows with a positive id and is_system equal to "0", so the
     * Favorites row (id -2, is_system unset) is skipped. Any exception returns the entries
     * gathered so far.
     */
    private Map<Integer, String> getPlaylistIDs() {
        Map<Integer, String> IDs = new HashMap<Integer, String>();

        Cursor cursor = mDb.query(TABLE_PLAYLISTS, new String[]{PLAYLISTS_COL_ID, PLAYLISTS_COL_TITLE, PLAYLISTS_COL_IS_SYSTEM}, null, null, null, null, null);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                int rowCount = cursor.getCount();
                for (int i = 0; i < rowCount; i++) {
                    cursor.moveToPosition(i);
                    int ID = cursor.getInt(cursor.getColumnIndex(PLAYLISTS_COL_ID));
                    String title = cursor.getString(cursor.getColumnIndex(PLAYLISTS_COL_TITLE));
                    String isSystem = cursor.getString(cursor.getColumnIndex(PLAYLISTS_COL_IS_SYSTEM));
                    if (ID > 0 && isSystem != null && isSystem.equals(IS_NOT_SYSTEM_PLAYLIST)) {
                        IDs.put(ID, title);
                    }
                }
            }
        } catch (Exception e) {
            return IDs;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return IDs;
    }

    /**
     * Returns the positive track ids linked to the playlist, in cursor order; repeated links are
     * kept, and an exception returns what was read so far.
     */
    private List<Integer> getTrackIDByPlaylist(int id_playlist) {
        List<Integer> IDs = new ArrayList<Integer>();

        Cursor cursor = mDb.query(TABLE_TRACKS_PLAYLISTS, new String[]{TRACKS_PLAYLISTS_COL_ID_TRACK, TRACKS_PLAYLISTS_COL_ID_PLAYLIST}, TRACKS_PLAYLISTS_COL_ID_PLAYLIST + " = " + id_playlist, null, null, null, null);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                int rowCount = cursor.getCount();
                for (int i = 0; i < rowCount; i++) {
                    cursor.moveToPosition(i);
                    int ID = cursor.getInt(cursor.getColumnIndex(TRACKS_PLAYLISTS_COL_ID_TRACK));
                    if (ID > 0) {
                        IDs.add(ID);
                    }
                }
            }
        } catch (Exception e) {
            return IDs;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return IDs;
    }

    /**
     * Creates the three tables inside one transaction, so a failure part way leaves none of them
     * committed. The playlist and equalizer ids use AUTOINCREMENT, so a row inserted without an id
     * gets a value above the largest one used so far. tracks_playlists has no keys or constraints,
     * so the same track can be linked to a playlist more than once.
     */
    private void createTables() {
        mDb.beginTransaction();
        try {
            if (!mDb.isReadOnly()) {
                // Enable foreign key constraints
                execSQL("PRAGMA foreign_keys = ON;");
            }
            StringBuilder sbPlaylists = new StringBuilder();
            sbPlaylists.append("CREATE TABLE ").append(TABLE_PLAYLISTS).append("(").append(PLAYLISTS_COL_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ").append(PLAYLISTS_COL_TITLE).append(" TEXT,").append(PLAYLISTS_COL_IS_SYSTEM).append(" INTEGER,").append(PLAYLISTS_COL_SOURCE).append(" TEXT,").append(PLAYLISTS_COL_LAST_MODIFIED).append(" BIGINT,").append(PLAYLISTS_COL_SOUNDEX).append(" TEXT").append(")");
            execSQL(sbPlaylists.toString());

            StringBuilder sbTrackPlaylist = new StringBuilder();
            sbTrackPlaylist.append("CREATE TABLE ").append(TABLE_TRACKS_PLAYLISTS).append("(").append(TRACKS_PLAYLISTS_COL_ID_TRACK).append(" BIGINT, ").append(TRACKS_PLAYLISTS_COL_ID_PLAYLIST).append(" BIGINT ").append(")");
            execSQL(sbTrackPlaylist.toString());

            StringBuilder sbEqualizer = new StringBuilder();
            sbEqualizer.append("CREATE TABLE ").append(TABLE_EQUALIZER).append("(").append(EQUALIZER_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ").append(EQUALIZER_TITLE).append(" TEXT, ").append(EQUALIZER_PREAMP).append(" FLOAT, ").append(EQUALIZER_BAND_0).append(" FLOAT, ").append(EQUALIZER_BAND_1).append(" FLOAT, ").append(EQUALIZER_BAND_2).append(" FLOAT, ").append(EQUALIZER_BAND_3).append(" FLOAT, ").append(EQUALIZER_BAND_4).append(" FLOAT ").append(")");
            execSQL(sbEqualizer.toString());

            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    private void execSQL(String sql) {
        mDb.execSQL(sql);
    }

    /**
     * Runs inside the constructor's getWritableDatabase on a fresh file, before the constructor
     * has assigned mDb. The given handle is therefore stored first, because createTables and
     * addDefaultData both work through mDb.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        mDb = db;
        createTables();
        addDefaultData();
    }

    /**
     * Empty, so when the stored version is lower than DATABASE_VERSION the tables and rows stay
     * unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Seeds the Favorites playlist and five presets in one transaction, using explicit ids that
     * match the constants so lookups by EQUALIZER_*_ID find them. Titles come from string
     * resources and so follow the locale active at creation. SQLiteDatabase.insert reports a
     * failure by returning -1 instead of throwing, so a rejected row does not roll back the
     * others.
     */
    private void addDefaultData() {
        try {
            mDb.beginTransaction();
            //insert favorite to playlist table
            ContentValues favoritesValues = new ContentValues();
            // is_system is left NULL for this row.
            favoritesValues.put(PLAYLISTS_COL_ID, PLAYLISTS_FAVORITES_RADIO_ID);
            favoritesValues.put(PLAYLISTS_COL_TITLE, PLAYLISTS_FAVORITES_RADIO_TITLE);
            mDb.insert(TABLE_PLAYLISTS, null, favoritesValues);

            //insert preset flat
            ContentValues flatPreset = new ContentValues();
            flatPreset.put(EQUALIZER_ID, EQUALIZER_FLAT_ID);
            flatPreset.put(EQUALIZER_TITLE, mContext.getResources().getString(R.string.eq_preset_flat));
            flatPreset.put(EQUALIZER_PREAMP, 0.0f);
            flatPreset.put(EQUALIZER_BAND_0, 0.0f);
            flatPreset.put(EQUALIZER_BAND_1, 0.0f);
            flatPreset.put(EQUALIZER_BAND_2, 0.0f);
            flatPreset.put(EQUALIZER_BAND_3, 0.0f);
            flatPreset.put(EQUALIZER_BAND_4, 0.0f);
            mDb.insert(TABLE_EQUALIZER, null, flatPreset);
            //insert preset jazz
            ContentValues jazzPreset = new ContentValues();
            jazzPreset.put(EQUALIZER_ID, EQUALIZER_JAZZ_ID);
            jazzPreset.put(EQUALIZER_TITLE, mContext.getResources().getString(R.string.eq_preset_jazz));
            jazzPreset.put(EQUALIZER_PREAMP, -2.0f);
            jazzPreset.put(EQUALIZER_BAND_0, -0.540f);
            jazzPreset.put(EQUALIZER_BAND_1, -0.580f);
            jazzPreset.put(EQUALIZER_BAND_2, -0.040f);
            jazzPreset.put(EQUALIZER_BAND_3, -0.830f);
            jazzPreset.put(EQUALIZER_BAND_4, -0.910f);
            mDb.insert(TABLE_EQUALIZER, null, jazzPreset);
            //insert preset rock
            ContentValues rockPreset = new ContentValues();
            rockPreset.put(EQUALIZER_ID, EQUALIZER_ROCK_ID);
            rockPreset.put(EQUALIZER_TITLE, mContext.getResources().getString(R.string.eq_preset_rock));
            rockPreset.put(EQUALIZER_PREAMP, -2.0f);
            rockPreset.put(EQUALIZER_BAND_0, -0.200f);
            rockPreset.put(EQUALIZER_BAND_1, -0.125f);
            rockPreset.put(EQUALIZER_BAND_2, 0.167f);
            rockPreset.put(EQUALIZER_BAND_3, 0.000f);
            rockPreset.put(EQUALIZER_BAND_4, 0.200f);
            mDb.insert(TABLE_EQUALIZER, null, rockPreset);
            //insert preset pop
            ContentValues popPreset = new ContentValues();
            popPreset.put(EQUALIZER_ID, EQUALIZER_POP_ID);
            popPreset.put(EQUALIZER_TITLE, mContext.getResources().getString(R.string.eq_preset_pop));
            popPreset.put(EQUALIZER_PREAMP, -2.0f);
            popPreset.put(EQUALIZER_BAND_0, -0.125f);
            popPreset.put(EQUALIZER_BAND_1, -0.625f);
            popPreset.put(EQUALIZER_BAND_2, -0.200f);
            popPreset.put(EQUALIZER_BAND_3, 0.160f);
            popPreset.put(EQUALIZER_BAND_4, 0.160f);
            mDb.insert(TABLE_EQUALIZER, null, popPreset);
            //insert preset custom
            ContentValues customPreset = new ContentValues();
            customPreset.put(EQUALIZER_ID, EQUALIZER_CUSTOM_ID);
            customPreset.put(EQUALIZER_TITLE, mContext.getResources().getString(R.string.eq_preset_custom));
            customPreset.put(EQUALIZER_PREAMP, 0f);
            customPreset.put(EQUALIZER_BAND_0, 0f);
            customPreset.put(EQUALIZER_BAND_1, 0f);
            customPreset.put(EQUALIZER_BAND_2, 0f);
            customPreset.put(EQUALIZER_BAND_3, 0f);
            customPreset.put(EQUALIZER_BAND_4, 0f);
            mDb.insert(TABLE_EQUALIZER, null, customPreset);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    // OPERATE WITH PLAYLISTS DATA
    public Map<String, List<String>> getPlayListsData() {
        // Maps playlist title to track file paths. For each user playlist, every linked track id
        // is resolved through getPathTrack, ids without a path are dropped, and playlists left
        // empty are omitted. Keys are titles, so when two playlists share a title only the one
        // reached last in HashMap order remains. For example, playlist 7 "Road" linked to tracks 3
        // and 8, where only 3 has a source, gives {"Road": [source of 3]}. Each track costs one
        // query.
        Map<String, List<String>> playListsData = new Hashtable<String, List<String>>();

        Map<Integer, String> playlistsIDs = getPlaylistIDs();

        Set<Integer> IDs = playlistsIDs.keySet();
        for (Integer ID : IDs) {
            List<String> tracks = new ArrayList<String>();

            List<Integer> trackIDs = getTrackIDByPlaylist(ID);
            for (Integer id : trackIDs) {
                String pathTrack = getPathTrack(id);
                if (id > -1 && pathTrack != null) {
                    tracks.add(pathTrack);
                }
            }

            if (!tracks.isEmpty()) {
                playListsData.put(playlistsIDs.get(ID), tracks);
            }
        }
        return playListsData;
    }
    //PLAYLISTS//

    /**
     * UPDATE CURRENT EQUALIZER PRESET
     *
     * @return count rows
     */

    public int updateEqualizer(long id, float[] bands, float preamp) {
        // Writes the five bands when bands is non-null, and writes the preamp when it lies inside
        // (-20, 20), to the preset with this id. Returns the number of rows changed, which is 0
        // when no preset has that id.
        ContentValues contentValues = getEqualizerContentValues(bands, preamp);
        String whereClause = EQUALIZER_ID + " = " + id;
        return mDb.update(TABLE_EQUALIZER, contentValues, whereClause, null);
    }

    /**
     * UPDATE BANDS CURRENT EQUALIZER PRESET
     *
     * @return count rows
     */
    public int updateEqualizerPresetBands(long id, float[] bands) {
        // A preamp of -100 falls outside (-20, 20), so getEqualizerContentValues leaves it out and
        // only the five band columns are updated.
        ContentValues contentValues = getEqualizerContentValues(bands, -100);
        String whereClause = EQUALIZER_ID + " = " + id;
        return mDb.update(TABLE_EQUALIZER, contentValues, whereClause, null);
    }

    /**
     * UPDATE PREAMP BANDS CURRENT EQUALIZER PRESET
     *
     * @return count rows
     */
    public int updateEqualizerPresetPreamp(long id, float preamp) {
        // With null bands the values hold only the preamp, or nothing when it is out of range.
        ContentValues contentValues = getEqualizerContentValues(null, preamp);
        // With a preamp of, say, 25 the values are empty, and returning 0 here skips the update
        // call.
        if (contentValues.size() == 0) {
            return 0;
        }
        String whereClause = EQUALIZER_ID + " = " + id;
        return mDb.update(TABLE_EQUALIZER, contentValues, whereClause, null);
    }

    /**
     * GET VALUES FOR UPDATE
     *
     * @param preamp preamp float, ignored outside (-20, 20)
     * @param bunds  bunds float[] array
     * @return content values equalizer
     */
    private ContentValues getEqualizerContentValues(float[] bunds, float preamp) {
        // When bunds is non-null it must hold at least five values; only indices 0 to 4 are read,
        // and a shorter array throws ArrayIndexOutOfBoundsException.
        ContentValues contentValues = new ContentValues();
        if (bunds != null) {
            contentValues.put(EQUALIZER_BAND_0, bunds[0]);
            contentValues.put(EQUALIZER_BAND_1, bunds[1]);
            contentValues.put(EQUALIZER_BAND_2, bunds[2]);
            contentValues.put(EQUALIZER_BAND_3, bunds[3]);
            contentValues.put(EQUALIZER_BAND_4, bunds[4]);
        }
        // Both limits are excluded: -2 is stored, while 20 or -100 leave the preamp column
        // untouched.
        if (preamp > -20F && preamp < 20F) {
            contentValues.put(EQUALIZER_PREAMP, preamp);
        }
        return contentValues;
    }

    /**
     * Returns an open cursor over every preset row, which the caller must close.
     */
    public Cursor getEqualizerPresets() {
        return mDb.query(TABLE_EQUALIZER, EQUALIZER_COLUMNS, null, null, null, null, null);
    }

    /**
     * Same columns as getEqualizerPresets but limited to one id; an unknown id gives an empty
     * cursor that still needs closing.
     */
    public Cursor getEqualizersPreset(long id) {
        String selection = EQUALIZER_ID + " = " + id;
        return mDb.query(TABLE_EQUALIZER, EQUALIZER_COLUMNS, selection, null, null, null, null);
    }

    /**
     * Removes the row with this id, built-in presets included; nothing happens when no row
     * matches.
     */
    public void deleteEqualizerPreset(long id) {
        String selection = EQUALIZER_ID + " = " + id;
        mDb.delete(TABLE_EQUALIZER, selection, null);
    }

    public void deleteEqualizerPreset(String title) {
        COL_DEL_EQ_PRESET[0] = title;
        // Title matching uses LIKE, so % and _ in the title act as wildcards and ASCII letters
        // compare without case. The flat, jazz, rock and pop rows are kept whatever their title.
        mDb.delete(TABLE_EQUALIZER, EQUALIZER_ID + " <> " + EQUALIZER_JAZZ_ID + " AND " + EQUALIZER_ID + " <> " + EQUALIZER_ROCK_ID + " AND " + EQUALIZER_ID + " <> " + EQUALIZER_POP_ID + " AND " + EQUALIZER_ID + " <> " + EQUALIZER_FLAT_ID + " AND " + EQUALIZER_TITLE + " LIKE ?", COL_DEL_EQ_PRESET);
    }

    /**
     * First deletes any unprotected row with a matching title, so saving twice under one name
     * leaves a single row. No id is given, so AUTOINCREMENT assigns the next one, for example 5 on
     * a freshly seeded database. Returns that row id, or -1 if the insert fails, and bands needs
     * at least five entries.
     */
    public long insertEqualizerPreset(String title, float[] bands, float preamp) {
        deleteEqualizerPreset(title);
        ContentValues tmp = new ContentValues();
        tmp.put(EQUALIZER_TITLE, title);
        // Unlike the update methods, this stores the preamp without the (-20, 20) range check.
        tmp.put(EQUALIZER_PREAMP, preamp);
        tmp.put(EQUALIZER_BAND_0, bands[0]);
        tmp.put(EQUALIZER_BAND_1, bands[1]);
        tmp.put(EQUALIZER_BAND_2, bands[2]);
        tmp.put(EQUALIZER_BAND_3, bands[3]);
        tmp.put(EQUALIZER_BAND_4, bands[4]);
        return mDb.insert(TABLE_EQUALIZER, null, tmp);
    }
}
