/*
 * Wraps the Spotify Web API for the plugin. Public methods turn spotify: URIs into ids, build
 * endpoint URLs and pass each request through call and prefetchURL, which attach the matching
 * user's bearer token. fetchURL and requestURL then run the HTTP exchange with OkHttp and
 * deserialize the JSON reply into a model class. One shared instance comes from getInstance, and
 * its atomic token-updating flag, set from outside through setTokenUpdating, makes requests wait
 * while a refresh is running. A 401 reply triggers one token refresh through UserManager and one
 * retry, and other failures surface as IOException.
 */
package com.telvitor.plugin.spotify.api.model;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.google.gson.JsonParseException;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.spotify.Plugin;
import com.telvitor.plugin.spotify.impl.User;
import com.telvitor.plugin.spotify.impl.UserManager;
import com.telvitor.plugin.spotify.utils.SpotifyLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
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

/**
 * Final class with a private constructor, so the only instance is the one created lazily by
 * getInstance.
 */
public final class SpotifyAPI {

    public static final String TAG = "SpotifyAPI";

    /**
     * Item type names; search joins the ones it is given into the comma-separated type parameter.
     */
    public static final String TYPE_ALBUM    = "album";
    public static final String TYPE_ARTIST   = "artist";
    public static final String TYPE_PLAYLIST = "playlist";
    public static final String TYPE_TRACK    = "track";

    private static final String ACCOUNTS_API_URL  = "https://accounts.spotify.com/api";
    private static final String ALBUMS_URL        = "https://api.spotify.com/v1/albums";
    /**
     * Templates holding %s get the id filled in with String.format, and this happens after any
     * query parameters have been appended.
     */
    private static final String ALBUM_TRACKS_URL  = "https://api.spotify.com/v1/albums/%s/tracks";
    private static final String ALBUM_URI_TEMPLATE         = "spotify:album:%s";
    private static final String API_URL                    = "https://api.spotify.com/v1";
    private static final String ARTIST_ALBUMS_URL          = "https://api.spotify.com/v1/artists/%s/albums";
    private static final String CATEGORIES_URL             = "https://api.spotify.com/v1/browse/categories";
    private static final String CATEGORY_PLAYLISTS_URL     = "https://api.spotify.com/v1/browse/categories/%s/playlists";
    private static final String CODE_PARAM                 = "code";
    private static final String CONTENT_FORM               = "application/x-www-form-urlencoded";
    private static final String CONTENT_JSON               = "application/json";
    private static final String COUNTRY_PARAM              = "country";
    private static final String CURRENT_USER_URL           = "https://api.spotify.com/v1/me";
    private static final String DELETE                     = "DELETE";
    private static final String GET                        = "GET";
    private static final String GET_TOKEN_URL              = "https://accounts.spotify.com/api/token";
    private static final String GRANT_TYPE_AUTHORIZATION_CODE = "authorization_code";
    private static final String GRANT_TYPE_PARAM              = "grant_type";
    private static final String GRANT_TYPE_REFRESH_TOKEN      = "refresh_token";
    private static final String IDS_PARAM                  = "ids";
    private static final String LIBRARY_ALBUMS_URL         = "https://api.spotify.com/v1/me/albums";
    private static final String LIBRARY_PLAYLISTS_URL      = "https://api.spotify.com/v1/me/playlists";
    private static final String LIBRARY_TRACKS_URL         = "https://api.spotify.com/v1/me/tracks";
    private static final String LIMIT_PARAM                = "limit";
    private static final String MARKET_PARAM               = "market";
    private static final String NEW_RELEASES_URL           = "https://api.spotify.com/v1/browse/new-releases";
    private static final String OFFSET_PARAM               = "offset";
    private static final String PLAYLISTS_CREATE_URL       = "https://api.spotify.com/v1/me/playlists/";
    private static final String PLAYLIST_DETAILS_URL       = "https://api.spotify.com/v1/playlists/%s";
    private static final String PLAYLIST_FOLLOWERS_URL     = "https://api.spotify.com/v1/playlists/%s/followers";
    private static final String PLAYLIST_TRACKS_URL        = "https://api.spotify.com/v1/playlists/%s/tracks";
    private static final String PLAYLIST_URL               = "https://api.spotify.com/v1/playlists/%s/";
    private static final String PLAYLIST_URI_TEMPLATE      = "spotify:user:%s:playlist:%s";
    private static final String POST                       = "POST";
    private static final String PUT                        = "PUT";
    private static final String QUERY_PARAM                = "q";
    private static final String RECOMMENDATIONS_GENRES_URL = "https://api.spotify.com/v1/recommendations/available-genre-seeds";
    private static final String RECOMMENDATIONS_URL        = "https://api.spotify.com/v1/recommendations";
    private static final String REDIRECT_URI_PARAM         = "redirect_uri";
    private static final String REFRESH_TOKEN_PARAM        = "refresh_token";
    private static final String SEARCH_URL                 = "https://api.spotify.com/v1/search";
    private static final String SEED_GENRES_PARAM          = "seed_genres";
    /**
     * Poll interval in milliseconds used by both wait loops in prefetchURL.
     */
    private static final int    SLEEP_TIME                 = 50;
    private static final String TRACKS_URL                 = "https://api.spotify.com/v1/tracks";
    private static final String TYPE_PARAM                 = "type";

