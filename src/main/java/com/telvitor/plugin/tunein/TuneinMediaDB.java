/*
 * Keeps the plugin's radio catalogue, partly in memory and partly in SQLite. Browsing fetches a
 * remote OPML listing through browseApi, upserts each audio entry into the stations table with
 * saveTrack, and keeps folders only in the in-memory mFolders map under random ids from
 * genFolderId. Favorites, recents, records, the on-the-go list and cached streams are SQLite
 * tables keyed by local station or record ids. Every change to favorites, recents or records posts
 * two events: a category update and a playlist item update whose index matches the fixed playlist
 * numbering. getTrack resolves an id to either a record or a station by a numeric threshold.
 */
package com.telvitor.plugin.tunein;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.telvitor.core.R;
import com.telvitor.core.player.App;
import com.telvitor.core.receiver.EventBusManager;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Folder;
import com.telvitor.db.models.Track;
import com.telvitor.media.MediaStream;
import com.telvitor.plugin.tunein.api.TuneinAPI;
import com.telvitor.plugin.tunein.api.model.Element;
import com.telvitor.plugin.tunein.api.model.SearchResult;
import com.telvitor.plugin.tunein.impl.FolderImpl;
import com.telvitor.plugin.tunein.impl.PlaylistImpl;
import com.telvitor.plugin.tunein.impl.RecordTrack;
import com.telvitor.plugin.tunein.impl.SearchResultImpl;
import com.telvitor.plugin.tunein.impl.StationTrack;
import com.telvitor.plugin.tunein.impl.Utils;
import com.telvitor.plugin.tunein.radio.Stream;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A lazily created shared instance, reached through getInstance, owns the folder tree, the four
 * playlists and the SQLite helper.
 */
public class TuneinMediaDB {

