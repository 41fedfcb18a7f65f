/*
 * Keeps a local media database's library view in step with the user's Spotify library: saved
 * tracks, library playlists, and the album and artist lists derived from saved tracks. One shared
 * instance is bound to a user and an IMediaDB by init, and every database access fails as not
 * initialized until then and after close. sync reconciles saved tracks page by page against the
 * favorite flag, then reconciles playlists by URI and snapshot id, then broadcasts updates. Most
 * edits made in the app (save or remove a track, create, follow or unfollow a playlist, add or
 * remove playlist tracks) call the Spotify Web API first and then mirror the change locally. Album
 * and artist id lists are cached and dropped whenever a track's saved state changes.
 */
package com.telvitor.plugin.spotify.impl;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.telvitor.dashlinq.utils.CategoryItemUtils;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.spotify.Plugin;
import com.telvitor.plugin.spotify.api.SpotifyAPI;
import com.telvitor.plugin.spotify.api.model.Album;
import com.telvitor.plugin.spotify.api.model.LibraryPlaylists;
import com.telvitor.plugin.spotify.api.model.LibraryTracks;
import com.telvitor.plugin.spotify.api.model.Playlist;
import com.telvitor.plugin.spotify.api.model.PlaylistBase;
import com.telvitor.plugin.spotify.api.model.PlaylistSimple;
import com.telvitor.plugin.spotify.api.model.PlaylistSnapshotID;
import com.telvitor.plugin.spotify.api.model.PlaylistTrack;
import com.telvitor.plugin.spotify.api.model.PlaylistTracks;
import com.telvitor.plugin.spotify.api.model.Track;
import com.telvitor.plugin.spotify.impl.browser.BrowserAlbum;
import com.telvitor.plugin.spotify.impl.browser.BrowserArtist;
import com.telvitor.plugin.spotify.impl.browser.BrowserPlaylist;
import com.telvitor.plugin.spotify.impl.browser.BrowserTrack;
import com.telvitor.plugin.spotify.impl.library.LibraryAlbum;
import com.telvitor.plugin.spotify.impl.library.LibraryArtist;
import com.telvitor.plugin.spotify.impl.library.LibraryPlaylist;
import com.telvitor.plugin.spotify.impl.library.LibraryTrack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The constructor is private, so getInstance is the only way to get an instance; only init, close,
 * updateUser and the obtainTrack methods synchronize on it.
 */
public final class SpotifyLibraryDB {

    private final static String TAG = SpotifyLibraryDB.class.getSimpleName();

    /**
     * Number of bucket folders that track paths are spread over; a URI's folder name is its hash
     * modulo this value, so names run from "0" to "99".
     */
    private static final int TRACK_FOLDERS_NUM = 100;

    /**
     * Page size when reading a playlist's tracks, and also the batch size when adding tracks to a
     * remote playlist.
     */
    private static final int SYNC_PLAYLIST_TRACKS_LIMIT = 100;
    /**
     * Page size when reading the user's library playlists.
     */
    private static final int SYNC_PLAYLISTS_LIMIT = 50;
    /**
     * Page size when reading the user's saved tracks.
     */
    private static final int SYNC_TRACKS_LIMIT = 50;

    /**
     * Playlist ids below this are not Spotify library playlists: id 0 is the on-the-go playlist,
     * which getPlaylists drops and getOwnedPlaylists keeps.
     */
    private static final int LIBRARY_PLAYLISTS_START_ID = 1;

    /**
     * Created lazily by getInstance and cleared by deinit, which also closes it.
     */
    private static SpotifyLibraryDB sInstance = null;
    /**
     * Limits track queries to items whose favorite property equals 1; setTrackSaved writes this
     * flag, so every "library" track, album and artist query below means saved tracks only.
     */
    private final IMediaDB.SearchFilter mLibraryTracksFilter = new IMediaDB.SearchFilter(
            IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE,
            IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_EQUAL,
            1);

    /**
     * Null before init and after close; getDefaultMediaDB turns null into a not-initialized
     * exception instead of a NullPointerException.
     */
    private IMediaDB mDefaultMediaDB = null;
    /**
     * The bound user; init skips rebinding when a user with the same id arrives again, and
     * isCurrentUser is false while this is null.
     */
    private User mUser = null;

    /**
     * Ids of albums that have at least one saved track, in the database's album order; null means
     * stale and getAlbums rebuilds it.
     */
    private int[] mLibraryAlbumsCache = null;
    /**
     * Same as the album cache, for artists; rebuilt by getArtists.
     */
    private int[] mLibraryArtistsCache = null;

    private SpotifyLibraryDB() {
    }

    /**
     * Synchronized on the class so two threads calling at once cannot create two instances.
     */
    public static synchronized SpotifyLibraryDB getInstance() {
        if (sInstance == null)
            sInstance = new SpotifyLibraryDB();

        return sInstance;
    }

    /**
     * Closes before clearing the reference, so a caller still holding the old instance sees it
     * unbound.
     */
    public static synchronized void deinit() {
        if (sInstance != null) {
            sInstance.close();
            sInstance = null;
        }
    }

    /**
     * Adds the URL as a new item in the covers category and returns the new item's id; no search
     * for an existing cover with the same URL is done here.
     */
    private int createCover(String url) throws MediaDBException {
        return getDefaultMediaDB().getCategory(
                IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_COVERS).addItem(null, url).getID();
    }

    private void clearAlbumsCache() {
        mLibraryAlbumsCache = null;
    }

    private void clearArtistsCache() {
        mLibraryArtistsCache = null;
    }

