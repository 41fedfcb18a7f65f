/*
 * Turns Spotify Web API responses into cached browse items and hands callers their integer IDs.
 * The items are stations, genre folders, charts, new releases, playlists, albums, tracks, artists
 * and covers. One shared instance holds the current user and an ICache opened by open(); close()
 * or release() end that session. Most network-backed methods run checkConnection, call SpotifyAPI,
 * and pass each result through a find-or-create helper. That helper looks the item up by a string
 * key and, when it is absent, registers the key with cache.addInfo to get an integer ID before
 * storing the object with cache.addItem. The get methods for root lists return null when the
 * cached copy is missing or stale, and the matching fetch methods rebuild those lists.
 */
package com.telvitor.plugin.spotify.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.MediaDB.CacheItemInfo;
import com.telvitor.media.MediaDB.CacheManager;
import com.telvitor.media.MediaDB.ICache;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.spotify.Plugin;
import com.telvitor.plugin.spotify.category.BrowserAlbum;
import com.telvitor.plugin.spotify.category.BrowserArtist;
import com.telvitor.plugin.spotify.category.BrowserCover;
import com.telvitor.plugin.spotify.category.BrowserGenresAndMoodsFolder;
import com.telvitor.plugin.spotify.category.BrowserPlaylist;
import com.telvitor.plugin.spotify.category.BrowserStation;
import com.telvitor.plugin.spotify.category.BrowserTrack;
import com.telvitor.plugin.spotify.category.SimpleCategoryItem;
import com.telvitor.plugin.spotify.category.User;
import com.telvitor.plugin.spotify.playback.MediaCacheManager;
import com.telvitor.plugin.spotify.utils.SpotifyLogger;
import com.telvitor.utils.ArrayUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;

public final class SpotifyBrowser {
    private static final String TAG = "SpotifyBrowser";
    /**
     * Lazily created singleton, guarded by the class lock that getInstance and release both hold.
     */
    private static SpotifyBrowser instance = null;
    /**
     * Null until open() succeeds. Helpers that need it either return null (the find and
     * cached-list readers) or throw MEDIADB_EXCEPTION_NOT_LOGGED (the create, cache and get
     * helpers).
     */
    @Nullable
    private ICache cache;
    /**
     * Session user, set by open() and updateUser() and cleared by close(). Public methods copy it
     * into a local before the null check, so the value they test is the one they use for the rest
     * of the call.
     */
    @Nullable
    private User user;

    /**
     * Private so that getInstance() and its shared instance are the only way in.
     */
    private SpotifyBrowser() {
    }

    /**
     * Every station lookup and store goes through this key mapping, so findStation, cacheStation
     * and the addInfo calls in getRootStation/createStation agree on one key per station ID.
     */
    private static String toStationKey(String id) {
        return BrowserStation.toStationsCacheKey(id);
    }

    /**
     * Genre-folder keys pass through this mapping for both lookup and storage, keeping
     * findGenresFolder and cacheGenresFolder consistent with each other.
     */
    private static String toGenresFolderKey(String id) {
        return BrowserGenresAndMoodsFolder.appendGenresAndMoodsSuffix(id);
    }

    /**
     * Closes the current session and drops the instance, so the next getInstance() builds a fresh
     * one with no user and no cache. Calling it when nothing exists does nothing.
     */
    @WorkerThread
    public static synchronized void release() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    /**
     * Creates the instance on first call only. The synchronized static method stops two threads
     * from each building one.
     */
    public static synchronized SpotifyBrowser getInstance() {
        if (instance == null)
            instance = new SpotifyBrowser();
        return instance;
    }