    /**
     * The root folder always has this id and is marked loaded in the constructor, so it is never
     * fetched.
     */
    public static final int ROOT_FOLDER_ID = 0;
    private static final String TAG = TuneinMediaDB.class.getSimpleName();
    /**
     * The order here fixes the COL_STATION_* indices below; the last column turns the stored
     * timestamp into local time for display.
     */
    private static final String[] STATIONS_COLUMNS = new String[]{
            "_id",
            "tunein_id",
            "text",
            "subtext",
            "image",
            "url",
            "datetime(timestamp, 'localtime')"
    };
    /**
     * The order here fixes the COL_RECORD_* indices below, so adding or moving a column means
     * renumbering them.
     */
    private static final String[] RECORDS_COLUMNS = new String[]{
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
    /**
     * Cursor indices into STATIONS_COLUMNS; getFavorite and getRecent select their columns in the
     * same order so createTrack can read their rows too.
     */
    private static final int COL_STATION_ID = 0;
    private static final int COL_STATION_ORIGIN_ID = 1;
    private static final int COL_STATION_TEXT = 2;
    private static final int COL_STATION_SUBTEXT = 3;
    private static final int COL_STATION_IMAGE = 4;
    private static final int COL_STATION_URL = 5;
    private static final int COL_STATION_TIMESTAMP = 6;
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
    /**
     * An SQLite date modifier joined into "datetime('now', '-7 days')", so only streams saved
     * within the last seven days count as current.
     */
    private static final String STREAMS_ACTUAL_TIMEOUT = "7 days";
    private static TuneinMediaDB sTuneinMediaDB;
    /**
     * The source of folder and search-result ids; each call returns a value in 0 to
     * Integer.MAX_VALUE - 1.
     */
    Random mRand = new Random();
    /**
     * Every folder known to this instance, keyed by id; nothing here is persisted, so folder ids
     * are valid only for this instance's lifetime.
     */
    private HashMap<Integer, FolderImpl> mFolders = new HashMap<>();
    private TuneinAPI mTuneinAPI;
    private TuneinSQLite mTuneinSQLite;
    private PlaylistImpl[] mPlaylists;
    private int[] mPlaylistIds;
    private FolderImpl mLocalFolder;
    private FolderImpl mLocalFMFolder;
    private FolderImpl mLocalAMFolder;
    /**
     * Ids of the seven top-level category folders, in the order they appear under the root.
     */
    private int[] mCategoryFoldersId;

    /**
     * Builds the fixed top of the tree: the loaded root plus seven category folders, each with a
     * remote browse path and the root as parent. The API locale comes from the device default,
     * e.g. "en_US".
     */
    public TuneinMediaDB() {
        mTuneinAPI = new TuneinAPI();
        mTuneinAPI.setLocale(Locale.getDefault().toString());

        FolderImpl folder;

        List<Integer> list = new ArrayList<Integer>(0);

        folder = new FolderImpl(ROOT_FOLDER_ID);
        folder.loaded = true;
        mFolders.put(folder.getID(), folder);

        folder = new FolderImpl(genFolderId());
        folder.setTitle(TuneinUtils.getString(R.string.tunein_stations_local));
        folder.setPath("http://opml.radiotime.com/Browse.ashx?c=local");
        folder.setParentId(ROOT_FOLDER_ID);
        // Kept separately so browse can recognise the local folder and pick out its AM and FM
        // groups.
        mLocalFolder = folder;
        mFolders.put(mLocalFolder.getID(), mLocalFolder);
        list.add(mLocalFolder.getID());

        folder = new FolderImpl(genFolderId());
        folder.setTitle(TuneinUtils.getString(R.string.tunein_stations_trending));
        folder.setPath("http://opml.radiotime.com/Browse.ashx?c=trending");
        folder.setParentId(ROOT_FOLDER_ID);
        mFolders.put(folder.getID(), folder);
        list.add(folder.getID());

        folder = new FolderImpl(genFolderId());
        folder.setTitle(TuneinUtils.getString(R.string.tunein_stations_music));
        folder.setPath("http://opml.radiotime.com/Browse.ashx?c=music");
        folder.setParentId(ROOT_FOLDER_ID);
        mFolders.put(folder.getID(), folder);
        list.add(folder.getID());

        folder = new FolderImpl(genFolderId());
        folder.setTitle(TuneinUtils.getString(R.string.tunein_stations_sports));
        folder.setPath("http://opml.radiotime.com/Browse.ashx?c=sports");
        folder.setParentId(ROOT_FOLDER_ID);
        mFolders.put(folder.getID(), folder);
        list.add(folder.getID());

        folder = new FolderImpl(genFolderId());
        folder.setTitle(TuneinUtils.getString(R.string.tunein_stations_news));
        folder.setPath("http://opml.radiotime.com/Browse.ashx?id=c57922");
        folder.setParentId(ROOT_FOLDER_ID);
        mFolders.put(folder.getID(), folder);
        list.add(folder.getID());

        folder = new FolderImpl(genFolderId());
        folder.setTitle(TuneinUtils.getString(R.string.tunein_stations_by_location));
        folder.setPath("http://opml.radiotime.com/Browse.ashx?id=r0");
        folder.setParentId(ROOT_FOLDER_ID);
        mFolders.put(folder.getID(), folder);
        list.add(folder.getID());

        folder = new FolderImpl(genFolderId());
        folder.setTitle(TuneinUtils.getString(R.string.tunein_stations_by_language));
        folder.setPath("http://opml.radiotime.com/Browse.ashx?c=lang");
        folder.setParentId(ROOT_FOLDER_ID);
        mFolders.put(folder.getID(), folder);
        list.add(folder.getID());

        // The list order decides the order of categories under the root: local first, by language
        // last.
        mCategoryFoldersId = Utils.toIntArray(list);
        mFolders.get(ROOT_FOLDER_ID).setFolderIds(mCategoryFoldersId);

        // playlists: 0 - on the go, 1 - favorites, 2 - recents, 3 - records
        mPlaylistIds = new int[]{0, 1, 2, 3};
        // Indexed directly by playlist id in getPlaylist, so this array and mPlaylistIds must stay
        // the same length and order.
        mPlaylists = new PlaylistImpl[]{
                new PlaylistImpl(0),
                new PlaylistImpl(1),
                new PlaylistImpl(2),
                new PlaylistImpl(3)};
    }

    /**
     * Fetches a listing only after a network check; with no network, or on an IOException, the
     * caller gets a MediaDBException carrying a localized message rather than the raw error.
     */
    private List<Element> browseApi(String url) throws MediaDBException {
        if (isNetworkConnected()) {
            try {
                return mTuneinAPI.browse(url);
            } catch (IOException e) {
                e.printStackTrace();
                TuneinLogger.e(TAG, "Unable to browse URL " + url + " (" + e.getMessage() + ")");
                throw new MediaDBException(TuneinUtils.getString(R.string.tunein_error_browsing_selection));
            }
        } else {
            throw new MediaDBException(TuneinUtils.getString(R.string.tunein_error_no_network_connection_available));
        }
    }

    /**
     * Maps a row selected with RECORDS_COLUMNS; the description becomes the record's local
     * timestamp.
     */
    private RecordTrack createRecordTrack(Cursor cursor) throws MediaDBException {
        RecordTrack track = new RecordTrack(cursor.getInt(COL_RECORD_ID));
        track.setFileId(cursor.getString(COL_RECORD_FILE_ID));
        track.setTitle(cursor.getString(COL_RECORD_TEXT));
        track.setDescription(cursor.getString(COL_RECORD_TIMESTAMP));
        track.setMimeType(MediaStream.getMimeTypeByString(cursor.getString(COL_RECORD_MIMETYPE)));
        track.setBitrate(cursor.getInt(COL_RECORD_BITRATE));
        track.setSize(cursor.getInt(COL_RECORD_SIZE));
        track.setDuration(cursor.getInt(COL_RECORD_DURATION));
        track.setCoverUrl(cursor.getString(COL_RECORD_IMAGE));
        return track;
    }

    /**
     * Maps a row laid out like STATIONS_COLUMNS into a playable station; the description is the
     * subtext, which getFavorite and getRecent then overwrite.
     */
    private StationTrack createTrack(Cursor cursor) throws MediaDBException {
        StationTrack track = new StationTrack(cursor.getInt(COL_STATION_ID));
        track.setTitle(cursor.getString(COL_STATION_TEXT));
        track.setDescription(cursor.getString(COL_STATION_SUBTEXT));
        track.setCoverUrl(cursor.getString(COL_STATION_IMAGE));
        track.setURL(cursor.getString(COL_STATION_URL));
        return track;
    }

    // keeps at most 500 recents, dropping the oldest ones
    private int deleteExcessRecents() {
        // For example, with 503 rows excessCount is 3 and the three rows with the oldest
        // timestamps are removed; at 500 or fewer nothing is deleted and 0 is returned.
        int excessCount = getRecentsCount() - 500;
        if (excessCount > 0) {
            SQLiteDatabase db = getTuneinSQLite().getReadableDatabase();
            return db.delete("recents", "_id IN (SELECT _id FROM recents ORDER BY timestamp ASC LIMIT ?)",
                    new String[]{Integer.toString(excessCount)});
        }
        return 0;
    }

    /**
     * Removes and returns the first element whose key matches, or null if none does. It returns
     * straight after the removal, so the loop never goes on over the changed list. Because the
     * section leaves the list, browse's final loop will not see it again.
     */
    private Element getElementByType(List<Element> list, String type) {
        for (Element el : list) {
            if (TextUtils.equals(el.key, type)) {
                list.remove(el);
                return el;
            }
        }
        return null;
    }

    /**
     * Builds the instance on first use, and again after close has cleared it.
     */
    public static TuneinMediaDB getInstance() {
        if (sTuneinMediaDB == null) {
            sTuneinMediaDB = new TuneinMediaDB();
        }

        return sTuneinMediaDB;
    }

    private int[] getStations(String name) {
        return getStations(name, false);
    }

    /**
     * Returns the _id column of the named table sorted by timestamp, ascending when order is true
     * (oldest first) and descending otherwise; an empty table gives an empty array, not null.
     */
    private int[] getStations(String name, boolean order) {
        List<Integer> list = new ArrayList<>();
        String sort = (order ? " ASC" : " DESC");
        Cursor cursor = getTuneinSQLite().getReadableDatabase().query(name, new String[]{"_id"}, "", null, null, null,
                "timestamp" + sort);
        while (cursor.moveToNext()) {
            list.add(cursor.getInt(0));
        }
        cursor.close();
        return list.size() > 0 ? Utils.toIntArray(list) : new int[0];
    }

    /**
     * Maps a remote station number to the local stations._id, or -1 when the station has not been
     * saved yet.
     */
    private int getTrackIdByTuneinId(int tuneinId) {
        SQLiteDatabase db = getTuneinSQLite().getReadableDatabase();
        Cursor cur = db.query("stations", new String[]{"_id"}, "tunein_id=?", new String[]{Integer.toString(tuneinId)}, null, null, null);

        int id = -1;
        if (cur.moveToFirst()) {
            id = cur.getInt(0);
        }
        cur.close();

        return id;
    }

    /**
     * The helper is created on first use with the application context, so no database work happens
     * until a query needs it.
     */
    private TuneinSQLite getTuneinSQLite() {
        if (mTuneinSQLite == null) {
            mTuneinSQLite = new TuneinSQLite(App.get());
        }

        return mTuneinSQLite;
    }

    /**
     * browse assigns mLocalAMFolder and mLocalFMFolder when it processes the local folder, so
     * loading that folder first gives them a chance to be set. A failed load is only printed. Any
     * folder still unset afterwards is replaced by an empty folder marked loaded, so the AM and FM
     * getters never return null.
     */
    private void initLocalAMFMFolders() {
        if (!mLocalFolder.loaded) {
            try {
                mLocalFolder.load();
            } catch (MediaDBException e) {
                e.printStackTrace();
            }
        }

        if (mLocalFMFolder == null) {
            mLocalFMFolder = new FolderImpl(genFolderId());
            mLocalFMFolder.loaded = true;
        }

        if (mLocalAMFolder == null) {
            mLocalAMFolder = new FolderImpl(genFolderId());
            mLocalAMFolder.loaded = true;
        }
    }

    /**
     * Counts any active network as connected; no reachability check is made.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null;
    }

    /**
     * The index picks the playlist that changed: 1 favorites, 2 recents, 3 records.
     */
    private void notifyCategoryItemUpdated(IMediaDB.CATEGORY_TYPE type, int index) {
        EventBusManager.postMessageByBus(new EventBusManager.MediaDBEvent(EventBusManager.MediaDBEvent.EventType.CATEGORY_ITEM_UPDATED,
                type, index));
    }

    private void notifyCategoryUpdated(IMediaDB.CATEGORY_TYPE type) {
        EventBusManager.MediaDBEvent event = new EventBusManager.MediaDBEvent(EventBusManager.MediaDBEvent.EventType.CATEGORY_UPDATED);
        event.categoryType = type;
        EventBusManager.postMessageByBus(event);
    }

    private int saveFolder(Element el) {
        return saveFolder(el, -1);
    }

    /**
     * Creates an in-memory folder from a link element with a fresh random id and registers it in
     * mFolders. The folder is not marked loaded, so its contents come from its path later. The
     * one-argument overload passes -1 as the parent.
     */
    private int saveFolder(Element el, int parentId) {
        int id = genFolderId();
        FolderImpl folder = new FolderImpl(id);
        folder.setPath(el.url);
        folder.setTitle(el.text);
        folder.setParentId(parentId);

        mFolders.put(id, folder);

        return id;
    }

    /**
     * Upserts a station by its remote number, found by dropping the first character of guide_id:
     * "s123" gives 123. An existing row is updated in place, so browsing the same station again
     * keeps its local id and any favorites or recents that refer to it. Returns the local _id.
     */
    private int saveTrack(Element el) {
        SQLiteDatabase db = getTuneinSQLite().getWritableDatabase();

        int tuneinId = Integer.parseInt(el.guide_id.substring(1));

        ContentValues cv = new ContentValues();
        cv.put("tunein_id", tuneinId);
        cv.put("text", el.text);
        cv.put("subtext", el.subtext);
        cv.put("image", el.image);
        cv.put("url", el.url);

        int id = getTrackIdByTuneinId(tuneinId);
        if (id == -1) {
            id = (int) db.insert("stations", null, cv);
        } else {
            db.update("stations", cv, "_id=?", new String[]{Integer.toString(id)});
        }

        return id;
    }

    /**
     * Works like browseApi, except that an IOException is reported with the search error message.
     */
    private List<SearchResult> searchApi(String query) throws MediaDBException {
        if (isNetworkConnected()) {
            try {
                return mTuneinAPI.search(query);
            } catch (IOException e) {
                e.printStackTrace();
                TuneinLogger.e(TAG, "Unable to search for " + query + " (" + e.getMessage() + ")");
                throw new MediaDBException(TuneinUtils.getString(R.string.tunein_error_searching_for_query));
            }
        } else {
            throw new MediaDBException(TuneinUtils.getString(R.string.tunein_error_no_network_connection_available));
        }
    }

    /**
     * Resolves the id through getTrack first, so an unknown id is printed and ignored and nothing
     * is inserted. Only the station id is written to favorites.
     */
    public void addFavorite(int trackId) {
        Track track = null;
        try {
            track = getTrack(trackId);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
        if (track != null) {
            SQLiteDatabase db = getTuneinSQLite().getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("_id", track.getID());
            db.insert("favorites", null, cv);

            notifyCategoryUpdated(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FAVORITES);
            notifyCategoryItemUpdated(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, 1);
        }
    }

    /**
     * After the insert and the events, the table is trimmed, so it can briefly hold 501 rows
     * before the oldest is removed.
     */
    public void addRecent(int trackId) {
        Track track = null;
        try {
            track = getTrack(trackId);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
        if (track != null) {
            SQLiteDatabase db = getTuneinSQLite().getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("_id", track.getID());
            db.insert("recents", null, cv);

            notifyCategoryUpdated(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECENTS);
            notifyCategoryItemUpdated(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, 2);

            deleteExcessRecents();
        }
    }

    /**
     * At 2000 or more existing rows the call only logs and returns: nothing is inserted and no
     * events are posted.
     */
    public void addRecord(String fileId, int stationId, String title, String mime, int bitrate, long size, long duration, String image) {
        SQLiteDatabase db = getTuneinSQLite().getWritableDatabase();
        int count = getRecordsCount();
        if (count >= 2000) {
            TuneinLogger.e(TAG, "Limit of 2000 records reached. No more records can be saved.");
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("file_id", fileId);
        cv.put("station_id", stationId);
        cv.put("text", title);
        cv.put("mime_type", mime);
        cv.put("bitrate", bitrate);
        cv.put("size", size);
        cv.put("duration", duration);
        cv.put("image", image);
        db.insert("records", null, cv);

        notifyCategoryUpdated(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECORDS);
        notifyCategoryItemUpdated(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, 3);
    }

    /**
     * Caches one resolved stream of a station; getStreams and getActualStreamsCount read these
     * rows back by station_id.
     */
    public void addStream(int id, Stream stream) {
        SQLiteDatabase db = getTuneinSQLite().getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("station_id", id);
        cv.put("text", stream.name);
        cv.put("server_type", stream.serverType);
        cv.put("server_sub_type", stream.serverSubType);
        cv.put("url", stream.url.toString());
        cv.put("mime_type", stream.contentType);
        cv.put("bitrate", stream.bitrate);
        db.insert("streams", null, cv);
    }

    /**
     * Turns one remote listing into track and folder ids. Named sections are taken out of the list
     * in a fixed order (featured, stations, music, shows, explore, related), and then whatever is
     * left is processed. Audio entries are saved as stations, link entries become child folders of
     * this folder, and a "nextStations" link becomes morePath for paging. If several such links
     * appear, the last one processed wins.
     */
    public TuneinDBResult browse(FolderImpl folder) throws MediaDBException {
        List<Element> list = browseApi(folder.getPath());
        TuneinDBResult dbResult = new TuneinDBResult();

        List<Integer> tracks = new ArrayList<>();
        List<Integer> folders = new ArrayList<>();

        Element el;

        // featured items are stations too
        el = getElementByType(list, "featured");
        if (el != null && el.children != null && el.children.size() > 0) {
            for (Element e : el.children) {
                if (TextUtils.equals(e.type, "audio")) {
                    tracks.add(saveTrack(e));
                }
            }
        }

        // Inside the stations section, a "nextStations" link sets the path that getMoreTracks
        // follows for the next page.
        el = getElementByType(list, "stations");
        if (el != null && el.children != null && el.children.size() > 0) {
            for (Element e : el.children) {
                if (TextUtils.equals(e.type, "audio")) {
                    tracks.add(saveTrack(e));
                } else if (TextUtils.equals(e.type, "link") && TextUtils.equals(e.key, "nextStations")) {
                    dbResult.morePath = e.url;
                }
            }
        }

        el = getElementByType(list, "music");
        if (el != null && el.children != null && el.children.size() > 0) {
            for (Element e : el.children) {
                if (TextUtils.equals(e.type, "audio")) {
                    tracks.add(saveTrack(e));
                    continue;
                }
            }
        }

        // "shows" are taken out of the list but not processed
        getElementByType(list, "shows");

        // An explore section that has its own url becomes a single folder; otherwise each of its
        // link children becomes a folder.
        el = getElementByType(list, "explore");
        if (el != null) {
            if (el.url != null) {
                folders.add(saveFolder(el, folder.getID()));
            } else {
                for (Element e : el.children) {
                    if (TextUtils.equals(e.type, "link")) {
                        folders.add(saveFolder(e, folder.getID()));
                    }
                }
            }
        }

        // The related folder gets its link children as subfolders here, so it is marked loaded and
        // is not fetched when opened.
        el = getElementByType(list, "related");
        if (el != null) {
            int id = saveFolder(el, folder.getID());
            folders.add(id);
            FolderImpl f = (FolderImpl) getFolder(id);
            f.loaded = true;
            if (el.children != null) {
                List<Integer> l = new ArrayList<>();
                for (Element e : el.children) {
                    if (TextUtils.equals(e.element, "outline") && TextUtils.equals(e.type, "link")) {
                        l.add(saveFolder(e, f.getID()));
                    }
                }
                f.setFolderIds(Utils.toIntArray(l));
            }
        }


        // Handles the entries left after the named sections are removed; only "outline" elements
        // are used.
        for (Element e : list) {
            if (TextUtils.equals(e.element, "outline")) {
                if (TextUtils.equals(e.type, "link")) {
                    if (TextUtils.equals(e.key, "nextStations")) {
                        dbResult.morePath = e.url;
                    } else {
                        folders.add(saveFolder(e, folder.getID()));
                    }
                } else if (TextUtils.equals(e.type, "audio")) {
                    tracks.add(saveTrack(e));
                } else if (e.type == null) {
                    int id = saveFolder(e, folder.getID());
                    folders.add(id);
                    FolderImpl f = (FolderImpl) getFolder(id);
                    f.loaded = true;
                    // Only groups under the local folder titled exactly "AM" or "FM" become the
                    // folders returned by getAMFolder and getFMFolder.
                    if (folder == mLocalFolder) {
                        if (TextUtils.equals(e.text, "AM")) {
                            mLocalAMFolder = f;
                        } else if (TextUtils.equals(e.text, "FM")) {
                            mLocalFMFolder = f;
                        }
                    }

                    if (e.children != null) {
                        List<Integer> l = new ArrayList<>();
                        List<Integer> fl = new ArrayList<>();
                        for (Element e1 : e.children) {
                            if (TextUtils.equals(e1.type, "audio")) {
                                l.add(saveTrack(e1));
                            } else if (TextUtils.equals(e1.type, "link")) {
                                fl.add(saveFolder(e1, f.getID()));
                            }
                        }

                        if (l.size() > 0) {
                            f.setTrackIds(Utils.toIntArray(l));
                        }
                        if (fl.size() > 0) {
                            f.setFolderIds(Utils.toIntArray(fl));
                        }
                    }
                }
            }
        }
        // Each result array is set only when non-empty; otherwise it keeps the default of
        // TuneinDBResult.
        if (tracks.size() > 0) {
            dbResult.trackIds = Utils.toIntArray(tracks);
        }
        if (folders.size() > 0) {
            dbResult.folderIds = Utils.toIntArray(folders);
        }

        return dbResult;
    }

    /**
     * Clears the shared reference, so the next getInstance builds a new instance with new random
     * folder ids.
     */
    public void close() {
        sTuneinMediaDB = null;
        mTuneinAPI = null;
    }

    /**
     * Returns true and posts events only when a favorites row was actually removed.
     */
    public boolean deleteFavorite(int stationId) {
        SQLiteDatabase db = getTuneinSQLite().getReadableDatabase();

        int c = db.delete("favorites", "_id=?", new String[]{Integer.toString(stationId)});
        if (c > 0) {
            notifyCategoryUpdated(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FAVORITES);
            notifyCategoryItemUpdated(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, 1);
            return true;
        }

        return false;

    }

    /**
     * Same pattern as deleteFavorite for the records table, with playlist index 3.
     */
    public boolean deleteRecord(int id) {
        SQLiteDatabase db = getTuneinSQLite().getReadableDatabase();

        int c = db.delete("records", "_id=?", new String[]{Integer.toString(id)});
        if (c > 0) {
            notifyCategoryUpdated(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECORDS);
            notifyCategoryItemUpdated(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, 3);
            return true;
        }

        return false;
    }

    /**
     * Removes every cached stream of the station and returns how many rows went.
     */
    public int deleteStreams(int stationId) {
        SQLiteDatabase db = getTuneinSQLite().getReadableDatabase();
        return db.delete("streams", "station_id=?", new String[]{Integer.toString(stationId)});
    }

    public int genFolderId() {
        return mRand.nextInt(Integer.MAX_VALUE);
    }

    /**
     * Requires nothing beforehand: initLocalAMFMFolders either finds the folder through the local
     * listing or creates an empty one.
     */
    public FolderImpl getAMFolder() {
        initLocalAMFMFolders();
        return mLocalAMFolder;
    }

    /**
     * count(*) always yields one row, so reading column 0 after moveToFirst is valid; for example,
     * a stream saved eight days ago is not counted.
     */
    public int getActualStreamsCount(int stationId) {
        SQLiteDatabase db = getTuneinSQLite().getReadableDatabase();
        Cursor cur = db.rawQuery("select count(*) from streams WHERE station_id=? AND timestamp > datetime('now', '-" + STREAMS_ACTUAL_TIMEOUT + "')", new String[]{Integer.toString(stationId)});
        cur.moveToFirst();
        int c = cur.getInt(0);
        cur.close();

        return c;
    }

    public int[] getCategoryFolders() {
        return mCategoryFoldersId;
    }

    public FolderImpl getFMFolder() {
        initLocalAMFMFolders();
        return mLocalFMFolder;
    }

    /**
     * The argument is matched against favorites._id, which is the station id. The columns follow
     * STATIONS_COLUMNS order, so createTrack reads them, and the last column is when the favorite
     * was added, appended to a localized prefix as the description. Returns null when the station
     * is not a favorite.
     */
    public Track getFavorite(int pos) throws MediaDBException {
        SQLiteDatabase db = getTuneinSQLite().getReadableDatabase();

        StationTrack track = null;

        StringBuilder sb = new StringBuilder("SELECT s._id, ");
        sb.append("s.tunein_id, ");
        sb.append("s.text, ");
        sb.append("s.subtext, ");
        sb.append("s.image, ");
        sb.append("s.url, ");
        sb.append("datetime(f.timestamp, 'localtime') ");
        sb.append("FROM favorites AS f ");
        sb.append("INNER JOIN stations AS s ON f._id=s._id ");
        sb.append("WHERE f._id=?");

        Cursor cur = db.rawQuery(sb.toString(), new String[]{String.valueOf(pos)});
        if (cur.moveToFirst()) {
            track = createTrack(cur);
            track.setDescription(App.get().getResources().getString(R.string.tunein_favorites_added_on) + cur.getString(COL_STATION_TIMESTAMP));

        }
        cur.close();

        return track;
    }

    /**
     * Favorites come oldest first, unlike recents, records and on-the-go, which come newest first.
     */
    public int[] getFavorites() {
        return getStations("favorites", true);
    }

    public Folder getFolder(int id) {
        return mFolders.get(id);
    }

    /**
     * Fetches one further page from a morePath and returns its stations along with the next page's
     * path, if any. It reads a flat list with no named sections or folders.
     */
    public TuneinDBResult getMoreTracks(String indexPath) throws MediaDBException {
        List<Element> list = browseApi(indexPath);
        TuneinDBResult dbResult = new TuneinDBResult();
        List<Integer> tracks = new ArrayList<>();

        for (Element e : list) {
            if (TextUtils.equals(e.type, "audio")) {
                tracks.add(saveTrack(e));
            } else if (TextUtils.equals(e.type, "link") && TextUtils.equals(e.key, "nextStations")) {
                dbResult.morePath = e.url;
            }
        }
        if (tracks.size() > 0) {
            dbResult.trackIds = Utils.toIntArray(tracks);
        }

        return dbResult;
    }

    public int[] getOnTheGo() {
        return getStations("onthego");
    }

    /**
     * id must be 0 to 3, the indices of mPlaylists; anything else throws
     * ArrayIndexOutOfBoundsException.
     */
    public PlaylistImpl getPlaylist(int id) {
        return mPlaylists[id];
    }

    public int[] getPlaylists() {
        return mPlaylistIds;
    }

    /**
     * Same join as getFavorite but against recents, so the description shows when the station was
     * last listened to.
     */
    public Track getRecent(int pos) throws MediaDBException {
        SQLiteDatabase db = getTuneinSQLite().getReadableDatabase();

        StationTrack track = null;

        StringBuilder sb = new StringBuilder("SELECT s._id, ");
        sb.append("s.tunein_id, ");
        sb.append("s.text, ");
        sb.append("s.subtext, ");
        sb.append("s.image, ");
        sb.append("s.url, ");
        sb.append("datetime(r.timestamp, 'localtime') ");
        sb.append("FROM recents AS r ");
        sb.append("INNER JOIN stations AS s ON r._id=s._id ");
        sb.append("WHERE r._id=?");

        Cursor cur = db.rawQuery(sb.toString(), new String[]{String.valueOf(pos)});
        if (cur.moveToFirst()) {
            track = createTrack(cur);
            track.setDescription(TuneinUtils.getString(R.string.tunein_recents_last_listened) + cur.getString(COL_STATION_TIMESTAMP));
        }
        cur.close();

        return track;
    }

    public int[] getRecents() {
        return getStations("recents");
    }

    public int getRecentsCount() {
        SQLiteDatabase db = getTuneinSQLite().getReadableDatabase();
        Cursor cur = db.rawQuery("select count(*) from recents", null);
        cur.moveToFirst();
        int c = cur.getInt(0);
        cur.close();

        return c;
    }

    /**
     * Returns null instead of throwing when no record has this id; getTrack turns that into an
     * exception.
     */
    public Track getRecord(int songId) throws MediaDBException {
        SQLiteDatabase db = getTuneinSQLite().getReadableDatabase();
        Cursor cur = db.query("records", RECORDS_COLUMNS, "_id=?", new String[]{Integer.toString(songId)}, null, null, null);
        Track track = null;

        if (cur.moveToFirst()) {
            track = createRecordTrack(cur);
        }
        cur.close();

        return track;
    }

    public int[] getRecords() {
        return getStations("records");
    }

    public int getRecordsCount() {
        SQLiteDatabase db = getTuneinSQLite().getReadableDatabase();
        Cursor cur = db.rawQuery("select count(*) from records", null);
        cur.moveToFirst();
        int c = cur.getInt(0);
        cur.close();

        return c;
    }

    /**
     * src names the table to read; it must have every column in STATIONS_COLUMNS.
     */
    public Track getStation(String src, int stationId) throws MediaDBException {
        SQLiteDatabase db = getTuneinSQLite().getReadableDatabase();
        Cursor cur = db.query(src, STATIONS_COLUMNS, "_id=?", new String[]{Integer.toString(stationId)}, null, null, null);
        Track track = null;

        if (cur.moveToFirst()) {
            track = createTrack(cur);
        }
        cur.close();

        return track;
    }

    /**
     * With actual set, only streams from the last seven days are returned; otherwise every cached
     * stream of the station is. A stored URL that does not parse is printed, and the stream is
     * still added without a parsed URL.
     */
    public List<Stream> getStreams(int songId, boolean actual) {
        List<Stream> list = new ArrayList<>();

        SQLiteDatabase db = getTuneinSQLite().getReadableDatabase();
        String q = "";
        if (actual) {
            q = " AND timestamp > datetime('now', '-" + STREAMS_ACTUAL_TIMEOUT + "')";
        }
        Cursor cur = db.query("streams"
                , new String[]{"text", "server_type", "server_sub_type", "url", "mime_type", "bitrate", "timestamp", "datetime('now', '-" + STREAMS_ACTUAL_TIMEOUT + "')"}
                , "station_id=?" + q, new String[]{Integer.toString(songId)}, null, null, null);
        while (cur.moveToNext()) {
            Stream stream = new Stream();
            stream.name = cur.getString(0);
            stream.serverType = cur.getInt(1);
            stream.serverSubType = cur.getString(2);
            try {
                stream.url = new URL(cur.getString(3));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            stream.contentType = cur.getString(4);
            stream.bitrate = cur.getInt(5);
            cur.getString(6);
            cur.getString(7);
            list.add(stream);
        }
        cur.close();

        return list;
    }

    /**
     * The player's current track is reused when its id matches, which skips the database. In every
     * other case the id is looked up as a record or a station, and a MediaDBException is thrown if
     * neither table has it.
     */
    public Track getTrack(int songId) throws MediaDBException {
        Track track = App.getPlayerManager().getMediaControl().getMediaState().track;
        if (track == null || track.getID() != songId) {
            // ids up to 2000 belong to records, higher ones to stations
            if (songId <= 2000) {
                track = getRecord(songId);
            } else if (songId > 2000) {
                track = getStation("stations", songId);
            }
        }

        if (track == null) {
            throw new MediaDBException(MediaDBException.TYPE.CUSTOM, "Not found track by ID " + songId);
        }

        return track;
    }

    /**
     * Saves one built-in station through saveTrack and makes it the only track of playlist 0.
     * Because saveTrack upserts, repeated calls reuse the same local station row.
     */
    public void initOnTheGo() {
        Element el = new Element();
        el.guide_id = "s95016";
        el.text = "Megapolis FM 89.5";
        el.subtext = "";
        el.image = "http://cdn-radiotime-logos.tunein.com/s95016q.png";
        el.url = "http://opml.radiotime.com/Tune.ashx?id=s95016";
        int trackId = saveTrack(el);
        try {
            mPlaylists[0].setTracks(new int[]{trackId});
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    /**
     * Never throws: a failed search is logged and gives an empty list. Each remote group with
     * elements becomes a result with a random id, typed as now playing when its type is 2 and as
     * stations otherwise. Only outline audio elements are saved as its tracks, so a group can end
     * up with an empty track array.
     */
    public List<com.telvitor.db.models.SearchResult> search(String query) {
        query = query.trim();
        List<com.telvitor.db.models.SearchResult> list = new ArrayList<>();

        List<SearchResult> trackResult = null;
        try {
            trackResult = searchApi(query);
        } catch (MediaDBException e) {
            TuneinLogger.e(TAG, "Unable to search for " + query + ": " + e);
            e.printStackTrace();
        }

        if (trackResult != null && trackResult.size() > 0) {
            for (SearchResult result : trackResult) {
                if (result.getElements() != null && result.getElements().size() > 0) {
                    List<Integer> trackIds = new ArrayList<>();
                    SearchResultImpl searchResult = new SearchResultImpl(genFolderId());
                    if (result.getType() == 2) {
                        searchResult.setType(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_NOW_PLAYING);
                    } else {
                        searchResult.setType(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS);
                    }
                    list.add(searchResult);
                    searchResult.setSearchQuery(query);
                    for (Element element : result.getElements()) {
                        if (TextUtils.equals(element.element, "outline") && TextUtils.equals(element.type, "audio")) {
                            int trackId = saveTrack(element);
                            trackIds.add(trackId);
                            TuneinLogger.d(TAG, "FOUND station " + result.getType() + ": " + element.text);
                        }
                    }
                    searchResult.setTracks(Utils.toIntArray(trackIds));
                }
            }
        }

        return list;
    }

    /**
     * Replaces the whole on-the-go table. Each row is (station id, rank), with the rank stored
     * where getOnTheGo sorts by timestamp. For example, {7, 4, 9} is stored as 7→3, 4→2 and 9→1.
     */
    public void setOnTheGo(int[] list) {
        SQLiteDatabase db = getTuneinSQLite().getReadableDatabase();
        db.delete("onthego", "", null);

        db = getTuneinSQLite().getWritableDatabase();
        String sql = "INSERT INTO onthego VALUES (?,?);";
        SQLiteStatement statement = db.compileStatement(sql);
        // Wrapping the inserts in one transaction commits them together; setTransactionSuccessful
        // must come before endTransaction, or the inserts are rolled back.
        db.beginTransaction();
        // getOnTheGo lists the largest timestamp first, so the first id gets the largest value.
        long rank = list.length;
        for (int id : list) {
            statement.clearBindings();
            statement.bindLong(1, id);
            statement.bindLong(2, rank--);
            statement.execute();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }
}
