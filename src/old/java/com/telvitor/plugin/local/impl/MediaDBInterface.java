/*
 * Wraps the local plugin's MediaDB singleton behind the IMediaDB interface, with a lazily created,
 * class-synchronized wrapper that holds the category list while MediaDB holds the actual data.
 * getInstance builds the wrapper and, if MediaDB reports it is not initialized, opens it either
 * from the USB storage directory or from the plugin's database path, then sets the media path to
 * match. reInit reruns that choice after storage changes, closing MediaDB when the current
 * database location no longer fits. Instance methods then delegate to MediaDB.getInstance(), which
 * raises MediaDBException when MediaDB is not open.
 */
package com.telvitor.plugin.local.impl;

import com.telvitor.core.media.db.models.PlaylistImpl;
import com.telvitor.core.player.utils.FileUtils;
import com.telvitor.core.player.utils.PluginPreferences;
import com.telvitor.core.player.utils.PluginsUtils;
import com.telvitor.core.player.utils.Utils;
import com.telvitor.db.Category;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Cover;
import com.telvitor.db.models.Playlist;
import com.telvitor.db.models.Track;
import com.telvitor.media.MediaDB;
import com.telvitor.media.MediaStorage;
import com.telvitor.plugin.Plugin;
import com.telvitor.plugin.generic.interfaces.AbsMediaDBInterface;
import com.telvitor.plugin.local.MediaScanBackgroundService;
import com.telvitor.utils.Logger;

import java.io.File;

public class MediaDBInterface extends AbsMediaDBInterface {
    /**
     * Tagged with the interface's simple name, not this class's, so log lines appear under
     * IMediaDB.
     */
    public static final String TAG = IMediaDB.class.getSimpleName();
    private static MediaDBInterface mInstance = null;
    private Category[] mCategories = null;

    private MediaDBInterface() {
        // getCategories hands out this same array, and getCategory returns the first entry of a
        // matching type; covers and tracks are absent, so getCover, getTrack and findTrack go to
        // MediaDB directly instead of through getCategory.
        mCategories = new Category[]{
                new CategoryImpl(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS),
                new CategoryImpl(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS),
                new CategoryImpl(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS),
                new CategoryImpl(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS),
                new CategoryImpl(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS),
                new CategoryImpl(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SEARCH)};
    }

    public static synchronized void close() throws MediaDBException {
        // Cleared before MediaDB is closed, so the wrapper is rebuilt on the next getInstance even
        // if close throws.
        mInstance = null;
        MediaDB.getInstance().close();
    }

    public static synchronized IMediaDB getInstance() {
        if (mInstance == null) {
            mInstance = new MediaDBInterface();
        }
        try {
            MediaDB.getInstance();
        } catch (MediaDBException e) {
            Logger.w(e.getMessage());
            // Any other exception type is only logged, and the wrapper is returned anyway.
            if (e.getType() == MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED) {
                String mediaDBPath;
                if (MediaStorage.get().isUsbStorage())
                    mediaDBPath = MediaStorage.get().getMediaDBDir().getAbsolutePath();
                else
                    mediaDBPath = PluginsUtils.getMediaDBPath(Plugin.LOCAL, null);
                PluginPreferences preferences = new PluginPreferences(Plugin.LOCAL);
                // The "fix_tags" preference, defaulting to "windows-1251", is passed unchanged to
                // MediaDB.initInstance.
                initMediaDB(mediaDBPath, null, preferences.getString("fix_tags", "windows-1251"));

                if (MediaStorage.get().isUsbStorage()) {
                    String dbPath = MediaDB.getDBPath();
                    File mediaDir = MediaStorage.get().getMediaDir();
                    // On USB the media path is set only when MediaDB's stored path is null or
                    // differs from the storage media directory; otherwise it is left as is.
                    if (dbPath == null || !dbPath.equals(mediaDir.getAbsolutePath()))
                        MediaDB.setMediaPath(mediaDir.getAbsolutePath());
                } else
                    MediaDB.setMediaPath(Utils.deleteLastSeparator(preferences.getString("HomeFolder", FileUtils.getMediaFolder())));
            }
        }
        return mInstance;
    }

    /**
     * The key argument appears only in the debug log line.
     */
    private static synchronized void initMediaDB(String db, String key, String fix_tags) {
        MediaDB.initInstance(db, fix_tags);
        if (Logger.DEBUG)
            Logger.m(TAG, "init MediaDB plugin= " + Plugin.LOCAL + " path= " + db + " devices= " + key);
    }