    /**
     * Each pattern matches a whole URI, and group 1 (and group 2 for playlists) captures
     * everything after the fixed prefix, including any further colons.
     */
    private static final Pattern TRACK_ID_FROM_URI_PATTERN     = Pattern.compile("^spotify:track:(.+)$");
    private static final Pattern PLAYLIST_PARAMS_FROM_URI_PATTERN = Pattern.compile("^spotify:user:(.+):playlist:(.+)$");
    private static final Pattern ALBUM_ID_FROM_URI_PATTERN     = Pattern.compile("^spotify:album:(.+)$");
    private static final Pattern ARTIST_ID_FROM_URI_PATTERN    = Pattern.compile("^spotify:artist:(.+)$");

    /**
     * Lazily created singleton, guarded by the synchronized getInstance.
     */
    private static SpotifyAPI sInstance;

    /**
     * Shared serializer used both for request bodies and for parsing responses into model classes.
     */
    private final JSON mJSON            = new JSON();
    /**
     * Shared across threads: while it is true, prefetchURL holds requests back; it is set through
     * setTokenUpdating and cleared by reset or by the wait timeout.
     */
    private AtomicBoolean mIsTokenUpdating = new AtomicBoolean(false);

    /**
     * Upper bound in milliseconds on each token wait; with SLEEP_TIME of 50 that is about 100
     * polls.
     */
    private static final int TOKEN_UPDATE_WAIT_TIME = 5000;
    /**
     * Each of the connect, write and read phases fails with an IOException after 5 seconds.
     */
    private final OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .build();

    private SpotifyAPI() {
    }

    /**
     * GET variant: turns a null result into an IOException, so callers never receive null.
     */
    @NonNull
    private <T> T call(@NonNull final String user, @NonNull final String url, @NonNull Class<T> cls) throws IOException {
        T data = prefetchURL(user, url, GET, null, null, cls);
        if (data != null) {
            return data;
        } else {
            throw new IOException("Result is null");
        }
    }

    /**
     * Same null-to-exception rule as the GET variant, for requests that carry a method and an
     * optional body.
     */
    @NonNull
    private <T> T call(@NonNull final String user, @NonNull final String url,
                       @NonNull final String method, @Nullable final String bodyContentType,
                       @Nullable final String body, @NonNull Class<T> cls) throws IOException {
        T data = prefetchURL(user, url, method, bodyContentType, body, cls);
        if (data != null) {
            return data;
        } else {
            throw new IOException("Result is null");
        }
    }

    /**
     * For calls whose reply is not needed: passing a null class makes fetchURL skip parsing, so an
     * empty or non-JSON success body does not fail.
     */
    private void call(@NonNull final String user, @NonNull final String url,
                      @NonNull final String method, @Nullable final String bodyContentType,
                      @Nullable final String body) throws IOException {
        prefetchURL(user, url, method, bodyContentType, body, null);
    }

    public static String composeAlbumURI(final String id) {
        return String.format(Locale.ENGLISH, ALBUM_URI_TEMPLATE, id);
    }

    /**
     * Rejects playlists that lack an id or an owner id before building the URI, so no malformed
     * URI is produced.
     */
    public static String composePlaylistURI(@NonNull final PlaylistBase playlist) throws MediaDBException {
        if (TextUtils.isEmpty(playlist.id) || playlist.owner == null || TextUtils.isEmpty(playlist.owner.id)) {
            throw new MediaDBException("Server playlist is invalid");
        }
        return composePlaylistURI(playlist.owner.id, playlist.id);
    }

    /**
     * Example: user "joe" and id "37i" give "spotify:user:joe:playlist:37i", which
     * getPlaylistUserAndIdFromURI parses back into the same pair.
     */
    public static String composePlaylistURI(final String user, final String id) {
        return String.format(Locale.ENGLISH, PLAYLIST_URI_TEMPLATE, user, id);
    }

