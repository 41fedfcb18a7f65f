/*
 * Keeps the plugin's local media database in step with the signed-in Spotify user's library, and
 * carries the user's edits back to the Web API. A single shared instance holds the current
 * session, made of the user and the IMediaDB. Every database access goes through getMediaDB, which
 * throws until setSession has supplied a database. syncUserDatabase pulls saved tracks, then owned
 * playlists, then saved shows, paging through remote results and storing unknown items, then drops
 * or unfavorites local ones the server no longer lists. Edits such as favoriting, unfollowing and
 * renaming call the API before touching the database. Derived album and artist id lists are cached
 * until a favorite or the session changes.
 */
package com.telvitor.plugin.spotify.api;

import android.text.TextUtils;

import com.telvitor.dashlinq.utils.CategoryItemUtils;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.spotify.Plugin;
import com.telvitor.plugin.spotify.category.BasePlaylist;
import com.telvitor.plugin.spotify.category.BrowserAlbum;
import com.telvitor.plugin.spotify.category.BrowserArtist;
import com.telvitor.plugin.spotify.category.BrowserPlaylist;
import com.telvitor.plugin.spotify.category.BrowserTrack;
import com.telvitor.plugin.spotify.category.LibraryAlbum;
import com.telvitor.plugin.spotify.category.LibraryArtist;
import com.telvitor.plugin.spotify.category.LibraryPlaylist;
import com.telvitor.plugin.spotify.category.LibraryTrack;
import com.telvitor.plugin.spotify.category.User;
import com.telvitor.plugin.spotify.playback.MediaCacheManager;
import com.telvitor.plugin.spotify.utils.NotifyHelper;
import com.telvitor.plugin.spotify.utils.SpotifyLogger;
import com.telvitor.plugin.spotify.utils.SpotifyUtils;
import com.telvitor.utils.ArrayUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * All work with internal DB here
 * All disk / network I/O here
 */
public final class SpotifyLibraryDB {
    private static final String TAG = SpotifyLibraryDB.class.getSimpleName();

    // Instance
    private static SpotifyLibraryDB instance = null;

    /**
     * Matches items whose favorite property equals 1. queryTrackIds and the album and artist track
     * queries pass it, so they return only saved tracks. Passing null to queryFilteredTrackIds
     * instead returns every stored track.
     */
    private final IMediaDB.SearchFilter favoriteFilter = new IMediaDB.SearchFilter(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE, IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_EQUAL, 1);

    // This manager purpose is to sync user database with our internal database
    private SpotifyLibraryDB() {
    }

    /**
     * Lazily creates the shared instance. It is synchronized on the class, so concurrent first
     * callers get one object. After release() drops the instance, the next call starts with no
     * session.
     */
    public static synchronized SpotifyLibraryDB getInstance() {
        if (instance == null) {
            instance = new SpotifyLibraryDB();
        }
        return instance;
    }

    /**
     * Keeps the non-show playlists whose offline property is exactly 1. Each id costs one
     * getPlaylist lookup.
     */
    public int[] getOfflinePlaylistIds() {
        final int[] listIds = getUnfollowedPlaylistIds();
        final LinkedList<Integer> items = new LinkedList<>();

        for (int listId : listIds) {
            LibraryPlaylist list = getPlaylist(listId);
            if (list.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) == 1) {
                items.add(listId);
            }
        }

