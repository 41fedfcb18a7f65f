/*
 * Keeps a local SQLite mirror of a Spotify-backed media tree and turns Web API responses into
 * folder and track objects for the player. The constructor builds fixed roots (twenty genre radio
 * stations, top lists, new releases, categories and a "your music" group) and writes each to the
 * folders table. browse and getMoreItems then fetch one page per call, create FolderImpl or
 * TrackImpl objects with ids from genFolderId, store them with addFolder or addTrack, and return
 * them in a SpotifyDBResult together with the next-page URL. Lookups such as getFolder,
 * getPlaylist and getTrack rebuild objects from table rows by column position, so the column order
 * written by addFolder and addTrack must match what createFolder and createTrack read. User
 * details and the token live in a private SharedPreferences file, and library changes go to the
 * API first, are then mirrored locally, and are announced on the event bus.
 */
package com.telvitor.plugin.spotify;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.NetworkOnMainThreadException;

import com.telvitor.core.R;
import com.telvitor.core.media.db.models.AlbumImpl;
import com.telvitor.core.player.App;
import com.telvitor.core.player.utils.PluginPreferences;
import com.telvitor.core.receiver.EventBusManager;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Folder;
import com.telvitor.db.models.SearchResult;
import com.telvitor.media.MediaDB;
import com.telvitor.plugin.spotify.api.comm.NetworkStateException;
import com.telvitor.plugin.spotify.api.impl.SpotifyApi;
import com.telvitor.plugin.spotify.api.models.Album;
import com.telvitor.plugin.spotify.api.models.AlbumSimple;
import com.telvitor.plugin.spotify.api.models.Artist;
import com.telvitor.plugin.spotify.api.models.ArtistSimple;
import com.telvitor.plugin.spotify.api.models.EchoNestSong;
import com.telvitor.plugin.spotify.api.models.GeneralTrack;
import com.telvitor.plugin.spotify.api.models.PagerAlbums;
import com.telvitor.plugin.spotify.api.models.Playlist;
import com.telvitor.plugin.spotify.api.models.PlaylistSimple;
import com.telvitor.plugin.spotify.api.models.SpotifyResponse;
import com.telvitor.plugin.spotify.api.models.SpotifyResponseAlbums;
import com.telvitor.plugin.spotify.api.models.SpotifyResponseArtists;
import com.telvitor.plugin.spotify.api.models.SpotifyResponsePlaylists;
import com.telvitor.plugin.spotify.api.models.SpotifyResponseSearch;
import com.telvitor.plugin.spotify.api.models.SpotifyResponseTracks;
import com.telvitor.plugin.spotify.api.models.Track;
import com.telvitor.plugin.spotify.impl.AlbumsImpl;
import com.telvitor.plugin.spotify.impl.ArtistImpl;
import com.telvitor.plugin.spotify.impl.ArtistsImpl;
import com.telvitor.plugin.spotify.impl.FolderImpl;
import com.telvitor.plugin.spotify.impl.MediaDBInterface;
import com.telvitor.plugin.spotify.impl.MySongsImpl;
import com.telvitor.plugin.spotify.impl.PlaylistImpl;
import com.telvitor.plugin.spotify.impl.PlaylistsImpl;
import com.telvitor.plugin.spotify.impl.RadioImpl;
import com.telvitor.plugin.spotify.impl.RecentImpl;
import com.telvitor.plugin.spotify.impl.SearchResultImpl;
import com.telvitor.plugin.spotify.impl.StreamMediaControl;
import com.telvitor.plugin.spotify.impl.TrackImpl;
import com.telvitor.utils.Logger;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpotifyDB {

    /**
     * Values of the folder_type column. addFolder and updateFolder pick one from the object's
     * class, or for a plain FolderImpl from its category type, and createFolder(Cursor) maps the
     * number back to a class, default cover and category type. For example, a remote album folder
     * is stored as 8 and read back as a FolderImpl with CATEGORY_TYPE_REMOTE_ALBUMS. The writers
     * and the reader must agree on every value.
     */
    private static final int FOLDER_TYPE_FOLDER = 0, FOLDER_TYPE_RADIO = 1, FOLDER_TYPE_PLAYLISTS = 2, FOLDER_TYPE_ARTISTS = 3,
            FOLDER_TYPE_ALBUMS = 4, FOLDER_TYPE_RECENTS = 5, FOLDER_TYPE_SONGS = 6, FOLDER_TYPE_PLAYLIST = 7,
            FOLDER_TYPE_ALBUM = 8, FOLDER_TYPE_ARTIST = 9, FOLDER_TYPE_REMOTE_ALBUM = 10;

    /**
     * Static lock that guards the folder id counter inside both genFolderId overloads; genTrackId
     * synchronizes on the instance instead, so the two counters are not guarded by the same lock.
     */
    private static final Object idLock = new Object();
    /**
     * Name of the SharedPreferences file that holds the user id, country, premium flag and token.
     */
    private static final String SPOTIFY_PREFS_KEY = "spotifyPref";
    private static final String TAG = SpotifyDB.class.getSimpleName();
    /**
     * Single instance, created lazily by getInstance.
     */
    private static SpotifyDB mSpotifyDB;
    /**
     * Counter behind genFolderId. It starts at 0, so the first id handed out is 1. Tracks and
     * folders both draw ids from it, and the two public addTrack overloads also add the stored
     * track's id to it.
     */
    int mGenFolderId = 0;
    /**
     * Counter behind genTrackId, which returns the value before incrementing, so the first id it
     * hands out is 0.
     */
    int mGenTrackId = 0;
    /**
     * Database helper, created on first use by getSpotifySQLiteDB; clearUserAndDB sets it back to
     * null so that a new helper is created.
     */
    private SpotifySQLiteDB mSpotifySQLiteDB;
    /**
     * Top-level roots kept in memory in a fixed order: radio, top lists, new releases, categories,
     * your music. getFolderByCategory and the getStations, getCharts, getNewReleases,
     * getGenresMoods and getYourMusic accessors index into this array by position, so reordering
     * the constructor's array changes what each of them returns.
     */
    private FolderImpl[] mCategoriesFolders;
    private int[] mCategoriesFoldersId;
    /**
     * Four search sections filled by search: slot 0 holds artists, 1 albums, 2 playlists and 3
     * tracks. The slots stay null until the first search runs.
     */
    private SearchResult[] searchResults = new SearchResult[4];
    /**
     * Ids of the fixed folders created in the constructor. They are used to recognise those
     * folders later (isInUserLibrary, isRadioFolder) and to reload them from the folders table.
     */
    private int myPlaylistsFolderId, onTheGoId, mySongsFolderId, recentId, radioFolderId, myAlbumsFolderId, myArtistsFolderId;
    private SpotifyApi mSpotifyAPI = new SpotifyApi(App.get());
    /**
     * Last track returned by getTrack; a later call with the same id returns this object without
     * querying the table.
     */
    private TrackImpl currentTrack;
    private HashMap<String, Integer> loadedObjects = new HashMap<>();

    /**
     * Runs once per instance. It resets saved browse state, builds every root folder with fresh
     * ids and writes each one to the folders table, then starts a background load of the user's
     * playlists. Each child folder gets its parent id and is stored before the root that lists it.
     * Each root gets its items and loaded flag before addFolder is called, because addFolder
     * writes the item ids and the flag at the moment of the call.
     */
    public SpotifyDB() {
        // Folder ids are regenerated from the counter on every construction, so browse positions
        // saved under earlier ids would point at different items; they are dropped before any id
        // is handed out.
        clearSavedState();
        App.get().getResources();

        // The radio root is allocated before its stations so that each station's parent field can
        // point at it.
        FolderImpl radioFolder = new FolderImpl(genFolderId());

        // Each station is a static genre playlist query to the Echo Nest API that asks for 20
        // songs with Spotify track ids. browse handles the reply in its EchoNestSong branch and
        // creates one track per song.
        RadioImpl blues = new RadioImpl(genFolderId());
        blues.setPath("http://developer.echonest.com/api/v4/playlist/static?api_key=YOUR_ECHONEST_API_KEY&format=json&results=20&type=genre-radio&bucket=id:spotify&bucket=tracks&limit=true&genre=blues");
        blues.setTitle(R.string.stations_title_blues);
        blues.parent = radioFolder.getID();
        // Multi-word genre names are percent-encoded in the URL, for example %20 for the space in
        // the christian music and heavy metal queries.
        RadioImpl christian = new RadioImpl(genFolderId());
        christian.setPath("http://developer.echonest.com/api/v4/playlist/static?api_key=YOUR_ECHONEST_API_KEY&format=json&results=20&type=genre-radio&bucket=id:spotify&bucket=tracks&limit=true&genre=christian%20music");
        christian.setTitle(R.string.stations_title_christian);
        christian.parent = radioFolder.getID();
        RadioImpl classic = new RadioImpl(genFolderId());
        classic.setPath("http://developer.echonest.com/api/v4/playlist/static?api_key=YOUR_ECHONEST_API_KEY&format=json&results=20&type=genre-radio&bucket=id:spotify&bucket=tracks&limit=true&genre=classical");
        classic.setTitle(R.string.stations_title_classic);
        classic.parent = radioFolder.getID();
        RadioImpl comedy = new RadioImpl(genFolderId());
        comedy.setPath("http://developer.echonest.com/api/v4/playlist/static?api_key=YOUR_ECHONEST_API_KEY&format=json&results=20&type=genre-radio&bucket=id:spotify&bucket=tracks&limit=true&genre=comedy");
        comedy.setTitle(R.string.stations_title_comedy);
        comedy.parent = radioFolder.getID();
        RadioImpl country = new RadioImpl(genFolderId());
        country.setPath("http://developer.echonest.com/api/v4/playlist/static?api_key=YOUR_ECHONEST_API_KEY&format=json&results=20&type=genre-radio&bucket=id:spotify&bucket=tracks&limit=true&genre=country");
        country.setTitle(R.string.stations_title_country);
        country.parent = radioFolder.getID();
        RadioImpl club = new RadioImpl(genFolderId());
        club.setPath("http://developer.echonest.com/api/v4/playlist/static?api_key=YOUR_ECHONEST_API_KEY&format=json&results=20&type=genre-radio&bucket=id:spotify&bucket=tracks&limit=true&genre=house");
        club.setTitle(R.string.stations_title_club);
        club.parent = radioFolder.getID();
        RadioImpl folk = new RadioImpl(genFolderId());
        folk.setPath("http://developer.echonest.com/api/v4/playlist/static?api_key=YOUR_ECHONEST_API_KEY&format=json&results=20&type=genre-radio&bucket=id:spotify&bucket=tracks&limit=true&genre=folk");
        folk.setTitle(R.string.stations_title_folk);
        folk.parent = radioFolder.getID();
        RadioImpl funk = new RadioImpl(genFolderId());
        funk.setPath("http://developer.echonest.com/api/v4/playlist/static?api_key=YOUR_ECHONEST_API_KEY&format=json&results=20&type=genre-radio&bucket=id:spotify&bucket=tracks&limit=true&genre=funk");
        funk.setTitle(R.string.stations_title_funk);
        funk.parent = radioFolder.getID();
        RadioImpl gospel = new RadioImpl(genFolderId());
        gospel.setPath("http://developer.echonest.com/api/v4/playlist/static?api_key=YOUR_ECHONEST_API_KEY&format=json&results=20&type=genre-radio&bucket=id:spotify&bucket=tracks&limit=true&genre=gospel");
        gospel.setTitle(R.string.stations_title_gospel);
        gospel.parent = radioFolder.getID();
        RadioImpl hevmetal = new RadioImpl(genFolderId());
        hevmetal.setPath("http://developer.echonest.com/api/v4/playlist/static?api_key=YOUR_ECHONEST_API_KEY&format=json&results=20&type=genre-radio&bucket=id:spotify&bucket=tracks&limit=true&genre=heavy%20metal");
        hevmetal.setTitle(R.string.stations_title_hevmetal);
        hevmetal.parent = radioFolder.getID();
        RadioImpl hiphop = new RadioImpl(genFolderId());
        hiphop.setPath("http://developer.echonest.com/api/v4/playlist/static?api_key=YOUR_ECHONEST_API_KEY&format=json&results=20&type=genre-radio&bucket=id:spotify&bucket=tracks&limit=true&genre=hip%20hop");
        hiphop.setTitle(R.string.stations_title_hiphop);
        hiphop.parent = radioFolder.getID();
        RadioImpl indie = new RadioImpl(genFolderId());
        indie.setPath("http://developer.echonest.com/api/v4/playlist/static?api_key=YOUR_ECHONEST_API_KEY&format=json&results=20&type=genre-radio&bucket=id:spotify&bucket=tracks&limit=true&genre=indie%20rock");
        indie.setTitle(R.string.stations_title_indie);
        indie.parent = radioFolder.getID();
        RadioImpl jazz = new RadioImpl(genFolderId());
        jazz.setPath("http://developer.echonest.com/api/v4/playlist/static?api_key=YOUR_ECHONEST_API_KEY&format=json&results=20&type=genre-radio&bucket=id:spotify&bucket=tracks&limit=true&genre=jazz");
        jazz.setTitle(R.string.stations_title_jazz);
        jazz.parent = radioFolder.getID();
        RadioImpl latin = new RadioImpl(genFolderId());
        latin.setPath("http://developer.echonest.com/api/v4/playlist/static?api_key=YOUR_ECHONEST_API_KEY&format=json&results=20&type=genre-radio&bucket=id:spotify&bucket=tracks&limit=true&genre=latin");
        latin.setTitle(R.string.stations_title_latin);
        latin.parent = radioFolder.getID();
        RadioImpl pop = new RadioImpl(genFolderId());
        pop.setPath("http://developer.echonest.com/api/v4/playlist/static?api_key=YOUR_ECHONEST_API_KEY&format=json&results=20&type=genre-radio&bucket=id:spotify&bucket=tracks&limit=true&genre=pop");
        pop.setTitle(R.string.stations_title_pop);
        pop.parent = radioFolder.getID();
        RadioImpl punk = new RadioImpl(genFolderId());
        punk.setPath("http://developer.echonest.com/api/v4/playlist/static?api_key=YOUR_ECHONEST_API_KEY&format=json&results=20&type=genre-radio&bucket=id:spotify&bucket=tracks&limit=true&genre=punk");
        punk.setTitle(R.string.stations_title_punk);
        punk.parent = radioFolder.getID();
        // %26 encodes the '&' in the genre name, so it stays part of the genre value instead of
        // starting a new query parameter.
        RadioImpl rnb = new RadioImpl(genFolderId());
        rnb.setPath("http://developer.echonest.com/api/v4/playlist/static?api_key=YOUR_ECHONEST_API_KEY&format=json&results=20&type=genre-radio&bucket=id:spotify&bucket=tracks&limit=true&genre=r%26b");
        rnb.setTitle(R.string.stations_title_rnb);
        rnb.parent = radioFolder.getID();
        RadioImpl reggae = new RadioImpl(genFolderId());
        reggae.setPath("http://developer.echonest.com/api/v4/playlist/static?api_key=YOUR_ECHONEST_API_KEY&format=json&results=20&type=genre-radio&bucket=id:spotify&bucket=tracks&limit=true&genre=reggae");
        reggae.setTitle(R.string.stations_title_reggae);
        reggae.parent = radioFolder.getID();
        RadioImpl rock = new RadioImpl(genFolderId());
        rock.setPath("http://developer.echonest.com/api/v4/playlist/static?api_key=YOUR_ECHONEST_API_KEY&format=json&results=20&type=genre-radio&bucket=id:spotify&bucket=tracks&limit=true&genre=rock");
        rock.setTitle(R.string.stations_title_rock);
        rock.parent = radioFolder.getID();
        RadioImpl soul = new RadioImpl(genFolderId());
        soul.setPath("http://developer.echonest.com/api/v4/playlist/static?api_key=YOUR_ECHONEST_API_KEY&format=json&results=20&type=genre-radio&bucket=id:spotify&bucket=tracks&limit=true&genre=soul");
        soul.setTitle(R.string.stations_title_soul);
        soul.parent = radioFolder.getID();

        // The station order here becomes the item order stored for the radio root.
        FolderImpl[] radios = {blues, christian, classic, comedy, country, club, folk, funk, gospel, hevmetal, hiphop, indie, jazz, latin, pop, punk, rnb, reggae,
                rock, soul};

        // The stations are stored before the root, and the root is complete (items, loaded flag,
        // count) without any network call.
        for (FolderImpl radio : radios) addFolder(radio);

        radioFolder.setItems(radios);
        radioFolder.loaded = true;
        radioFolder.loadedCount = radios.length;
        // Kept so that isRadioFolder can recognise the root, though not its stations.
        radioFolderId = radioFolder.getID();
        addFolder(radioFolder);

        // Top lists root. As a plain FolderImpl it is browsed through the generic branch of
        // browse.
        FolderImpl folderTops = new FolderImpl(genFolderId());
        folderTops.setPath("https://api.spotify.com/v1/browse/categories/toplists/playlists");
        addFolder(folderTops);

        FolderImpl folderNewReleases = new FolderImpl(genFolderId());
        // The country comes from preferences and defaults to "US" when no user has been saved.
        folderNewReleases.setPath("https://api.spotify.com/v1/browse/new-releases?country=" + getUserCountry() + "&limit10");
        addFolder(folderNewReleases);

        FolderImpl folderCategories = new FolderImpl(genFolderId());
        // Category list, up to 50 per page. When browse reads this response it skips the category
        // named "Top Lists", whose playlists are reachable from the root above.
        folderCategories.setPath("https://api.spotify.com/v1/browse/categories?limit=50");
        addFolder(folderCategories);

        // Your music group; each of the five children created below takes its id as parent.
        FolderImpl folderYoutMusic = new FolderImpl(genFolderId());

        MySongsImpl folderMySongs = new MySongsImpl(genFolderId());
        folderMySongs.parent = folderYoutMusic.getID();
        folderMySongs.setTitle(R.string.folder_songs);
        folderMySongs.setCover(R.drawable.song_icon_gray);
        folderMySongs.setmType(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
        // Marked loaded with no items of its own. Library songs are written to the tracks table
        // with parent mySongsFolderId by the public addTrack overloads.
        folderMySongs.loaded = true;
        folderMySongs.setPath("/tracks");
        mySongsFolderId = folderMySongs.getID();

        PlaylistsImpl foldersPlaylists = new PlaylistsImpl(genFolderId());
        foldersPlaylists.parent = folderYoutMusic.getID();
        // Playlists of the current user, with the saved user id put in place of %1$s; when no user
        // is saved the id is "". The folder is not marked loaded, so its content comes from the
        // background load started at the end of the constructor.
        foldersPlaylists.setPath(String.format("https://api.spotify.com/v1/users/%1$s/playlists", getUserId()));
        foldersPlaylists.setTitle(R.string.folder_playlists);
        foldersPlaylists.setCover(R.drawable.playlist_icon_gray);
        foldersPlaylists.setmType(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        myPlaylistsFolderId = foldersPlaylists.getID();

        // On The Go playlist, restored from the onthego table. onTheGoId is assigned before
        // getNowPlayingPlaylistItems runs, because that method tags each restored track with
        // getNowPlayingPlaylistID.
        FolderImpl nowPlaying = new FolderImpl(genFolderId());
        onTheGoId = nowPlaying.getID();
        nowPlaying.setTitle("On The Go");
        nowPlaying.setmType(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        nowPlaying.setItems(getNowPlayingPlaylistItems());
        nowPlaying.loaded = true;
        nowPlaying.loadedCount = nowPlaying.itemsCount;
        // Parented to the playlists folder, whose own row is written only later, in the children
        // loop.
        nowPlaying.parent = foldersPlaylists.getID();
        App.get().getResources().getQuantityString(R.plurals.Nsongs, nowPlaying.itemsCount, nowPlaying.itemsCount);
        // The description holds the count as plain digits; for example, three restored tracks give
        // "3".
        nowPlaying.setDescription(String.valueOf(nowPlaying.itemsCount));
        addFolder(nowPlaying);

        AlbumsImpl foldersAlbums = new AlbumsImpl(genFolderId());
        // Albums are derived from the user's saved tracks: browse groups the response of this
        // tracks endpoint by album.
        foldersAlbums.setPath("https://api.spotify.com/v1/me/tracks");
        foldersAlbums.parent = folderYoutMusic.getID();
        foldersAlbums.setTitle(R.string.folder_albums);
        foldersAlbums.setCover(R.drawable.albums_placeholder);
        foldersAlbums.setmType(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS);
        myAlbumsFolderId = foldersAlbums.getID();

        // Unlike the albums folder, this folder gets no path in the constructor.
        ArtistsImpl foldersArtists = new ArtistsImpl(genFolderId());
        foldersArtists.parent = folderYoutMusic.getID();
        foldersArtists.setTitle(R.string.folder_artists);
        foldersArtists.setCover(R.drawable.artists_placeholder);
        foldersArtists.setmType(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS);
        myArtistsFolderId = foldersArtists.getID();

        // Recent tracks are read from the recents table, newest first, by getRecent, which tags
        // them with recentId.
        RecentImpl recent = new RecentImpl(genFolderId());
        recentId = recent.getID();
        recent.parent = folderYoutMusic.getID();
        recent.setTitle(R.string.folder_recent);
        recent.setCover(R.drawable.recent_icon_normal);
        recent.setmType(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
        recent.setPath("/tracks");

        // The child order here becomes the item order of the your-music root.
        FolderImpl[] folders = {folderMySongs, foldersPlaylists, foldersAlbums, foldersArtists, recent};
        for (FolderImpl f : folders) addFolder(f);

        folderYoutMusic.setItems(folders);
        folderYoutMusic.loaded = true;
        folderYoutMusic.loadedCount = folders.length;
        addFolder(folderYoutMusic);

        // This order fixes the indexes used by getFolderByCategory and by the per-category
        // getters.
        mCategoriesFolders = new FolderImpl[]{radioFolder, folderTops, folderNewReleases, folderCategories, folderYoutMusic};

        // Load the user's playlists in the background
        new AsyncTask<FolderImpl, Void, Void>() {

            @Override
            protected Void doInBackground(FolderImpl... params) {
                try {
                    // Runs off the main thread because load may reach the network; a
                    // MediaDBException is only printed.
                    params[0].load();
                } catch (MediaDBException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute(new FolderImpl[]{foldersPlaylists});

    }

    /**
     * Records a playlist as part of the user's library. _id is the hash of the Spotify id: for
     * example, "ab" gives 97*31+98 = 3105, so the same id always gives the same key.
     * isUsersPlaylist and getUserPlaylists read this table.
     */
    private void addPlaylistToUserLibrary(PlaylistImpl p) {
        SQLiteDatabase db = getSpotifySQLiteDB().getWritableDatabase();
        ContentValues parentContentValues = new ContentValues();
        parentContentValues.put("_id", p.getSpotifyId().hashCode());
        parentContentValues.put("name", p.getTitle());
        parentContentValues.put("description", p.getDescription());
        parentContentValues.put("spotify_id", p.getSpotifyId());
        db.insert("playlists", null, parentContentValues);
    }

    /**
     * Writes every track field to the tracks table, keyed by the track's own id and parented to
     * its folder id. getTrack and getTracks read rows back in this column order through
     * createTrack(Cursor).
     */
    private void addTrack(TrackImpl track) {
        SQLiteDatabase db = getSpotifySQLiteDB().getWritableDatabase();
        ContentValues trackValues = new ContentValues();
        trackValues.put("_id", track.getID());
        trackValues.put("name", track.getTitle());
        trackValues.put("album", track.getAlbumName());
        trackValues.put("album_id", track.getAlbumID());
        trackValues.put("artist", track.getArtistName());
        trackValues.put("description", track.getDescription());
        trackValues.put("spotify_id", track.getURL());
        trackValues.put("cover", track.getCoverUrl());
        trackValues.put("parent_id", track.getFolderId());
        db.insert("tracks", null, trackValues);
    }

    /**
     * Wraps the API call so that callers see only MediaDBException. A malformed path is reported
     * together with the path; any other Throwable, runtime errors included, is logged and reported
     * as a browse failure.
     */
    private SpotifyResponse browseApi(String path) throws MediaDBException {
        SpotifyResponse response;
        try {
            response = mSpotifyAPI.browse(path);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            throw new MediaDBException("Invalid URL: " + path);
        } catch (Throwable e) {
            Logger.e(TAG, e.getMessage(), e);
            throw new MediaDBException("Unable to browse selection");
        }
        return response;
    }

    /**
     * Same wrapping as browseApi for the albums endpoint, but only URISyntaxException,
     * NetworkStateException and IOException are converted; any other exception passes through to
     * the caller.
     */
    private SpotifyResponseAlbums browseApiForAlbums(String path) throws MediaDBException {
        SpotifyResponseAlbums response;
        try {
            response = mSpotifyAPI.browseAlbums(path);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            throw new MediaDBException("Invalid URL: " + path);
        } catch (NetworkStateException e) {
            e.printStackTrace();
            throw new MediaDBException("Unable to browse selection");
        } catch (IOException e) {
            e.printStackTrace();
            throw new MediaDBException("Unable to browse selection");
        }
        return response;
    }

    /**
     * Artist variant of the wrapper, used by LoadArtistInformationTask with a comma-separated id
     * list.
     */
    private SpotifyResponseArtists browseApiForArtist(String path) throws MediaDBException {
        SpotifyResponseArtists response;
        try {
            response = mSpotifyAPI.browseArtists(path);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            throw new MediaDBException("Invalid URL: " + path);
        } catch (NetworkStateException e) {
            e.printStackTrace();
            throw new MediaDBException("Unable to browse selection");
        } catch (IOException e) {
            e.printStackTrace();
            throw new MediaDBException("Unable to browse selection");
        }
        return response;
    }

    /**
     * Track variant, used to refresh stored tracks from a comma-separated id list.
     */
    private SpotifyResponseTracks browseApiForTrack(String path) throws MediaDBException {
        SpotifyResponseTracks response;
        try {
            response = mSpotifyAPI.browseTrack(path);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            throw new MediaDBException("Invalid URL: " + path);
        } catch (NetworkStateException e) {
            e.printStackTrace();
            throw new MediaDBException("Unable to browse selection");
        } catch (IOException e) {
            e.printStackTrace();
            throw new MediaDBException("Unable to browse selection");
        }
        return response;
    }

    /**
     * Sets the saved browse selection of every category to -1 and removes saved scroll keys for
     * ids 0 to 9999. For each i, both positionByCI_i and topByCI_i are removed, giving 20000
     * removals written in a single commit.
     */
    private void clearSavedState() {
        PluginPreferences p = App.getPlayerManager().getPreferences();
        Category[] cats = MediaDBInterface.getInstance().getCategories();
        for (Category c : cats) {
            p.putInt("category_item_id_brows_" + c.getType(), -1);
        }
        final SharedPreferences settings = p.getSharedPreferences();
        SharedPreferences.Editor edt = settings.edit();
        for (int i = 0; i < 10000; i++) {
            edt.remove("positionByCI_" + i);
            edt.remove("topByCI_" + i);
        }
        edt.commit();
    }

    public static void clearUser() {
        // Removes the identity keys and the token together in one commit. Afterwards getUserId
        // returns "", so isUserSaved is false and getUserCountry falls back to "US".
        SharedPreferences pref = getSpotifyPrefs(Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("userCountry");
        editor.remove("userID");
        editor.remove("userPremium");
        editor.remove("token");
        editor.commit();
    }

    /**
     * Builds an ArtistImpl from a folders row read by position: 0 id, 1 title, 2 path, 3
     * description, 4 cover, 5 parent, 6 loaded flag, 7 comma-joined item ids, 9 more-tracks path,
     * 10 item count, 11 album id, 12 Spotify id, 13 owner, 14 title resource. Column 8, the folder
     * type, is not consulted, so any row becomes an artist object.
     */
    private ArtistImpl createArtist(Cursor cursor) {
        ArtistImpl f = new ArtistImpl(cursor.getInt(0));
        // The placeholder resource is set first, and the stored cover string is applied over it a
        // few lines later.
        f.setCover(R.drawable.artists_placeholder);
        f.setmType(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS);
        f.setTitle(cursor.getString(1));
        f.setPath(cursor.getString(2));
        f.setDescription(cursor.getString(3));
        f.setCover(cursor.getString(4));
        f.parent = cursor.getInt(5);
        // Only a stored value of 1 counts as loaded.
        f.loaded = cursor.getInt(6) == 1;
        f.itemsCount = cursor.getInt(10);
        // Item ids are stored comma-joined; for example, "5,9,12" becomes {5, 9, 12} and
        // loadedCount becomes 3. A null column leaves the items and loadedCount untouched.
        String items = cursor.getString(7);
        if (items != null) {
            String[] is = items.split(",");
            int[] ids = new int[is.length];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = Integer.parseInt(is[i]);
            }
            f.setItems(ids);
            f.loadedCount = ids.length;
        }
        f.mMoreTracksPath = cursor.getString(9);
        f.setAlbumId(cursor.getInt(11));
        f.setSpotifyId(cursor.getString(12));
        f.setOwnerId(cursor.getString(13));
        f.setTitle(cursor.getInt(14));
        return f;
    }

    /**
     * Rebuilds a folder from a folders row. The folder_type column chooses the class, default
     * cover and category type, and the remaining fields are filled by position exactly as in
     * createArtist. Types 7, 8 and 9 come back as plain FolderImpl objects that differ only in
     * category type and cover. Any unknown number falls to the default case, which sets a folder
     * placeholder cover and no category type.
     */
    private FolderImpl createFolder(Cursor cursor) {
        FolderImpl f = null;
        switch (cursor.getInt(8)) {
            case FOLDER_TYPE_FOLDER:
                f = new FolderImpl(cursor.getInt(0));
                f.setCover(R.drawable.song_icon_gray);
                f.setmType(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS);
                // Only plain folders get the grid display type here; category folders built from
                // the API also set it in createFolder(Category).
                f.setDisplayType(Category.DISPLAY_TYPE.DISPLAY_TYPE_GRID);
                break;
            case FOLDER_TYPE_RADIO:
                f = new RadioImpl(cursor.getInt(0));
                f.setCover(R.drawable.radio_default_normal);
                f.setmType(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS);
                break;
            case FOLDER_TYPE_PLAYLISTS:
                f = new PlaylistsImpl(cursor.getInt(0));
                f.setCover(R.drawable.playlist_icon_gray);
                f.setmType(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
                break;
            case FOLDER_TYPE_ARTISTS:
                f = new ArtistsImpl(cursor.getInt(0));
                f.setCover(R.drawable.artists_placeholder);
                f.setmType(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS);
                break;
            case FOLDER_TYPE_ALBUMS:
                f = new AlbumsImpl(cursor.getInt(0));
                f.setCover(R.drawable.albums_placeholder);
                f.setmType(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS);
                break;
            case FOLDER_TYPE_RECENTS:
                f = new RecentImpl(cursor.getInt(0));
                f.setCover(R.drawable.recent_icon_normal);
                f.setmType(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
                break;
            case FOLDER_TYPE_SONGS:
                f = new MySongsImpl(cursor.getInt(0));
                f.setCover(R.drawable.song_icon_gray);
                f.setmType(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
                break;
            case FOLDER_TYPE_PLAYLIST:
                f = new FolderImpl(cursor.getInt(0));
                f.setCover(R.drawable.playlist_icon_gray);
                f.setmType(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
                break;
            case FOLDER_TYPE_ALBUM:
                f = new FolderImpl(cursor.getInt(0));
                f.setCover(R.drawable.albums_placeholder);
                f.setmType(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_ALBUMS);
                break;
            case FOLDER_TYPE_ARTIST:
                f = new FolderImpl(cursor.getInt(0));
                f.setCover(R.drawable.artists_placeholder);
                f.setmType(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS);
                break;
            default:
                f = new FolderImpl(cursor.getInt(0));
                f.setCover(R.drawable.folder_placeholder);
        }
        f.setTitle(cursor.getString(1));
        f.setPath(cursor.getString(2));
        f.setDescription(cursor.getString(3));
        // The stored cover is applied after the per-type resource chosen above.
        f.setCover(cursor.getString(4));
        f.parent = cursor.getInt(5);
        f.loaded = cursor.getInt(6) == 1;
        f.itemsCount = cursor.getInt(10);
        String items = cursor.getString(7);
        if (items != null) {
            String[] is = items.split(",");
            int[] ids = new int[is.length];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = Integer.parseInt(is[i]);
            }
            f.setItems(ids);
            f.loadedCount = ids.length;
        }
        f.mMoreTracksPath = cursor.getString(9);
        f.setAlbumId(cursor.getInt(11));
        f.setSpotifyId(cursor.getString(12));
        f.setOwnerId(cursor.getString(13));
        f.setTitle(cursor.getInt(14));
        return f;
    }

    /**
     * Creates a remote-album folder with a new id, whose path is the album URL plus "/tracks".
     * Artist names are joined with " & ": for example, artists A, B and C give "A & B & C" as the
     * description. An empty or missing artist list leaves the description "", and browse uses that
     * to queue the album for LoadAlbumInformationTask.
     */
    private FolderImpl createFolder(Album album, CategoryItem parent) {
        FolderImpl f = new FolderImpl(genFolderId());
        f.setPath(album.href + "/tracks");
        f.setTitle(album.name);
        f.setmType(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_ALBUMS);
        String artists = "";
        if (album.artists != null && album.artists.size() > 0) {
            artists = album.artists.get(0).name;
            for (int i = 1; i < album.artists.size(); i++) {
                artists += " & " + album.artists.get(i).name;
            }
        }
        f.setDescription(artists);
        f.setAlbumId(album.id);
        // The first image becomes the cover; album.images must be non-null here.
        if (album.images.size() > 0) f.setCover(album.images.get(0).url);
        // A null parent, as passed for search results, leaves the parent field unset.
        if (parent != null) f.parent = parent.getID();
        f.setSpotifyId(album.id);
        return f;
    }

    /**
     * Variant for simplified albums. The description comes from album_type, which the album
     * branches of browse and getMoreItems overwrite with the joined artist names before calling
     * this.
     */
    private FolderImpl createFolder(AlbumSimple album, CategoryItem parent) {
        FolderImpl f = new FolderImpl(genFolderId());
        f.setPath(album.href + "/tracks");
        f.setmType(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_ALBUMS);
        f.setTitle(album.name);
        f.setDescription(album.album_type);
        f.setAlbumId(album.id);
        if (album.images.size() > 0) f.setCover(album.images.get(0).url);
        if (parent != null) f.parent = parent.getID();
        f.setSpotifyId(album.id);
        return f;
    }

    /**
     * Artist folder whose path lists the artist's albums. It gets no cover here;
     * LoadArtistInformationTask or a later row update can supply one.
     */
    private FolderImpl createFolder(Artist artist, CategoryItem parent) {
        FolderImpl f = new FolderImpl(genFolderId());
        f.setmType(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS);
        f.setPath(artist.href + "/albums");
        f.setTitle(artist.name);
        if (parent != null) f.parent = parent.getID();
        f.setSpotifyId(artist.id);
        return f;
    }

    /**
     * Simplified artist folder, used when saved tracks are grouped by artist. Its path points at
     * "/tracks" under the artist URL, not "/albums".
     */
    private FolderImpl createFolder(ArtistSimple artist, CategoryItem parent) {
        FolderImpl f = new FolderImpl(genFolderId());
        f.setPath(artist.href + "/tracks");
        f.setmType(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS);
        f.setTitle(artist.name);
        f.setSpotifyId(artist.id);
        if (parent != null) f.parent = parent.getID();
        f.setSpotifyId(artist.id);
        return f;
    }

    /**
     * Category folder shown as a grid; its path lists the category's playlists, and the first icon
     * becomes its cover.
     */
    private FolderImpl createFolder(com.telvitor.plugin.spotify.api.models.Category category, CategoryItem parent) {
        FolderImpl f = new FolderImpl(genFolderId());
        f.setPath(category.href + "/playlists");
        f.setTitle(category.name);
        if (category.icons.size() > 0) f.setCover(category.icons.get(0).url);
        if (parent != null) f.parent = parent.getID();
        f.setSpotifyId(category.id);
        f.setDisplayType(Category.DISPLAY_TYPE.DISPLAY_TYPE_GRID);
        return f;
    }

    /**
     * Playlist folder whose item count comes from the playlist's track total, when present, before
     * any track is loaded.
     */
    private FolderImpl createFolder(Playlist playlist, CategoryItem parent) {
        FolderImpl f = new FolderImpl(genFolderId());
        f.setPath(playlist.href + "/tracks");
        f.setTitle(playlist.name);
        f.setmType(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        if (playlist.tracks != null) f.itemsCount = playlist.tracks.total;
        if (playlist.images.size() > 0) f.setCover(playlist.images.get(0).url);
        if (playlist.owner != null) f.setOwnerId(playlist.owner.id);
        if (parent != null) f.parent = parent.getID();
        f.setSpotifyId(playlist.id);
        return f;
    }

    /**
     * Unlike the other factories, this reuses the first stored folder with the same Spotify id.
     * Browsing the user's playlists again therefore keeps each playlist's folder id and only
     * refreshes its fields, instead of allocating a new id.
     */
    private FolderImpl createFolder(PlaylistSimple playlist, CategoryItem parent) {
        FolderImpl[] fs = getFolderBySpotifyId(playlist.id);
        FolderImpl f;
        if (fs == null || fs.length <= 0) f = new FolderImpl(genFolderId());
        else f = fs[0];
        f.setPath(playlist.href + "/tracks");
        f.setTitle(playlist.name);
        f.setmType(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        if (playlist.tracks != null) f.itemsCount = playlist.tracks.total;
        if (playlist.images.size() > 0) f.setCover(playlist.images.get(0).url);
        if (playlist.owner != null) f.setOwnerId(playlist.owner.id);
        if (parent != null) f.parent = parent.getID();
        f.setSpotifyId(playlist.id);
        return f;
    }

    /**
     * Same positional read as createFolder, but it always returns a PlaylistImpl. getCategoryItem
     * uses it only for rows of type FOLDER_TYPE_PLAYLIST, while getPlaylist and
     * getPlaylistBySpotifyId use it for any row.
     */
    private PlaylistImpl createPlaylist(Cursor cursor) {
        PlaylistImpl f = new PlaylistImpl(cursor.getInt(0));
        f.setCover(R.drawable.playlist_icon_gray);
        f.setmType(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        f.setTitle(cursor.getString(1));
        f.setPath(cursor.getString(2));
        f.setDescription(cursor.getString(3));
        f.setCover(cursor.getString(4));
        f.parent = cursor.getInt(5);
        f.loaded = cursor.getInt(6) == 1;
        f.itemsCount = cursor.getInt(10);
        String items = cursor.getString(7);
        if (items != null) {
            String[] is = items.split(",");
            int[] ids = new int[is.length];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = Integer.parseInt(is[i]);
            }
            f.setItems(ids);
            f.loadedCount = ids.length;
        }
        f.mMoreTracksPath = cursor.getString(9);
        f.setAlbumId(cursor.getInt(11));
        f.setSpotifyId(cursor.getString(12));
        f.setOwnerId(cursor.getString(13));
        f.setTitle(cursor.getInt(14));
        return f;

    }

    /**
     * Reads a track row by position: 0 id, 1 title, 2 album name, 3 album id, 4 artist, 5
     * description, 6 Spotify id, 7 cover, 8 parent. Recents rows get recentId as their folder
     * instead of column 8, because addRecent writes no parent column.
     */
    private TrackImpl createTrack(Cursor cursor, boolean recent) throws MediaDBException {
        TrackImpl track;
        if (recent) track = new TrackImpl(cursor.getInt(0));
        else track = new TrackImpl(cursor.getInt(0));
        if (recent) track.setFolderID(recentId);
        else track.setFolderID(cursor.getInt(8));
        track.setTitle(cursor.getString(1));
        track.setAlbum(cursor.getInt(3), cursor.getString(2));
        track.setArtist(cursor.getString(4));
        track.setDescription(cursor.getString(5));
        track.setSpotifyId(cursor.getString(6));
        track.setCoverUrl(cursor.getString(7));
        return track;
    }

    /**
     * Builds a radio track from an Echo Nest song. Only the first linked Spotify track is used, so
     * the song's tracks list must be non-empty, and parent must be non-null. The id comes from the
     * folder counter.
     */
    private TrackImpl createTrack(EchoNestSong song, CategoryItem parent) throws MediaDBException {
        TrackImpl track;
        track = new TrackImpl(genFolderId());
        track.setTitle(song.title);
        track.setDescription(song.artist);
        track.setSpotifyId(song.tracks.get(0).id);
        track.setFolderID(parent.getID());
        return track;
    }

    /**
     * Track without a folder, used for search hits. The description prefers "Artist - Album", then
     * the artist alone, then the album name, and only the first artist is kept. The Spotify URI
     * becomes the Spotify id, and the duration in milliseconds is narrowed to int.
     */
    private TrackImpl createTrack(Track t) throws MediaDBException {
        TrackImpl track;
        track = new TrackImpl(genFolderId());
        track.setTitle(t.name);
        if (t.artists != null && t.artists.size() > 0 && t.album != null) {
            track.setDescription(t.artists.get(0).name + " - " + t.album.name);
            track.setArtist(t.artists.get(0).name);
            track.setAlbum(t.album);

        } else if (t.artists != null && t.artists.size() > 0) {
            track.setArtist(t.artists.get(0).name);
            track.setDescription(t.artists.get(0).name);
        } else if (t.album != null) {
            track.setAlbum(t.album);
            track.setDescription(t.album.name);
        }
        track.setSpotifyId(t.uri);
        if (t.album != null && t.album.images != null && t.album.images.size() > 0) {
            track.setCoverUrl(t.album.images.get(0).url);
        }
        track.setDuration((int) t.duration_ms);
        return track;
    }

    /**
     * Track inside a folder, with a fallback chain for album data. When the track has artists but
     * no album and the folder has a nonzero album id, the folder's id and title stand in: artist
     * "X" in folder "Y" gives the description "X - Y". The cover falls back to the folder's cover
     * when the track's album has no image. parent must be non-null.
     */
    private TrackImpl createTrack(Track t, FolderImpl parent) throws MediaDBException {
        TrackImpl track;
        track = new TrackImpl(genFolderId());
        track.setTitle(t.name);
        if (t.artists != null && t.artists.size() > 0 && t.album != null) {
            track.setDescription(t.artists.get(0).name + " - " + t.album.name);
            track.setArtist(t.artists.get(0).name);
            track.setAlbum(t.album);
        } else if (t.artists != null && t.artists.size() > 0 && parent.getAlbumId() != 0) {
            track.setArtist(t.artists.get(0).name);
            track.setAlbum(parent.getAlbumId(), parent.getTitle());
            track.setDescription(t.artists.get(0).name + " - " + parent.getTitle());
        } else if (t.artists != null && t.artists.size() > 0) {
            track.setArtist(t.artists.get(0).name);
            track.setDescription(t.artists.get(0).name);
        } else if (t.album != null) {
            track.setAlbum(t.album);
            track.setDescription(t.album.name);
        } else if (parent.getAlbumId() != 0) {
            track.setAlbum(parent.getAlbumId(), parent.getTitle());
            track.setDescription(parent.getTitle());
        }
        track.setSpotifyId(t.uri);
        track.setFolderID(parent.getID());
        if (t.album != null && t.album.images != null && t.album.images.size() > 0) {
            track.setCoverUrl(t.album.images.get(0).url);
        } else track.setCoverUrl(parent.getCoverUrl());
        track.setDuration((int) t.duration_ms);
        return track;
    }

    /**
     * Same fallback chain as the FolderImpl overload, for tracks whose parent is a PlaylistImpl.
     */
    private TrackImpl createTrack(Track t, PlaylistImpl parent) throws MediaDBException {
        TrackImpl track;
        track = new TrackImpl(genFolderId());
        track.setTitle(t.name);
        if (t.artists != null && t.artists.size() > 0 && t.album != null) {
            track.setDescription(t.artists.get(0).name + " - " + t.album.name);
            track.setArtist(t.artists.get(0).name);
            track.setAlbum(t.album);
        } else if (t.artists != null && t.artists.size() > 0 && parent.getAlbumId() != 0) {
            track.setArtist(t.artists.get(0).name);
            track.setAlbum(parent.getAlbumId(), parent.getTitle());
            track.setDescription(t.artists.get(0).name + " - " + parent.getTitle());
        } else if (t.artists != null && t.artists.size() > 0) {
            track.setArtist(t.artists.get(0).name);
            track.setDescription(t.artists.get(0).name);
        } else if (t.album != null) {
            track.setAlbum(t.album);
            track.setDescription(t.album.name);
        } else if (parent.getAlbumId() != 0) {
            track.setAlbum(parent.getAlbumId(), parent.getTitle());
            track.setDescription(parent.getTitle());
        }
        track.setSpotifyId(t.uri);
        track.setFolderID(parent.getID());
        if (t.album != null && t.album.images != null && t.album.images.size() > 0) {
            track.setCoverUrl(t.album.images.get(0).url);
        } else track.setCoverUrl(parent.getCoverUrl());
        track.setDuration((int) t.duration_ms);
        return track;
    }

    /**
     * Removes library rows by Spotify id; the folder row itself stays in the folders table.
     */
    private void deletePlaylistFromUserLibrary(String id) {
        SQLiteDatabase db = getSpotifySQLiteDB().getWritableDatabase();
        String selection = "spotify_id = ?";
        String[] selectionArgs = {id};
        db.delete("playlists", selection, selectionArgs);
    }

    /**
     * Loads every row of the tracks table. Rows that fail to convert are printed and skipped. The
     * track refresh code calls this and scans the whole result for each updated track.
     */
    private TrackImpl[] getAllTracks() {
        List<TrackImpl> l = new ArrayList<>();
        SQLiteDatabase db = getSpotifySQLiteDB().getReadableDatabase();
        String[] projection = null;
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;
        Cursor cursor = db.query("tracks", // The table to query
                projection, // The columns to return
                selection, // The columns for the WHERE clause
                selectionArgs, // The values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                sortOrder // The sort order
        );
        while (cursor.moveToNext()) {
            try {
                l.add(createTrack(cursor, false));
            } catch (MediaDBException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        TrackImpl[] result = new TrackImpl[l.size()];
        result = l.toArray(result);
        return result;
    }

    /**
     * Creates the instance on the first call, which runs the whole constructor, including its
     * database writes and the background playlist load.
     */
    public static SpotifyDB getInstance() {
        if (mSpotifyDB == null)
            mSpotifyDB = new SpotifyDB();
        return mSpotifyDB;
    }

    /**
     * Default mode, without the multi-process flag.
     */
    private static SharedPreferences getSpotifyPrefs() {
        return getSpotifyPrefs(Context.MODE_PRIVATE);
    }

    /**
     * All preference access goes through this file. Only the user id read and the save and clear
     * paths pass the multi-process flag.
     */
    private static SharedPreferences getSpotifyPrefs(int mode) {
        return App.get().getSharedPreferences(SPOTIFY_PREFS_KEY, mode);
    }

    /**
     * The first access creates the helper and immediately calls clearTables on it. This happens in
     * the constructor's first addFolder, and again after clearUserAndDB drops the helper.
     */
    private SpotifySQLiteDB getSpotifySQLiteDB() {
        if (mSpotifySQLiteDB == null) {
            mSpotifySQLiteDB = new SpotifySQLiteDB(App.get());
            mSpotifySQLiteDB.clearTables();
        }
        return mSpotifySQLiteDB;
    }

    /**
     * Falls back to "US" when no country has been saved.
     */
    public static String getUserCountry() {
        return getSpotifyPrefs().getString("userCountry", "US");
    }

    public static String getUserId() {
        return getSpotifyPrefs(Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).getString("userID", "");
    }

    /**
     * "" when no token has been saved.
     */
    public static String getUserToken() {
        return getSpotifyPrefs().getString("token", "");
    }

    /**
     * false until saveUser stores true.
     */
    public static boolean isUserPremium() {
        return getSpotifyPrefs().getBoolean("userPremium", false);
    }

    /**
     * true once saveUser has stored a non-empty id.
     */
    public static boolean isUserSaved() {
        return !getUserId().isEmpty();
    }

    /**
     * Posts an update for one folder id within a category; notifyCategoryUpdated posts a
     * category-wide update instead.
     */
    private void notifyCategoryItemUpdated(IMediaDB.CATEGORY_TYPE type, int folderID) {
        EventBusManager.postMessageByBus(new EventBusManager.MediaDBEvent(EventBusManager.MediaDBEvent.EventType.CATEGORY_ITEM_UPDATED, type, folderID));
    }

    /**
     * Category-wide event in which only the category type is set.
     */
    private void notifyCategoryUpdated(IMediaDB.CATEGORY_TYPE type) {
        EventBusManager.MediaDBEvent event = new EventBusManager.MediaDBEvent(EventBusManager.MediaDBEvent.EventType.CATEGORY_UPDATED);
        event.categoryType = type;
        EventBusManager.postMessageByBus(event);
    }

    /**
     * Writes the id, country and premium flag together in one commit; the token is saved
     * separately by saveUserToken.
     */
    public static void saveUser(String id, String country, boolean premium) {
        SharedPreferences pref = getSpotifyPrefs(Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("userCountry", country);
        editor.putString("userID", id);
        editor.putBoolean("userPremium", premium);
        editor.commit();
    }

    /**
     * The token is committed on its own, in default mode.
     */
    public static void saveUserToken(String s) {
        getSpotifyPrefs().edit().putString("token", s).commit();
    }

    /**
     * Rebuilds the library table from one browse page: the table is dropped first, then each item
     * is inserted with the hash of its Spotify id as key. Every item must be a FolderImpl with a
     * non-null Spotify id.
     */
    private void updateUserPlaylistsLibrary(List<CategoryItem> items) {
        SQLiteDatabase db = getSpotifySQLiteDB().getWritableDatabase();
        getSpotifySQLiteDB().dropPlaylistsTable();
        for (CategoryItem i : items) {
            FolderImpl f = (FolderImpl) i;
            ContentValues parentContentValues = new ContentValues();
            parentContentValues.put("_id", f.getSpotifyId().hashCode());
            parentContentValues.put("name", f.getTitle());
            parentContentValues.put("description", f.getDescription());
            parentContentValues.put("spotify_id", f.getSpotifyId());
            db.insert("playlists", null, parentContentValues);
        }
    }

    /**
     * Inserts one folders row whose columns mirror what createFolder reads by position. Item ids
     * are joined with commas, so {5, 9, 12} becomes "5,9,12", and parent_id is taken directly from
     * getParentId. The stored description is the origin description, whereas updateFolder stores
     * getDescription.
     */
    public void addFolder(FolderImpl f) {
        SQLiteDatabase db = getSpotifySQLiteDB().getWritableDatabase();
        ContentValues folderContentValues = new ContentValues();
        folderContentValues.put("_id", f.getID());
        folderContentValues.put("name", f.getTitle());
        folderContentValues.put("path", f.getPath());
        folderContentValues.put("description", f.getOriginDescription());
        folderContentValues.put("cover", f.getCoverUrl());
        folderContentValues.put("loaded", f.loaded ? 1 : 0);
        folderContentValues.put("more_tracks", f.mMoreTracksPath);
        folderContentValues.put("album_id", f.getAlbumId());
        int[] items = f.getItemsIds();
        if (items != null) {
            String itemsString = String.valueOf(items[0]);
            for (int index = 1; index < items.length; index++)
                itemsString = itemsString + "," + String.valueOf(items[index]);
            folderContentValues.put("items", itemsString);
        }
        folderContentValues.put("parent_id", f.getParentId());
        // Folder type stored in the DB: by class first, then by category type for plain folders
        int type_id = FOLDER_TYPE_FOLDER;
        if (f instanceof RadioImpl) type_id = FOLDER_TYPE_RADIO;
        else if (f instanceof PlaylistsImpl) type_id = FOLDER_TYPE_PLAYLISTS;
        else if (f instanceof AlbumsImpl) type_id = FOLDER_TYPE_ALBUMS;
        else if (f instanceof ArtistsImpl) type_id = FOLDER_TYPE_ARTISTS;
        else if (f instanceof RecentImpl) type_id = FOLDER_TYPE_RECENTS;
        else if (f instanceof MySongsImpl) type_id = FOLDER_TYPE_SONGS;
        // Folders whose class matched none of the checks above reach this switch. Category types
        // it does not list, such as songs, keep FOLDER_TYPE_FOLDER.
        if (type_id == FOLDER_TYPE_FOLDER) {
            IMediaDB.CATEGORY_TYPE c_type = f.getType();
            switch (c_type) {
                case CATEGORY_TYPE_PLAYLISTS:
                    type_id = FOLDER_TYPE_PLAYLIST;
                    break;
                case CATEGORY_TYPE_REMOTE_ALBUMS:
                    type_id = FOLDER_TYPE_ALBUM;
                    break;
                case CATEGORY_TYPE_ARTISTS:
                    type_id = FOLDER_TYPE_ARTIST;
                    break;
                case CATEGORY_TYPE_FOLDERS:
                    type_id = FOLDER_TYPE_FOLDER;
                    break;
                default:
                    break;
            }
        }
        folderContentValues.put("folder_type", type_id);
        folderContentValues.put("items_count", f.itemsCount);
        folderContentValues.put("spotify_id", f.getSpotifyId());
        folderContentValues.put("playlist_owner", f.getOwnerId());
        folderContentValues.put("resources_title", f.getRecouresTitle());
        db.insert("folders", null, folderContentValues);
    }

    /**
     * Playlist version: the row is always typed FOLDER_TYPE_PLAYLIST and parented to the user's
     * playlists folder, whatever the playlist's own parent is.
     */
    public void addFolder(PlaylistImpl p) {
        SQLiteDatabase db = getSpotifySQLiteDB().getWritableDatabase();
        ContentValues folderContentValues = new ContentValues();
        folderContentValues.put("_id", p.getID());
        folderContentValues.put("name", p.getTitle());
        folderContentValues.put("path", p.getPath());
        folderContentValues.put("description", p.getOriginDescription());
        folderContentValues.put("cover", p.getCoverUrl());
        folderContentValues.put("loaded", p.loaded ? 1 : 0);
        folderContentValues.put("more_tracks", p.mMoreTracksPath);
        folderContentValues.put("album_id", p.getAlbumId());
        int[] items = p.getItemsIds();
        if (items != null) {
            String itemsString = String.valueOf(items[0]);
            for (int index = 1; index < items.length; index++)
                itemsString = itemsString + "," + String.valueOf(items[index]);
            folderContentValues.put("items", itemsString);
        }
        folderContentValues.put("parent_id", myPlaylistsFolderId);
        int type_id = FOLDER_TYPE_PLAYLIST;
        folderContentValues.put("folder_type", type_id);
        folderContentValues.put("items_count", p.itemsCount);
        folderContentValues.put("spotify_id", p.getSpotifyId());
        folderContentValues.put("playlist_owner", p.getOwnerId());
        folderContentValues.put("resources_title", p.getRecouresTitle());
        db.insert("folders", null, folderContentValues);
    }

    /**
     * Creates the playlist on the server under the saved user id, copies the server's name, path,
     * count, cover, owner and id onto p, and writes p's row. The playlists root gets the new item
     * only when it is already loaded, and the root row is written either way. A library row and a
     * playlists category event follow.
     */
    public PlaylistSimple addPlaylist(PlaylistImpl p) throws MediaDBException {
        PlaylistSimple playlist;
        try {
            playlist = mSpotifyAPI.addPlaylist(p.getTitle(), getUserId());
            p.setPath(playlist.href + "/tracks");
            p.setTitle(playlist.name);
            p.setmType(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
            // The server reply must include a tracks object; its total becomes the count.
            p.itemsCount = playlist.tracks.total;
            if (playlist.images.size() > 0) p.setCover(playlist.images.get(0).url);
            if (playlist.owner != null) p.setOwnerId(playlist.owner.id);
            p.setSpotifyId(playlist.id);
            updateFolder(p);
            FolderImpl f = getFolder(myPlaylistsFolderId);
            if (f.loaded) f.addItem(p);
            updateFolder(f);
            addPlaylistToUserLibrary(p);
            notifyCategoryUpdated(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            throw new MediaDBException("Invalid URL: ");
        } catch (NetworkStateException e) {
            e.printStackTrace();
            throw new MediaDBException("Unable to execute this operation");
        } catch (IOException e) {
            e.printStackTrace();
            throw new MediaDBException("Unable to execute this operation");
        }
        return playlist;
    }

    /**
     * Looks the track up through getTrack; if it is missing, the error is printed and nothing is
     * recorded.
     */
    public void addRecent(int id) {
        TrackImpl track = null;
        try {
            track = getTrack(id);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
        if (track != null) addRecent(track);
    }

    /**
     * Inserts into recents without a parent column; getRecent later assigns recentId. The argument
     * must be a TrackImpl, because three of its fields are read through casts.
     */
    public void addRecent(com.telvitor.db.models.Track track) {
        SQLiteDatabase db = getSpotifySQLiteDB().getWritableDatabase();
        ContentValues trackValues = new ContentValues();
        trackValues.put("_id", track.getID());
        trackValues.put("name", track.getTitle());
        trackValues.put("album", track.getAlbumName());
        trackValues.put("album_id", ((TrackImpl) track).getAlbumID());
        trackValues.put("artist", track.getArtistName());
        trackValues.put("description", ((TrackImpl) track).getDescription());
        trackValues.put("spotify_id", track.getURL());
        trackValues.put("cover", ((TrackImpl) track).getCoverUrl());
        db.insert("recents", null, trackValues);
    }

    /**
     * Appends tracks to On The Go. The ids are appended in memory, the count is set to loadedCount
     * afterwards, each track found in the tracks table is copied into the onthego table, and the
     * playlist row is written. Ids with no tracks row are still appended but get no onthego row.
     */
    public void addToNowPlaying(int[] items) {
        PlaylistImpl nowPlaying = getNowPlayingPlaylist();
        TrackImpl[] ts = getTracks(items);
        nowPlaying.appendItems(items);
        nowPlaying.itemsCount = nowPlaying.loadedCount;
        SQLiteDatabase db = getSpotifySQLiteDB().getWritableDatabase();
        for (TrackImpl track : ts) {
            ContentValues trackValues = new ContentValues();
            trackValues.put("_id", track.getID());
            trackValues.put("name", track.getTitle());
            trackValues.put("album", track.getAlbumName());
            trackValues.put("album_id", track.getAlbumID());
            trackValues.put("artist", track.getArtistName());
            trackValues.put("description", track.getDescription());
            trackValues.put("spotify_id", track.getURL());
            trackValues.put("cover", track.getCoverUrl());
            trackValues.put("parent_id", track.getFolderId());
            db.insert("onthego", null, trackValues);
        }
        updateFolder(nowPlaying);
    }

    /**
     * Stores a library song under the My Songs folder with the caller's album id, cover and
     * Spotify id; the description column gets the artist name.
     */
    public void addTrack(com.telvitor.db.models.Track t, int albumId, String cover, String spotifyId) {
        SQLiteDatabase db = getSpotifySQLiteDB().getWritableDatabase();
        ContentValues trackValues = new ContentValues();
        trackValues.put("_id", t.getID());
        trackValues.put("name", t.getTitle());
        trackValues.put("album", t.getAlbumName());
        trackValues.put("album_id", albumId);
        trackValues.put("artist", t.getArtistName());
        trackValues.put("description", t.getArtistName());
        trackValues.put("spotify_id", spotifyId);
        trackValues.put("cover", cover);
        trackValues.put("parent_id", mySongsFolderId);
        db.insert("tracks", null, trackValues);
        // Adds the track id to the folder counter: for example, a counter of 40 and track id 7
        // make it 47, so the next genFolderId returns 48.
        mGenFolderId += t.getID();
    }

    /**
     * Same as the previous overload, but with an explicit row id and the other fields taken from
     * the TrackImpl. The counter is raised by t.getID(), not by trackId.
     */
    public void addTrack(TrackImpl t, int trackId) {
        SQLiteDatabase db = getSpotifySQLiteDB().getWritableDatabase();
        ContentValues trackValues = new ContentValues();
        trackValues.put("_id", trackId);
        trackValues.put("name", t.getTitle());
        trackValues.put("album", t.getAlbumName());
        trackValues.put("album_id", t.getAlbumID());
        trackValues.put("artist", t.getArtistName());
        trackValues.put("description", t.getArtistName());
        trackValues.put("spotify_id", t.getSpotifyId());
        trackValues.put("cover", t.getCoverUrl());
        trackValues.put("parent_id", mySongsFolderId);
        db.insert("tracks", null, trackValues);
        mGenFolderId += t.getID();
    }

    /**
     * Adds uris to the remote playlist, raises the count by the number of local ids, and appends
     * the local tracks only when every earlier track was loaded. Example: count 10 and loaded 10,
     * then three ids give count 13, and 10 == 13 - 3, so they are appended. With loaded 5 the
     * check fails and they are not appended.
     */
    public void addTracksToPlaylist(PlaylistImpl p, String user, String uris, int[] items) throws MediaDBException {
        try {
            mSpotifyAPI.addTrackToPlaylist(p.getSpotifyId(), user, uris);
            p.itemsCount += items.length;
            updateFolder(p);
            if (p.loaded && p.loadedCount == p.itemsCount - items.length) p.appendItems(getTracks(items));
            notifyCategoryUpdated(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            throw new MediaDBException("Invalid URL: ");
        } catch (NetworkStateException e) {
            e.printStackTrace();
            throw new MediaDBException("Unable to execute this operation");
        } catch (IOException e) {
            e.printStackTrace();
            throw new MediaDBException("Unable to execute this operation");
        }
    }

    /**
     * Saves tracks to the user's library on the server and notifies both song categories; nothing
     * is written locally.
     */
    public void addTracksToUserLibrary(String ids) throws MediaDBException {
        try {
            mSpotifyAPI.addTrack(ids);
            notifyCategoryUpdated(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
            notifyCategoryUpdated(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC_SONGS);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            throw new MediaDBException("Invalid URL: ");
        } catch (NetworkStateException e) {
            e.printStackTrace();
            throw new MediaDBException("Unable to execute this operation");
        } catch (IOException e) {
            e.printStackTrace();
            throw new MediaDBException("Unable to execute this operation");
        }
    }

    /**
     * Fetches the first page for a folder, branching on its class; the first matching instanceof
     * wins. The order is user playlists, saved albums, saved artists, PlaylistImpl, ArtistImpl,
     * and a generic branch for everything else, radio stations included. Each branch stores what
     * it creates and sets result.items, morePath (the next page URL) and itemsCount. result.items
     * stays unset when nothing was created.
     */
    public SpotifyDBResult browse(CategoryItem folder) throws MediaDBException {
        SpotifyDBResult result = new SpotifyDBResult();
        if (folder instanceof PlaylistsImpl) {
            // Playlist pages go through createFolder(PlaylistSimple), which reuses stored folders
            // by Spotify id.
            SpotifyResponsePlaylists response = browseApiPlaylists(((PlaylistsImpl) folder).getPath());
            List<Integer> folders = new ArrayList<Integer>();
            List<CategoryItem> items = new ArrayList<CategoryItem>();
            // A reply without items leaves the result at its defaults and the library table
            // unchanged.
            if (response.items != null) {
                for (PlaylistSimple playlist : response.items) {
                    FolderImpl f = createFolder(playlist, (PlaylistsImpl) folder);
                    folders.add(f.getID());
                    items.add(f);
                    addFolder(f);
                }

                // next is the URL of the following page and total is the server's count over all
                // pages, so itemsCount can exceed items.length.
                result.morePath = response.next;
                result.itemsCount = response.total;
            }
            if (items.size() > 0) {
                result.items = new CategoryItem[items.size()];
                result.items = items.toArray(result.items);
                // The first page replaces the library table; getMoreItems does not do this.
                updateUserPlaylistsLibrary(items);
            }

        } else if (folder instanceof AlbumsImpl) {
            // Saved-track page regrouped by album. The first track of an album in this page
            // creates the album's folder, and later tracks find that folder again by Spotify id
            // among rows parented to this root.
            SpotifyResponse response = browseApi(((AlbumsImpl) folder).getPath());
            List<FolderImpl> collections = new ArrayList<FolderImpl>();
            List<String> collectionsIDs = new ArrayList<String>();
            if (response.items != null) {
                for (GeneralTrack item : response.items) {
                    Track track = item.track;
                    FolderImpl f = null;
                    TrackImpl t = null;
                    // A GeneralTrack either wraps a track in item.track or carries the track
                    // fields itself, since it is passed where a Track is expected; both shapes are
                    // grouped the same way.
                    if (track != null && track.album != null) {
                        String artists = "";
                        if (track.artists != null && track.artists.size() > 0) {
                            artists = track.artists.get(0).name;
                            for (int i = 1; i < track.artists.size(); i++) {
                                artists += " & " + track.artists.get(i).name;
                            }
                        }
                        // The joined artist names are written into album_type so that
                        // createFolder(AlbumSimple) uses them as the folder description, for
                        // example "A & B".
                        track.album.album_type = artists;
                        FolderImpl parent = null;
                        // collectionsIDs holds the album ids already turned into folders in this
                        // page. It is a List, so each check scans it from the start.
                        if (!collectionsIDs.contains(track.album.id)) {
                            f = createFolder(track.album, (AlbumsImpl) folder);
                            collectionsIDs.add(track.album.id);
                            parent = f;
                        } else {
                            // Finds the folder created earlier in this page through the table,
                            // keeping the match parented to this root; if none matches, parent
                            // stays null.
                            FolderImpl[] fs = getFolderBySpotifyId(track.album.id);
                            for (FolderImpl ff : fs) {
                                if (ff.getParentId() == ((AlbumsImpl) folder).getID()) parent = ff;
                            }
                        }
                        // The track is parented to that album folder, so its folder id and
                        // fallback cover come from it.
                        t = createTrack(track, parent);
                    } else if (item.album != null) {
                        String artists = "";
                        if (item.artists != null && item.artists.size() > 0) {
                            artists = item.artists.get(0).name;
                            for (int i = 1; i < item.artists.size(); i++) {
                                artists += " & " + item.artists.get(i).name;
                            }
                        }
                        item.album.album_type = artists;
                        FolderImpl parent = null;
                        if (!collectionsIDs.contains(item.album.id)) {
                            f = createFolder(item.album, (AlbumsImpl) folder);
                            collectionsIDs.add(item.album.id);
                            parent = f;
                        } else {
                            FolderImpl[] fs = getFolderBySpotifyId(item.album.id);
                            for (FolderImpl ff : fs) {
                                if (ff.getParentId() == ((AlbumsImpl) folder).getID()) parent = ff;
                            }
                        }
                        t = createTrack(item, parent);
                    }
                    // Each track is stored whether or not its album folder is new.
                    addTrack(t);
                    // A new album folder is marked loaded, gets its first track and is stored.
                    // Later tracks are added to the in-memory folder whose album id matches the
                    // track's.
                    if (f != null) {
                        f.loaded = true;
                        f.addItem(t);
                        collections.add(f);
                        addFolder(f);
                    } else {
                        for (FolderImpl ff : collections) {
                            if (ff.getAlbumId() == t.getAlbumID()) {
                                ff.addItem(t);
                            }
                        }
                    }
                }
                // Album folders are sorted by title, ignoring case; for example, "abba" sorts
                // before "Beatles".
                Collections.sort(collections, new Comparator<FolderImpl>() {
                    @Override
                    public int compare(FolderImpl lhs, FolderImpl rhs) {
                        return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
                    }
                });
                result.morePath = response.next;
                // The count is the number of distinct albums in this page, not the server's total.
                result.itemsCount = collectionsIDs.size();
            }
            // result.items stays null when the page held no usable tracks.
            if (collections.size() > 0) {
                result.items = new CategoryItem[collections.size()];
                result.items = collections.toArray(result.items);
            }
        } else if (folder instanceof ArtistsImpl) {
            // Saved-track page regrouped by first artist. list collects the new artist ids
            // comma-joined, such as "a1,a2", for LoadArtistInformationTask to fetch names and
            // images.
            SpotifyResponse response = browseApi(((ArtistsImpl) folder).getPath());
            List<FolderImpl> collections = new ArrayList<FolderImpl>();
            List<String> collectionsIDs = new ArrayList<String>();
            String list = "";
            if (response.items != null) {
                for (GeneralTrack item : response.items) {
                    Track track = item.track;
                    FolderImpl f = null;
                    TrackImpl t = null;
                    // Only the first artist of each track is considered, so a non-null artist list
                    // must also be non-empty.
                    if (track != null && track.artists != null) {
                        FolderImpl parent = null;
                        if (!collectionsIDs.contains(track.artists.get(0).id)) {
                            f = createFolder(track.artists.get(0), (ArtistsImpl) folder);
                            parent = f;
                            collectionsIDs.add(track.artists.get(0).id);
                            if (!list.isEmpty()) list += ",";
                            list += track.artists.get(0).id;
                        } else {
                            FolderImpl[] fs = getFolderBySpotifyId(track.artists.get(0).id);
                            for (FolderImpl ff : fs) {
                                if (ff.getParentId() == ((ArtistsImpl) folder).getID()) parent = ff;
                            }
                        }
                        t = createTrack(track, parent);
                    } else if (item.artists != null) {
                        FolderImpl parent = null;
                        if (!collectionsIDs.contains(item.artists.get(0).id)) {
                            f = createFolder(item.artists.get(0), (ArtistsImpl) folder);
                            parent = f;
                            collectionsIDs.add(item.artists.get(0).id);
                            if (!list.isEmpty()) list += ",";
                            list += item.artists.get(0).id;
                        } else {
                            FolderImpl[] fs = getFolderBySpotifyId(item.artists.get(0).id);
                            for (FolderImpl ff : fs) {
                                if (ff.getParentId() == ((ArtistsImpl) folder).getID()) parent = ff;
                            }
                        }
                        t = createTrack(item, parent);
                    }
                    if (f != null) {
                        f.loaded = true;
                        App.get().getResources().getQuantityString(R.plurals.Nsongs, f.itemsCount + 1, f.itemsCount + 1);
                        f.setDescription(String.valueOf(f.itemsCount));
                        f.addItem(t);
                        collections.add(f);
                        addFolder(f);
                    } else {
                        for (FolderImpl ff : collections) {
                            // A track of an artist seen earlier is matched to that artist's folder
                            // through the track's folder id, which was set from the parent found
                            // above.
                            if (t != null && ff.getID() == t.getFolderId()) {
                                App.get().getResources().getQuantityString(R.plurals.Nsongs, ff.itemsCount + 1, ff.itemsCount + 1);
                                ff.setDescription(String.valueOf(ff.itemsCount));
                                ff.addItem(t);
                            }
                        }
                    }
                    // Stored after grouping, unlike the albums branch, where the track is stored
                    // first.
                    addTrack(t);
                }
                Collections.sort(collections, new Comparator<FolderImpl>() {
                    @Override
                    public int compare(FolderImpl lhs, FolderImpl rhs) {
                        return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
                    }
                });
                result.morePath = response.next;
                result.itemsCount = collectionsIDs.size();
                // Runs in the background and updates the stored folders, not the objects returned
                // in this result.
                new LoadArtistInformationTask().execute(list);
            }
            if (collections.size() > 0) {
                result.items = new CategoryItem[collections.size()];
                result.items = collections.toArray(result.items);
            }
        } else if (folder instanceof PlaylistImpl) {
            // A PlaylistImpl path can answer with any of several sections. Each present section is
            // converted and stored, and each later section overwrites morePath and itemsCount. The
            // last present section, in the order categories, playlists, artists, albums, tracks,
            // items, therefore decides the paging.
            SpotifyResponse response = browseApi(((PlaylistImpl) folder).getPath());
            List<CategoryItem> collections = new ArrayList<CategoryItem>();
            if (response.categories != null) {
                for (com.telvitor.plugin.spotify.api.models.Category category : response.categories.items) {
                    // The "Top Lists" category is left out; its playlists are reachable from the
                    // top-lists root built in the constructor.
                    if (category.name.equals("Top Lists")) continue;
                    FolderImpl f = createFolder(category, ((PlaylistImpl) folder));
                    collections.add(f);
                    addFolder(f);
                }
                result.morePath = response.categories.next;
                result.itemsCount = response.categories.total;
            }
            if (response.playlists != null) {
                for (Playlist playlist : response.playlists.items) {
                    FolderImpl f = createFolder(playlist, ((PlaylistImpl) folder));
                    collections.add(f);
                    addFolder(f);
                }
                result.morePath = response.playlists.next;
                result.itemsCount = response.playlists.total;
            }
            if (response.artists != null) {
                for (Artist artist : response.artists.items) {
                    FolderImpl f = createFolder(artist, ((PlaylistImpl) folder));
                    collections.add(f);
                    addFolder(f);
                }
                result.morePath = response.artists.next;
                result.itemsCount = response.artists.total;
            }
            if (response.albums != null) {
                HashMap<String, Integer> ids = new HashMap<>();
                for (Album album : response.albums.items) {
                    FolderImpl f = createFolder(album, ((PlaylistImpl) folder));
                    collections.add(f);
                    addFolder(f);
                    // Albums with an empty description, meaning no artist names arrived, are
                    // mapped from Spotify id to folder id so that LoadAlbumInformationTask can
                    // fill them in.
                    if (f.getDescription().isEmpty()) ids.put(album.id, f.getID());
                }
                new LoadAlbumInformationTask().execute(ids);
                result.morePath = response.albums.next;
                result.itemsCount = response.albums.total;
            }
            if (response.tracks != null) {
                for (Track track : response.tracks.items) {
                    addTrack(createTrack(track, ((PlaylistImpl) folder)));
                }
                result.morePath = response.tracks.next;
                result.itemsCount = response.tracks.total;
            }
            // Items are either wrapped tracks or bare GeneralTracks; both become tracks parented
            // to this playlist and are returned as well as stored.
            if (response.items != null) {
                for (GeneralTrack track : response.items) {
                    TrackImpl f;
                    if (track.track != null) f = createTrack(track.track, ((PlaylistImpl) folder));
                    else f = createTrack(track, ((PlaylistImpl) folder));
                    collections.add(f);
                    addTrack(f);
                }
                result.morePath = response.next;
                result.itemsCount = response.total;
            }
            if (collections.size() > 0) {
                result.items = new CategoryItem[collections.size()];
                result.items = collections.toArray(result.items);
            }
        } else if (folder instanceof ArtistImpl) {
            List<CategoryItem> collections = new ArrayList<CategoryItem>();
            try {
                // Asks only for releases of album type. API errors are printed, and an empty
                // result is returned instead of an exception.
                PagerAlbums response = mSpotifyAPI.browseArtist(((ArtistImpl) folder).getPath() + "?album_type=album");
                if (response.items != null) {
                    HashMap<String, Integer> ids = new HashMap<>();
                    for (Album album : response.items) {
                        FolderImpl f = createFolder(album, ((ArtistImpl) folder));
                        collections.add(f);
                        addFolder(f);
                        if (f.getDescription().isEmpty()) ids.put(album.id, f.getID());
                    }
                    new LoadAlbumInformationTask().execute(ids);
                    result.morePath = response.next;
                    result.itemsCount = response.total;
                }
                if (collections.size() > 0) {
                    result.items = new CategoryItem[collections.size()];
                    result.items = collections.toArray(result.items);
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (NetworkStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Generic branch: the same section handling as the PlaylistImpl branch, plus Echo Nest
            // songs for radio stations.
            SpotifyResponse response = browseApi(((FolderImpl) folder).getPath());
            List<CategoryItem> collections = new ArrayList<CategoryItem>();
            if (response.response != null) {
                for (EchoNestSong song : response.response.songs) {
                    TrackImpl f = createTrack(song, ((FolderImpl) folder));
                    collections.add(f);
                    addTrack(f);
                }
                // An Echo Nest reply has no next link, so paging re-requests the same station URL,
                // and the count is fixed at 20, the results size in that URL.
                result.morePath = ((FolderImpl) folder).getPath();
                result.itemsCount = 20;
            }
            if (response.categories != null) {
                for (com.telvitor.plugin.spotify.api.models.Category category : response.categories.items) {
                    if (category.name.equals("Top Lists")) continue;
                    FolderImpl f = createFolder(category, ((FolderImpl) folder));
                    collections.add(f);
                    addFolder(f);
                }
                // Each later section below overwrites this paging value when it is present, as in
                // the PlaylistImpl branch.
                result.morePath = response.categories.next;
                result.itemsCount = response.categories.total;
            }
            if (response.playlists != null) {
                for (Playlist playlist : response.playlists.items) {
                    FolderImpl f = createFolder(playlist, ((FolderImpl) folder));
                    collections.add(f);
                    addFolder(f);
                }
                result.morePath = response.playlists.next;
                result.itemsCount = response.playlists.total;
            }
            if (response.artists != null) {
                for (Artist artist : response.artists.items) {
                    FolderImpl f = createFolder(artist, ((FolderImpl) folder));
                    collections.add(f);
                    addFolder(f);
                }
                result.morePath = response.artists.next;
                result.itemsCount = response.artists.total;
            }
            if (response.albums != null) {
                HashMap<String, Integer> ids = new HashMap<>();
                for (Album album : response.albums.items) {
                    FolderImpl f = createFolder(album, ((FolderImpl) folder));
                    collections.add(f);
                    addFolder(f);
                    if (f.getDescription().isEmpty()) ids.put(album.id, f.getID());
                }
                new LoadAlbumInformationTask().execute(ids);
                result.morePath = response.albums.next;
                result.itemsCount = response.albums.total;
            }
            if (response.tracks != null) {
                for (Track track : response.tracks.items) {
                    addTrack(createTrack(track, ((FolderImpl) folder)));
                }
                result.morePath = response.tracks.next;
                result.itemsCount = response.tracks.total;
            }
            if (response.items != null) {
                for (GeneralTrack track : response.items) {
                    TrackImpl f;
                    if (track.track != null) f = createTrack(track.track, ((FolderImpl) folder));
                    else f = createTrack(track, ((FolderImpl) folder));
                    collections.add(f);
                    addTrack(f);
                }
                result.morePath = response.next;
                result.itemsCount = response.total;
            }
            if (collections.size() > 0) {
                result.items = new CategoryItem[collections.size()];
                result.items = collections.toArray(result.items);
            }
        }
        return result;
    }

    /**
     * Public form of the playlist-page wrapper; it converts the same three exception types as the
     * other typed wrappers.
     */
    public SpotifyResponsePlaylists browseApiPlaylists(String path) throws MediaDBException {
        SpotifyResponsePlaylists response;
        try {
            response = mSpotifyAPI.browsePlaylists(path);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            throw new MediaDBException("Invalid URL: " + path);
        } catch (NetworkStateException e) {
            e.printStackTrace();
            throw new MediaDBException("Unable to browse selection");
        } catch (IOException e) {
            e.printStackTrace();
            throw new MediaDBException("Unable to browse selection");
        }
        return response;
    }

    /**
     * Asks the server whether the given ids are saved and returns the API call's boolean; errors
     * become MediaDBException.
     */
    public boolean checkUserLibrary(String ids) throws MediaDBException {
        boolean isSaved = false;
        try {
            isSaved = mSpotifyAPI.checkUserLibrary(ids);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            throw new MediaDBException("Invalid URL: ");
        } catch (NetworkStateException e) {
            e.printStackTrace();
            throw new MediaDBException("Unable to execute this operation");
        } catch (IOException e) {
            e.printStackTrace();
            throw new MediaDBException("Unable to execute this operation");
        }
        return isSaved;
    }

    /**
     * Clears stored user data and drops the helper; getSpotifySQLiteDB then creates a new one,
     * which clears its tables.
     */
    public void clearUserAndDB() {
        clearUser();
        mSpotifySQLiteDB = null;
        getSpotifySQLiteDB();
    }

    /**
     * Follows a playlist on the server, then records the stored playlist with playlistId in the
     * library table. If the playlists root is loaded, the playlist is also added there; the root
     * row is written either way.
     */
    public void folowPlaylist(String owner, String uris, int playlistId) throws MediaDBException {
        try {
            mSpotifyAPI.folowPlaylist(owner, uris);
            addPlaylistToUserLibrary(getPlaylist(playlistId));
            FolderImpl f = getFolder(myPlaylistsFolderId);
            if (f.loaded) f.addItem(getPlaylist(playlistId));
            updateFolder(f);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            throw new MediaDBException("Invalid URL: ");
        } catch (NetworkStateException e) {
            e.printStackTrace();
            throw new MediaDBException("Unable to execute this operation");
        } catch (IOException e) {
            e.printStackTrace();
            throw new MediaDBException("Unable to execute this operation");
        }
    }

    /**
     * Increments and then returns the counter under idLock, so the first id is 1, the next 2, and
     * no two calls of this method return the same value.
     */
    public int genFolderId() {
        synchronized (idLock) {
            mGenFolderId++;
            return mGenFolderId;
        }
    }

    /**
     * Ignores both arguments and behaves exactly like genFolderId().
     */
    public int genFolderId(String title, String path) {
        synchronized (idLock) {
            mGenFolderId++;
            return mGenFolderId;
        }
    }

    /**
     * Post-increment: the first call returns 0, the next 1. The lock is the instance, not idLock.
     */
    public synchronized int genTrackId() {
        return mGenTrackId++;
    }

    /**
     * Reads every folders row back into an object of the class given by its folder type.
     */
    public FolderImpl[] getAllFolders() {
        List<FolderImpl> l = new ArrayList<>();
        SQLiteDatabase db = getSpotifySQLiteDB().getReadableDatabase();
        String[] projection = null;
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;
        Cursor cursor = db.query("folders", // The table to query
                projection, // The columns to return
                selection, // The columns for the WHERE clause
                selectionArgs, // The values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                sortOrder // The sort order
        );
        while (cursor.moveToNext()) {
            FolderImpl folder = createFolder(cursor);
            l.add(folder);
        }
        cursor.close();
        FolderImpl[] result = new FolderImpl[l.size()];
        result = l.toArray(result);
        return result;
    }

    /**
     * Reads the row with this id as an artist, whatever its stored type. Returns null when the id
     * has no row, and the last row wins if several match.
     */
    public ArtistImpl getArtist(int aristId) {
        ArtistImpl a = null;

        SQLiteDatabase db = getSpotifySQLiteDB().getReadableDatabase();
        String[] projection = null;
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(aristId)};
        String sortOrder = null;
        Cursor cursor = db.query("folders", // The table to query
                projection, // The columns to return
                selection, // The columns for the WHERE clause
                selectionArgs, // The values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                sortOrder // The sort order
        );
        while (cursor.moveToNext()) {
            a = createArtist(cursor);
        }
        cursor.close();
        return a;
    }

    /**
     * The index follows the constructor's order: 0 radio, 1 top lists, 2 new releases, 3
     * categories, 4 your music.
     */
    public Folder getCategoriesFolder(int index) {
        return mCategoriesFolders[index];
    }

    public int[] getCategoriesFolders() {
        return mCategoriesFoldersId;
    }

    /**
     * Returns a PlaylistImpl for rows typed as playlists and the class chosen by createFolder for
     * all others; null when no row matches.
     */
    public CategoryItem getCategoryItem(int categoryItemID) {
        CategoryItem f = null;

        SQLiteDatabase db = getSpotifySQLiteDB().getReadableDatabase();
        String[] projection = null;
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(categoryItemID)};
        String sortOrder = null;
        Cursor cursor = db.query("folders", // The table to query
                projection, // The columns to return
                selection, // The columns for the WHERE clause
                selectionArgs, // The values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                sortOrder // The sort order
        );
        while (cursor.moveToNext()) {
            if (cursor.getInt(8) == FOLDER_TYPE_PLAYLIST) f = createPlaylist(cursor);
            else f = createFolder(cursor);
        }
        cursor.close();
        return f;
    }

    /**
     * Items of the top-lists root, taken from the in-memory instance; errors give an empty array.
     */
    public int[] getCharts() {
        int[] items = {};
        try {
            items = mCategoriesFolders[1].getCategoryItems();
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Reloads the top-lists root from its row first, so the ids come from the stored state, not
     * from the in-memory object.
     */
    public int[] getChartsMore() {
        int[] items = {};
        try {
            items = getFolder(mCategoriesFolders[1].getID()).getMoreItemsIds();
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Builds a new object from the stored row on every call, so two calls return distinct objects;
     * null when the id has no row.
     */
    public FolderImpl getFolder(int categoryItemID) {
        FolderImpl f = null;

        SQLiteDatabase db = getSpotifySQLiteDB().getReadableDatabase();
        String[] projection = null;
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(categoryItemID)};
        String sortOrder = null;
        Cursor cursor = db.query("folders", // The table to query
                projection, // The columns to return
                selection, // The columns for the WHERE clause
                selectionArgs, // The values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                sortOrder // The sort order
        );
        while (cursor.moveToNext()) {
            f = createFolder(cursor);
        }
        cursor.close();
        return f;
    }

    /**
     * Maps a top-level category to its root; any type not listed falls back to the radio root.
     */
    public Folder getFolderByCategory(IMediaDB.CATEGORY_TYPE type) {
        Folder result = null;
        switch (type) {
            case CATEGORY_TYPE_STATIONS:
                result = getCategoriesFolder(0);
                break;
            case CATEGORY_TYPE_CHARTS:
                result = getCategoriesFolder(1);
                break;
            case CATEGORY_TYPE_NEW_RELEASES:
                result = getCategoriesFolder(2);
                break;
            case CATEGORY_TYPE_GENRES_AND_MOODS:
                result = getCategoriesFolder(3);
                break;
            case CATEGORY_TYPE_YOUR_MUSIC:
                result = getCategoriesFolder(4);
                break;
            default:
                result = getCategoriesFolder(0);
                break;

        }
        return result;
    }

    /**
     * Every folder with this Spotify id, for example the same album reached from search and from
     * the library; an empty array when none match. Through String.valueOf, a null id is matched as
     * the literal text "null".
     */
    public FolderImpl[] getFolderBySpotifyId(String spotifyId) {
        List<FolderImpl> l = new ArrayList<>();
        SQLiteDatabase db = getSpotifySQLiteDB().getReadableDatabase();
        String[] projection = null;
        String selection = "spotify_id = ?";
        String[] selectionArgs = {String.valueOf(spotifyId)};
        String sortOrder = null;
        Cursor cursor = db.query("folders", // The table to query
                projection, // The columns to return
                selection, // The columns for the WHERE clause
                selectionArgs, // The values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                sortOrder // The sort order
        );
        while (cursor.moveToNext()) {
            FolderImpl folder = createFolder(cursor);
            l.add(folder);
        }
        cursor.close();
        FolderImpl[] result = new FolderImpl[l.size()];
        result = l.toArray(result);
        return result;
    }

    /**
     * Builds "_id IN(?,?,?)" with one placeholder per id: {3, 7, 9} gives three placeholders bound
     * to "3", "7" and "9". The query has no ORDER BY, so the result need not follow the order of
     * ids, and ids with no row are simply absent.
     */
    public FolderImpl[] getFolders(int[] ids) {
        List<FolderImpl> l = new ArrayList<>();
        SQLiteDatabase db = getSpotifySQLiteDB().getReadableDatabase();
        String[] projection = null;
        String selection = null;
        String[] selectionArgs = null;
        selectionArgs = new String[ids.length];
        selection = "?";
        selectionArgs[0] = String.valueOf(ids[0]);
        for (int i = 1; i < ids.length; i++) {
            selectionArgs[i] = String.valueOf(ids[i]);
            selection += ",?";
        }
        selection = "_id IN(" + selection + ")";
        String sortOrder = null;
        Cursor cursor = db.query("folders", // The table to query
                projection, // The columns to return
                selection, // The columns for the WHERE clause
                selectionArgs, // The values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                sortOrder // The sort order
        );
        while (cursor.moveToNext()) {
            FolderImpl folder = createFolder(cursor);
            l.add(folder);
        }
        cursor.close();
        FolderImpl[] result = new FolderImpl[l.size()];
        result = l.toArray(result);
        return result;
    }

    public int[] getGenresMoods() {
        int[] items = {};
        try {
            items = mCategoriesFolders[3].getCategoryItems();
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
        return items;
    }

    public int[] getGenresMoodsMore() {
        int[] items = {};
        try {
            items = getFolder(mCategoriesFolders[3].getID()).getMoreItemsIds();
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Loads the next page from path, the morePath of an earlier result, for folder. It has the
     * same per-class branches as browse plus a SearchResultImpl branch, and creates and stores
     * objects in the same way. The library table is not touched here.
     */
    public SpotifyDBResult getMoreItems(String path, CategoryItem folder) throws MediaDBException {
        SpotifyDBResult result = new SpotifyDBResult();
        if (folder instanceof PlaylistsImpl) {
            SpotifyResponsePlaylists response = browseApiPlaylists(path);
            List<Integer> folders = new ArrayList<Integer>();
            List<CategoryItem> items = new ArrayList<CategoryItem>();
            // Playlists that are already stored keep their folder id through
            // createFolder(PlaylistSimple).
            if (response.items != null) {
                for (PlaylistSimple playlist : response.items) {
                    FolderImpl f = createFolder(playlist, folder);
                    folders.add(f.getID());
                    items.add(f);
                    addFolder(f);
                }

                result.morePath = response.next;
                result.itemsCount = response.total;
            }
            if (items.size() > 0) {
                result.items = new CategoryItem[items.size()];
                result.items = items.toArray(result.items);
            }

        } else if (folder instanceof AlbumsImpl) {
            SpotifyResponse response = browseApi(path);
            List<FolderImpl> collections = new ArrayList<FolderImpl>();
            List<String> collectionsIDs = new ArrayList<String>();
            // Same album grouping as browse. collectionsIDs starts empty on each call, so grouping
            // covers only this page.
            if (response.items != null) {
                for (GeneralTrack item : response.items) {
                    Track track = item.track;
                    FolderImpl f = null;
                    TrackImpl t = null;
                    if (track != null && track.album != null) {
                        String artists = "";
                        if (track.artists != null && track.artists.size() > 0) {
                            artists = track.artists.get(0).name;
                            for (int i = 1; i < track.artists.size(); i++) {
                                artists += " & " + track.artists.get(i).name;
                            }
                        }
                        track.album.album_type = artists;
                        FolderImpl parent = null;
                        if (!collectionsIDs.contains(track.album.id)) {
                            f = createFolder(track.album, folder);
                            collectionsIDs.add(track.album.id);
                            parent = f;
                        } else {
                            FolderImpl[] fs = getFolderBySpotifyId(track.album.id);
                            for (FolderImpl ff : fs) {
                                if (ff.getParentId() == folder.getID()) parent = ff;
                            }
                        }
                        t = createTrack(track, parent);
                    } else if (item.album != null) {
                        String artists = "";
                        if (item.artists != null && item.artists.size() > 0) {
                            artists = item.artists.get(0).name;
                            for (int i = 1; i < item.artists.size(); i++) {
                                artists += " & " + item.artists.get(i).name;
                            }
                        }
                        item.album.album_type = artists;
                        FolderImpl parent = null;
                        if (!collectionsIDs.contains(item.album.id)) {
                            f = createFolder(item.album, folder);
                            collectionsIDs.add(item.album.id);
                            parent = f;
                        } else {
                            FolderImpl[] fs = getFolderBySpotifyId(item.album.id);
                            for (FolderImpl ff : fs) {
                                if (ff.getParentId() == folder.getID()) parent = ff;
                            }
                        }
                        t = createTrack(item, parent);
                    }
                    addTrack(t);
                    if (f != null) {
                        f.loaded = true;
                        f.addItem(t);
                        collections.add(f);
                        addFolder(f);
                    } else {
                        for (FolderImpl ff : collections) {
                            if (ff.getAlbumId() == t.getAlbumID()) {
                                ff.addItem(t);
                            }
                        }
                    }
                }
                Collections.sort(collections, new Comparator<FolderImpl>() {
                    @Override
                    public int compare(FolderImpl lhs, FolderImpl rhs) {
                        return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
                    }
                });
                result.morePath = response.next;
                // Distinct albums in this page, as in browse.
                result.itemsCount = collectionsIDs.size();
            }
            if (collections.size() > 0) {
                result.items = new CategoryItem[collections.size()];
                result.items = collections.toArray(result.items);
            }
        } else if (folder instanceof ArtistsImpl) {
            SpotifyResponse response = browseApi(path);
            List<FolderImpl> collections = new ArrayList<FolderImpl>();
            List<String> collectionsIDs = new ArrayList<String>();
            String list = "";
            if (response.items != null) {
                for (GeneralTrack item : response.items) {
                    Track track = item.track;
                    FolderImpl f = null;
                    TrackImpl t = null;
                    // The grouping key is the first artist's id, as in browse.
                    if (track != null && track.album != null) {
                        FolderImpl parent = null;
                        if (!collectionsIDs.contains(track.artists.get(0).id)) {
                            f = createFolder(track.artists.get(0), folder);
                            parent = f;
                            collectionsIDs.add(track.artists.get(0).id);
                            if (!list.isEmpty()) list += ",";
                            list += track.artists.get(0).id;
                        } else {
                            FolderImpl[] fs = getFolderBySpotifyId(track.artists.get(0).id);
                            for (FolderImpl ff : fs) {
                                if (ff.getParentId() == folder.getID()) parent = ff;
                            }
                        }
                        t = createTrack(track, parent);
                    } else if (item.album != null && !collectionsIDs.contains(item.artists.get(0).id)) {
                        FolderImpl parent = null;
                        if (!collectionsIDs.contains(item.artists.get(0).id)) {
                            f = createFolder(item.artists.get(0), folder);
                            parent = f;
                            collectionsIDs.add(item.artists.get(0).id);
                            if (!list.isEmpty()) list += ",";
                            list += item.artists.get(0).id;
                        } else {
                            FolderImpl[] fs = getFolderBySpotifyId(item.artists.get(0).id);
                            for (FolderImpl ff : fs) {
                                if (ff.getParentId() == folder.getID()) parent = ff;
                            }
                        }
                        t = createTrack(item, parent);
                    }
                    if (f != null) {
                        f.loaded = true;
                        App.get().getResources().getQuantityString(R.plurals.Nsongs, f.itemsCount + 1, f.itemsCount + 1);
                        f.setDescription(String.valueOf(f.itemsCount));
                        f.addItem(t);
                        collections.add(f);
                        addFolder(f);
                    } else {
                        for (FolderImpl ff : collections) {
                            if (t != null && ff.getID() == t.getFolderId()) {
                                App.get().getResources().getQuantityString(R.plurals.Nsongs, ff.itemsCount + 1, ff.itemsCount + 1);
                                ff.setDescription(String.valueOf(ff.itemsCount));
                                ff.addItem(t);
                            }
                        }
                    }
                    addTrack(t);
                }
                Collections.sort(collections, new Comparator<FolderImpl>() {
                    @Override
                    public int compare(FolderImpl lhs, FolderImpl rhs) {
                        return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
                    }
                });
                result.morePath = response.next;
                result.itemsCount = collectionsIDs.size();
                // The ids collected from this page are sent for background completion, as in
                // browse.
                new LoadArtistInformationTask().execute(list);
            }
            if (collections.size() > 0) {
                result.items = new CategoryItem[collections.size()];
                result.items = collections.toArray(result.items);
            }
        } else if (folder instanceof PlaylistImpl) {
            // Same section rules as in browse: the last present section sets the paging values.
            SpotifyResponse response = browseApi(path);
            List<CategoryItem> collections = new ArrayList<CategoryItem>();
            if (response.categories != null) {
                for (com.telvitor.plugin.spotify.api.models.Category category : response.categories.items) {
                    if (category.name.equals("Top Lists")) continue;
                    FolderImpl f = createFolder(category, folder);
                    collections.add(f);
                    addFolder(f);
                }
                result.morePath = response.categories.next;
                result.itemsCount = response.categories.total;
            }
            if (response.playlists != null) {
                for (Playlist playlist : response.playlists.items) {
                    FolderImpl f = createFolder(playlist, folder);
                    collections.add(f);
                    addFolder(f);
                }
                result.morePath = response.playlists.next;
                result.itemsCount = response.playlists.total;
            }
            if (response.artists != null) {
                for (Artist artist : response.artists.items) {
                    FolderImpl f = createFolder(artist, folder);
                    collections.add(f);
                    addFolder(f);
                }
                result.morePath = response.artists.next;
                result.itemsCount = response.artists.total;
            }
            if (response.albums != null) {
                HashMap<String, Integer> ids = new HashMap<>();
                for (Album album : response.albums.items) {
                    FolderImpl f = createFolder(album, folder);
                    collections.add(f);
                    addFolder(f);
                    if (f.getDescription().isEmpty()) ids.put(album.id, f.getID());
                }
                new LoadAlbumInformationTask().execute(ids);
                result.morePath = response.albums.next;
                result.itemsCount = response.albums.total;
            }
            if (response.tracks != null) {
                for (Track track : response.tracks.items) {
                    addTrack(createTrack(track, ((PlaylistImpl) folder)));
                }
                result.morePath = response.tracks.next;
                result.itemsCount = response.tracks.total;
            }
            if (response.items != null) {
                for (GeneralTrack track : response.items) {
                    TrackImpl f;
                    if (track.track != null) f = createTrack(track.track, ((PlaylistImpl) folder));
                    else f = createTrack(track, ((PlaylistImpl) folder));
                    collections.add(f);
                    addTrack(f);
                }
                result.morePath = response.next;
                result.itemsCount = response.total;
            }
            if (collections.size() > 0) {
                result.items = new CategoryItem[collections.size()];
                result.items = collections.toArray(result.items);
            }
        } else if (folder instanceof ArtistImpl) {
            List<CategoryItem> collections = new ArrayList<CategoryItem>();
            try {
                // Uses path unchanged; browse appends ?album_type=album only for the first page.
                PagerAlbums response = mSpotifyAPI.browseArtist(path);
                if (response.items != null) {
                    HashMap<String, Integer> ids = new HashMap<>();
                    for (Album album : response.items) {
                        FolderImpl f = createFolder(album, (ArtistImpl) folder);
                        collections.add(f);
                        addFolder(f);
                        if (f.getDescription().isEmpty()) ids.put(album.id, f.getID());
                    }
                    new LoadAlbumInformationTask().execute(ids);
                    result.morePath = response.next;
                    result.itemsCount = response.total;
                }
                if (collections.size() > 0) {
                    result.items = new CategoryItem[collections.size()];
                    result.items = collections.toArray(result.items);
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (NetworkStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (folder instanceof SearchResultImpl) {
            try {
                // Next page of one search section. Only the first non-empty section is read,
                // checked in the order tracks, albums, artists, playlists. A conversion failure
                // inside is dropped silently, and whatever was already set on result is kept.
                SpotifyResponseSearch response = mSpotifyAPI.browseSearch(((SearchResultImpl) folder).morePath);
                try {
                    if (response.tracks != null && response.tracks.items != null) {
                        List<CategoryItem> results = new ArrayList<>();
                        for (Track track : response.tracks.items) {
                            // Search tracks have no folder; they are stored and returned directly.
                            TrackImpl t = createTrack(track);
                            addTrack(t);
                            results.add(t);
                        }
                        result.items = new CategoryItem[results.size()];
                        result.items = results.toArray(result.items);
                        result.morePath = response.tracks.next;
                        result.itemsCount = response.tracks.total;
                    } else if (response.albums != null && response.albums.items != null) {
                        List<CategoryItem> results = new ArrayList<>();
                        for (Album album : response.albums.items) {
                            // Null parent: search folders have no parent id.
                            FolderImpl f = createFolder(album, null);
                            addFolder(f);
                            results.add(f);
                        }
                        result.items = new CategoryItem[results.size()];
                        result.items = results.toArray(result.items);
                        result.morePath = response.albums.next;
                        result.itemsCount = response.albums.total;
                    } else if (response.artists != null && response.artists.items != null) {
                        List<CategoryItem> results = new ArrayList<>();
                        for (Artist artist : response.artists.items) {
                            FolderImpl f = createFolder(artist, null);
                            addFolder(f);
                            results.add(f);
                        }
                        result.items = new CategoryItem[results.size()];
                        result.items = results.toArray(result.items);
                        result.morePath = response.artists.next;
                        result.itemsCount = response.artists.total;
                    } else if (response.playlists != null && response.playlists.items != null) {
                        List<CategoryItem> results = new ArrayList<>();
                        for (Playlist playlist : response.playlists.items) {
                            FolderImpl f = createFolder(playlist, null);
                            addFolder(f);
                            results.add(f);
                        }
                        result.items = new CategoryItem[results.size()];
                        result.items = results.toArray(result.items);
                        result.morePath = response.playlists.next;
                        result.itemsCount = response.playlists.total;
                    }
                } catch (MediaDBException e) {
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (NetworkStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            SpotifyResponse response = browseApi(path);
            List<CategoryItem> collections = new ArrayList<CategoryItem>();
            if (response.response != null) {
                for (EchoNestSong song : response.response.songs) {
                    TrackImpl f = createTrack(song, folder);
                    collections.add(f);
                    addTrack(f);
                }
                // Same fixed paging as in browse for station results.
                result.morePath = ((FolderImpl) folder).getPath();
                result.itemsCount = 20;
            }
            if (response.categories != null) {
                for (com.telvitor.plugin.spotify.api.models.Category category : response.categories.items) {
                    if (category.name.equals("Top Lists")) continue;
                    FolderImpl f = createFolder(category, folder);
                    collections.add(f);
                    addFolder(f);
                }
                result.morePath = response.categories.next;
                result.itemsCount = response.categories.total;
            }
            if (response.playlists != null) {
                for (Playlist playlist : response.playlists.items) {
                    FolderImpl f = createFolder(playlist, folder);
                    collections.add(f);
                    addFolder(f);
                }
                result.morePath = response.playlists.next;
                result.itemsCount = response.playlists.total;
            }
            if (response.artists != null) {
                for (Artist artist : response.artists.items) {
                    FolderImpl f = createFolder(artist, folder);
                    collections.add(f);
                    addFolder(f);
                }
                result.morePath = response.artists.next;
                result.itemsCount = response.artists.total;
            }
            if (response.albums != null) {
                HashMap<String, Integer> ids = new HashMap<>();
                for (Album album : response.albums.items) {
                    FolderImpl f = createFolder(album, folder);
                    collections.add(f);
                    addFolder(f);
                    if (f.getDescription().isEmpty()) ids.put(album.id, f.getID());
                }
                new LoadAlbumInformationTask().execute(ids);
                result.morePath = response.albums.next;
                result.itemsCount = response.albums.total;
            }
            if (response.tracks != null) {
                for (Track track : response.tracks.items) {
                    addTrack(createTrack(track, ((FolderImpl) folder)));
                }
                result.morePath = response.tracks.next;
                result.itemsCount = response.tracks.total;
            }
            if (response.items != null) {
                for (GeneralTrack track : response.items) {
                    TrackImpl f;
                    if (track.track != null) f = createTrack(track.track, ((FolderImpl) folder));
                    else f = createTrack(track, ((FolderImpl) folder));
                    collections.add(f);
                    addTrack(f);
                }
                result.morePath = response.next;
                result.itemsCount = response.total;
            }
            if (collections.size() > 0) {
                result.items = new CategoryItem[collections.size()];
                result.items = collections.toArray(result.items);
            }
        }
        return result;
    }

    public int getMyArtistsFolderId() {
        return myArtistsFolderId;
    }

    /**
     * Items of the stored playlists root. getCategoryItems may need the network, so errors,
     * including Android's exception for network use on the main thread, give an empty array.
     */
    public int[] getMyPLaylists() {
        try {
            return getFolder(myPlaylistsFolderId).getCategoryItems();
        } catch (MediaDBException e) {
            e.printStackTrace();
        } catch (NetworkOnMainThreadException e) {
            e.printStackTrace();
        }
        return new int[]{};
    }

    /**
     * The cast requires the stored row to be of type FOLDER_TYPE_PLAYLISTS, which the constructor
     * writes for this id.
     */
    public PlaylistsImpl getMyPLaylistsFolder() {
        return (PlaylistsImpl) getFolder(myPlaylistsFolderId);
    }

    public int getMyPlaylistsFolderId() {
        return myPlaylistsFolderId;
    }

    /**
     * The My Songs folder id wrapped in a one-element array.
     */
    public int[] getMySongsId() {
        int[] ids = {mySongsFolderId};
        return ids;
    }

    public int[] getNewReleases() {
        int[] items = {};
        try {
            items = mCategoriesFolders[2].getCategoryItems();
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
        return items;
    }

    public int[] getNewReleasesMore() {
        int[] items = {};
        try {
            items = getFolder(mCategoriesFolders[2].getID()).getMoreItemsIds();
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * The id of the category the stream player is currently using, as a one-element array, or an
     * empty array when it has none.
     */
    public int[] getNowPlaying() {
        CategoryItem nowPlaing = StreamMediaControl.getInstance().getCategoryInstance();
        if (nowPlaing != null) return new int[]{nowPlaing.getID()};
        else return new int[]{};
    }

    /**
     * On The Go is rebuilt from its row on each call.
     */
    public PlaylistImpl getNowPlayingPlaylist() {
        return getPlaylist(onTheGoId);
    }

    public int getNowPlayingPlaylistID() {
        return onTheGoId;
    }

    /**
     * Restores On The Go from the onthego table. Each row becomes a track tagged with the On The
     * Go id and is copied into the tracks table, so that getTrack and getTracks can find it by id.
     */
    public TrackImpl[] getNowPlayingPlaylistItems() {
        List<TrackImpl> l = new ArrayList<>();
        SQLiteDatabase db = getSpotifySQLiteDB().getReadableDatabase();
        String[] projection = null;
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;
        Cursor cursor = db.query("onthego", // The table to query
                projection, // The columns to return
                selection, // The columns for the WHERE clause
                selectionArgs, // The values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                sortOrder // The sort order
        );
        while (cursor.moveToNext()) {
            try {
                TrackImpl track = createTrack(cursor, false);
                track.setFolderID(getNowPlayingPlaylistID());
                addTrack(track);
                l.add(track);
            } catch (MediaDBException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        TrackImpl[] result = new TrackImpl[l.size()];
        result = l.toArray(result);
        return result;
    }

    /**
     * Reads the row as a playlist, whatever its stored type; null when the id has no row.
     */
    public PlaylistImpl getPlaylist(int categoryItemID) {
        PlaylistImpl f = null;

        SQLiteDatabase db = getSpotifySQLiteDB().getReadableDatabase();
        String[] projection = null;
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(categoryItemID)};
        String sortOrder = null;
        Cursor cursor = db.query("folders", // The table to query
                projection, // The columns to return
                selection, // The columns for the WHERE clause
                selectionArgs, // The values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                sortOrder // The sort order
        );
        while (cursor.moveToNext()) {
            f = createPlaylist(cursor);
        }
        cursor.close();
        return f;
    }

    /**
     * Like getFolderBySpotifyId, but every match comes back as a PlaylistImpl.
     */
    public PlaylistImpl[] getPlaylistBySpotifyId(String spotifyId) {
        List<PlaylistImpl> l = new ArrayList<>();
        SQLiteDatabase db = getSpotifySQLiteDB().getReadableDatabase();
        String[] projection = null;
        String selection = "spotify_id = ?";
        String[] selectionArgs = {String.valueOf(spotifyId)};
        String sortOrder = null;
        Cursor cursor = db.query("folders", // The table to query
                projection, // The columns to return
                selection, // The columns for the WHERE clause
                selectionArgs, // The values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                sortOrder // The sort order
        );
        while (cursor.moveToNext()) {
            PlaylistImpl folder = createPlaylist(cursor);
            l.add(folder);
        }
        cursor.close();
        PlaylistImpl[] result = new PlaylistImpl[l.size()];
        result = l.toArray(result);
        return result;
    }

    /**
     * Reads recents newest first by timestamp, copies each one into the tracks table with recentId
     * as its folder, and returns their ids in that order.
     */
    public int[] getRecent() {
        List<TrackImpl> l = new ArrayList<>();
        SQLiteDatabase db = getSpotifySQLiteDB().getReadableDatabase();
        String[] projection = null;
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;
        sortOrder = "timestamp DESC";
        Cursor cursor = db.query("recents", // The table to query
                projection, // The columns to return
                selection, // The columns for the WHERE clause
                selectionArgs, // The values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                sortOrder // The sort order
        );
        while (cursor.moveToNext()) {
            try {
                TrackImpl track = createTrack(cursor, true);
                l.add(track);
                addTrack(track);
            } catch (MediaDBException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        int[] result = new int[l.size()];
        for (int i = 0; i < result.length; i++) result[i] = l.get(i).getID();
        return result;
    }

    public int getRecentFolderId() {
        return recentId;
    }

    /**
     * type is a slot index from 0 to 3, as filled by search (0 artists, 1 albums, 2 playlists, 3
     * tracks); returns null before any search.
     */
    public SearchResult getSearchResult(int type) {
        return searchResults[type];
    }

    /**
     * Always the four slot indexes, whether or not a search has run.
     */
    public int[] getSearchResults() {
        int[] ss = {0, 1, 2, 3};
        return ss;
    }

    /**
     * Station ids from the in-memory radio root, which the constructor filled without network
     * access.
     */
    public int[] getStations() {
        int[] items = {};
        try {
            items = mCategoriesFolders[0].getCategoryItems();
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Returns the cached last track when the id matches. Otherwise it queries tracks by id, caches
     * and returns the last matching row, or throws MediaDBException when none exists. Because
     * nothing else resets the cache, a track rewritten in the table after being returned is served
     * from the old object until another id is requested.
     */
    public TrackImpl getTrack(int trackID) throws MediaDBException {
        if (currentTrack == null || currentTrack.getID() != trackID) {
            TrackImpl t = null;
            SQLiteDatabase db = getSpotifySQLiteDB().getReadableDatabase();
            String[] projection = null;
            String selection = "_id = ?";
            String[] selectionArgs = {String.valueOf(trackID)};
            String sortOrder = null;
            Cursor cursor = db.query("tracks", // The table to query
                    projection, // The columns to return
                    selection, // The columns for the WHERE clause
                    selectionArgs, // The values for the WHERE clause
                    null, // don't group the rows
                    null, // don't filter by row groups
                    sortOrder // The sort order
            );
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    t = createTrack(cursor, false);
                }
                cursor.close();
                if (t != null) {
                    currentTrack = t;
                    return t;
                }
            }
            throw new MediaDBException(MediaDBException.TYPE.CUSTOM, "Not found track by ID " + trackID);
        } else return currentTrack;
    }

    /**
     * Same IN-list query as getFolders, run against the tracks table. Unknown ids are skipped,
     * rows that fail to convert are printed, and the result follows the query's order rather than
     * the input's.
     */
    public TrackImpl[] getTracks(int[] ids) {
        List<TrackImpl> l = new ArrayList<>();
        SQLiteDatabase db = getSpotifySQLiteDB().getReadableDatabase();
        String[] projection = null;
        String selection = null;
        String[] selectionArgs = null;
        selectionArgs = new String[ids.length];
        selection = "?";
        selectionArgs[0] = String.valueOf(ids[0]);
        for (int i = 1; i < ids.length; i++) {
            selectionArgs[i] = String.valueOf(ids[i]);
            selection += ",?";
        }
        selection = "_id IN(" + selection + ")";
        String sortOrder = null;
        Cursor cursor = db.query("tracks", // The table to query
                projection, // The columns to return
                selection, // The columns for the WHERE clause
                selectionArgs, // The values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                sortOrder // The sort order
        );
        while (cursor.moveToNext()) {
            try {
                l.add(createTrack(cursor, false));
            } catch (MediaDBException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        TrackImpl[] result = new TrackImpl[l.size()];
        result = l.toArray(result);
        return result;
    }

    /**
     * Joins the library table with folders by Spotify id in code. For each library row the first
     * folder with that id is kept, and rows with no stored folder are skipped.
     */
    public int[] getUserPlaylists() {
        List<PlaylistImpl> l = new ArrayList<>();
        SQLiteDatabase db = getSpotifySQLiteDB().getReadableDatabase();
        String[] projection = null;
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;
        Cursor cursor = db.query("playlists", // The table to query
                projection, // The columns to return
                selection, // The columns for the WHERE clause
                selectionArgs, // The values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                sortOrder // The sort order
        );
        while (cursor.moveToNext()) {
            PlaylistImpl[] ps = getPlaylistBySpotifyId(cursor.getString(cursor.getColumnIndex("spotify_id")));
            if (ps.length > 0) l.add(ps[0]);
        }
        cursor.close();
        int[] result = new int[l.size()];
        for (int i = 0; i < result.length; i++) result[i] = l.get(i).getID();
        return result;
    }

    /**
     * The your-music children in constructor order: songs, playlists, albums, artists, recent.
     */
    public int[] getYourMusic() {
        int[] items = {};
        try {
            items = mCategoriesFolders[4].getCategoryItems();
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Only the four library roots count; recent and On The Go do not.
     */
    public boolean isInUserLibrary(int id) {
        return id == mySongsFolderId || id == myPlaylistsFolderId || id == myArtistsFolderId || id == myAlbumsFolderId;
    }

    /**
     * Only the radio root matches, not its stations.
     */
    public boolean isRadioFolder(int folderID) {
        return folderID == radioFolderId;
    }

    /**
     * true when the library table has any row with this Spotify id.
     */
    public boolean isUsersPlaylist(String spotify_id) {
        SQLiteDatabase db = getSpotifySQLiteDB().getReadableDatabase();
        String[] projection = null;
        String selection = "spotify_id = ?";
        String[] selectionArgs = {spotify_id};
        String sortOrder = null;
        Cursor cursor = db.query("playlists", // The table to query
                projection, // The columns to return
                selection, // The columns for the WHERE clause
                selectionArgs, // The values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                sortOrder // The sort order
        );
        boolean result = cursor.moveToNext();
        cursor.close();
        return result;
    }

    /**
     * For a folder typed as playlists, removes the track from the remote playlist and from the
     * local playlist object, writes the playlist row and posts an item update; the folder must
     * then be a PlaylistImpl. Otherwise the track is removed from the saved library by its bare
     * id, deleted from MediaDB, and MediaDB is synced.
     */
    public void removeTrackFromUserLibrary(int trackID, CategoryItem folder) throws MediaDBException {
        try {
            TrackImpl t = getInstance().getTrack(trackID);
            if (t != null) {
                if (folder.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
                    PlaylistImpl playlist = (PlaylistImpl) folder;
                    mSpotifyAPI.deleteTrackFromPlaylist(playlist.getSpotifyId(), getUserId(), t.getSpotifyId());
                    playlist.removeItem(t);
                    updateFolder(playlist);
                    notifyCategoryItemUpdated(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, folder.getID());
                } else {
                    // The URI prefix is stripped, so "spotify:track:abc" becomes "abc".
                    mSpotifyAPI.deleteTrack(t.getSpotifyId().replace("spotify:track:", ""));
                    MediaDB.getInstance().deleteTrack(trackID);
                    MediaDB.getInstance().sync();
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
            throw new MediaDBException("Invalid URL: ");
        } catch (NetworkStateException e) {
            e.printStackTrace();
            throw new MediaDBException("Unable to execute this operation");
        } catch (IOException e) {
            e.printStackTrace();
            throw new MediaDBException("Unable to execute this operation");
        }
    }

    /**
     * Same prefix stripping for a single TrackImpl; the API call is the only effect on success.
     */
    public void removeTracksFromUserLibrary(TrackImpl t) throws MediaDBException {
        try {
            mSpotifyAPI.deleteTrack(t.getSpotifyId().replace("spotify:track:", ""));
            FolderImpl f = (FolderImpl) t.getParent();
        } catch (URISyntaxException e) {
            e.printStackTrace();
            throw new MediaDBException("Invalid URL: ");
        } catch (NetworkStateException e) {
            e.printStackTrace();
            throw new MediaDBException("Unable to execute this operation");
        } catch (IOException e) {
            e.printStackTrace();
            throw new MediaDBException("Unable to execute this operation");
        }
    }

    /**
     * ids are passed to the API as given; song and artist categories are notified afterwards.
     */
    public void removeTracksFromUserLibrary(String ids) throws MediaDBException {
        try {
            mSpotifyAPI.deleteTrack(ids);
            notifyCategoryUpdated(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
            notifyCategoryUpdated(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS);
            notifyCategoryUpdated(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            throw new MediaDBException("Invalid URL: ");
        } catch (NetworkStateException e) {
            e.printStackTrace();
            throw new MediaDBException("Unable to execute this operation");
        } catch (IOException e) {
            e.printStackTrace();
            throw new MediaDBException("Unable to execute this operation");
        }
    }

    /**
     * The query is URL-encoded, so spaces become '+', and '*' is appended for a prefix match. For
     * example, " daft punk " becomes "daft+punk*". A null argument throws here.
     */
    public List<SearchResult> search(String s) {
        // Trimming first keeps the appended '*' attached to the last word instead of to trailing
        // spaces.
        s = s.trim();

        s += "*";
        List<SearchResult> results = new ArrayList<>();
        try {
            // One request asks for all four types, five of each starting at offset 0. For example,
            // "daft punk*" yields
            // ...?query=daft+punk*&offset=0&limit=5&type=artist,album,playlist,track.
            String q = "https://api.spotify.com/v1/search?query=" + URLEncoder.encode(s, "UTF-8") + String.format("&offset=%1$s&limit=%2$s", 0, 5) + "&type=";
            SpotifyResponseSearch response = mSpotifyAPI.browseSearch(q + "artist,album,playlist,track");
            // The constructor ids differ from the slot indexes: tracks is built with 3, albums
            // with 2, artists with 1 and playlists with 0, while the slots below hold artists at 0
            // and playlists at 2.
            SearchResultImpl tracks = new SearchResultImpl(3);
            tracks.setType(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
            SearchResultImpl albums = new SearchResultImpl(2);
            albums.setType(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS);
            SearchResultImpl artists = new SearchResultImpl(1);
            artists.setType(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS);
            SearchResultImpl playlists = new SearchResultImpl(0);
            playlists.setType(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
            // The returned list order is artists, albums, playlists, tracks, the same as the slot
            // order.
            results.add(artists);
            results.add(albums);
            results.add(playlists);
            results.add(tracks);
            searchResults[0] = artists;
            searchResults[1] = albums;
            searchResults[2] = playlists;
            searchResults[3] = tracks;
            // A conversion failure stops the remaining sections silently. Sections already filled
            // keep their items, and the list still holds all four sections.
            try {
                // Each section stores its objects, records their ids on the section, and keeps the
                // next-page URL and the server total for getMoreItems.
                if (response.tracks != null && response.tracks.items != null) {
                    List<Integer> ids = new ArrayList<>();
                    for (Track t : response.tracks.items) {
                        TrackImpl smt = createTrack(t);
                        addTrack(smt);
                        ids.add(smt.getID());
                    }
                    int[] tids = new int[ids.size()];
                    for (int i = 0; i < ids.size(); i++) tids[i] = ids.get(i);
                    tracks.setItems(tids);
                    tracks.morePath = response.tracks.next;
                    tracks.total = response.tracks.total;
                }
                if (response.albums != null && response.albums.items != null) {
                    List<Integer> ids = new ArrayList<>();
                    for (Album a : response.albums.items) {
                        FolderImpl smt = createFolder(a, null);
                        addFolder(smt);
                        ids.add(smt.getID());
                    }
                    int[] tids = new int[ids.size()];
                    for (int i = 0; i < ids.size(); i++) tids[i] = ids.get(i);
                    albums.setItems(tids);
                    albums.morePath = response.albums.next;
                    albums.total = response.albums.total;
                }
                if (response.artists != null && response.artists.items != null) {
                    List<Integer> ids = new ArrayList<>();
                    for (Artist a : response.artists.items) {
                        FolderImpl smt = createFolder(a, null);
                        addFolder(smt);
                        ids.add(smt.getID());
                    }
                    int[] tids = new int[ids.size()];
                    for (int i = 0; i < ids.size(); i++) tids[i] = ids.get(i);
                    artists.setItems(tids);
                    artists.morePath = response.artists.next;
                    artists.total = response.artists.total;
                }
                if (response.playlists != null && response.playlists.items != null) {
                    List<Integer> ids = new ArrayList<>();
                    for (Playlist playlist : response.playlists.items) {
                        FolderImpl f = createFolder(playlist, null);
                        addFolder(f);
                        ids.add(f.getID());
                    }
                    int[] tids = new int[ids.size()];
                    for (int i = 0; i < ids.size(); i++) tids[i] = ids.get(i);
                    playlists.setItems(tids);
                    playlists.morePath = response.playlists.next;
                    playlists.total = response.playlists.total;
                }
            } catch (MediaDBException e) {
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (NetworkStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Copies the source's count, paging path, Spotify id and item ids into On The Go and writes
     * its row, then rewrites the onthego table in the background. The checks run in the order
     * FolderImpl, SearchResult, AlbumImpl, and anything else is cast to PlaylistImpl. Search
     * results and albums clear the path and Spotify id, leaving nothing further to page.
     */
    public void setNowPlaying(final CategoryItem category) {
        try {
            PlaylistImpl nowPlaying = getNowPlayingPlaylist();
            if (category instanceof FolderImpl) {
                nowPlaying.itemsCount = ((FolderImpl) category).itemsCount;
                nowPlaying.loadedCount = ((FolderImpl) category).loadedCount;
                nowPlaying.mMoreTracksPath = ((FolderImpl) category).mMoreTracksPath;
                nowPlaying.setSpotifyId(((FolderImpl) category).getSpotifyId());
                nowPlaying.setPath(((FolderImpl) category).getPath());
                nowPlaying.setItems(category.getTracks());
                // loadedCount is recomputed from the items actually set, replacing the value
                // copied two lines earlier.
                nowPlaying.loadedCount = category.getTracks().length;
            } else if (category instanceof SearchResult) {
                nowPlaying.itemsCount = ((SearchResultImpl) category).getCategoryItems().length;
                nowPlaying.loadedCount = ((SearchResultImpl) category).getCategoryItems().length;
                nowPlaying.mMoreTracksPath = "";
                nowPlaying.setSpotifyId("");
                nowPlaying.setPath("");
                nowPlaying.setItems(((SearchResultImpl) category).getCategoryItems());
                nowPlaying.loadedCount = ((SearchResultImpl) category).getCategoryItems().length;
            } else if (category instanceof AlbumImpl) {
                int[] its = ((AlbumImpl) category).getTracks();
                nowPlaying.itemsCount = its.length;
                nowPlaying.loadedCount = its.length;
                nowPlaying.mMoreTracksPath = "";
                nowPlaying.setSpotifyId("");
                nowPlaying.setPath("");
                nowPlaying.setItems(its);
            } else {
                nowPlaying.itemsCount = ((PlaylistImpl) category).itemsCount;
                nowPlaying.loadedCount = ((PlaylistImpl) category).loadedCount;
                nowPlaying.mMoreTracksPath = ((PlaylistImpl) category).mMoreTracksPath;
                nowPlaying.setSpotifyId(((PlaylistImpl) category).getSpotifyId());
                nowPlaying.setPath(((PlaylistImpl) category).getPath());
                nowPlaying.setItems(category.getTracks());
                nowPlaying.loadedCount = category.getTracks().length;
            }
            updateFolder(nowPlaying);
            // Replace the stored "On The Go" tracks in the background
            new AsyncTask<CategoryItem, Void, Void>() {

                @Override
                protected Void doInBackground(CategoryItem... params) {
                    try {
                        TrackImpl[] tracks;
                        // Search results supply their ids through getCategoryItems, other
                        // categories through getTracks; only ids present in the tracks table
                        // produce rows.
                        if (params[0] instanceof SearchResult) tracks = getTracks(((SearchResult) params[0]).getCategoryItems());
                        else tracks = getTracks(params[0].getTracks());
                        final SQLiteDatabase db = getSpotifySQLiteDB().getWritableDatabase();
                        // The table is emptied before the inserts, so afterwards it holds the new
                        // source's stored tracks instead of the previous ones.
                        getSpotifySQLiteDB().dropOnTheGoTable();
                        for (TrackImpl track : tracks) {
                            ContentValues trackValues = new ContentValues();
                            trackValues.put("_id", track.getID());
                            trackValues.put("name", track.getTitle());
                            trackValues.put("album", track.getAlbumName());
                            trackValues.put("album_id", track.getAlbumID());
                            trackValues.put("artist", track.getArtistName());
                            trackValues.put("description", track.getDescription());
                            trackValues.put("spotify_id", track.getURL());
                            trackValues.put("cover", track.getCoverUrl());
                            trackValues.put("parent_id", track.getFolderId());
                            db.insert("onthego", null, trackValues);
                        }
                    } catch (MediaDBException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute(category);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unfollows the playlist on the server using its owner and Spotify id, deletes its library
     * row, removes it from the playlists root only if that root is loaded, and posts a playlists
     * update.
     */
    public void unfolowPlaylist(PlaylistImpl f) throws MediaDBException {
        try {
            mSpotifyAPI.unfolowPlaylist(f.getOwnerId(), f.getSpotifyId());
            deletePlaylistFromUserLibrary(f.getSpotifyId());
            FolderImpl ff = getFolder(myPlaylistsFolderId);
            if (ff.loaded) {
                ff.removeItem(f);
                updateFolder(ff);
            }
            notifyCategoryUpdated(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            throw new MediaDBException("Invalid URL: ");
        } catch (NetworkStateException e) {
            e.printStackTrace();
            throw new MediaDBException("Unable to execute this operation");
        } catch (IOException e) {
            e.printStackTrace();
            throw new MediaDBException("Unable to execute this operation");
        }
    }

    /**
     * Writes the artist's row with type FOLDER_TYPE_ARTIST. parent_id comes from getParent(), is
     * -1 when there is no parent, and is left out when getParent throws.
     */
    public void updateFolder(ArtistImpl f) {
        final SQLiteDatabase db = getSpotifySQLiteDB().getWritableDatabase();
        ContentValues folderContentValues = new ContentValues();
        folderContentValues.put("_id", f.getID());
        folderContentValues.put("name", f.getTitle());
        folderContentValues.put("path", f.getPath());
        folderContentValues.put("description", f.getDescription());
        folderContentValues.put("cover", f.getCoverUrl());
        folderContentValues.put("loaded", f.loaded ? 1 : 0);
        folderContentValues.put("more_tracks", f.mMoreTracksPath);
        folderContentValues.put("album_id", f.getAlbumId());
        int[] items = f.getItemsIds();
        if (items != null) {
            String itemsString = String.valueOf(items[0]);
            for (int index = 1; index < items.length; index++)
                itemsString = itemsString + "," + String.valueOf(items[index]);
            folderContentValues.put("items", itemsString);
        }
        try {
            if (f.getParent() != null)
                folderContentValues.put("parent_id", f.getParent().getID());
            else folderContentValues.put("parent_id", -1);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
        int type_id = FOLDER_TYPE_ARTIST;
        folderContentValues.put("folder_type", type_id);
        folderContentValues.put("items_count", f.itemsCount);
        folderContentValues.put("spotify_id", f.getSpotifyId());
        folderContentValues.put("playlist_owner", f.getOwnerId());
        folderContentValues.put("resources_title", f.getRecouresTitle());
        db.insert("folders", null, folderContentValues);
    }

    /**
     * Writes the folder's row with the same type rules as addFolder. It differs from addFolder in
     * storing the current description instead of the origin one, and in taking parent_id from
     * getParent(), with -1 when there is no parent.
     */
    public void updateFolder(FolderImpl f) {
        final SQLiteDatabase db = getSpotifySQLiteDB().getWritableDatabase();
        ContentValues folderContentValues = new ContentValues();
        folderContentValues.put("_id", f.getID());
        folderContentValues.put("name", f.getTitle());
        folderContentValues.put("path", f.getPath());
        folderContentValues.put("description", f.getDescription());
        folderContentValues.put("cover", f.getCoverUrl());
        folderContentValues.put("loaded", f.loaded ? 1 : 0);
        folderContentValues.put("more_tracks", f.mMoreTracksPath);
        folderContentValues.put("album_id", f.getAlbumId());
        int[] items = f.getItemsIds();
        if (items != null) {
            String itemsString = String.valueOf(items[0]);
            for (int index = 1; index < items.length; index++)
                itemsString = itemsString + "," + String.valueOf(items[index]);
            folderContentValues.put("items", itemsString);
        }
        try {
            if (f.getParent() != null)
                folderContentValues.put("parent_id", f.getParent().getID());
            else folderContentValues.put("parent_id", -1);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
        int type_id = FOLDER_TYPE_FOLDER;
        if (f instanceof RadioImpl) type_id = FOLDER_TYPE_RADIO;
        else if (f instanceof PlaylistsImpl) type_id = FOLDER_TYPE_PLAYLISTS;
        else if (f instanceof AlbumsImpl) type_id = FOLDER_TYPE_ALBUMS;
        else if (f instanceof ArtistsImpl) type_id = FOLDER_TYPE_ARTISTS;
        else if (f instanceof RecentImpl) type_id = FOLDER_TYPE_RECENTS;
        else if (f instanceof MySongsImpl) type_id = FOLDER_TYPE_SONGS;
        if (type_id == FOLDER_TYPE_FOLDER) {
            IMediaDB.CATEGORY_TYPE c_type = f.getType();
            switch (c_type) {
                case CATEGORY_TYPE_PLAYLISTS:
                    type_id = FOLDER_TYPE_PLAYLIST;
                    break;
                case CATEGORY_TYPE_REMOTE_ALBUMS:
                    type_id = FOLDER_TYPE_ALBUM;
                    break;
                case CATEGORY_TYPE_ARTISTS:
                    type_id = FOLDER_TYPE_ARTIST;
                    break;
                case CATEGORY_TYPE_FOLDERS:
                    type_id = FOLDER_TYPE_FOLDER;
                    break;
                default:
                    break;
            }
        }
        folderContentValues.put("folder_type", type_id);
        folderContentValues.put("items_count", f.itemsCount);
        folderContentValues.put("spotify_id", f.getSpotifyId());
        folderContentValues.put("playlist_owner", f.getOwnerId());
        folderContentValues.put("resources_title", f.getRecouresTitle());
        db.insert("folders", null, folderContentValues);
    }

    /**
     * Playlist row, always typed FOLDER_TYPE_PLAYLIST, with parent handling as in the other
     * overloads.
     */
    public void updateFolder(PlaylistImpl f) {
        final SQLiteDatabase db = getSpotifySQLiteDB().getWritableDatabase();
        ContentValues folderContentValues = new ContentValues();
        folderContentValues.put("_id", f.getID());
        folderContentValues.put("name", f.getTitle());
        folderContentValues.put("path", f.getPath());
        folderContentValues.put("description", f.getDescription());
        folderContentValues.put("cover", f.getCoverUrl());
        folderContentValues.put("loaded", f.loaded ? 1 : 0);
        folderContentValues.put("more_tracks", f.mMoreTracksPath);
        folderContentValues.put("album_id", f.getAlbumId());
        int[] items = f.getItemsIds();
        if (items != null) {
            String itemsString = String.valueOf(items[0]);
            for (int index = 1; index < items.length; index++)
                itemsString = itemsString + "," + String.valueOf(items[index]);
            folderContentValues.put("items", itemsString);
        }
        try {
            if (f.getParent() != null)
                folderContentValues.put("parent_id", f.getParent().getID());
            else folderContentValues.put("parent_id", -1);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
        int type_id = FOLDER_TYPE_PLAYLIST;
        folderContentValues.put("folder_type", type_id);
        folderContentValues.put("items_count", f.itemsCount);
        folderContentValues.put("spotify_id", f.getSpotifyId());
        folderContentValues.put("playlist_owner", f.getOwnerId());
        folderContentValues.put("resources_title", f.getRecouresTitle());
        db.insert("folders", null, folderContentValues);
    }

    /**
     * Fetches the given tracks, for example ids "a,b". For each returned track, the first stored
     * track whose Spotify id equals its URI is refreshed with the new title, album, first artist
     * and cover, then written back. The stored list is reloaded for every returned track, and the
     * break ends only the inner scan.
     */
    public void updateTrackInformation(String ids) {
        try {
            SpotifyResponseTracks response = browseApiForTrack("https://api.spotify.com/v1/tracks?ids=" + ids);
            if (response != null)
                for (Track track : response.tracks)
                    for (TrackImpl t : getAllTracks())
                        if (track != null && track.uri != null && t != null && t.getSpotifyId() != null && t.getSpotifyId().equals(track.uri)) {
                            t.setTitle(track.name);
                            if (track.album != null) t.setAlbum(track.album);
                            if (track.artists != null && track.artists.size() > 0)
                                t.setArtist(track.artists.get(0).name);
                            if (track.album != null && track.album.images != null && track.album.images.size() > 0)
                                t.setCoverUrl(track.album.images.get(0).url);
                            addTrack(t);
                            break;
                        }
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    /**
     * Background fill of album descriptions. The map's keys, which are Spotify ids, are joined
     * with commas for a single albums request: keys x and y give "x,y", in HashMap iteration
     * order. Each returned album's artist names, joined with " & ", are written to the folder
     * whose id the map holds for that album.
     */
    private class LoadAlbumInformationTask extends AsyncTask<HashMap<String, Integer>, Void, Void> {
        @Override
        protected Void doInBackground(HashMap<String, Integer>... params) {
            String ids = "";
            HashMap<String, Integer> albumIDs = params[0];
            for (Map.Entry<String, Integer> entry : albumIDs.entrySet()) {
                String key = entry.getKey();
                if (!ids.isEmpty()) ids += ",";
                ids += key;
            }
            try {
                SpotifyResponseAlbums response = browseApiForAlbums("https://api.spotify.com/v1/albums?ids=" + ids);
                for (Album album : response.albums) {
                    // The folder is reloaded from the table by the id recorded when the album was
                    // browsed.
                    FolderImpl f = getFolder(albumIDs.get(album.id));
                    String artists = "";
                    if (album.artists != null && album.artists.size() > 0) {
                        artists = album.artists.get(0).name;
                        for (int i = 1; i < album.artists.size(); i++) {
                            artists += " & " + album.artists.get(i).name;
                        }
                    }
                    f.setDescription(artists);
                    updateFolder(f);
                }
            } catch (MediaDBException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Background fill of artist folders. One request is made for the comma-joined ids, then every
     * stored folder with each artist's Spotify id takes the artist's name.
     */
    private class LoadArtistInformationTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            String ids = params[0];
            try {
                SpotifyResponseArtists response = browseApiForArtist("https://api.spotify.com/v1/artists?ids=" + ids);
                for (Artist artist : response.artists) {
                    for (FolderImpl a : getFolderBySpotifyId(artist.id)) {
                        a.setTitle(artist.name);
                        if (artist.images != null && artist.images.size() > 0) {
                            a.setCover(artist.images.get(0).url);
                            // The write happens only inside the image check, so for an artist
                            // without images the new title stays on the in-memory object.
                            updateFolder(a);
                        }
                    }
                }
            } catch (MediaDBException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Background refresh of stored tracks from a comma-separated id list. Stored tracks are
     * matched by Spotify id against each returned URI and rewritten the same way as in
     * updateTrackInformation.
     */
    private class LoadTrackInformationTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            String ids = params[0];
            try {
                SpotifyResponseTracks response = browseApiForTrack("https://api.spotify.com/v1/tracks?ids=" + ids);
                for (Track track : response.tracks)
                    for (TrackImpl t : getAllTracks())
                        if (t.getSpotifyId() != null && t.getSpotifyId().equals(track.uri)) {
                            t.setTitle(track.name);
                            if (track.album != null) t.setAlbum(track.album);
                            if (track.artists != null && track.artists.size() > 0)
                                t.setArtist(track.artists.get(0).name);
                            if (track.album != null && track.album.images != null && track.album.images.size() > 0)
                                t.setCoverUrl(track.album.images.get(0).url);
                            addTrack(t);
                            break;
                        }
            } catch (MediaDBException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
