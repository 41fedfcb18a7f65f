/*
 * Maps Spotify Web API operations onto HTTP calls. Each method builds an absolute URL and, for
 * some writes, a JSON body, and sends it through the ISpotifyHttpClient. Read methods then turn
 * the response text into a model with the IJsonDeserializer. The public constructor wires in
 * ApacheConnector and JSON, and the client handles the token, the status checks and the errors.
 * Every method propagates URISyntaxException from building the URI, plus the client's
 * NetworkStateException and IOException.
 */
package com.telvitor.plugin.spotify.api.impl;

import android.content.Context;

import com.telvitor.plugin.spotify.api.comm.ApacheConnector;
import com.telvitor.plugin.spotify.api.comm.JSON;
import com.telvitor.plugin.spotify.api.comm.NetworkStateException;
import com.telvitor.plugin.spotify.api.interfaces.IJsonDeserializer;
import com.telvitor.plugin.spotify.api.interfaces.ISpotifyApi;
import com.telvitor.plugin.spotify.api.interfaces.ISpotifyHttpClient;
import com.telvitor.plugin.spotify.api.models.PagerAlbums;
import com.telvitor.plugin.spotify.api.models.PlaylistSimple;
import com.telvitor.plugin.spotify.api.models.SpotifyResponse;
import com.telvitor.plugin.spotify.api.models.SpotifyResponseAlbums;
import com.telvitor.plugin.spotify.api.models.SpotifyResponseArtists;
import com.telvitor.plugin.spotify.api.models.SpotifyResponsePlaylists;
import com.telvitor.plugin.spotify.api.models.SpotifyResponseSearch;
import com.telvitor.plugin.spotify.api.models.SpotifyResponseTracks;
import com.telvitor.plugin.spotify.api.models.User;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class SpotifyApi implements ISpotifyApi
{
    private int maxResults = 200;

    private final ISpotifyHttpClient client;
    private final IJsonDeserializer deserializer;
    private Context context;

    public static final String TAG = SpotifyApi.class.getSimpleName();

    public static final String SPOTIFY_CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String SPOTIFY_CLIETN_SECRET = "YOUR_CLIENT_SECRET";

    public SpotifyApi(Context context)
    {
        this(new ApacheConnector(context), new JSON(), context);
    }

    /**
     * Accepts any client and deserializer pair; in this class only the public constructor calls
     * it.
     */
    private SpotifyApi(ISpotifyHttpClient client, IJsonDeserializer deserializer, Context context)
    {
        this.context = context;
        this.client = client;
        this.deserializer = deserializer;
    }

    public PlaylistSimple addPlaylist(String namePlaylist, String userId) throws URISyntaxException,
            NetworkStateException, IOException
    {
        // JSONObject.quote escapes the name, so a name such as Mix "A" becomes "Mix \"A\"" and the
        // body stays valid JSON; the playlist is created with public false.
        String json = "{\"name\":" + JSONObject.quote(namePlaylist) + ", \"public\": false }";
        // userId is inserted unencoded, so it must already be valid in a URI path, or new URI
        // throws URISyntaxException.
        String url = String.format("https://api.spotify.com/v1/users/%1$s/playlists", userId);
        String response = client.dispatchPost(new URI(url), json);
        return  deserializer.deserialize(response, PlaylistSimple.class);
    }

    public void addTrack(String userId) throws URISyntaxException, NetworkStateException,
            IOException
    {
        // The value passed as userId becomes the ids query parameter of /v1/me/tracks, and the PUT
        // saves those ids to the current user's library.
        client.dispatchPut(new URI("https://api.spotify.com/v1/me/tracks?ids=" + userId), "");
    }

    public void addTrackToPlaylist(String spotifyPlaylist, String userId, String context)
            throws URISyntaxException, NetworkStateException, IOException
    {
        String url = String.format("https://api.spotify.com/v1/users/%1$s/playlists/%2$s/tracks",
                userId, spotifyPlaylist);
        // context is appended raw as the uris query, for example ?uris=spotify:track:abc, and the
        // POST body is empty.
        client.dispatchPost(new URI(url + "?uris=" + context), "");
    }

    /**
     * Sends a GET to the caller's complete URL and reads the result as a SpotifyResponse; the
     * other browse methods repeat this with their own model class.
     */
    @Override
    public SpotifyResponse browse (String apiUrlGen) throws URISyntaxException, NetworkStateException, IOException {
        String json = client.dispatchGet(new URI(apiUrlGen));
        return deserializer.deserialize(json, SpotifyResponse.class);
    }

    @Override
    public SpotifyResponseAlbums browseAlbums (String apiUrlGen) throws URISyntaxException, NetworkStateException, IOException {
        String json = client.dispatchGet(new URI(apiUrlGen));
        return deserializer.deserialize(json, SpotifyResponseAlbums.class);
    }

    @Override
    public SpotifyResponseArtists browseArtists (String apiUrlGen) throws URISyntaxException, NetworkStateException, IOException {
        String json = client.dispatchGet(new URI(apiUrlGen));
        return deserializer.deserialize(json, SpotifyResponseArtists.class);
    }

    @Override
    public PagerAlbums browseArtist (String apiUrlGen) throws URISyntaxException, NetworkStateException, IOException {
        String json = client.dispatchGet(new URI(apiUrlGen));
        return deserializer.deserialize(json, PagerAlbums.class);
    }

    @Override
    public SpotifyResponsePlaylists browsePlaylists (String apiUrlGen) throws URISyntaxException, NetworkStateException, IOException {
        String json = client.dispatchGet(new URI(apiUrlGen));
        return deserializer.deserialize(json, SpotifyResponsePlaylists.class);
    }

    @Override
    public SpotifyResponseSearch browseSearch (String apiUrlGen) throws URISyntaxException, NetworkStateException, IOException {
        String json = client.dispatchGet(new URI(apiUrlGen));
        return deserializer.deserialize(json, SpotifyResponseSearch.class);
    }

    @Override
    public SpotifyResponseTracks browseTrack (String apiUrlGen) throws URISyntaxException, NetworkStateException, IOException {
        String json = client.dispatchGet(new URI(apiUrlGen));
        return deserializer.deserialize(json, SpotifyResponseTracks.class);
    }

    @Override
    public boolean checkUserLibrary(String userId)
            throws URISyntaxException, NetworkStateException, IOException
    {
        // Returns true if the reply text contains "true" anywhere; the endpoint answers with one
        // boolean per id, so "[false,true]" gives true.
        return client.dispatchGet(new URI("https://api.spotify.com/v1/me/tracks/contains?ids=" + userId)).contains("true");
    }

    public void deleteTrack(String userId) throws URISyntaxException,
            NetworkStateException, IOException
    {
        // DELETE on /v1/me/tracks with the ids query removes those ids from the library; the empty
        // string is still sent as a zero-length body.
        client.dispatchDelete(new URI("https://api.spotify.com/v1/me/tracks?ids=" + userId), "");
    }

    public void deleteTrackFromPlaylist(String spotifyPlaylist, String userId, String context)
            throws URISyntaxException, NetworkStateException, IOException
    {
        // context is placed inside the JSON string without escaping, so it must contain no quote
        // or backslash characters.
        String json = "{\"tracks\": [{\"uri\": \"" + context + "\"}]}";
        String url = String.format("https://api.spotify.com/v1/users/%1$s/playlists/%2$s/tracks",
                userId, spotifyPlaylist);
        client.dispatchDelete(new URI(url), json);
    }

    public void deleteTrackFromPlaylist(String spotifyPlaylist, String userId, String context, int positions  )
            throws URISyntaxException, NetworkStateException, IOException
    {
        // With positions 3 and context spotify:track:x, the body is {"tracks": [{"positions":[3],
        // "uri": "spotify:track:x"}]}, which limits removal to that uri at index 3.
        String json = "{\"tracks\": [{\"positions\":[" + String.valueOf(positions) + "], \"uri\": \"" + context + "\"}]}";
        String url = String.format("https://api.spotify.com/v1/users/%1$s/playlists/%2$s/tracks",
                userId, spotifyPlaylist);
        client.dispatchDelete(new URI(url), json);
    }

    public void folowPlaylist(String  userId, String spotifyPlaylist) throws URISyntaxException,
            NetworkStateException, IOException
    {
        String url = String.format("https://api.spotify.com/v1/users/%1$s/playlists/%2$s/followers",
                userId, spotifyPlaylist);
        // PUT on the followers URL makes the current user follow the playlist; dispatchPut sends
        // no body.
        client.dispatchPut(new URI(url), "");
    }

    @Override
    public User getUser() throws URISyntaxException, NetworkStateException, IOException
    {
        // /v1/me returns the profile of the user whose token execute attached.
        String json = client.dispatchGet(new URI("https://api.spotify.com/v1/me"));
        return deserializer.deserialize(json, User.class);
    }

    public void unfolowPlaylist(String userId, String spotifyPlaylist)
            throws URISyntaxException,
            NetworkStateException, IOException
    {
        String url = String.format("https://api.spotify.com/v1/users/%1$s/playlists/%2$s/followers",
                userId, spotifyPlaylist);

        // DELETE on the same followers URL that folowPlaylist uses unfollows the playlist, and the
        // empty string goes out as a zero-length body.
        client.dispatchDelete(new URI(url), "");
    }
}
