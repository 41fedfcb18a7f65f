/*
 * Turns Spotify Web API responses into albums, artists, tracks, playlists, covers, genre folders
 * and stations, each addressed by an integer id. Each public load or search method first runs
 * checkConnection, then fetches data through SpotifyAPI. It passes every returned item to an
 * obtain method and returns the resulting ids. The obtain methods look the object up in the shared
 * MemoryObjectCache by its Spotify URI, URL, category id or genre id, and only when it is absent
 * do they build it with the next id from that type's counter and store it. init must supply a user
 * before loads succeed, close clears the user and the cache, and deinit also drops the singleton.
 */
package com.telvitor.plugin.spotify.impl;

import android.support.annotation.NonNull;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.MediaDBException.TYPE;
import com.telvitor.plugin.IPlugin.NotInitializedException;
import com.telvitor.plugin.spotify.Plugin;
import com.telvitor.plugin.spotify.api.SpotifyAPI;
import com.telvitor.plugin.spotify.api.model.Album;
import com.telvitor.plugin.spotify.api.model.AlbumSimple;
import com.telvitor.plugin.spotify.api.model.AlbumTracks;
import com.telvitor.plugin.spotify.api.model.Albums;
import com.telvitor.plugin.spotify.api.model.ArtistAlbums;
import com.telvitor.plugin.spotify.api.model.ArtistSimple;
import com.telvitor.plugin.spotify.api.model.Categories;
import com.telvitor.plugin.spotify.api.model.Category;
import com.telvitor.plugin.spotify.api.model.CategoryPlaylists;
import com.telvitor.plugin.spotify.api.model.Image;
import com.telvitor.plugin.spotify.api.model.NewReleases;
import com.telvitor.plugin.spotify.api.model.PlaylistSimple;
import com.telvitor.plugin.spotify.api.model.PlaylistTrack;
import com.telvitor.plugin.spotify.api.model.PlaylistTracks;
import com.telvitor.plugin.spotify.api.model.Recommendations;
import com.telvitor.plugin.spotify.api.model.RecommendationsGenres;
import com.telvitor.plugin.spotify.api.model.SearchResult;
import com.telvitor.plugin.spotify.api.model.Track;
import com.telvitor.plugin.spotify.api.model.TrackSimple;
import com.telvitor.plugin.spotify.api.model.Tracks;
import com.telvitor.plugin.spotify.impl.browser.BrowserAlbum;
import com.telvitor.plugin.spotify.impl.browser.BrowserArtist;
import com.telvitor.plugin.spotify.impl.browser.BrowserCover;
import com.telvitor.plugin.spotify.impl.browser.BrowserGenresAndMoodsFolder;
import com.telvitor.plugin.spotify.impl.browser.BrowserPlaylist;
import com.telvitor.plugin.spotify.impl.browser.BrowserStation;
import com.telvitor.plugin.spotify.impl.browser.BrowserTrack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Lazily created singleton. The obtain and createRoot methods are synchronized on the instance, so
 * each lookup, counter increment and store for one object runs without another such call
 * interleaving.
 */
public final class SpotifyBrowser {

    private static final String TAG = SpotifyBrowser.class.getSimpleName();

    private static final int SEARCH_RESULT_ALBUMS_ID = 0;
    private static final int SEARCH_RESULT_ARTISTS_ID = 1;
    private static final int SEARCH_RESULT_PLAYLISTS_ID = 2;
    private static final int SEARCH_RESULT_TRACKS_ID = 3;
    /**
     * Counter-issued ids start at 5000, while the root station and the root folder use id 0, so a
     * root can never share an id with an object numbered by a counter unless that counter wraps.
     */
    private static final int STATIONS_START_ID = 5000;
    private static final String STATIONS_ROOT_STATION_KEY = "root_station";
    private static final String STATIONS_ROOT_STATION_NAME = "Root Station";
    private static final int STATIONS_ROOT_STATION_ID = 0;
    private static final int GENRES_AND_MOODS_ROOT_FOLDER_ID = 0;
    private static final String GENRES_AND_MOODS_ROOT_FOLDER_KEY = "root_genres_and_moods";
    private static final String GENRES_AND_MOODS_ROOT_FOLDER_NAME = "Root Genres And Moods";
    /**
     * The isBrowser checks rely on these starts: any id of 5000 or more counts as one issued here,
     * so 4999 is rejected and 5000 accepted.
     */
    private static final int PLAYLISTS_START_ID = 5000;
    private static final int TRACKS_START_ID = 5000;
    private static final int FOLDERS_START_ID = 5000;
    private static final int ALBUMS_START_ID = 5000;
    private static final int ARTISTS_START_ID = 5000;
    private static final int COVERS_START_ID = 5000;

    /**
     * Kept until deinit. getInstance then builds a new instance, with counters back at their
     * starts and a new cache.
     */
    private static SpotifyBrowser instance = null;

    /**
     * One store for every object type. Each object is put with an int id and a string key, and
     * read back by class with either one.
     */
    private final MemoryObjectCache mCache = new MemoryObjectCache();

