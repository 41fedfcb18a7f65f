/*
 * Copies playlists from two outside sources into the media database as new playlist categories.
 * importAAlinQDBPlaylistIntoMediaDB takes name-to-paths lists from MediaDatabaseHelper, and
 * restoreAndroidPlaylists reads the system MediaStore playlists and their member file paths. Both
 * split each path into a folder and a file name, look up the track ID, and pass non-empty ID lists
 * to saveTrackIntoPlaylist. That method creates a playlist titled prefix plus name, sets its
 * tracks and syncs, but only when no existing playlist title matches. The two prefix fields are
 * static and are set by the constructor, so each new instance resets them for every caller.
 */
package com.telvitor.plugin.local.util.playlist;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.telvitor.core.media.db.MediaDatabaseHelper;
import com.telvitor.core.player.App;
import com.telvitor.core.player.utils.FileUtils;
import com.telvitor.core.player.utils.Utils;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Playlist;
import com.telvitor.media.MediaDB;
import com.telvitor.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PlaylistUtils {

    /**
     * Put in front of MediaStore playlist names when they are created, and also accepted when
     * titles are matched.
     */
    public static String PLAYLIST_PREFIX_ANDROID_DB;
    public static String PLAYLIST_PREFIX_AALINQ_DB;

    /**
     * Passed as the last argument to Logger.d calls for path tracing.
     */
    public static final boolean DEBUG_LOCAL = false;

    public static final String TAG = PlaylistUtils.class.getSimpleName();

    public PlaylistUtils() {
        PLAYLIST_PREFIX_ANDROID_DB = "";
        PLAYLIST_PREFIX_AALINQ_DB = "";
    }

    /**
     * Return the id of the track with the given folder path and file name.
     */
    private int getTrackID(String path, String name) throws MediaDBException{
        return MediaDB.getInstance().findTrackID(path, name);
    }

    /**
     * Return the ids of the tracks found in the media db for the given file paths.
     */
    private List<Integer> getTrackIDByListTrackPath(List<String> listTrackPath) {
        String name;
        String path;
        List<Integer> listTrackId = new ArrayList<Integer>();
        int trackID;
        for (String filePathTrack : listTrackPath) {
            name = FileUtils.getFileNameByFilePath(filePathTrack);
            // The folder is derived from the full path and the file name found just above.
            path = FileUtils.getParentFolderPathWithFilePath(filePathTrack, name);
            Logger.d(TAG, "path = " + path + " name = " + name, DEBUG_LOCAL);
            try {
                trackID = getTrackID(path, name);
                listTrackId.add(trackID);
            } catch (MediaDBException e) {
                e.printStackTrace();
            }
        }
        return listTrackId;
    }

    /**
     * Matches a title against the bare name or prefix plus name, case-sensitive; e.g. with prefix
     * "X_" and name "Rock", "Rock" and "X_Rock" match but "rock" does not.
     */
    private Boolean equalsPlaylistName(CharSequence aalinqName, String typeApp, String androidName){
        Boolean result = Boolean.FALSE;
        if (aalinqName.equals(androidName)) {
            result = Boolean.TRUE;
        } else if (aalinqName.equals(typeApp + androidName)) {
            result = Boolean.TRUE;
        }
        return result;
    }

    /**
     * Checks every playlist title in the database; if the ID list cannot be read, the name counts
     * as not existing, so the caller goes on to create it.
     */
    private boolean isPlaylistExistIntoMediaDB(String aalinqDBTypeApp, String playlistName){
        final int[] playlistIDs;
        try {
            playlistIDs = MediaDB.getInstance().getItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
            return false;
        }
        for (int playlistID : playlistIDs) {
            //skip on invalid index
            if (playlistID == 0)
                continue;

            Playlist playlist = null;
            try {
                playlist = (Playlist) MediaDB.getInstance().getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, playlistID);

                if (equalsPlaylistName(playlist.getTitle(), aalinqDBTypeApp, playlistName)) {
                    return true;
                } else {
                    //*****************
                    //cut the last extension if the name contains '.' and then check the playlist name,
                    //because playlists in the db may have an extension
                    //*****************
                    String name = playlist.getTitle();
                    // The last extension is cut off before a second comparison, e.g. "Rock.m3u"
                    // becomes "Rock" and "a.b.m3u" becomes "a.b".
                    int lastIndex = name.lastIndexOf(".");
                    if (lastIndex != -1) {
                        name = name.substring(0, lastIndex);
                        if (equalsPlaylistName(name, aalinqDBTypeApp, playlistName)) {
                            return true;
                        }
                    }
                }

            } catch (MediaDBException e) {
                // A read error on one playlist is logged and the search continues with the next.
                Logger.e(TAG, e.getMessage(), e);
            }
        }
        return false;
    }

    /**
     * Returns true only when a new playlist was created and synced; when a matching name already
     * exists, nothing is changed and false is returned.
     */
    private boolean saveTrackIntoPlaylist(String aalinqDBTypeApp, final String playlistName, List<Integer> listTracksId) {
        int[] tracksId = Utils.listIntToArray(listTracksId);

        boolean result = false;

        if (!isPlaylistExistIntoMediaDB(aalinqDBTypeApp, playlistName)) {
            int idNewCategory;
            try {
                // addCategory returns the new playlist's ID, which is used to fetch the Playlist
                // object that the tracks are set on.
                idNewCategory = MediaDB.getInstance().addCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, aalinqDBTypeApp + playlistName);
                final Playlist playlist = (Playlist) MediaDB.getInstance().getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, idNewCategory);
                MediaDB.getInstance().setPlaylistTracks(playlist, tracksId);
                MediaDB.getInstance().sync();
                if (Logger.DEBUG) {
                    Logger.d(TAG, ">>save play list with system #" + playlist.toString(), DEBUG_LOCAL);
                }
                result = true;
            } catch (MediaDBException e) {
                Logger.e(TAG, e.getMessage(), e);
            }

        }
        return result;
    }

    /**
     * Playlists with no resolved tracks are skipped, and the result reflects only the last save
     * attempted; earlier successes or failures do not affect it.
     */
    private Boolean addNewPlaylistIntoMediaDB(final Map<String, List<String>> listUrlPlaylist) {
        boolean result = Boolean.FALSE;

        for (String playlistName : listUrlPlaylist.keySet()) {
            List<Integer> listPlaylistTrackId = getTrackIDByListTrackPath(listUrlPlaylist.get(playlistName));
            if (!listPlaylistTrackId.isEmpty()) {
                result = saveTrackIntoPlaylist(PLAYLIST_PREFIX_AALINQ_DB, playlistName, listPlaylistTrackId);
            }
        }
        return result;
    }

    public Boolean importAAlinQDBPlaylistIntoMediaDB() {
        // The map is keyed by playlist name, with the track file paths as values.
        Map<String, List<String>> listUrlPlaylist = MediaDatabaseHelper.getInstance(App.get()).getPlayListsData();
        return addNewPlaylistIntoMediaDB(listUrlPlaylist);
    }

    /**
     * Restore playlists into the media db from the system media store
     */
    public boolean restoreAndroidPlaylists() {
        // Only column 0 (_ID) and column 1 (NAME) are read below.
        final String[] columns = new String[]{
                MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME,
                MediaStore.Audio.Playlists.NAME
        };

        final String[] columns2 = new String[]{
                MediaStore.Audio.Playlists.Members.DATA,
        };

        final Uri uriPlaylist = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        //uriPlaylist returns the playlist id and name; for each playlist the member track paths are read
        final Cursor cursorPlaylist = App.get().getContentResolver().query(uriPlaylist, columns, null, null, null);
        if (cursorPlaylist != null) {
            cursorPlaylist.moveToFirst();
            while (!cursorPlaylist.isAfterLast()) {
                long id = cursorPlaylist.getLong(0);
                String nameAndroidPlaylist = cursorPlaylist.getString(1);
                // Member rows for this playlist on the "external" volume; their DATA column holds
                // each track's file path.
                final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
                final Cursor cursorTrackInPlaylist = App.get().getContentResolver().query(uri, columns2, null, null, null);
                if (cursorTrackInPlaylist != null) {
                    if (cursorTrackInPlaylist.getCount() > 0) {
                        String path;
                        String name;
                        String currentPath;
                        int trackID;
                        ArrayList<Integer> listTrackId = new ArrayList<Integer>();
                        cursorTrackInPlaylist.moveToFirst();
                        while (!cursorTrackInPlaylist.isAfterLast()) {
                            path = cursorTrackInPlaylist.getString(0);
                            // Rows without a path are skipped.
                            if (path != null) {
                                name = FileUtils.getFileNameByFilePath(path);
                                currentPath = FileUtils.getParentFolderPathWithFilePath(path, name);
                                try {
                                    trackID = getTrackID(currentPath, name);
                                    listTrackId.add(trackID);
                                    if (Logger.DEBUG) {
                                        Logger.d(TAG, "[add] " + currentPath + name, DEBUG_LOCAL);
                                    }
                                } catch (final MediaDBException e) {
                                    //track was not found
                                    Logger.d(TAG, "[not add] " + currentPath + name, DEBUG_LOCAL);
                                    Logger.w(TAG, e.getMessage());
                                }
                            }
                            cursorTrackInPlaylist.moveToNext();
                        }
                        int countMediaInPlaylist = listTrackId.size();

                        // A playlist is saved only if it has a name and at least one track was
                        // found in the database.
                        if (nameAndroidPlaylist != null) {
                            if (countMediaInPlaylist > 0) {
                                saveTrackIntoPlaylist(PLAYLIST_PREFIX_ANDROID_DB, nameAndroidPlaylist, listTrackId);
                            }
                        }
                    }
                    cursorTrackInPlaylist.close();
                }
                cursorPlaylist.moveToNext();
            }
            cursorPlaylist.close();
        }
        // Always true; whether each playlist was saved is not reported.
        return Boolean.TRUE;
    }
}