    @Nullable
    private <T> T fetchURL(final String authorization, final String url, final Class<T> cls) throws IOException {
        return fetchURL(authorization, url, GET, null, null, cls);
    }

    /**
     * Sends the request with the given Authorization header value and, when cls is given,
     * deserializes the body; a parse failure or a null result becomes an IOException naming the
     * URL.
     */
    @Nullable
    private <T> T fetchURL(final String authorization, final String url,
                           final String method, final String bodyContentType,
                           final String body, final Class<T> cls) throws IOException {
        String json = requestURL(authorization, url, method, bodyContentType, body);
        T result = null;
        if (cls != null) {
            try {
                result = mJSON.deserialize(json, cls);
            } catch (final JsonParseException e) {
                e.printStackTrace();
            }
            if (result == null) {
                throw new IOException(String.format("Unable to parse server response for URL: %s", url));
            }
            return cls.cast(result);
        }
        // Reached only when cls is null, meaning the caller does not want the body parsed.
        return null;
    }

    /**
     * Example: "spotify:album:abc" gives "abc"; any string without that exact prefix gives null.
     */
    public static String getAlbumIDFromURI(final String uri) {
        Matcher matcher = ALBUM_ID_FROM_URI_PATTERN.matcher(uri);
        if (!matcher.matches()) {
            return null;
        }

        return matcher.group(1);
    }

    private static String getArtistIDFromURI(final String uri) {
        Matcher matcher = ARTIST_ID_FROM_URI_PATTERN.matcher(uri);
        if (!matcher.matches()) {
            return null;
        }

        return matcher.group(1);
    }

    /**
     * Builds an HTTP Basic header from "clientId:clientSecret" in UTF-8; NO_WRAP keeps Base64 from
     * inserting line breaks, which would corrupt the header.
     */
    private String getBasicAuthorization(final String clientId, final String clientSecret) throws UnsupportedEncodingException {
        String clientData = clientId + ":" + clientSecret;
        return "Basic " + Base64.encodeToString(clientData.getBytes("UTF-8"), Base64.NO_WRAP);
    }