    public static void reInit() {
        boolean isUsbStorage = MediaStorage.get().isUsbStorage();

        String mediaDBPath = PluginsUtils.getMediaDBPath(Plugin.LOCAL, null);
        String pathDB = MediaDB.getDBPath();
        // True only when MediaDB already has a path and it equals the local plugin's database
        // path; a null pathDB gives false.
        boolean isMediaDBChanged = (pathDB != null && pathDB.equals(mediaDBPath));

        PluginPreferences preferences = new PluginPreferences(Plugin.LOCAL);
        if (!isUsbStorage) {
            // Without USB, MediaDB is closed unless it already sits at the plugin path, so the
            // following getInstance reopens it through its not-initialized branch. When it is
            // kept, only the media path is refreshed from the "HomeFolder" preference.
            if (!isMediaDBChanged)
                try {
                    close();
                } catch (MediaDBException e) {
                    Logger.e(TAG, e.getMessage(), e);
                }
            if (mInstance == null) {
                getInstance();
            } else
                MediaDB.setMediaPath(Utils.deleteLastSeparator(preferences.getString("HomeFolder", FileUtils.getMediaFolder())));
        } else {
            // With USB the test is reversed: MediaDB is closed when it sits at the plugin path,
            // and is then reopened on the USB database directory.
            if (isMediaDBChanged)
                try {
                    close();
                } catch (MediaDBException e) {
                    Logger.e(TAG, e.getMessage(), e);
                }
            if (mInstance == null) {
                mInstance = new MediaDBInterface();
                File mediaDBDir = MediaStorage.get().getMediaDBDir();
                String fix_tags = preferences.getString("fix_tags", "windows-1251");
                // The directory name is passed as the key, which only shows up in the debug log.
                initMediaDB(mediaDBDir.getAbsolutePath(), mediaDBDir.getName(), fix_tags);
            }
            // Read again because initMediaDB may have just changed the path.
            pathDB = MediaDB.getDBPath();
            File fileMediaFolder = MediaStorage.get().getMediaDir();
            if (pathDB == null || !pathDB.equals(fileMediaFolder.getAbsolutePath()))
                MediaDB.setMediaPath(fileMediaFolder.getAbsolutePath());
        }
    }

    public static void rescan() throws MediaDBException {
        // The elapsed time is measured but only logged in debug builds.
        long time = System.currentTimeMillis();
        MediaDB.getInstance().rescan();
        if (Logger.DEBUG)
            Logger.d(TAG, "time scanMediaDB= " + (System.currentTimeMillis() - time));
    }

    @Override
    public Cover addCover(String path) throws MediaDBException {
        // addCategory returns the new entry's index, which is then used to fetch the stored Cover
        // back.
        int index = MediaDB.getInstance().addCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_COVERS, path);
        return (Cover) MediaDB.getInstance().getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_COVERS, index);
    }

    @Override
    public Playlist addPlaylist(String path) throws MediaDBException {
        int playlistID = MediaDB.getInstance().addCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, path);
        // The item is cast to PlaylistImpl but returned as the Playlist interface type.
        return (PlaylistImpl) MediaDB.getInstance().getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, playlistID);
    }

    @Override
    public void addToPlaylist(int playlistID, int[] tracks) throws MediaDBException {
        // Appends rather than replaces, and does not filter duplicates: existing tracks [3, 7]
        // plus [7, 9] become [3, 7, 7, 9].
        Playlist playlist = (Playlist) getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS).getItem(playlistID);
        int[] result = playlist.getTracks();
        int p = result.length;
        int[] endarr = new int[p + tracks.length];
        System.arraycopy(result, 0, endarr, 0, result.length);
        System.arraycopy(tracks, 0, endarr, result.length, tracks.length);
        playlist.setTracks(endarr);
        // setTracks only changes the in-memory playlist; sync writes it through MediaDB.
        sync();
    }

    @Override
    public void addTrack(int fd) throws MediaDBException {

    }

    @Override
    public Track findTrack(String title, String album) throws MediaDBException {
        int trackID = MediaDB.getInstance().findTrackID(title, album);
        return (Track) MediaDB.getInstance().getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACK, trackID);
    }

    @Override
    public int[] getAlphabetIndex(IMediaDB.CATEGORY_TYPE category) throws MediaDBException {
        return MediaDB.getInstance().getAlphabetIndex(category);
    }

    @Override
    public Category[] getCategories() {
        return mCategories;
    }

    @Override
    public Category getCategory(IMediaDB.CATEGORY_TYPE category) throws MediaDBException {
        // Linear scan over the six categories; a type not in the array ends in NOT_SUPPORTED.
        for (Category cat : mCategories) {
            if (cat.getType() == category)
                return cat;
        }
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public Cover getCover(int coverID) throws MediaDBException {
        return (Cover) MediaDB.getInstance().getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_COVERS, coverID);
    }

    @Override
    public Track getTrack(int trackID) throws MediaDBException {
        return (Track) MediaDB.getInstance().getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACK, trackID);
    }

    @Override
    public boolean isReady() {
        return MediaDB.isReadyForOperation();
    }

    @Override
    public boolean isScanned() {
        // Reports whether the background scan service is running at this moment, not whether a
        // scan has ever finished.
        return MediaScanBackgroundService.isScanning();
    }

    @Override
    public void removePlaylist(Playlist playlist) throws MediaDBException {
        // Only the playlist's ID is used; the object itself is not modified.
        MediaDB.getInstance().removeCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, playlist.getID());
    }

    @Override
    public void removeTrack(int trackID) throws MediaDBException {

    }

    @Override
    public void setMediaPath(String path) {
        MediaDB.setMediaPath(path);
    }

    @Override
    public void sync() throws MediaDBException {
        MediaDB.getInstance().sync();
    }
}