    /**
     * Folds checkConnection into a boolean. Any failure (not logged in, offline, plugin not
     * initialized, no session user) gives false; isCacheStale uses it to avoid reporting staleness
     * when a refresh could not run.
     */
    private boolean isReady() {
        try {
            checkConnection();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Stores the user first, then opens the cache named after the plugin plus "_cache". If opening
     * throws, the error is only printed and the cache field keeps its previous value, which is
     * null on a fresh instance.
     */
    public void open(User user) {
        synchronized (this) {
            this.user = user;
            try {
                cache = CacheManager.getInstance().open(Plugin.getInstance().getName() + "_cache");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the session user only when a session exists and the new user has the same ID. A
     * different account, or a call before open(), is ignored rather than switching sessions.
     */
    public void updateUser(@NonNull User user) {
        synchronized (this) {
            if (this.user == null) {
                return;
            }
            if (!this.user.getID().equals(user.getID())) {
                return;
            }
            this.user = user;
        }
    }

    /**
     * Checks run in a fixed order. The plugin must have a logged-in user, then internet must be
     * online; a NotInitializedException from the plugin becomes MEDIADB_EXCEPTION_NOT_INITIALIZED.
     * Only after those does it require this browser's own user, which is also reported as
     * NOT_INITIALIZED when open() was never called.
     */
    private void checkConnection() throws MediaDBException {
        try {
            if (Plugin.getInstance().getUser() == null) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
            }
            if (!Plugin.getInstance().isInternetOnline()) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INTERNET_NOT_CONNECTED);
            }
        } catch (IPlugin.NotInitializedException e) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }
        if (user == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }
    }

    /**
     * Clears the user and closes the named cache, printing any failure. The cache field itself is
     * left as it was.
     */
    public void close() {
        synchronized (this) {
            user = null;
            try {
                CacheManager.getInstance().close(Plugin.getInstance().getName() + "_cache");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Reads the cached root station folder list. Null means one of three things: no info record,
     * the record is older than 604800000 ms (7 days) while a refresh is possible, or any exception
     * on the way.
     */
    @Nullable
    public int[] getStations() {
        try {
            CacheItemInfo iteminfo = getCacheInfo(toStationKey("root_station"));
            if (null == iteminfo)
                return null;
            // Example: a root saved 8 days ago gives elapsed 691200000 > 604800000, so when online
            // this returns null. When offline, isCacheStale reports false and the old list is
            // still served.
            if (isCacheStale(toStationKey("root_station"), 604800000)) {
                SpotifyLogger.debug(TAG, "Update stations root");
                return null;
            }
            CategoryItem item = findStation("root_station");
            return (null == item) ? null : item.getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        } catch (Exception e) {
            /* unused */
        }
        return null;
    }

    /**
     * Fetches the recommendation genre names and turns each into a child station of the root
     * station. It then stores the resulting IDs on the root and returns them in the same order as
     * the API list.
     */
    @Nullable
    public int[] getGenreStations() throws MediaDBException {
        checkConnection();

        User user = this.user;
        if (null == user) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        RecommendationsGenres recommendationsGenres;
        try {
            recommendationsGenres = SpotifyAPI.getInstance().getRecommendationGenres(user.getID());
        } catch (IOException ex) {
            SpotifyLogger.error(TAG, ex.getMessage());
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, String.format("Error requesting Spotify (%s)", ex.toString()));
        }

        final BrowserStation rootStation = getRootStation();
        final List<String> genres = recommendationsGenres.genres;
        // The array is sized to the genre list, so position i always matches genres.get(i). A slot
        // whose station comes back null keeps the default 0.
        final int[] genreIds = new int[genres.size()];
        for (int i = 0; i < genres.size(); ++i) {
            CategoryItem genreStation = createStation(genres.get(i), rootStation);
            if (null != genreStation) {
                genreIds[i] = genreStation.getID();
            }
        }

        // The root's station list is replaced, not appended, then re-cached so a later
        // getStations() returns these IDs.
        rootStation.setStations(genreIds);
        cacheStation(rootStation);

        return genreIds;
    }

    /**
     * Fetching takes two calls. The recommendations endpoint returns simplified tracks, and their
     * IDs are then sent to getTracks for full track objects. Each full track is mapped to a cached
     * BrowserTrack ID.
     */
    public int[] getRecommendations(String seed, @Size(min = 0) int limit) throws MediaDBException {
        checkConnection();

        User user = this.user;
        if (null == user) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        Recommendations recommendations;
        try {
            recommendations = SpotifyAPI.getInstance().getRecommendations(user.getID(), seed, limit);
        } catch (IOException ex) {
            SpotifyLogger.error(TAG, ex.getMessage());
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, String.format("Error requesting Spotify (%s)", ex.toString()));
        }

        List<TrackSimple> recommendedTracks = recommendations.tracks;
        // Keeps one ID per recommended track in the same order, so the batch request mirrors the
        // recommendation order.
        String[] trackIDs = new String[recommendedTracks.size()];
        for (int i = 0; i < recommendedTracks.size(); i++)
            trackIDs[i] = recommendedTracks.get(i).id;

        Tracks fullTracks;
        try {
            fullTracks = SpotifyAPI.getInstance().getTracks(user.getID(), trackIDs);
        } catch (IOException ex) {
            SpotifyLogger.error(TAG, ex.getMessage());
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, String.format("Error requesting Spotify (%s)", ex.toString()));
        }

        final List<Track> tracks = fullTracks.tracks;
        // A null entry in the full track list makes getOrCreateTrack return null, leaving 0 in
        // that slot rather than shortening the array.
        final int[] browserTrackIDs = new int[tracks.size()];
        for (int i = 0; i < tracks.size(); ++i) {
            final CategoryItem track = getOrCreateTrack(tracks.get(i));
            if (null != track) {
                browserTrackIDs[i] = track.getID();
            }
        }

        return browserTrackIDs;
    }

    @Nullable
    public BrowserStation getStation(@Size(min = 0) int itemId) {
        return getItem(itemId, BrowserStation.class);
    }

    /**
     * Lookup by string ID after key mapping; returns null if there is no cache or the lookup
     * fails.
     */
    private BrowserStation findStation(String id) {
        if (null == cache) {
            return null;
        }
        return findItem(toStationKey(id), BrowserStation.class);
    }

    /**
     * Stores the station under the key derived from its genre ID. Cache errors are printed, not
     * thrown, so callers carry on with the in-memory object.
     */
    private void cacheStation(BrowserStation station) {
        try {
            if (null != cache) {
                cache.addItem(toStationKey(station.getGenreId()), station);
            }
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    public void saveStation(BrowserStation station) {
        cacheStation(station);
    }

    @WorkerThread
    private synchronized BrowserStation getRootStation() throws MediaDBException {
        BrowserStation rootStation = findStation("root_station");
        if (null != rootStation) {
            return rootStation;
        }

        if (null == cache) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        int id = cache.addInfo(toStationKey("root_station"),
                IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS.getValue(),
                IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_UNKNOWN.getValue(),
                -1);

        rootStation = new BrowserStation(
                id,
                "root_station",
                "Root Station"
        );

        cacheStation(rootStation);

        return rootStation;
    }

    @WorkerThread
    private synchronized BrowserStation createStation(String name, BrowserStation parent) throws MediaDBException {
        BrowserStation station = findStation(name);
        if (null != station) {
            return station;
        }

        // Builds the display title by capitalizing the first character and lower-casing the rest:
        // "chill" becomes "Chill" and "HIP-HOP" becomes "Hip-hop". An empty name makes substring
        // throw, so name must have at least one character.
        String stationTitle = name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
        if (null == cache) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        // The parent type and ID recorded with the info depend on whether a parent is given:
        // STATIONS and parent.getID(), or UNKNOWN and -1.
        int id = cache.addInfo(toStationKey(name),
                IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS.getValue(),
                (null == parent) ? IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_UNKNOWN.getValue() : IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS.getValue(),
                (null == parent) ? -1 : parent.getID());

        station = new BrowserStation(id, name, stationTitle);

        if (null != parent) {
            station.setParent(parent);
        }

        cacheStation(station);

        return station;
    }

    /**
     * Same pattern as getStations, but for the charts root with a 14400000 ms (4 hour) limit. For
     * example, a root last written 5 hours ago (18000000 ms) counts as stale while online.
     */
    @Nullable
    public int[] getCharts() {
        try {
            CacheItemInfo iteminfo = getCacheInfo("root_charts");
            if (null == iteminfo)
                return null;
            if (isCacheStale("root_charts", 14400000)) {
                SpotifyLogger.debug(TAG, "Update charts root");
                return null;
            }
            CategoryItem item = findItem("root_charts", SimpleCategoryItem.class);
            return (null == item) ? null : item.getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        } catch (Exception e) {
            /* unused */
        }
        return null;
    }

    /**
     * Returns the cache info record, or null when there is no cache or the lookup throws. Callers
     * treat null as "never stored".
     */
    private CacheItemInfo getCacheInfo(String id) {
        try {
            if (null == cache) {
                return null;
            }
            return cache.getInfo(id);
        } catch (Exception e) {
            /* unused */
        }
        return null;
    }

    /**
     * Stale means no info record, or the age exceeds expire (in ms) while checkConnection passes
     * and the media cache manager is connected. If the device is offline, an old item is reported
     * fresh so the cached copy keeps being used.
     */
    public boolean isCacheStale(String id, int expire) {
        CacheItemInfo iteminfo = getCacheInfo(id);
        if (null == iteminfo) {
            return true;
        }
        boolean doUpdate = elapsedSince(iteminfo.lastModified) > expire;
        if (doUpdate && isReady() && MediaCacheManager.getInstance().isConnected()) {
            SpotifyLogger.debug(TAG, "ITEM SHOULD BE UPDATED");
            return true;
        }
        return false;
    }

    /**
     * Reads the cached genres-and-moods root with a 7 day limit. A missing folder makes the
     * chained call throw, which the catch turns into null like the other failure cases.
     */
    @Nullable
    public int[] getGenresAndMoods() {
        try {
            CacheItemInfo iteminfo = getCacheInfo(toGenresFolderKey("root_genres_and_moods"));
            if (null == iteminfo)
                return null;
            if (isCacheStale(toGenresFolderKey("root_genres_and_moods"), 604800000)) {
                SpotifyLogger.debug(TAG, "Update genres and moods root");
                return null;
            }
            return findGenresFolder("root_genres_and_moods").getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        } catch (Exception e) {
            /* unused */
        }
        return null;
    }

    @WorkerThread
    public int[] getCategories(@Size(min = 0) int offset, @Size(min = 0) int limit) throws MediaDBException {
        checkConnection();

        User user = this.user;
        if (null == user) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        Categories categories;
        try {
            categories = SpotifyAPI.getInstance().getCategories(user.getID(), offset, limit);
        } catch (IOException ex) {
            SpotifyLogger.error(TAG, ex.getMessage());
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, String.format("Error requesting Spotify (%s)", ex.toString()));
        }

        BrowserGenresAndMoodsFolder rootFolder = getRootGenresFolder();

        List<Category> spotifyCategories = categories.categories.items;
        // A list is used instead of a fixed array because skipped and null entries leave no slot;
        // the result holds only IDs that were created.
        List<Integer> folderIDs = new LinkedList<>();
        for (Category category : spotifyCategories) {
            if (category.id.equals("toplists")) {
                continue;
            }
            CategoryItem categoryFolder = createGenresFolder(category, rootFolder);
            if (null != categoryFolder) {
                folderIDs.add(categoryFolder.getID());
            }
        }

        final int[] folders = ArrayUtils.toIntArray(folderIDs);
        // New folder IDs are added to the root (not replacing it), so successive pages accumulate
        // before the root is re-cached.
        rootFolder.addFolders(folders);
        cacheGenresFolder(rootFolder);

        return folders;
    }

    @Nullable
    public int[] getCategoryPlaylists(String categoryId, CategoryItem category, @Size(min = 0) int limit, @Size(min = 0) int offset) throws MediaDBException {
        checkConnection();

        User user = this.user;
        if (null == user) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        final CategoryPlaylists categoryPlaylists;
        try {
            categoryPlaylists = SpotifyAPI.getInstance().getCategoryPlaylists(user.getID(), categoryId, limit, offset);
        } catch (IOException ex) {
            SpotifyLogger.error(TAG, ex.getMessage());
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, String.format("Error requesting Spotify (%s)", ex.toString()));
        }

        List<PlaylistSimple> spotifyPlaylists = categoryPlaylists.playlists.items;
        final int[] playlistIDs = new int[spotifyPlaylists.size()];
        for (int i = 0; i < spotifyPlaylists.size(); i++) {
            final CategoryItem playlist = getOrCreatePlaylist(spotifyPlaylists.get(i), category);
            if (playlist != null) {
                playlistIDs[i] = playlist.getID();
            }
        }

        // The "toplists" category, matched ignoring case, also feeds the charts root. Offset 0
        // replaces its items and a later offset appends. For example, offset 0 with 20 playlists
        // sets 20 IDs, and offset 20 adds the next page. Any failure here is swallowed and the
        // page IDs are still returned.
        if (categoryId.equalsIgnoreCase("toplists")) {
            try {
                SimpleCategoryItem chartsRoot = getChartsRoot();
                if (offset == 0) {
                    chartsRoot.setItems(playlistIDs);
                } else {
                    chartsRoot.addItems(playlistIDs);
                }
                if (null == cache) {
                    throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
                }
                cache.addItem("root_charts", chartsRoot);

            } catch (Exception e) {
                /* unused */
            }
        }

        return playlistIDs;
    }

    @WorkerThread
    private synchronized BrowserGenresAndMoodsFolder getRootGenresFolder() throws MediaDBException {
        BrowserGenresAndMoodsFolder genresRoot = findGenresFolder("root_genres_and_moods");
        if (null != genresRoot) {
            return genresRoot;
        }

        if (null == cache) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        int rootFolderId = cache.addInfo(toGenresFolderKey("root_genres_and_moods"),
                IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_GENRES_AND_MOODS.getValue(),
                IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_UNKNOWN.getValue(),
                -1);

        genresRoot = new BrowserGenresAndMoodsFolder(
                rootFolderId,
                "root_genres_and_moods",
                "Root Genres And Moods"
        );

        cacheGenresFolder(genresRoot);

        return genresRoot;
    }

    @WorkerThread
    private synchronized BrowserGenresAndMoodsFolder createGenresFolder(Category category, BrowserGenresAndMoodsFolder parent) throws MediaDBException {
        BrowserGenresAndMoodsFolder genresFolder = findGenresFolder(category.id);
        if (null != genresFolder) {
            return genresFolder;
        }

        if (null == cache) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        int folderId = cache.addInfo(toGenresFolderKey(category.id),
                IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_GENRES_AND_MOODS.getValue(),
                (null == parent) ? IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_UNKNOWN.getValue() : IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_GENRES_AND_MOODS.getValue(),
                (null == parent) ? -1 : parent.getID());

        genresFolder = new BrowserGenresAndMoodsFolder(
                folderId,
                category.id,
                category.name
        );

        if (null != category.icons && category.icons.size() > 0) {
            final BrowserCover cover = getOrCreateCover(category.icons.get(0));
            if (null != cover) {
                genresFolder.setCover(cover);
            }
        }

        if (null != parent) {
            genresFolder.setParent(parent);
        }

        cacheGenresFolder(genresFolder);

        return genresFolder;
    }

    @Nullable
    public BrowserCover getCover(@Size(min = 0) int coverId) {
        return getItem(coverId, BrowserCover.class);
    }

    @Nullable
    private BrowserGenresAndMoodsFolder findGenresFolder(String id) {
        return findItem(toGenresFolderKey(id), BrowserGenresAndMoodsFolder.class);
    }

    public BrowserGenresAndMoodsFolder getGenresFolder(int genresFolderId) {
        return getItem(genresFolderId, BrowserGenresAndMoodsFolder.class);
    }

    /**
     * Stores the folder under the mapped key of its category ID. Errors, including a missing
     * cache, are printed rather than thrown.
     */
    private void cacheGenresFolder(BrowserGenresAndMoodsFolder genresFolder) {
        try {
            if (null == cache) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
            }
            cache.addItem(toGenresFolderKey(genresFolder.getCategoryId()), genresFolder);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    public void saveGenresFolder(BrowserGenresAndMoodsFolder folder) {
        cacheGenresFolder(folder);
    }

    @Nullable
    private BrowserCover findCover(@NonNull String url) {
        return findItem(url, BrowserCover.class);
    }

    @NonNull
    @WorkerThread
    private synchronized BrowserCover getOrCreateCover(@NonNull Image image) throws MediaDBException {
        if (null == cache) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        BrowserCover cover = findCover(image.url);
        if (cover != null) {
            return cover;
        }

        final int coverId = cache.addInfo(image.url, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_COVERS.getValue(), IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_UNKNOWN.getValue(), -1);
        cover = new BrowserCover(coverId, image.url);
        cacheCover(cover);

        return cover;
    }

    /**
     * Unlike the other cache helpers, this one lets MediaDBException propagate to its caller.
     */
    private void cacheCover(@NonNull BrowserCover cover) throws MediaDBException {
        if (null == cache) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }
        cache.addItem(cover.getUrl(), cover);
    }

    /**
     * Find-or-create for the charts root item, keyed by "root_charts" and typed REMOTE_PLAYLISTS.
     * It is not synchronized, unlike the other root creators.
     */
    private SimpleCategoryItem getChartsRoot() throws MediaDBException {
        SimpleCategoryItem root = findItem("root_charts", SimpleCategoryItem.class);
        if (null != root) {
            return root;
        }

        if (null == cache) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        int id = cache.addInfo("root_charts",
                IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS.getValue(),
                IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_UNKNOWN.getValue(),
                -1);

        root = new SimpleCategoryItem(id, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS);
        cache.addItem("root_charts", root);
        return root;
    }

    @Nullable
    public int[] getNewReleases() {
        try {
            CacheItemInfo iteminfo = getCacheInfo("root_new_releases");
            if (null == iteminfo) {
                return null;
            }
            if (isCacheStale("root_new_releases", 14400000)) {
                SpotifyLogger.debug(TAG, "Update new releases root");
                return null;
            }
            CategoryItem item = findItem("root_new_releases", SimpleCategoryItem.class);
            return (null == item) ? null : item.getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_ALBUMS, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        } catch (Exception e) {
            /* unused */
        }
        return null;
    }

    @Nullable
    public int[] fetchNewReleases(@Size(min = 0) int limit, @Size(min = 0) int offset) throws MediaDBException {
        checkConnection();

        User user = this.user;
        if (null == user) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        NewReleases newReleases;
        try {
            newReleases = SpotifyAPI.getInstance().getNewReleases(user.getID(), limit, offset, user.getCountry());
        } catch (IOException ex) {
            SpotifyLogger.error(TAG, ex.getMessage());
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, String.format("Error requesting Spotify (%s)", ex.toString()));
        }

        List<AlbumSimple> albums = newReleases.albums.items;
        // An empty page returns an empty array at once, skipping the second request and leaving
        // the new releases root untouched.
        if (0 == albums.size()) {
            return new int[0];
        }

        String[] albumIDs = new String[albums.size()];
        for (int a = 0; a < albums.size(); a++)
            albumIDs[a] = albums.get(a).id;

        Albums scubbedAlbums;
        try {
            scubbedAlbums = SpotifyAPI.getInstance().getAlbums(user.getID(), albumIDs);
        } catch (IOException ex) {
            SpotifyLogger.error(TAG, ex.getMessage());
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, String.format("Error requesting Spotify (%s)", ex.toString()));
        }