    /**
     * Always throws: it prints the IO error and rethrows it as a network-error MediaDBException.
     * Callers rely on this, since a variable assigned inside their try block is known to be set
     * once the catch has been passed.
     */
    private void processSpotifyApiException(@NonNull IOException e, String errorMessage) throws MediaDBException {
        e.printStackTrace();

        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, errorMessage);
    }

    /**
     * Example: a URI whose hashCode is -1234 gives abs 1234, and 1234 % 100 = 34, so the folder
     * name is "34". The same URI always lands in the same folder.
     */
    private String getFolderNameBySpotifyUri(String uri) {
        return String.valueOf(Math.abs(uri.hashCode()) % TRACK_FOLDERS_NUM);
    }

    /**
     * Finds the local track for a URI in two steps: find folder items named after the URI's
     * bucket, then search inside each for a track matching the URI. Returns -1 when none matches.
     */
    private int getTrackIdBySpotifyURI(String uri) throws MediaDBException {
        String folderName = getFolderNameBySpotifyUri(uri);

        Category fCoverCategory = getDefaultMediaDB()
                .getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS);

        int[] folders = fCoverCategory.search(folderName,
                IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_EQUAL,
                IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);

        // More than one folder with the bucket name is only logged, with each folder's full path;
        // the loop below still searches every one of them.
        if (folders.length > 1) {
            SpotifyLogger.e(TAG, "Folders count is not as expected: " + folders.length +
                    ". Looking for folder: " + folderName);

            for (int folder : folders) {
                CategoryItem foundFolderCategoryItem = fCoverCategory.getItem(folder);
                SpotifyLogger.e(TAG, "Folder id = " + folder + ". Path = " + foundFolderCategoryItem.getProperty(
                        IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FULL_PATH));
            }
        }

        // A folder whose search throws is skipped, so a database error here counts the same as no
        // match.
        for (int folder : folders) {
            try {
                int[] tracks = fCoverCategory.getItem(folder).search(
                        IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_TRACK, uri,
                        IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_EQUAL,
                        IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
                if (tracks.length > 0) {
                    // Get one realtime instance - should be enough
                    TrackCategoryItem track = getDefaultMediaDB().getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS).
                            getItem(0).getTrack(tracks[0]);
                    return track.getID();
                }
            } catch (MediaDBException ignored) {
            }
        }

        // -1 means not found; obtainTrack and getTrackBySpotifyURI both test for this exact value.
        return -1;
    }

    /**
     * Resolves the id to a LibraryTrack first, so an unknown id fails in getTrackById before
     * anything is written.
     */
    private void setTrackSaved(int trackId, boolean saved) throws MediaDBException {
        setTrackSaved(getTrackById(trackId), saved);
    }

    /**
     * Writes the favorite flag, then drops both caches, because the album and artist lists are
     * derived from which tracks are saved.
     */
    private void setTrackSaved(LibraryTrack track, boolean saved) throws MediaDBException {
        track.setFavorite(saved, true);

        clearAlbumsCache();
        clearArtistsCache();
    }

    /**
     * After this, calls that reach getDefaultMediaDB or checkConnection fail as not initialized
     * until init runs again.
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
     * Replaces the stored user object only when its id matches the bound user, so a different user
     * can only be bound through init.
     */
    void updateUser(User user) {
        synchronized (this) {
            if (mUser != null && mUser.getID().equals(user.getID())) {
                mUser = user;
            }
        }
    }

    /**
     * Passing the same user id again is a no-op that keeps the current database even if a
     * different IMediaDB is passed. Any other case, including a null user, closes the old state
     * and binds the new pair.
     */
    public void init(User currentUser, IMediaDB defaultMediaDB) {
        synchronized (this) {
            if (currentUser != null && mUser != null && mUser.getID().equals(currentUser.getID())) {
                return;
            }
            close();

            mDefaultMediaDB = defaultMediaDB;
            mUser = currentUser;
        }
        // Runs after the lock is released, so listeners are not called while the instance is held.
        NotifyHelper.notifyUpdate(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC);
    }

    /**
     * The path ends with the URI's bucket name, the same name getTrackIdBySpotifyURI searches the
     * folders category for.
     */
    private String getTrackPathBySpotifyUri(String uri) {
        return PluginID.SPOTIFY.getMusicFolder() + File.separator + getFolderNameBySpotifyUri(uri);
    }

    /**
     * Returns the existing local track for the URI, or adds one built from the API model.
     * Synchronized, so two concurrent calls for the same URI cannot both see -1 and both add a
     * track.
     */
    private synchronized int obtainTrack(Track track) throws MediaDBException {
        int trackId = getTrackIdBySpotifyURI(track.uri);
        if (trackId == -1) {
            // Only the first listed artist is stored; missing or empty artist lists give an empty
            // name.
            String artistName = track.artists == null || track.artists.size() == 0 ? "" : track.artists.get(0).name;
            String albumName = track.album == null ? "" : track.album.name;

            // The duration in milliseconds is narrowed from long to int before it is stored.
            trackId = getDefaultMediaDB().addTrack(getTrackPathBySpotifyUri(track.uri), track.uri, track.name,
                    artistName, albumName, "", 0, track.track_number, (int) track.duration_ms, 0).getID();

            // The album item that the new track links to gets the Spotify album URI, and a cover
            // is made from the first image only while the album has none, so later tracks of the
            // same album add no further covers.
            if (track.album != null) {
                LibraryTrack libraryTrack = getTrackById(trackId);
                LibraryAlbum libraryAlbum = new LibraryAlbum(libraryTrack.getCategoryItem(
                        IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0));

                libraryAlbum.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL, track.album.uri);
                if (track.album.images != null && track.album.images.size() > 0) {
                    if (libraryAlbum.getCover() == null)
                        libraryAlbum.setCover(getStoredCoverById(createCover(track.album.images.get(0).url)));
                }
            }
        }

        return trackId;
    }

    /**
     * Same lookup-or-add as the Track overload, with metadata read from a browser item; the size
     * is narrowed from long to int.
     */
    private synchronized int obtainTrack(BrowserTrack track) throws MediaDBException {
        int trackId = getTrackIdBySpotifyURI(track.getURL());
        if (trackId == -1) {
            String artistName = "";
            // A failure to read the artist or album is printed and leaves that name empty rather
            // than aborting the add.
            try {
                artistName = ((BrowserArtist) track.getCategoryItem(
                        IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS, 0)).getTitle();
            } catch (MediaDBException e) {
                e.printStackTrace();
            }

            String albumName = "";
            BrowserAlbum browserAlbum = null;
            try {
                browserAlbum = (BrowserAlbum) track.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0);
                albumName = browserAlbum.getTitle();
            } catch (MediaDBException e) {
                e.printStackTrace();
            }

            trackId = getDefaultMediaDB().addTrack(getTrackPathBySpotifyUri(track.getURL()), track.getURL(),
                    track.getTitle(), artistName, albumName, "", 0, track.getTrackNum(), track.getDuration(),
                    (int) track.getSize()).getID();

            // The album's URL and, when the local album has no cover yet, a cover made from the
            // browser cover's full path are copied over.
            if (browserAlbum != null) {
                LibraryTrack libraryTrack = getTrackById(trackId);
                LibraryAlbum libraryAlbum = new LibraryAlbum(libraryTrack.getCategoryItem(
                        IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0));

                libraryAlbum.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL,
                        browserAlbum.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL));
                if (browserAlbum.getCover() != null && libraryAlbum.getCover() == null)
                    libraryAlbum.setCover(getStoredCoverById(createCover(browserAlbum.getCover().getProperty(
                            IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FULL_PATH))));
            }
        }

        return trackId;
    }

    /**
     * Throws NOT_FOUND instead of returning -1; isTrackInLibrary and the remove path of
     * saveRemoveTrack depend on that exception.
     */
    private LibraryTrack getTrackBySpotifyURI(String uri) throws MediaDBException {
        int trackId = getTrackIdBySpotifyURI(uri);
        if (trackId == -1)
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_FOUND);

        return getTrackById(trackId);
    }

    private void updateTrackAlbum(LibraryTrack track, @NonNull Album album) {
    }

    /**
     * False while no user is bound.
     */
    private boolean isCurrentUser(String userId) {
        return mUser != null && mUser.getID().equals(userId);
    }

    /**
     * Checks run in order: the plugin must have a logged-in user, then internet must be available,
     * then this instance must be bound. A plugin that is not initialized is reported as
     * NOT_INITIALIZED.
     */
    private void checkConnection() throws MediaDBException {
        try {
            if (Plugin.getInstance().getCurrentUser() == null)
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
            if (!Plugin.getInstance().isInternetAvailable()) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INTERNET_NOT_CONNECTED);
            }
        } catch (IPlugin.NotInitializedException e) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        if (mUser == null)
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
    }

    /**
     * Number of album ids sent per album request during syncTracks.
     */
    private static int SYNC_ALBUMS_LIMIT = 20;

    /**
     * Reconciles saved tracks: local saved ids are matched by URI against every remote page,
     * remote-only tracks are added and flagged saved, and local-only ones are unflagged. Then
     * albums that still carry the -6 track count and a 36-character URL get their track count and
     * year from Spotify in batches.
     */
    private void syncTracks() throws MediaDBException {
        SpotifyLogger.d(TAG, "Sync tracks");

        checkConnection();
        // Taken once, so the whole sync uses the same user object even if mUser is replaced
        // meanwhile.
        User user = mUser;

        // Starts as every local saved track; each id matched remotely is removed, and whatever is
        // left at the end is unsaved.
        LinkedList<Integer> unmatchedLocal = new LinkedList<>();

        // Never shrinks, so each remote track is compared against all local saved tracks.
        LinkedList<Integer> localTrackIds = new LinkedList<>();
        int[] localTrackIdArray = getTracks();
        SpotifyLogger.d(TAG, "Local: "+localTrackIdArray.length);
        for (int trackId : localTrackIdArray) {
            localTrackIds.add(trackId);
            unmatchedLocal.add(trackId);
        }


        // Keyed by album id so the album objects touched while matching are reused in the refresh
        // phase instead of being loaded again.
        Map<Integer, LibraryAlbum> albumsById = new Hashtable<>();

        LibraryTracks remoteTracks = null;
        int nextNeeded = 0;
        // The offset grows by the page size until the response has no next page; for example 120
        // saved tracks are read at offsets 0, 50 and 100.
        do {
            try {
                remoteTracks = SpotifyAPI.getInstance().getLibraryTracks(user.getID(),
                        SYNC_TRACKS_LIMIT, nextNeeded);
            } catch (IOException e) {
                processSpotifyApiException(e, String.format("Error requesting Spotify (%s)", e.toString()));
            }

            for (com.telvitor.plugin.spotify.api.model.LibraryTrack track : remoteTracks.items) {
                // Linear scan that loads each local track, so the cost grows with local count
                // times remote count.
                Integer matched = searchTrackBySpotifyURI(localTrackIds, track.track.uri);

                if (matched != -1) {
                    // matched is an Integer, so this calls remove(Object) and removes the id by
                    // value rather than by index.
                    unmatchedLocal.remove(matched);
                    try {
                        LibraryAlbum libraryAlbum = new LibraryAlbum(getTrackById(matched).getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0));

                        // An album whose URL is not 36 characters long takes the remote album URI,
                        // which lets it pass the length check of the refresh phase below.
                        if(libraryAlbum.getUrl().length() !=36) {
                            libraryAlbum.setUrl(track.track.album.uri);
                        }

                        albumsById.put(libraryAlbum.getID(), libraryAlbum);
                    } catch (MediaDBException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A remote track with no local saved match is looked up or created, then
                    // flagged saved.
                    LibraryTrack track_ = getTrackById(obtainTrack(track.track));
                    setTrackSaved(track_, true);
                }
            }

            nextNeeded += SYNC_TRACKS_LIMIT;
        } while (remoteTracks.next != null);

        // Local-only tracks are unflagged through setTrackSaved alone; saveRemoveTrackAPI is not
        // called, so Spotify is not changed.
        for (Integer track : unmatchedLocal)
            setTrackSaved(track, false);

        List<LibraryAlbum> albumsList = new ArrayList<>();
        List<String> albumsUris = new ArrayList<>();

        // albumsList and albumsUris are filled together, one entry each per qualifying album, so
        // result i of the requests below belongs to albumsList i.
        try {
            for (int trackId : getAlbums()) {
                LibraryAlbum ctAlbum = albumsById.containsKey(trackId) ? albumsById.get(trackId) : getAlbumById(trackId);
                if(ctAlbum.getTotalTracks() == -6 && ctAlbum.getUrl().length() == 36) {
                    albumsList.add(ctAlbum);
                    String albumId = SpotifyAPI.getAlbumIDFromURI(ctAlbum.getUrl());
                    // An id that cannot be parsed is still sent, as the literal "null", so both
                    // lists keep the same length and order.
                    if (albumId == null) {
                        albumId = "null";
                    }
                    albumsUris.add(albumId);
                }
            }

            List<Album> result = new ArrayList<>();
            // Batches of SYNC_ALBUMS_LIMIT; for example 45 albums are requested as indices 0-19,
            // 20-39 and 40-44.
            for (int nextAlbum = 0; nextAlbum < albumsUris.size(); nextAlbum += SYNC_ALBUMS_LIMIT) {
                List<String> batch = new ArrayList<>();
                for (int i = nextAlbum; i < nextAlbum + SYNC_ALBUMS_LIMIT && i < albumsUris.size(); i++) {
                    batch.add(albumsUris.get(i));
                }
                if (!batch.isEmpty()) {
                    try {
                        List<Album> newAlbums = SpotifyAPI.getInstance().getAlbums(user.getID(), batch.toArray(new String[batch.size()])).albums;
                        result.addAll(newAlbums);
                    } catch (Exception e) {
                        // Any failure stops further requests; the size check below then skips
                        // every update, since the partial result would no longer line up with
                        // albumsList.
                        break;
                    }
                }
            }

            // Matching is by position, so this depends on the response returning albums in the
            // order the ids were sent.
            if (result.size() == albumsUris.size()) {
                for (int i = 0; i < result.size(); i++) {
                    Album spotifyAlbum = result.get(i);
                    // Null entries in the response are skipped, leaving that album unchanged.
                    if (spotifyAlbum != null) {
                        LibraryAlbum ctAlbum = albumsList.get(i);
                        if (spotifyAlbum.tracks != null) {
                            ctAlbum.setTotalTracks(spotifyAlbum.tracks.total);
                        }

                        if (spotifyAlbum.release_date != null) {
                            int year = SpotifyAPI.parseYearFromDate(spotifyAlbum.release_date);
                            // A parsed year of -6 is not written.
                            if (year != -6) {
                                ctAlbum.setYear(year);
                            }
                        }

                    }
                }
            }
        } catch (MediaDBException e) {
            // Errors in the album refresh are printed and swallowed; the saved flags set above are
            // already written.
            e.printStackTrace();
        }
    }

    /**
     * Linear scan that loads every listed track and compares its URL exactly; returns the first
     * match's id or -1.
     */
    private int searchTrackBySpotifyURI(List<Integer> tracks, String uri) throws MediaDBException {
        for (int trackId : tracks) {
            LibraryTrack track = getTrackById(trackId);
            if (uri.equals(track.getURL()))
                return track.getID();
        }

        return -1;
    }

    /**
     * Scans library playlists only (ids from LIBRARY_PLAYLISTS_START_ID) comparing URLs. Throws
     * INVALID_ID when none matches, which syncPlaylist treats as "not in the library yet".
     */
    private LibraryPlaylist getPlaylistBySpotifyURI(String uri) throws MediaDBException {
        for (int playlist : getPlaylists()) {
            LibraryPlaylist pl = getPlaylistById(playlist);
            String plUri = pl.getUrl();
            if (plUri != null && plUri.equals(uri))
                return pl;
        }

        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
    }

    /**
     * Removes the local item only; the remote playlist is not touched here.
     */
    private void deletePlaylistFromDB(int playlistId) throws MediaDBException {
        getDefaultMediaDB().getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS).removeItem(playlistId);
    }

    /**
     * Rejects a null playlist, name or URI, so a null result from the API fails here as an invalid
     * parameter. The name is trimmed before the local item is added, and the URL and snapshot id
     * are stored on it.
     */
    private LibraryPlaylist createPlaylist(PlaylistBase remotePlaylist) throws MediaDBException {
        if (remotePlaylist == null || remotePlaylist.name == null || remotePlaylist.uri == null)
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);

        String title = remotePlaylist.name.trim();
        SpotifyLogger.d(TAG, "Create playlist = " + title + ". Uri = " + remotePlaylist.uri);
        LibraryPlaylist playlist = getPlaylistById(getDefaultMediaDB().
                getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS).addItem(null, title).getID());

        playlist.setUrl(remotePlaylist.uri);
        playlist.setSnapshotId(remotePlaylist.snapshot_id);

        return playlist;
    }

    /**
     * Sends track URIs in batches of SYNC_PLAYLIST_TRACKS_LIMIT, flushing when a batch is full or
     * at the last track; for example 250 tracks go as 100, 100 and 50. Only the last call's
     * snapshot id is stored, and an empty array makes no call.
     */
    private void addTracksToPlaylistAPI(LibraryPlaylist playlist, LibraryTrack[] tracks) throws MediaDBException {
        checkConnection();
        User user = mUser;
        PlaylistSnapshotID remotePlaylistSnapshot = null;
        LinkedList<String> trackUris = new LinkedList<>();
        for (int i = 0; i < tracks.length; ++i) {
            LibraryTrack track = tracks[i];
            trackUris.add(track.getURL());

            if (trackUris.size() >= SYNC_PLAYLIST_TRACKS_LIMIT || i == tracks.length - 1) {
                try {
                    remotePlaylistSnapshot = SpotifyAPI.getInstance().addTracksToPlaylist(user.getID(),
                            playlist.getUrl(), trackUris);
                } catch (IOException e) {
                    processSpotifyApiException(e, "Error while adding tracks to playlist: " + e);
                }
                trackUris.clear();
            }
        }

        if (remotePlaylistSnapshot != null) {
            playlist.setSnapshotId(remotePlaylistSnapshot.snapshot_id);
        }
    }

    /**
     * Spotify is called first; if it fails, the exception leaves the local playlist in place.
     */
    public void unfollowPlaylist(LibraryPlaylist playlist) throws MediaDBException {
        checkConnection();
        User user = mUser;

        try {
            SpotifyAPI.getInstance().unfollowPlaylist(user.getID(), playlist.getUrl());
        } catch (IOException e) {
            processSpotifyApiException(e, "Unable to unfollow playlist: " + e);
        }

        deletePlaylistFromDB(playlist.getID());

        NotifyHelper.notifyUpdate(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
    }

    /**
     * Both branches report failure as a network-error MediaDBException; nothing local is changed
     * here.
     */
    private void saveRemoveTrackAPI(String trackUri, boolean save) throws MediaDBException {
        checkConnection();
        User user = mUser;

        if (save) {
            try {
                SpotifyAPI.getInstance().saveTrackToLibrary(user.getID(), trackUri);
            } catch (IOException e) {
                processSpotifyApiException(e, "Unable to save track");
            }
        } else {
            try {
                SpotifyAPI.getInstance().removeTrackFromLibrary(user.getID(), trackUri);
            } catch (IOException e) {
                processSpotifyApiException(e, "Unable to remove track");
            }
        }
    }

    public LibraryPlaylist getPlaylistById(int playlistId) throws MediaDBException {
        return new LibraryPlaylist(getDefaultMediaDB().getCategory(
                IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS).getItem(playlistId));
    }

    /**
     * Casts the covers category item to CoverCategoryItem.
     */
    private CoverCategoryItem getStoredCoverById(int coverId) throws MediaDBException {
        return (CoverCategoryItem) getDefaultMediaDB().getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_COVERS).getItem(coverId);
    }

    /**
     * Reads every page of the remote playlist, looks up or creates each track locally, and
     * replaces the local track list with them in remote order. Entries with a null track are
     * skipped, and the tracks are not flagged saved.
     */
    private void syncPlaylistTracks(LibraryPlaylist playlist) throws MediaDBException {
        checkConnection();
        User user = mUser;

        LinkedList<Integer> trackIds = new LinkedList<>();
        int nextNeeded = 0;

        PlaylistTracks remotePlaylistTracks = null;
        do {
            try {
                remotePlaylistTracks = SpotifyAPI.getInstance().getPlaylistTracks(user.getID(),
                        playlist.getUrl(), SYNC_PLAYLIST_TRACKS_LIMIT, nextNeeded);
            } catch (IOException e) {
                processSpotifyApiException(e, String.format("Error requesting Spotify (%s)", e.toString()));
            }

            List<PlaylistTrack> tracks = remotePlaylistTracks.items;
            for (int i = 0; i < tracks.size(); i++) {
                if (tracks.get(i).track != null) {
                    trackIds.add(obtainTrack(tracks.get(i).track));
                }
            }
            nextNeeded += SYNC_PLAYLIST_TRACKS_LIMIT;
        } while (remotePlaylistTracks.next != null);

        SpotifyLogger.d(TAG, "Sync playlist tracks = " + playlist.getTitle() + ". Url = " + playlist.getUrl() +
                ". Tracks = " + trackIds.size());

        playlist.setTracks(Utils.toIntArray(trackIds), true);
    }

    /**
     * Returns the local id when the playlist already existed and -1 when it was just created;
     * syncPlaylists only uses the id to strike playlists off its delete list, which a new playlist
     * was never on.
     */
    private int syncPlaylist(PlaylistBase remotePlaylist) throws MediaDBException {
        SpotifyLogger.d(TAG, "Sync playlist = " + remotePlaylist.name + ". Url = " + remotePlaylist.uri);
        LibraryPlaylist localPlaylist = null;

        try {
            localPlaylist = getPlaylistBySpotifyURI(remotePlaylist.uri);
        } catch (MediaDBException e) {
            if (e.getType() == MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID) {
                localPlaylist = null;
            } else throw e;
        }

        int localPlaylistId = -1;

        if (localPlaylist != null) {
            // Name and tracks are refreshed only when the remote snapshot id is present and
            // differs from the stored one; a null remote snapshot leaves the local copy as it is.
            if (remotePlaylist.snapshot_id != null &&
                    !remotePlaylist.snapshot_id.equals(localPlaylist.getSnapshotId())) {

                if (remotePlaylist.name != null && !remotePlaylist.name.equals(localPlaylist.getTitle())) {
                    renamePlaylist(localPlaylist, remotePlaylist.name);
                }

                syncPlaylistTracks(localPlaylist);
                // Stored only after the tracks are refreshed, so a failure partway keeps the old
                // snapshot and the next sync tries again.
                localPlaylist.setSnapshotId(remotePlaylist.snapshot_id);
            }

            localPlaylistId = localPlaylist.getID();
        } else {
            syncPlaylistTracks(createPlaylist(remotePlaylist));
        }

        return localPlaylistId;
    }

    private void renamePlaylist(LibraryPlaylist localPlaylist, String newTitle) throws MediaDBException {
        localPlaylist.setTitle(newTitle);
    }

    /**
     * Every local library playlist is a delete candidate; each one that a remote page lists, or
     * that fails to sync but is found by URI, is struck off. The rest are deleted locally.
     */
    private void syncPlaylists() throws MediaDBException {
        SpotifyLogger.d(TAG, "Sync playlists");

        checkConnection();
        User user = mUser;

        LinkedList<Integer> localPlaylistIds = new LinkedList<>();
        for (int playlistId : getPlaylists()) {
            localPlaylistIds.add(playlistId);
        }

        LibraryPlaylists remotePlaylists = null;
        int nextNeeded = 0;
        do {
            try {
                remotePlaylists = SpotifyAPI.getInstance().getLibraryPlaylists(
                        user.getID(), SYNC_PLAYLISTS_LIMIT, nextNeeded);
            } catch (IOException e) {
                processSpotifyApiException(e, String.format("Error requesting Spotify (%s)", e.toString()));
            }

            for (PlaylistSimple playlist : remotePlaylists.items) {
                try {
                    int localPlaylistId = syncPlaylist(playlist);

                    if (localPlaylistIds.contains(localPlaylistId)) {
                        // The cast selects remove(Object), so the playlist id is removed by value.
                        // A playlist whose sync throws is looked up by URI and kept as well.
                        localPlaylistIds.remove((Integer) localPlaylistId);
                    }
                } catch (MediaDBException e) {
                    e.printStackTrace();
                    SpotifyLogger.e(TAG, "Error syncing playlist: " + playlist.name + " URI: "+playlist.uri);
                    try {
                        localPlaylistIds.remove((Integer) getPlaylistBySpotifyURI(playlist.uri).getID());
                    } catch (MediaDBException ignored) {
                    }
                }
            }

            nextNeeded += SYNC_PLAYLISTS_LIMIT;
        } while (remotePlaylists.next != null);

        // Deletion is local only; these are playlists no longer in the user's remote library.
        for (Integer playlistIdToDelete : localPlaylistIds)
            deletePlaylistFromDB(playlistIdToDelete);
    }

    /**
     * Creates the playlist on Spotify, then mirrors it locally; no local check for an existing
     * playlist with the same name is made here.
     */
    public LibraryPlaylist createPlaylist(String playlistName) throws MediaDBException {
        checkConnection();
        User user = mUser;

        Playlist remotePlaylist = null;
        try {
            remotePlaylist = SpotifyAPI.getInstance().createPlaylist(user.getID(), user.getID(), playlistName);
        } catch (IOException e) {
            processSpotifyApiException(e, "Error while creating a new playlist. " + e.getMessage());
        }
        return createPlaylist(remotePlaylist);
    }

    public void deletePlaylist(LibraryPlaylist playlist) throws MediaDBException {
        unfollowPlaylist(playlist);
    }

    /**
     * Does nothing for a null or empty array. Browser tracks are first turned into local tracks.
     * For a library playlist only ids not already in it go to Spotify; for example a playlist [3,
     * 5] given [5, 7] sends 7 and ends locally as [5, 7]. The local list is replaced with the
     * given ids, not merged.
     */
    public void setTracksToPlaylist(int playlistID, int[] trackIds) throws MediaDBException {
        if (trackIds != null && trackIds.length > 0) {

            LibraryPlaylist playlist = getPlaylistById(playlistID);

            int[] realTrackIds = new int[trackIds.length];
            for (int i = 0; i < trackIds.length; ++i) {
                if (SpotifyBrowser.isBrowserTrack(trackIds[i]))
                    realTrackIds[i] = obtainTrack(SpotifyBrowser.getInstance().getTrackById(trackIds[i]));
                else
                    realTrackIds[i] = trackIds[i];
            }

            // Playlist 0 is changed locally only, with no API call.
            if (playlistID != 0) {
                LinkedList<Integer> notAddedTracks = new LinkedList<>();

                int[] playlistTrackIds = playlist.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                        IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);

                outter:
                for (int needRemoteTrack : realTrackIds) {
                    for (int localTrack : playlistTrackIds) {
                        if (needRemoteTrack == localTrack)
                            continue outter;
                    }
                    notAddedTracks.add(needRemoteTrack);
                }

                // When every given id is already present, the method returns before replacing the
                // local list and without a notification.
                if (notAddedTracks.size() == 0)
                    return;

                LibraryTrack[] categoryItemTracks = new LibraryTrack[notAddedTracks.size()];

                for (int i = 0; i < notAddedTracks.size(); ++i)
                    categoryItemTracks[i] = getTrackById(notAddedTracks.get(i));

                addTracksToPlaylistAPI(playlist, categoryItemTracks);
            }

            playlist.setTracks(realTrackIds, true);

            NotifyHelper.notifyUpdate(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, playlistID);
        }
    }

    /**
     * Follows by URL alone; the playlist's other fields are not used.
     */
    public void followPlaylist(BasePlaylist playlist) throws MediaDBException {
        SpotifyLogger.d(TAG, "Follow playlist = " + playlist.getTitle() + ". Url = " + playlist.getUrl());
        followPlaylist(playlist.getUrl());
    }

    /**
     * Follows on Spotify, fetches the full playlist, then lets syncPlaylist create or refresh the
     * local copy.
     */
    private void followPlaylist(String playlistUri) throws MediaDBException {
        checkConnection();
        User user = mUser;

        try {
            SpotifyAPI.getInstance().followPlaylist(user.getID(), playlistUri);
        } catch (IOException e) {
            processSpotifyApiException(e, "Unable to follow playlist: " + e);
        }
        Playlist remotePlaylist = null;
        try {
            remotePlaylist = SpotifyAPI.getInstance().getPlaylist(user.getID(), playlistUri);
        } catch (IOException e) {
            processSpotifyApiException(e, "Unable to follow playlist: " + e);
        }

        syncPlaylist(remotePlaylist);
    }

    /**
     * Loads the album, pages in all of its tracks, then saves each track not already saved with
     * notifications off, and clears the album cache once at the end. Any MediaDBException stops
     * the loop and is swallowed, so tracks saved before it stay saved.
     */
    public void saveAlbum(String albumUri) {
        try {
            BrowserAlbum browserAlbum = SpotifyBrowser.getInstance().loadAlbum(albumUri);
            if (browserAlbum != null) {
                browserAlbum.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                        IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
                // Keeps asking for more tracks until an empty page comes back; the loop depends on
                // getMoreTracks eventually returning an empty array.
                while (true) {
                    int[] moreTracks = browserAlbum.getMoreTracks(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
                    if (moreTracks.length == 0) {
                        break;
                    }
                }
                for (int albumTrackId : browserAlbum.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                        IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME)) {
                    BrowserTrack track = browserAlbum.getTrack(albumTrackId);
                    if (!isTrackInLibrary(track)) {
                        saveRemoveTrack(track, true, browserAlbum, false);
                    }
                }
                clearAlbumsCache();
            }
        } catch (MediaDBException e) {
            // ignore
        }
    }

    /**
     * The empty albumUrl makes getAlbumBySpotifyUri skip its search and scan every album for an
     * exact URL match. Only the album's saved tracks are returned and each is removed on Spotify
     * and locally; errors are printed and swallowed.
     */
    public void removeAlbum(String albumUri) {
        try {
            LibraryAlbum album = getAlbumBySpotifyUri(albumUri, "");
            if (album != null) {
                for (int albumTrackId : getAlbumTracks(album.getID(), IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                        IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME)) {
                    saveRemoveTrack(getTrackById(albumTrackId), false, null);
                }
                clearAlbumsCache();
                NotifyHelper.notifyUpdate(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS);
                NotifyHelper.notifyUpdate(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS);
            }
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes by position, not id, so only one copy of a repeated track goes; for example [4, 9,
     * 4] with position 2 becomes [4, 9]. Playlist 0 is changed locally only, and the snapshot id
     * is updated only when Spotify returned one.
     */
    public void removeTrackFromPlaylist(LibraryPlaylist playlist, LibraryTrack track, int trackPositionInPlaylist) throws MediaDBException {
        PlaylistSnapshotID remotePlaylist = null;

        if (playlist.getID() != 0) {
            checkConnection();
            User user = mUser;

            try {
                remotePlaylist = SpotifyAPI.getInstance().removePlaylistTrack(user.getID(),
                        playlist.getUrl(), track.getURL(), trackPositionInPlaylist);
            } catch (IOException e) {
                processSpotifyApiException(e, "Error while removing track from playlist: " + e);
            }
        }

        int[] playlistTrackIds = playlist.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);

        int[] newPlaylistTrackIds = new int[playlistTrackIds.length - 1];
        int currentIndex = 0;
        for (int i = 0; i < playlistTrackIds.length; ++i) {
            if (i != trackPositionInPlaylist)
                newPlaylistTrackIds[currentIndex++] = playlistTrackIds[i];
        }

        playlist.setTracks(newPlaylistTrackIds, true);

        if (remotePlaylist != null)
            playlist.setSnapshotId(remotePlaylist.snapshot_id);

        NotifyHelper.notifyUpdate(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, playlist.getID());
    }

    /**
     * Dispatches on the runtime type; any other BasePlaylist subtype is ignored.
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
     * Unfollows the local copy found by URL; a playlist not in the library fails with INVALID_ID.
     */
    public void unfollowPlaylist(BrowserPlaylist playlist) throws MediaDBException {
        unfollowPlaylist(getPlaylistBySpotifyURI(playlist.getUrl()));
    }

    /**
     * Id 0 is the on-the-go playlist.
     */
    public LibraryPlaylist getOnTheGoPlaylist() throws MediaDBException {
        return getPlaylistById(0);
    }

    /**
     * Saves track to library or removes it from there
     * @param item            track to be saved or removed
     * @param save            true -- track is added, false -- track is removed
     * @param browserAlbum    album that is used to get track count and year value, if album == null and the stored
     *                        album has no track count, it will be loaded automatically
     */
    public void saveRemoveTrack(TrackCategoryItem item, boolean save, @Nullable BrowserAlbum browserAlbum) throws MediaDBException {
        saveRemoveTrack(item, save, browserAlbum, true);
    }

    /**
     * Spotify is called first, so a failed API call leaves the local state unchanged. Removing a
     * browser track needs a local copy and fails with NOT_FOUND without one. When saving, the
     * track's local album gets its track count and year from the browser album.
     */
    public void saveRemoveTrack(TrackCategoryItem item, boolean save, @Nullable BrowserAlbum browserAlbum, boolean notify) throws MediaDBException {
        saveRemoveTrackAPI(item.getURL(), save);

        if (item instanceof LibraryTrack) {
            setTrackSaved((LibraryTrack) item, save);
        } else if (item instanceof BrowserTrack) {
            if (save) {
                BrowserTrack browserTrack = (BrowserTrack) item;
                setTrackSaved(obtainTrack(browserTrack), true);
            } else {
                setTrackSaved(getTrackBySpotifyURI(item.getURL()), false);
            }
        }
        if (save) {
            LibraryTrack libraryTrack;
            if (item instanceof LibraryTrack) {
                libraryTrack = (LibraryTrack) item;
            } else {
                libraryTrack = getTrackBySpotifyURI(item.getURL());
            }
            if (libraryTrack == null) {
                return;
            }
            LibraryAlbum libraryAlbum = new LibraryAlbum(
                    libraryTrack.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0));

            // With no album given, one is loaded from Spotify only when the local album still has
            // the -6 track count and a 36-character URL.
            if (browserAlbum == null) {
                String url = libraryAlbum.getUrl();
                if (libraryAlbum.getTotalTracks() == -6 && url.length() == 36) {
                    browserAlbum = SpotifyBrowser.getInstance().loadAlbum(url);
                }
            }
            if (browserAlbum != null) {
                libraryAlbum.setTotalTracks(browserAlbum.getTracksCount());
                libraryAlbum.setYear(browserAlbum.getYear());
            }
        }
        if (notify) {
            NotifyHelper.notifyUpdate(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC);
            NotifyHelper.notifyUpdate(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
        }
    }

    /**
     * Tracks are synced before playlists; if either throws, the later steps and all notifications
     * are skipped.
     */
    public void sync() throws MediaDBException {
        SpotifyLogger.d(TAG, "Sync user database");

        syncTracks();
        syncPlaylists();

        NotifyHelper.notifyUpdate(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        NotifyHelper.notifyUpdate(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
        NotifyHelper.notifyUpdate(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC);
    }

    /**
     * Unlike album and artist tracks, playlist tracks are not filtered by the saved flag.
     */
    public int[] getPlaylistTracks(int playlistId) throws MediaDBException {
        return getDefaultMediaDB().getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS).getItem(playlistId).
                getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
    }

    /**
     * Only saved tracks of the album are returned, because of the favorite filter.
     */
    public int[] getAlbumTracks(int albumId, IMediaDB.CATEGORY_SORT_TYPE sortType, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType, IMediaDB.OPERATION_PRIORITY operationPriority) throws MediaDBException {
        return getDefaultMediaDB().getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS).getItem(albumId).
                getTracks(sortType, retrieveType, mLibraryTracksFilter, operationPriority);
    }

    public int[] getArtistTracks(int artistId) throws MediaDBException {
        return getDefaultMediaDB().getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS).getItem(artistId).
                getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                        mLibraryTracksFilter, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
    }

    /**
     * The on-the-go playlist is always included; other playlists are kept when their owner id
     * matches the bound user.
     */
    public int[] getOwnedPlaylists() throws MediaDBException {
        LinkedList<Integer> ownedPlaylists = new LinkedList<>();
        int[] playlists = getAllPlaylists();
        for (int playlistId : playlists) {
            LibraryPlaylist playlist = getPlaylistById(playlistId);
            if (playlistId == 0 || isPlaylistOwnedByMe(playlist)) {
                ownedPlaylists.add(playlistId);
            }
        }

        return Utils.toIntArray(ownedPlaylists);
    }

    public boolean isPlaylistOwnedByMe(BasePlaylist playlist) {
        return isCurrentUser(playlist.getOwnerId());
    }

    /**
     * Matches by item name through CategoryItemUtils; any position of 0 or more counts as
     * existing.
     */
    public boolean isPlaylistExists(@NonNull String playlistName) throws MediaDBException {
        return CategoryItemUtils.getCategoryItemPositionWithCategoryByName(getDefaultMediaDB()
                .getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS), playlistName) >= 0;
    }

    /**
     * Any other BasePlaylist subtype is reported as not followed.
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
     * A playlist not found locally by URL is reported as not followed.
     */
    public boolean isPlaylistFollowed(BrowserPlaylist playlist) {
        try {
            return isPlaylistFollowed(getPlaylistBySpotifyURI(playlist.getUrl()));
        } catch (MediaDBException e) {
            // playlist is not added to library
        }
        return false;
    }

    /**
     * Any library playlist not owned by the bound user counts as followed; with no user bound,
     * every playlist counts.
     */
    public boolean isPlaylistFollowed(LibraryPlaylist playlist) {
        return !isPlaylistOwnedByMe(playlist);
    }

    /**
     * Drops ids below LIBRARY_PLAYLISTS_START_ID, which removes the on-the-go playlist.
     */
    public int[] getPlaylists() throws MediaDBException {
        int[] items = getAllPlaylists();
        LinkedList<Integer> playlists = new LinkedList<>();
        for (int id : items) {
            if (id >= LIBRARY_PLAYLISTS_START_ID)
                playlists.add(id);
        }

        return Utils.toIntArray(playlists);
    }

    public int[] getAllPlaylists() throws MediaDBException {
        return getDefaultMediaDB().getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS).getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
    }

    private boolean isTrackInLibrary(int trackId) throws MediaDBException {
        return getTrackById(trackId).isFavorite();
    }

    /**
     * False when the track has no local copy or is not flagged saved; any database error on the
     * lookup also gives false.
     */
    public boolean isTrackInLibrary(BrowserTrack track) throws MediaDBException {
        try {
            return getTrackBySpotifyURI(track.getURL()).isFavorite();
        } catch (MediaDBException e) {
            // track is not added to library
        }
        return false;
    }

    public int[] getTracks() throws MediaDBException {
        return getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
    }

    /**
     * Library tracks are the favorite-filtered tracks under item 0 of the songs category. A native
     * error gives an empty array; any other error is rethrown.
     */
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE sortType, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType, IMediaDB.OPERATION_PRIORITY operationPriority) throws MediaDBException {
        try {
            return getDefaultMediaDB().getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS).getItem(0).
                    getTracks(sortType, retrieveType, mLibraryTracksFilter, operationPriority);
        } catch (MediaDBException e) {
            e.printStackTrace();
            if (e.getType() == MediaDBException.TYPE.MEDIADB_EXCEPTION_NATIVE_ERROR) {
                return new int[]{};
            }
            throw e;
        }
    }

    /**
     * Built in two passes: collect the distinct album of each saved track, then keep those ids in
     * the order of all albums. The contains checks make each pass quadratic in size.
     */
    public int[] getAlbums() throws MediaDBException {
        if (mLibraryAlbumsCache == null) {
            LinkedList<Integer> albumIds = new LinkedList<>();
            for (int trackId : getTracks()) {
                int albumId = getTrackById(trackId).getCategoryItem(
                        IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0).getID();
                if (albumId != -1 && !albumIds.contains(albumId)) {
                    albumIds.add(albumId);
                }
            }

            LinkedList<Integer> result = new LinkedList<>();
            for (int albumId : getAllAlbums()) {
                if (albumIds.contains(albumId)) {
                    result.add(albumId);
                }
            }
            mLibraryAlbumsCache = Utils.toIntArray(result);
        }

        // Returns a copy so callers cannot change the cached array.
        return mLibraryAlbumsCache.clone();
    }

    private int[] getAllAlbums() throws MediaDBException {
        return getDefaultMediaDB().getCategory(
                IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS).getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
    }

    /**
     * Same two-pass build as getAlbums, using each saved track's first artist.
     */
    public int[] getArtists() throws MediaDBException {
        if (mLibraryArtistsCache == null) {
            LinkedList<Integer> artistIds = new LinkedList<>();
            for (int trackId : getTracks()) {
                int artistId = getTrackById(trackId).getCategoryItem(
                        IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS, 0).getID();
                if (artistId != -1 && !artistIds.contains(artistId)) {
                    artistIds.add(artistId);
                }
            }

            LinkedList<Integer> result = new LinkedList<>();
            for (int artistId : getAllArtists()) {
                if (artistIds.contains(artistId)) {
                    result.add(artistId);
                }
            }
            mLibraryArtistsCache = Utils.toIntArray(result);
        }

        return mLibraryArtistsCache.clone();
    }

    private int[] getAllArtists() throws MediaDBException {
        return getDefaultMediaDB().getCategory(
                IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS).getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
    }

    /**
     * Keeps the library albums that the artist links to; sorting the artist's album ids allows a
     * binary search, and the result keeps getAlbums order.
     */
    public int[] getArtistAlbums(int artistID) throws MediaDBException {
        LinkedList<Integer> result = new LinkedList<>();
        int[] albums = getAlbums();
        CategoryItem artist = getDefaultMediaDB().getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS).getItem(artistID);
        int[] artistAlbums = artist.getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS,
                IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        Arrays.sort(artistAlbums);
        for (int item : albums) {
            if (Arrays.binarySearch(artistAlbums, item) >= 0) {
                result.add(item);
            }
        }
        return Utils.toIntArray(result);
    }

    private IMediaDB getDefaultMediaDB() throws MediaDBException {
        if (mDefaultMediaDB == null)
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);

        return mDefaultMediaDB;
    }

    /**
     * All tracks, saved or not, are read through item 0 of the songs category.
     */
    public LibraryTrack getTrackById(int trackId) throws MediaDBException {
        return new LibraryTrack(getDefaultMediaDB().getCategory(
                IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS).getItem(0).getTrack(trackId));

    }

    public LibraryAlbum getAlbumById(int albumId) throws MediaDBException {
        return new LibraryAlbum(getDefaultMediaDB().getCategory(
                IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS).getItem(albumId));
    }

    /**
     * When albumUrl is given, the albums category is searched for it, and a single hit is accepted
     * only if the uri contains that album's URL. Otherwise every album is scanned for an exact URL
     * match, and null is returned when none matches.
     */
    public LibraryAlbum getAlbumBySpotifyUri(@NonNull String uri, @NonNull String albumUrl) throws MediaDBException {
        CategoryItem item = null;

        if (!TextUtils.isEmpty(albumUrl)) {
            Category categoryForSearch = getDefaultMediaDB()
                    .getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS);
            int[] tracks = categoryForSearch.search(albumUrl,
                    IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_EQUAL,
                    IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
            if (tracks.length == 1) {
                item = getAlbumById(tracks[0]);
                SpotifyLogger.d(TAG, "Url to search: " + uri + ". Found url: " +
                        item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL));
                if (uri.contains(item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL))) {
                    return (LibraryAlbum) item;
                }
            }
        }

        for (int albumId : getAllAlbums()) {
            item = getAlbumById(albumId);
            if (item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL).equals(uri)) {
                return (LibraryAlbum) item;
            }
        }

        return null;
    }

    public LibraryArtist getArtistById(int artistId) throws MediaDBException {
        return new LibraryArtist(getDefaultMediaDB().getCategory(
                IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS).getItem(artistId));
    }
}