        return ArrayUtils.toIntArray(items);
    }

    /**
     * Set only by setSession and nulled by clearSession. Every query reads it through getMediaDB.
     */
    private IMediaDB mediaDB;

    @SneakyThrows
    private IMediaDB getMediaDB() {
        IMediaDB mediaDB = this.mediaDB;
        if (mediaDB == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }
        return mediaDB;
    }

    /**
     * Clears the session before dropping the instance, so any caller still holding the old object
     * finds no database or user in it.
     */
    public static synchronized void release() {
        if (instance != null) {
            instance.clearSession();
            instance = null;
        }
    }

    /**
     * The signed-in user. Its ID decides playlist ownership and is sent with each API call; the
     * session methods guard it with this object's monitor.
     */
    private User user;

    /**
     * Cached results of getTrackArtistIds and getTrackAlbumIds. Null means stale, and the list is
     * rebuilt on the next read; every favorite change and session change resets both.
     */
    private int[] artistIds;
    private int[] albumIds;

    private void clearArtistCache() {
        artistIds = null;
    }

    private void clearAlbumCache() {
        albumIds = null;
    }

    public void clearSession() {
        synchronized (this) {
            // Clear user
            mediaDB = null;

            user = null;
            clearAlbumCache();
            clearArtistCache();
        }
    }

    /**
     * Installs a new session only when the user changes; a null argument or no current user also
     * counts as a change. For the same user ID it returns early, keeping the existing database and
     * skipping the notification.
     */
    public void setSession(User user, IMediaDB mediaDB) {
        synchronized (this) {
            // Check if user is different
            if (user == null || this.user == null || !this.user.getID().equals(user.getID())) {
                clearSession();

                this.mediaDB = mediaDB;
                this.user = user;
                // Runs after mediaDB is assigned because clearTrackCovers reads tracks through
                // getMediaDB, which would throw NOT_INITIALIZED with the field still null.
                clearTrackCovers();
            } else {
                return;
            }
        }
        // Sent after the synchronized block ends, so listeners reacting to it do not run while
        // this object's lock is held.
        NotifyHelper.notifyCategoryUpdated(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC);
    }

    /**
     * Refreshes the stored user object only when its ID matches the current one. With no session
     * or a different user it does nothing, so it can never switch accounts. It expects a non-null
     * user whenever a session exists.
     */
    public void setSession(User user) {
        synchronized (this) {
            // Only refresh the data of the same user
            if (this.user == null || !this.user.getID().equals(user.getID())) {
                return;
            }

            this.user = user;
        }
    }

    /**
     * Reads the field once into a local so a concurrent clearSession cannot null it between the
     * check and the compare. Returns false when nobody is signed in.
     */
    private boolean isCurrentUser(String userId) {
        final User user = this.user;
        return user != null && user.getID().equals(userId);
    }

    /**
     * Matches the name through CategoryItemUtils over the playlists category; a non-negative
     * position means a playlist with that name exists.
     */
    public boolean hasPlaylist(String name) throws MediaDBException {
        com.telvitor.db.Category playlistCat = getMediaDB().getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        return CategoryItemUtils.getCategoryItemPositionWithCategoryByName(playlistCat, name) >= 0;
    }

    /**
     * Favorites every track of a browser album that is not already saved, passing the album as
     * reference so its total and year get copied onto the local album. An unknown URI returns
     * silently and a MediaDBException is swallowed, so a failure part-way leaves the tracks
     * already favorited as saved.
     */
    public void saveAlbum(String id) {
        try {

            BrowserAlbum playlist = SpotifyBrowser.getInstance().findAlbumByUri(id);

            if (playlist == null) return;

            // Retrieve all tracks
            int albumTracks[];
            // Starts the asynchronous fetch. The loop below keeps requesting pages, and only after
            // the last page is the full leaf list read in real time.
            playlist.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);

            // Stops when getMoreTracks returns an empty array. The page contents are not used
            // here; the pages are fetched only so the album holds all its tracks.
            while (true) {
                albumTracks = playlist.getMoreTracks(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
                if (albumTracks.length == 0) {
                    break;
                }
            }

            // Reads the complete leaf list once every page has been loaded.
            albumTracks = playlist.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);

            for (int trackId : albumTracks) {
                BrowserTrack track = playlist.getTrack(trackId);

                if (!isTrackFavorite(track)) {
                    // notify is false, so the song and album categories are not notified once per
                    // track of the album.
                    setTrackFavoriteWithSync(track, true, playlist, false);
                }

            }

            clearAlbumCache();

        } catch (MediaDBException ignore) {
        }
    }

    // Remove every track of the album from the saved tracks
    public void removeAlbum(String id) {
        try {
            LibraryAlbum playlist;
            int albumTracks[];

            // An empty id makes findAlbum skip its search step and scan all albums for an exact
            // URL match.
            playlist = findAlbum(id, "");
            if (playlist == null) return;

            // Retrieve all tracks
            albumTracks = queryAlbumTrackIds(playlist.getID(), IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);

            for (int trackId : albumTracks) {
                LibraryTrack track = getTrack(trackId);

                // A null reference is acceptable because setTrackFavoriteWithSync uses the
                // reference only when favoriting.
                setTrackFavorite(track, false, null);
            }

            clearAlbumCache();
            NotifyHelper.notifyCategoryUpdated(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS);
            NotifyHelper.notifyCategoryUpdated(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS);
        } catch (MediaDBException ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Runs the steps in sequence, starting with syncTracks. An exception from any step propagates,
     * and the later steps and all four notifications are skipped.
     */
    public void syncUserDatabase() throws MediaDBException {
        SpotifyLogger.debug(TAG, "Sync user database");

        syncTracks();
        syncPlaylists();
        syncPodcasts();
        syncOfflineFlags();
        SpotifyUtils.syncOfflineTracks();

        NotifyHelper.notifyCategoryUpdated(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        NotifyHelper.notifyCategoryUpdated(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PODCASTS);
        NotifyHelper.notifyCategoryUpdated(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
        NotifyHelper.notifyCategoryUpdated(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC);
    }

    /**
     * Makes each stored track's offline flag agree with the media cache. A flag of 1 without a
     * downloaded file is reset to 0, and an unflagged track whose file is present is set to 1. The
     * null filter covers every stored track, not only favorites.
     */
    private void syncOfflineFlags() {
        int[] trackIds = queryFilteredTrackIds(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME, null);
        for (int trackId : trackIds) {
            LibraryTrack track = getTrack(trackId);

            if (track.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) == 1) {
                if (!MediaCacheManager.getInstance().isTrackDownloaded(MediaCacheManager.resolveTrackId(track.getURL()))) {
                    SpotifyLogger.debug(TAG, "Something wrong with track: " + track.toString());
                    track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE, 0);
                }
            } else {
                if (MediaCacheManager.getInstance().isTrackDownloaded(MediaCacheManager.resolveTrackId(track.getURL()))) {
                    SpotifyLogger.debug(TAG, "Something wrong with track: " + track.toString());
                    track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE, 1);
                }
            }
        }
    }

    /**
     * Pages through the user's saved shows, 50 per request, and syncs each one into a playlist
     * entry. Every locally stored show starts on a delete list, and each show the server returns
     * is taken off it. Whatever remains afterwards is removed from the database, including a show
     * whose own sync threw.
     */
    private void syncPodcasts() throws MediaDBException {
        SpotifyLogger.debug(TAG, "Sync podcasts");

        checkSession();

        final User user = this.user;

        if (user == null)
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);

        int nextOffset = 0;
        Pager<ShowWrapper> podcasts;

        final int limit = 50;

        final LinkedList<Integer> tracksToDelete = new LinkedList<>();

        // getFollowedPlaylistIds returns the entries whose URL parses as a show URI, so only
        // stored shows are candidates for deletion here.
        int[] trackIds = getFollowedPlaylistIds();
        for (int id : trackIds) {
            tracksToDelete.add(id);
        }

        // The offset grows by the limit each round, and the loop ends when the pager has no next
        // page. A network failure throws before any deletion happens.
        do {
            try {
                podcasts = SpotifyAPI.getInstance().getLibraryPodcasts(user.getID(), limit, nextOffset);
            } catch (IOException e) {
                SpotifyLogger.error(TAG, e.getMessage());
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, String.format("Error requesting Spotify (%s)", e.toString()));
            }

            // Update / create playlists
            for (ShowWrapper podcast : podcasts.items) {
                int i;
                try {
                    i = syncPodcast(podcast);
                } catch (MediaDBException e) {
                    e.printStackTrace();
                    SpotifyLogger.error(TAG, "Error syncing podcast: " + podcast.show.name + " URI: " + SpotifyAPI.buildShowUri(podcast.show.id));
                    continue;
                }
                // Get rid of this from tracks to delete
                if (tracksToDelete.contains(i)) {
                    // The Integer cast makes LinkedList.remove(Object) remove the value rather
                    // than the element at that index.
                    tracksToDelete.remove((Integer) i);
                }
            }
            nextOffset += limit;
        } while (podcasts.next != null);

        // Delete podcasts that are no longer in the library
        for (int i : tracksToDelete) {
            removePlaylist(i);
        }
    }

    /**
     * Reconciles saved tracks. A remote saved track not found locally by URI is stored and
     * favorited, a matched one is kept, and a local favorite the server no longer lists is
     * unfavorited. Then the albums of the saved tracks that meet the total/URL test are refreshed
     * with total track count and year, fetched 20 at a time.
     */
    private void syncTracks() throws MediaDBException {
        SpotifyLogger.debug(TAG, "Sync tracks");

        checkSession();

        final User user = this.user;

        int nextOffset = 0;
        Pager<com.telvitor.plugin.spotify.api.LibraryTrack> libTracks;
        int year;

        final int limit = 50;

        final LinkedList<Integer> tracksToDelete = new LinkedList<>();

        final LinkedList<Integer> playlistsToDelete = new LinkedList<>();

        final LinkedList<Integer> localTracks = new LinkedList<>();

        int[] trackIds;
        // getTrackIds applies favoriteFilter, so the local side is the set of favorited tracks.
        trackIds = getTrackIds();

        SpotifyLogger.debug(TAG, "Local: " + trackIds.length);

        // The same ids go into two lists: localTracks is searched by URI, while tracksToDelete
        // shrinks as remote matches are found.
        for (int id : trackIds) {
            localTracks.add(id);
            tracksToDelete.add(id);
        }

        // Albums of matched tracks, keyed by album id. The pass below reuses these objects, with
        // any corrected URL, instead of loading the albums again.
        Map<Integer, LibraryAlbum> allAlbums = new Hashtable<>();
        do {
            try {
                libTracks = SpotifyAPI.getInstance().getLibraryTracks(user.getID(), limit, nextOffset);
            } catch (IOException e) {
                SpotifyLogger.error(TAG, e.getMessage());
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, String.format("Error requesting Spotify (%s)", e.toString()));
            }

            for (com.telvitor.plugin.spotify.api.LibraryTrack t_ : libTracks.items) {
                // findTrackIdInList loads each local track to compare URIs, so every remote track
                // costs a linear scan. For example, 500 local and 500 remote tracks can take up to
                // 250,000 track loads.
                int myTrack = findTrackIdInList(localTracks, t_.track.uri);
                // Do not add tracks that we have already
                if (myTrack == -1) {
                    LibraryTrack track = getTrack(storeTrack(t_.track));
                    setLibraryTrackFavorite(track, true);
                } else {
                    // A match is dropped from the unfavorite list, by value because of the Integer
                    // cast.
                    tracksToDelete.remove((Integer) myTrack);

                    try {
                        LibraryAlbum album = new LibraryAlbum(getTrack(myTrack).getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0));

                        // When the stored album URL is not exactly 36 characters long, it is
                        // overwritten with the album URI from the API response.
                        if (album.getUrl().length() != 36) {
                            album.setUrl(t_.track.album.uri);
                        }
                        allAlbums.put(album.getID(), album);

                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                }
            }
            nextOffset += limit;
        } while (libTracks.next != null);

        // The remaining ids are local favorites that are no longer saved remotely. They stay in
        // the database but lose the favorite flag, which also resets both caches.
        for (int i : tracksToDelete) {
            setTrackFavoriteById(i, false);
        }

        // Get albums from local database
        List<LibraryAlbum> albumToUpdateExternalData = new ArrayList<>();
        List<String> albumsToUpdateExternalData = new ArrayList<>();
        try {
            // The cache was cleared by every setLibraryTrackFavorite call above, so this list
            // reflects the favorites as they now stand.
            int[] albumIds = getTrackAlbumIds();
            for (int id : albumIds) {
                LibraryAlbum albumFromBase;
                if (allAlbums.containsKey(id)) {
                    albumFromBase = allAlbums.get(id);
                } else {
                    albumFromBase = getAlbum(id);
                }
                // Only albums with a total of -6 and a 36-character URL are refreshed. The two
                // lists grow together, so position n in each refers to the same album.
                if (albumFromBase.getTotalTracks() == -6 && albumFromBase.getUrl().length() == 36) {
                    albumToUpdateExternalData.add(albumFromBase);
                    String album = SpotifyAPI.extractAlbumId(albumFromBase.getUrl());
                    // A null id is kept as the string "null" so the request list still has one
                    // entry per album and the positions stay aligned.
                    if (album == null) album = "null";
                    albumsToUpdateExternalData.add(album);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        int baseIndex = 0;
        List<Album> allAlbumsList = new ArrayList<>();

        try {
            // Request album details in batches of 20
            while (baseIndex < albumsToUpdateExternalData.size()) {
                List<String> oneQuery = new ArrayList<>();
                for (int oneIndex = baseIndex; oneIndex < baseIndex + 20 && oneIndex < albumsToUpdateExternalData.size(); oneIndex++) {
                    oneQuery.add(albumsToUpdateExternalData.get(oneIndex));
                }
                if (!oneQuery.isEmpty()) {
                    try {
                        allAlbumsList.addAll(SpotifyAPI.getInstance().getAlbums(user.getID(), oneQuery.toArray(new String[oneQuery.size()])).albums);
                    } catch (Exception e) {
                        break;
                    }
                }
                baseIndex += 20;
            }

            // Only apply the details when every album was received
            if (allAlbumsList.size() == albumsToUpdateExternalData.size()) {
                // Each result is paired with the album at the same position in
                // albumToUpdateExternalData. This pairing holds because the batches were requested
                // in list order.
                for (int albumIndex = 0; albumIndex < allAlbumsList.size(); albumIndex++) {
                    Album album = allAlbumsList.get(albumIndex);
                    // A null entry is skipped, so that album keeps its previous total and year.
                    if (album == null) {
                        continue;
                    }

                    LibraryAlbum myAlbum = albumToUpdateExternalData.get(albumIndex);
                    if (album.tracks != null) {
                        myAlbum.setTotalTracks(album.tracks.total);
                    }
                    if (album.release_date != null) {
                        year = SpotifyAPI.parseYear(album.release_date);
                        if (year != -6) {
                            myAlbum.setYear(year);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pages through the user's playlists, 50 per request. Every stored non-show playlist starts on
     * a delete list. A playlist that syncs is taken off it, a stored one whose sync throws is
     * taken off too, and whatever remains is removed from the database.
     */
    private void syncPlaylists() throws MediaDBException {
        SpotifyLogger.debug(TAG, "Sync playlists");

        checkSession();

        // Retrieve user
        final User user = this.user;

        if (user == null)
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);

        int nextOffset = 0;
        Pager<PlaylistSimple> pager;

        final int limit = 50;

        final LinkedList<Integer> tracksToDelete = new LinkedList<>();

        int[] trackIds;

        // getOwnPlaylistIds yields non-show entries with ids of 1 or more, so entry 0 is never
        // removed here.
        trackIds = getOwnPlaylistIds();
        for (int id : trackIds) {
            tracksToDelete.add(id);
        }

        do {
            try {
                pager = SpotifyAPI.getInstance().getLibraryPlaylists(user.getID(), limit, nextOffset);
            } catch (IOException e) {
                SpotifyLogger.error(TAG, e.getMessage());
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, String.format("Error requesting Spotify (%s)", e.toString()));
            }

            // Update / create playlists
            for (PlaylistSimple playlist : pager.items) {
                int i;
                try {
                    i = syncPlaylist(playlist);
                } catch (MediaDBException e) {
                    e.printStackTrace();
                    SpotifyLogger.error(TAG, "Error syncing playlist: " + playlist.name + " URI: " + SpotifyAPI.getPlaylistUri(playlist));
                    // A stored playlist whose sync throws is kept as well.
                    try {
                        // When no stored entry has this URI, findPlaylistByUrl throws INVALID_ID,
                        // the catch ignores it, and the loop moves on.
                        tracksToDelete.remove((Integer) findPlaylistByUrl(SpotifyAPI.getPlaylistUri(playlist)).getID());
                    } catch (MediaDBException ignored) {
                    }
                    continue;
                }
                // Get rid of this from tracks to delete
                if (tracksToDelete.contains(i)) {
                    tracksToDelete.remove((Integer) i);
                }
            }
            nextOffset += limit;
        } while (pager.next != null);

        // Delete playlists that are no longer in the library
        for (int i : tracksToDelete) {
            removePlaylist(i);
        }
    }

    /**
     * Finds the stored playlist by the browser playlist's URL. When none matches,
     * findPlaylistByUrl throws INVALID_ID and nothing is unfollowed.
     */
    public void unfollowBrowserPlaylist(BrowserPlaylist p) throws MediaDBException {
        LibraryPlaylist myPlaylist = findPlaylistByUrl(p.getUrl());
        unfollowLibraryPlaylist(myPlaylist);
    }

    /**
     * Keeps the non-show entries with ids of 1 or more; id 0 is left out.
     */
    public int[] getOwnPlaylistIds() {
        final int listIds[] = getUnfollowedPlaylistIds();
        final LinkedList<Integer> items = new LinkedList<>();
        for (int listId : listIds) {
            if (listId >= 1) {
                items.add(listId);
            }
        }

        return ArrayUtils.toIntArray(items);
    }

    @SneakyThrows
    public int[] getFollowedPlaylistIds() {
        final IMediaDB mDB = getMediaDB();
        final com.telvitor.db.Category mCatPlaylists = mDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        final int[] pListIds = mCatPlaylists.getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        final LinkedList<Integer> items = new LinkedList<>();

        for (int listId : pListIds) {
            if (isFollowedPlaylist(listId)) {
                items.add(listId);
            }
        }

        // Newest first
        Collections.sort(items, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                try {
                    LibraryPlaylist left = getPlaylist(lhs);
                    LibraryPlaylist right = getPlaylist(rhs);
                    return Long.compare(right.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE), left.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE));
                } catch (Exception ignore) {
                }

                return 0;
            }
        });

        return ArrayUtils.toIntArray(items);
    }

    @SneakyThrows
    public int[] getUnfollowedPlaylistIds() {
        final IMediaDB mDB = getMediaDB();
        final com.telvitor.db.Category mCatPlaylists = mDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        final int[] pListIds = mCatPlaylists.getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        final LinkedList<Integer> items = new LinkedList<>();
        for (int listId : pListIds) {
            if (!isFollowedPlaylist(listId)) {
                items.add(listId);
            }
        }

        return ArrayUtils.toIntArray(items);
    }

    // A playlist counts as followed when its URL parses as a show URI
    private boolean isFollowedPlaylist(int id) {
        // Id 0 never counts as a show, and an empty or null URL returns false before any parsing.
        if (id == 0) {
            return false;
        }
        String url = getPlaylist(id).getUrl();
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return SpotifyAPI.extractShowId(url) != null;
    }

    /**
     * Computes the albums that have at least one favorited track. It first collects the unique
     * first album of each track, then keeps the album category's ids that appear in that set, so
     * the result follows database order. The result is cached until clearAlbumCache runs.
     */
    public int[] getTrackAlbumIds() {
        if (albumIds == null) {
            int[] trackIds = getTrackIds();
            LinkedList<Integer> albumIds = new LinkedList<>();

            for (int trackId : trackIds) {
                int albumId = getTrack(trackId).getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0).getID();
                // -1 marks a track without an album and is skipped. The contains check keeps
                // duplicates out, at linear cost per track.
                if (albumId != -1 && !albumIds.contains(albumId)) {
                    albumIds.add(albumId);
                }
            }
            LinkedList<Integer> allAlbumIDs = new LinkedList<>();
            int[] al = getAlbumIds();
            for (int albumId : al) {
                if (albumIds.contains(albumId)) {
                    allAlbumIDs.add(albumId);
                }
            }

            // The qualified name is needed because the local list shadows the field.
            SpotifyLibraryDB.this.albumIds = ArrayUtils.toIntArray(allAlbumIDs);
        }
        // Returns a copy, so a caller changing the array cannot alter the cache.
        return albumIds.clone();
    }

    /**
     * Same scheme as getTrackAlbumIds, applied to the first artist of each favorited track;
     * clearArtistCache resets it.
     */
    public int[] getTrackArtistIds() {
        if (artistIds == null) {
            int[] trackIds = getTrackIds();
            LinkedList<Integer> artistIds = new LinkedList<>();

            for (int trackId : trackIds) {
                int artistId = getTrack(trackId).getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS, 0).getID();
                if (artistId != -1 && !artistIds.contains(artistId)) {
                    artistIds.add(artistId);
                }
            }
            LinkedList<Integer> allArtistIDs = new LinkedList<>();
            int[] al = getArtistIds();
            for (int artistId : al) {
                if (artistIds.contains(artistId)) {
                    allArtistIDs.add(artistId);
                }
            }

            SpotifyLibraryDB.this.artistIds = ArrayUtils.toIntArray(allArtistIDs);
        }
        return artistIds.clone();
    }

    /**
     * Deletes only the local playlist entry; no API call is made.
     */
    private void removePlaylist(int id) throws MediaDBException {
        final IMediaDB mDB = getMediaDB();
        final com.telvitor.db.Category mCatPlaylists = mDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        mCatPlaylists.removeItem(id);
    }

    /**
     * Counts the tracks in the given playlist whose offline property is 1; an empty playlist gives
     * 0.
     */
    public int countOfflineTracks(int id) {
        final int[] offlineTracks = getPlaylistTrackIds(id);

        int count = 0;

        for (int id_ : offlineTracks) {
            LibraryTrack item = getTrack(id_);
            if (item.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) == 1) {
                count++;
            }
        }

        return count;
    }

    /**
     * Case-insensitive substring match on the titles of offline playlists; an empty search string
     * matches them all. search must not be null.
     */
    public int[] searchOfflinePlaylists(String search) {
        final int[] listIds = getOfflinePlaylistIds();
        ArrayList<Integer> items = new ArrayList<>();
        for (int listId : listIds) {
            if (getPlaylist(listId).getTitle().toLowerCase().contains(search.toLowerCase())) {
                items.add(listId);
            }
        }
        return ArrayUtils.collectionToArray(items);
    }

    /**
     * Scans all stored tracks, favorites or not, using the ALL retrieve type and a null priority.
     * It keeps the tracks flagged offline whose title contains the search text, ignoring case.
     */
    public int[] searchOfflineTracks(String search) {
        final int trackIds[] = queryFilteredTrackIds(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL, null, null);
        ArrayList<Integer> items = new ArrayList<>();

        for (int i : trackIds) {
            LibraryTrack track = getTrack(i);
            if (track.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) == 1 && track.getTitle().toLowerCase().contains(search.toLowerCase())) {
                items.add(i);
            }
        }
        return ArrayUtils.collectionToArray(items);
    }

    @SneakyThrows
    public LibraryTrack getTrack(int id) {
        return new LibraryTrack(getMediaDB().getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS).getItem(0).getTrack(id));
    }

    /**
     * Linear scan of the playlist's leaf tracks.
     */
    public boolean isTrackInPlaylist(int pId, int tId) {
        final int[] tracks = getPlaylistTrackIds(pId);
        for (int t : tracks) {
            if (t == tId) return true;

        }
        return false;
    }

    @SneakyThrows
    public int[] getPlaylistTrackIds(int id) {
        final com.telvitor.db.Category mCategory = getMediaDB().getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        final CategoryItem playlist = mCategory.getItem(id);
        return playlist.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
    }

    /**
     * Returns only favorited tracks, unsorted, because queryTrackIds adds favoriteFilter.
     */
    public int[] getTrackIds() {
        return queryTrackIds(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
    }

    public int[] queryTrackIds(IMediaDB.CATEGORY_SORT_TYPE pCategorySortType, IMediaDB.CATEGORY_RETRIEVE_TYPE pCategoryRetrieveType, IMediaDB.OPERATION_PRIORITY pOperationPriority) {
        return queryFilteredTrackIds(pCategorySortType, pCategoryRetrieveType, pOperationPriority, favoriteFilter);
    }

    @SneakyThrows
    public int[] queryFilteredTrackIds(IMediaDB.CATEGORY_SORT_TYPE pCategorySortType, IMediaDB.CATEGORY_RETRIEVE_TYPE pCategoryRetrieveType, IMediaDB.OPERATION_PRIORITY pOperationPriority, IMediaDB.SearchFilter filter) {
        try {
            return getMediaDB().getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS).getItem(0).getTracks(pCategorySortType, pCategoryRetrieveType, filter, pOperationPriority);
        } catch (MediaDBException e) {
            e.printStackTrace();
            if (e.getType() == MediaDBException.TYPE.MEDIADB_EXCEPTION_NATIVE_ERROR) {
                return new int[0];
            } else
                throw e;
        }
    }

    @SneakyThrows
    public LibraryArtist getArtist(int id) {
        return new LibraryArtist(getMediaDB().getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS).getItem(id));
    }

    /**
     * Intersects the cached favorite-album list with the artist's albums. The artist's ids are
     * sorted so each check is a binary search, and the output keeps the order of getTrackAlbumIds.
     * For example, favorites [7, 3, 9] and artist albums [9, 7] give [7, 9].
     */
    @SneakyThrows
    public int[] getArtistAlbumIds(int id) {
        final LinkedList<Integer> items = new LinkedList<>();
        final int[] myAlbums = getTrackAlbumIds();

        final CategoryItem artist = getMediaDB().getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS).getItem(id);
        final int[] artistAlbums = artist.getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        Arrays.sort(artistAlbums);
        for (int albumId : myAlbums) {
            if (Arrays.binarySearch(artistAlbums, albumId) >= 0) {
                items.add(albumId);
            }
        }

        return ArrayUtils.toIntArray(items);
    }

    @SneakyThrows
    public int[] getArtistTrackIds(int id) {
        final CategoryItem artist = getMediaDB().getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS).getItem(id);
        return artist.getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, favoriteFilter, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
    }

    @SneakyThrows
    private int[] getArtistIds() {
        return getMediaDB().getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS).getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
    }

    @SneakyThrows
    private int[] getAlbumIds() {
        return getMediaDB().getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS).getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
    }

    /**
     * Throws NOT_LOGGED when the plugin has no user and INTERNET_NOT_CONNECTED when the device is
     * offline. It throws NOT_INITIALIZED when the plugin is not ready or this object holds no
     * session user. The remote operations here call it before their first API request.
     */
    private void checkSession() throws MediaDBException {
        try {
            if (Plugin.getInstance().getUser() == null) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
            } else if (!Plugin.getInstance().isInternetOnline()) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INTERNET_NOT_CONNECTED);
            }
        } catch (IPlugin.NotInitializedException ignore) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        if (this.user == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }
    }

    /**
     * Replaces a playlist's track list. Browser tracks are stored locally first, so every entry
     * has a database id. For ids other than 0 it then adds the tracks missing from the old list
     * remotely and removes the dropped ones; id 0 gets only the local update. A null array leaves
     * the playlist untouched.
     */
    @SneakyThrows
    public void setPlaylistTracks(int id, int[] tracks) {
        if (tracks == null) {
            return;
        }

        final LibraryPlaylist playlist = getPlaylist(id);
        final int[] newTracks = new int[tracks.length];

        for (int i = 0; i < tracks.length; i++) {
            if (SpotifyBrowser.isBrowserTrack(tracks[i])) {
                newTracks[i] = storeBrowserTrack(SpotifyBrowser.getInstance().getTrack(tracks[i]));
            } else {
                newTracks[i] = tracks[i];
            }
        }

        if (id != 0) {
            final int[] oldTracks = playlist.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);

            LinkedList<Integer> newlyAdded = new LinkedList<>();
            for (int nT : newTracks) {
                if (!ArrayUtils.contains(oldTracks, nT)) {
                    newlyAdded.add(nT);
                }
            }

            if (!newlyAdded.isEmpty()) {
                final LibraryTrack[] newlyAddedTracks = new LibraryTrack[newlyAdded.size()];
                for (int i = 0; i < newlyAdded.size(); i++) {
                    newlyAddedTracks[i] = getTrack(newlyAdded.get(i));
                }

                addTracksToPlaylist(playlist, newlyAddedTracks);
            }

            // Walks the old list backwards, so removing one position does not shift the positions
            // of the entries still to be handled.
            for (int i = oldTracks.length - 1; i >= 0; i--) {
                int id2 = oldTracks[i];
                if (!ArrayUtils.contains(newTracks, id2)) {
                    removeTrackFromPlaylist(playlist, getTrack(id2), i);
                }
            }
        }
        // Writes the full requested list locally, in the requested order, after the remote adds
        // and removals.
        playlist.updateTracks(newTracks, true);
    }

    @SneakyThrows
    public LibraryAlbum findAlbum(String uri, String id) {
        if (!TextUtils.isEmpty(id)) {
            final IMediaDB mDB = getMediaDB();
            final com.telvitor.db.Category album = mDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS);
            int ids[] = album.search(id, IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_EQUAL, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
            if (ids.length == 1) {
                LibraryAlbum myItem = getAlbum(ids[0]);
                SpotifyLogger.debug(TAG, "Url to search: " + uri + ". Found url: " + myItem.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL));
                if (uri.contains(myItem.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL))) {
                    return myItem;
                }
            }
        }
        int[] albumIds = getAlbumIds();
        for (int albumId : albumIds) {
            LibraryAlbum item = getAlbum(albumId);
            if (item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL).equals(uri)) {
                return item;
            }
        }

        return null;
    }

    @SneakyThrows
    public LibraryAlbum getAlbum(int id) {
        return new LibraryAlbum(getMediaDB().getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS).getItem(id));
    }

    /**
     * index is the album's database id; favoriteFilter limits the result to saved tracks.
     */
    @SneakyThrows
    public int[] queryAlbumTrackIds(int index, IMediaDB.CATEGORY_SORT_TYPE pCategorySortType, IMediaDB.CATEGORY_RETRIEVE_TYPE pCategoryRetrieveType, IMediaDB.OPERATION_PRIORITY pOperationPriority) {
        final IMediaDB mDB = getMediaDB();
        final com.telvitor.db.Category album = mDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS);
        return album.getItem(index).getTracks(pCategorySortType, pCategoryRetrieveType, favoriteFilter, pOperationPriority);
    }

    /**
     * Returns false when no stored playlist has this URL. Otherwise it returns true when the
     * stored playlist belongs to someone other than the current user.
     */
    public boolean isPlaylistFollowed(BrowserPlaylist p) {
        LibraryPlaylist pls;
        try {
            pls = findPlaylistByUrl(p.getUrl());
        } catch (MediaDBException e) {
            return false;
        }

        return isForeignPlaylist(pls);
    }

    /**
     * A track that was never stored counts as not favorite.
     */
    public boolean isTrackFavorite(BrowserTrack t) {
        TrackCategoryItem p;
        try {
            p = getTrackByUrl(t.getURL());
        } catch (MediaDBException ignore) {
            return false;
        }
        return p.isFavorite();
    }

    /**
     * Also true when nobody is signed in, because isCurrentUser then returns false.
     */
    public boolean isForeignPlaylist(LibraryPlaylist p) {
        return !isOwnedPlaylist(p);
    }

    @SneakyThrows
    public LibraryPlaylist getPlaylist(int id) {
        final IMediaDB mDB = getMediaDB();
        final com.telvitor.db.Category pCat = mDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        return new LibraryPlaylist(pCat.getItem(id));
    }

    /**
     * Deleting is the same as unfollowing: the remote call goes first, then the local entry is
     * removed.
     */
    public void deletePlaylist(LibraryPlaylist toDelete) {
        // Un-follow this playlist
        unfollowLibraryPlaylist(toDelete);
    }

    /**
     * Creates the playlist remotely for the current user, then stores it locally with the returned
     * URI and snapshot. name is passed as a fallback title for a response without a name. A
     * network error throws before anything is stored.
     */
    public LibraryPlaylist createPlaylist(String name) throws MediaDBException {
        checkSession();

        final User user = this.user;

        Playlist newPlaylist;
        try {
            newPlaylist = SpotifyAPI.getInstance().createPlaylist(user.getID(), user.getID(), name);
        } catch (IOException e) {
            SpotifyLogger.error(TAG, e.getMessage());
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, "Error while creating a new playlist. " + e.getMessage());
        }

        return createLibraryPlaylist(newPlaylist, name);
    }

    @SneakyThrows
    private void addTracksToPlaylist(LibraryPlaylist playlist, LibraryTrack[] tracks) {
        checkSession();

        final User user = this.user;

        PlaylistSnapshotID id = null;

        // Update playlist
        {
            List<String> tracks_ = new LinkedList<>();
            for (int p = 0, l = tracks.length; p < l; p++) {
                tracks_.add(tracks[p].getURL());
                if (tracks_.size() >= MAX_TRACKS_IN_PLAYLIST_REQUEST || p == l - 1) {
                    // Request
                    try {
                        id = SpotifyAPI.getInstance().addTracksToPlaylist(user.getID(), playlist.getUrl(), tracks_);
                    } catch (IOException e) {
                        SpotifyLogger.error(TAG, e.getMessage());
                        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, "Error while adding tracks to playlist: " + e);
                    }
                    tracks_.clear();
                }
            }
        }

        // With an empty track array no request is sent, so id stays null and the stored snapshot
        // is left as it was.
        if (id != null) {
            playlist.setSnapshotId(id.snapshot_id);
        }
    }

    @SneakyThrows
    public void unfollowLibraryPlaylist(LibraryPlaylist playlist) {
        checkSession();

        final User user = this.user;

        try {
            SpotifyAPI.getInstance().unfollowPlaylist(user.getID(), playlist.getUrl());

        } catch (IOException e) {
            SpotifyLogger.error(TAG, e.getMessage());
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, "Unable to unfollow playlist: " + e);
        }

        removePlaylist(playlist.getID());
        NotifyHelper.notifyCategoryUpdated(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
    }

    @SneakyThrows
    public void removeTrackFromPlaylist(LibraryPlaylist pls, LibraryTrack item, int index) {
        PlaylistSnapshotID id = null;

        if (pls.getID() != 0) {
            checkSession();

            final User user = this.user;

            // Remove from remote
            try {
                id = SpotifyAPI.getInstance().removeTracksFromPlaylist(user.getID(), pls.getUrl(), item.getURL(), index);
            } catch (IOException e) {
                SpotifyLogger.error(TAG, e.getMessage());
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, "Error while removing track from playlist: " + e);
            }
        }

        // Remove from database
        int[] tracks = pls.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        // Rebuilds the list without the entry at index, so the same track at another position
        // stays in the playlist.
        int[] newTracks = new int[tracks.length - 1];

        int ind = 0;
        for (int i = 0; i < tracks.length; i++) {
            if (i != index) {
                newTracks[ind++] = tracks[i];
            }
        }

        // Update track array
        pls.updateTracks(newTracks, true);

        if (id != null) {
            pls.setSnapshotId(id.snapshot_id);
        }
    }

    @SneakyThrows
    public void renamePlaylist(LibraryPlaylist pls, String name, boolean local) {
        if (local) {
            // Local only
            pls.updateTitle(name, true);
            return;
        }

        checkSession();

        final User user = this.user;

        try {
            SpotifyAPI.UserURI userAndId = SpotifyAPI.parseUserUri(pls.getUrl());
            if (userAndId == null) {
                throw new MediaDBException("Can't parse user and id: " + pls.getUrl());
            }
            if (user == null) {
                throw new MediaDBException("User is null");
            }

            SpotifyAPI.getInstance().updatePlaylistDetails(user.getID(), user.getID(), userAndId.getPlaylistId(), name);
            renamePlaylist(pls, name, true);

        } catch (IOException e) {
            SpotifyLogger.error(TAG, e.getMessage());
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, "Error while creating a new playlist. " + e.getMessage());
        }
    }

    /**
     * WARNING THIS IS VERY EXPENSIVE
     *
     * @param url URL of the playlist
     */
    private void followPlaylist(String url) throws MediaDBException {
        checkSession();

        final User user = this.user;

        // Follow playlist
        try {
            // Follows remotely, then fetches the full playlist and syncs it, which stores every
            // track. If the fetch or the sync fails afterwards, the remote follow is not undone.
            SpotifyAPI.getInstance().followPlaylist(user.getID(), url);
        } catch (IOException e) {
            SpotifyLogger.error(TAG, e.getMessage());
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, "Unable to follow playlist: " + e);
        }

        // Request playlist data
        Playlist p;
        try {
            p = SpotifyAPI.getInstance().getPlaylist(user.getID(), url);
        } catch (IOException e) {
            SpotifyLogger.error(TAG, e.getMessage());
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, "Unable to follow playlist: " + e);
        }

        // Sync playlist
        syncPlaylist(p);
    }

    public void followPlaylistItem(BasePlaylist pls) throws MediaDBException {
        SpotifyLogger.debug(TAG, "Follow playlist = " + pls.getTitle() + ". Url = " + pls.getUrl());
        followPlaylist(pls.getUrl());
    }

    /**
     * Dispatches on the concrete type; any other BasePlaylist subtype is ignored.
     */
    public void unfollowPlaylist(BasePlaylist pls) throws MediaDBException {
        SpotifyLogger.debug(TAG, "Unfollow playlist = " + pls.getTitle() + ". Url = " + pls.getUrl());
        if (pls instanceof BrowserPlaylist) {
            unfollowBrowserPlaylist((BrowserPlaylist) pls);
        } else if (pls instanceof LibraryPlaylist) {
            unfollowLibraryPlaylist((LibraryPlaylist) pls);
        }
    }

    /**
     * Variant of setTrackFavoriteWithSync that always sends the song and album notifications.
     */
    public void setTrackFavorite(TrackCategoryItem pl, boolean favorite, BrowserAlbum reference) throws MediaDBException {
        setTrackFavoriteWithSync(pl, favorite, reference, true);
    }

    /**
     * Ownership means only that the owner ID equals the signed-in user's ID.
     */
    public boolean isOwnedPlaylist(BasePlaylist p) {
        return isCurrentUser(p.getOwnerId());
    }

    /**
     * A browser playlist is checked against its stored copy; a library playlist counts as followed
     * when someone else owns it; any other type returns false.
     */
    public boolean isFollowingPlaylist(BasePlaylist p) {
        if (p instanceof BrowserPlaylist) {
            return isPlaylistFollowed((BrowserPlaylist) p);
        } else if (p instanceof LibraryPlaylist) {
            return isForeignPlaylist((LibraryPlaylist) p);
        } else {
            return false;
        }
    }

    /**
     * Saves or removes the track remotely first, so a network failure throws before anything local
     * changes. Library tracks are flagged directly. A browser track is stored when favoriting, or
     * found by URL when unfavoriting, which throws NOT_FOUND if it was never stored. When
     * favoriting, the album total and year come from reference, or from a browser lookup when the
     * local album passes the -6 / 36-character test.
     */
    public void setTrackFavoriteWithSync(TrackCategoryItem pl, boolean favorite, BrowserAlbum reference, boolean notify) throws MediaDBException {
        // Save track
        updateSavedTrack(pl.getURL(), favorite);

        // Filter by different track
        boolean myLib = pl instanceof LibraryTrack;
        if (myLib) {

            // LibraryTrack
            // Don't have to wait until synced, just make it favorite
            setLibraryTrackFavorite((LibraryTrack) pl, favorite);
        } else if (pl instanceof BrowserTrack) {
            if (favorite) {
                setTrackFavoriteById(storeBrowserTrack((BrowserTrack) pl), true);
            } else {
                setLibraryTrackFavorite(getTrackByUrl(pl.getURL()), false);
            }
        }

        if (favorite) {
            // The id returned by storeBrowserTrack is not kept, so a browser track is found again
            // by its URL.
            LibraryTrack myTrack = myLib ? (LibraryTrack) pl : getTrackByUrl(pl.getURL());
            LibraryAlbum myAlbum = new LibraryAlbum(myTrack.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0));

            BrowserAlbum tmpReference = reference;
            if (tmpReference == null) {
                String uri1 = myAlbum.getUrl();
                if (myAlbum.getTotalTracks() == -6 && uri1.length() == 36) {
                    tmpReference = SpotifyBrowser.getInstance().findAlbumByUri(uri1);
                }
            }

            // Update totals and year
            if (tmpReference != null) {
                myAlbum.setTotalTracks(tmpReference.getTracksCount());
                myAlbum.setYear(tmpReference.getYear());
            }
        }

        // Callers that change many tracks at once pass false and notify once themselves.
        if (notify) {
            NotifyHelper.notifyCategoryUpdated(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
            NotifyHelper.notifyCategoryUpdated(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS);
        }
    }

    private void setTrackFavoriteById(int id, boolean favorite) {
        setLibraryTrackFavorite(getTrack(id), favorite);
    }

    /**
     * Any favorite change can add or drop an album or artist from the derived lists, so both
     * caches are reset.
     */
    private void setLibraryTrackFavorite(LibraryTrack t, boolean favorite) {
        t.setFavorite(favorite, true);
        clearAlbumCache();
        clearArtistCache();
    }

    @SneakyThrows
    private synchronized int storeBrowserTrack(BrowserTrack track) {
        int id = findTrackIdByUrl(track.getURL());

        if (id != -1) {
            return id;
        }

        String mArtistName = "";
        try {
            mArtistName = ((BrowserArtist) track.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS, 0)).getTitle();
        } catch (Exception e) {
            e.printStackTrace();
        }

        BrowserAlbum album = null;
        String mAlbumName;
        try {
            album = (BrowserAlbum) track.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0);
            mAlbumName = album.getTitle();
        } catch (Exception e) {
            e.printStackTrace();
            mAlbumName = "";
        }

        String mPath = getTrackPath(track.getURL());

        id = getMediaDB().addTrack(mPath, track.getURL(), track.getTitle(), mArtistName, mAlbumName, "", 0, track.getTrackNum(), track.getDuration(), (int) track.getSize()).getID();

        if (album != null) {
            final LibraryTrack myTrack = getTrack(id);

            LibraryAlbum myAlbum = new LibraryAlbum(myTrack.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0));
            myAlbum.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL, album.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL));

            if (album.getCover() != null && myAlbum.getCover() == null) {
                myAlbum.setCover(getCoverItem(addCoverItem(album.getCover().getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FULL_PATH))));
            }
        }
        return id;
    }

    @SneakyThrows
    private synchronized int storeTrack(Track t) {
        int id = findTrackIdByUrl(t.uri);

        if (id != -1) {
            return id;
        }

        final String mArtistName, mAlbumName, mPath;
        mPath = getTrackPath(t.uri);
        mArtistName = (t.artists != null && t.artists.size() > 0) ? t.artists.get(0).name : "";
        mAlbumName = (t.album != null) ? t.album.name : "";

        // Here we go
        id = getMediaDB().addTrack(mPath, t.uri, t.name, mArtistName, mAlbumName, "", 0, t.track_number, (int) t.duration_ms, 0).getID();

        if (t.album != null) {
            final LibraryTrack myTrack = getTrack(id);

            LibraryAlbum myAlbum = new LibraryAlbum(myTrack.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0));
            myAlbum.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL, t.album.uri);

            if (t.album.images != null && t.album.images.size() > 0 && myAlbum.getCover() == null) {
                myAlbum.setCover(getCoverItem(addCoverItem(t.album.images.get(0).url)));
            }
        }
        return id;
    }

    @SneakyThrows
    private synchronized int storeEpisode(Episode ep) {
        int id = findTrackIdByUrl(ep.uri);
        if (id != -1) {
            return id;
        }

        CategoryItem mSong;
        String mPath = getTrackPath(ep.uri);
        mSong = getMediaDB().addTrack(mPath, ep.uri, ep.name, "", "", "", 0, 0, ep.duration_ms != null ? ep.duration_ms : 0, 0);

        if (ep.images != null && !ep.images.isEmpty()) {
            mSong.setCover(getCoverItem(addCoverItem(ep.images.get(0).url)));
        }

        if (!TextUtils.isEmpty(ep.release_date)) {
            try {
                mSong.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE, new SimpleDateFormat("yyyy-MM-dd").parse(ep.release_date).getTime());
            } catch (ParseException ignore) {
            }
        }

        return mSong.getID();
    }

    /**
     * Turns the -1 miss into a NOT_FOUND exception so callers can catch it.
     */
    private LibraryTrack getTrackByUrl(String id) throws MediaDBException {
        int trackId = findTrackIdByUrl(id);

        if (trackId == -1) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_FOUND);
        }

        return getTrack(trackId);
    }

    @SneakyThrows
    public int findTrackIdByUrl(String id) {
        final String bucket = getBucket(id);

        final com.telvitor.db.Category folders = getMediaDB().getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS);

        int[] folderIds = folders.search(bucket, IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_EQUAL, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        if (folderIds.length > 1) {
            SpotifyLogger.error(TAG, "Folders count is not as expected: " + folderIds.length + ". Looking for folder: " + bucket);
            for (int folderId : folderIds) {
                CategoryItem mCurrentFolder = folders.getItem(folderId);
                SpotifyLogger.error(TAG, "Folder id = " + folderId + ". Path = " + mCurrentFolder.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FULL_PATH));
            }
        }

        for (int folderId : folderIds) {
            try {
                int[] searchResult = folders.getItem(folderId).search(IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_TRACK, id, IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_EQUAL, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
                if (searchResult.length > 0) {
                    // Resolves the hit through item 0 of the songs category, as getTrack does, and
                    // returns that item's id.
                    return getMediaDB().getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS).getItem(0).getTrack(searchResult[0]).getID();
                }
            } catch (MediaDBException ignore) {

            }
        }
        return -1;
    }

    /**
     * Linear scan that skips entry 0 and entries without a URL. No match throws INVALID_ID, which
     * syncPlaylist and syncPodcast treat as not stored yet.
     */
    private LibraryPlaylist findPlaylistByUrl(String url) throws MediaDBException {
        final IMediaDB mDB = getMediaDB();
        final com.telvitor.db.Category pListId = mDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        final int[] lists = pListId.getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        for (int l : lists) {
            if (l == 0) continue;
            LibraryPlaylist p = getPlaylist(l);
            String pUrl = p.getUrl();
            if (pUrl == null) continue;
            if (pUrl.equals(url)) {
                return p;
            }
        }
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
    }

    /**
     * id is the track URI sent to the API. Nothing local changes here; callers update the database
     * afterwards.
     */
    private void updateSavedTrack(String id, boolean isFavorite) throws MediaDBException {
        checkSession();

        final User user = this.user;

        if (isFavorite) {
            try {
                SpotifyAPI.getInstance().saveTrack(user.getID(), id);
            } catch (IOException e) {
                SpotifyLogger.error(TAG, e.getMessage());
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, "Unable to save track");
            }
        } else {
            try {
                SpotifyAPI.getInstance().removeSavedTrack(user.getID(), id);
            } catch (IOException e) {
                SpotifyLogger.error(TAG, e.getMessage());
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, "Unable to remove track");
            }
        }
    }

    /**
     * Removes the covers from all stored tracks, favorites or not. When the first track has cover
     * id -1, all tracks are taken to be clear and the loop is skipped; every error is swallowed.
     */
    private void clearTrackCovers() {
        // Database is empty
        try {
            int[] allTracks = queryFilteredTrackIds(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME, null);
            if (allTracks.length == 0) return;

            // Check first track
            if (getTrack(allTracks[0]).getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_COVER_ID) == -1) {
                // Tracks are clear
                return;
            }

            for (int trackId : allTracks) {
                LibraryTrack tracku = getTrack(trackId);
                try {
                    tracku.setCover(null);
                } catch (Exception ignore) {
                }
            }
        } catch (Exception ignore) {
        }
    }

    // Covers
    @SneakyThrows
    private int addCoverItem(String id) {
        // Adds a cover entry for the given image URL or path and returns its database id.
        return getMediaDB().getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_COVERS).addItem(null, id).getID();
    }

    @SneakyThrows
    private CoverCategoryItem getCoverItem(int id) {
        return (CoverCategoryItem) getMediaDB().getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_COVERS).getItem(id);
    }

    // Playlists
    private int syncPlaylist(PlaylistBase pl) throws MediaDBException {
        // Returns the stored id of an existing playlist and -1 for one it creates. A playlist
        // named "on the go" in any case is refused with INPUT_PARAMETER_IS_INVALID, so
        // syncPlaylists skips it and keeps any stored copy.
        SpotifyLogger.debug(TAG, "Sync playlist = " + pl.name + ". Url = " + SpotifyAPI.getPlaylistUri(pl));
        if (pl.name.equalsIgnoreCase("on the go")) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
        }

        LibraryPlaylist existing;
        int i = -1;
        try {
            // Only INVALID_ID means the playlist is not stored yet; any other error propagates.
            existing = findPlaylistByUrl(SpotifyAPI.getPlaylistUri(pl));
        } catch (MediaDBException e) {
            if (e.getType() != MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID) {
                throw e;
            }
            existing = null;
        }

        if (existing != null) {
            // Check if playlist needs to be updated
            if (pl.snapshot_id != null && !pl.snapshot_id.equals(existing.getSnapshotId())) {
                if (pl.name != null && !pl.name.equals(existing.getTitle())) {
                    // Update title
                    renamePlaylist(existing, pl.name, true);
                }
                // Tracks are fetched again only when the snapshots differ, and a null remote
                // snapshot never triggers a refresh. The new snapshot is written after the tracks,
                // so a failed track sync leaves the old snapshot and is retried on the next sync.
                syncPlaylistTracks(existing);

                // Update sync id
                existing.setSnapshotId(pl.snapshot_id);
            }

            // Delete this playlist from deletion list
            i = existing.getID();
        } else {
            existing = createLibraryPlaylist(pl, null);
            try {
                syncPlaylistTracks(existing);
            } catch (MediaDBException e) {
                // The new playlist already holds the remote snapshot, so it is removed to let the
                // next sync create it again.
                removePlaylist(existing.getID());
                throw e;
            }
        }

        return i;
    }

    /**
     * Page size for reading playlist tracks and the largest batch sent per add request.
     */
    private static final int MAX_TRACKS_IN_PLAYLIST_REQUEST = 100;

    /**
     * Reads all pages of a playlist's tracks, stores each track not yet in the database, then
     * replaces the local list in remote order. Entries without a track are skipped, so the local
     * list can be shorter than the remote one.
     */
    private void syncPlaylistTracks(LibraryPlaylist playlist) throws MediaDBException {
        checkSession();

        final User user = this.user;

        if (user == null)
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);

        int nextOffset = 0;
        Pager<PlaylistTrack> ptcl;
        List<Integer> offlineTracks = new LinkedList<>();

        do {
            // Request next tracks
            try {
                ptcl = SpotifyAPI.getInstance().getPlaylistTracks(user.getID(), playlist.getUrl(), MAX_TRACKS_IN_PLAYLIST_REQUEST, nextOffset);
            } catch (IOException e) {
                SpotifyLogger.error(TAG, e.getMessage());
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, String.format("Error requesting Spotify (%s)", e.toString()));
            }

            // Iterate thru
            List<PlaylistTrack> pt = ptcl.items;

            // Update offset
            nextOffset += MAX_TRACKS_IN_PLAYLIST_REQUEST;

            // Update local tracks
            for (int m = 0, c = pt.size(); m < c; m++) {
                // Skip entries without a track
                if (pt.get(m).track != null) {
                    int id = storeTrack(pt.get(m).track);
                    offlineTracks.add(id);
                }
            }
        } while (ptcl.next != null);

        SpotifyLogger.debug(TAG, "Sync playlist tracks = " + playlist.getTitle() + ". Url = " + playlist.getUrl() + ". Tracks = " + offlineTracks.size());

        int[] trackIds = ArrayUtils.toIntArray(offlineTracks);
        playlist.updateTracks(trackIds, true);
    }

    /**
     * Works like syncPlaylistTracks but for show episodes, 50 per page. The offset grows by the
     * number of items actually returned. A null items list throws NOT_FOUND, which also ends the
     * loop.
     */
    private void syncPodcastEpisodes(LibraryPlaylist playlist) throws MediaDBException {
        checkSession();

        final User user = this.user;
        if (user == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        int nextOffset = 0;
        Pager<Episode> ptcl;
        List<Integer> offlineTracks = new LinkedList<>();

        do {
            // Request next tracks
            try {
                ptcl = SpotifyAPI.getInstance().getShowEpisodes(user.getID(), playlist.getUrl(), 50, nextOffset);
            } catch (IOException e) {
                SpotifyLogger.error(TAG, e.getMessage());
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, String.format("Error requesting Spotify (%s)", e.toString()));
            }

            // Iterate thru
            List<Episode> pt = ptcl.items;
            if (pt == null) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_FOUND);
            }

            // Update offset
            nextOffset += pt.size();

            // Update local tracks
            for (int m = 0, c = pt.size(); m < c; m++) {
                if (pt.get(m) != null) {
                    int id = storeEpisode(pt.get(m));
                    offlineTracks.add(id);
                }
            }
        } while (ptcl.next != null);

        SpotifyLogger.debug(TAG, "Sync playlist tracks = " + playlist.getTitle() + ". Url = " + playlist.getUrl() + ". Tracks = " + offlineTracks.size());

        int[] trackIds = ArrayUtils.toIntArray(offlineTracks);
        playlist.updateTracks(trackIds, true);
    }

    /**
     * Maps a URL to a folder name from its hash modulo 100, normally "0" to "99". For a hash of
     * Integer.MIN_VALUE, Math.abs stays negative and the name is "-48"; storing and lookup both
     * use this method, so they still agree.
     */
    private String getBucket(String id) {
        return String.valueOf(Math.abs(id.hashCode()) % 100);
    }

    /**
     * Folder path where a track with this URL is stored; findTrackIdByUrl searches the same
     * bucket.
     */
    private String getTrackPath(String id) {
        return PluginID.SPOTIFY.getMusicFolder() + File.separator + getBucket(id);
    }

    /**
     * Loads every candidate track to compare its URL; returns -1 when none matches.
     */
    private int findTrackIdInList(List<Integer> trackIds, String id) {
        for (int trackId : trackIds) {
            LibraryTrack item = getTrack(trackId);
            if (id.equals(item.getURL())) return item.getID();
        }
        return -1;
    }

    /**
     * The remote name wins over title, which is only a fallback. A null base, or a missing name or
     * URI, throws before anything is added. The name is trimmed, and the remote snapshot is stored
     * on the new entry.
     */
    private LibraryPlaylist createLibraryPlaylist(PlaylistBase base, String title) throws MediaDBException {
        String name = base != null ? base.name : null;
        if (name == null) {
            name = title;
        }

        if (base == null)
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);

        String uri = SpotifyAPI.getPlaylistUri(base);

        if (name == null || uri == null)
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);

        SpotifyLogger.debug(TAG, "Create playlist = " + name.trim() + ". Uri = " + uri);

        LibraryPlaylist newPlaylist = getPlaylist(getMediaDB().getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS).addItem(null, name.trim()).getID());

        newPlaylist.setUrl(uri);
        newPlaylist.setSnapshotId(base.snapshot_id);

        return newPlaylist;
    }

    /**
     * Stores a saved show as a playlist entry with its show URI and an empty snapshot. The first
     * image becomes the cover, and added_at parsed as yyyy-MM-dd becomes the creation date.
     * syncPodcast may overwrite that date afterwards.
     */
    private LibraryPlaylist createPodcast(ShowWrapper showWrapper) throws MediaDBException {
        String name = showWrapper != null && showWrapper.show != null ? showWrapper.show.name : null;

        if (name == null)
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);

        String uri = SpotifyAPI.buildShowUri(showWrapper.show.id);

        SpotifyLogger.debug(TAG, "Create podcast = " + name.trim() + ". Uri = " + uri);

        LibraryPlaylist newPlaylist = getPlaylist(getMediaDB().getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS).addItem(null, name.trim()).getID());

        newPlaylist.setUrl(uri);
        newPlaylist.setSnapshotId("");

        if (showWrapper.show.images != null && !showWrapper.show.images.isEmpty()) {
            int coverId = addCoverItem(showWrapper.show.images.get(0).url);
            newPlaylist.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_COVER_ID, coverId);
        }

        if (!TextUtils.isEmpty(showWrapper.added_at)) {
            try {
                newPlaylist.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE, new SimpleDateFormat("yyyy-MM-dd").parse(showWrapper.added_at).getTime());
            } catch (ParseException ignore) {
            }
        }

        return newPlaylist;
    }

    /**
     * Unlike playlists there is no snapshot check, so episodes are fetched again on every sync.
     * The stored id is returned for new and existing shows alike.
     */
    private int syncPodcast(ShowWrapper showWrapper) throws MediaDBException {
        if (showWrapper == null || showWrapper.show == null || TextUtils.isEmpty(showWrapper.show.name) || TextUtils.isEmpty(showWrapper.show.id))
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);

        LibraryPlaylist existing;
        int i;
        SpotifyLogger.debug(TAG, "Sync podcast = " + showWrapper.show.name + ". Url = " + SpotifyAPI.buildShowUri(showWrapper.show.id));
        try {
            existing = findPlaylistByUrl(SpotifyAPI.buildShowUri(showWrapper.show.id));
        } catch (MediaDBException e) {
            if (e.getType() != MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID) {
                throw e;
            }
            existing = null;
        }

        if (existing != null) {
            if ((showWrapper.show.name != null && !showWrapper.show.name.equals(existing.getTitle()))) {
                // Update title
                renamePlaylist(existing, showWrapper.show.name, true);
            }
            syncPodcastEpisodes(existing);
        } else {
            existing = createPodcast(showWrapper);
            syncPodcastEpisodes(existing);
        }

        i = existing.getID();

        // The show's creation date is set to its first episode's creation date when there is one;
        // getFollowedPlaylistIds sorts by this value.
        int[] tracks = existing.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);

        if (tracks.length > 0) {
            // There is at least one track, set creation date to first track creation date
            LibraryTrack track = getTrack(tracks[0]);
            existing.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE, track.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE));
        }

        return i;
    }
}