        final List<Album> newAlbums = scubbedAlbums.albums;
        final int[] albumsIDs = new int[newAlbums.size()];
        for (int i = 0; i < newAlbums.size(); ++i) {
            final CategoryItem album = getOrCreateAlbum(newAlbums.get(i));
            if (null != album) {
                albumsIDs[i] = album.getID();
            }
        }

        // Offset 0 replaces the root's items and other offsets append, so pages fetched in order
        // rebuild the full list. Failures here are swallowed; the returned IDs don't depend on
        // this step.
        try {
            SimpleCategoryItem newReleasesRoot = getNewReleasesRoot();
            if (offset == 0) {
                newReleasesRoot.setItems(albumsIDs);
            } else {
                newReleasesRoot.addItems(albumsIDs);
            }
            if (null == cache) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
            }
            cache.addItem("root_new_releases", newReleasesRoot);

        } catch (Exception e) {
            /* unused */
        }

        return albumsIDs;
    }

    /**
     * Find-or-create for the new releases root, keyed by "root_new_releases" and typed
     * REMOTE_ALBUMS. Like getChartsRoot it is not synchronized.
     */
    private SimpleCategoryItem getNewReleasesRoot() throws MediaDBException {
        SimpleCategoryItem root = findItem("root_new_releases", SimpleCategoryItem.class);
        if (null != root) {
            return root;
        }

        if (null == cache) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        int id = cache.addInfo("root_new_releases",
                IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_ALBUMS.getValue(),
                IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_UNKNOWN.getValue(),
                -1);

        root = new SimpleCategoryItem(id, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_ALBUMS);
        cache.addItem("root_new_releases", root);
        return root;
    }

    @WorkerThread
    private void cachePlaylist(BrowserPlaylist playlist) {
        try {
            if (null == cache) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
            }
            cache.addItem(playlist.getUrl(), playlist);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    private BrowserPlaylist findPlaylist(@NonNull String url) {
        return findItem(url, BrowserPlaylist.class);
    }

    @SneakyThrows
    private synchronized BrowserPlaylist getOrCreatePlaylist(@NonNull PlaylistSimple playlistSimple, CategoryItem parent) {
        BrowserPlaylist playlist = findPlaylist(SpotifyAPI.getPlaylistUri(playlistSimple));
        if (null != playlist) {
            if (null != parent) {
                playlist.setParent(parent);
            }
            if (!isCacheStale(SpotifyAPI.getPlaylistUri(playlistSimple), 86400000)) {
                return playlist;
            }
            // Any difference in title (ignoring case), snapshot ID or track total marks the
            // playlist unloaded and copies the new values. Unchanged playlists are returned
            // without being rewritten.
            if (!playlist.getTitle().equalsIgnoreCase(playlistSimple.name) ||
                    !playlist.getSnapshotId().equalsIgnoreCase(playlistSimple.snapshot_id) ||
                    playlist.getTotalTracksCount() != playlistSimple.tracks.total) {
                playlist.setLoaded(false);
                playlist.setTitle(playlistSimple.name);
                playlist.setOwnerId(playlistSimple.owner.id);
                playlist.setTotalTracksCount(playlistSimple.tracks.total);
                playlist.setSnapshotId(playlistSimple.snapshot_id);
                cachePlaylist(playlist);
            }
            return playlist;
        }

        if (null == cache) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        // A new playlist records its parent's own type and ID, or UNKNOWN/-1 with no parent. The
        // integer ID returned here is the one the caller receives.
        final int playlistId = cache.addInfo(SpotifyAPI.getPlaylistUri(playlistSimple),
                IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS.getValue(),
                (null == parent) ? IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_UNKNOWN.getValue() : parent.getType().getValue(),
                (null == parent) ? -1 : parent.getID());

        playlist = new BrowserPlaylist(playlistId, playlistSimple.owner.id, playlistSimple.snapshot_id);

        playlist.setTitle(playlistSimple.name);

        playlist.setTotalTracksCount(playlistSimple.tracks.total);
        // Only the first image becomes the cover.
        if (null != playlistSimple.images && playlistSimple.images.size() > 0) {
            final BrowserCover cover = getOrCreateCover(playlistSimple.images.get(0));
            if (null != cover) {
                playlist.setCover(cover);
            }
        }

        if (null != parent) {
            playlist.setParent(parent);
        }

        playlist.setUrl(SpotifyAPI.getPlaylistUri(playlistSimple));
        playlist.setSnapshotId(playlistSimple.snapshot_id);

        cachePlaylist(playlist);

        return playlist;
    }

    @Nullable
    public BrowserPlaylist getPlaylist(@Size(min = 0) int playlistId) {
        return getItem(playlistId, BrowserPlaylist.class);
    }

    @WorkerThread
    public void savePlaylist(BrowserPlaylist playlist) {
        cachePlaylist(playlist);
    }

    @Nullable
    public int[] getPlaylistTracks(String id, @Size(min = 0) int offset, @Size(min = 0) int limit) throws MediaDBException {
        checkConnection();

        User user = this.user;
        if (null == user) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        Pager<PlaylistTrack> response;
        try {
            response = SpotifyAPI.getInstance().getPlaylistTracks(user.getID(), id, offset, limit);
        } catch (IOException ex) {
            SpotifyLogger.error(TAG, ex.getMessage());
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, String.format("Error requesting Spotify (%s)", ex.toString()));
        }

        List<PlaylistTrack> spotifyPlaylistTracks = response.items;
        final int[] playlistTrackIDs = new int[spotifyPlaylistTracks.size()];
        for (int i = 0; i < spotifyPlaylistTracks.size(); i++) {
            final BrowserTrack track = getOrCreateTrack(spotifyPlaylistTracks.get(i).track);

            if (null != track) {
                playlistTrackIDs[i] = track.getID();
            }
        }
        return playlistTrackIDs;
    }

    @Nullable
    public int[] searchTracks(String searchString, @Size(min = 0) int offset, @Size(min = 0) int limit) {
        final SearchResult searchResult = search(searchString, new String[]{"track"}, offset, limit);
        final List<Integer> foundTracksIDs = new LinkedList<>();

        if (null != searchResult.tracks && searchResult.tracks.items.size() > 0) {
            final List<Track> foundTracks = searchResult.tracks.items;

            for (Track track : foundTracks) {
                final BrowserTrack foundTrack = getOrCreateTrack(track);
                if (null != foundTrack) {
                    foundTracksIDs.add(foundTrack.getID());
                }
            }
        }

        return ArrayUtils.toIntArray(foundTracksIDs);
    }

    @WorkerThread
    @SneakyThrows
    private synchronized BrowserTrack createTrack(@NonNull TrackSimple track, BrowserAlbum album) {
        BrowserTrack result = findTrack(track.uri);
        if (null != result) {
            return result;
        }

        if (null == cache) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        int trackId = cache.addInfo(track.uri,
                IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS.getValue(),
                (null == album) ? IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_UNKNOWN.getValue() : IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS.getValue(),
                (null == album) ? -1 : album.getID());

        result = new BrowserTrack(trackId, track.uri, track.name);

        // Only the first listed artist is linked. The artist gets this track's ID and is
        // re-cached, so the artist's track list grows as tracks are created.
        if (null != track.artists && track.artists.size() > 0) {
            final BrowserArtist artist = getOrCreateArtist(track.artists.get(0));
            if (null != artist) {
                result.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST, artist.getTitle());
                result.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST, artist.getID());

                artist.addTrack(result.getID());
                cacheArtist(artist);
            }
        }

        if (null != album) {
            result.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM, album.getTitle());
            result.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM, album.getID());
            result.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_NUMBER, track.track_number);
        }

        result.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DURATION, track.duration_ms);

        saveTrack(result);

        return result;
    }

    @WorkerThread
    private synchronized BrowserTrack getOrCreateTrack(Track track) {
        if (null == track) {
            return null;
        }

        BrowserTrack result = findTrack(track.uri);
        if (null != result) {
            return result;
        }

        result = createTrack(track, null);

        if (null != track.album) {
            CategoryItem album = null;
            try {
                // A MediaDBException here is ignored, which leaves the track saved without album
                // properties instead of failing the whole call.
                album = createAlbum(
                        track.album,
                        result.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS, 0)
                );
            } catch (MediaDBException ignored) {
            }

            if (null != album) {
                result.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM, album.getTitle());
                result.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM, album.getID());
            }
        }

        saveTrack(result);

        return result;
    }

    @Nullable
    private BrowserTrack findTrack(@NonNull String url) {
        return findItem(url, BrowserTrack.class);
    }

    @SneakyThrows
    public void saveTrack(BrowserTrack track) {
        if (null == cache) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        cache.addItem(track.getURL(), track);
    }

    @Nullable
    @SneakyThrows
    public BrowserTrack getTrack(@Size(min = 0) int itemId) {
        try {
            if (null == cache) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
            }
            return cache.getItem(itemId, BrowserTrack.class);
        } catch (MediaDBException e) {
            e.printStackTrace();
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
        }
    }

    @Nullable
    @SneakyThrows
    public int[] searchAlbums(String searchString, @Size(min = 0) int offset, @Size(min = 0) int limit) {
        final SearchResult searchResult = search(searchString, new String[]{"album"}, offset, limit);
        User user = this.user;
        if (null == user) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }
        final List<Integer> foundAlbumsIDs = new LinkedList<>();

        if (null != searchResult.albums && searchResult.albums.items.size() > 0) {
            final List<Album> foundAlbums = searchResult.albums.items;

            List<String> albumIDs = new ArrayList<>();
            for (Album album : foundAlbums) {
                String albumId = SpotifyAPI.extractAlbumId(album.uri);

                // A URI with no extractable album ID is sent as the string "null", keeping one
                // request ID per search result.
                if (null == albumId) {
                    albumId = "null";
                }

                albumIDs.add(albumId);
            }

            try {
                if (!albumIDs.isEmpty()) {
                    Albums scubbedAlbums = SpotifyAPI.getInstance().getAlbums(user.getID(), albumIDs.toArray(new String[albumIDs.size()]));
                    // Null entries in the batch response are skipped. An IOException from the
                    // batch request is swallowed, returning whatever IDs were collected, possibly
                    // none.
                    for (int i = 0; i < scubbedAlbums.albums.size(); i++) {
                        final Album albumItem = scubbedAlbums.albums.get(i);
                        if (null != albumItem) {
                            final BrowserAlbum browserAlbum = getOrCreateAlbum(albumItem);
                            if (null != browserAlbum) {
                                foundAlbumsIDs.add(browserAlbum.getID());
                            }
                        }
                    }
                }
            } catch (IOException ignored) {
            }
        }

        return ArrayUtils.toIntArray(foundAlbumsIDs);
    }

    @WorkerThread
    public void saveAlbum(BrowserAlbum album) {
        cacheAlbum(album);
    }

    /**
     * Loads one album by URI without checkConnection. Returns null when the URI has no album ID,
     * the request fails, the response is empty, or caching throws.
     */
    BrowserAlbum loadAlbum(String uri) throws MediaDBException {
        User user = this.user;
        if (null == user) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        String albumId = SpotifyAPI.extractAlbumId(uri);
        if (null == albumId) {
            return null;
        }

        Albums albums;
        try {
            albums = SpotifyAPI.getInstance().getAlbums(user.getID(), new String[]{albumId});
        } catch (IOException ignored) {
            return null;
        }

        try {
            List<Album> foundAlbums = albums.albums;
            if (foundAlbums.size() > 0) {
                return getOrCreateAlbum(foundAlbums.get(0));
            }
        } catch (MediaDBException ignored) {
        }
        return null;
    }

    @WorkerThread
    private synchronized BrowserAlbum getOrCreateAlbum(Album album) throws MediaDBException {
        BrowserAlbum result = findAlbum(album.uri);
        if (null == result) {
            final BrowserArtist artist = (album.artists != null && album.artists.size() > 0) ? getOrCreateArtist(album.artists.get(0)) : null;
            result = createAlbum(album, artist);
        }

        if (null != result) {
            if (null != album.tracks) {
                result.setTracksCount(album.tracks.total);
            }

            if (null != album.release_date) {
                int year = SpotifyAPI.parseYear(album.release_date);
                // parseYear's result is stored only when it differs from -6.
                if (year != -6) {
                    result.setYear(year);
                }
            }

            cacheAlbum(result);
        }

        return result;
    }

    @Nullable
    private BrowserAlbum findAlbum(@NonNull String url) {
        return findItem(url, BrowserAlbum.class);
    }

    /**
     * The cached album with this URI, else the album loaded from the Web API.
     */
    @Nullable
    public BrowserAlbum findAlbumByUri(String uri) throws MediaDBException {
        // A cache hit makes no network call; a miss goes through loadAlbum, which throws
        // NOT_LOGGED without a session user.
        final BrowserAlbum album = findAlbum(uri);
        return album != null ? album : loadAlbum(uri);
    }

    @NonNull
    @WorkerThread
    private synchronized BrowserAlbum createAlbum(AlbumSimple album, CategoryItem artist) throws MediaDBException {
        BrowserAlbum result = findAlbum(album.uri);
        if (null != result) {
            return result;
        }

        if (null == cache) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        int albumID = cache.addInfo(album.uri,
                IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS.getValue(),
                IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_UNKNOWN.getValue(),
                -1);


        result = new BrowserAlbum(albumID, album.uri, album.name);
        if (null != artist) {
            result.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST, artist.getTitle());
            result.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST, artist.getID());
        }

        if (null != album.images && album.images.size() > 0) {
            final BrowserCover cover = getOrCreateCover(album.images.get(0));
            if (null != cover) {
                result.setCover(cover);
            }
        }

        cacheAlbum(result);

        return result;
    }

    /**
     * Albums are stored under their URL property; errors are printed, not thrown.
     */
    private void cacheAlbum(BrowserAlbum album) {
        try {
            if (null == cache) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
            }
            cache.addItem(album.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL), album);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads by integer ID via getItem.
     */
    public BrowserAlbum getAlbum(@Size(min = 0) int albumId) {
        return getItem(albumId, BrowserAlbum.class);
    }

    @Nullable
    public int[] getAlbumTracks(String id, BrowserAlbum album, @Size(min = 0) int offset, @Size(min = 0) int limit) throws MediaDBException {
        checkConnection();

        User user = this.user;
        if (null == user) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        Pager<TrackSimple> albumTracks;
        try {
            albumTracks = SpotifyAPI.getInstance().getAlbumTracks(user.getID(), id, offset, limit);
        } catch (IOException ex) {
            SpotifyLogger.error(TAG, ex.getMessage());
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, String.format("Error requesting Spotify (%s)", ex.toString()));
        }

        List<TrackSimple> spotifyAlbumTracks = albumTracks.items;
        final int[] trackIDs = new int[spotifyAlbumTracks.size()];

        for (int i = 0; i < spotifyAlbumTracks.size(); i++) {
            // No null check is made on the result here, since createTrack either returns a track
            // or throws.
            trackIDs[i] = createTrack(spotifyAlbumTracks.get(i), album).getID();
        }

        return trackIDs;
    }

    @Nullable
    public int[] searchPlaylists(String searchString, @Size(min = 0) int offset, @Size(min = 0) int limit) {
        final SearchResult searchResult = search(searchString, new String[]{"playlist"}, offset, limit);
        final List<Integer> foundPlaylistsIDs = new LinkedList<>();

        if (null != searchResult.playlists && searchResult.playlists.items.size() > 0) {
            final List<PlaylistSimple> foundPlaylists = searchResult.playlists.items;

            for (PlaylistSimple playlist : foundPlaylists) {
                final BrowserPlaylist foundPlaylist = getOrCreatePlaylist(playlist, null);
                if (null != foundPlaylist) {
                    foundPlaylistsIDs.add(foundPlaylist.getID());
                }
            }
        }

        return ArrayUtils.toIntArray(foundPlaylistsIDs);
    }

    @SneakyThrows
    private SearchResult search(String searchString, String[] types, @Size(min = 0) int offset, @Size(min = 0) int limit) {
        checkConnection();

        User user = this.user;
        if (null == user) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        SearchResult searchResult;

        try {
            searchResult = SpotifyAPI.getInstance().search(user.getID(), searchString, types, offset, limit);
        } catch (IOException ex) {
            SpotifyLogger.error(TAG, ex.getMessage());
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, String.format("Error requesting Spotify (%s)", ex.toString()));
        }

        return searchResult;
    }

    @WorkerThread
    @SneakyThrows
    private synchronized BrowserArtist getOrCreateArtist(@NonNull ArtistSimple artist) {
        // The artist key is the URI when present, else the name. Artists without a URI are
        // therefore merged by name.
        String title = TextUtils.isEmpty(artist.uri) ? artist.name : artist.uri;
        BrowserArtist result = findArtist(title);
        if (null != result) {
            return result;
        }

        if (null == cache) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        int artistId = cache.addInfo(title, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS.getValue(), IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_UNKNOWN.getValue(), -1);
        // With no URI, the artist's URL is stored as an empty string, while its info record still
        // uses the name as key.
        result = new BrowserArtist(artistId, TextUtils.isEmpty(artist.uri) ? "" : artist.uri, artist.name);

        cacheArtist(result);

        return result;
    }

    public BrowserArtist getArtist(@Size(min = 0) int artistId) {
        // Reads by integer ID via getItem.
        return getItem(artistId, BrowserArtist.class);
    }

    @Nullable
    private BrowserArtist findArtist(@NonNull String url) {
        return findItem(url, BrowserArtist.class);
    }

    @Nullable
    public int[] searchArtists(String searchString, @Size(min = 0) int offset, @Size(min = 0) int limit) {
        final SearchResult searchResult = search(searchString, new String[]{"artist"}, offset, limit);
        final List<Integer> foundArtistsIDs = new LinkedList<>();

        if (null != searchResult.artists && searchResult.artists.items.size() > 0) {
            final List<ArtistSimple> foundArtists = searchResult.artists.items;

            for (ArtistSimple artist : foundArtists) {
                final BrowserArtist foundArtist = getOrCreateArtist(artist);

                if (null != foundArtist) {
                    foundArtistsIDs.add(foundArtist.getID());
                }
            }
        }

        return ArrayUtils.toIntArray(foundArtistsIDs);
    }

    /**
     * Artists are stored under their URL property; errors are printed, not thrown.
     */
    private void cacheArtist(BrowserArtist artist) {
        try {
            if (null == cache) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
            }
            cache.addItem(artist.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL), artist);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    public int[] getArtistAlbums(String artistId, BrowserArtist artist, @Size(min = 0) int offset, @Size(min = 0) int limit) throws MediaDBException {
        checkConnection();

        User user = this.user;
        List<Integer> browserAlbums = new ArrayList<>();
        if (null == user) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }

        Pager<AlbumSimple> artistAlbums;
        try {
            artistAlbums = SpotifyAPI.getInstance().getArtistAlbums(user.getID(), artistId, user.getCountry(), offset, limit);
        } catch (IOException ex) {
            SpotifyLogger.error(TAG, ex.getMessage());
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, String.format("Error requesting Spotify (%s)", ex.toString()));
        }

        List<String> albumIDs = new ArrayList<>();
        if (artistAlbums.items != null) {
            for (AlbumSimple albumSimple : artistAlbums.items) {
                String albumId = SpotifyAPI.extractAlbumId(albumSimple.uri);
                if (null == albumId) {
                    albumId = "null";
                }
                albumIDs.add(albumId);
            }
        }

        try {
            if (!albumIDs.isEmpty()) {
                Albums scubbedAlbums = SpotifyAPI.getInstance().getAlbums(user.getID(), albumIDs.toArray(new String[albumIDs.size()]));
                for (int i = 0; i < scubbedAlbums.albums.size(); i++) {
                    final Album album = scubbedAlbums.albums.get(i);
                    if (null != album) {
                        final BrowserAlbum browserAlbum = getOrCreateAlbum(album);
                        if (null != browserAlbum) {
                            browserAlbums.add(browserAlbum.getID());
                        }
                    }
                }
            }
        } catch (IOException ignored) {
        }

        return ArrayUtils.toIntArray(browserAlbums);
    }

    @WorkerThread
    public void saveArtist(BrowserArtist artist) {
        cacheArtist(artist);
    }

    /**
     * All four isBrowser* tests apply the same threshold. They tell cache-issued IDs from other
     * IDs but cannot tell albums, artists, playlists and tracks apart.
     */
    public static boolean isBrowserAlbum(int id) {
        return id >= ICache.CACHE_ITEM_START_ID;
    }

    public static boolean isBrowserArtist(int id) {
        return id >= ICache.CACHE_ITEM_START_ID;
    }

    public static boolean isBrowserPlaylist(int id) {
        return id >= ICache.CACHE_ITEM_START_ID;
    }

    public static boolean isBrowserTrack(int id) {
        return id >= ICache.CACHE_ITEM_START_ID;
    }

    /**
     * Returns null when there is no cache or the lookup throws, so callers cannot tell "absent"
     * from "failed".
     */
    private <T> T findItem(String id, Class<T> clazz) {
        try {
            if (null == cache) {
                return null;
            }
            return cache.getItem(id, clazz);
        } catch (Exception ignored) {

        }
        return null;
    }

    @SneakyThrows
    private <T> T getItem(int id, Class<T> clazz) {
        if (null == cache) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
        }
        return cache.getItem(id, clazz);
    }

    /**
     * Age in milliseconds, matching the millisecond limits passed to isCacheStale.
     */
    private static long elapsedSince(long timestamp) {
        return System.currentTimeMillis() - timestamp;
    }
}
