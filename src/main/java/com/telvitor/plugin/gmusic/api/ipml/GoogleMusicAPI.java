/*
 * Builds request URLs for the sj/v1.8 playlist, playlist-entry, track and device feeds, plus an
 * mplay streaming URL. Requests go out through an IGoogleHttpClient, and JSON replies are turned
 * into model objects by an IJsonDeserializer. The constructor reads the stored token from plugin
 * preferences and hands it to ApacheConnector once, so an instance keeps that token for its whole
 * life. Paged feeds go through getItem, which appends an encoded start token to continue from an
 * earlier page. Playlists and tracks also add an updated-min filter taken from the last sync time
 * stored for the current login, while entries and devices send only max-results.
 */
package com.telvitor.plugin.gmusic.api.ipml;

import android.content.Context;

import com.telvitor.core.player.App;
import com.telvitor.core.player.utils.PluginPreferences;
import com.telvitor.plugin.Plugin;
import com.telvitor.plugin.gmusic.api.comm.ApacheConnector;
import com.telvitor.plugin.gmusic.api.comm.JSON;
import com.telvitor.plugin.gmusic.api.comm.NetworkStateException;
import com.telvitor.plugin.gmusic.api.interfaces.IGoogleHttpClient;
import com.telvitor.plugin.gmusic.api.interfaces.IGoogleMusicAPI;
import com.telvitor.plugin.gmusic.api.interfaces.IJsonDeserializer;
import com.telvitor.plugin.gmusic.api.interfaces.NotValidAuthTokenException;
import com.telvitor.plugin.gmusic.api.model.FeedData;
import com.telvitor.plugin.gmusic.api.model.FeedPlaylist;
import com.telvitor.plugin.gmusic.api.model.FeedPlaylistEntry;
import com.telvitor.plugin.gmusic.api.model.FeedSong;
import com.telvitor.plugin.gmusic.api.model.FeedUserDevices;
import com.telvitor.plugin.gmusic.api.model.Song;
import com.telvitor.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

public class GoogleMusicAPI implements IGoogleMusicAPI {

    public static final String TAG = GoogleMusicAPI.class.getSimpleName();
    public static final int DEFAULT_BIT_RATE = 320;
    public static final int SAMPLING_FREQUENCY_HZ = 44100;
    /**
     * Page size sent as max-results in every feed query; nothing in this class changes it.
     */
    private int maxResults = 200;
    private final IJsonDeserializer deserializer;
    private final IGoogleHttpClient client;
    private PluginPreferences pluginPref = null;
    /**
     * Taken from App when the instance is created and returned unchanged by getContext.
     */
    private Context context = App.get();

    public GoogleMusicAPI() {
        pluginPref = new PluginPreferences(Plugin.GMUSIC);
        deserializer = new JSON();
        // A missing preference yields an empty string, which is passed to the connector as is.
        String token = pluginPref.getString("g_music_token", "");
        client = new ApacheConnector(context, token);
    }

    /**
     * Fetches one feed page and deserializes it into clazz, then casts the result to FeedData. The
     * token is appended with "&", so urlString must already hold a query ("?max-results=..."), as
     * every caller here provides. A null or empty token fetches the first page from urlString
     * unchanged.
     */
    private FeedData getItem(String urlString, String startToken, Class clazz)
            throws URISyntaxException, NetworkStateException, IOException, NotValidAuthTokenException {
        FeedData result;
        final StringBuilder urlBuilder = new StringBuilder(urlString);
        if (startToken != null && startToken.length() > 0) {
            // Encoding turns characters such as "+", "/" or "=" in the token into %-escapes so
            // they cannot split or alter the query.
            final String startTokenEncoded = URLEncoder.encode(startToken, "UTF-8");
            urlBuilder.append("&start-token=");
            urlBuilder.append(startTokenEncoded);

            if (Logger.DEBUG)
                Logger.d(TAG, "URL= " + urlBuilder.toString());

            String feedJson = client.dispatchGet(new URI(urlBuilder.toString()));
            result = (FeedData) deserializer.deserialize(feedJson, clazz);
        } else {
            String feedJson = client.dispatchGet(new URI(urlString));
            result = (FeedData) deserializer.deserialize(feedJson, clazz);
        }
        return result;
    }


