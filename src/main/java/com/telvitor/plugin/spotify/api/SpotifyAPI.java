/*
 * Wraps the Spotify Web API. Public methods build a URL with api() and pass it through getOrThrow,
 * requestOrThrow or sendRequest to requestWithToken, which takes the current user's access token
 * from UserManager; requestAndParse and executeHttp then send the call and map the JSON reply into
 * a class. Despite its name, the token argument there is matched against the current user's ID,
 * and only getCurrentUser sends its argument as the bearer token itself. The single instance holds
 * the OkHttpClient and the tokenUpdating flag, which makes requests wait during a refresh. A 401
 * on the first attempt triggers one refresh and one retry.
 */
package com.telvitor.plugin.spotify.api;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.JsonParseException;
import com.telvitor.dashlinq.utils.ServerSettings;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.spotify.Plugin;
import com.telvitor.plugin.spotify.category.User;
import com.telvitor.plugin.spotify.category.UserManager;
import com.telvitor.plugin.spotify.utils.SpotifyLogger;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

@SuppressWarnings("WeakerAccess")
public final class SpotifyAPI {
    public static final String TAG = "SpotifyAPI";
    /**
     * Each pattern captures everything after its fixed prefix, so an ID may contain any character,
     * colons included; a URI with nothing after the prefix does not match, because ".+" needs at
     * least one character.
     */
    private static final Pattern TRACK_URI_PATTERN = Pattern.compile("^spotify:track:(.+)$");
    private static final Pattern EPISODE_URI_PATTERN = Pattern.compile("^spotify:episode:(.+)$");
    /**
     * The first group is greedy, so it runs to the last ":playlist:";
     * "spotify:user:u1:playlist:p9" yields user "u1" and playlist "p9".
     */
    private static final Pattern PLAYLIST_URI_PATTERN = Pattern.compile("^spotify:user:(.+):playlist:(.+)$");
    private static final Pattern SHOW_URI_PATTERN = Pattern.compile("^spotify:show:(.+)$");
    private static final Pattern ALBUM_URI_PATTERN = Pattern.compile("^spotify:album:(.+)$");
    private static final Pattern ARTIST_URI_PATTERN = Pattern.compile("^spotify:artist:(.+)$");
    /**
     * Created lazily by getInstance, which is synchronized so that concurrent first calls build
     * only one instance.
     */
    private static SpotifyAPI instance;
    private final JSON json = new JSON();
    private final OkHttpClient httpClient;
    /**
     * Set to true by callers while a token refresh is running; requestWithToken polls it before
     * each attempt and forces it back to false after waiting 5000 ms.
     */
    private AtomicBoolean tokenUpdating = new AtomicBoolean(false);

