/*
 * Maps Spotify API responses onto browser items (tracks, albums, artists, playlists, covers, genre
 * folders, stations) kept in a cache, and serves them back by numeric ID. The public network loads
 * and searches check login and connectivity, call SpotifyAPI, then pass each returned object to an
 * obtain method. That method looks the item up by URI or key and, if absent, registers it with
 * addInfo for an ID, fills its properties and stores it. init must supply a user and storage
 * before loads work, and deinit closes and drops the singleton. Stored roots for charts, new
 * releases, genres and stations let the FromCache methods answer without the network until
 * shouldUpdateContent reports them stale.
 */
package com.telvitor.plugin.spotify.api.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.MediaDB.CacheItemInfo;
import com.telvitor.media.MediaDB.CacheManager;
import com.telvitor.media.MediaDB.ICache;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.spotify.Plugin;
import com.telvitor.plugin.spotify.impl.MediaCacheManager;
import com.telvitor.plugin.spotify.impl.User;
import com.telvitor.plugin.spotify.impl.browser.BrowserAlbum;
import com.telvitor.plugin.spotify.impl.browser.BrowserArtist;
import com.telvitor.plugin.spotify.impl.browser.BrowserCover;
import com.telvitor.plugin.spotify.impl.browser.BrowserGenresAndMoodsFolder;
import com.telvitor.plugin.spotify.impl.browser.BrowserPlaylist;
import com.telvitor.plugin.spotify.impl.browser.BrowserStation;
import com.telvitor.plugin.spotify.impl.browser.BrowserTrack;
import com.telvitor.plugin.spotify.impl.browser.SimpleCategoryItem;
import com.telvitor.plugin.spotify.utils.SpotifyLogger;
import com.telvitor.utils.ArrayUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds one shared instance whose state lives in mUser and mStorage. Both can be null, and nearly
 * every method checks one of them before touching the cache or the network.
 */
public final class SpotifyBrowser {

    /**
     * Cache lifetimes in milliseconds, compared by shouldUpdateContent against the age of a cache
     * entry. One day is 86,400,000 and seven days 604,800,000, and both fit in an int. An int
     * product of this form would pass the int maximum of 2,147,483,647 beyond about 24.8 days.
     */
    public static final int CACHE_TIMEOUT_FREQUENTLY_CHANGED_ITEMS = 1 * 24 * 60 * 60 * 1000;
    /**
     * Four hours, 14,400,000 ms, used for the charts root read by loadChartsFromCache.
     */
    public static final int CACHE_TIMEOUT_CHARTS = 4 * 60 * 60 * 1000;
    /**
     * Four hours, 14,400,000 ms, used for the new-releases root read by loadNewReleasesFromCache.
     */
    public static final int CACHE_TIMEOUT_NEW_RELEASES = 4 * 60 * 60 * 1000;
    public static final int CACHE_TIMEOUT_ALBUM = 7 * 24 * 60 * 60 * 1000;
    public static final int CACHE_TIMEOUT_GENRES_AND_MOODS = 7 * 24 * 60 * 60 * 1000;
    public static final int CACHE_TIMEOUT_STATIONS = 7 * 24 * 60 * 60 * 1000;
    public static final int CACHE_TIMEOUT_GENRES_AND_MOODS_FOLDER = 1 * 24 * 60 * 60 * 1000;

    private static final String TAG = SpotifyBrowser.class.getSimpleName();

    /**
     * Spotify category id of the charts category. loadCategoryPlaylists compares it ignoring case
     * to decide whether to update the charts root, and loadGenresAndMoods skips the category whose
     * id equals it exactly.
     */
    public static final String CHARTS_CATEGORY_ID = "toplists";

    /**
     * Fixed cache keys under which the charts and new-releases roots are registered, stored and
     * checked for staleness.
     */
    private static final String CHARTS_ROOT_KEY = "root_charts";
    private static final String NEW_RELEASES_ROOT_KEY = "root_new_releases";

    /**
     * Singleton created lazily by getInstance and cleared by deinit; both methods are static
     * synchronized, so they lock the class rather than the instance.
     */
    private static SpotifyBrowser instance;

    /**
     * Logged-in user set by init, cleared by close and replaced by updateUser. Each network method
     * copies it into a local before using it.
     */
    @Nullable
    private User mUser;
    /**
     * Cache opened by init. It is null when init has not run or the open failed; key lookups then
     * return null and most writes throw NOT_LOGGED.
     */
    @Nullable
    private ICache mStorage;
    private static final int SEARCH_RESULT_ALBUMS_ID = 0;
    private static final int SEARCH_RESULT_ARTISTS_ID = 1;
    private static final int SEARCH_RESULT_PLAYLISTS_ID = 2;
    private static final int SEARCH_RESULT_TRACKS_ID = 3;

    /**
     * Each of these four checks returns true for any id at or above 524288, so an id that passes
     * one of them passes all four.
     */
    public static boolean isBrowserAlbum(int id) {
        return id >= 524288;
    }

    public static boolean isBrowserArtist(int id) {
        return id >= 524288;
    }

    public static boolean isBrowserPlaylist(int id) {
        return id >= 524288;
    }

    public static boolean isBrowserTrack(int id) {
        return id >= 524288;
    }

    private SpotifyBrowser() {
    }

    /**
     * Lazily creates the single instance. A fresh instance made after deinit has no user or
     * storage until init is called.
     */
    public static synchronized SpotifyBrowser getInstance() {
        if (instance == null) {
            instance = new SpotifyBrowser();
        }

        return instance;
    }

    @NonNull
    private synchronized BrowserTrack obtainTrack(@NonNull TrackSimple simple, BrowserAlbum album) throws MediaDBException {
        BrowserTrack track = getTrackBySpotifyURI(simple.uri);
        if (track != null) {
            return track;
        }

        if (mStorage == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        int id = mStorage.addInfo(simple.uri, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS.getValue(), (album == null) ? IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_UNKNOWN.getValue() : IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS.getValue(), (album == null) ? -1 : album.getID());
        track = new BrowserTrack(id, simple.uri, simple.name);
        // Only the first listed artist is linked. The artist receives this track's ID and is
        // stored again so its track list persists. A null or empty artist list leaves the track
        // without artist properties.
        if (simple.artists != null && simple.artists.size() > 0) {
            BrowserArtist artist = obtainArtist(simple.artists.get(0));
            if (artist != null) {
                track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST, artist.getTitle());
                track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST, artist.getID());
                artist.addTrack(track.getID());
                storeArtist(artist);
            }
        }

