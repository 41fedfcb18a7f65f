/*
 * Reads the playlist files behind the playlist entries in the media database and stores their
 * entries as database track IDs. parsePlayListsAndSaveIntoMediaDB walks every playlist ID and
 * calls parsePlaylistFileIntoMediaDB. That method skips lists that already have tracks and are not
 * flagged for parsing, parses the file at the playlist's URL plus title, resolves each media entry
 * to a file, looks up its track ID, writes the ID list and syncs. Two preference flags record
 * whether parsing is still needed, and getInstance lazily creates one shared instance.
 */
package com.telvitor.plugin.local.util.playlist;

import android.text.TextUtils;

import com.telvitor.core.media.db.models.PlaylistImpl;
import com.telvitor.core.player.App;
import com.telvitor.core.player.utils.PluginPreferences;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Playlist;
import com.telvitor.media.MediaDB;
import com.telvitor.parser.playlist.AbstractPlaylistComponent;
import com.telvitor.parser.playlist.Media;
import com.telvitor.parser.playlist.SpecificPlaylist;
import com.telvitor.parser.playlist.SpecificPlaylistFactory;
import com.telvitor.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class MediaDBParsePlaylist {

    public final static String TAG = MediaDBParsePlaylist.class.getSimpleName();

    private static MediaDBParsePlaylist instance = null;

    /**
     * Taken from the player manager once, at construction; it holds the two parse-state flags
     * written below.
     */
    private PluginPreferences mPluginPreferences = null;

    public MediaDBParsePlaylist() {
        mPluginPreferences = App.getPlayerManager().getPreferences();
    }

    /**
     * Synchronized so concurrent first calls create only one shared instance.
     */
    public synchronized static MediaDBParsePlaylist getInstance() {
        if (instance == null) {
            instance = new MediaDBParsePlaylist();
        }
        return instance;
    }

    public class ErrorParseException extends Exception {
        public ErrorParseException(String error) {
            super(error);
        }
    }

    /**
     * The entry's URL path is URL-decoded as UTF-8 and appended to the playlist's URL string with
     * no separator added, e.g. "/music" plus "/a%20b.mp3" gives "/music/a b.mp3". A null playlist
     * yields the decoded path alone, and an empty decoded path yields null.
     */
    private File getTrackFile(Media media, final Playlist playlist) throws MalformedURLException, UnsupportedEncodingException {
        File fileTrack = null;
        final String pathDecode = URLDecoder.decode(media.getSource().getURL().getPath(), "UTF-8");

        if (!TextUtils.isEmpty(pathDecode)) {
            String path = "";
            if (playlist != null) {
                path = playlist.getURL();
            }
            path += pathDecode;

            fileTrack = new File(path);
        }
        return fileTrack;
    }

    /**
     * A null file counts as not existing.
     */
    private Boolean isFileExist(final File file) {
        Boolean isExist = Boolean.FALSE;
        if (file != null && file.exists()) {
            isExist = Boolean.TRUE;
        }
        return isExist;
    }

    /**
     * Throws ErrorParseException when the factory returns no playlist. Otherwise it returns only
     * the root sequence's direct components, so entries inside nested sequences are not visited by
     * the caller.
     */
    private AbstractPlaylistComponent[] parsePlaylistFile(final String filePath) throws IOException, ErrorParseException {
        final File file = new File(filePath);
        final SpecificPlaylist specificPlaylist = SpecificPlaylistFactory.getInstance().readFrom(file);
        if (specificPlaylist == null) {
            throw new ErrorParseException("specificPlaylist == null");
        }
        return specificPlaylist.toPlaylist().getRootSequence().getComponents();
    }

    private boolean parsePlaylistFileIntoMediaDB(final Playlist playlist) throws IOException, ErrorParseException {
        boolean status = false;
        final List<Integer> trackIDs = new ArrayList<Integer>();

        //checking whether the playlist has already been parsed
        try {
            final boolean isNeedParseFile = ((PlaylistImpl)playlist).needsParsing();
            final int[] tracks = playlist.getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF);
            final int trackCount = tracks.length;
            //if not have to parse and playlist its in database
            if (!isNeedParseFile && trackCount > 0) {
                Logger.d(TAG, "ready #" + playlist);
                return true;
            }
        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
        }

        // The playlist file is expected at its URL folder plus its title.
        String str = playlist.getURL() + File.separator + playlist.getTitle();
        final AbstractPlaylistComponent[] components = parsePlaylistFile(str);
        //Resolve the track relative to the playlist folder if it exists there, otherwise use the raw path
        for (final AbstractPlaylistComponent component : components) {
            if (component instanceof Media) {
                boolean isFileTrackExist = isFileExist(getTrackFile((Media) component, playlist));
                Playlist newPlayList = null;
                if (isFileTrackExist) {
                    newPlayList = playlist;
                }

                // When the relative file is missing, a null playlist makes this the decoded path
                // on its own; the database lookup alone decides whether it is kept.
                final File track = getTrackFile((Media) component, newPlayList);
                if (track != null) {
                    try {
                        // Entries with no matching track in the database throw and are skipped
                        // silently, so the stored list can be shorter than the file.
                        trackIDs.add(MediaDB.getInstance().findTrackID(track.getParent(), track.getName()));
                    } catch (MediaDBException e) {
                    }
                }
            }
        }

        int[] items = new int[trackIDs.size()];
        for (int i = 0; i < trackIDs.size(); i++) {
            items[i] = trackIDs.get(i);
        }
        // If no entry resolved, the playlist's stored tracks are left as they were and false is
        // returned.
        if (items.length > 0) {
            try {
                MediaDB.getInstance().setPlaylistTracks(playlist, items);
                MediaDB.getInstance().sync();
                if (Logger.DEBUG) {
                    Logger.d(TAG, "parse # " + playlist);
                }
                status = true;
            } catch (final MediaDBException e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        }
        return status;
    }

    /**
     * Returns false only when the playlist IDs cannot be read; in that case the flags are set so
     * that a parse is still requested.
     */
    public boolean parsePlayListsAndSaveIntoMediaDB() {
        int[] playlistIDs;
        try {
            playlistIDs = MediaDB.getInstance().getItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        } catch (final MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
            mPluginPreferences.putBoolean("is_need_parse_playlist", true);
            mPluginPreferences.putBoolean("is_parse_playlist", false);
            return false;
        }

        for (int playlistID : playlistIDs) {
            //skip on invalid index
            if (playlistID == 0)
                continue;

            Playlist playlist = null;
            try {
                playlist = (Playlist) MediaDB.getInstance().getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, playlistID);
                // Failures on one playlist are logged and the loop moves on; the per-list result
                // is not used.
                parsePlaylistFileIntoMediaDB(playlist);
            } catch (final IOException e) {
                Logger.e(TAG, e.getMessage(), e);
            } catch (final ErrorParseException e) {
                Logger.e(TAG, e.getMessage(), e);
            } catch (final MediaDBException e) {
                Logger.e(TAG, e.getMessage(), e);
            }

        }

        //save that all playlists are parsed
        mPluginPreferences.putBoolean("is_need_parse_playlist", false);
        // Both flags mark parsing as done even when some playlists failed.
        mPluginPreferences.putBoolean("is_parse_playlist", true);

        return Boolean.TRUE;
    }
}