    /**
     * The sync time is stored under a key suffixed with the saved login and multiplied by 1000
     * before sending, e.g. 1500 gives "&updated-min=1500000". Zero or a missing value gives an
     * empty string, so the feed is not filtered.
     */
    private String getLastSyncTimeParam() {
        final String login = pluginPref.getString("g_music_login", "");
        long lastSyncTime = pluginPref.getLong("g_music_sync_date_" + login, 0);
        return (lastSyncTime > 0) ? "&updated-min=" + String.valueOf(lastSyncTime * 1000) : "";
    }

    private String getMaxResultParam() {
        return "?max-results=" + maxResults;
    }

    /**
     * Example result: "?max-results=200&updated-min=1500000". Max-results must come first because
     * it supplies the "?" that the "&" parameters need.
     */
    private String getParams() {
        return getMaxResultParam() + getLastSyncTimeParam();
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public FeedPlaylist getPlayLists(String token)
            throws IOException, NetworkStateException, NotValidAuthTokenException, URISyntaxException {
        // Here token is the paging start token passed to getItem, not the auth token held by the
        // client.
        final String url = "https://www.googleapis.com/sj/v1.8/playlists" + getParams();
        return (FeedPlaylist) getItem(url, token, FeedPlaylist.class);
    }

    @Override
    public FeedPlaylistEntry getPlaylistEntry(String token)
            throws IOException, NetworkStateException, NotValidAuthTokenException, URISyntaxException {
        final String url = "https://www.googleapis.com/sj/v1.8/plentries" + getMaxResultParam();
        return (FeedPlaylistEntry) getItem(url, token, FeedPlaylistEntry.class);
    }

    @Override
    public Song getSong(String track) throws URISyntaxException, NetworkStateException, IOException,
            NotValidAuthTokenException
    {
        // The track id is appended to the path with no query string, so this bypasses getItem and
        // paging.
        final String url = "https://www.googleapis.com/sj/v1.8/tracks/" + track;
        String feedJson = client.dispatchGet(new URI(url));
        return deserializer.deserialize(feedJson, Song.class);
    }

    @Override
    public FeedSong getSongs(String token)
            throws IOException, NetworkStateException, NotValidAuthTokenException, URISyntaxException {
        final String url = "https://www.googleapis.com/sj/v1.8/tracks" + getParams();
        return (FeedSong) getItem(url, token, FeedSong.class);
    }

    @Override
    public InputStream getStreamURL(String track)
            throws NotValidAuthTokenException, IOException, URISyntaxException, NetworkStateException {
        // Starts at offset 0 and requests DEFAULT_BIT_RATE.
        return getStreamURL(track, 0, DEFAULT_BIT_RATE);
    }

    /**
     * Example: track "abc", shift 0, kbps 320 gives
     * "...mplay?songid=abc&pt=e&dt=pc&targetkbps=320&start=0". A kbps of 0 or less sends
     * SAMPLING_FREQUENCY_HZ (44100) as targetkbps. The track is not encoded, and URI.create
     * reports a malformed result as an unchecked IllegalArgumentException rather than
     * URISyntaxException.
     */
    public InputStream getStreamURL(String track, long shift,int kbps)
            throws NetworkStateException, IOException, NotValidAuthTokenException {
        final URI url = URI.create("https://android.clients.google.com/music/mplay?songid=" + track +
                "&pt=e&dt=pc&targetkbps=" + String.valueOf(kbps > 0 ? kbps : SAMPLING_FREQUENCY_HZ) +
                "&start=" + String.valueOf(shift));

        if (Logger.DEBUG)
            Logger.w(TAG, String.valueOf(url));

        return client.getStream(url);
    }

    @Override
    public FeedUserDevices getUserDevicesList() throws IOException, NetworkStateException,
            NotValidAuthTokenException, URISyntaxException {
        // Passing a null start token makes getItem fetch only the first page, and no updated-min
        // filter is applied.
        final String url = "https://www.googleapis.com/sj/v1.8/devicemanagementinfo" + getMaxResultParam();
        return (FeedUserDevices) getItem(url, null, FeedUserDevices.class);
    }

}