        // Album title, album ID and track number are set only when an album is passed, as
        // loadAlbumTracks does. obtainTrack(Track) passes null and adds the album afterwards,
        // without a track number.
        if (album != null) {
            track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM, album.getTitle());
            track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM, album.getID());
            track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_NUMBER, simple.track_number);
        }

        // Duration is copied for every new track, whether or not it has an album.
        track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DURATION, simple.duration_ms);

        // The track is stored under track.getURL() after all properties are set, so the cached
        // copy carries them.
        storeTrack(track);

        return track;
    }

    @Nullable
    private synchronized BrowserTrack obtainTrack(@Nullable Track track) throws MediaDBException {
        if (track == null) {
            return null;
        }

        BrowserTrack browserTrack = getTrackBySpotifyURI(track.uri);
        if (browserTrack != null) {
            return browserTrack;
        }

        // Registers the track with no album parent. The album is resolved afterwards because
        // obtainAlbum takes the track's artist as its parent.
        browserTrack = obtainTrack(track, null);

        if (track.album != null) {
            BrowserAlbum album = null;

            try {
                // The album's parent is whatever getCategoryItem returns for artists at index 0 of
                // the new track. A MediaDBException here is swallowed, so the track is still
                // returned, just without album properties.
                album = obtainAlbum(track.album, browserTrack.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS, 0));
            } catch (MediaDBException ignore) {
            }

            if (album != null) {
                browserTrack.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM, album.getTitle());
                browserTrack.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM, album.getID());
            }
        }

        // Stored a second time so the album properties added above reach the cache;
        // obtainTrack(TrackSimple, null) had already stored the version without them.
        storeTrack(browserTrack);

        return browserTrack;
    }

    /**
     * Typed lookups by Spotify URI, URL or derived key. All of them go through
     * getItemFromCache(String, Class), so they return null rather than throw when storage is
     * missing or the read fails.
     */
    private BrowserPlaylist getPlaylistByURI(String uri) {
        return getItemFromCache(uri, BrowserPlaylist.class);
    }

    private BrowserAlbum getAlbumBySpotifyURI(String uri) {
        return getItemFromCache(uri, BrowserAlbum.class);
    }

    private BrowserArtist getArtistBySpotifyURI(String uri) {
        return getItemFromCache(uri, BrowserArtist.class);
    }

    private BrowserCover getCoverBySpotifyURL(String url) {
        return getItemFromCache(url, BrowserCover.class);
    }

    private BrowserTrack getTrackBySpotifyURI(String uri) {
        return getItemFromCache(uri, BrowserTrack.class);
    }

    /**
     * Folders are keyed by BrowserGenresAndMoodsFolder.getKey of the category id, not by the raw
     * id. Stores and lookups must both go through getGenresAndMoodsKey to meet.
     */
    private BrowserGenresAndMoodsFolder getGenresAndMoodsFolderBySpotifyCategoryId(String spotifyCategoryId) {
        return getItemFromCache(getGenresAndMoodsKey(spotifyCategoryId), BrowserGenresAndMoodsFolder.class);
    }

    @Nullable
    private BrowserStation getStationBySpotifyGenreId(String spotifyGenreId) {
        if (mStorage == null) {
            return null;
        }
        return getItemFromCache(getStationKey(spotifyGenreId), BrowserStation.class);
    }

    /**
     * Milliseconds elapsed since time. A time in the future gives a negative difference, which
     * never exceeds a positive timeout.
     */
    private static long getTimeDiff(long time) {
        return System.currentTimeMillis() - time;
    }

    @Nullable
    private <T> T getItemFromCache(@NonNull String key, Class<T> classOfT) {
        try {
            if (mStorage == null) {
                return null;
            }
            return mStorage.getItem(key, classOfT);
        } catch (Exception ignore) {
            return null;
        }
    }

    @Nullable
    private CacheItemInfo getCacheItemInfo(@NonNull String key) {
        try {
            if (mStorage == null) {
                return null;
            }
            return mStorage.getInfo(key);
        } catch (Exception ignore) {
            return null;
        }
    }

    @NonNull
    private <T> T getItemFromCache(int id, Class<T> classOfT) throws MediaDBException {
        if (mStorage == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        return mStorage.getItem(id, classOfT);
    }

    /**
     * Public store used for tracks; it throws NOT_LOGGED without storage. The key is
     * track.getURL(), while obtainTrack looks tracks up by the Spotify URI.
     */
    public void storeTrack(BrowserTrack track) throws MediaDBException {
        if (mStorage == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }
        mStorage.addItem(track.getURL(), track);
    }

    /**
     * Covers are keyed by their image URL, the same key getCoverBySpotifyURL reads.
     */
    private void storeCover(BrowserCover cover) throws MediaDBException {
        if (mStorage == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }
        mStorage.addItem(cover.getUrl(), cover);
    }

    /**
     * Failures, including missing storage, are printed and swallowed, so callers such as
     * obtainPlaylist go on as if the store succeeded. The album, artist and folder stores below
     * behave the same way.
     */
    private void storePlaylist(BrowserPlaylist playlist) {
        try {
            if (mStorage == null) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
            }
            mStorage.addItem(playlist.getUrl(), playlist);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other stores, missing storage is skipped silently without building an exception.
     * Stations are keyed by getStationKey of their genre id.
     */
    private void storeStation(BrowserStation station) {
        try {
            if (mStorage != null) {
                mStorage.addItem(getStationKey(station.getGenreId()), station);
            }
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    /**
     * Albums are keyed by the value of their URL property.
     */
    private void storeAlbum(BrowserAlbum album) {
        try {
            if (mStorage == null) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
            }
            mStorage.addItem(album.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL), album);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    /**
     * Artists are keyed by the value of their URL property.
     */
    private void storeArtist(BrowserArtist artist) {
        try {
            if (mStorage == null) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
            }
            mStorage.addItem(artist.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL), artist);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    /**
     * Folders are keyed by getGenresAndMoodsKey of their category id, the same key
     * getGenresAndMoodsFolderBySpotifyCategoryId reads.
     */
    private void storeGenresAndMoodsFolder(BrowserGenresAndMoodsFolder folder) {
        try {
            if (mStorage == null) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
            }
            mStorage.addItem(getGenresAndMoodsKey(folder.getCategoryId()), folder);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the current instance and drops it. A later getInstance builds a new one that needs
     * init again.
     */
    public static synchronized void deinit() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    /**
     * Update callbacks that write the given item back to the cache with the matching store method.
     * None of them touches the network.
     */
    public void onPlaylistUpdated(BrowserPlaylist playlist) {
        storePlaylist(playlist);
    }

    public void onAlbumUpdated(BrowserAlbum album) {
        storeAlbum(album);
    }

    public void onArtistUpdated(BrowserArtist artist) {
        storeArtist(artist);
    }

    public void onGenresAndMoodsFolderUpdated(BrowserGenresAndMoodsFolder folder) {
        storeGenresAndMoodsFolder(folder);
    }

    public void onStationUpdated(BrowserStation station) {
        storeStation(station);
    }

    /**
     * Sets the user and opens the cache named after the plugin plus the suffix _cache, the same
     * name that close releases. If opening throws, the error is printed and mStorage keeps its
     * previous value.
     */
    public synchronized void init(User user) {
        mUser = user;

        try {
            mStorage = CacheManager.getInstance().open(Plugin.getInstance().getName() + "_cache");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the user, so the network loads now fail with NOT_INITIALIZED or NOT_LOGGED, and
     * closes the named cache. Errors while closing are printed and swallowed.
     */
    public synchronized void close() {
        mUser = null;

        try {
            CacheManager.getInstance().close(Plugin.getInstance().getName() + "_cache");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the user only when one is already set and the new one has the same ID. A different
     * user, or no current user, leaves mUser unchanged.
     */
    public synchronized void updateUser(User user) {
        if (mUser == null) {
            return;
        }

        if (!mUser.getID().equals(user.getID())) {
            return;
        }

        mUser = user;
    }

    /**
     * Any MediaDBException, including NOT_LOGGED for missing storage, is printed and rethrown as
     * INVALID_ID, so callers see a single error type here.
     */
    public BrowserTrack getTrackById(int id) throws MediaDBException {
        try {
            if (mStorage == null) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
            }

            return mStorage.getItem(id, BrowserTrack.class);
        } catch (MediaDBException e) {
            e.printStackTrace();

            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
        }
    }

    /**
     * Reads by numeric ID. These throw NOT_LOGGED when storage is missing and pass cache errors on
     * unchanged.
     */
    @NonNull
    public BrowserAlbum getAlbumById(int id) throws MediaDBException {
        return getItemFromCache(id, BrowserAlbum.class);
    }

    @NonNull
    public BrowserArtist getArtistById(int id) throws MediaDBException {
        return getItemFromCache(id, BrowserArtist.class);
    }

    @NonNull
    public BrowserPlaylist getPlaylistById(int id) throws MediaDBException {
        return getItemFromCache(id, BrowserPlaylist.class);
    }

    @NonNull
    private SearchResult searchAPI(String query, String[] types, int limit, int offset) throws MediaDBException {
        checkConnection();

        // mUser is read once into a local, so the null check and the request use the same user
        // even if close runs meanwhile.
        User user = mUser;
        if (user == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        try {
            return SpotifyAPI.getInstance().search(user.getID(), query, types, limit, offset);
        } catch (IOException ex) {
            SpotifyLogger.e(TAG, ex.getMessage());
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, String.format("Error requesting Spotify (%s)", ex.toString()));
        }
    }

    /**
     * Searches albums, then requests those albums again by ID through getAlbums and builds items
     * from that second response. It returns cached IDs in response order and leaves out null
     * entries. An IOException in the second request is swallowed and gives an empty array.
     */
    public int[] searchAlbums(String query, int limit, int offset) throws MediaDBException {
        SearchResult searchResult = searchAPI(query, new String[]{"album"}, limit, offset);

        User user = mUser;
        if (user == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        LinkedList<Integer> items = new LinkedList<>();

        if (searchResult.albums != null && searchResult.albums.items.size() > 0) {
            List<String> idArray = new ArrayList<>();
            for (Album item : searchResult.albums.items) {
                // An ID that cannot be parsed from the URI is sent as the literal string null, so
                // the request lists one ID per search result.
                String albumID = SpotifyAPI.getAlbumIDFromURI(item.uri);
                if (null == albumID) {
                    albumID = "null";
                }
                idArray.add(albumID);
            }
            try {
                if (!idArray.isEmpty()) {
                    String[] ids = new String[idArray.size()];
                    ids = idArray.toArray(ids);
                    Albums albums = SpotifyAPI.getInstance().getAlbums(user.getID(), ids);
                    for (int j = 0; j < albums.albums.size(); j++) {
                        Album item = albums.albums.get(j);
                        if (null != item) {
                            BrowserAlbum album = obtainAlbum(item);
                            if (album != null) {
                                items.add(album.getID());
                            }
                        }
                    }
                }
            } catch (IOException e) {
            }
        }

        return ArrayUtils.toIntArray(items);
    }

    public int[] searchArtists(String query, int limit, int offset) throws MediaDBException {
        // Artists from the search response are turned into items directly. Entries that give no
        // item are left out rather than kept as 0, unlike the playlist and station loads below.
        SearchResult searchResult = searchAPI(query, new String[]{"artist"}, limit, offset);

        LinkedList<Integer> items = new LinkedList<>();

        if (searchResult.artists != null && searchResult.artists.items.size() > 0) {
            for (ArtistSimple item : searchResult.artists.items) {
                BrowserArtist browserItem = obtainArtist(item);
                if (browserItem != null) {
                    items.add(browserItem.getID());
                }
            }
        }

        return ArrayUtils.toIntArray(items);
    }

    public int[] searchPlaylists(String query, int limit, int offset) throws MediaDBException {
        // Playlists found by search get no parent category, so an already cached playlist keeps
        // whatever parent it had.
        SearchResult searchResult = searchAPI(query, new String[]{"playlist"}, limit, offset);

        LinkedList<Integer> items = new LinkedList<>();

        if (searchResult.playlists != null && searchResult.playlists.items.size() > 0) {
            for (PlaylistSimple item : searchResult.playlists.items) {
                BrowserPlaylist browserItem = obtainPlaylist(item, null);
                if (browserItem != null) {
                    items.add(browserItem.getID());
                }
            }
        }

        return ArrayUtils.toIntArray(items);
    }

    public int[] searchTracks(String query, int limit, int offset) throws MediaDBException {
        // Each Track result goes through obtainTrack(Track), so new tracks also gain their album.
        SearchResult searchResult = searchAPI(query, new String[]{"track"}, limit, offset);

        LinkedList<Integer> items = new LinkedList<>();

        if (searchResult.tracks != null && searchResult.tracks.items.size() > 0) {
            for (Track item : searchResult.tracks.items) {
                BrowserTrack browserItem = obtainTrack(item);
                if (browserItem != null) {
                    items.add(browserItem.getID());
                }
            }
        }

        return ArrayUtils.toIntArray(items);
    }

    /**
     * Loads one page of a playlist's tracks. The result has one slot per playlist entry, in order.
     * An entry whose track is null leaves 0 in its slot: three entries with a null middle track
     * give [a, 0, c].
     */
    public int[] loadPlaylistTracks(String playlistId, int limit, int offset) throws MediaDBException {
        checkConnection();

        User user = mUser;
        if (user == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        PlaylistTracks playlistTracks;
        try {
            playlistTracks = SpotifyAPI.getInstance().getPlaylistTracks(user.getID(), playlistId, limit, offset);
        } catch (IOException ex) {
            SpotifyLogger.e(TAG, ex.getMessage());
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, String.format("Error requesting Spotify (%s)", ex.toString()));
        }

        List<PlaylistTrack> items = playlistTracks.items;

        int result[] = new int[items.size()];
        for (int i = 0; i < items.size(); i++) {
            BrowserTrack item = obtainTrack(items.get(i).track);
            if (item != null) {
                result[i] = item.getID();
            }
        }

        return result;
    }

    /**
     * Loads one page of playlists for a Spotify category and links each new playlist to parent.
     * Slots for playlists that yield no item stay 0.
     */
    public int[] loadCategoryPlaylists(String categoryId, final CategoryItem parent, int limit, int offset) throws MediaDBException {
        checkConnection();

        String userId;
        User user = mUser;
        if (user == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        } else {
            userId = user.getID();
        }

        CategoryPlaylists categoryPlaylists;
        try {
            categoryPlaylists = SpotifyAPI.getInstance().getCategoryPlaylists(userId, categoryId, limit, offset);
        } catch (IOException ex) {
            SpotifyLogger.e(TAG, ex.getMessage());
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, String.format("Error requesting Spotify (%s)", ex.toString()));
        }

        List<PlaylistSimple> items = categoryPlaylists.playlists.items;

        int ids[] = new int[items.size()];
        for (int i = 0; i < items.size(); i++) {
            BrowserPlaylist item = obtainPlaylist(items.get(i), parent);
            if (item != null) {
                ids[i] = item.getID();
            }
        }

        // For the charts category the page is also written to the charts root. Offset 0 replaces
        // its item list and any other offset appends, so loading offset 0 discards earlier pages
        // and later pages add to it. Any failure here is swallowed, and the IDs are still
        // returned.
        if (categoryId.equalsIgnoreCase(CHARTS_CATEGORY_ID)) {
            try {
                SimpleCategoryItem root = createChartsRoot();
                if (offset == 0) {
                    root.setItems(ids);
                } else {
                    root.appendItems(ids);
                }

                if (mStorage == null) {
                    throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
                }
                mStorage.addItem(CHARTS_ROOT_KEY, root);
            } catch (Exception ignore) {
            }
        }

        return ids;
    }

    /**
     * Loads one page of an artist's albums for the user's country, then fetches the full albums by
     * ID and returns IDs in that response's order. An IOException in the first request becomes
     * NETWORK_ERROR. In the second request it is swallowed and yields an empty array.
     */
    public int[] loadArtistAlbums(String artistId, BrowserArtist artist, int limit, int offset) throws MediaDBException {
        checkConnection();

        User user = mUser;
        if (user == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        ArtistAlbums artistAlbums;
        try {
            artistAlbums = SpotifyAPI.getInstance().getArtistAlbums(user.getID(), artistId, user.getCountry(), limit, offset);
        } catch (IOException ex) {
            SpotifyLogger.e(TAG, ex.getMessage());
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, String.format("Error requesting Spotify (%s)", ex.toString()));
        }

        final List<Integer> result = new ArrayList<>();

        List<String> albumIdsList = new ArrayList<>();

        if (artistAlbums.items != null) {
            for (AlbumSimple item : artistAlbums.items) {
                // Unparsable URIs become the literal ID null, as in searchAlbums.
                String albumID = SpotifyAPI.getAlbumIDFromURI(item.uri);
                if (null == albumID) {
                    albumID = "null";
                }
                albumIdsList.add(albumID);
            }
        }
        try {
            if (!albumIdsList.isEmpty()) {
                String[] ids = new String[albumIdsList.size()];
                ids = albumIdsList.toArray(ids);
                Albums albums = SpotifyAPI.getInstance().getAlbums(user.getID(), ids);

                for (int j = 0; j < albums.albums.size(); j++) {
                    Album item = albums.albums.get(j);
                    if (null != item) {
                        BrowserAlbum album = obtainAlbum(item);
                        if (album != null) {
                            result.add(album.getID());
                        }
                    }
                }
            }
        } catch (IOException e) {
        }

        return ArrayUtils.toIntArray(result);
    }

    /**
     * Asks for up to limit recommended tracks for one genre, then fetches the full tracks by ID.
     * obtainTrack(Track) takes the full Track type, and recommendations return only TrackSimple. A
     * failure in either request becomes NETWORK_ERROR.
     */
    public int[] loadStationTracks(String genreId, int limit) throws MediaDBException {
        checkConnection();

        User user = mUser;
        if (user == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        Recommendations recommendations;
        try {
            recommendations = SpotifyAPI.getInstance().getRecommendations(user.getID(), genreId, limit);
        } catch (IOException ex) {
            SpotifyLogger.e(TAG, ex.getMessage());
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, String.format("Error requesting Spotify (%s)", ex.toString()));
        }

        List<TrackSimple> items = recommendations.tracks;

        String[] ids = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            ids[i] = items.get(i).id;
        }

        Tracks tracks;

        try {
            tracks = SpotifyAPI.getInstance().getTracks(user.getID(), ids);
        } catch (IOException ex) {
            SpotifyLogger.e(TAG, ex.getMessage());
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, String.format("Error requesting Spotify (%s)", ex.toString()));
        }

        List<Track> tracksList = tracks.tracks;
        // One slot per returned track; a null track leaves 0 in its slot.
        int tracksIDsArray[] = new int[tracksList.size()];

        for (int i = 0; i < tracksList.size(); i++) {
            BrowserTrack track = obtainTrack(tracksList.get(i));
            if (track != null) {
                tracksIDsArray[i] = track.getID();
            }
        }

        return tracksIDsArray;
    }

    /**
     * Loads a page of Spotify categories as genre-and-mood folders under the root folder. The
     * charts category is skipped, because its playlists go to the charts root in
     * loadCategoryPlaylists. New folder IDs are appended to the root, and the root is stored again
     * so loadGenresAndMoodsFromCache can read it.
     */
    public int[] loadGenresAndMoods(int limit, int offset) throws MediaDBException {
        checkConnection();

        User user = mUser;
        if (user == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        Categories categories;
        try {
            categories = SpotifyAPI.getInstance().getCategories(user.getID(), limit, offset);
        } catch (IOException ex) {
            SpotifyLogger.e(TAG, ex.getMessage());
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, String.format("Error requesting Spotify (%s)", ex.toString()));
        }

        // The root is created and registered on first use and reused afterwards.
        BrowserGenresAndMoodsFolder root = createRootGenresAndMoodsFolder();

        List<Category> items = categories.categories.items;

        LinkedList<Integer> idsList = new LinkedList<>();
        for (Category item : items) {
            // This comparison is case-sensitive, unlike the charts check in loadCategoryPlaylists.
            if (item.id.equals(CHARTS_CATEGORY_ID)) {
                continue;
            }
            BrowserGenresAndMoodsFolder itemFolder = obtainGenresAndMoodsFolder(item, root);
            if (itemFolder != null) {
                idsList.add(itemFolder.getID());
            }
        }

        // Only folders actually obtained are in the list, so it can be shorter than the page.
        int[] ids = ArrayUtils.toIntArray(idsList);

        root.appendFolders(ids);
        storeGenresAndMoodsFolder(root);

        return ids;
    }

    /**
     * Loads every recommendation genre as a station under the root station, with no paging.
     * setStations replaces the root's list with this full set, which holds 0 in any slot whose
     * station was not built.
     */
    public int[] loadStations() throws MediaDBException {
        checkConnection();

        User user = mUser;
        if (user == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        RecommendationsGenres genres;
        try {
            genres = SpotifyAPI.getInstance().getRecommendationsGenres(user.getID());
        } catch (IOException ex) {
            SpotifyLogger.e(TAG, ex.getMessage());
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, String.format("Error requesting Spotify (%s)", ex.toString()));
        }

        BrowserStation root = createRootStation();

        List<String> items = genres.genres;

        int[] ids = new int[items.size()];
        for (int i = 0; i < items.size(); i++) {
            BrowserStation station = obtainStation(items.get(i), root);
            if (station != null) {
                ids[i] = station.getID();
            }
        }

        root.setStations(ids);
        storeStation(root);

        return ids;
    }

    /**
     * Loads a page of new-release albums for the user's country, then fetches them in full by ID.
     * An empty page returns an empty array before the second request and leaves the new-releases
     * root as it is.
     */
    public int[] loadNewReleases(int limit, int offset) throws MediaDBException {
        checkConnection();

        User user = mUser;
        if (user == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        NewReleases newReleases;
        try {
            newReleases = SpotifyAPI.getInstance().getNewReleases(user.getID(), limit, offset, user.getCountry());
        } catch (IOException ex) {
            SpotifyLogger.e(TAG, ex.getMessage());
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, String.format("Error requesting Spotify (%s)", ex.toString()));
        }

        List<AlbumSimple> items = newReleases.albums.items;

        if (items.size() == 0) {
            return new int[0];
        }

        String[] ids = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            ids[i] = items.get(i).id;
        }

        Albums albums;

        try {
            albums = SpotifyAPI.getInstance().getAlbums(user.getID(), ids);
        } catch (IOException ex) {
            SpotifyLogger.e(TAG, ex.getMessage());
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, String.format("Error requesting Spotify (%s)", ex.toString()));
        }

        List<Album> albumsList = albums.albums;
        int albumsIDsArray[] = new int[albumsList.size()];

        for (int i = 0; i < albumsList.size(); i++) {
            BrowserAlbum album = obtainAlbum(albumsList.get(i));
            if (album != null) {
                albumsIDsArray[i] = album.getID();
            }
        }

        // Works like the charts root: offset 0 replaces the stored list, other offsets append, and
        // failures are swallowed.
        try {
            SimpleCategoryItem root = createNewReleasesRoot();
            if (offset == 0) {
                root.setItems(albumsIDsArray);
            } else {
                root.appendItems(albumsIDsArray);
            }

            if (mStorage == null) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
            }
            mStorage.addItem(NEW_RELEASES_ROOT_KEY, root);
        } catch (Exception ignore) {
        }

        return albumsIDsArray;
    }

    /**
     * Package-private load of a single album by URI; it does not run checkConnection. Only a
     * missing user throws. An unparsable URI, a network error, an empty response or a
     * MediaDBException from obtainAlbum all return null.
     */
    BrowserAlbum loadAlbum(String albumUri) throws MediaDBException {
        User user = mUser;
        if (user == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        String albumID = SpotifyAPI.getAlbumIDFromURI(albumUri);
        if (albumID == null) {
            return null;
        }

        Albums albums;
        try {
            albums = SpotifyAPI.getInstance().getAlbums(user.getID(), new String[]{albumID});
        } catch (IOException ex) {
            return null;
        }

        try {
            List<Album> albumsList = albums.albums;
            if (albumsList.size() > 0) {
                return obtainAlbum(albumsList.get(0));
            }
            return null;
        } catch (MediaDBException ex) {
            return null;
        }
    }

    /**
     * Loads one page of an album's tracks and registers new ones with album as parent, which also
     * sets their track number. Tracks that are already cached are returned as stored, without the
     * album properties being applied again.
     */
    public int[] loadAlbumTracks(String albumId, BrowserAlbum album, int limit, int offset) throws MediaDBException {
        checkConnection();

        User user = mUser;
        if (user == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        AlbumTracks tracks;
        try {
            tracks = SpotifyAPI.getInstance().getAlbumTracks(user.getID(), albumId, limit, offset);
        } catch (IOException ex) {
            SpotifyLogger.e(TAG, ex.getMessage());
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, String.format("Error requesting Spotify (%s)", ex.toString()));
        }

        List<TrackSimple> items = tracks.items;

        int result[] = new int[items.size()];
        for (int i = 0; i < items.size(); i++) {
            BrowserTrack item = obtainTrack(items.get(i), album);
            result[i] = item.getID();
        }

        return result;
    }

    /**
     * The same ID-based reads for covers, folders and stations.
     */
    @NonNull
    public BrowserCover getCoverByID(int coverID) throws MediaDBException {
        return getItemFromCache(coverID, BrowserCover.class);
    }

    @NonNull
    public BrowserGenresAndMoodsFolder getGenresAndMoodsFolderById(int id) throws MediaDBException {
        return getItemFromCache(id, BrowserGenresAndMoodsFolder.class);
    }

    @NonNull
    public BrowserStation getStationById(int id) throws MediaDBException {
        return getItemFromCache(id, BrowserStation.class);
    }

    /**
     * Turns checkConnection into a boolean; any exception means false.
     */
    private boolean isConnectionAvailable() {
        try {
            checkConnection();
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Throws, in this order: NOT_LOGGED when the plugin has no current user, and
     * INTERNET_NOT_CONNECTED when it reports no internet. Next comes NOT_INITIALIZED when the
     * plugin itself is not initialized, then NOT_INITIALIZED again when init has not given this
     * instance a user.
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

    @Nullable
    public int[] loadChartsFromCache() {
        try {
            // A root that was never stored returns null here without logging an update message.
            if (getCacheItemInfo(CHARTS_ROOT_KEY) == null) {
                return null;
            }

            if (shouldUpdateContent(CHARTS_ROOT_KEY, CACHE_TIMEOUT_CHARTS)) {
                SpotifyLogger.d(TAG, "Update charts root");
                return null;
            }

            SimpleCategoryItem root = getItemFromCache(CHARTS_ROOT_KEY, SimpleCategoryItem.class);
            if (root == null) {
                return null;
            }

            return root.getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        } catch (Exception ignore) {
            return null;
        }
    }

    @Nullable
    public int[] loadNewReleasesFromCache() {
        try {
            if (getCacheItemInfo(NEW_RELEASES_ROOT_KEY) == null) {
                return null;
            }

            if (shouldUpdateContent(NEW_RELEASES_ROOT_KEY, CACHE_TIMEOUT_NEW_RELEASES)) {
                SpotifyLogger.d(TAG, "Update new releases root");
                return null;
            }

            SimpleCategoryItem root = getItemFromCache(NEW_RELEASES_ROOT_KEY, SimpleCategoryItem.class);
            if (root == null) {
                return null;
            }

            return root.getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_ALBUMS, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        } catch (Exception ignore) {
            return null;
        }
    }

    @Nullable
    public int[] loadGenresAndMoodsFromCache() {
        try {
            if (getCacheItemInfo(getGenresAndMoodsKey("root_genres_and_moods")) == null) {
                return null;
            }

            if (shouldUpdateContent(getGenresAndMoodsKey("root_genres_and_moods"), CACHE_TIMEOUT_GENRES_AND_MOODS)) {
                SpotifyLogger.d(TAG, "Update genres and moods root");
                return null;
            }

            BrowserGenresAndMoodsFolder root = getGenresAndMoodsFolderBySpotifyCategoryId("root_genres_and_moods");
            return root.getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        } catch (Exception ignore) {
            return null;
        }
    }

    @Nullable
    public int[] loadStationsFromCache() {
        try {
            if (getCacheItemInfo(getStationKey("root_station")) == null) {
                return null;
            }

            if (shouldUpdateContent(getStationKey("root_station"), CACHE_TIMEOUT_STATIONS)) {
                SpotifyLogger.d(TAG, "Update stations root");
                return null;
            }

            BrowserStation root = getStationBySpotifyGenreId("root_station");
            if (root == null) {
                return null;
            }

            return root.getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Decides whether cached content under key needs reloading. No cache info means true. With
     * info, the result is true only when the entry is older than timeOutMs and both
     * checkConnection and the media cache manager report connectivity, so offline the stale
     * content is kept. With timeOutMs 86,400,000 and an entry 25 hours old (90,000,000 ms), the
     * result is true only while online.
     */
    public boolean shouldUpdateContent(@NonNull String key, int timeOutMs) {
        CacheItemInfo item = getCacheItemInfo(key);
        if (item != null) {
            long timeDiff = getTimeDiff(item.lastModified);

            if (timeDiff > timeOutMs && isConnectionAvailable() && MediaCacheManager.getInstance().isConnected()) {
                SpotifyLogger.d(TAG, "ITEM SHOULD BE UPDATED");
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * When the URI is not cached, the album is built through obtainAlbum(AlbumSimple,
     * CategoryItem), with the first listed artist as parent, or null when there is none.
     */
    private synchronized BrowserAlbum obtainAlbum(Album item) throws MediaDBException {
        BrowserAlbum album = getAlbumBySpotifyURI(item.uri);
        if (album == null) {
            album = obtainAlbum(item, (item.artists != null && item.artists.size() > 0) ? obtainArtist(item.artists.get(0)) : null);
        }

        // Cached albums get the full album details refreshed on every call
        if (album != null) {
            // A null tracks object leaves the stored track count as it was.
            if (item.tracks != null) {
                album.setTracksCount(item.tracks.total);
            }

            if (item.release_date != null) {
                // The year is set only when the parsed value differs from -6; a null release date
                // skips parsing altogether.
                int year = SpotifyAPI.parseYearFromDate(item.release_date);
                if (year != -6) {
                    album.setYear(year);
                }
            }

            storeAlbum(album);
        }

        return album;
    }

    /**
     * Returns a cached album unchanged, ignoring parent, or registers a new one. The addInfo
     * record always has parent UNKNOWN and -1, so parent survives only as the album's artist title
     * and ID properties. The first image, if any, becomes the cover.
     */
    private synchronized BrowserAlbum obtainAlbum(AlbumSimple simple, CategoryItem parent) throws MediaDBException {

        BrowserAlbum album = getAlbumBySpotifyURI(simple.uri);
        if (album != null) {
            return album;
        }

        if (mStorage == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        int id = mStorage.addInfo(simple.uri, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS.getValue(), IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_UNKNOWN.getValue(), -1);
        album = new BrowserAlbum(id, simple.uri, simple.name);
        if (parent != null) {
            album.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST, parent.getTitle());
            album.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST, parent.getID());
        }

        if (simple.images != null && simple.images.size() > 0) {
            BrowserCover cover = obtainCover(simple.images.get(0));
            if (cover != null) {
                album.setCover(cover);
            }
        }

        storeAlbum(album);

        return album;
    }

    private synchronized BrowserPlaylist obtainPlaylist(PlaylistSimple simple, CategoryItem parent) throws MediaDBException {
        // Playlists are keyed by SpotifyAPI.composePlaylistURI(simple) for lookup, registration,
        // staleness and the stored URL.
        BrowserPlaylist playlist = getPlaylistByURI(SpotifyAPI.composePlaylistURI(simple));

        if (playlist != null) {
            // A non-null parent replaces the cached playlist's parent in memory. It reaches the
            // cache only if the refresh below stores the playlist.
            if (parent != null) {
                playlist.setParent(parent);
            }

            // The refresh runs only when the entry is older than a day and the connection is up,
            // and only if the title (ignoring case), snapshot id or track total differs. A cached
            // snapshot abc against an incoming xyz marks the playlist not loaded and copies name,
            // owner, total and snapshot.
            if (shouldUpdateContent(SpotifyAPI.composePlaylistURI(simple), CACHE_TIMEOUT_FREQUENTLY_CHANGED_ITEMS)) {
                if (!playlist.getTitle().equalsIgnoreCase(simple.name) || !playlist.getSnapshotId().equalsIgnoreCase(simple.snapshot_id) || playlist.getTotalTracksCount() != simple.tracks.total) {
                    playlist.setLoaded(false);
                    try {
                        // A title that setTitle rejects is ignored; the other fields are still
                        // updated and stored.
                        playlist.setTitle(simple.name);
                    } catch (MediaDBException ignore) {
                    }
                    playlist.setOwnerId(simple.owner.id);
                    playlist.setTotalTracksCount(simple.tracks.total);
                    playlist.setSnapshotId(simple.snapshot_id);

                    storePlaylist(playlist);
                }
            }

            return playlist;
        }

        if (mStorage == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        // New playlists are registered with the parent's type and ID, or with UNKNOWN and -1 when
        // there is no parent.
        int id = mStorage.addInfo(SpotifyAPI.composePlaylistURI(simple), IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS.getValue(), (parent == null) ? IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_UNKNOWN.getValue() : parent.getType().getValue(), (parent == null) ? -1 : parent.getID());
        playlist = new BrowserPlaylist(id, simple.owner.id, simple.snapshot_id);
        try {
            playlist.setTitle(simple.name);
        } catch (MediaDBException ignore) {
        }
        playlist.setTotalTracksCount(simple.tracks.total);

        if (simple.images != null && simple.images.size() > 0) {
            BrowserCover cover = obtainCover(simple.images.get(0));
            if (cover != null) {
                playlist.setCover(cover);
            }
        }

        if (parent != null) {
            playlist.setParent(parent);
        }

        // The URL must be set before storing, because storePlaylist keys by playlist.getUrl().
        playlist.setUrl(SpotifyAPI.composePlaylistURI(simple));
        playlist.setSnapshotId(simple.snapshot_id);
        storePlaylist(playlist);

        return playlist;
    }

    /**
     * Returns the cached artist for the URI, or registers a new one with no parent and stores it.
     * Only ID, URI and name are set here.
     */
    private synchronized BrowserArtist obtainArtist(ArtistSimple simple) throws MediaDBException {
        BrowserArtist artist = getArtistBySpotifyURI(simple.uri);
        if (artist != null) {
            return artist;
        }

        if (mStorage == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        int id = mStorage.addInfo(simple.uri, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS.getValue(), IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_UNKNOWN.getValue(), -1);
        artist = new BrowserArtist(id, simple.uri, simple.name);

        storeArtist(artist);

        return artist;
    }

    /**
     * Returns the cached cover for the image URL, or registers and stores a new one. Storage is
     * checked before the lookup, so a missing cache throws NOT_LOGGED even for a known URL.
     */
    private synchronized BrowserCover obtainCover(Image coverInfo) throws MediaDBException {
        if (mStorage == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        BrowserCover cover = getCoverBySpotifyURL(coverInfo.url);

        if (cover != null) {
            return cover;
        }

        int id = mStorage.addInfo(coverInfo.url, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_COVERS.getValue(), IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_UNKNOWN.getValue(), -1);
        cover = new BrowserCover(id, coverInfo.url);

        storeCover(cover);

        return cover;
    }

    /**
     * Gets or creates the root folder under the category id root_genres_and_moods. Its key comes
     * from getGenresAndMoodsKey like any folder, so it shares their key space.
     */
    private synchronized BrowserGenresAndMoodsFolder createRootGenresAndMoodsFolder() throws MediaDBException {
        BrowserGenresAndMoodsFolder root = getGenresAndMoodsFolderBySpotifyCategoryId("root_genres_and_moods");
        if (root != null) {
            return root;
        }

        if (mStorage == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        int id = mStorage.addInfo(getGenresAndMoodsKey("root_genres_and_moods"), IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_GENRES_AND_MOODS.getValue(), IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_UNKNOWN.getValue(), -1);
        root = new BrowserGenresAndMoodsFolder(id, "root_genres_and_moods", "Root Genres And Moods");

        storeGenresAndMoodsFolder(root);

        return root;
    }

    /**
     * Gets or creates the root station under the genre id root_station, keyed through
     * getStationKey like any station.
     */
    private synchronized BrowserStation createRootStation() throws MediaDBException {
        BrowserStation root = getStationBySpotifyGenreId("root_station");
        if (root != null) {
            return root;
        }

        if (mStorage == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        int id = mStorage.addInfo(getStationKey("root_station"), IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS.getValue(), IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_UNKNOWN.getValue(), -1);
        root = new BrowserStation(id, "root_station", "Root Station");

        storeStation(root);

        return root;
    }

    /**
     * Gets or creates the charts root, a plain item of type REMOTE_PLAYLISTS. It is stored at
     * CHARTS_ROOT_KEY right after registration, so a later lookup finds it even if the caller's
     * own store fails.
     */
    private SimpleCategoryItem createChartsRoot() throws MediaDBException {
        SimpleCategoryItem root = getItemFromCache(CHARTS_ROOT_KEY, SimpleCategoryItem.class);
        if (root != null) {
            return root;
        }

        if (mStorage == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        int id = mStorage.addInfo(CHARTS_ROOT_KEY, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS.getValue(), IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_UNKNOWN.getValue(), -1);
        root = new SimpleCategoryItem(id, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS);
        mStorage.addItem(CHARTS_ROOT_KEY, root);

        return root;
    }

    /**
     * Same as the charts root for new releases, typed REMOTE_ALBUMS and stored at
     * NEW_RELEASES_ROOT_KEY.
     */
    private SimpleCategoryItem createNewReleasesRoot() throws MediaDBException {
        SimpleCategoryItem root = getItemFromCache(NEW_RELEASES_ROOT_KEY, SimpleCategoryItem.class);
        if (root != null) {
            return root;
        }

        if (mStorage == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        int id = mStorage.addInfo(NEW_RELEASES_ROOT_KEY, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_ALBUMS.getValue(), IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_UNKNOWN.getValue(), -1);
        root = new SimpleCategoryItem(id, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_ALBUMS);
        mStorage.addItem(NEW_RELEASES_ROOT_KEY, root);

        return root;
    }

    /**
     * Key helpers delegate to the item classes, so stores and lookups build the same keys.
     */
    private static String getGenresAndMoodsKey(@NonNull String categoryId) {
        return BrowserGenresAndMoodsFolder.getKey(categoryId);
    }

    private static String getStationKey(String genre) {
        return BrowserStation.getKey(genre);
    }

    /**
     * Gets or creates the folder for a Spotify category. A new folder is registered under parent's
     * ID with type GENRES_AND_MOODS, or UNKNOWN and -1 without a parent; it then gets the first
     * icon as cover and is stored. A cached folder is returned as is and keeps its old parent.
     */
    private synchronized BrowserGenresAndMoodsFolder obtainGenresAndMoodsFolder(Category category, BrowserGenresAndMoodsFolder parent) throws MediaDBException {
        BrowserGenresAndMoodsFolder folder = getGenresAndMoodsFolderBySpotifyCategoryId(category.id);
        if (folder != null) {
            return folder;
        }

        if (mStorage == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        int id = mStorage.addInfo(getGenresAndMoodsKey(category.id), IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_GENRES_AND_MOODS.getValue(), (parent == null) ? IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_UNKNOWN.getValue() : IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_GENRES_AND_MOODS.getValue(), (parent == null) ? -1 : parent.getID());
        folder = new BrowserGenresAndMoodsFolder(id, category.id, category.name);

        if (category.icons != null && category.icons.size() > 0) {
            BrowserCover cover = obtainCover(category.icons.get(0));
            if (cover != null) {
                folder.setCover(cover);
            }
        }

        if (parent != null) {
            folder.setParent(parent);
        }

        storeGenresAndMoodsFolder(folder);

        return folder;
    }

    /**
     * Gets or creates the station for a genre id, registering a new one under parent the way
     * loadStations calls it.
     */
    private synchronized BrowserStation obtainStation(String genre, BrowserStation parent) throws MediaDBException {
        BrowserStation station = getStationBySpotifyGenreId(genre);
        if (station != null) {
            return station;
        }

        // The display name is the genre with its first character upper-cased and the rest
        // lower-cased: hip-hop gives Hip-hop and ROCK gives Rock. An empty genre makes substring
        // throw StringIndexOutOfBoundsException.
        String name = genre.substring(0, 1).toUpperCase() + genre.substring(1).toLowerCase();

        if (mStorage == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        int id = mStorage.addInfo(getStationKey(genre), IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS.getValue(), (parent == null) ? IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_UNKNOWN.getValue() : IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS.getValue(), (parent == null) ? -1 : parent.getID());
        station = new BrowserStation(id, genre, name);

        if (parent != null) {
            station.setParent(parent);
        }

        storeStation(station);

        return station;
    }
}