    private SpotifyAPI() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Each phase of a call may stall for at most 5 seconds before OkHttp fails it with an
        // IOException.
        builder.connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS);

        httpClient = builder.build();
    }

    public synchronized static SpotifyAPI getInstance() {
        if (instance == null) {
            instance = new SpotifyAPI();
        }
        return instance;
    }

    /**
     * Inverse of parseUserUri: ("u1", "p9") gives "spotify:user:u1:playlist:p9". Locale.ENGLISH
     * keeps the output independent of the device locale.
     */
    public static String makePlaylistUri(String userID, String playlistID) {
        return String.format(Locale.ENGLISH, "spotify:user:%s:playlist:%s", userID, playlistID);
    }

    /**
     * Returns the text after "spotify:episode:", or null when the URI has another form. uri must
     * not be null, because Pattern.matcher rejects null with a NullPointerException; the other
     * extract methods share this rule.
     */
    public static String extractEpisodeId(String uri) {
        Matcher matcher = EPISODE_URI_PATTERN.matcher(uri);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Unlike the extract methods, this accepts null and returns null; callers treat a null result
     * as an invalid playlist URI and throw IOException.
     */
    public static UserURI parseUserUri(String playlist_uri) {
        if (playlist_uri != null) {
            Matcher matcher = SpotifyAPI.PLAYLIST_URI_PATTERN.matcher(playlist_uri);
            if (matcher.matches()) {
                return new UserURI(matcher.group(1), matcher.group(2));
            }
        }
        return null;
    }

    public static String extractShowId(String uri) {
        Matcher matcher = SHOW_URI_PATTERN.matcher(uri);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return null;
    }

    public static String extractTrackId(String uri) {
        Matcher matcher = TRACK_URI_PATTERN.matcher(uri);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return null;
    }

    public static String extractAlbumId(String uri) {
        Matcher matcher = ALBUM_URI_PATTERN.matcher(uri);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return null;
    }

    private static String extractArtistId(String uri) {
        Matcher matcher = ARTIST_URI_PATTERN.matcher(uri);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * The Web API address of path: its base address is the setting "server_spotify_api".
     */
    private static String api(String path) {
        // The setting is read on every call, and path is appended as is, so a "%s" in it survives
        // for a later String.format.
        return ServerSettings.get("server_spotify_api", "https://api.spotify.com") + path;
    }

    /**
     * The result is the whole Authorization header value, e.g. "Bearer abc" for token "abc";
     * executeHttp sends it unchanged.
     */
    private String authorizationHeader(String token) {
        return "Bearer " + token;
    }

    public static String buildShowUri(String showString) {
        return String.format(Locale.ENGLISH, "spotify:show:%s", showString);
    }

    /**
     * Takes the leading year of a date such as "2019-05-17" or "2019", giving 2019. A first part
     * that is not four characters long, like in "19-05", leaves the result at -6. So does a
     * four-character part that is not a number, whose NumberFormatException is caught. releaseDate
     * must not be null.
     */
    public static int parseYear(String releaseDate) {
        int year = -6;
        try {
            String[] parts = releaseDate.split("-");
            if (parts.length > 0 && parts[0].length() == 4) {
                year = Integer.parseInt(parts[0]);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return year;
    }

    /**
     * Read by requestWithToken before each attempt and after a 401.
     */
    public boolean isTokenUpdating() {
        return tokenUpdating.get();
    }

    public void setTokenUpdating(boolean tokenUpdating) {
        this.tokenUpdating.set(tokenUpdating);
    }

    /**
     * Same effect as setTokenUpdating(false).
     */
    public void clearTokenUpdating() {
        this.tokenUpdating.set(false);
    }

    /**
     * Returns country first and product second, as parsed from the /v1/me reply; token goes out as
     * the bearer token through getCurrentUser.
     */
    public Pair<String, String> getUserCountryAndProduct(String token) throws IOException {
        UserPrivate userPrivate = getCurrentUser(token);
        if (userPrivate != null) {
            return new Pair<>(userPrivate.country, userPrivate.product);
        }
        throw new IOException("Can't get information about current user");
    }

    /**
     * limit and offset are passed unchanged as query parameters; the other paged list methods
     * follow the same pattern.
     */
    public LibraryTracks getLibraryTracks(String token, int limit, int offset) throws IOException {
        Uri.Builder builder = Uri.parse(api("/v1/me/tracks")).buildUpon();
        builder.appendQueryParameter("limit", Integer.toString(limit));
        builder.appendQueryParameter("offset", Integer.toString(offset));

        return getOrThrow(token, builder.build().toString(), LibraryTracks.class);
    }

    public LibraryPodcasts getLibraryPodcasts(String token, int limit, int offset) throws IOException {
        Uri.Builder builder = Uri.parse(api("/v1/me/shows")).buildUpon();
        builder.appendQueryParameter("limit", Integer.toString(limit));
        builder.appendQueryParameter("offset", Integer.toString(offset));

        return getOrThrow(token, builder.build().toString(), LibraryPodcasts.class);
    }

    public LibraryPlaylists getLibraryPlaylists(String token, int limit, int offset) throws IOException {
        Uri.Builder builder = Uri.parse(api("/v1/me/playlists")).buildUpon();
        builder.appendQueryParameter("limit", Integer.toString(limit));
        builder.appendQueryParameter("offset", Integer.toString(offset));

        return getOrThrow(token, builder.build().toString(), LibraryPlaylists.class);
    }

    /**
     * Only the ID goes to the server, in the ids query parameter: "spotify:track:abc" sends
     * ids=abc. A URI of another form fails before any request is made. The PUT has no body, so
     * executeHttp attaches an empty one.
     */
    public void saveTrack(String token, String track) throws IOException {
        String id = SpotifyAPI.extractTrackId(track);
        if (id == null) {
            throw new IOException("Unable to extract track ID from URI: " + track);
        }

        Uri.Builder builder = Uri.parse(api("/v1/me/tracks")).buildUpon();
        builder.appendQueryParameter("ids", id);

        sendRequest(token, builder.build().toString(), "PUT", null, null);
    }

    /**
     * Same as saveTrack but with DELETE, which executeHttp sends without a body.
     */
    public void removeSavedTrack(String token, String track) throws IOException {
        String id = SpotifyAPI.extractTrackId(track);
        if (id == null) {
            throw new IOException("Unable to extract track ID from URI: " + track);
        }

        Uri.Builder builder = Uri.parse(api("/v1/me/tracks")).buildUpon();
        builder.appendQueryParameter("ids", id);

        sendRequest(token, builder.build().toString(), "DELETE", null, null);
    }

    /**
     * Only the playlist ID from the URI fills the path; the user part is parsed but not sent.
     */
    public void followPlaylist(String token, String playlist_uri) throws IOException {
        SpotifyAPI.UserURI user_playlist = SpotifyAPI.parseUserUri(playlist_uri);
        if (user_playlist == null) {
            throw new IOException("Unable to extract playlist user and ID from URI: " + playlist_uri);
        }
        String url = String.format(Locale.ENGLISH, api("/v1/playlists/%s/followers"), user_playlist.getPlaylistId());
        sendRequest(token, url, "PUT", null, null);
    }

    public void unfollowPlaylist(String token, String playlist_uri) throws IOException {
        SpotifyAPI.UserURI user_playlist = SpotifyAPI.parseUserUri(playlist_uri);
        if (user_playlist == null) {
            throw new IOException("Unable to extract playlist user and ID from URI: " + playlist_uri);
        }
        String url = String.format(Locale.ENGLISH, api("/v1/playlists/%s/followers"), user_playlist.getPlaylistId());
        sendRequest(token, url, "DELETE", null, null);
    }

    public CategoryPlaylists getCategoryPlaylists(String token, String id, int limit, int offset) throws IOException {
        // The "%s" stays in the URL while the query is added and is filled with id afterwards. For
        // example, id "pop", limit 20 and offset 0 give
        // .../v1/browse/categories/pop/playlists?limit=20&offset=0.
        Uri.Builder builder = Uri.parse(api("/v1/browse/categories/%s/playlists")).buildUpon();
        builder.appendQueryParameter("limit", Integer.toString(limit));
        builder.appendQueryParameter("offset", Integer.toString(offset));

        String url = String.format(Locale.ENGLISH, builder.build().toString(), id);
        return getOrThrow(token, url, CategoryPlaylists.class);
    }

    public Categories getCategories(String token, int limit, int offset) throws IOException {
        Uri.Builder builder = Uri.parse(api("/v1/browse/categories")).buildUpon();
        builder.appendQueryParameter("limit", Integer.toString(limit));
        builder.appendQueryParameter("offset", Integer.toString(offset));

        return getOrThrow(token, builder.build().toString(), Categories.class);
    }

    /**
     * The ID taken from the show URI fills the path placeholder after the query is added, as in
     * getCategoryPlaylists.
     */
    public Episodes getShowEpisodes(String token, String uri, int limit, int offset) throws IOException {
        Uri.Builder builder = Uri.parse(api("/v1/shows/%s/episodes")).buildUpon();
        builder.appendQueryParameter("limit", Integer.toString(limit));
        builder.appendQueryParameter("offset", Integer.toString(offset));

        String id = extractShowId(uri);
        String url = String.format(Locale.ENGLISH, builder.build().toString(), id);
        return getOrThrow(token, url, Episodes.class);
    }

    /**
     * All IDs go in one comma-joined ids parameter: {"a","b"} becomes a,b before URL encoding.
     */
    public Tracks getTracks(String token, String[] ids) throws IOException {
        Uri.Builder builder = Uri.parse(api("/v1/tracks")).buildUpon();
        builder.appendQueryParameter("ids", TextUtils.join(",", ids));

        return getOrThrow(token, builder.build().toString(), Tracks.class);
    }

    public RecommendationsGenres getRecommendationGenres(String token) throws IOException {
        String url = api("/v1/recommendations/available-genre-seeds");
        return getOrThrow(token, url, RecommendationsGenres.class);
    }

    /**
     * Asks for up to limit recommendations seeded by the single genre genreSeed.
     */
    public Recommendations getRecommendations(String token, String genreSeed, int limit) throws IOException {
        Uri.Builder builder = Uri.parse(api("/v1/recommendations")).buildUpon();
        builder.appendQueryParameter("seed_genres", genreSeed);
        builder.appendQueryParameter("limit", Integer.toString(limit));

        return getOrThrow(token, builder.build().toString(), Recommendations.class);
    }

    /**
     * The path ends with a slash after the playlist ID; only the ID part of the URI is used.
     */
    public Playlist getPlaylist(String token, String uri) throws IOException {
        UserURI userUri = parseUserUri(uri);
        if (userUri == null) {
            throw new IOException("Unable to extract playlist user and ID from URI: " + uri);
        }
        String url = String.format(Locale.ENGLISH, api("/v1/playlists/%s/"), userUri.getPlaylistId());
        return getOrThrow(token, url, Playlist.class);
    }

    public PlaylistTracks getPlaylistTracks(String token, String uri, int limit, int offset) throws IOException {
        UserURI userUri = parseUserUri(uri);
        if (userUri == null) {
            throw new IOException("Unable to extract playlist user and ID from URI: " + uri);
        }
        Uri.Builder builder = Uri.parse(api("/v1/playlists/%s/tracks")).buildUpon();
        builder.appendQueryParameter("limit", Integer.toString(limit));
        builder.appendQueryParameter("offset", Integer.toString(offset));
        String apiUrl = String.format(Locale.ENGLISH, builder.build().toString(), userUri.getPlaylistId());
        return getOrThrow(token, apiUrl, PlaylistTracks.class);
    }

    /**
     * after is sent as the offset parameter, and country as the country parameter.
     */
    public NewReleases getNewReleases(String accessToken, int limit, int after, String country) throws IOException {
        Uri.Builder builder = Uri.parse(api("/v1/browse/new-releases")).buildUpon();
        builder.appendQueryParameter("limit", Integer.toString(limit));
        builder.appendQueryParameter("offset", Integer.toString(after));
        builder.appendQueryParameter("country", country);
        return getOrThrow(accessToken, builder.build().toString(), NewReleases.class);
    }

    /**
     * Unlike the other requests, this skips requestWithToken. accessToken itself is the bearer
     * token, and there is no user check, no waiting on tokenUpdating and no retry on 401.
     */
    public UserPrivate getCurrentUser(String accessToken) throws IOException {
        return fetch(authorizationHeader(accessToken), api("/v1/me"), UserPrivate.class);
    }

    /**
     * The uris field of URIsRequest is serialized as the JSON body. The reply must parse into a
     * PlaylistSnapshotID, or an IOException is thrown.
     */
    public PlaylistSnapshotID addTracksToPlaylist(String token, String uri, List<String> uris) throws IOException {
        UserURI userUri = parseUserUri(uri);
        if (userUri == null) {
            throw new IOException("Unable to extract playlist user and ID from URI: " + uri);
        }
        URIsRequest addTracksRequest = new URIsRequest(uris);
        String payload = json.toJson(addTracksRequest);
        String url = String.format(Locale.ENGLISH, api("/v1/playlists/%s/tracks"), userUri.getPlaylistId());
        return requestOrThrow(token, url, "POST", "application/json", payload, PlaylistSnapshotID.class);
    }


    /**
     * The body names the single track_uri together with its one position, and it goes out as a
     * DELETE that carries a JSON body.
     */
    public PlaylistSnapshotID removeTracksFromPlaylist(String token, String playlist_uri, String track_uri, int position) throws IOException {
        UserURI userUri = parseUserUri(playlist_uri);
        if (userUri == null) {
            throw new IOException("Unable to extract playlist user and ID from URI: " + playlist_uri);
        }

        RemovePlaylistTracksRequest removePlaylistTracksRequest = new RemovePlaylistTracksRequest();
        removePlaylistTracksRequest.addTrack(track_uri, new int[]{position});

        String payload = json.toJson(removePlaylistTracksRequest);
        return requestOrThrow(token, String.format(Locale.ENGLISH, api("/v1/playlists/%s/tracks"), userUri.getPlaylistId()), "DELETE", "application/json", payload, PlaylistSnapshotID.class);
    }

    /**
     * Needs a non-empty playlist ID and an owner with a non-empty ID; otherwise it throws
     * MediaDBException rather than IOException.
     */
    public static String getPlaylistUri(PlaylistBase playlist) throws MediaDBException {
        if (!TextUtils.isEmpty(playlist.id) && playlist.owner != null && !TextUtils.isEmpty(playlist.owner.id)) {
            return SpotifyAPI.makePlaylistUri(playlist.owner.id, playlist.id);
        }
        throw new MediaDBException("Server playlist is invalid");
    }

    /**
     * The path has no placeholder, so user_uri does not end up in the URL. The POST goes to
     * /v1/me/playlists/ with a body built from playlist_name.
     */
    public Playlist createPlaylist(String token, String user_uri, String playlist_name) throws IOException {
        CreatePlaylistRequest request = new CreatePlaylistRequest(playlist_name);
        String payload = json.toJson(request);
        String url = String.format(Locale.ENGLISH, api("/v1/me/playlists/"), user_uri);
        return requestOrThrow(token, url, "POST", "application/json", payload, Playlist.class);
    }

    /**
     * Reuses CreatePlaylistRequest as the body carrying the new name. playlistUserID is not part
     * of the URL, and the reply is read but not parsed.
     */
    public void updatePlaylistDetails(String token, String playlistUserID, String playlistID, String playlistName) throws IOException {
        CreatePlaylistRequest updatePlaylistRequest = new CreatePlaylistRequest(playlistName);
        String payload = json.toJson(updatePlaylistRequest);
        String url = String.format(Locale.ENGLISH, api("/v1/playlists/%s"), playlistID);
        sendRequest(token, url, "PUT", "application/json", payload);
    }

    /**
     * Same comma-joined ids format as getTracks.
     */
    public Albums getAlbums(String token, String[] ids) throws IOException {
        Uri.Builder builder = Uri.parse(api("/v1/albums")).buildUpon();
        builder.appendQueryParameter("ids", TextUtils.join(",", ids));
        return getOrThrow(token, builder.build().toString(), Albums.class);
    }

    /**
     * Checks the album URI before building the URL, then fills the placeholder after the query is
     * added, as in getCategoryPlaylists.
     */
    public AlbumTracks getAlbumTracks(String token, String uri, int limit, int offset) throws IOException {
        String id = extractAlbumId(uri);
        if (id == null) {
            throw new IOException("Unable to extract album ID from URI: " + uri);
        }
        Uri.Builder builder = Uri.parse(api("/v1/albums/%s/tracks")).buildUpon();
        builder.appendQueryParameter("limit", Integer.toString(limit));
        builder.appendQueryParameter("offset", Integer.toString(offset));

        String url = String.format(Locale.ENGLISH, builder.build().toString(), id);

        return getOrThrow(token, url, AlbumTracks.class);
    }

    /**
     * country is sent as the market parameter.
     */
    public ArtistAlbums getArtistAlbums(String token, String uri, String country, int limit, int offset) throws IOException {
        String id = extractArtistId(uri);
        if (id == null) {
            throw new IOException("Unable to extract artist ID from URI: " + uri);
        }
        Uri.Builder builder = Uri.parse(api("/v1/artists/%s/albums")).buildUpon();
        builder.appendQueryParameter("limit", Integer.toString(limit));
        builder.appendQueryParameter("offset", Integer.toString(offset));
        builder.appendQueryParameter("market", country);
        String url = String.format(Locale.ENGLISH, builder.build().toString(), id);

        return getOrThrow(token, url, ArtistAlbums.class);
    }

    /**
     * A "*" is appended to the query text, so "beat" is sent as q=beat*. The types are joined with
     * commas into one type parameter.
     */
    public SearchResult search(String token, String query, String[] types, int limit, int offset) throws IOException {
        Uri.Builder builder = Uri.parse(api("/v1/search")).buildUpon();
        builder.appendQueryParameter("q", query + "*");
        builder.appendQueryParameter("type", TextUtils.join(",", types));
        builder.appendQueryParameter("limit", Integer.toString(limit));
        builder.appendQueryParameter("offset", Integer.toString(offset));

        return getOrThrow(token, builder.build().toString(), SearchResult.class);
    }

    /**
     * token here must already be the full Authorization value, as built by authorizationHeader; it
     * goes straight to requestAndParse without the token lookup or the retry.
     */
    private <T> T fetch(String token, String url, Class<T> clazz) throws IOException {
        return requestAndParse(token, url, "GET", null, null, clazz);
    }

    /**
     * Sends one HTTP call and returns the body text. Any status outside 2xx becomes an IOException
     * whose cause carries the bare status code, which requestWithToken reads to spot a 401. For
     * example, a 401 with message "Unauthorized" throws "Unauthorized (401)" with cause message
     * "401".
     */
    private String executeHttp(String authorization, String url, String method, String bodyMediaType, String bodyString) throws IOException {
        Response response = null;
        try {
            Request.Builder requestBuilder = new Request.Builder().url(url);

            if (authorization != null) {
                requestBuilder.header("Authorization", authorization);
            }

            RequestBody body = null;
            // A body is built only when both the media type and the text are given. Otherwise POST
            // and PUT get an empty body below, and DELETE goes without one.
            if (bodyMediaType != null && bodyString != null) {
                body = RequestBody.create(MediaType.parse(bodyMediaType), bodyString);
                requestBuilder.header("Content-Type", bodyMediaType);
                // Content-Length counts UTF-8 bytes, not characters: "é" is one character but two
                // bytes.
                int contentLength = bodyString.getBytes("UTF-8").length;
                requestBuilder.header("Content-Length", Integer.toString(contentLength));
            }

            // OkHttp requires a body for POST and PUT, hence the empty byte array. A method other
            // than these four leaves the builder's default, GET.
            if (method.equalsIgnoreCase("GET")) {
                requestBuilder.get();
            } else if (method.equalsIgnoreCase("POST")) {
                if (body == null) {
                    body = RequestBody.create(null, new byte[0]);
                }
                requestBuilder.post(body);
            } else if (method.equalsIgnoreCase("PUT")) {
                if (body == null) {
                    body = RequestBody.create(null, new byte[0]);
                }
                requestBuilder.put(body);
            } else if (method.equalsIgnoreCase("DELETE")) {
                if (body == null) {
                    requestBuilder.delete();
                } else {
                    requestBuilder.delete(body);
                }
            }

            // execute() blocks the calling thread until the reply arrives or a timeout hits.
            response = httpClient.newCall(requestBuilder.build()).execute();

            if (!response.isSuccessful()) {
                SpotifyLogger.error(TAG, "Error getting URL: " + url);
                String error = String.format(Locale.ENGLISH, "%s (%d)", response.message(), response.code());
                throw new IOException(error, new Throwable(Integer.toString(response.code())));
            }

            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                throw new IOException("Response body is null: " + response);
            }
            // The body is read fully here, before the finally block closes the response.
            return responseBody.string();
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * With clazz null, the reply is fetched but not parsed and null is returned; that is how
     * sendRequest drops replies. Otherwise a JsonParseException or a null parse result becomes an
     * IOException naming the URL, so a non-null clazz never yields null.
     */
    private <T> T requestAndParse(String token, String url, String method, String bodyStringType, String bodyString, Class<T> clazz) throws IOException {
        String json_string = executeHttp(token, url, method, bodyStringType, bodyString);
        Object instance = null;
        if (clazz != null) {
            try {
                instance = json.fromJson(json_string, clazz);
            } catch (JsonParseException e) {
                e.printStackTrace();
            }

            if (instance == null) {
                throw new IOException(String.format("Unable to parse server response for URL: %s", url));
            }
            return clazz.cast(instance);
        }
        return null;
    }

    /**
     * userID must equal the ID of UserManager's current user, whose access token is then used.
     * There are two attempts, and each first waits while tokenUpdating is set. A 401 on the first
     * attempt refreshes the token and retries. Any other failure, or any failure on the second
     * attempt, is rethrown.
     */
    private <T> T requestWithToken(String userID, String url, String method, String bodyStringType, String bodyString, Class<T> clazz) throws IOException {
        UserManager userManager = null;
        try {
            // If the plugin is not initialized, userManager stays null, and the check below turns
            // that into an IOException.
            userManager = Plugin.getInstance().getUserManager();
        } catch (IPlugin.NotInitializedException e) {
            // handled by the null check below
        }
        if (userManager == null) {
            throw new IOException("UserManager is null");
        }

        int tries = 2;
        String accessToken = "";
        // shared by the token waits of all attempts
        int waitingTokenTimeout = 0;
        for (int i = 0; i < tries; i++) {
            try {
                // Polls every 50 ms. Once the shared wait reaches 5000 ms, the flag is cleared and
                // the break leaves this loop, so a refresh that never ends cannot hold requests
                // forever.
                while (isTokenUpdating()) {
                    try {
                        Thread.sleep(50);
                        waitingTokenTimeout += 50;
                        SpotifyLogger.info(TAG, "Wait for token update = " + waitingTokenTimeout);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (waitingTokenTimeout >= 5000) {
                        SpotifyLogger.error(TAG, "Waiting for token update for too long. Stop it.");
                        setTokenUpdating(false);
                        break;
                    }
                }

                try {

                    // If this lookup throws, for example on a null user, accessToken keeps its
                    // earlier value. That value is empty on the first attempt and the previously
                    // used token on the second.
                    User user = userManager.getCurrentUser();
                    if (user.getID().equals(userID)) {
                        accessToken = user.getAccessToken();
                    } else {
                        SpotifyLogger.error(TAG, "Current user = " + user.getID() + ". Request was for user = " + userID);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // When the user matches, an empty token is reported with "401" in the message, so
                // the catch below treats it as unauthorized and asks for a refresh. A different or
                // missing user ends with a plain error that is rethrown.
                if (TextUtils.isEmpty(accessToken)) {
                    User user = userManager.getCurrentUser();
                    if (user != null && user.getID().equals(userID)) {
                        throw new IOException("401!Not initialized need to request token!");
                    } else {
                        throw new IOException("Not initialized or request was for another user");
                    }
                }
                return requestAndParse(authorizationHeader(accessToken), url, method, bodyStringType, bodyString, clazz);

            } catch (IOException ex) {
                String httpError = "";
                // The cause message is checked first because executeHttp stores the bare status
                // code there; cause "404" gives httpError "404", which is rethrown. Without a
                // cause, the message is searched instead, which catches the "401!" text thrown
                // above.
                if (ex.getCause() != null) {
                    httpError = ex.getCause().getMessage();
                }
                if (TextUtils.isEmpty(httpError) && ex.getMessage() != null) {
                    httpError = ex.getMessage();
                }

                boolean notAuthorized = httpError.contains("401");

                if (notAuthorized && i == 0) {

                    SpotifyLogger.error(TAG, "Not authorized exception");

                    // Another refresh is already running, so none is started; the next attempt
                    // waits on the flag before retrying.
                    if (isTokenUpdating()) {
                        SpotifyLogger.debug(TAG, "Token is already updating, try one more time");
                        continue;
                    } else {
                        SpotifyLogger.debug(TAG, "Ask user manager to update token");
                        userManager.refreshToken();
                    }

                    // Polls every 50 ms for about 5 seconds. It stops as soon as the current
                    // user's token differs from the one that was rejected, or the current user has
                    // changed.
                    waitingTokenTimeout = 0;
                    while (waitingTokenTimeout <= 5000) {
                        try {
                            Thread.sleep(50);
                            waitingTokenTimeout += 50;
                            try {
                                User user = userManager.getCurrentUser();
                                if (!user.getID().equals(userID)) {
                                    SpotifyLogger.error(TAG, "Current user = " + user.getID() + ". Request was for user = " + userID);
                                    break;
                                }
                                if (!user.getAccessToken().equalsIgnoreCase(accessToken)) {
                                    SpotifyLogger.debug(TAG, "Token updated!");
                                    break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            SpotifyLogger.info(TAG, "Wait for token update 2 = " + waitingTokenTimeout);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // The second attempt runs whether or not the token actually changed.
                    continue;
                } else {
                    SpotifyLogger.error(TAG, "Rethrowing exception");
                    throw ex;
                }
            }
        }
        return null;
    }

    /**
     * The first argument is passed on as the user ID; with clazz null, the reply is not parsed.
     */
    private void sendRequest(String token, String url, String method, String bodyStringType, String bodyString) throws IOException {
        requestWithToken(token, url, method, bodyStringType, bodyString, null);
    }

    /**
     * Turns a null result into an IOException, so the public methods that use it either return an
     * object or throw.
     */
    private <T> T requestOrThrow(String token, String url, String method, String bodyStringType, String bodyString, Class<T> clazz) throws IOException {
        T result = requestWithToken(token, url, method, bodyStringType, bodyString, clazz);

        if (result == null) {
            throw new IOException("Result is null");
        }
        return result;
    }

    /**
     * Sends a GET with no body and parses the reply into clazz.
     */
    private <T> T getOrThrow(String token, String url, Class<T> clazz) throws IOException {
        return requestOrThrow(token, url, "GET", null, null, clazz);
    }

    /**
     * Holds the two groups captured by the playlist URI pattern; the private constructor makes
     * parseUserUri the only place that builds one.
     */
    public static final class UserURI {
        private final String userId;
        private final String playlistId;

        private UserURI(String userId, String playlistId) {
            this.userId = userId;
            this.playlistId = playlistId;
        }

        public String getPlaylistId() {
            return playlistId;
        }

        public String getUserId() {
            return userId;
        }
    }
}
