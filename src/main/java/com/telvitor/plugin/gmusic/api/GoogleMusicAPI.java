/*
 * Talks to the music web service over OkHttp: it fetches paged feeds of tracks, playlists,
 * playlist entries and devices, parses them with Gson into FeedData, and opens audio streams.
 * Every request goes through execute, which builds it with buildRequest, adds the auth header and
 * accepts only status 200 or 201. Text feeds come through requestText or postJson, while
 * openStream returns the raw body as a stream. A caller passes the page token from one FeedData
 * back in to get the next page, and setUpdatedMin adds an updated-min parameter to the track and
 * playlist feeds.
 */
package com.telvitor.plugin.gmusic.api;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.telvitor.dashlinq.utils.ServerSettings;
import com.telvitor.exception.NetworkException;
import com.telvitor.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleMusicAPI {

    private static final String TAG = "GoogleMusicAPI";

    private long deviceId;

    private String authToken;

    /**
     * A value of zero or less means no updated-min parameter is sent.
     */
    private long updatedMin;

    private final OkHttpClient httpClient;

    private final Gson gson = new Gson();

    public GoogleMusicAPI(final String accessToken, final long deviceId) {
        this.deviceId = deviceId;
        this.authToken = accessToken;

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Connect, write and read each time out after 5 seconds. The read timeout also applies to
        // reads on an open audio stream.
        builder.connectTimeout(5000, TimeUnit.MILLISECONDS);
        builder.writeTimeout(5000, TimeUnit.MILLISECONDS);
        builder.readTimeout(5000, TimeUnit.MILLISECONDS);

        // There is no response cache, so each feed request goes to the server.
        builder.cache(null);

        httpClient = builder.build();
    }

    /**
     * Base address of the music feeds, a setting (ServerSettings) whose default is the service's own address.
     */
    private static String sjUrl() {
        return ServerSettings.get("server_gmusic_sj", "https://mclients.googleapis.com") + "/sj/v2.5";
    }

    /**
     * Address of the stream service, a setting (ServerSettings) whose default is the service's own address.
     */
    private static String streamUrl() {
        return ServerSettings.get("server_gmusic_stream", "https://android.clients.google.com") + "/music/mplay";
    }

    void setUpdatedMin(final long updatedMin) {
        this.updatedMin = updatedMin;
    }

    FeedData<PlaylistEntry> fetchPlaylistEntries(final String nextPageToken) throws IOException, URISyntaxException {
        // This is a GET with the plain parameters; updated-min is never added here.
        String url = sjUrl() + "/plentries" + buildQueryParams(false);
        String data = getText(url, nextPageToken);
        return parseFeed(data, PlaylistEntry.class);
    }

    FeedData<Song> fetchTracks(final String nextPageToken) throws IOException {
        final String uri = sjUrl() + "/trackfeed";
        // For this feed, paging and a page size of 1000 travel in the JSON body, not in the URL.
        String data = postJson(uri, "POST", buildQueryParams(true), nextPageToken, 1000);
        return parseFeed(data, Song.class);
    }

    FeedData<PlaylistGoogleAPI> fetchPlaylists(final String startToken) throws IOException, URISyntaxException {
        final String urlAsString = sjUrl() + "/playlistfeed" + buildQueryParams(true);
        // This is a POST with an empty body, and the page token goes into the query string.
        String data = requestText(urlAsString, startToken, "POST");
        return parseFeed(data, PlaylistGoogleAPI.class);
    }

    private ResponseBody execute(final String url, final String method, final String contentType, final String postDataString)
            throws IOException {
        Response response = null;
        try {
            final Request.Builder builder = buildRequest(url, method, contentType, postDataString);
            final Request request = builder.build();
            final Call call = httpClient.newCall(request);
            response = call.execute();
            final int statusCode = response.code();
            // Any other status, including other 2xx codes, raises NetworkException carrying the
            // code.
            if (statusCode != 200 && statusCode != 201) {
                if (Logger.DEBUG) {
                    Logger.e(TAG, "execute statusCode= " + statusCode);
                }
                throw new NetworkException(statusCode, "Status code " + statusCode + " not supported");
            }
            // On success the body stays open and belongs to the caller, which either reads it with
            // string() or streams it with byteStream().
            final ResponseBody entity = response.body();
            if (entity == null) {
                throw new IOException("Response body is null: " + response);
            }
            return entity;
        } catch (IOException e) {
            Logger.e(TAG, e.getMessage(), e);
            // On an IOException, the response, if there is one, is closed before the exception is
            // rethrown.
            if (response != null) {
                response.close();
            }
            throw e;
        }
    }

    /**
     * Describes FeedData<T> at run time, so Gson can build the items with the element class, which
     * a plain FeedData.class would lose to erasure. For example, new ResponseType<>(Song.class)
     * stands for FeedData<Song>.
     */
    private static final class ResponseType<T> implements ParameterizedType {

        private final Class<T> elementClass;

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[]{elementClass};
        }

        @Override
        public Type getOwnerType() {
            return null;
        }

        @Override
        public Type getRawType() {
            return FeedData.class;
        }

        private ResponseType(Class<T> elementClass) {
            this.elementClass = elementClass;
        }
    }

    private <T> FeedData<T> parseFeed(final String data, final Class<T> tClass) {

        try {
            final Type type = new ResponseType<>(tClass);
            if (!Logger.DEBUG) {
                // Gson returns null for empty input, and this branch passes that on; the debug
                // branch below replaces it with an empty FeedData.
                return gson.fromJson(data, type);
            } else {
                final long startTime = System.currentTimeMillis();
                final FeedData<T> feedData = gson.fromJson(data, type);
                final long deserializeTime = (System.currentTimeMillis() - startTime);
                Logger.d(TAG, "deserialize time = " + String.valueOf(deserializeTime) + " ms");
                return (feedData != null) ? feedData : new FeedData<T>();
            }
        } catch (final JsonSyntaxException e) {
            // Malformed JSON is logged together with the raw text and becomes an empty FeedData,
            // whose getDataItems returns null.
            Logger.e(e.getMessage());
            Logger.e(TAG, "data= " + data);
            return new FeedData<>();
        }
    }

    FeedData<UserDevices> fetchDevices() throws IOException, URISyntaxException {
        final String uri = sjUrl() + "/devicemanagementinfo" + buildQueryParams(false);
        final String data = getText(uri, null);
        return parseFeed(data, UserDevices.class);
    }

    private String buildQueryParams(final boolean needUpdateTime) {
        final String queryParams;
        // For example, with updatedMin 1500 and needUpdateTime true the query ends with
        // updated-min=1500000. With needUpdateTime false, or with updatedMin 0, only the three
        // fixed parameters are sent.
        if (!needUpdateTime || updatedMin <= 0) {
            queryParams = "?dv=0&hl=en_US&tier=fr";
        } else {
            queryParams = "?dv=0&hl=en_US&tier=fr&updated-min=" + String.valueOf(updatedMin * 1000L);
        }
        return queryParams;
    }

    private String getText(final String urlAsString, final String nextPageToken) throws IOException, URISyntaxException {
        return requestText(urlAsString, nextPageToken, "GET");
    }

    private String requestText(String url, final String nextPageToken, final String httpMethod) throws IOException, URISyntaxException {
        if (!TextUtils.isEmpty(nextPageToken)) {
            // The token is appended with & because every caller's URL already carries the query
            // from buildQueryParams. It is URL-encoded as UTF-8.
            url += "&start-token=" + URLEncoder.encode(nextPageToken, "UTF-8");
        }

        if (Logger.DEBUG) {
            Logger.d(TAG, "URL= " + url);
        }

        // new URI throws URISyntaxException for a malformed address.
        return requestUri(new URI(url), httpMethod);
    }

    public InputStream openStream(final String songId, final long rangeStart, final int quality) throws IOException {
        int targetKbs = quality;
        // A quality of 0 or less falls back to 44100.
        if (targetKbs <= 0) {
            targetKbs = 44100;
        }

        // rangeStart is sent as the start parameter.
        URI uri = URI.create(streamUrl() + "?" + "songid=" + songId + "&pt=e&dt=pc" + "&targetkbps=" + String.valueOf(targetKbs) + "&start=" + String.valueOf(rangeStart));
        if (Logger.DEBUG) {
            Logger.w(TAG, String.valueOf(uri));
        }

        // The caller owns the returned stream and must close it to release the connection.
        return openUriStream(uri);
    }

    private String requestUri(final URI uri, final String httpMethod) throws IOException {
        final long startTime = System.currentTimeMillis();
        final ResponseBody response = execute(uri.toString(), httpMethod, null, null);
        // string() reads the whole body into memory and closes it.
        final String data = response.string();
        final long dispatchRequestTime = (System.currentTimeMillis() - startTime);
        if (Logger.DEBUG) {
            Logger.d(TAG, "dispatchRequest time = " + String.valueOf(dispatchRequestTime) + " ms");
        }
        return data;
    }

    private InputStream openUriStream(final URI uri) throws IOException {
        final ResponseBody response = execute(uri.toString(), "GET", null, null);
        return response.byteStream();
    }

    private String postJson(final String urlAsString, final String method, final String urlParams, final String continuationToken, final int maxResult) throws IOException {

        final long startTime = System.currentTimeMillis();

        final JSONObject params = new JSONObject();
        try {
            // A null token is left out of the body, but an empty one is still sent. max-results is
            // written as a string.
            if (continuationToken != null) {
                params.put("start-token", continuationToken);
            }
            if (maxResult > 0) {
                params.put("max-results", String.valueOf(maxResult));
            }
            if (Logger.DEBUG) {
                Logger.v("params", params.toString());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }

        final String postString = params.toString();
        final String stringResponse = execute(urlAsString + urlParams, method, "application/json", postString).string();

        final long dispatchRequestTime = (System.currentTimeMillis() - startTime);
        if (Logger.DEBUG) {
            Logger.d(TAG, "dispatchRequest time = " + String.valueOf(dispatchRequestTime) + " ms");
        }
        return stringResponse;
    }

    private Request.Builder buildRequest(final String url, final String method, final String contentType, final String postDataString) throws IOException {

        // This check runs before anything else, so with no token every request fails with
        // IOException before it reaches the network.
        if (TextUtils.isEmpty(authToken)) { // Not logged in.
            throw new IOException("[AuthToken] token is Null");
        }

        Request.Builder builder = new Request.Builder();
        builder.url(url);

        RequestBody entity = null;
        if (contentType != null && postDataString != null) {
            final MediaType mediaType = MediaType.parse(contentType);
            entity = RequestBody.create(mediaType, postDataString);
            builder.header("Content-Type", contentType);
            // The length is counted in UTF-8 bytes, so non-ASCII text gives more bytes than
            // characters.
            builder.header("Content-Length", Integer.toString(postDataString.getBytes("UTF-8").length));
        }

        // Only GET and POST are set here; any other method string leaves OkHttp's default, GET.
        if (method.equalsIgnoreCase("GET")) {
            builder.get();
        }
        else if (method.equalsIgnoreCase("POST")) {
            // OkHttp requires a body for POST, so an empty byte body is sent when there is none.
            builder.post((entity == null) ? RequestBody.create(null, new byte[0]) : entity);
        }

        builder.header("Authorization", String.format("GoogleLogin auth=%1$s", authToken));

        // Only requests to the stream address carry the device headers, and the match uses the
        // setting as it reads now.
        if (url.startsWith(streamUrl())) {
            // A new random value is drawn for each request and written as hex.
            final String loggingId = Long.toHexString(Math.abs(new SecureRandom().nextLong()));

            builder.header("X-Device-ID", String.valueOf(deviceId));
            builder.header("X-Device-Logging-ID", loggingId);
        }

        return builder;
    }
}
