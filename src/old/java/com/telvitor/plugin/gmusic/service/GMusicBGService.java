/*
 * Runs Google Music background work: it syncs playlists, songs and playlist entries from the
 * Google API into MediaDB, deletes cached music files when the disk runs low, and moves the cache
 * to a new folder. Static starters check and set a static flag for their task, then send an Intent
 * whose action onHandleIntent routes to GMusicSyncData, GMusicCleanCache or
 * GMusicChangeCacheDirectory, and each task clears its own flag at its end. getPathByTrack derives
 * every track's folder from its Google song ID, so adding, finding, deleting and relocating tracks
 * all rely on it giving the same folder for the same ID. A sync handles playlists, then songs,
 * then playlist entries, with scan start and stop events posted around the work.
 */
package com.telvitor.plugin.gmusic.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.telvitor.core.media.db.models.CoverImpl;
import com.telvitor.core.media.db.models.PlaylistImpl;
import com.telvitor.core.player.App;
import com.telvitor.core.player.service.BaseIntentService;
import com.telvitor.core.player.utils.PluginPreferences;
import com.telvitor.core.player.utils.Utils;
import com.telvitor.core.receiver.EventBusManager;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Album;
import com.telvitor.db.models.Playlist;
import com.telvitor.db.models.Track;
import com.telvitor.media.MediaDB;
import com.telvitor.plugin.Plugin;
import com.telvitor.plugin.generic.interfaces.LocalMediaControl;
import com.telvitor.plugin.gmusic.api.comm.NetworkStateException;
import com.telvitor.plugin.gmusic.api.interfaces.IGoogleMusicAPI;
import com.telvitor.plugin.gmusic.api.interfaces.NotValidAuthTokenException;
import com.telvitor.plugin.gmusic.api.ipml.GoogleMusicAPI;
import com.telvitor.plugin.gmusic.api.model.FeedPlaylist;
import com.telvitor.plugin.gmusic.api.model.FeedPlaylistEntry;
import com.telvitor.plugin.gmusic.api.model.FeedSong;
import com.telvitor.plugin.gmusic.api.model.FeedUserDevices;
import com.telvitor.plugin.gmusic.api.model.PlaylistEntry;
import com.telvitor.plugin.gmusic.api.model.Song;
import com.telvitor.plugin.gmusic.api.model.UserDevices;
import com.telvitor.plugin.gmusic.ui.activity.AppPreferences;
import com.telvitor.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

public class GMusicBGService extends BaseIntentService {

    public static final String TAG = "GMusicBGService";

    /**
     * Intent actions routed by onHandleIntent; the sync is started with the literal action
     * media_rescan rather than a constant.
     */
    public static final String DELETE_CACHE = "delete_cache";

    public static final String CHANGE_CACHE_DIRECTORY = "change_cache_directory";

    public GMusicBGService() {
        super(TAG);
    }

