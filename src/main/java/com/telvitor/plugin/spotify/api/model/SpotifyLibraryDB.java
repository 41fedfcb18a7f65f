/*
 * Keeps the signed-in user's Spotify library in a local media database and in step with the
 * Spotify Web API, through one shared instance from getInstance. init stores the database and the
 * User that almost every method reads, and close or deinit clears them; until init runs,
 * getDefaultMediaDB throws NOT_INITIALIZED. Library tracks are the songs whose favorite property
 * is 1, and album and artist id lists built from them are cached until a saved flag changes. Edits
 * usually call the remote API first and change local rows only when it succeeds. sync pulls saved
 * tracks, then playlists, then reconciles offline flags with the download cache and notifies
 * listeners.
 */
package com.telvitor.plugin.spotify.api.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.telvitor.dashlinq.utils.CategoryItemUtils;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY;
import com.telvitor.db.IMediaDB.CATEGORY_ITEM_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_SORT_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.IMediaDB.OPERATION_PRIORITY;
import com.telvitor.db.IMediaDB.PROPERTY_COMPARE_OPERATOR;
import com.telvitor.db.IMediaDB.SearchFilter;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.spotify.Plugin;
import com.telvitor.plugin.spotify.impl.BasePlaylist;
import com.telvitor.plugin.spotify.impl.MediaCacheManager;
import com.telvitor.plugin.spotify.impl.User;
import com.telvitor.plugin.spotify.impl.browser.BrowserAlbum;
import com.telvitor.plugin.spotify.impl.browser.BrowserArtist;
import com.telvitor.plugin.spotify.impl.browser.BrowserPlaylist;
import com.telvitor.plugin.spotify.impl.browser.BrowserTrack;
import com.telvitor.plugin.spotify.impl.library.LibraryAlbum;
import com.telvitor.plugin.spotify.impl.library.LibraryArtist;
import com.telvitor.plugin.spotify.impl.library.LibraryPlaylist;
import com.telvitor.plugin.spotify.impl.library.LibraryTrack;
import com.telvitor.plugin.spotify.utils.NotifyHelper;
import com.telvitor.plugin.spotify.utils.SpotifyLogger;
import com.telvitor.plugin.spotify.utils.SpotifyUtils;
import com.telvitor.utils.ArrayUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class SpotifyLibraryDB {
    /**
     * Log tag for every SpotifyLogger call in this class.
     */
    private static final String TAG = SpotifyLibraryDB.class.getSimpleName();
    /**
     * Playlist ids at or above this value are library playlists; id 0 is kept apart and is
     * returned by getOnTheGoPlaylist.
     */
    private static final int LIBRARY_PLAYLISTS_START_ID = 1;
    /**
     * Number of path buckets that tracks are spread across; getFolderNameBySpotifyUri maps each
     * URI to one of them.
     */
    private static final int TRACK_FOLDERS_NUM = 100;
    /**
     * Page sizes for paging through saved tracks, library playlists and playlist tracks; each loop
     * advances its offset by the matching limit.
     */
    private static final int SYNC_TRACKS_LIMIT = 50;
    private static final int SYNC_PLAYLISTS_LIMIT = 50;
    private static final int SYNC_PLAYLIST_TRACKS_LIMIT = 100;
    /**
     * Lazily created shared instance, guarded by the static synchronized getInstance and deinit.
     */
    private static SpotifyLibraryDB sInstance;

    /**
     * Set by init and cleared by close; every database access goes through getDefaultMediaDB,
     * which turns a null here into NOT_INITIALIZED.
     */
    private IMediaDB mDefaultMediaDB;
    /**
     * Current user, set by init, replaced by updateUser only for the same id, and cleared by
     * close; checkConnection fails while it is null.
     */
    @Nullable
    private User mUser;

    /**
     * Filter that defines the library: only tracks whose favorite property equals 1 pass, and it
     * is the default for getTracks, getAlbumTracks and getArtistTracks.
     */
    private final SearchFilter mLibraryTracksFilter = new SearchFilter(
            CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE,
            PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_EQUAL,
            1
    );

    /**
     * Cached album and artist id lists built from library tracks; null means stale, and getAlbums
     * or getArtists rebuild them on the next call.
     */
    private int[] mLibraryAlbumsCache;
    private int[] mLibraryArtistsCache;

    /**
     * Private so the only instance comes from getInstance.
     */
    private SpotifyLibraryDB() {

    }

    /**
     * Sends the tracks' URLs to Spotify in batches of at most 100, flushing when the batch fills
     * or at the last track; 250 tracks give three calls of 100, 100 and 50. Only the snapshot
     * returned by the last call is stored, and an empty array makes no call and leaves the
     * snapshot unchanged.
     */
    private void addTracksToPlaylistAPI(
            LibraryPlaylist playlist,
            LibraryTrack[] tracks
    ) throws MediaDBException {
        checkConnection();

        User user = mUser;

        List<String> uriList = new LinkedList<>();
        PlaylistSnapshotID sn = null;
        for (int i = 0; i < tracks.length; i++) {
            LibraryTrack track = tracks[i];
            uriList.add(track.getURL());
            // The size check flushes a full batch, and the index check flushes the remainder after
            // the final track.
            if (uriList.size() >= 100 || i == tracks.length - 1) {
                try {
                    sn = SpotifyAPI.getInstance().addTracksToPlaylist(user.getID(), playlist.getUrl(),
                            uriList
                    );
                } catch (IOException e) {
                    SpotifyLogger.e(TAG, e.getMessage());
                    throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR,
                            "Error while adding tracks to playlist: " + e);
                }
                // Clearing the reused list starts the next batch empty.
                uriList.clear();
            }
        }

        if (sn != null) {
            playlist.setSnapshotId(sn.snapshot_id);
        }
    }

    /**
     * Precondition for every remote call: the plugin must report a current user, internet must be
     * available, and init must have set mUser, checked in that order so the first failing
     * condition decides the exception type.
     */
    private void checkConnection() throws MediaDBException {
        try {

            if (Plugin.getInstance().getCurrentUser() == null) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
            }

            if (!Plugin.getInstance().isInternetAvailable()) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INTERNET_NOT_CONNECTED);
            }
        } catch (IPlugin.NotInitializedException e) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        if (mUser == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

    }

    /**
     * Reconciles each track's offline property with the download cache by checking every track,
     * not only library ones, since the filter is null. A track marked offline whose file is not
     * downloaded is set to 0, and a track not marked offline whose file is downloaded is set to 1.
     */
    private void checkOfflineTracksIntegrity() throws MediaDBException {
        int[] libraryTracks = getTracks(CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME,
                null
        );

        for (int trackId : libraryTracks) {
            TrackCategoryItem track = getTrackById(trackId);
            if (track.getPropertyLong(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) == 1) {
                MediaCacheManager cacheManager = MediaCacheManager.getInstance();
                String id = MediaCacheManager.getIdFromUrl(track.getURL());
                if (!cacheManager.isFileDownloaded(id)) {
                    SpotifyLogger.d(TAG, "Something wrong with track: " + track.toString());
                    track.setPropertyLong(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE, 0);
                }
            } else {
                MediaCacheManager cacheManager = MediaCacheManager.getInstance();
                String id = MediaCacheManager.getIdFromUrl(track.getURL());
                if (cacheManager.isFileDownloaded(id)) {
                    SpotifyLogger.d(TAG, "Something wrong with track: " + track.toString());
                    track.setPropertyLong(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE, 1);
                }
            }
        }
    }

    private void clearAlbumsCache() {
        mLibraryAlbumsCache = null;
    }

    private void clearArtistsCache() {
        mLibraryArtistsCache = null;
    }

    /**
     * Adds an entry to the covers category whose name is the given path or URL and returns the new
     * item's id, which getStoredCoverById can then load.
     */
    private int createCover(String coverPath) throws MediaDBException {
        IMediaDB mediaDB = getDefaultMediaDB();
        Category coverCategory = mediaDB.getCategory(CATEGORY_TYPE.CATEGORY_TYPE_COVERS);
        CategoryItem cover = coverCategory.addItem(null, coverPath);
        return cover.getID();
    }

    /**
     * Creates the local row for a remote playlist. The remote name wins and playlistName is used
     * only when it is null; the name is trimmed, the row is added to the playlists category, and
     * the playlist URI and snapshot id are stored on it. A null playlist, a missing name or an
     * unbuildable URI gives INPUT_PARAMETER_IS_INVALID.
     */
    private LibraryPlaylist createPlaylist(PlaylistBase playlist,
                                           @Nullable String playlistName
    ) throws MediaDBException {
        String name = (playlist != null ? playlist.name : null);
        name = (name != null ? name : playlistName);
        if (playlist == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
        }

        String url = SpotifyAPI.composePlaylistURI(playlist);
        if (name == null || url == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
        }

        SpotifyLogger.d(TAG, "Create playlist = " + name.trim() + ". Uri = " + url);

        IMediaDB mediaDB = getDefaultMediaDB();
        Category playlistsCategory = mediaDB.getCategory(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        CategoryItem item = playlistsCategory.addItem(null, name.trim());

        LibraryPlaylist libraryPlaylist = getPlaylistById(item.getID());
        libraryPlaylist.setUrl(url);
        libraryPlaylist.setSnapshotId(playlist.snapshot_id);
        return libraryPlaylist;
    }

    /**
     * Closes and drops the shared instance, so the next getInstance call builds a fresh object
     * that needs init again.
     */
    synchronized public static void deinit() {
        if (sInstance != null) {
            sInstance.close();
            sInstance = null;
        }
    }

    /**
     * Removes only the local playlist row; callers decide whether Spotify must be told first.
     */
    private void deletePlaylistFromDB(int playlistId) throws MediaDBException {

        Category playlistsCategory = getDefaultMediaDB().getCategory(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        playlistsCategory.removeItem(playlistId);

    }

    /**
     * Clears covers on every track. The first track's cover id is the probe: when it is -1 the
     * whole pass is skipped, which makes a second run cheap once covers were cleared. Errors on
     * single tracks are ignored so the rest are still processed, and an outer error ends the pass
     * quietly, so init never fails because of it.
     */
    private void fixCovers() {
        try {
            int[] libraryTracks = getTracks(CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                    CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                    OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME,
                    null
            );
            if (libraryTracks.length == 0) {
                return;
            }
            LibraryTrack track = getTrackById(libraryTracks[0]);
            if (track.getPropertyLong(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_COVER_ID) == -1) {
                return;
            }

            for (int trackId : libraryTracks) {
                LibraryTrack libraryTrack = getTrackById(trackId);
                try {
                    libraryTrack.setCover(null);
                } catch (MediaDBException e) {
                }
            }
        } catch (MediaDBException e) {
        }
    }

    /**
     * Follows a playlist on Spotify, fetches its full data and stores it locally through
     * syncPlaylist, so the local copy appears only after both remote calls succeed.
     */
    private void followPlaylist(String playlistUri) throws MediaDBException {
        checkConnection();

        User user = mUser;

        try {
            SpotifyAPI.getInstance().followPlaylist(user.getID(), playlistUri);
        } catch (IOException e) {
            SpotifyLogger.e(TAG, e.getMessage());
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR,
                    "Unable to follow playlist: " + e);
        }

        Playlist playlist;
        try {
            playlist = SpotifyAPI.getInstance().getPlaylist(user.getID(), playlistUri);
        } catch (IOException e) {
            SpotifyLogger.e(TAG, e.getMessage());
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR,
                    "Unable to follow playlist: " + e);
        }

        syncPlaylist(playlist);

    }

    /**
     * Returns every album and artist in the database, library or not; getAlbums, getArtists and
     * getAlbumBySpotifyUri narrow these down.
     */
    private int[] getAllAlbums() throws MediaDBException {
        IMediaDB mediaDB = getDefaultMediaDB();
        Category albumsCategory = mediaDB.getCategory(CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS);
        return albumsCategory.getItems(OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
    }

    private int[] getAllArtists() throws MediaDBException {
        IMediaDB mediaDB = getDefaultMediaDB();
        Category artistsCategory = mediaDB.getCategory(CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS);
        return artistsCategory.getItems(OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
    }

    private IMediaDB getDefaultMediaDB() throws MediaDBException {
        IMediaDB defaultMediaDB = mDefaultMediaDB;
        if (defaultMediaDB == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        return defaultMediaDB;
    }

    /**
     * The bucket is the URI hash's absolute value modulo TRACK_FOLDERS_NUM written as a decimal
     * string; a hash of -1234 gives 1234 and the folder "34". obtainTrack stores tracks under this
     * folder and getTrackIdBySpotifyURI searches it, so both must keep using the same mapping.
     */
    private String getFolderNameBySpotifyUri(String spotifyUri) {
        // Tracks are spread over a fixed number of folders by the hash of their URI
        int redId = Math.abs(spotifyUri.hashCode());

        return String.valueOf(redId % TRACK_FOLDERS_NUM);
    }

    synchronized public static SpotifyLibraryDB getInstance() {
        if (sInstance == null) {
            sInstance = new SpotifyLibraryDB();
        }

        return sInstance;
    }

    /**
     * Linear scan of library playlists, which excludes id 0, for an exact URL match. A missing
     * playlist is signalled with INVALID_ID, which syncPlaylist and isPlaylistFollowed treat as
     * not found.
     */
    private LibraryPlaylist getPlaylistBySpotifyURI(String uri) throws MediaDBException {
        int[] playlists = getPlaylists();
        for (int id : playlists) {
            LibraryPlaylist playlistById = getPlaylistById(id);
            String url = playlistById.getUrl();
            if (url == null || !url.equals(uri)) {
                continue;
            }

            return playlistById;
        }

        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
    }

    private CoverCategoryItem getStoredCoverById(int coverId) throws MediaDBException {
        IMediaDB mediaDB = getDefaultMediaDB();
        Category coverCategory = mediaDB.getCategory(CATEGORY_TYPE.CATEGORY_TYPE_COVERS);
        return (CoverCategoryItem) coverCategory.getItem(coverId);
    }

    /**
     * Turns the -1 returned by getTrackIdBySpotifyURI into NOT_FOUND, so callers get either a
     * track or an exception.
     */
    private LibraryTrack getTrackBySpotifyURI(String spotifyUri) throws MediaDBException {
        int trackId = getTrackIdBySpotifyURI(spotifyUri);
        if (trackId == -1) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_FOUND);
        }

        return getTrackById(trackId);
    }

    /**
     * Path under the Spotify music folder whose last part is the bucket name, for example the
     * music folder plus "/34".
     */
    private String getTrackPathBySpotifyUri(String spotifyUri) {
        return PluginID.SPOTIFY.getMusicFolder() + File.separator + getFolderNameBySpotifyUri(spotifyUri);
    }

    /**
     * False when no user is set; otherwise compares ids exactly.
     */
    private boolean isCurrentUser(String id) {
        User user = mUser;
        return (user != null && user.getID().equals(id));
    }

    private boolean isTrackInLibrary(int trackId) throws MediaDBException {
        LibraryTrack track = getTrackById(trackId);
        return track.isFavorite();
    }

    /**
     * Find-or-create for a Web API track: an existing local id for the same URI is returned
     * unchanged, otherwise a row is added with the first artist's name, or empty text, and the
     * album name. For a new track the album's URL is set and, when the album has no cover yet, the
     * first image URL becomes its cover. Synchronized so two callers cannot add the same URI
     * twice.
     */
    synchronized private int obtainTrack(Track track) throws MediaDBException {
        int id = getTrackIdBySpotifyURI(track.uri);
        if (id != -1) {
            return id;
        }
        String artist = (track.artists != null && track.artists.size() > 0 ? track.artists.get(0).name : "");
        String album = (track.album != null ? track.album.name : "");

        IMediaDB mediaDB = getDefaultMediaDB();
        TrackCategoryItem trackItem = mediaDB.addTrack(
                getTrackPathBySpotifyUri(track.uri), track.uri,
                track.name, artist, album, "", 0, track.track_number,
                (int) track.duration_ms, 0);

        if (track.album != null) {
            LibraryTrack libraryTrack = getTrackById(trackItem.getID());
            LibraryAlbum libraryAlbum = new LibraryAlbum(
                    libraryTrack.getCategoryItem(CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0));
            libraryAlbum.setProperty(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL, track.album.uri);

            if (track.album.images != null && track.album.images.size() > 0 && libraryAlbum.getCover() == null) {
                libraryAlbum.setCover(getStoredCoverById(createCover(track.album.images.get(0).url)));
            }
        }

        return trackItem.getID();
    }

    /**
     * Same find-or-create as the Track overload, fed from a browser track's categories. Missing
     * artist or album categories are printed and leave empty names, so the track is still added;
     * the album URL and a cover copied from the browser album's full path are applied only when
     * the browser album was read.
     */
    synchronized private int obtainTrack(BrowserTrack track) throws MediaDBException {
        int id = getTrackIdBySpotifyURI(track.getURL());
        if (id != -1) {
            return id;
        }
        String artist = "";
        try {
            BrowserArtist artistsCategory = (BrowserArtist) track.getCategoryItem(CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS, 0);
            artist = artistsCategory.getTitle();
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
        String album = "";
        BrowserAlbum browserAlbum = null;

        try {
            browserAlbum = (BrowserAlbum) track.getCategoryItem(CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0);
            album = browserAlbum.getTitle();

        } catch (MediaDBException e) {
            e.printStackTrace();
        }

        IMediaDB mediaDB = getDefaultMediaDB();
        TrackCategoryItem trackItem = mediaDB.addTrack(
                getTrackPathBySpotifyUri(track.getURL()), track.getURL(),
                track.getTitle(), artist, album, "", 0, track.getTrackNum(),
                track.getDuration(), (int) track.getSize()
        );

        if (browserAlbum != null) {
            LibraryTrack libraryTrack = getTrackById(trackItem.getID());
            LibraryAlbum libraryAlbum = new LibraryAlbum(
                    libraryTrack.getCategoryItem(CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0));
            libraryAlbum.setProperty(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL,
                    browserAlbum.getProperty(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL));

            if (browserAlbum.getCover() != null && libraryAlbum.getCover() == null) {
                libraryAlbum.setCover(
                        getStoredCoverById(
                                createCover(
                                        browserAlbum.getCover().getProperty(
                                                CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FULL_PATH
                                        )
                                )
                        )
                );
            }
        }

        return trackItem.getID();
    }

    /**
     * Only the remote part of saving or removing a saved track; local flags are set by the callers
     * afterwards, so a network error leaves the local state as it was.
     */
    private void saveRemoveTrackAPI(String uri, boolean save) throws MediaDBException {
        checkConnection();

        User user = mUser;
        if (save) {
            try {
                SpotifyAPI.getInstance().saveTrackToLibrary(user.getID(), uri);
            } catch (IOException e) {
                SpotifyLogger.e(TAG, e.getMessage());
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR,
                        "Unable to save track");
            }
        } else {
            try {
                SpotifyAPI.getInstance().removeTrackFromLibrary(user.getID(), uri);
            } catch (IOException e) {
                SpotifyLogger.e(TAG, e.getMessage());
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR,
                        "Unable to remove track");
            }
        }
    }

    /**
     * Linear search over the given ids by exact URL, returning -1 when none match; syncTracks uses
     * it against its pre-loaded list of library tracks.
     */
    private int searchTrackBySpotifyURI(List<Integer> tracksIds, String uri) throws MediaDBException {
        for (Integer trackId : tracksIds) {
            LibraryTrack libraryTrack = getTrackById(trackId);
            if (uri.equals(libraryTrack.getURL())) {
                return libraryTrack.getID();
            }
        }
        return -1;
    }

    private void setTrackSaved(int id, boolean save) throws MediaDBException {
        LibraryTrack track = getTrackById(id);

        setTrackSaved(track, save);
    }

    /**
     * Changing the favorite flag changes library membership, so both cached id lists are dropped
     * and rebuilt on next read.
     */
    private void setTrackSaved(LibraryTrack track, boolean save) throws MediaDBException {
        track.setFavorite(save, true);

        clearAlbumsCache();
        clearArtistsCache();
    }

    /**
     * Brings one remote playlist into the local database and returns its local id, or -1 when it
     * had to be created. An existing copy is refreshed only when the remote snapshot is non-null
     * and differs from the stored one; the new snapshot is saved after the tracks, so a failed
     * track sync leaves the old snapshot and the next sync tries again.
     */
    private int syncPlaylist(PlaylistBase playlist) throws MediaDBException {
        SpotifyLogger.d(TAG, "Sync playlist = " + playlist.name + ". Url = " + SpotifyAPI.composePlaylistURI(playlist));

        if (playlist.name.equalsIgnoreCase("on the go")) {
            // "on the go" playlists are not synced
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
        }
        LibraryPlaylist syncPlaylist = null;

        try {
            // A not-found result is expected here and only means the playlist must be created; any
            // other error type is passed on.
            syncPlaylist = getPlaylistBySpotifyURI(SpotifyAPI.composePlaylistURI(playlist));
        } catch (MediaDBException e) {
            if (e.getType() != MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID) {
                throw e;
            }
        }

        if (syncPlaylist != null) {
            if (playlist.snapshot_id != null && !playlist.snapshot_id.equals(syncPlaylist.getSnapshotId())) {
                // Snapshots do not equal - sync tracks
                if (playlist.name != null && !playlist.name.equals(syncPlaylist.getTitle())) {
                    // nameOnly is true, so only the local title changes and no rename request is
                    // sent back to Spotify.
                    renamePlaylist(syncPlaylist, playlist.name, true);
                }

                syncPlaylistTracks(syncPlaylist);
                syncPlaylist.setSnapshotId(playlist.snapshot_id);
            }
            return syncPlaylist.getID();
        } else {
            LibraryPlaylist newPlaylist = createPlaylist(playlist, null);
            try {
                syncPlaylistTracks(newPlaylist);
            } catch (MediaDBException e) {
                // The local copy already holds the remote snapshot, so it is removed to let the
                // next sync create it again.
                deletePlaylistFromDB(newPlaylist.getID());
                throw e;
            }
        }
        // Returning -1 for a new playlist cannot match the local ids that syncPlaylists collected
        // beforehand, so the new row is never picked for deletion.
        return -1;
    }

    /**
     * Rebuilds a playlist's track list from Spotify, paging 100 at a time while the page reports a
     * next link; 230 tracks are read at offsets 0, 100 and 200. Each item is turned into a local
     * id with obtainTrack, and the full list then replaces the playlist's tracks in one call.
     */
    private void syncPlaylistTracks(LibraryPlaylist playlist) throws MediaDBException {
        checkConnection();

        User user = mUser;

        if (user == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        PlaylistTracks tracksPager;
        LinkedList<Integer> libraryTracks = new LinkedList<>();
        int offset = 0;
        do {
            try {
                tracksPager = SpotifyAPI.getInstance().getPlaylistTracks(user.getID(), playlist.getUrl(),
                        SYNC_PLAYLIST_TRACKS_LIMIT, offset);
            } catch (IOException e) {
                SpotifyLogger.e(TAG, e.getMessage());
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR,
                        String.format("Error requesting Spotify (%s)", e.toString()));
            }
            List<PlaylistTrack> items = tracksPager.items;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).track == null) {
                    // don't set null tracks
                    continue;
                }
                int id = obtainTrack(items.get(i).track);

                libraryTracks.add(id);
            }
            offset += SYNC_PLAYLIST_TRACKS_LIMIT;
        } while (tracksPager.next != null);

        SpotifyLogger.d(TAG, "Sync playlist tracks = " + playlist.getTitle() + ". Url = " + playlist.getUrl() +
                ". Tracks = " + libraryTracks.size());

        playlist.setTracks(ArrayUtils.toIntArray(libraryTracks), true);

    }

    /**
     * Starts from every local library playlist as a deletion candidate, syncs each remote playlist
     * page by page, and strikes the ids that come back. A playlist that fails is logged and
     * skipped without stopping the others. Candidates left after the last page are deleted
     * locally.
     */
    private void syncPlaylists() throws MediaDBException {
        SpotifyLogger.d(TAG, "Sync playlists");
        checkConnection();

        int offset = 0;
        boolean hasNext;
        LibraryPlaylists pListsHolder;

        User user = mUser;

        if (user == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        LinkedList<Integer> deletedPlaylistIds = new LinkedList<>();
        int[] localPlaylists = getPlaylists();
        for (int playlistId : localPlaylists) {
            deletedPlaylistIds.add(playlistId);
        }

        do {
            try {
                pListsHolder = SpotifyAPI.getInstance().getLibraryPlaylists(
                        user.getID(), SYNC_PLAYLISTS_LIMIT, offset);
            } catch (IOException e) {
                SpotifyLogger.e(TAG, e.getMessage());
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR,
                        String.format("Error requesting Spotify (%s)", e.toString()));
            }
            for (PlaylistSimple playlist : pListsHolder.items) {
                int id;
                try {
                    id = syncPlaylist(playlist);
                } catch (MediaDBException e) {
                    e.printStackTrace();
                    SpotifyLogger.e(TAG, "Error syncing playlist: " + playlist.name +
                            " URI: " + SpotifyAPI.composePlaylistURI(playlist));
                    continue;
                }
                if (deletedPlaylistIds.contains(id)) {
                    // The cast picks remove(Object), removing the id value rather than the element
                    // at that index.
                    deletedPlaylistIds.remove((Integer) id);
                }
            }

            hasNext = pListsHolder.next != null;
            offset += SYNC_PLAYLISTS_LIMIT;

        } while (hasNext);

        for (Integer deletedId : deletedPlaylistIds) {
            deletePlaylistFromDB(deletedId);
        }

    }

    /**
     * Mirrors the remote saved-tracks list into the favorite flags. Every local library track
     * starts as a candidate for unsaving; remote tracks found locally are struck and their albums
     * collected, and remote tracks not found are created and marked saved. Candidates left after
     * paging are unmarked. A second pass then fills album track counts and years from the Web API.
     */
    private void syncTracks() throws MediaDBException {
        SpotifyLogger.d(TAG, "Sync tracks");
        checkConnection();

        int offset = 0;
        boolean hasNext;

        User user = mUser;

        final LinkedList<Integer> tracksToUnsave = new LinkedList<>();
        final LinkedList<LibraryAlbum> tracksToUpdate = new LinkedList<>();

        final LinkedList<Integer> localTracks = new LinkedList<>();
        int[] allLocalTracks = getTracks();
        SpotifyLogger.d(TAG, "Local: " + allLocalTracks.length);
        for (int local : allLocalTracks) {
            localTracks.add(local);
            tracksToUnsave.add(local);
        }

        Map<Integer, LibraryAlbum> tracksAlbums = new Hashtable<>();

        do {
            LibraryTracks tracksHolder;
            try {
                tracksHolder = SpotifyAPI.getInstance().getLibraryTracks(user.getID(), SYNC_TRACKS_LIMIT, offset);
            } catch (IOException e) {
                SpotifyLogger.e(TAG, e.getMessage());
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR,
                        String.format("Error requesting Spotify (%s)", e.toString()));
            }
            for (com.telvitor.plugin.spotify.api.model.LibraryTrack track : tracksHolder.items) {
                // Searching the list loaded before paging means tracks created during this run are
                // never looked up again.
                Integer localTrackId = searchTrackBySpotifyURI(localTracks, track.track.uri);
                if (localTrackId != -1) {
                    // localTrackId is an Integer, so remove(Object) deletes the matching value,
                    // not an element by index.
                    tracksToUnsave.remove(localTrackId);
                    try {
                        LibraryAlbum libraryAlbum = new LibraryAlbum(getTrackById(localTrackId)
                                .getCategoryItem(CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0));
                        // Album URLs that are not exactly 36 characters long are replaced with the
                        // remote album URI.
                        if (libraryAlbum.getUrl().length() != 36) {
                            libraryAlbum.setUrl(track.track.album.uri);
                        }
                        // Keyed by album id so each album object is reused by the album pass below
                        // instead of being loaded again.
                        tracksAlbums.put(libraryAlbum.getID(), libraryAlbum);
                    } catch (MediaDBException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                LibraryTrack localTrack = getTrackById(obtainTrack(track.track));
                setTrackSaved(localTrack, true);
            }
            hasNext = tracksHolder.next != null;
            offset += SYNC_TRACKS_LIMIT;
        } while (hasNext);
        for (Integer localTrack : tracksToUnsave) {
            setTrackSaved(localTrack, false);
        }

        List<LibraryAlbum> albumsToUpdate = new ArrayList<>();
        List<String> albumIds = new ArrayList<>();
        try {
            int[] localAlbums = getAlbums();
            for (int id : localAlbums) {
                LibraryAlbum libraryAlbum = null;
                if (tracksAlbums.containsKey(id)) {
                    libraryAlbum = tracksAlbums.get(id);
                } else {
                    libraryAlbum = getAlbumById(id);
                }
                // Only albums whose total tracks is -6 and whose URL is 36 characters long are
                // queued, and each queued album adds exactly one entry to albumIds, the text
                // "null" when no id can be taken from the URL, so albumIds[i] and
                // albumsToUpdate[i] stay paired.
                if (libraryAlbum.getTotalTracks() == -6 && libraryAlbum.getUrl().length() == 36) {
                    albumsToUpdate.add(libraryAlbum);
                    String uri = SpotifyAPI.getAlbumIDFromURI(libraryAlbum.getUrl());
                    albumIds.add((uri == null ? "null" : uri));
                }
            }
            int start = 0;
            // Albums are requested in chunks of 20
            final int limit = 20;
            List<Album> albums = new ArrayList<>();
            // 45 queued ids are sent as three requests of 20, 20 and 5; any failing request ends
            // the loop early.
            while (start < albumIds.size()) {
                List<String> ids = new ArrayList<>();
                for (int i = start; i < (start + limit) && i < albumIds.size(); i++) {
                    ids.add(albumIds.get(i));
                }
                if (!ids.isEmpty()) {
                    try {
                        Albums fullAlbums = SpotifyAPI.getInstance().getAlbums(
                                user.getID(),
                                ids.toArray(new String[ids.size()])
                        );
                        albums.addAll(fullAlbums.albums);
                    } catch (Exception e) {
                        break;
                    }
                }
                start += limit;
            }
            // Results are applied only when every chunk came back, because position i in albums
            // must match position i in albumsToUpdate; after a failed chunk no album is changed.
            if (albums.size() == albumIds.size()) {
                for (int i = 0; i < albums.size(); i++) {
                    Album album = albums.get(i);
                    if (album == null) {
                        continue;
                    }
                    LibraryAlbum libraryAlbum = albumsToUpdate.get(i);
                    if (album.tracks != null) {
                        libraryAlbum.setTotalTracks(album.tracks.total);
                    }
                    if (album.release_date != null) {
                        int year = SpotifyAPI.parseYearFromDate(album.release_date);
                        // The year is written only when parsing does not return -6.
                        if (year != -6) {
                            libraryAlbum.setYear(year);
                        }
                    }
                }
            }

        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    private void updateTrackAlbum(LibraryTrack track, @NonNull Album album) {
    }


    /**
     * Drops the database, user and caches under the instance lock; later calls fail with
     * NOT_INITIALIZED until init runs again.
     */
    public void close() {
        synchronized (this) {
            mDefaultMediaDB = null;
            mUser = null;

            clearAlbumsCache();
            clearArtistsCache();
        }
    }

    /**
     * Creates the playlist on Spotify owned by the current user, then stores the returned playlist
     * locally; playlistName is used locally only when the response has no name.
     */
    public LibraryPlaylist createPlaylist(String playlistName) throws MediaDBException {
        checkConnection();

        User user = mUser;
        Playlist playlist;
        try {
            playlist = SpotifyAPI.getInstance().createPlaylist(user.getID(), user.getID(), playlistName);
        } catch (IOException e) {
            SpotifyLogger.e(TAG, e.getMessage());
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR,
                    "Error while creating a new playlist. " + e.getMessage());
        }

        return createPlaylist(playlist, playlistName);
    }

    /**
     * Deleting a library playlist is done by unfollowing it, which removes it remotely and then
     * locally.
     */
    public void deletePlaylist(LibraryPlaylist playlist) throws MediaDBException {
        unfollowPlaylist(playlist);
    }

    public void followPlaylist(BasePlaylist playlist) throws MediaDBException {
        SpotifyLogger.d(TAG, "Follow playlist = " + playlist.getTitle() + ". Url = " + playlist.getUrl());
        followPlaylist(playlist.getUrl());
    }

    @NonNull
    public LibraryAlbum getAlbumById(int id) throws MediaDBException {
        IMediaDB mediaDB = getDefaultMediaDB();
        Category albumsCategory = mediaDB.getCategory(CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS);
        return new LibraryAlbum(albumsCategory.getItem(id));
    }

    /**
     * With a non-empty ownerUri, albums are first searched by that value; a single hit is returned
     * when its URL is contained in uri. Otherwise every album is scanned for a URL equal to uri,
     * and null is returned when none matches.
     */
    public LibraryAlbum getAlbumBySpotifyUri(@NonNull String uri, @NonNull String ownerUri) throws MediaDBException {
        if (!TextUtils.isEmpty(ownerUri)) {
            int[] ids = getDefaultMediaDB().getCategory(CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS).search(
                    ownerUri,
                    PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_EQUAL,
                    OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME
            );

            if (ids.length == 1) {
                LibraryAlbum album = getAlbumById(ids[0]);
                SpotifyLogger.d(TAG, "Url to search: " + uri + ". Found url: " +
                        album.getProperty(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL));
                if (uri.contains(album.getProperty(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL))) {
                    return album;
                }
            }
        }

        for (int id : getAllAlbums()) {
            LibraryAlbum libraryAlbum = getAlbumById(id);
            if (libraryAlbum.getProperty(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL).equals(uri)) {
                return libraryAlbum;
            }
        }
        return null;
    }

    /**
     * Only tracks passing the library filter are returned, so album tracks that are not saved are
     * left out.
     */
    public int[] getAlbumTracks(int albumId, CATEGORY_SORT_TYPE sortType, CATEGORY_RETRIEVE_TYPE retrieveType,
                                OPERATION_PRIORITY priority
    ) throws MediaDBException {
        IMediaDB mediaDB = getDefaultMediaDB();
        Category albumsCategory = mediaDB.getCategory(CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS);
        CategoryItem album = albumsCategory.getItem(albumId);
        return album.getTracks(sortType, retrieveType, mLibraryTracksFilter, priority);
    }

    /**
     * Builds the cached list once: album ids of all library tracks, skipping -1 and duplicates,
     * then reordered to follow getAllAlbums. A copy is returned so callers cannot change the
     * cache.
     */
    public int[] getAlbums() throws MediaDBException {
        if (mLibraryAlbumsCache == null) {

            int[] libraryTracks = getTracks();
            List<Integer> libraryAlbums = new LinkedList();
            for (int libraryTrack : libraryTracks) {
                TrackCategoryItem track = getTrackById(libraryTrack);
                CategoryItem albumItem = track.getCategoryItem(CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0);
                int albumId = albumItem.getID();
                if (albumId != -1 && !libraryAlbums.contains(albumId)) {
                    libraryAlbums.add(albumId);
                }
            }
            List<Integer> albumIndexes = new LinkedList<>();
            for (int allAlbumId : getAllAlbums()) {
                if (libraryAlbums.contains(allAlbumId)) {
                    albumIndexes.add(allAlbumId);
                }
            }
            mLibraryAlbumsCache = ArrayUtils.toIntArray(albumIndexes);
        }

        return mLibraryAlbumsCache.clone();
    }

    public int[] getAllPlaylists() throws MediaDBException {
        IMediaDB mediaDB = getDefaultMediaDB();
        Category playlistCategory = mediaDB.getCategory(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        return playlistCategory.getItems(OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
    }

    /**
     * The artist's albums are sorted so each library album can be found by binary search; the
     * result keeps getAlbums order.
     */
    public int[] getArtistAlbums(int artistId) throws MediaDBException {
        List<Integer> result = new LinkedList<>();
        int[] albums = getAlbums();

        IMediaDB mediaDB = getDefaultMediaDB();
        Category artistsCategory = mediaDB.getCategory(CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS);
        CategoryItem artist = artistsCategory.getItem(artistId);
        int[] artistAlbums = artist.getCategoryItems(CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS,
                OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME
        );
        Arrays.sort(artistAlbums);

        for (int album : albums) {
            int index = Arrays.binarySearch(artistAlbums, album);
            if (index >= 0) {
                result.add(album);
            }
        }

        return ArrayUtils.toIntArray(result);
    }

    @NonNull
    public LibraryArtist getArtistById(int id) throws MediaDBException {
        IMediaDB mediaDB = getDefaultMediaDB();
        Category artistsCategory = mediaDB.getCategory(CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS);
        return new LibraryArtist(artistsCategory.getItem(id));
    }

    public int[] getArtistTracks(int artistId) throws MediaDBException {
        IMediaDB mediaDB = getDefaultMediaDB();
        Category artistsCategory = mediaDB.getCategory(CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS);
        CategoryItem artist = artistsCategory.getItem(artistId);
        return artist.getTracks(
                CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                mLibraryTracksFilter,
                OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME
        );
    }

    /**
     * Same build as getAlbums, for artist ids.
     */
    public int[] getArtists() throws MediaDBException {
        if (mLibraryArtistsCache == null) {
            int[] libraryTracks = getTracks();
            List<Integer> libraryArtists = new LinkedList<>();
            for (int libraryTrack : libraryTracks) {
                TrackCategoryItem track = getTrackById(libraryTrack);
                CategoryItem artistItem = track.getCategoryItem(CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS, 0);
                int artistId = artistItem.getID();
                if (artistId != -1 && !libraryArtists.contains(artistId)) {
                    libraryArtists.add(artistId);
                }
            }
            List<Integer> artistIndexes = new LinkedList<>();
            for (int allArtistId : getAllArtists()) {
                if (libraryArtists.contains(allArtistId)) {
                    artistIndexes.add(allArtistId);
                }
            }


            mLibraryArtistsCache = ArrayUtils.toIntArray(artistIndexes);
        }

        return mLibraryArtistsCache.clone();
    }

    /**
     * Playlists whose offline property is 1, including id 0 because all playlists are scanned.
     */
    public int[] getOfflinePlaylists() throws MediaDBException {
        List<Integer> availablePlaylists = new LinkedList<>();
        int[] allPlaylists = getAllPlaylists();
        for (int playlistId : allPlaylists) {
            LibraryPlaylist libraryPlaylist = getPlaylistById(playlistId);
            if (libraryPlaylist.getPropertyLong(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) == 1) {
                availablePlaylists.add(playlistId);
            }
        }

        return ArrayUtils.toIntArray(availablePlaylists);
    }

    public LibraryPlaylist getOnTheGoPlaylist() throws MediaDBException {
        return getPlaylistById(0);
    }

    /**
     * Id 0 is always included; other playlists only when their owner id equals the current user's
     * id.
     */
    public int[] getOwnedPlaylists() throws MediaDBException {
        List<Integer> ownedPlaylists = new LinkedList<>();
        int[] allPlaylists = getAllPlaylists();
        for (int playlistId : allPlaylists) {
            LibraryPlaylist libraryPlaylist = getPlaylistById(playlistId);
            if (playlistId == 0 ||
                    isPlaylistOwnedByMe(libraryPlaylist)) {
                ownedPlaylists.add(playlistId);
            }
        }

        return ArrayUtils.toIntArray(ownedPlaylists);
    }

    @NonNull
    public LibraryPlaylist getPlaylistById(int id) throws MediaDBException {
        IMediaDB mediaDB = getDefaultMediaDB();
        Category playlistCategory = mediaDB.getCategory(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        return new LibraryPlaylist(playlistCategory.getItem(id));
    }

    /**
     * Counts the playlist's tracks whose offline property is 1; duplicate entries count each time.
     */
    public int getPlaylistOfflineTracksCount(int id) throws MediaDBException {
        int offlineTracksCount = 0;

        int[] tracks = getPlaylistTracks(id);
        for (int trackId : tracks) {
            LibraryTrack track = getTrackById(trackId);
            if (track.getPropertyLong(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) == 1) {
                offlineTracksCount += 1;
            }
        }

        return offlineTracksCount;
    }

    public int[] getPlaylistTracks(int playlistId) throws MediaDBException {
        IMediaDB mediaDB = getDefaultMediaDB();
        Category playlistCategory = mediaDB.getCategory(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        CategoryItem playlist = playlistCategory.getItem(playlistId);

        return playlist.getTracks(CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME
        );
    }

    /**
     * Keeps ids at or above LIBRARY_PLAYLISTS_START_ID, which leaves out playlist 0.
     */
    public int[] getPlaylists() throws MediaDBException {

        int[] allPlaylists = getAllPlaylists();
        List<Integer> libraryPlaylists = new LinkedList<>();
        for (int playlist : allPlaylists) {
            if (playlist >= LIBRARY_PLAYLISTS_START_ID) {
                libraryPlaylists.add(playlist);
            }
        }

        return ArrayUtils.toIntArray(libraryPlaylists);
    }

    /**
     * Tracks are read through item 0 of the songs category; the id is passed as given, with no
     * library filter.
     */
    public LibraryTrack getTrackById(int id) throws MediaDBException {
        IMediaDB mediaDB = getDefaultMediaDB();
        Category songsCategory = mediaDB.getCategory(CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
        CategoryItem songsCategoryItem = songsCategory.getItem(0);
        TrackCategoryItem item = songsCategoryItem.getTrack(id);
        return new LibraryTrack(item);
    }

    /**
     * Searches only the folders named by the URI's bucket and then tracks inside them with the
     * exact URI, returning the first match's id or -1. Finding more than one folder is logged with
     * every folder's path, and an error in one folder is ignored so the other folders are still
     * searched.
     */
    public int getTrackIdBySpotifyURI(String spotifyUri) throws MediaDBException {
        String folderName = getFolderNameBySpotifyUri(spotifyUri);

        IMediaDB mediaDB = getDefaultMediaDB();
        Category foldersCategory = mediaDB.getCategory(CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS);
        int[] folders = foldersCategory.search(
                folderName,
                PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_EQUAL,
                OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME
        );

        if (folders.length > 1) {
            SpotifyLogger.e(TAG, "Folders count is not as expected: " +
                    folders.length + ". Looking for folder: " + folderName);
            for (int id : folders) {
                CategoryItem folder = foldersCategory.getItem(id);
                SpotifyLogger.e(TAG, "Folder id = " + id + ". Path = " +
                        folder.getProperty(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FULL_PATH));
            }
        }

        for (int folderId : folders) {
            try {
                CategoryItem folder = foldersCategory.getItem(folderId);
                int[] tracks = folder.search(CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_TRACK,
                        spotifyUri,
                        PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_EQUAL,
                        OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME
                );
                if (tracks.length > 0) {
                    Category songsCatecory = mediaDB.getCategory(CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
                    CategoryItem songsCategoryItem = songsCatecory.getItem(0);
                    return songsCategoryItem.getTrack(tracks[0]).getID();
                }
            } catch (MediaDBException e) {
            }
        }

        return -1;
    }

    public int[] getTracks() throws MediaDBException {
        return getTracks(CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME
        );
    }

    public int[] getTracks(CATEGORY_SORT_TYPE sortType, CATEGORY_RETRIEVE_TYPE retrieveType,
                           OPERATION_PRIORITY priority
    ) throws MediaDBException {
        return getTracks(sortType, retrieveType, priority, mLibraryTracksFilter);
    }

    /**
     * A null filter returns every track rather than only library ones. A NATIVE_ERROR is reported
     * as an empty array so callers can loop without handling it; every other error type is
     * rethrown.
     */
    public int[] getTracks(CATEGORY_SORT_TYPE sortType, CATEGORY_RETRIEVE_TYPE retrieveType,
                           OPERATION_PRIORITY priority, @Nullable SearchFilter searchFilter
    ) throws MediaDBException {
        try {
            IMediaDB mediaDB = getDefaultMediaDB();
            Category songsCategory = mediaDB.getCategory(CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
            CategoryItem songsCategoryItem = songsCategory.getItem(0);
            return songsCategoryItem.getTracks(
                    sortType,
                    retrieveType,
                    searchFilter,
                    priority);
        } catch (MediaDBException e) {
            e.printStackTrace();
            if (e.getType() == MediaDBException.TYPE.MEDIADB_EXCEPTION_NATIVE_ERROR) {
                return new int[]{};
            } else {
                throw e;
            }
        }
    }

    /**
     * Re-init for a user with the same id is a no-op and keeps the caches; any other call closes
     * the old state first, then stores the new database and user and runs fixCovers. The
     * notification is sent after the lock is released.
     */
    public void init(User user, IMediaDB mediaDB) {
        synchronized (this) {
            if (user != null && mUser != null && mUser.getID().equals(user.getID())) {
                return;
            }
            close();

            mDefaultMediaDB = mediaDB;
            mUser = user;

            fixCovers();
        }

        NotifyHelper.notifyUpdate(CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC);
    }

    /**
     * True when the helper finds a playlist with this name at position zero or more in the
     * playlists category.
     */
    public boolean isPlaylistExists(@NonNull String name) throws MediaDBException {
        IMediaDB mediaDB = getDefaultMediaDB();
        Category playlistCategory = mediaDB.getCategory(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        int position = CategoryItemUtils.getCategoryItemPositionWithCategoryByName(playlistCategory, name);
        return (position >= 0);
    }

    /**
     * Types other than browser and library playlists count as not followed.
     */
    public boolean isPlaylistFollowed(BasePlaylist playlist) {
        if (playlist instanceof BrowserPlaylist) {
            return isPlaylistFollowed((BrowserPlaylist) playlist);
        } else if (playlist instanceof LibraryPlaylist) {
            return isPlaylistFollowed((LibraryPlaylist) playlist);
        }
        return false;
    }

    /**
     * A browser playlist counts as followed only when a local copy with the same URL exists and is
     * not owned by the current user.
     */
    public boolean isPlaylistFollowed(BrowserPlaylist playlist) {
        LibraryPlaylist libraryPlaylist = null;
        try {
            libraryPlaylist = getPlaylistBySpotifyURI(playlist.getUrl());
        } catch (MediaDBException e) {
            return false;
        }
        return isPlaylistFollowed(libraryPlaylist);
    }

    /**
     * A local playlist owned by someone else is one the user follows; an owned one is reported as
     * not followed.
     */
    public boolean isPlaylistFollowed(LibraryPlaylist playlist) {
        return !isPlaylistOwnedByMe(playlist);
    }

    public boolean isPlaylistOwnedByMe(BasePlaylist basePlaylist) {
        return isCurrentUser(basePlaylist.getOwnerId());
    }

    /**
     * Unlike isTrackSaved, this also needs the local track's favorite flag to be set, so a track
     * that exists locally only through a playlist returns false.
     */
    public boolean isTrackInLibrary(BrowserTrack track) throws MediaDBException {
        LibraryTrack libraryTrack = null;
        try {
            libraryTrack = getTrackBySpotifyURI(track.getURL());
        } catch (MediaDBException e) {
            return false;
        }

        return libraryTrack.isFavorite();
    }

    public boolean isTrackInPlaylist(int playlistId, int trackId) throws MediaDBException {
        int[] playlistTracks = getPlaylistTracks(playlistId);
        for (int playlistTrackId : playlistTracks) {
            if (playlistTrackId == trackId) {
                return true;
            }
        }

        return false;
    }

    /**
     * True whenever a local row for the URI exists, whether or not it is a library track.
     */
    public boolean isTrackSaved(@NonNull String spotifyUri) {
        LibraryTrack libraryTrack;
        try {
            libraryTrack = getTrackBySpotifyURI(spotifyUri);
        } catch (MediaDBException e) {
            return false;
        }

        return (libraryTrack != null);
    }

    /**
     * The empty owner value skips the owner search, so the album is matched by exact URL only.
     * Each album track is unsaved remotely and locally, and each call sends its own notifications;
     * the first failure stops the loop and is only printed.
     */
    public void removeAlbum(String spotifyUri) {
        try {
            LibraryAlbum albumById = getAlbumBySpotifyUri(spotifyUri, "");
            if (albumById == null) {
                return;
            }
            int[] tracks = getAlbumTracks(
                    albumById.getID(),
                    CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                    CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                    OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME
            );
            for (int id : tracks) {
                LibraryTrack track = getTrackById(id);
                saveRemoveTrack(track, false, null);
            }
            clearAlbumsCache();
            NotifyHelper.notifyUpdate(CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS);
            NotifyHelper.notifyUpdate(CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS);

        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    /**
     * Playlist 0 is changed only locally; others are changed on Spotify first. The local list is
     * rebuilt without the entry at index, so tracks [7, 8, 9] with index 1 become [7, 9]. The
     * index is a position, so duplicate ids at other positions are kept.
     */
    public void removeTrackFromPlaylist(LibraryPlaylist playlist, LibraryTrack track, int index)
            throws MediaDBException {
        PlaylistSnapshotID sn = null;

        if (playlist.getID() != 0) {
            checkConnection();

            User user = mUser;
            try {
                sn = SpotifyAPI.getInstance().removePlaylistTrack(user.getID(), playlist.getUrl(),
                        track.getURL(), index
                );
            } catch (IOException e) {
                SpotifyLogger.e(TAG, e.getMessage());
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR,
                        "Error while removing track from playlist: " + e);
            }
        }

        int[] tracks = playlist.getTracks(CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME
        );
        int[] result = new int[tracks.length - 1];
        int k = 0;
        for (int i = 0; i < tracks.length; i++) {
            if (i != index) {
                result[k] = tracks[i];
                k += 1;
            }
        }

        playlist.setTracks(result, true);

        if (sn != null) {
            playlist.setSnapshotId(sn.snapshot_id);
        }
    }

    /**
     * With nameOnly the title is changed locally only. Otherwise the playlist id is parsed from
     * its URL and renamed on Spotify, and only after that succeeds is the local title changed by
     * calling this method again with nameOnly set.
     */
    public void renamePlaylist(@NonNull LibraryPlaylist playlist, @NonNull String newName,
                               boolean nameOnly
    ) throws MediaDBException {
        if (nameOnly) {
            playlist.setTitle(newName, true);
        } else {
            checkConnection();

            User user = mUser;

            try {
                SpotifyAPI.UserURI playlistUserAndIdFromURI = SpotifyAPI.getPlaylistUserAndIdFromURI(
                        playlist.getUrl());
                if (playlistUserAndIdFromURI != null) {
                    if (user != null) {
                        SpotifyAPI.getInstance().renamePlaylist(user.getID(), user.getID(),
                                playlistUserAndIdFromURI.getURI(), newName);
                    } else {
                        throw new MediaDBException("User is null");
                    }
                } else {
                    throw new MediaDBException("Can't parse user and id: " + playlist.getUrl());
                }
            } catch (IOException e) {
                SpotifyLogger.e(TAG, e.getMessage());
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR,
                        "Error while creating a new playlist. " + e.getMessage());
            }

            renamePlaylist(playlist, newName, true);
        }
    }

    /**
     * Loads the album from the browser and keeps asking for more tracks until a page returns none,
     * so the final read sees the whole album. Each track not already saved is saved without
     * notifications, and the album cache is cleared at the end. Any error ends the method
     * silently.
     */
    public void saveAlbum(String uri) {
        BrowserAlbum album;
        try {
            album = SpotifyBrowser.getInstance().loadAlbum(uri);
            if (album == null) {
                return;
            }

            boolean loaded;
            album.getTracks(CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                    OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC
            );
            do {
                loaded = album.getMoreTracks(OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC).length > 0;
            }
            while (loaded);

            int[] tracks = album.getTracks(CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                    OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME
            );

            for (int trackId : tracks) {
                BrowserTrack track = album.getTrack(trackId);
                if (!isTrackInLibrary(track)) {
                    saveRemoveTrack(track, true, album, false);
                }
            }

            clearAlbumsCache();
        } catch (MediaDBException e) {
        }
    }

    public void saveRemoveTrack(TrackCategoryItem track, boolean save, @Nullable BrowserAlbum browserAlbum
    ) throws MediaDBException {
        saveRemoveTrack(track, save, browserAlbum, true);
    }

    /**
     * The remote call runs first, so a network error changes nothing locally. Library tracks have
     * their flag set directly; browser tracks are created when saved or looked up by URI when
     * removed, which throws NOT_FOUND if no local row exists. Other track types change only
     * remotely.
     */
    public void saveRemoveTrack(TrackCategoryItem track, boolean save, @Nullable BrowserAlbum browserAlbum,
                                boolean notifyUpdate
    ) throws MediaDBException {
        saveRemoveTrackAPI(track.getURL(), save);

        boolean libraryTrack = track instanceof LibraryTrack;
        if (libraryTrack) {
            LibraryTrack libraryTrack1 = (LibraryTrack) track;
            setTrackSaved(libraryTrack1, save);
        } else if (track instanceof BrowserTrack) {
            if (save) {
                setTrackSaved(obtainTrack((BrowserTrack) track), true);
            } else {
                setTrackSaved(getTrackBySpotifyURI(track.getURL()), false);
            }
        }

        // After a save, the local album's total tracks and year are taken from the browser album.
        // When none was given, it is loaded only for an album with total tracks -6 and a
        // 36-character URL.
        if (save) {
            LibraryTrack libraryTrack1 = (libraryTrack ? (LibraryTrack) track : getTrackBySpotifyURI(track.getURL()));
            LibraryAlbum libraryTrackAlbum = new LibraryAlbum(
                    libraryTrack1.getCategoryItem(CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0));
            if (browserAlbum == null) {
                String url = libraryTrackAlbum.getUrl();
                if (libraryTrackAlbum.getTotalTracks() == -6 && url.length() == 36) {
                    browserAlbum = SpotifyBrowser.getInstance().loadAlbum(url);
                }
            }

            if (browserAlbum != null) {
                libraryTrackAlbum.setTotalTracks(browserAlbum.getTracksCount());
                libraryTrackAlbum.setYear(browserAlbum.getYear());
            }
        }
        if (notifyUpdate) {
            NotifyHelper.notifyUpdate(CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
            NotifyHelper.notifyUpdate(CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS);
        }
    }

    /**
     * Matches titles by case-insensitive substring; an empty query matches every offline playlist.
     */
    public int[] searchOfflinePlaylists(@NonNull String query) throws MediaDBException {
        List<Integer> res = new ArrayList<>();
        int[] playlists = getOfflinePlaylists();
        for (int id : playlists) {
            LibraryPlaylist playlist = getPlaylistById(id);
            String playlistTitle = playlist.getTitle();
            if (playlistTitle.toLowerCase().contains(query.toLowerCase())) {
                res.add(id);
            }
        }
        int[] items = new int[res.size()];
        for (int i = 0; i < res.size(); i++) {
            items[i] = res.get(i);
        }

        return items;
    }

    /**
     * Uses the ALL retrieve type with no filter, so any track marked offline can match, not just
     * library tracks.
     */
    public int[] searchOfflineSongs(@NonNull String query) throws MediaDBException {
        List<Integer> res = new ArrayList<>();
        int[] tracks = getTracks(CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL, null, null);

        for (int id : tracks) {
            TrackCategoryItem track = getTrackById(id);
            long isOffline = track.getPropertyLong(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE);
            String trackTitle = track.getTitle();
            if (isOffline == 1 && trackTitle.toLowerCase().contains(query.toLowerCase())) {
                res.add(id);
            }
        }
        int[] items = new int[res.size()];
        for (int i = 0; i < res.size(); i++) {
            items[i] = res.get(i);
        }

        return items;
    }

    /**
     * Sets the playlist to exactly the given ids in order. Browser track ids are first swapped for
     * local ids through obtainTrack. For playlists other than 0, tracks missing from the current
     * list are added on Spotify, then tracks absent from the new list are removed one by one. A
     * null array does nothing.
     */
    public void setTracksToPlaylist(int playlistId, int[] ids) throws MediaDBException {
        if (ids == null) {
            return;
        }

        LibraryPlaylist playlist = getPlaylistById(playlistId);
        int[] resultIds = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            if (SpotifyBrowser.isBrowserTrack(ids[i])) {
                BrowserTrack track = SpotifyBrowser.getInstance().getTrackById(ids[i]);
                resultIds[i] = obtainTrack(track);
            } else {
                resultIds[i] = ids[i];
            }
        }

        if (playlistId != 0) {
            int[] playlistTracks = playlist.getTracks(
                    CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                    OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME
            );
            LinkedList<Integer> tracksToAdd = new LinkedList<>();
            for (int id : resultIds) {
                if (!ArrayUtils.contains(playlistTracks, id)) {
                    tracksToAdd.add(id);
                }
            }
            if (!tracksToAdd.isEmpty()) {
                LibraryTrack[] libraryTracks = new LibraryTrack[tracksToAdd.size()];
                for (int i = 0; i < tracksToAdd.size(); i++) {
                    libraryTracks[i] = getTrackById(tracksToAdd.get(i));
                }

                addTracksToPlaylistAPI(playlist, libraryTracks);
            }
            // Each removal shortens the list, so the position is corrected by the number already
            // removed. From [5, 6, 7, 8] to [5, 8], 6 at i=1 is removed at 1 and then 7 at i=2 is
            // also removed at 2-1=1.
            int removed = 0;
            for (int i = 0; i < playlistTracks.length; i++) {
                int id = playlistTracks[i];
                if (!ArrayUtils.contains(resultIds, id)) {
                    LibraryTrack track = getTrackById(id);
                    // Earlier removals shift the positions of the following tracks
                    removeTrackFromPlaylist(playlist, track, i - removed);
                    removed++;
                }
            }
        }

        // The final local write also sets the new order, which the remote add and remove calls do
        // not.
        playlist.setTracks(resultIds, true);
    }

    /**
     * Tracks are synced before playlists, and the integrity checks run after both, so they see the
     * final offline and download state. Any error stops the remaining steps and skips the
     * notifications.
     */
    public void sync() throws MediaDBException {
        SpotifyLogger.d(TAG, "Sync user database");

        syncTracks();
        syncPlaylists();

        checkOfflineTracksIntegrity();
        SpotifyUtils.checkDownloadedPlaylistsIntegrity();

        NotifyHelper.notifyUpdate(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        NotifyHelper.notifyUpdate(CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
        NotifyHelper.notifyUpdate(CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC);
    }

    /**
     * Other playlist types are ignored.
     */
    public void unfollowPlaylist(BasePlaylist playlist) throws MediaDBException {
        SpotifyLogger.d(TAG, "Unfollow playlist = " + playlist.getTitle() + ". Url = " + playlist.getUrl());

        if (playlist instanceof BrowserPlaylist) {
            unfollowPlaylist((BrowserPlaylist) playlist);
        } else if (playlist instanceof LibraryPlaylist) {
            unfollowPlaylist((LibraryPlaylist) playlist);
        }
    }

    /**
     * Throws INVALID_ID when no local playlist has the browser playlist's URL.
     */
    public void unfollowPlaylist(BrowserPlaylist playlist) throws MediaDBException {
        LibraryPlaylist libraryPlaylist = getPlaylistBySpotifyURI(playlist.getUrl());
        unfollowPlaylist(libraryPlaylist);
    }

    /**
     * Unfollows on Spotify first and removes the local row only after that succeeds.
     */
    public void unfollowPlaylist(LibraryPlaylist playlist) throws MediaDBException {
        checkConnection();

        User user = mUser;
        try {
            SpotifyAPI.getInstance().unfollowPlaylist(user.getID(), playlist.getUrl());
        } catch (IOException e) {
            SpotifyLogger.e(TAG, e.getMessage());
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR,
                    "Unable to unfollow playlist: " + e);
        }


        deletePlaylistFromDB(playlist.getID());

        NotifyHelper.notifyUpdate(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
    }

    /**
     * Replaces the stored user only when one is set and the ids match, so a different user needs
     * init instead.
     */
    public void updateUser(User user) {
        synchronized (this) {
            User currentUser = mUser;

            if (currentUser == null) {
                return;
            }

            if (!currentUser.getID().equals(user.getID())) {
                return;
            }

            mUser = user;
        }
    }

}