    private String getBearerAuthorization(final String accessToken) {
        return "Bearer " + accessToken;
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized SpotifyAPI getInstance() {
        if (sInstance == null) {
            sInstance = new SpotifyAPI();
        }

        return sInstance;
    }

    /**
     * Returns null for a null uri or for any string that does not follow the user/playlist form.
     */
    @Nullable
    public static UserURI getPlaylistUserAndIdFromURI(@Nullable final String uri) {
        if (uri == null) return null;

        Matcher matcher = PLAYLIST_PARAMS_FROM_URI_PATTERN.matcher(uri);
        if (!matcher.matches()) {
            return null;
        }

        return new UserURI(matcher.group(1), matcher.group(2));
    }

    @Nullable
    public static String getTrackIdFromURI(String uri) {
        Matcher matcher = TRACK_ID_FROM_URI_PATTERN.matcher(uri);
        if (!matcher.matches()) {
            return null;
        }

        return matcher.group(1);
    }

    /**
     * Takes the part before the first '-' when it has exactly four characters: "1999-04-12" gives
     * 1999. "99-01", "" or "abcd-01" (which fails parsing) return -6.
     */
    public static int parseYearFromDate(@NonNull String date) {
        int result = -6;

        try {
            String[] releaseParts = date.split("-");
            if (releaseParts.length > 0 && releaseParts[0].length() == 4) {
                result = Integer.parseInt(releaseParts[0]);
            }
        } catch (final NumberFormatException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Central request path: waits for any token refresh in progress, takes the access token of the
     * current user only if that user's ID equals the requested user, and sends the request. On a
     * first 401 it asks UserManager for a new token, waits until the token changes, and retries
     * once.
     */
    @Nullable
    private <T> T prefetchURL(final String user, final String url, final String method,
                              final String bodyContentType,
                              final String body, final Class<T> type) throws IOException {
        // A plugin that is not initialized leaves userManager null, which the check below reports
        // as an IOException.
        UserManager userManager = null;
        try {
            userManager = Plugin.getInstance().getUserManager();
        } catch (IPlugin.NotInitializedException e) {
            // reported by the null check below
        }
        if (userManager == null) {
            throw new IOException("UserManager is null");
        }
        // Kept across both attempts, so the retry wait can tell when the stored token differs from
        // the one that got the 401.
        String token = "";
        int waitCount = 0;

        // At most two attempts: the first may end in a refresh, and the second either returns or
        // rethrows, because the retry condition requires i == 0.
        for (int i = 0; i < 2; i++) {
            User currentUser;
            try {
                //ждём пока обновиться
                while (isTokenUpdating()) {
                    // Blocks while another component refreshes the token; waitCount grows by 50
                    // each poll.
                    try {
                        Thread.sleep(SLEEP_TIME);
                        waitCount += SLEEP_TIME;
                        SpotifyLogger.i(TAG, "Wait for token update = " + waitCount);
                    } catch (final InterruptedException e) {
                        e.printStackTrace();
                    }
                    // After about 5000 ms the flag is forcibly cleared so later requests are not
                    // stuck waiting for a refresh that never finishes.
                    if (waitCount >= TOKEN_UPDATE_WAIT_TIME) {
                        SpotifyLogger.e(TAG, "Waiting for token update for too long. Stop it.");
                        setTokenUpdating(false);
                        break;
                    }
                }
                try {
                    // Any failure while reading the user is printed and leaves token empty, which
                    // then becomes the IOException below.
                    currentUser = userManager.getUser();

                    if (currentUser.getID().equals(user)) {
                        token = currentUser.getAccessToken();
                    } else {
                        SpotifyLogger.e(TAG, "Current user = " + currentUser.getID()
                                + ". Request was for user = " + user);
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
                // An empty token means no usable user or a mismatched user; this IOException has
                // no cause, so it is rethrown rather than retried.
                if (TextUtils.isEmpty(token)) {
                    throw new IOException("Not initialized or request was for another user");
                }
                // Parsed results and null from a null type both return straight to call from here.
                return fetchURL(getBearerAuthorization(token), url, method, bodyContentType, body, type);
            } catch (final IOException e) {
                // requestURL puts the HTTP status code as the cause's message, so "401" here means
                // the server rejected the token; only the first attempt gets a retry.
                if (e.getCause() != null && e.getCause().getMessage().equals("401") && i == 0) {
                    // надо попробывать ещё 1 раз подтянуть нужные данные
                    SpotifyLogger.e(TAG, "Not authorized exception");
                    // If a refresh is already running, the loop goes straight to the next attempt,
                    // whose wait loop holds it until the flag clears.
                    if (isTokenUpdating()) {
                        SpotifyLogger.d(TAG, "Token is already updating, try one more time");
                    } else {
                        //не обновляется токен по какой то причине - попробываем обновить
                        SpotifyLogger.d(TAG, "Ask user manager to update token");
                        // Starts the refresh through UserManager; the loop below polls until the
                        // stored token differs from the rejected one.
                        userManager.updateTokenForCurrentUser();

                        //ждём пока токен обновиться
                        waitCount = 0;
                        // Polls every 50 ms for up to about 5050 ms and stops early once the token
                        // changes or the current user no longer matches.
                        while (waitCount <= TOKEN_UPDATE_WAIT_TIME) {
                            try {
                                Thread.sleep(SLEEP_TIME);
                                waitCount += SLEEP_TIME;
                                try {
                                    currentUser = userManager.getUser();

                                    if (currentUser.getID().equals(user)) {
                                        // The comparison ignores case; once the token differs the
                                        // wait ends and the second attempt reads the new token.
                                        if (!currentUser.getAccessToken().equalsIgnoreCase(token)) {
                                            SpotifyLogger.d(TAG, "Token updated!");
                                            break;
                                        }
                                    } else {
                                        SpotifyLogger.e(TAG, "Current user = " + currentUser.getID()
                                                + ". Request was for user = " + user);
                                        // A user switch ends the wait at once; the second attempt
                                        // then fails with the empty-token or user-mismatch
                                        // IOException.
                                        break;
                                    }
                                } catch (final Exception userEx) {
                                    userEx.printStackTrace();
                                }
                                SpotifyLogger.i(TAG, "Wait for token update 2 = " + waitCount);
                            } catch (final InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                } else {
                    SpotifyLogger.e(TAG, "Rethrowing exception");
                    // Any non-401 error, or any error on the second attempt, reaches the caller
                    // unchanged.
                    throw e;
                }
            }
        }

        // Falls through here only if the loop finishes without returning or throwing; the call
        // methods turn this null into an IOException.
        return null;
    }

    /**
     * Performs one blocking OkHttp call and returns the response body as a string. A non-2xx
     * status throws an IOException whose cause message is the numeric code, and the response is
     * closed in every case.
     */
    @NonNull
    private String requestURL(final String authorization, final String urlString,
                              final String method, final String bodyContentType,
                              final String body) throws IOException {

        Response response = null;

        try {
            Request.Builder builder = new Request.Builder().url(urlString);

            if (authorization != null) {
                builder.header("Authorization", authorization);
            }

            RequestBody requestBody = null;
            // A body is attached only when both the content type and the body are given;
            // Content-Length is the UTF-8 byte count, not the character count.
            if (bodyContentType != null && body != null) {
                requestBody = RequestBody.create(MediaType.parse(bodyContentType), body);
                builder.header("Content-Type", bodyContentType);
                builder.header("Content-Length", Integer.toString(body.getBytes("UTF-8").length));
            }

            // Methods other than these four add nothing here, so the request keeps the builder's
            // default GET.
            if (method.equalsIgnoreCase(GET)) {
                builder = builder.get();
            } else if (method.equalsIgnoreCase(POST)) {
                // OkHttp requires a body for POST and PUT, so an empty body stands in when none
                // was supplied.
                builder = builder.post(requestBody == null ? RequestBody.create(null, new byte[0]) : requestBody);
            } else if (method.equalsIgnoreCase(PUT)) {
                builder = builder.put(requestBody == null ? RequestBody.create(null, new byte[0]) : requestBody);
            } else if (method.equalsIgnoreCase(DELETE)) {
                // DELETE may carry a JSON body, as used by removePlaylistTrack.
                if (requestBody == null) {
                    builder = builder.delete();
                } else {
                    builder = builder.delete(requestBody);
                }
            }

            Request request = builder.build();
            response = mClient.newCall(request).execute();
            // The message combines the reason and the code, for example "Unauthorized (401)", and
            // the cause holds just "401" for prefetchURL to check.
            if (!response.isSuccessful()) {
                SpotifyLogger.e(TAG, "Error getting URL: " + urlString);
                String message = String.format(Locale.ENGLISH, "%s (%d)", response.message(), response.code());
                throw new IOException(message, new Throwable(Integer.toString(response.code())));
            }
            ResponseBody res = response.body();
            if (null != res) {
                // The body is read in full before the finally block closes the response.
                return res.string();
            } else {
                throw new IOException("Response body is null: " + response);
            }
        } finally {
            // Closing releases the connection on success and on every exception path.
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * playlistId must be a full playlist URI; only its id part goes into the URL, while user picks
     * whose token is used. The track URIs are sent as a JSON body and the reply gives the new
     * snapshot id.
     */
    @NonNull
    public PlaylistSnapshotID addTracksToPlaylist(final String user, final String playlistId, final List<String> uris) throws IOException {
        UserURI userURI = getPlaylistUserAndIdFromURI(playlistId);
        if (userURI == null) {
            throw new IOException("Unable to extract playlist user and ID from URI: " + playlistId);
        }

        URIsRequest uriReq = new URIsRequest(uris);
        String json = mJSON.serialize(uriReq);
        String url = String.format(Locale.ENGLISH, PLAYLIST_TRACKS_URL, userURI.getURI());
        return call(user, url, POST, CONTENT_JSON, json, PlaylistSnapshotID.class);
    }

    /**
     * Posts a JSON body holding the name to the current user's playlists endpoint and returns the
     * created playlist.
     */
    @NonNull
    public Playlist createPlaylist(final String user, final String owner, final String name) throws IOException {
        CreatePlaylistRequest playlist = new CreatePlaylistRequest(name);
        String json = mJSON.serialize(playlist);
        String url = String.format(Locale.ENGLISH, PLAYLISTS_CREATE_URL, owner);
        return call(user, url, POST, CONTENT_JSON, json, Playlist.class);
    }

    /**
     * Sends an empty PUT to the playlist's followers endpoint; a malformed playlist URI fails
     * before any network call.
     */
    public void followPlaylist(final String user, final String playlistId) throws IOException {
        UserURI userAndId = getPlaylistUserAndIdFromURI(playlistId);
        if (userAndId == null) {
            throw new IOException("Unable to extract playlist user and ID from URI: " + playlistId);
        }

        String url = String.format(Locale.ENGLISH, PLAYLIST_FOLLOWERS_URL, userAndId.getURI());
        call(user, url, PUT, null, null);
    }

    /**
     * Takes a full album URI and pages the album's tracks with limit and offset.
     */
    @NonNull
    public AlbumTracks getAlbumTracks(final String user, final String id, final int limit, final int offset) throws IOException {
        String albumId = getAlbumIDFromURI(id);
        if (albumId == null) {
            throw new IOException("Unable to extract album ID from URI: " + id);
        }

        Uri.Builder builder = Uri.parse(ALBUM_TRACKS_URL).buildUpon();
        builder.appendQueryParameter(LIMIT_PARAM, Integer.toString(limit));
        builder.appendQueryParameter(OFFSET_PARAM, Integer.toString(offset));

        String url = builder.build().toString();
        // The %s in the path survives Uri building and is filled here, so the album id is inserted
        // without being encoded by the builder.
        url = String.format(Locale.ENGLISH, url, albumId);
        return call(user, url, AlbumTracks.class);
    }

    /**
     * Ids are joined with commas into one ids parameter, for example {"a","b"} becomes "a,b"
     * before URL encoding.
     */
    @NonNull
    public Albums getAlbums(final String user, final String[] ids) throws IOException {
        Uri.Builder builder = Uri.parse(ALBUMS_URL).buildUpon();
        builder.appendQueryParameter(IDS_PARAM, TextUtils.join(",", ids));
        String url = builder.build().toString();
        return call(user, url, Albums.class);
    }

    /**
     * Takes a full artist URI; country is sent as the market parameter alongside limit and offset.
     */
    @NonNull
    public ArtistAlbums getArtistAlbums(final String user, final String id, final String country,
                                        final int limit, final int offset) throws IOException {
        String artistID = getArtistIDFromURI(id);
        if (artistID == null) {
            throw new IOException("Unable to extract artist ID from URI: " + id);
        }

        Uri.Builder builder = Uri.parse(ARTIST_ALBUMS_URL).buildUpon();
        builder.appendQueryParameter(LIMIT_PARAM, Integer.toString(limit));
        builder.appendQueryParameter(OFFSET_PARAM, Integer.toString(offset));
        builder.appendQueryParameter(MARKET_PARAM, country);

        String url = builder.build().toString();
        url = String.format(Locale.ENGLISH, url, artistID);
        return call(user, url, ArtistAlbums.class);
    }

    /**
     * Pages the browse categories with limit and offset.
     */
    @NonNull
    public Categories getCategories(final String user, final int limit, final int offset) throws IOException {
        Uri.Builder builder = Uri.parse(CATEGORIES_URL).buildUpon();
        builder.appendQueryParameter(LIMIT_PARAM, Integer.toString(limit));
        builder.appendQueryParameter(OFFSET_PARAM, Integer.toString(offset));
        String url = builder.build().toString();
        return call(user, url, Categories.class);
    }

    /**
     * The id is inserted as given, with no URI parsing, after the query parameters are built.
     */
    @NonNull
    public CategoryPlaylists getCategoryPlaylists(final String user, final String id,
                                                  final int limit, final int offset) throws IOException {
        Uri.Builder builder = Uri.parse(CATEGORY_PLAYLISTS_URL).buildUpon();
        builder.appendQueryParameter(LIMIT_PARAM, Integer.toString(limit));
        builder.appendQueryParameter(OFFSET_PARAM, Integer.toString(offset));
        String url = builder.build().toString();
        url = String.format(Locale.ENGLISH, url, id);
        return call(user, url, CategoryPlaylists.class);
    }

    /**
     * Bypasses prefetchURL, so the given token is used directly with no user check, no waiting and
     * no 401 retry.
     */
    public UserPrivate getCurrentUser(final String authorization) throws IOException {
        return fetchURL(getBearerAuthorization(authorization), CURRENT_USER_URL, UserPrivate.class);
    }

    /**
     * Returns the country as the first value of the pair and the product as the second.
     */
    @NonNull
    public Pair<String, String> getCurrentUserCountryAndProduct(final String authorization) throws IOException {
        UserPrivate user = getCurrentUser(authorization);
        if (user == null) {
            throw new IOException("Can't get information about current user");
        }
        return new Pair<>(user.country, user.product);
    }

    /**
     * Pages the user's saved albums; the saved playlists and tracks methods below follow the same
     * limit and offset pattern.
     */
    @NonNull
    public LibraryAlbums getLibraryAlbums(final String user, final int limit, final int offset) throws IOException {
        Uri.Builder builder = Uri.parse(LIBRARY_ALBUMS_URL).buildUpon();
        builder.appendQueryParameter(LIMIT_PARAM, Integer.toString(limit));
        builder.appendQueryParameter(OFFSET_PARAM, Integer.toString(offset));
        String url = builder.build().toString();
        return call(user, url, LibraryAlbums.class);
    }

    @NonNull
    public LibraryPlaylists getLibraryPlaylists(final String user, final int limit, final int offset) throws IOException {
        Uri.Builder builder = Uri.parse(LIBRARY_PLAYLISTS_URL).buildUpon();
        builder.appendQueryParameter(LIMIT_PARAM, Integer.toString(limit));
        builder.appendQueryParameter(OFFSET_PARAM, Integer.toString(offset));
        String url = builder.build().toString();
        return call(user, url, LibraryPlaylists.class);
    }

    @NonNull
    public LibraryTracks getLibraryTracks(final String user, final int limit, final int offset) throws IOException {
        Uri.Builder builder = Uri.parse(LIBRARY_TRACKS_URL).buildUpon();
        builder.appendQueryParameter(LIMIT_PARAM, Integer.toString(limit));
        builder.appendQueryParameter(OFFSET_PARAM, Integer.toString(offset));
        String url = builder.build().toString();
        return call(user, url, LibraryTracks.class);
    }

    /**
     * country is sent as the country query parameter along with limit and offset.
     */
    @NonNull
    public NewReleases getNewReleases(final String user, final int limit, final int offset, String country) throws IOException {
        Uri.Builder builder = Uri.parse(NEW_RELEASES_URL).buildUpon();
        builder.appendQueryParameter(LIMIT_PARAM, Integer.toString(limit));
        builder.appendQueryParameter(OFFSET_PARAM, Integer.toString(offset));
        builder.appendQueryParameter(COUNTRY_PARAM, country);
        String url = builder.build().toString();
        return call(user, url, NewReleases.class);
    }

    /**
     * Accepts only a full playlist URI; the id part fills the playlist URL.
     */
    @NonNull
    public Playlist getPlaylist(final String user, final String id) throws IOException {
        UserURI userURI = getPlaylistUserAndIdFromURI(id);
        if (userURI == null) {
            throw new IOException("Unable to extract playlist user and ID from URI: " + id);
        }

        String url = String.format(Locale.ENGLISH, PLAYLIST_URL, userURI.getURI());
        return call(user, url, Playlist.class);
    }

    /**
     * Same URI rule as getPlaylist, with limit and offset for paging; the id is formatted in after
     * the query is built.
     */
    @NonNull
    public PlaylistTracks getPlaylistTracks(final String user, final String id, final int limit, final int offset) throws IOException {
        UserURI userURI = getPlaylistUserAndIdFromURI(id);
        if (userURI == null) {
            throw new IOException("Unable to extract playlist user and ID from URI: " + id);
        }

        Uri.Builder builder = Uri.parse(PLAYLIST_TRACKS_URL).buildUpon();
        builder.appendQueryParameter(LIMIT_PARAM, Integer.toString(limit));
        builder.appendQueryParameter(OFFSET_PARAM, Integer.toString(offset));
        String url = builder.build().toString();
        url = String.format(Locale.ENGLISH, url, userURI.getURI());
        return call(user, url, PlaylistTracks.class);
    }

    /**
     * genres is passed unchanged as seed_genres, so several genres must already be comma-joined by
     * the caller.
     */
    @NonNull
    public Recommendations getRecommendations(final String user, final String genres, final int limit) throws IOException {
        Uri.Builder builder = Uri.parse(RECOMMENDATIONS_URL).buildUpon();
        builder.appendQueryParameter(SEED_GENRES_PARAM, genres);
        builder.appendQueryParameter(LIMIT_PARAM, Integer.toString(limit));
        String url = builder.build().toString();
        return call(user, url, Recommendations.class);
    }

    @NonNull
    public RecommendationsGenres getRecommendationsGenres(final String user) throws IOException {
        String url = RECOMMENDATIONS_GENRES_URL;
        return call(user, url, RecommendationsGenres.class);
    }

    /**
     * Same comma-joined ids scheme as getAlbums.
     */
    @NonNull
    public Tracks getTracks(final String user, final String[] ids) throws IOException {
        Uri.Builder builder = Uri.parse(TRACKS_URL).buildUpon();
        builder.appendQueryParameter(IDS_PARAM, TextUtils.join(",", ids));
        String url = builder.build().toString();
        return call(user, url, Tracks.class);
    }

    /**
     * Read by prefetchURL before each attempt to decide whether to wait.
     */
    public boolean isTokenUpdating() {
        return mIsTokenUpdating.get();
    }

    /**
     * Sends a DELETE with a JSON body naming the track and its single position, so only the
     * occurrence at that index is targeted.
     */
    @NonNull
    public PlaylistSnapshotID removePlaylistTrack(final String user, final String id, final String track, final int position) throws IOException {
        UserURI userURI = getPlaylistUserAndIdFromURI(id);
        if (userURI == null) {
            throw new IOException("Unable to extract playlist user and ID from URI: " + id);
        }

        RemovePlaylistTracksRequest playlistTracksRequest = new RemovePlaylistTracksRequest();
        playlistTracksRequest.addTrack(track, new int[]{position});
        String json = mJSON.serialize(playlistTracksRequest);
        String url = String.format(Locale.ENGLISH, PLAYLIST_TRACKS_URL, userURI.getURI());
        return call(user, url, DELETE, CONTENT_JSON, json, PlaylistSnapshotID.class);
    }

    /**
     * Takes a full track URI and sends DELETE with the bare id as the ids parameter.
     */
    public void removeTrackFromLibrary(final String user, final String id) throws IOException {
        String trackID = getTrackIdFromURI(id);
        if (trackID == null) {
            throw new IOException("Unable to extract track ID from URI: " + id);
        }

        Uri.Builder builder = Uri.parse(LIBRARY_TRACKS_URL).buildUpon();
        builder.appendQueryParameter(IDS_PARAM, trackID);
        String url = builder.build().toString();
        call(user, url, DELETE, null, null);
    }

    /**
     * Here playlist is used as the bare playlist id in the URL; the same name-only request body as
     * createPlaylist is sent with PUT.
     */
    public void renamePlaylist(final String user, final String id, final String playlist, final String name) throws IOException {
        CreatePlaylistRequest playlistRequest = new CreatePlaylistRequest(name);
        String json = mJSON.serialize(playlistRequest);
        String url = String.format(Locale.ENGLISH, PLAYLIST_DETAILS_URL, playlist);
        call(user, url, PUT, CONTENT_JSON, json);
    }

    /**
     * Clears the shared flag so that requests stop waiting.
     */
    public void reset() {
        mIsTokenUpdating.set(false);
    }

    /**
     * Mirror of removeTrackFromLibrary that uses PUT to save the track.
     */
    public void saveTrackToLibrary(final String user, final String id) throws IOException {
        String trackID = getTrackIdFromURI(id);
        if (trackID == null) {
            throw new IOException("Unable to extract track ID from URI: " + id);
        }

        Uri.Builder builder = Uri.parse(LIBRARY_TRACKS_URL).buildUpon();
        builder.appendQueryParameter(IDS_PARAM, trackID);
        String url = builder.build().toString();
        call(user, url, PUT, null, null);
    }

    /**
     * Types are comma-joined into the type parameter, paged with limit and offset.
     */
    @NonNull
    public SearchResult search(final String user, final String query, final String[] types,
                               final int limit, final int offset) throws IOException {
        Uri.Builder builder = Uri.parse(SEARCH_URL).buildUpon();
        // A trailing asterisk is appended, so a query of "rock" is sent as "rock*".
        builder.appendQueryParameter(QUERY_PARAM, query + "*");
        builder.appendQueryParameter(TYPE_PARAM, TextUtils.join(",", types));
        builder.appendQueryParameter(LIMIT_PARAM, Integer.toString(limit));
        builder.appendQueryParameter(OFFSET_PARAM, Integer.toString(offset));
        String url = builder.build().toString();
        return call(user, url, SearchResult.class);
    }

    /**
     * Set from outside around a token refresh; while it is true, requests in prefetchURL wait up
     * to about 5 seconds.
     */
    public void setTokenUpdating(boolean isTokenUpdating) {
        mIsTokenUpdating.set(isTokenUpdating);
    }

    /**
     * Mirror of followPlaylist that uses DELETE to stop following.
     */
    public void unfollowPlaylist(final String user, final String playlistId) throws IOException {
        UserURI userAndId = getPlaylistUserAndIdFromURI(playlistId);
        if (userAndId == null) {
            throw new IOException("Unable to extract playlist user and ID from URI: " + playlistId);
        }

        String url = String.format(Locale.ENGLISH, PLAYLIST_FOLLOWERS_URL, userAndId.getURI());
        call(user, url, DELETE, null, null);
    }

    /**
     * Result of parsing a playlist URI: the owner part from group 1 and the playlist id from group
     * 2.
     */
    public static final class UserURI {
        private final String mUser;
        private final String mURI;

        private UserURI(final String user, final String id) {
            mUser = user;
            // mURI holds the playlist id, and getURI returns that id for use in the URL templates.
            mURI = id;
        }

        public String getURI() {
            return mURI;
        }

        public String getUser() {
            return mUser;
        }
    }
}