    // Tracks are spread over 100 sub-folders chosen by a checksum of the Google song ID
    private static String getPathByTrack(final String googleSongID) throws MediaDBException {
        final String path = Plugin.GMUSIC.getMusicFolder() + File.separator;
        // Folder 0 under the music root, used only when an ID cannot be parsed, to find and remove
        // a track stored there under that ID.
        final String sError = path + String.valueOf(0);
        try {
            final String filteredGoogleID = googleSongID.replace("-", "");
            // The seed 85 is XORed with the value of the first three hex characters of each
            // complete group of four; leftover characters at the end are ignored. An ID shorter
            // than four characters after dropping hyphens skips the loop and lands in folder 85.
            int checkSum = 85;
            for (int i = 0, N = filteredGoogleID.length() / 4; i < N; i++) {
                checkSum = checkSum ^ Integer.parseInt(filteredGoogleID.substring(i * 4, i * 4 + 4 - 1), 16);
            }
            // Each parsed value is at most 0xFFF, so the checksum stays within 0 to 4095 and the
            // folder within 0 to 99. Example: 1234-5678 becomes 12345678; 85 XOR 0x123 is 374, 374
            // XOR 0x567 is 1041, giving folder 41.
            return path + String.valueOf(checkSum % 100);
        } catch (NumberFormatException e) {
            // A non-hex ID cannot be placed, so any track recorded for it under folder 0 is
            // deleted, with lookup or delete errors ignored, and the caller gets a not-supported
            // exception instead of a path.
            try {
                int trackID = MediaDB.getInstance().findTrackID(sError, googleSongID);
                MediaDB.getInstance().deleteTrack(trackID);
            } catch (MediaDBException ignored) {

            }
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED, "googleSongID= " + googleSongID);
        }
    }

    /**
     * Returns false and does nothing while a sync is flagged. Otherwise it raises the flag before
     * sending the Intent so a second call cannot queue another sync; GMusicSyncData.startSync
     * clears it when the sync ends. The value returned is the flag as read after the Intent is
     * sent.
     */
    public static boolean startGoogleSyncMedia() {
        boolean start = false;
        if (!GMusicBGService.GMusicSyncData.isSync()) {
            GMusicBGService.GMusicSyncData.setSync(true);
            // Runs before the sync is queued because it may wipe every playlist and the stored
            // sync date, which the sync then writes again.
            GMusicBGService.GMusicSyncData.initReloadPlaylistIfNeed();
            GMusicBGService.startService("media_rescan");
            start = GMusicBGService.GMusicSyncData.isSync();
        }
        return start;
    }

    /**
     * Starts a clean only when space is low and no clean is flagged; needStartServiceForClean sets
     * the flag and GMusicCleanCache.cleanCacheIfNeed clears it when done.
     */
    public static boolean cleanCacheIfNeed() {
        boolean start = false;
        if (GMusicCleanCache.needStartServiceForClean()) {
            startService(DELETE_CACHE);
            start = true;
        }
        return start;
    }

    /**
     * Same check-and-set guard for moving the cache; updateCacheDirectory clears the flag at its
     * end. Returns true only when it sent the Intent.
     */
    public static boolean changeCacheDir() {
        boolean start = false;
        if (!GMusicChangeCacheDirectory.mIsRun) {
            GMusicChangeCacheDirectory.mIsRun = true;
            startService(CHANGE_CACHE_DIRECTORY);
            start = true;
        }
        return start;
    }

    /**
     * Builds an explicit Intent for this service class from the application context given by
     * App.get(), carrying the task as its action.
     */
    private static void startService(final String action) {
        final Context context = App.get();
        final Intent i = new Intent();
        final Class<?> serviceClass = GMusicBGService.class;
        i.setClass(context, serviceClass);
        i.setAction(action);
        context.startService(i);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        super.onHandleIntent(intent);
        if (Logger.DEBUG) {
            Logger.d(TAG, "onHandleIntent= " + intent);
            Logger.printIntent(TAG, intent);
        }
        // An Intent with no action, or with an action not listed below, is ignored.
        final String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            switch (action) {
                case "media_rescan":
                    new GMusicSyncData().startSync();
                    break;
                case DELETE_CACHE:
                    GMusicCleanCache.cleanCacheIfNeed();
                    break;
                case CHANGE_CACHE_DIRECTORY:
                    GMusicChangeCacheDirectory.updateCacheDirectory();
                default:
                    break;
            }
        }
    }

    /**
     * Frees disk space by deleting cached track files; the database rows for those tracks are
     * kept.
     */
    public static class GMusicCleanCache {
        private static final String TAG = "GMusicCleanCache";

        /**
         * Stops a second clean from being queued while one is pending or running.
         */
        private static boolean mIsRun = false;

        /**
         * Returns true and raises mIsRun only when no clean is running and needClean reports low
         * space.
         */
        private static boolean needStartServiceForClean() {
            boolean needStartService = false;
            if (mIsRun || !needClean()) {
                return false;
            }
            mIsRun = true;
            needStartService = true;
            return needStartService;
        }

        private static void cleanCacheIfNeed() {
            try {
                final MediaDB mediaDB = MediaDB.getInstance();
                // Walks the tracks sorted by last listening time from the last entry toward the
                // first, deleting each existing file and re-checking free space after every
                // successful delete, so it stops once enough room is back. Missing files are
                // skipped, and a failed delete moves on without re-checking.
                final int[] trackIDs = mediaDB.getItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACK, IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_LAST_TIME_LISTENED);
                for (int i = trackIDs.length - 1; i >= 0; i--) {
                    final int trackID = trackIDs[i];
                    final Track track = (Track) mediaDB.getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACK, trackID);
                    final File f = track.getFile();
                    if (f.exists()) {
                        if (!f.delete()) {
                            Logger.w(TAG, "file not deleted " + f);
                            continue;
                        }
                        if (!needClean())
                            break;
                    }
                }
            } catch (final MediaDBException e) {
                Logger.e(TAG, e.getMessage(), e);
            }

            // Also reached after a database error, so a failed clean can be started again.
            mIsRun = false;
        }

        private static boolean needClean() {
            final Plugin gMusic = Plugin.GMUSIC;
            final File musicFolder = gMusic.getMusicFolder();
            final long totalSpace = musicFolder.getTotalSpace();
            final long freeSpace = musicFolder.getFreeSpace();
            final long space = (long) (totalSpace * 0.1f); // минимальное свободное место настроить можно здесь
            // True when free space is above zero and at most a tenth of the disk. Example: 16000
            // MB total gives a 1600 MB threshold, so 1200 MB free needs a clean and 2000 MB free
            // does not. A total or free size of zero, which File reports for a path it cannot
            // resolve to a partition, gives false.
            boolean needClean = (totalSpace > 0 && freeSpace > 0 && freeSpace <= space);
            if (Logger.DEBUG)
                Logger.d(TAG, String.format(Locale.US, "totalSpace: %.3f MB, freeSpace: %.3f MB, space: %.3f MB, needClean: %b", (totalSpace / 1048576f), (freeSpace / 1048576f), (space / 1048576f), needClean));
            return needClean;
        }

        /**
         * Deletes the cached file of every track whatever the free space; used before the cache
         * folder changes.
         */
        private static void deleteAllMusicCache() {
            try {
                final MediaDB mediaDB = MediaDB.getInstance();
                final int[] trackIDs = mediaDB.getItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACK);
                deleteAllMusicCache(mediaDB, trackIDs);
            } catch (final MediaDBException e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        }

        /**
         * Deletes each track's file, then removes its parent folder once empty, which clears the
         * numbered sub-folders made by getPathByTrack. A database error on one track is logged and
         * the loop goes on.
         */
        private static void deleteAllMusicCache(final MediaDB mediaDB, final int[] trackIDs) {

            for (final int trackID : trackIDs) {
                try {
                    final Track track = (Track) mediaDB.getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACK, trackID);
                    final File f = track.getFile();
                    boolean success;
                    if (f.exists()) {
                        success = f.delete();
                        if (!success) {
                            Logger.w(TAG, "file not deleted " + f);
                        }
                    }

                    final File parentFilePath = f.getParentFile();
                    // Checked whether or not the file existed, so empty folders left from before
                    // are removed as well.
                    if (parentFilePath.isDirectory()) {
                        final File[] files = parentFilePath.listFiles();
                        if (files.length == 0) {
                            success = parentFilePath.delete();
                            if (!success) {
                                Logger.w(TAG, "directory not deleted " + parentFilePath);
                            }
                        }
                    }

                } catch (final MediaDBException e) {
                    Logger.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * One sync pass: an instance holds the API client and preferences, while the sync flag is
     * static so the static starter and startSync share it.
     */
    public static class GMusicSyncData {

        /**
         * Preference key for a one-time reset; it defaults to true, so the first call to
         * initReloadPlaylistIfNeed acts and then stores false.
         */
        public static final String G_MUSIC_DELETE_RADIO_TRACKS = "g_music_delete_google_radio_traks";

        public static final String TAG = "GMusicSyncData";

        /**
         * Concatenated as written, so the key built in getPlaylistWithMediaDB holds a backslash
         * followed by a bar between title and Google ID.
         */
        public static final String SEPARATOR_PL = "\\|";

        private static boolean mIsSync = false;

        private IGoogleMusicAPI mGoogleMusicApi = new GoogleMusicAPI();

        private PluginPreferences mPref = new PluginPreferences(Plugin.GMUSIC);

        public static void setSync(boolean isSync) {
            mIsSync = isSync;
        }

        public static boolean isSync() {
            return mIsSync;
        }

        /**
         * Clears the sync date stored for the current login, removes every playlist from MediaDB
         * and sets the flag to false so later calls do nothing.
         */
        public static void initReloadPlaylistIfNeed() {
            final PluginPreferences pref = new PluginPreferences(Plugin.GMUSIC);
            boolean needDelete = pref.getBoolean(G_MUSIC_DELETE_RADIO_TRACKS, true);
            if (needDelete) {
                String gMusicLogin = pref.getString("g_music_login", "");
                String syncDateKey = "g_music_sync_date_" + gMusicLogin;
                pref.removeKey(syncDateKey);
                deleteAllPlaylist();
                pref.putBoolean(G_MUSIC_DELETE_RADIO_TRACKS, false);
            }
        }

        /**
         * Posts scan start, runs the sync and, only if it finished without an API error, stores
         * the current time in milliseconds under a key built from the login. Scan stop is posted
         * and mIsSync cleared whether or not the sync succeeded.
         */
        public void startSync() {
            EventBusManager.postMessageByBus(new EventBusManager.AppEvent(EventBusManager.EventType.SCAN_START));
            if (syncDataWithGoogleMusicServers()) {
                String gMusicLogin = mPref.getString("g_music_login", "");
                String syncDateKey = "g_music_sync_date_" + gMusicLogin;
                long timestamp = Calendar.getInstance().getTimeInMillis();
                mPref.putLong(syncDateKey, timestamp);
            }
            EventBusManager.postMessageByBus(new EventBusManager.AppEvent(EventBusManager.EventType.SCAN_STOP));
            mIsSync = false;
        }

        private boolean syncDataWithGoogleMusicServers() {
            final IGoogleMusicAPI googleMusicApi = mGoogleMusicApi;
            try {
                // The device list is only logged, yet a failure fetching it still aborts the whole
                // sync.
                final FeedUserDevices userDevicesList = googleMusicApi.getUserDevicesList();
                if (Logger.DEBUG) {
                    Logger.w(TAG, "User Devices");
                    if (userDevicesList != null && userDevicesList.getData() != null && userDevicesList.getData().getItems() != null) {
                        Logger.w(TAG, "User Devices count = " + userDevicesList.getData().getItems().size());
                        int index = 1;
                        for (UserDevices userDevice : userDevicesList.getData().getItems()) {
                            Logger.w(TAG, "device[" + index + "] = " + userDevice);
                            ++index;
                        }
                    }
                }
                // Order matters: playlists must exist before buildPlayLists can find them by
                // Google ID, and tracks must exist before entries can be turned into track IDs. An
                // API exception in any step skips the rest and returns false, so no sync date is
                // written.
                savePlayListsIntoMediaDB(googleMusicApi);
                saveSongInToMediaDB(googleMusicApi);
                buildPlayLists(googleMusicApi);
                return true;
            } catch (IOException | URISyntaxException | NotValidAuthTokenException e) {
                Logger.e(TAG, e.getMessage(), e);
            } catch (final NetworkStateException e) {
                Logger.e(TAG, "send BR status code= " + String.valueOf(e.getStatusCode()) + " " + e.getMessage(), e);
            }
            return false;
        }

        private void savePlayListsIntoMediaDB(final IGoogleMusicAPI googleMusicApi) throws IOException, URISyntaxException, NotValidAuthTokenException, NetworkStateException {
            // Pages from a null token until the token is null or empty or a page arrives without
            // items, then calls MediaDB.sync() once. If the first page has no items nothing is
            // saved and sync() is not called.
            FeedPlaylist feedPlaylist = googleMusicApi.getPlayLists(null);
            if (feedPlaylist != null && feedPlaylist.getData() != null && feedPlaylist.getData().getItems() != null) {
                savePlaylistIntoMediaDB(feedPlaylist.getData().getItems());
                while (feedPlaylist.getNextPageToken() != null && feedPlaylist.getNextPageToken().length() > 0) {
                    feedPlaylist = googleMusicApi.getPlayLists(feedPlaylist.getNextPageToken());
                    if (feedPlaylist == null || feedPlaylist.getData() == null || feedPlaylist.getData().getItems() == null) break;
                    savePlaylistIntoMediaDB(feedPlaylist.getData().getItems());
                }
                try {
                    MediaDB.getInstance().sync();
                } catch (final MediaDBException e) {
                    Logger.e(TAG, e.getMessage(), e);
                }
            }

        }

        private void savePlaylistIntoMediaDB(final List<com.telvitor.plugin.gmusic.api.model.Playlist> playListList) {
            // A database error on one playlist is logged and the rest are still handled.
            for (com.telvitor.plugin.gmusic.api.model.Playlist googlePlaylist : playListList) {
                try {
                    int playlistID = getPlaylistWithMediaDB(googlePlaylist);
                    // Unknown playlists are added unless Google marks them deleted. A known one is
                    // removed only when Google marks it deleted, and is otherwise left as it is.
                    if (playlistID == -1) {
                        if (!googlePlaylist.isDeleted()) {
                            MediaDB.getInstance().addCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, googlePlaylist.getNameAndGoogleID());
                            if (Logger.DEBUG)
                                Logger.v(TAG, "add playlist=" + googlePlaylist.getNameAndGoogleID());
                        }
                    } else {
                        if (googlePlaylist.isDeleted()) {
                            if (Logger.DEBUG) {
                                final PlaylistImpl item = (PlaylistImpl) MediaDB.getInstance().getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, playlistID);
                                Logger.v(TAG, "remove playlist=" + item);
                            }
                            MediaDB.getInstance().removeCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, playlistID);
                        }
                    }
                } catch (MediaDBException e) {
                    Logger.e(TAG, e.getMessage(), e);
                }
            }
        }

        /**
         * Linear search comparing a key of title, separator and Google playlist ID with the Google
         * playlist's own key, ignoring case; returns the first match's ID or -1. Each call may
         * read every stored playlist, so a page costs up to playlists times page size reads.
         */
        private int getPlaylistWithMediaDB(final com.telvitor.plugin.gmusic.api.model.Playlist googlePlaylist) throws MediaDBException {
            int playlistID = -1;
            final int[] allPlaylist = MediaDB.getInstance().getItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
            for (final int nextPlaylistID : allPlaylist) {
                final PlaylistImpl pl = (PlaylistImpl) MediaDB.getInstance().getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, nextPlaylistID);
                String nameAndGoogleID = googlePlaylist.getNameAndGoogleID();
                String nameAndGoogleID1 = pl.getTitle() + SEPARATOR_PL + pl.getGooglePlaylistID();
                if (nameAndGoogleID1.equalsIgnoreCase(nameAndGoogleID)) {
                    playlistID = pl.getID();
                    break;
                }
            }
            return playlistID;
        }

        /**
         * Removes every playlist, skipping any removal that fails; if listing fails, nothing is
         * removed.
         */
        private static void deleteAllPlaylist() {
            try {

                final int[] playlistIDs = MediaDB.getInstance().getItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
                for (int trID : playlistIDs) {
                    try {
                        MediaDB.getInstance().removeCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, trID);
                    } catch (final MediaDBException e) {
                    }
                }
            } catch (final MediaDBException e) {
            }
        }

        /**
         * Songs flagged deleted are found by their folder and ID and deleted from MediaDB; others
         * are added. An error for one song, including an ID getPathByTrack rejects, is logged and
         * the loop continues.
         */
        private void addSongToListForSaveIntoMediaDB(final List<Song> songList) {
            for (final Song googleSong : songList) {
                try {
                    if (googleSong.isDeleted()) {
                        final int trackID = getTrackIDMediaDBByGoogleSongID(googleSong.getSongId());
                        if (Logger.DEBUG)
                            Logger.w(TAG, "[delete] " + (Track) MediaDB.getInstance().getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACK, trackID));
                        MediaDB.getInstance().deleteTrack(trackID);
                        if (Logger.DEBUG) {
                            Track item = (Track) MediaDB.getInstance().getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACK, trackID);
                            if (item == null) {
                                Logger.w(TAG, "[delete] track is deleted");
                            } else {
                                Logger.w(TAG, "[delete] track Not deleted");
                            }
                        }
                    } else {
                        addSongToMediaDB(googleSong);
                    }

                } catch (final MediaDBException e) {
                    Logger.e(TAG, e.getMessage(), e);
                }
            }
        }

        /**
         * Finds a track by the folder derived from the song ID plus the ID itself; buildPlayLists
         * treats -1 as not found.
         */
        private int getTrackIDMediaDBByGoogleSongID(final String googleSongID) throws MediaDBException {
            int trackID;
            final String path = getPathByTrack(googleSongID);
            trackID = MediaDB.getInstance().findTrackID(path, googleSongID);
            return trackID;
        }

        /**
         * Duration and estimated size arrive as text and become 0 when absent, and the artist
         * falls back to the album artist. The track is read back to reach its album, and a cover
         * is attached only when the album has none, so the first song with a cover URL sets it.
         */
        private long addSongToMediaDB(final Song googleSong) throws MediaDBException {
            int duration = googleSong.getDurationMillis() == null ? 0 : Integer.parseInt(googleSong.getDurationMillis());
            int size = googleSong.getEstimatedSize() == null ? 0 : Integer.parseInt(googleSong.getEstimatedSize());
            final String path = getPathByTrack(googleSong.getSongId());
            final long trackID = MediaDB.getInstance().addTrack(path, googleSong.getSongId(), googleSong.getTitle(), (googleSong.getArtist() != null) ? googleSong.getArtist() : googleSong.getAlbumArtist(), googleSong.getAlbum(), googleSong.getGenre(), googleSong.getYear(), googleSong.getTrackNumber(), duration, size);
            final Track track = (Track) MediaDB.getInstance().getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACK, (int) trackID);
            final Album album = track.getAlbum();
            if (album.getCover() == null) {
                setAlbumCaver(album, googleSong);
            }
            if (Logger.DEBUG) {
                Logger.d(TAG, googleSong.toString());
                Logger.d(TAG, track.toString());
            }
            return trackID;
        }

        /**
         * Stores the cover URL as a cover entry and links it to the album; a null or empty URL
         * leaves the album unchanged.
         */
        private void setAlbumCaver(final Album album, final Song googleSong) throws MediaDBException {
            final String cover = googleSong.getAlbumCoverUrl();
            if (!TextUtils.isEmpty(cover)) {
                final long coverID = MediaDB.getInstance().addCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_COVERS, cover);
                album.setCover(new CoverImpl(coverID));
            }
        }

        /**
         * Same paging and single MediaDB.sync() call as savePlayListsIntoMediaDB, applied to the
         * song feed.
         */
        private void saveSongInToMediaDB(final IGoogleMusicAPI googleMusicApi) throws IOException, URISyntaxException, NotValidAuthTokenException, NetworkStateException {
            FeedSong feedSong = googleMusicApi.getSongs(null);
            if (feedSong != null && feedSong.getData() != null && feedSong.getData().getItems() != null) {
                addSongToListForSaveIntoMediaDB(feedSong.getData().getItems());
                while (feedSong.getNextPageToken() != null && feedSong.getNextPageToken().length() > 0) {
                    feedSong = googleMusicApi.getSongs(feedSong.getNextPageToken());
                    if (feedSong == null || feedSong.getData() == null || feedSong.getData().getItems() == null) break;
                    addSongToListForSaveIntoMediaDB(feedSong.getData().getItems());
                }
                try {
                    MediaDB.getInstance().sync();
                } catch (final MediaDBException e) {
                    Logger.e(TAG, e.getMessage(), e);
                }
            }
        }

        /**
         * Collects every entry from all pages into a map from Google playlist ID to a TreeMap of
         * absolute position to song ID before writing anything, so each playlist's tracks are set
         * once, in ascending position.
         */
        private void buildPlayLists(final IGoogleMusicAPI googleMusicApi) throws IOException, URISyntaxException, NotValidAuthTokenException, NetworkStateException {
            final HashMap<String, TreeMap<Long, String>> listHashMap = new HashMap<>();
            FeedPlaylistEntry feedPlaylistEntry = googleMusicApi.getPlaylistEntry(null);
            addPLSongIDToMap(feedPlaylistEntry, listHashMap);
            while (isNextPageExist(feedPlaylistEntry)) {
                feedPlaylistEntry = googleMusicApi.getPlaylistEntry(feedPlaylistEntry.getNextPageToken());
                addPLSongIDToMap(feedPlaylistEntry, listHashMap);
            }
            // Example: entries at position 3000 (song B) and 1000 (song A) come out as A then B;
            // if only A is a known track with ID 7, the playlist gets [7]. Playlists absent from
            // MediaDB are skipped.
            for (final String plID : listHashMap.keySet()) {
                final TreeMap<Long, String> stringTreeMap = listHashMap.get(plID);
                final Playlist playlist = getPlaylistByGoogleID(plID);
                if (playlist != null) {
                    final List<Integer> trackIDList = new ArrayList<>();
                    for (final long position : stringTreeMap.keySet()) {
                        final String googlePlayListSongID = stringTreeMap.get(position);
                        try {
                            final int trackID = getTrackIDMediaDBByGoogleSongID(googlePlayListSongID);
                            // Songs with no track, or with an ID getPathByTrack rejects, are left
                            // out rather than failing the playlist.
                            if (trackID != -1) {
                                trackIDList.add(trackID);
                            }
                        } catch (MediaDBException ignored) {

                        }
                    }
                    try {
                        // A playlist whose entries were all deleted or match no track is removed
                        // instead of left empty; MediaDB.sync() runs after each playlist.
                        if (trackIDList.size() > 0) {
                            final int[] trackIDsArray = Utils.listIntToArray(trackIDList);
                            MediaDB.getInstance().setPlaylistTracks(playlist, trackIDsArray);
                        } else {
                            MediaDB.getInstance().removeCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, playlist.getID());
                        }
                        MediaDB.getInstance().sync();
                    } catch (final MediaDBException e) {
                        Logger.e(TAG, e.getMessage(), e);
                    }
                }
            }
            Logger.v(TAG, "finish buildPlayLists");
        }

        /**
         * Total entries across all playlists in the map; used only for the debug log.
         */
        private static int getCountChildren(final HashMap<String, TreeMap<Long, String>> listHashMap) {
            final Set<String> stringSet = listHashMap.keySet();
            int countAll = 0;
            for (final String googlePlayListID : stringSet) {
                final TreeMap<Long, String> longStringTreeMap = listHashMap.get(googlePlayListID);
                countAll += longStringTreeMap.keySet().size();
            }
            return countAll;
        }

        /**
         * First stored playlist whose Google ID equals the given one ignoring case, or null when
         * none matches or listing fails.
         */
        private Playlist getPlaylistByGoogleID(final String googleID) {

            try {
                final int[] allPlaylist = MediaDB.getInstance().getItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
                for (final int nextPlaylistID : allPlaylist) {
                    final PlaylistImpl pl = (PlaylistImpl) MediaDB.getInstance().getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, nextPlaylistID);
                    if (googleID.equalsIgnoreCase(pl.getGooglePlaylistID())) {
                        return pl;
                    }
                }
            } catch (final MediaDBException e) {
                Logger.e(TAG, e.getMessage(), e);
            }
            return null;
        }

        private void addPLSongIDToMap(final FeedPlaylistEntry feedPlaylistEntry, final HashMap<String, TreeMap<Long, String>> listHashMap) {
            if (feedPlaylistEntry != null && feedPlaylistEntry.getData() != null && feedPlaylistEntry.getData().getItems() != null) {
                final List<PlaylistEntry> itemList = feedPlaylistEntry.getData().getItems();
                for (final PlaylistEntry item : itemList) {
                    // The key is created even for deleted entries, so a playlist with only deleted
                    // entries gets an empty map and buildPlayLists removes it. A later entry at
                    // the same position replaces the earlier song ID.
                    if (!listHashMap.keySet().contains(item.getPlaylistId())) {
                        listHashMap.put(item.getPlaylistId(), new TreeMap<Long, String>());
                    }
                    if (!item.isDeleted()) {
                        listHashMap.get(item.getPlaylistId()).put(item.getAbsolutePosition(), item.getTrackId());
                    }
                }
                if (Logger.DEBUG) {
                    Logger.d(TAG, "get items= " + itemList.size() + " playlist count= " + listHashMap.size() + " items= " + getCountChildren(listHashMap));
                }
            } else {
                if (Logger.DEBUG)
                    Logger.d(TAG, "finish buildPlayLists");
            }
        }

        /**
         * Paging stops on a null page or a null or empty token.
         */
        private boolean isNextPageExist(final FeedPlaylistEntry feedPlaylistEntry) {
            return feedPlaylistEntry != null && !TextUtils.isEmpty(feedPlaylistEntry.getNextPageToken());
        }
    }

    /**
     * Moves the music cache: empties the player's media control, deletes every cached file,
     * switches the plugin to the folder set in the app preferences for the current login, then
     * recomputes each track's path under the new root.
     */
    public static class GMusicChangeCacheDirectory {
        public static final String TAG = "GMusicChangeCacheDirectory";

        private static boolean mIsRun = false;

        public static void updateCacheDirectory() {
            EventBusManager.postMessageByBus(new EventBusManager.AppEvent(EventBusManager.EventType.SCAN_START));
            final LocalMediaControl localMediaControl = (LocalMediaControl) App.getPlayerManager().getMediaControl();
            localMediaControl.clean();
            // Runs before the folder switch and path rewrite, while each track still carries its
            // old path.
            GMusicCleanCache.deleteAllMusicCache();
            final String login = new PluginPreferences(Plugin.GMUSIC).getString("g_music_login", "");
            Plugin.GMUSIC.changeMusicCacheFolder(AppPreferences.getGMusicCacheFolder(), login);
            try {
                final MediaDB mediaDB = MediaDB.getInstance();
                final int[] trackIDs = mediaDB.getItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACK);
                for (int trackID : trackIDs) {
                    final Track track = (Track) mediaDB.getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACK, trackID);
                    // The file name is read back as the Google song ID to recompute the numbered
                    // folder. An exception on any track ends the loop and skips sync(), leaving
                    // the remaining tracks with their old paths.
                    final String googleSongID = track.getFileName();
                    String newTrackPath = getPathByTrack(googleSongID);
                    mediaDB.setTrackPath(trackID, newTrackPath);
                }
                mediaDB.sync();
            } catch (MediaDBException e) {
                Logger.e(TAG, e.getMessage(), e);
            }
            EventBusManager.postMessageByBus(new EventBusManager.AppEvent(EventBusManager.EventType.SCAN_STOP));
            // Cleared only here, after scan stop, so changeCacheDir refuses a new move until this
            // one ends.
            mIsRun = false;
        }
    }
}
