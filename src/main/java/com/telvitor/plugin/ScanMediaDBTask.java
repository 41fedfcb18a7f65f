/*
 * Rescans one media database instance in the background, stores its track count on the matching
 * storage, and for plugin instances also syncs playlists from the plugin's playlist directory. The
 * plugin constructor uses the plugin's description as the instance id and looks the storage up by
 * UUID, while the storage constructor is given both directly. The nested SyncPlaylist walks the
 * playlist files. It links each file to a database playlist with the same title, or creates one
 * from the tracks the file resolves to, and then rewrites the file as extended M3U from the
 * database. release works together with run so the database instance is closed whether the task
 * has finished, is running or has not started.
 */
package com.telvitor.plugin;

import android.content.Context;
import android.text.TextUtils;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.bg.AbstractBgTask;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.db.localdb.MediaDBInstanceHelper;
import com.telvitor.media.IMediaControl;
import com.telvitor.parser.content.Content;
import com.telvitor.parser.playlist.AbstractPlaylistComponent;
import com.telvitor.parser.playlist.Media;
import com.telvitor.parser.playlist.Playlist;
import com.telvitor.parser.playlist.SpecificPlaylist;
import com.telvitor.parser.playlist.SpecificPlaylistFactory;
import com.telvitor.parser.playlist.m3u.M3U;
import com.telvitor.plugin.generic.PlaylistHelper;
import com.telvitor.plugin.generic.Preferences;
import com.telvitor.storage.MediaStorageManager;
import com.telvitor.storage.Storage;
import com.telvitor.utils.ArrayUtils;
import com.telvitor.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class ScanMediaDBTask extends AbstractBgTask {

    private final IPlugin plugin;
    private final String pluginPackage;
    private final String instanceId;
    private final MediaDBInstanceHelper dbHelper;

    private final Storage storage;

    /**
     * Written through setScanned and read through isScanned; volatile so a value set on one thread
     * is seen on others.
     */
    private volatile boolean scanned;
    /**
     * Set by release while run is executing; run reads it after its work and closes the instance
     * itself.
     */
    private volatile boolean closeOnFinish;

    ScanMediaDBTask(MediaDBInstanceHelper dbHelper, IPlugin plugin) {
        this.plugin = plugin;
        this.storage = null;
        // The plugin's description serves as the database instance id and is also passed to the
        // playlist directory lookup in run.
        this.instanceId = plugin.getDescription();
        this.dbHelper = dbHelper;
        this.pluginPackage = plugin.getPackage();
    }

    /**
     * If run has completed, the instance is closed now. If run is still executing, the close is
     * deferred to the end of run. If run has not started, the task is cancelled and the instance
     * is closed at once.
     */
    void release() {
        if (mIsPerformed) {
            dbHelper.closeInstance(instanceId);
        } else if (mIsPerforming) {
            closeOnFinish = true;
        } else {
            cancel();
            dbHelper.closeInstance(instanceId);
        }
    }

    String getInstanceId() {
        return instanceId;
    }

    String getPluginPackage() {
        return pluginPackage;
    }

    @Override
    public boolean isCancellable() {
        return true;
    }

    boolean isScanned() {
        return scanned;
    }

    @Override
    public Object run() {
        try {
            // The rescan happens first so that the track count and the playlist lookups below read
            // the current contents.
            dbHelper.rescan(instanceId);
            final IMediaDB mediaDB = dbHelper.getInstance(instanceId);
            final Category category = mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
            final CategoryItem categoryItem = category.getItem(0);
            final int tracks = categoryItem.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS);

            if (storage == null) {
                // Tasks created for a plugin have no storage, so the count goes to the external
                // storage whose UUID equals the instance id. If no storage matches, the count is
                // not recorded.
                for (Storage storage : MediaStorageManager.get().getExternalMediaStorage()) {
                    if (storage.getUUID().equals(instanceId)) {
                        storage.setTrackCount(tracks);
                        break;
                    }
                }
            } else {
                storage.setTrackCount(tracks);
            }

            // Only plugin tasks sync playlists. The directory is derived from the lower-cased
            // plugin name and the plugin description.
            if (plugin != null) {
                Context context = App.get().getApplicationContext();
                String mediaPath = Preferences.getMediaPath(plugin.getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID));
                //noinspection ConstantConditions
                File f = PlaylistHelper.getPlaylistDirectory(context, plugin.getName().toLowerCase(), plugin.getDescription(), null);
                new SyncPlaylist(mediaDB, f, mediaPath).sync();
            }
        } catch (MediaDBException e) {
            Logger.e(e.getMessage() + ", mPluginPackage= " + pluginPackage + ", mInstanceID= " + instanceId, e);
            Logger.e(e.getMessage(), e);
        }

        // This is reached even after a caught MediaDBException, so a release made during the scan
        // still closes the instance.
        if (closeOnFinish) {
            dbHelper.closeInstance(instanceId);
        }

        return null;
    }

    /**
     * Holds the database and the playlist root for one sync pass; sync recurses from that root and
     * treats every regular file as a playlist.
     */
    private static final class SyncPlaylist {
        private final IMediaDB db;
        private final File rootFile;
        private String tag = "SyncPlaylist";

        public void sync() {
            syncFiles(db, rootFile);
        }

        @SuppressWarnings("SameParameterValue")
        private SyncPlaylist(IMediaDB db, File file, String rootAbsolutePath) {
            this.db = db;
            this.rootFile = file;
        }

        /**
         * Depth-first walk: files are synced and directories are listed and recursed into. Any
         * other path, such as one that no longer exists, is ignored, and a null listing from an
         * unreadable directory is skipped.
         */
        private void syncFiles(IMediaDB db, File d) {
            if (d.isFile()) {
                syncPlaylistFile(db, d);
            } else if (d.isDirectory()) {
                logDebug("d= " + d);
                File[] folderFiles = d.listFiles();
                if (folderFiles != null) {
                    for (File f : folderFiles) {
                        syncFiles(db, f);
                    }
                }
            }
        }

        /**
         * A database playlist whose title equals the file name takes priority over the file's
         * contents, and that item is only written back to disk. Otherwise the file's tracks are
         * resolved and a new playlist item is created, using the file's parent directory path and
         * the file name.
         */
        private void syncPlaylistFile(IMediaDB db, File f) {
            try {
                String plName = f.getName();
                Category plCategory = db.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
                int[] foundPlaylists = findPlaylistIds(plCategory, plName);
                logDebug("parsePlaylist: search playlist name= " + plName + ", result= " + Arrays.toString(foundPlaylists));
                CategoryItem plItem = null;
                if (foundPlaylists.length > 0) {
                    plItem = plCategory.getItem(foundPlaylists[0]);
                    logDebug("parsePlaylist: playlist exist into mediaDB. id=" + Arrays.toString(foundPlaylists)
                            + "\nphysical playlist file=" + f + "\npl= " + plItem + "\ntracks into playlist= " + plItem.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS));
                } else {
                    int[] tracks = parsePlaylistTracks(db, f);
                    // A null result (missing file, or no entry resolved) deletes the file, while
                    // an empty array (unreadable file) keeps it. For example, a playlist whose
                    // entries all point to tracks absent from the database yields null and is
                    // removed.
                    boolean deleted = tracks == null;
                    if (tracks == null || tracks.length == 0) {
                        if (deleted && f.exists()) {
                            deleted = f.delete();
                        }
                        logDebug("parsePlaylist: not found track into mediaDB for physical playlist file= " + f + ", playlist file " + (deleted ? "deleted" : "not deleted"));
                    } else {
                        String plMetadata = f.getParentFile().getAbsolutePath();
                        plItem = plCategory.addItem(plMetadata, f.getName());
                        plItem.setTracks(tracks);
                        logDebug("parsePlaylist: parse # " + plItem + "\nphysical playlist file= " + f);
                    }
                }
                // Existing and newly created playlists are both rewritten from the database, so
                // the file on disk follows the database track list.
                if (plItem != null) {
                    writePlaylistFile(plItem);
                }
            } catch (MediaDBException e) {
                logError(e.getMessage(), e);
            }
        }

        /**
         * Collects the ids of every playlist whose title equals plName, in category order; the
         * caller uses only the first. An empty name or a failed item listing gives an empty array,
         * and a single item that fails to load is skipped.
         */
        private int[] findPlaylistIds(Category category, String plName) {
            if (!TextUtils.isEmpty(plName)) {
                int[] playlistIds = new int[0];
                try {
                    final int[] categoryItems = category.getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
                    for (final int itemId : categoryItems) {
                        try {
                            CategoryItem item = category.getItem(itemId);
                            if (plName.equals(item.getTitle())) {
                                playlistIds = ArrayUtils.add(playlistIds, item.getID());
                            }
                        } catch (MediaDBException e) {
                            logError(e.getMessage(), null);
                        }
                    }
                } catch (MediaDBException e) {
                    logError(e.getMessage(), null);
                }
                return playlistIds;
            }
            return new int[0];
        }

        /**
         * Returns null when the file is missing or no entry resolves, and an empty array when the
         * file cannot be read.
         */
        private int[] parsePlaylistTracks(IMediaDB db, File playlistFile) {
            if (!playlistFile.exists()) {
                logDebug("physical playlist file not found #" + playlistFile);
                return null;
            }
            SpecificPlaylist playlist = null;

            try {
                playlist = SpecificPlaylistFactory.getInstance().readFrom(playlistFile);
            } catch (IOException e) {
                e.printStackTrace();
                return new int[0];
            }
            if (playlist == null) {
                logDebug("Not read file #" + playlistFile);
                return null;
            }

            Playlist p = playlist.toPlaylist();
            AbstractPlaylistComponent[] playlistComponents = p.getRootSequence().getComponents();
            List<Integer> tracks = new ArrayList<>();
            for (AbstractPlaylistComponent component : playlistComponents) {
                if (component instanceof Media) {
                    Media m = (Media) component;
                    try {
                        // Entry URLs are percent-decoded as UTF-8, so %20 in a path becomes a
                        // space.
                        String trackPath = URLDecoder.decode(m.getSource().getURL().getPath(), "UTF-8");
                        if (!TextUtils.isEmpty(trackPath)) {
                            // Each entry is tried relative to the playlist's own folder first,
                            // then as an absolute path. Entries found in neither place are dropped
                            // without logging.
                            File track = new File(playlistFile.getParentFile(), trackPath);
                            if (!track.exists()) {
                                // absolute path
                                track = new File(trackPath);
                                if (!track.exists()) {
                                    continue;
                                }
                            }

                            // If the file exists but is not in the database, findTrackId throws,
                            // and the catch below drops only that entry.
                            int foundTrack = findTrackIdForFile(db, track);
                            tracks.add(foundTrack);
                        }
                    } catch (MalformedURLException | UnsupportedEncodingException | MediaDBException e) {
                        logError("Track with playlist not found", null);
                    }
                }
            }

            int[] res = ArrayUtils.toIntArray(tracks);
            return (res.length == 0) ? null : res;
        }

        private int findTrackIdForFile(IMediaDB db, File file) throws MediaDBException {
            if (file == null) {
                return -1;
            }
            // Only the immediate folder name and the file name are used for the lookup, not the
            // full path.
            String folderName = file.getParentFile().getName();
            String trackName = file.getName();

            return findTrackId(db, folderName, trackName);
        }

        private int findTrackId(IMediaDB db, String folderName, String trackName) throws MediaDBException {
            // For an empty folder or file name, -1 is returned without any search.
            if (TextUtils.isEmpty(folderName) || TextUtils.isEmpty(trackName)) {
                return -1;
            }

            Category category = db.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS);
            // Folders are matched by name alone. With two folders named Music, the first listed
            // one that holds a track of that name supplies the id.
            int[] folderList = category.search(folderName, IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_EQUAL, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);

            // take the first matching track from the folders with this name
            for (int fid : folderList) {
                try {
                    CategoryItem categoryItem = category.getItem(fid);
                    final int[] tracks = categoryItem.search(IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_TRACK, trackName, IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_EQUAL, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
                    if (tracks.length > 0) {
                        return tracks[0];
                    }
                } catch (MediaDBException e) {
                    logError(e.getMessage(), e);
                }
            }

            // nothing found: report the searched folders
            StringBuilder buffer = new StringBuilder();
            for (int id : folderList) {
                try {
                    buffer.append(category.getItem(id).toString());
                    buffer.append("\n");
                } catch (MediaDBException ignored) {
                }
            }
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_FOUND + " folderName=" + folderName + ", trackName=" + trackName + ", folderList= " + Arrays.toString(folderList) + "\n" + buffer.toString());
        }

        private void writePlaylistFile(CategoryItem plItem) throws MediaDBException {
            // The playlist's URL property is the base folder. Track paths under it are written
            // relative to it, and the playlist file is written there under the playlist title.
            // With no URL, nothing is written.
            int[] tracksInPlaylist = plItem.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);

            Playlist pl = new Playlist();
            String pathToRemove = plItem.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);
            if (TextUtils.isEmpty(pathToRemove)) {
                return;
            }
            pathToRemove = (new File(pathToRemove)).getAbsolutePath();
            for (int id : tracksInPlaylist) {
                try {
                    // A track that fails to load is left out of the written file.
                    TrackCategoryItem item = plItem.getTrack(id);
                    File f = new File(item.getURL(), item.getFileName());
                    String path = f.getAbsolutePath();

                    // Only true children of the base are made relative. With base /sdcard/pl, the
                    // path /sdcard/pl/a/b.mp3 is cut to /a/b.mp3 and then to a/b.mp3. The path
                    // /sdcard/plx/c.mp3 stays absolute because the trailing separator is required.
                    if (path.startsWith(pathToRemove.endsWith(File.separator) ? pathToRemove : pathToRemove + File.separator)) {
                        path = path.substring(pathToRemove.length());
                        if (path.length() > 1 && path.startsWith(File.separator)) {
                            path = path.substring(1, path.length());
                        }
                    }

                    Media media = new Media();
                    media.setSource(new Content(path));
                    pl.getRootSequence().addComponent(media);
                } catch (MediaDBException ignored) {
                }
            }

            //noinspection ConstantConditions
            File pLfile = new File(pathToRemove, plItem.getTitle());
            // The old file is deleted before writing. If the delete fails, the sync stops with
            // MediaDBException and the old file stays as it was.
            if (pLfile.exists()) {
                if (!pLfile.delete()) {
                    throw new MediaDBException("not synced with playlist file");
                }
            }

            pl.normalize();
            OutputStream fOutToPlFile = null;
            // Conversion goes through the m3u provider. Any failure while converting or writing
            // becomes MediaDBException, and the stream is still flushed and closed, with errors on
            // close ignored.
            try {
                final String m3u = "m3u";
                SpecificPlaylist sPl = SpecificPlaylistFactory.getInstance().getProvider(m3u).toSpecificPlaylist(pl);
                // Extended mode applies only when the provider actually returns an M3U instance.
                if (sPl instanceof M3U) {
                    ((M3U) sPl).setExtended(true);
                }
                fOutToPlFile = new FileOutputStream(pLfile);
                sPl.writeTo(fOutToPlFile, null);
            } catch (Throwable e) {
                throw new MediaDBException("not synced with playlist file");
            } finally {
                if (fOutToPlFile != null) {
                    try {
                        fOutToPlFile.flush();
                        fOutToPlFile.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        /**
         * Logs only when Logger.DEBUG is set.
         */
        private void logDebug(@SuppressWarnings("SameParameterValue") String msg) {
            if (Logger.DEBUG) {
                Logger.v(tag, msg);
            }
        }

        /**
         * Errors are also logged only in debug mode, so failures passed here leave no trace
         * otherwise.
         */
        private void logError(String msg, Throwable e) {
            if (Logger.DEBUG) {
                if (e == null) {
                    Logger.e(tag, msg);
                } else {
                    Logger.e(tag, msg, e);
                }
            }

        }
    }

    /**
     * For a storage-backed scan: with no plugin, run skips the playlist sync and sets the count
     * directly on the given storage, and pluginPackage is empty.
     */
    ScanMediaDBTask(MediaDBInstanceHelper dbHelper, String instanceId, Storage storage) {
        this.plugin = null;
        this.storage = storage;
        this.instanceId = instanceId;
        this.pluginPackage = "";
        this.dbHelper = dbHelper;
    }

    void setScanned(boolean scanned) {
        this.scanned = scanned;
    }
}