    /**
     * Set by init, replaced by updateUser and cleared by close. checkConnection refuses to
     * continue while it is null.
     */
    private User mUser = null;
    /**
     * Per-type next id. A creation takes the current value and then increments it, so the first
     * playlist gets 5000 and the second 5001. Counters are never reset by close.
     */
    private int mPlaylistsId = PLAYLISTS_START_ID;
    private int mTracksId = TRACKS_START_ID;
    private int mFoldersId = FOLDERS_START_ID;
    private int mAlbumsId = ALBUMS_START_ID;
    private int mArtistsId = ARTISTS_START_ID;
    private int mCoversId = COVERS_START_ID;
    private int mStationsId = STATIONS_START_ID;

    private SpotifyBrowser() {
        // Adds a random whole number of thousands, from 0 to 9, to the start. For example,
        // Math.random() returning 0.37 gives (int) 3.7 = 3, so covers start at 8000. Starts
        // therefore range from 5000 to 14000.
        mCoversId = COVERS_START_ID + (int) (Math.random() * 10) * 1000;
    }

    /**
     * The order of checks decides the error reported: no logged-in plugin user gives NOT_LOGGED,
     * then no network gives INTERNET_NOT_CONNECTED, then a missing init gives NOT_INITIALIZED.
     */
    private void checkConnection() throws MediaDBException {
        try {
            if (Plugin.getInstance().getCurrentUser() == null)
                throw new MediaDBException(TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
            if (!Plugin.getInstance().isInternetAvailable())
                throw new MediaDBException(TYPE.MEDIADB_EXCEPTION_INTERNET_NOT_CONNECTED);
        } catch (NotInitializedException e) {
            // A plugin that is not set up yet is reported with the same NOT_INITIALIZED type as a
            // missing init call.
            throw new MediaDBException(TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        // The plugin can have a current user before init has handed one to this class, so both
        // checks are needed.
        if (mUser == null)
            throw new MediaDBException(TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
    }

    /**
     * Returns the single root folder with id 0, creating and caching it on first use so later
     * loads append to the same object.
     */
    private synchronized BrowserGenresAndMoodsFolder createRootGenresAndMoodsFolder() {
        BrowserGenresAndMoodsFolder folder = null;

        // The id lookup throws INVALID_ID when nothing is cached, and that is the expected
        // first-call path, so the exception is swallowed and folder stays null.
        try {
            folder = getGenresAndMoodsFolderById(GENRES_AND_MOODS_ROOT_FOLDER_ID);
        } catch (MediaDBException e) {
            // ignore
        }

        if (folder == null) {
            folder = new BrowserGenresAndMoodsFolder(GENRES_AND_MOODS_ROOT_FOLDER_ID, GENRES_AND_MOODS_ROOT_FOLDER_KEY, GENRES_AND_MOODS_ROOT_FOLDER_NAME);
            storeGenresAndMoodsFolder(folder);
        }

        return folder;
    }

    /**
     * Same get-or-create pattern as the root folder, for the root station with id 0.
     */
    private synchronized BrowserStation createRootStation() {
        BrowserStation station = null;

        try {
            station = getStationById(STATIONS_ROOT_STATION_ID);
        } catch (MediaDBException e) {
            // ignore
        }

        if (station == null) {
            station = new BrowserStation(STATIONS_ROOT_STATION_ID, STATIONS_ROOT_STATION_KEY, STATIONS_ROOT_STATION_NAME);
            storeStation(station);
        }

        return station;
    }

    /**
     * Closes the current instance before dropping it, so its cache is released and its user
     * cleared even if another reference to it still exists.
     */
    public static synchronized void deinit() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    /**
     * Key lookups. Each key must match the one the corresponding store method passes to
     * mCache.put, or an existing object is not found and a duplicate with a new id is made.
     */
    private BrowserAlbum getAlbumBySpotifyURI(String uri) {
        return mCache.getByKey(BrowserAlbum.class, uri);
    }

    private BrowserArtist getArtistBySpotifyURI(String uri) {
        return mCache.getByKey(BrowserArtist.class, uri);
    }

    private BrowserCover getCoverBySpotifyURL(String url) {
        return mCache.getByKey(BrowserCover.class, url);
    }

    private BrowserGenresAndMoodsFolder getGenresAndMoodsFolderBySpotifyCategoryID(String id) {
        return mCache.getByKey(BrowserGenresAndMoodsFolder.class, id);
    }

    /**
     * Synchronized so two threads on first use cannot each build their own instance.
     */
    public static synchronized SpotifyBrowser getInstance() {
        if (instance == null) {
            instance = new SpotifyBrowser();
        }

        return instance;
    }

    private BrowserPlaylist getPlaylistByURI(String uri) {
        return mCache.getByKey(BrowserPlaylist.class, uri);
    }

    private BrowserStation getStationBySpotifyGenreID(String genreId) {
        return mCache.getByKey(BrowserStation.class, genreId);
    }

    private BrowserTrack getTrackBySpotifyURI(String uri) {
        return mCache.getByKey(BrowserTrack.class, uri);
    }

    /**
     * Pure range test on the id, as are the three checks below; it does not consult the cache.
     */
    public static boolean isBrowserAlbum(int albumId) {
        return albumId >= ALBUMS_START_ID;
    }

    public static boolean isBrowserArtist(int artistId) {
        return artistId >= ARTISTS_START_ID;
    }

    public static boolean isBrowserPlaylist(int playlistId) {
        return playlistId >= PLAYLISTS_START_ID;
    }

    public static boolean isBrowserTrack(int trackId) {
        return trackId >= TRACKS_START_ID;
    }

    /**
     * Builds from a full album, then refreshes data only the full form carries. The URI lookup is
     * repeated inside the two-argument overload, which keeps this path consistent with it.
     */
    private synchronized BrowserAlbum obtainAlbum(Album album) throws MediaDBException {
        BrowserAlbum browserAlbum = getAlbumBySpotifyURI(album.uri);

        if (browserAlbum == null) {
            BrowserArtist defaultArtist = null;

            // The first listed artist, if any, becomes the album's default artist. Albums with no
            // artists get none.
            if (album.artists != null && album.artists.size() > 0) {
                defaultArtist = obtainArtist(album.artists.get(0));
            }

            browserAlbum = obtainAlbum(album, defaultArtist);
        }

        // Runs for cached albums as well, so each fresh response overwrites the track count and
        // year.
        if (browserAlbum != null) {
            if (album.tracks != null)
                browserAlbum.setTracksCount(album.tracks.total);

            // The parsed year is stored only when the parser result is not -6; otherwise the year
            // already held is left unchanged.
            if (album.release_date != null) {
                int year = SpotifyAPI.parseYearFromDate(album.release_date);
                if (year != -6) {
                    browserAlbum.setYear(year);
                }
            }
        }

        return browserAlbum;
    }

    /**
     * Creates only when the URI is not cached. A cached album keeps its original artist and cover
     * even if this call passes different ones.
     */
    private synchronized BrowserAlbum obtainAlbum(AlbumSimple album, CategoryItem defaultArtist) throws MediaDBException {
        BrowserAlbum browserAlbum = getAlbumBySpotifyURI(album.uri);

        if (browserAlbum == null) {
            browserAlbum = new BrowserAlbum(mAlbumsId++, album.uri, album.name);

            if (defaultArtist != null) {
                // The artist is recorded twice under the same property: its title as a string and
                // its id as a long.
                browserAlbum.setProperty(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST, defaultArtist.getTitle());
                browserAlbum.setPropertyLong(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST, defaultArtist.getID());
            }

            // Only the first image is used as the cover, going through obtainCover so a URL shared
            // by several albums maps to one cover object.
            if (album.images != null && album.images.size() > 0) {
                BrowserCover browserCover = obtainCover(album.images.get(0));
                if (browserCover != null) {
                    browserAlbum.setCover(browserCover);
                }
            }

            // Storing after the properties are set ensures the cached object is complete when
            // another caller finds it by URI.
            storeAlbum(browserAlbum);
        }

        return browserAlbum;
    }

    /**
     * Get-or-create by artist URI. A new artist starts with only its id, URI and name.
     */
    private synchronized BrowserArtist obtainArtist(ArtistSimple artist) {
        BrowserArtist browserArtist = getArtistBySpotifyURI(artist.uri);

        if (browserArtist == null) {
            browserArtist = new BrowserArtist(mArtistsId++, artist.uri, artist.name);
            storeArtist(browserArtist);
        }

        return browserArtist;
    }

    /**
     * Covers are deduplicated by image URL, not by owner, so the same picture used by an album and
     * a playlist shares one cover id.
     */
    private synchronized BrowserCover obtainCover(Image image) {
        BrowserCover browserCover = getCoverBySpotifyURL(image.url);

        if (browserCover == null) {
            browserCover = new BrowserCover(mCoversId++, image.url);
            storeCover(browserCover);
        }

        return browserCover;
    }

    /**
     * Folders are keyed by Spotify category id. The first image in the category icons becomes the
     * cover.
     */
    private synchronized BrowserGenresAndMoodsFolder obtainGenresAndMoodsFolder(Category category, BrowserGenresAndMoodsFolder parent) {
        BrowserGenresAndMoodsFolder folder = getGenresAndMoodsFolderBySpotifyCategoryID(category.id);

        if (folder == null) {
            folder = new BrowserGenresAndMoodsFolder(mFoldersId++, category.id, category.name);

            if (category.icons != null && category.icons.size() > 0) {
                BrowserCover browserCover = obtainCover(category.icons.get(0));
                if (browserCover != null) {
                    folder.setCover(browserCover);
                }
            }

            if (parent != null) {
                folder.setParent(parent);
            }

            storeGenresAndMoodsFolder(folder);
        }

        return folder;
    }

    /**
     * New playlists are fully built and stored. A cached playlist is only re-parented, so its
     * title, track count and cover keep their first values.
     */
    private synchronized BrowserPlaylist obtainPlaylist(PlaylistSimple playlist, CategoryItem parent) {
        BrowserPlaylist browserPlaylist = getPlaylistByURI(playlist.uri);

        if (browserPlaylist == null) {
            // The constructor receives the owner id and snapshot id, and the URI is set separately
            // before storing.
            browserPlaylist = new BrowserPlaylist(mPlaylistsId++, playlist.owner.id, playlist.snapshot_id);

            // A failing title update is ignored, so the playlist is still cached and returned.
            try {
                browserPlaylist.setTitle(playlist.name);
            } catch (MediaDBException e) {
            }

            // Reads playlist.tracks.total directly, so the response must include a tracks object.
            browserPlaylist.setTotalTracksCount(playlist.tracks.total);

            if (playlist.images != null && playlist.images.size() > 0) {
                BrowserCover browserCover = obtainCover(playlist.images.get(0));
                if (browserCover != null) {
                    browserPlaylist.setCover(browserCover);
                }
            }

            if (parent != null) {
                browserPlaylist.setParent(parent);
            }

            // Must precede storePlaylist, because the cache key comes from getUrl and
            // getPlaylistByURI looks it up with this same URI.
            browserPlaylist.setUrl(playlist.uri);
            browserPlaylist.setSnapshotId(playlist.snapshot_id);

            storePlaylist(browserPlaylist);
        } else {
            if (parent != null)
                browserPlaylist.setParent(parent);
        }

        return browserPlaylist;
    }

    /**
     * Stations are keyed by the genre string returned from the recommendations genre list.
     */
    private synchronized BrowserStation obtainStation(String genreId, BrowserStation parent) {
        BrowserStation browserStation = getStationBySpotifyGenreID(genreId);

        if (browserStation == null) {
            // Capitalises the first character and lowercases the rest, so "hip-hop" becomes
            // "Hip-hop" and "ROCK" becomes "Rock".
            String stationTitle = genreId.substring(0, 1).toUpperCase() + genreId.substring(1).toLowerCase();
            browserStation = new BrowserStation(mStationsId++, genreId, stationTitle);

            if (parent != null) {
                browserStation.setParent(parent);
            }

            storeStation(browserStation);
        }

        return browserStation;
    }

    /**
     * Path for full track objects from playlists, stations and search. The track itself is built
     * by the simple overload, and the album is then attached from track.album.
     */
    private synchronized BrowserTrack obtainTrack(Track track) throws MediaDBException {
        BrowserTrack browserTrack = getTrackBySpotifyURI(track.uri);

        if (browserTrack == null) {
            // Overload resolution sends this call to the TrackSimple version with no album. That
            // version already stores the track, so a track number is never set on this path.
            browserTrack = obtainTrack(track, null);

            BrowserAlbum defaultAlbum = null;

            if (track.album != null) {
                try {
                    // The album's default artist is the track's first artist category item, which
                    // the simple overload has just linked. Failures are swallowed, leaving the
                    // track without an album.
                    defaultAlbum = obtainAlbum(track.album, browserTrack.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS, 0));
                } catch (MediaDBException e) {
                }
            }

            if (defaultAlbum != null) {
                browserTrack.setProperty(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM, defaultAlbum.getTitle());
                browserTrack.setPropertyLong(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM, defaultAlbum.getID());
            }

            // Stores again so the cached entry carries the album properties set just above.
            storeTrack(browserTrack);
        }

        return browserTrack;
    }

    /**
     * The album, when given, supplies the album properties and the track number. The first artist
     * supplies the artist properties and records this track in that artist's track list.
     */
    private synchronized BrowserTrack obtainTrack(TrackSimple track, BrowserAlbum defaultAlbum) throws MediaDBException {
        BrowserTrack browserTrack = getTrackBySpotifyURI(track.uri);

        if (browserTrack == null) {
            browserTrack = new BrowserTrack(mTracksId++, track.uri, track.name);

            if (track.artists != null && track.artists.size() > 0) {
                BrowserArtist defaultArtist = obtainArtist(track.artists.get(0));

                if (defaultArtist != null) {
                    browserTrack.setProperty(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST, defaultArtist.getTitle());
                    browserTrack.setPropertyLong(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST, defaultArtist.getID());

                    // Runs only when the track is first created, so a track reached again through
                    // another list is not added to the artist twice.
                    defaultArtist.addTrack(browserTrack.getID());
                }
            }

            // The track number is only meaningful within a known album, so it is set only on this
            // branch.
            if (defaultAlbum != null) {
                browserTrack.setProperty(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM, defaultAlbum.getTitle());
                browserTrack.setPropertyLong(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM, defaultAlbum.getID());
                browserTrack.setPropertyLong(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_NUMBER, track.track_number);
            }

            // Duration is always recorded, in milliseconds as delivered by the API.
            browserTrack.setPropertyLong(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DURATION, track.duration_ms);

            storeTrack(browserTrack);
        }

        return browserTrack;
    }

    /**
     * Always throws, so code after a catch that calls this runs only when the request succeeded.
     */
    private void processSpotifyApiException(@NonNull IOException e, String error) throws MediaDBException {
        e.printStackTrace();
        throw new MediaDBException(TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, error);
    }

    /**
     * Checks the connection, then runs one search limited to the given types. The caller reads
     * only the matching section of the result.
     */
    private SearchResult searchAPI(String query, String[] types, int offset, int limit) throws MediaDBException {
        checkConnection();

        SearchResult result = null;

        try {
            result = SpotifyAPI.getInstance().search(mUser.getID(), query, types, offset, limit);
        } catch (IOException e) {
            processSpotifyApiException(e, "Unable to search for " + query + ": " + e);
        }

        return result;
    }

    /**
     * Albums and artists are keyed by their URL property, which the URI lookups query with the
     * Spotify URI.
     */
    private void storeAlbum(BrowserAlbum album) {
        mCache.put(album.getID(), album.getProperty(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL), album);
    }

    private void storeArtist(BrowserArtist artist) {
        mCache.put(artist.getID(), artist.getProperty(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL), artist);
    }

    /**
     * Keyed by image URL, matching getCoverBySpotifyURL.
     */
    private void storeCover(BrowserCover browserCover) {
        mCache.put(browserCover.getID(), browserCover.getUrl(), browserCover);
    }

    /**
     * Folders are keyed by category id and stations by genre id, matching their lookups.
     */
    private void storeGenresAndMoodsFolder(BrowserGenresAndMoodsFolder folder) {
        mCache.put(folder.getID(), folder.getCategoryId(), folder);
    }

    private void storePlaylist(BrowserPlaylist playlist) {
        mCache.put(playlist.getID(), playlist.getUrl(), playlist);
    }

    private void storeStation(BrowserStation station) {
        mCache.put(station.getID(), station.getGenreId(), station);
    }

    private void storeTrack(BrowserTrack track) {
        mCache.put(track.getID(), track.getURL(), track);
    }

    /**
     * Holding the lock keeps close from running in the middle of a synchronized obtain call. After
     * this, checkConnection fails with NOT_INITIALIZED until init runs again.
     */
    public void close() {
        synchronized (this) {
            mUser = null;

            mCache.close();
        }
    }

    /**
     * Each id getter turns a cache miss into INVALID_ID rather than returning null.
     * createRootGenresAndMoodsFolder and createRootStation rely on that to detect a missing root.
     */
    public BrowserAlbum getAlbumById(int id) throws MediaDBException {
        BrowserAlbum album = mCache.getByID(BrowserAlbum.class, id);

        if (album == null) {
            throw new MediaDBException(TYPE.MEDIADB_EXCEPTION_INVALID_ID);
        }

        return album;
    }

    public BrowserArtist getArtistById(int id) throws MediaDBException {
        BrowserArtist artist = mCache.getByID(BrowserArtist.class, id);

        if (artist == null) {
            throw new MediaDBException(TYPE.MEDIADB_EXCEPTION_INVALID_ID);
        }

        return artist;
    }

    public BrowserCover getCoverByID(int id) throws MediaDBException {
        BrowserCover cover = mCache.getByID(BrowserCover.class, id);

        if (cover == null) {
            throw new MediaDBException(TYPE.MEDIADB_EXCEPTION_INVALID_ID);
        }

        return cover;
    }

    public BrowserGenresAndMoodsFolder getGenresAndMoodsFolderById(int id) throws MediaDBException {
        BrowserGenresAndMoodsFolder folder = mCache.getByID(BrowserGenresAndMoodsFolder.class, id);

        if (folder == null) {
            throw new MediaDBException(TYPE.MEDIADB_EXCEPTION_INVALID_ID);
        }

        return folder;
    }

    public BrowserPlaylist getPlaylistById(int id) throws MediaDBException {
        BrowserPlaylist playlist = mCache.getByID(BrowserPlaylist.class, id);

        if (playlist == null) {
            throw new MediaDBException(TYPE.MEDIADB_EXCEPTION_INVALID_ID);
        }

        return playlist;
    }

    public BrowserStation getStationById(int id) throws MediaDBException {
        BrowserStation station = mCache.getByID(BrowserStation.class, id);

        if (station == null) {
            throw new MediaDBException(TYPE.MEDIADB_EXCEPTION_INVALID_ID);
        }

        return station;
    }

    public BrowserTrack getTrackById(int id) throws MediaDBException {
        BrowserTrack track = mCache.getByID(BrowserTrack.class, id);

        if (track == null) {
            throw new MediaDBException(TYPE.MEDIADB_EXCEPTION_INVALID_ID);
        }

        return track;
    }

    /**
     * Must be called before any load or search, since checkConnection rejects a null user.
     */
    void init(User user) {
        synchronized (this) {
            mUser = user;
        }
    }

    /**
     * Fetches one album by URI without checkConnection. It returns null for an unparsable URI, a
     * network failure or a failed build, instead of throwing.
     */
    BrowserAlbum loadAlbum(String spotifyAlbumURI) {
        // Reads the field once so the request uses one user snapshot for the whole call.
        User user = mUser;
        BrowserAlbum themiumAlbum = null;
        String spotifyId = SpotifyAPI.getAlbumIDFromURI(spotifyAlbumURI);
        if (spotifyId == null) return null;
        String[] spotifyIds = new String[]{spotifyId};
        Albums spotifyAlbums = null;

        try {
            spotifyAlbums = SpotifyAPI.getInstance().getAlbums(user.getID(), spotifyIds);
        } catch (IOException e) {
            return themiumAlbum;
        }

        try {
            List<Album> themiumAlbums = spotifyAlbums.albums;

            // Only the first album in the response is used, matching the single id requested.
            if (0 < themiumAlbums.size()) {
                themiumAlbum = obtainAlbum(themiumAlbums.get(0));
            }
        } catch (MediaDBException e) {}

        return themiumAlbum;
    }

    /**
     * Returns ids in the same order as the page of album tracks. The given album supplies each new
     * track's album properties and track number.
     */
    public int[] loadAlbumTracks(String albumId, BrowserAlbum album, int offset, int limit) throws MediaDBException {
        checkConnection();

        User user = mUser;
        AlbumTracks tracks = null;
        int[] result = null;

        try {
            tracks = SpotifyAPI.getInstance().getAlbumTracks(user.getID(), albumId, offset, limit);
        } catch (IOException e) {
            processSpotifyApiException(e, String.format("Error requesting Spotify (%s)", e.toString()));
        }

        // A network failure has already thrown above, so tracks is set here to whatever the API
        // returned.
        final List<TrackSimple> spotifyTracks = tracks.items;
        result = new int[spotifyTracks.size()];

        for (int iTrack = 0; iTrack < spotifyTracks.size(); iTrack++) {
            TrackSimple spotifyTrack = spotifyTracks.get(iTrack);
            BrowserTrack track = obtainTrack(spotifyTrack, album);

            if (track != null) {
                result[iTrack] = track.getID();
            }
        }

        return result;
    }

    /**
     * Two requests: a page of the artist's simple albums, then a batch request for their full
     * forms. obtainAlbum can then read the release date and track totals.
     */
    public int[] loadArtistAlbums(String artistId, BrowserArtist artist, int offset, int limit) throws MediaDBException {
        checkConnection();

        User user = mUser;
        List<Integer> albumsList = new ArrayList<>();
        ArtistAlbums artistAlbums = null;

        try {
            // The user's country is passed along with the paging values.
            artistAlbums = SpotifyAPI.getInstance().getArtistAlbums(user.getID(), artistId, user.getCountry(), offset, limit);
        } catch (IOException e) {
            processSpotifyApiException(e, String.format("Error requesting Spotify (%s)", e.toString()));
        }

        List<String> ids = new ArrayList<>();
        if (artistAlbums != null && artistAlbums.items != null) {
            for (AlbumSimple album : artistAlbums.items) {
                String spotifyId = SpotifyAPI.getAlbumIDFromURI(album.uri);
                // An unparsable URI still adds an entry, so ids has exactly one element per listed
                // album.
                if (spotifyId == null)
                    spotifyId = "null";
                ids.add(spotifyId);
            }
        }

        // A failure in the second request is swallowed, and the method returns whatever ids it
        // collected, possibly none.
        try {
            if (!ids.isEmpty()) {
                Albums albums = SpotifyAPI.getInstance().getAlbums(mUser.getID(), ids.toArray(new String[ids.size()]));

                for (int i = 0; i < albums.albums.size(); ++i) {
                    Album album = albums.albums.get(i);

                    if (album != null) {
                        BrowserAlbum browserAlbum = obtainAlbum(album);

                        if (browserAlbum != null) {
                            albumsList.add(browserAlbum.getID());
                        }
                    }
                }
            }
        } catch (IOException e) {
        }

        return Utils.toIntArray(albumsList);
    }

    /**
     * Each playlist in the category page is created or re-parented under categoryItem, and result
     * keeps the page order.
     */
    public int[] loadCategoryPlaylists(String categoryID, CategoryItem categoryItem, int offset, int limit) throws MediaDBException {
        checkConnection();

        User user = mUser;
        CategoryPlaylists playlists = null;

        try {
            playlists = SpotifyAPI.getInstance().getCategoryPlaylists(user.getID(), categoryID, offset, limit);
        } catch (IOException e) {
            processSpotifyApiException(e, String.format("Error requesting Spotify (%s)", e.toString()));
        }

        // A null response is reported as NOT_FOUND. A network failure has already thrown
        // NETWORK_ERROR.
        if (playlists == null)
            throw new MediaDBException(TYPE.MEDIADB_EXCEPTION_NOT_FOUND);

        final List<PlaylistSimple> items = playlists.playlists.items;
        final int[] result = new int[items.size()];
        for (int i = 0; i < items.size(); i++) {
            PlaylistSimple item = items.get(i);
            BrowserPlaylist playlist = obtainPlaylist(item, categoryItem);

            if (playlist != null) {
                result[i] = playlist.getID();
            }
        }

        return result;
    }

    /**
     * Builds one folder per category under the root folder and appends the page's ids to the root.
     * Successive pages with increasing offsets therefore accumulate.
     */
    public int[] loadGenresAndMoods(int offset, int limit) throws MediaDBException {
        checkConnection();

        User user = mUser;
        Categories categories = null;

        try {
            categories = SpotifyAPI.getInstance().getCategories(user.getID(), offset, limit);
        } catch (IOException e) {
            processSpotifyApiException(e, String.format("Error requesting Spotify (%s)", e.toString()));
        }

        BrowserGenresAndMoodsFolder rootFolder = createRootGenresAndMoodsFolder();
        final List<Category> items = categories.categories.items;
        final LinkedList<Integer> foldersIds = new LinkedList<>();
        BrowserGenresAndMoodsFolder folder = null;

        for (Category item : items) {
            // The category with id "toplists" is excluded and gets no folder.
            if (!item.id.equals("toplists")) {
                folder = obtainGenresAndMoodsFolder(item, rootFolder);

                if (folder != null) {
                    foldersIds.add(folder.getID());
                }
            }
        }

        // Appending and re-storing the root makes its child list, as read through
        // getGenresAndMoodsFolderById(0), include this page.
        int[] result = Utils.toIntArray(foldersIds);
        rootFolder.appendFolders(result);
        storeGenresAndMoodsFolder(rootFolder);

        return result;
    }

    /**
     * Lists a page of new releases for the user's country, then fetches their full forms in one
     * batch request so obtainAlbum can set year and track count.
     */
    public int[] loadNewReleases(int offset, int limit) throws MediaDBException {
        checkConnection();

        User user = mUser;
        NewReleases newReleases = null;

        try {
            newReleases = SpotifyAPI.getInstance().getNewReleases(user.getID(), offset, limit, user.getCountry());
        } catch (IOException e) {
            processSpotifyApiException(e, String.format("Error requesting Spotify (%s)", e.toString()));
        }

        final List<AlbumSimple> albums = newReleases.albums.items;
        int result[] = null;

        // An empty page returns an empty array without making the second request.
        if (albums.size() == 0) {
            result = new int[0];
        } else {
            String albumsIds[] = new String[albums.size()];
            for (int i = 0; i < albums.size(); i++) {
                // Uses each album's id field directly, unlike the search and artist paths, which
                // parse it from the URI.
                albumsIds[i] = albums.get(i).id;
            }

            Albums albumsDetailed = null;
            try {
                albumsDetailed = SpotifyAPI.getInstance().getAlbums(user.getID(), albumsIds);
            } catch (IOException e) {
                processSpotifyApiException(e, String.format("Error requesting Spotify (%s)", e.toString()));
            }

            final List<Album> detailedSpotifyAlbums = albumsDetailed.albums;
            result = new int[detailedSpotifyAlbums.size()];

            for (int iSpotifyAlbum = 0; iSpotifyAlbum < detailedSpotifyAlbums.size(); iSpotifyAlbum++) {
                Album detailedSpotifyAlbum = detailedSpotifyAlbums.get(iSpotifyAlbum);
                BrowserAlbum resultTracksAlbum = obtainAlbum(detailedSpotifyAlbum);

                if (resultTracksAlbum != null) {
                    result[iSpotifyAlbum] = resultTracksAlbum.getID();
                }
            }
        }

        return result;
    }

    /**
     * Each playlist entry wraps a full track, which goes through obtainTrack(Track), so the track
     * gets album data but no track number.
     */
    public int[] loadPlaylistTracks(String playlistId, int offset, int limit) throws MediaDBException {
        checkConnection();

        User user = mUser;
        PlaylistTracks playlistTracks = null;

        try {
            playlistTracks = SpotifyAPI.getInstance().getPlaylistTracks(user.getID(), playlistId, offset, limit);
        } catch (IOException e) {
            processSpotifyApiException(e, String.format("Error requesting Spotify (%s)", e.toString()));
        }

        final List<PlaylistTrack> playlistSpotifyTracks = playlistTracks.items;
        int[] result = new int[playlistSpotifyTracks.size()];

        for (int iTrack = 0; iTrack < playlistSpotifyTracks.size(); iTrack++) {
            PlaylistTrack playlistSpotifyTrack = playlistSpotifyTracks.get(iTrack);
            Track spotifyTrack = playlistSpotifyTrack.track;

            BrowserTrack track = obtainTrack(spotifyTrack);

            if (track != null)
                result[iTrack] = track.getID();
        }

        return result;
    }

    /**
     * Asks for up to limit recommended tracks for one genre, then fetches their full forms in one
     * batch so album data is available.
     */
    public int[] loadStationTracks(String genre, int limit) throws MediaDBException {
        checkConnection();

        User user = mUser;
        Recommendations stationTracks = null;

        try {
            stationTracks = SpotifyAPI.getInstance().getRecommendations(user.getID(), genre, limit);
        } catch (IOException e) {
            processSpotifyApiException(e, String.format("Error requesting Spotify (%s)", e.toString()));
        }

        final List<TrackSimple> stationSpotifyTracks = stationTracks.tracks;
        String tracksIds[] = new String[stationSpotifyTracks.size()];
        for (int i = 0; i < stationSpotifyTracks.size(); i++) {
            tracksIds[i] = stationSpotifyTracks.get(i).id;
        }

        Tracks tracks = null;
        try {
            tracks = SpotifyAPI.getInstance().getTracks(user.getID(), tracksIds);
        } catch (IOException e) {
            processSpotifyApiException(e, String.format("Error requesting Spotify (%s)", e.toString()));
        }

        final List<Track> detailedSpotifyTracks = tracks.tracks;
        final int[] result = new int[detailedSpotifyTracks.size()];

        for (int iStationSpotifyTrack = 0; iStationSpotifyTrack < detailedSpotifyTracks.size(); iStationSpotifyTrack++) {
            Track stationSpotifyTrack = detailedSpotifyTracks.get(iStationSpotifyTrack);
            BrowserTrack track = obtainTrack(stationSpotifyTrack);

            if (track != null) {
                result[iStationSpotifyTrack] = track.getID();
            }
        }

        return result;
    }

    /**
     * Creates one station per genre under the root station. The ids keep the order in which the
     * API lists the genres.
     */
    public int[] loadStations() throws MediaDBException {
        checkConnection();

        User user = mUser;
        RecommendationsGenres genres = null;
        try {
            genres = SpotifyAPI.getInstance().getRecommendationsGenres(user.getID());
        } catch (IOException e) {
            processSpotifyApiException(e, String.format("Error requesting Spotify (%s)", e.toString()));
        }

        if (genres == null)
            throw new MediaDBException(TYPE.MEDIADB_EXCEPTION_NOT_FOUND);

        BrowserStation rootStation = createRootStation();
        final List<String> items = genres.genres;
        int[] result = new int[items.size()];
        for (int i = 0; i < items.size(); i++) {
            String item = items.get(i);
            BrowserStation station = obtainStation(item, rootStation);
            if (station != null) {
                result[i] = station.getID();
            }
        }

        // Unlike the folder path, this replaces the root's station list rather than appending,
        // since the genre list is fetched whole without paging.
        rootStation.setStations(result);
        storeStation(rootStation);

        return result;
    }

    /**
     * These callbacks put an object back under its current id and key after it has been changed
     * elsewhere, so later lookups see the change.
     */
    public void onAlbumUpdated(BrowserAlbum album) {
        storeAlbum(album);
    }

    public void onArtistUpdated(BrowserArtist artist) {
        storeArtist(artist);
    }

    public void onGenresAndMoodsFolderUpdated(BrowserGenresAndMoodsFolder folder) {
        storeGenresAndMoodsFolder(folder);
    }

    public void onPlaylistUpdated(BrowserPlaylist playlist) {
        storePlaylist(playlist);
    }

    public void onStationUpdated(BrowserStation station) {
        storeStation(station);
    }

    /**
     * After the search, full album forms are fetched in one batch, as in loadArtistAlbums. A
     * failure of that second request is swallowed and yields an empty result.
     */
    public int[] searchAlbums(String query, int offset, int limit) throws MediaDBException {
        SearchResult result = searchAPI(query, new String[]{"album"}, offset, limit);
        LinkedList<Integer> browserObjects = new LinkedList<>();

        if (result.albums != null && result.albums.items.size() > 0) {
            List<String> ids = new ArrayList<>();
            for (Album album : result.albums.items) {
                String spotifyId = SpotifyAPI.getAlbumIDFromURI(album.uri);
                if (spotifyId == null)
                    spotifyId = "null";
                ids.add(spotifyId);
            }

            try {
                if (!ids.isEmpty()) {
                    Albums albums = SpotifyAPI.getInstance().getAlbums(mUser.getID(), ids.toArray(new String[ids.size()]));

                    for (int i = 0; i < albums.albums.size(); ++i) {
                        Album album = albums.albums.get(i);

                        if (album != null) {
                            BrowserAlbum browserAlbum = obtainAlbum(album);

                            if (browserAlbum != null) {
                                browserObjects.add(browserAlbum.getID());
                            }
                        }
                    }
                }
            } catch (IOException e) {
            }
        }

        return Utils.toIntArray(browserObjects);
    }

    /**
     * Artists need no second request. Each search hit is created or found by URI.
     */
    public int[] searchArtists(String query, int offset, int limit) throws MediaDBException {
        SearchResult result = searchAPI(query, new String[]{"artist"}, offset, limit);
        LinkedList<Integer> browserObjects = new LinkedList<>();

        if (result.artists != null && result.artists.items.size() > 0) {
            for (ArtistSimple artist : result.artists.items) {
                BrowserArtist browserArtist = obtainArtist(artist);

                if (browserArtist != null) {
                    browserObjects.add(browserArtist.getID());
                }
            }
        }

        return Utils.toIntArray(browserObjects);
    }

    /**
     * Passes a null parent so a playlist already placed in a category keeps that parent.
     */
    public int[] searchPlaylists(String query, int offset, int limit) throws MediaDBException {
        SearchResult result = searchAPI(query, new String[]{"playlist"}, offset, limit);
        LinkedList<Integer> browserObjects = new LinkedList<>();

        if (result.playlists != null && result.playlists.items.size() > 0) {
            for (PlaylistSimple playlist : result.playlists.items) {
                BrowserPlaylist browserPlaylist = obtainPlaylist(playlist, null);

                if (browserPlaylist != null) {
                    browserObjects.add(browserPlaylist.getID());
                }
            }
        }

        return Utils.toIntArray(browserObjects);
    }

    /**
     * Search hits are full tracks, so each one also gets its album attached.
     */
    public int[] searchTracks(String query, int offset, int limit) throws MediaDBException {
        SearchResult result = searchAPI(query, new String[]{"track"}, offset, limit);
        LinkedList<Integer> browserObjects = new LinkedList<>();

        if (result.tracks != null && result.tracks.items.size() > 0) {
            for (Track track : result.tracks.items) {
                BrowserTrack browserTrack = obtainTrack(track);

                if (browserTrack != null) {
                    browserObjects.add(browserTrack.getID());
                }
            }
        }

        return Utils.toIntArray(browserObjects);
    }

    /**
     * Replaces the user only when the new one has the same id as the current one. With no current
     * user, or a different id, the call does nothing, and a null user fails with an exception.
     */
    void updateUser(User user) {
        synchronized (this) {
            if (mUser != null && mUser.getID().equals(user.getID())) {
                mUser = user;
            }
        }
    }
}
