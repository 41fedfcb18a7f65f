/*
 * Runs a background rebuild of the local library from the user's Spotify account.
 * startSpotifyLibrarySync sets a static busy flag and sends a "media_rescan" intent;
 * onHandleIntent brackets the work with SCAN_START and SCAN_STOP bus events and clears the flag
 * afterwards. The work loads the playlists folder, then deletes every track in MediaDB and pages
 * through the saved-tracks endpoint, adding each track to MediaDB and mirroring it with its cover
 * into SpotifyDB. The flag lives in a static field, so it is shared by all callers in the process.
 */
package com.telvitor.plugin.spotify;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.telvitor.core.player.App;
import com.telvitor.core.player.service.BaseIntentService;
import com.telvitor.core.player.utils.PluginPreferences;
import com.telvitor.core.player.utils.PluginsUtils;
import com.telvitor.core.receiver.EventBusManager;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Album;
import com.telvitor.db.models.Cover;
import com.telvitor.media.MediaDB;
import com.telvitor.plugin.spotify.api.comm.NetworkStateException;
import com.telvitor.plugin.spotify.api.impl.SpotifyApi;
import com.telvitor.plugin.spotify.api.interfaces.ISpotifyApi;
import com.telvitor.plugin.spotify.api.models.GeneralTrack;
import com.telvitor.plugin.spotify.api.models.SpotifyResponse;
import com.telvitor.plugin.spotify.api.models.Track;
import com.telvitor.plugin.spotify.impl.CoverImpl;
import com.telvitor.utils.Logger;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Calendar;

public class SpotifySyncBGService extends BaseIntentService {
    public static final String TAG = SpotifySyncBGService.class.getSimpleName();
    /**
     * Set by startSpotifyLibrarySync before the service starts and reset at the end of
     * onHandleIntent, so a second request during a sync is refused.
     */
    private static boolean mIsSync = false;
    /**
     * Asks the API for 50 items per page.
     */
    private static final String MAX_TRACK_LIMIT = "?limit=50";
    private PluginPreferences mPluginPreferences = null;
    private SpotifyApi mSpotifyAPI;

    public SpotifySyncBGService() {
        super(TAG);
    }

    /**
     * Adds one Spotify track to MediaDB under a path derived from its Spotify id, then reloads it
     * as a model to reach its album. An existing album cover is reused; otherwise a cover is
     * created from the first album image. The result is recorded in SpotifyDB with the cover id,
     * first image URL or "" and the track URI.
     */
    private long addSongToMediaDB(Track pSong) throws MediaDBException {
        long songID;
        // duration_ms is narrowed to int milliseconds for MediaDB.
        int duration = (int) pSong.duration_ms;
        String path = PluginsUtils.getPathBySpotifySongID(pSong.id);
        // Only the first listed artist is stored; a null artist list gives an empty string.
        String artist = (pSong.artists != null) ? pSong.artists.get(0).name : "";
        songID = MediaDB.getInstance()
                .addTrack(path, pSong.id, pSong.name, artist, pSong.album.name, "", 0, pSong.track_number, duration, 0);
        final com.telvitor.db.models.Track trackObj = (com.telvitor.db.models.Track) MediaDB.getInstance()
                .getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACK, (int) songID);
        Album album = trackObj.getAlbum();
        int coverID;
        if (album.getCover() == null) {
            coverID = setAlbumCaver(album, pSong);
        } else {
            coverID = album.getCover().getID();
        }
        SpotifyDB.getInstance().addTrack(trackObj, coverID, pSong.album.images.size() > 0 ? pSong.album.images.get(0).url : "", pSong.uri);
        return songID;
    }

    /**
     * Uses the same path derivation as addSongToMediaDB, so a track added there can be found again
     * by its Spotify id.
     */
    private int getTrackIDMediaDBBySpotifySongID(String songID) throws MediaDBException {
        String path = PluginsUtils.getPathBySpotifySongID(songID);
        return MediaDB.getInstance().findTrackID(path, songID);
    }

    public static boolean isSync() {
        return mIsSync;
    }

    private void savePlaylistsIntoMediaDB(ISpotifyApi spotifyApi) throws IOException, URISyntaxException, NetworkStateException {
        try {
            SpotifyDB.getInstance().getMyPLaylistsFolder().loadAllData();
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears every MediaDB track before downloading, so the library ends up holding only the
     * current saved tracks.
     */
    private void saveTracksIntoMediaDB(ISpotifyApi spotifyApi) throws IOException, URISyntaxException, NetworkStateException {
        try {
            for (int trackId : MediaDB.getInstance().getItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACK)) {
                MediaDB.getInstance().deleteTrack(trackId);
            }
            MediaDB.getInstance().sync();
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
        String path = "https://api.spotify.com/v1/me/tracks" + MAX_TRACK_LIMIT;
        // Follow the paging links until the last page
        while (path != null) {
            SpotifyResponse result = spotifyApi.browse(path);
            path = result.next;
            for (GeneralTrack track : result.items) {
                try {
                    addSongToMediaDB(track.track);
                } catch (MediaDBException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the new cover's id, or -1 when the track has no album image or the first image URL
     * is empty.
     */
    private int setAlbumCaver(Album pAlbum, Track pTrack) throws MediaDBException {
        if (pTrack.album.images.size() > 0) {
            String imageUrl = pTrack.album.images.get(0).url;
            if (!TextUtils.isEmpty(imageUrl)) {
                Cover cover = new CoverImpl(MediaDB.getInstance()
                        .addCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_COVERS, imageUrl));
                MediaDB.getInstance().setAlbumCover(pAlbum.getID(), cover);
                return cover.getID();
            }
        }
        return -1;
    }

    /**
     * Returns true when a sync was started and false when one is already running.
     */
    public static boolean startSpotifyLibrarySync(Context context) {
        if (!mIsSync) {
            mIsSync = true;
            Intent i = new Intent();
            i.setClass(context, SpotifySyncBGService.class);
            i.setAction("media_rescan");
            context.startService(i);
        } else {
            return false;
        }
        return mIsSync;
    }

    /**
     * Playlists are loaded before tracks; an IO, URI or network exception in either is logged and
     * skips the steps after it.
     */
    private boolean syncSpotifyUserLibrary() {
        try {
            savePlaylistsIntoMediaDB(mSpotifyAPI);
            saveTracksIntoMediaDB(mSpotifyAPI);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (NetworkStateException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before onHandleIntent, so the preferences and API client are ready for every
        // intent.
        mPluginPreferences = App.getPlayerManager().getPreferences();
        mSpotifyAPI = new SpotifyApi(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);
        if (Logger.DEBUG) {
            Logger.d(TAG, "onHandleIntent= " + intent);
        }
        String action = intent.getAction();
        // Only the "media_rescan" action does work; other intents leave the busy flag unchanged.
        if (!TextUtils.isEmpty(action) && action.equals("media_rescan")) {
            EventBusManager.postMessageByBus(new EventBusManager.AppEvent(EventBusManager.EventType.SCAN_START));
            if (syncSpotifyUserLibrary()) {
                String currentUserID = mPluginPreferences.getString("userID", "");
                long currentDataTime = Calendar.getInstance().getTimeInMillis();
                // The sync time is stored per user under a key suffixed with the saved user id.
                mPluginPreferences.putLong("g_music_sync_date_" + currentUserID, currentDataTime);
            }
            EventBusManager.postMessageByBus(new EventBusManager.AppEvent(EventBusManager.EventType.SCAN_STOP));
            mIsSync = false;
        }
    }
}
