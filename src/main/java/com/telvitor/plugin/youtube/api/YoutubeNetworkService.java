/*
 * Fetches pages from the configured video site over two OkHttp clients, extracts the page's
 * embedded initial-data JSON through ParserHelper, and walks fixed key paths to build track and
 * category items for playlists, searches, library playlists and station queues. One client
 * attaches the site's WebView cookie to every request for signed-in calls; the other sends only a
 * browser User-Agent. setLoggedIn picks which client loadPlaylist and the NewPipe downloader use,
 * and setQuality sets the bitrate order getAudioStreamUrl applies to the extractor's audio
 * streams. Continuation requests reuse the client version, page label and variants checksum that
 * parseTrackingParams reads from the first page.
 */
package com.telvitor.plugin.youtube.api;

import android.text.TextUtils;
import android.webkit.CookieManager;

import com.telvitor.dashlinq.utils.OkHttpHelper;
import com.telvitor.dashlinq.utils.ServerSettings;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IStreamCache;
import com.telvitor.plugin.youtube.YoutubeLogger;
import com.telvitor.plugin.youtube.storage.CategoryItemFactory;
import com.telvitor.plugin.youtube.utils.Quality;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.StreamExtractor;

/**
 * Holds mutable state, loggedIn and quality, that later calls read, so setLoggedIn and setQuality
 * affect only calls made after them.
 */
public class YoutubeNetworkService {

    private static final String LOG_TAG = YoutubeNetworkService.class.getSimpleName();
    /**
     * Plain client with only a User-Agent header; search, the station loaders and the downloader
     * (when signed out) go through it.
     */
    private final OkHttpClient client;
    /**
     * Client whose interceptor reads the site cookie from CookieManager at send time, so cookies
     * set after construction are still sent; used for the feed, the library and signed-in playlist
     * loads.
     */
    private final OkHttpClient authClient;
    /**
     * Registered process-wide with NewPipe, so the extractor's page fetches use whatever client
     * and cookie setLoggedIn last gave it.
     */
    private final DownloaderImpl downloader;
    /**
     * Resolved once in the constructor; getAudioStreamUrl calls through it.
     */
    private StreamingService streamingService;
    /**
     * Read inside the sort comparator of getAudioStreamUrl, so a change applies to the next
     * resolve.
     */
    private Quality quality = Quality.HIGH;
    /**
     * Chooses the client in loadPlaylist and whether an identity token header is sent on its
     * continuation requests.
     */
    private boolean loggedIn;

    /**
     * Reports the outcome of an audio resolve for a station id, either as a stream URL or as an
     * error type with a message.
     */
    public interface ResolveAudioCallback {
        void onResolved(String stationId, String url);

        void onError(String stationId, IStreamCache.ERROR_TYPE errorType, String error);
    }

    /**
     * Both clients use 10-second connect, write and read timeouts. The plain client must exist
     * before the downloader is made from it, and NewPipe.setDownloader replaces any downloader an
     * earlier instance registered.
     */
    public YoutubeNetworkService() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.writeTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(10, TimeUnit.SECONDS);

        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                final Request original = chain.request();
                Request.Builder requestBuilder = original.newBuilder();
                // The cookie is looked up per request under the site base address with a trailing
                // slash, the same key setLoggedIn uses.
                requestBuilder.addHeader("Cookie", CookieManager.getInstance().getCookie(site() + "/"));
                requestBuilder.addHeader("User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:58.0) Gecko/20100101 Firefox/58.0");
                return chain.proceed(requestBuilder.build());
            }
        });

        authClient = builder.build();

        // A fresh builder is needed; reusing the first one would carry the cookie interceptor into
        // the plain client.
        builder = new OkHttpClient.Builder();
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.writeTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(10, TimeUnit.SECONDS);

        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                final Request original = chain.request();
                final Request.Builder requestBuilder = original.newBuilder();
                requestBuilder.addHeader("User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:58.0) Gecko/20100101 Firefox/58.0");
                return chain.proceed(requestBuilder.build());
            }
        });

        client = builder.build();

        downloader = new DownloaderImpl(client);
        // The downloader is installed before the service lookup so the extractor has a way to
        // fetch pages.
        NewPipe.setDownloader(downloader);

        try {
            streamingService = NewPipe.getService("YouTube");
        } catch (ExtractionException e) {
            // streamingService stays null
        }
    }

    /**
     * The site's base address: setting "server_youtube", by default the address the site has.
     */
    public static String site() {
        // Every URL this class builds starts here, so changing the setting redirects all requests,
        // including the cookie lookups.
        return ServerSettings.get("server_youtube", "https://www.youtube.com");
    }

    /**
     * The watch page of a video id.
     */
    public String convertUrl(String videoId) {
        return site() + "/watch?v=" + videoId;
    }

    /**
     * The page of a playlist id.
     */
    public String parseUrl(String playlistId) {
        return site() + "/playlist?list=" + playlistId;
    }

    /**
     * Parses the given page's initial data and looks in its tracking params for a GUIDED_HELP
     * service with logged_in equal to 1; only then fetches the feed page with the cookie client
     * and returns the channel title. Returns null when the flag is absent, the title is empty, or
     * any step throws.
     */
    public String getChannelName(String userAgent) {
        try {
            String html = ParserHelper.extractInitialData(userAgent);
            JSONObject jsonObject = new JSONObject(html);
            JSONArray params = jsonObject.getJSONObject("responseContext").getJSONArray("serviceTrackingParams");
            for (int i = 0; i < params.length(); i++) {
                JSONObject p = params.getJSONObject(i);
                String service = p.getString("service");
                if (!TextUtils.isEmpty(service) && service.equalsIgnoreCase("GUIDED_HELP")) {
                    JSONArray pp = p.getJSONArray("params");
                    for (int j = 0; j < pp.length(); j++) {
                        JSONObject ppp = pp.getJSONObject(j);
                        String key = ppp.getString("key");
                        String value = ppp.getString("value");
                        if ("logged_in".equalsIgnoreCase(key)
                                && "1".equalsIgnoreCase(value)) {
                            // The feed fetch uses authClient because only the cookie-bearing
                            // request returns the signed-in channel metadata.
                            html = OkHttpHelper.makeRequest(authClient, site() + "/feed");
                            html = ParserHelper.extractInitialData(html);
                            jsonObject = new JSONObject(html);
                            String name = jsonObject.getJSONObject("metadata")
                                    .getJSONObject("channelMetadataRenderer").getString("title");
                            // An empty title does not return; the scan carries on and ends in null
                            // unless a later logged_in entry yields a name.
                            if (!TextUtils.isEmpty(name)) {
                                return name;
                            }
                        }
                    }
                }
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * Loads the first playlist page, then follows continuation tokens page by page. Only a failure
     * on the first page throws IOException; any failure while following continuations is logged
     * and the tracks gathered so far are returned.
     */
    public List<TrackCategoryItem> loadPlaylist(String playlistId) throws IOException {
        YoutubeLogger.debug(LOG_TAG, "loadPlaylist(): " + playlistId);
        // Signed in, the cookie client is used so private playlists of the account can load.
        final OkHttpClient httpClient = loggedIn ? authClient : client;

        final List<TrackCategoryItem> playlist = new ArrayList<>();
        // Declared outside the try so the finally block closes whichever response is open last,
        // including ones swapped in by the loop.
        Response response = null;
        try {

            String url = String.format(Locale.ENGLISH, site() + "/playlist?list=%s", playlistId);
            final Request request;
            try {
                final Request.Builder builder = new Request.Builder();
                builder.url(url);
                builder.get();
                request = builder.build();
            } catch (Exception ex) {
                // URL and builder errors are turned into IOException so callers handle one
                // exception type.
                throw new IOException("Can't create request: " + ex.getMessage());
            }
            response = httpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                throw new IOException("Response is not successful: " + response);
            }
            final ResponseBody responseBody = response.body();
            if (responseBody == null) {
                throw new IOException("Response body is null: " + response);
            }

            // The raw page is kept because the identity token is searched in it, not in the
            // extracted JSON.
            final String page = responseBody.string();
            String html = ParserHelper.extractInitialData(page);
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(html);
                // Path through the first tab, first section and first item section to the video
                // list; any missing key throws and is rethrown below as IOException.
                final JSONArray videos = jsonObject.getJSONObject("contents")
                        .getJSONObject("twoColumnBrowseResultsRenderer")
                        .getJSONArray("tabs")
                        .getJSONObject(0).getJSONObject("tabRenderer")
                        .getJSONObject("content").getJSONObject("sectionListRenderer")
                        .getJSONArray("contents")
                        .getJSONObject(0).getJSONObject("itemSectionRenderer")
                        .getJSONArray("contents")
                        .getJSONObject(0).getJSONObject("playlistVideoListRenderer")
                        .getJSONArray("contents");

                playlist.addAll(ParserHelper.parseVideos(videos));
            } catch (Exception ex) {
                YoutubeLogger.error(LOG_TAG, "loadPlaylist failed (" + playlistId + "): " + ex.getMessage());
                throw new IOException(ex.getMessage());
            }
            // From here on everything is best effort: an exception is only logged, and the first
            // page's tracks are still returned.
            try {
                // A playlist short enough to fit on one page has no continuations array, so this
                // throws and no further request is made.
                JSONObject continuationData = jsonObject.getJSONObject("contents")
                        .getJSONObject("twoColumnBrowseResultsRenderer")
                        .getJSONArray("tabs")
                        .getJSONObject(0).getJSONObject("tabRenderer")
                        .getJSONObject("content").getJSONObject("sectionListRenderer")
                        .getJSONArray("contents")
                        .getJSONObject(0).getJSONObject("itemSectionRenderer")
                        .getJSONArray("contents")
                        .getJSONObject(0).getJSONObject("playlistVideoListRenderer")
                        .getJSONArray("continuations").getJSONObject(0)
                        .getJSONObject("nextContinuationData");
                String continuation = continuationData.getString("continuation");
                String clickTrackingParams = continuationData.getString("clickTrackingParams");

                // These values become the x-youtube headers that each continuation request sends.
                final ServiceTrackingParams serviceTrackingParams = parseTrackingParams(
                        jsonObject.getJSONObject("responseContext").getJSONArray("serviceTrackingParams")
                );

                // Lazy match stops at the first closing quote, so only the token value between the
                // quotes is captured.
                String identityToken = null;
                if (loggedIn) {
                    Pattern pattern = Pattern.compile("\"ID_TOKEN\":\"(.*?)\"");
                    Matcher matcher = pattern.matcher(page);
                    if (matcher.find()) {
                        identityToken = matcher.group(1);
                    }
                }

                // Each pass fetches one continuation page. On the last page the missing next
                // continuation makes the lookup throw, so the loop normally ends through the catch
                // with a warning. Example: first page with token c1 leads to page 2 with c2, then
                // page 3 with none, giving two extra requests and then a break.
                do {
                    try {
                        if (TextUtils.isEmpty(continuation) || TextUtils.isEmpty(continuation)) {
                            break;
                        }

                        // The same token fills both ctoken and continuation; itct carries the
                        // click tracking value paired with it.
                        url = String.format(Locale.ENGLISH, site() + "/browse_ajax?ctoken=%s&continuation=%s&itct=%s", continuation, continuation, clickTrackingParams);
                        final Request nextRequest;
                        try {
                            final Request.Builder b = new Request.Builder();
                            b.url(url);
                            b.addHeader("sec-fetch-mode", "cors");
                            b.addHeader("sec-fetch-site", "same-origin");
                            b.addHeader("x-youtube-client-name", "1");
                            b.addHeader("x-youtube-client-version", serviceTrackingParams.clientVersion);
                            b.addHeader("x-youtube-page-label", serviceTrackingParams.pageLabel);
                            b.addHeader("x-youtube-variants-checksum", serviceTrackingParams.variantsChecksum);
                            // Both SPF headers carry the continuation URL itself.
                            b.addHeader("x-spf-previous", url);
                            b.addHeader("x-spf-referer", url);
                            b.get();

                            // The token header is added only when signed in and a token was found
                            // in the page.
                            if (loggedIn) {
                                if (!TextUtils.isEmpty(identityToken)) {
                                    b.addHeader("x-youtube-identity-token", identityToken);
                                }
                            }
                            nextRequest = b.build();
                        } catch (Exception ex) {
                            throw new IOException("Can't create request: " + ex.getMessage());
                        }

                        // The previous response is closed before the variable is reassigned,
                        // keeping one open response at a time; the finally block closes the last.
                        response.close();
                        response = httpClient.newCall(nextRequest).execute();
                        if (!response.isSuccessful()) {
                            throw new IOException("Response is not successful: " + response);
                        }
                        final ResponseBody body = response.body();
                        if (body == null) {
                            throw new IOException("Response body is null: " + response);
                        }
                        html = body.string();

                        // A continuation reply is a JSON array whose element at index 1 holds the
                        // response object.
                        final JSONArray array = new JSONArray(html);
                        final JSONArray parsedVideos = array.getJSONObject(1)
                                .getJSONObject("response").getJSONObject("continuationContents")
                                .getJSONObject("playlistVideoListContinuation")
                                .getJSONArray("contents");

                        playlist.addAll(ParserHelper.parseVideos(parsedVideos));

                        // The next token is taken from the same continuation object; the page
                        // without one throws here and stops the loop after its tracks were added.
                        continuationData = array.getJSONObject(1)
                                .getJSONObject("response").getJSONObject("continuationContents")
                                .getJSONObject("playlistVideoListContinuation")
                                .getJSONArray("continuations").getJSONObject(0)
                                .getJSONObject("nextContinuationData");
                        continuation = continuationData.getString("continuation");
                        clickTrackingParams = continuationData.getString("clickTrackingParams");
                    } catch (Exception ex) {
                        YoutubeLogger.warn(LOG_TAG, "loadPlaylist(" + playlistId + "): " + ex.getMessage());
                        break;
                    }

                } while (true);
            } catch (Exception ex) {
                YoutubeLogger.warn(LOG_TAG, "loadPlaylist(" + playlistId + "): " + ex.getMessage());
            }
        } finally {
            // Closes the last response whether the method returns normally or throws.
            if (response != null) {
                response.close();
            }
        }
        return playlist;
    }

    /**
     * Extracts the watch page through NewPipe, sorts the audio streams by bitrate according to
     * quality, and returns the first M4A URL, else the first MP3 URL. Format beats bitrate: with
     * HIGH and streams WEBM 160, M4A 128, MP3 192, the sorted order is MP3 192, WEBM 160, M4A 128,
     * and M4A 128 is returned.
     */
    public String getAudioStreamUrl(String videoId) throws IOException {
        String uri = site() + "/watch?v=" + videoId;
        try {
            final StreamExtractor streamExtractor = streamingService.getStreamExtractor(uri);
            // fetchPage must run before the stream getters, which read from the fetched page.
            streamExtractor.fetchPage();
            final List<AudioStream> audioStreams = streamExtractor.getAudioStreams();
            if (audioStreams.isEmpty()) {
                throw new IOException("No audio streams found");
            }

            // The order is read from `quality` at sort time. HIGH puts larger bitrates first; every
            // other quality puts smaller bitrates first.
            Collections.sort(audioStreams, new Comparator<AudioStream>() {
                @Override
                public int compare(AudioStream o1, AudioStream o2) {
                    if (quality == Quality.HIGH) {
                        return (o2.getAverageBitrate() - o1.getAverageBitrate());
                    }
                    return (o1.getAverageBitrate() - o2.getAverageBitrate());
                }
            });
            for (AudioStream audioStream : audioStreams) {
                if (audioStream.getFormat() == MediaFormat.M4A) {
                    return audioStream.getUrl();
                }
            }
            // MP3 is considered only when no M4A stream exists at all.
            for (AudioStream audioStream : audioStreams) {
                if (audioStream.getFormat() == MediaFormat.MP3) {
                    return audioStream.getUrl();
                }
            }
        } catch (ExtractionException ex) {
            // Extraction failures are wrapped so callers see only IOException.
            throw new IOException(ex);
        }

        throw new IOException("No supported format");
    }

    /**
     * Makes three independent requests: a watch card from the side column, a playlist-filtered
     * search and a video-filtered search. The watch card and playlists share one list stored under
     * PLAYLISTS, videos go under SONGS; a key is present only if its request parsed, and the watch
     * card reaches the map only when the playlist request also succeeds.
     */
    public Map<IMediaDB.CATEGORY_TYPE, List<CategoryItem>> search(String query) {
        final Map<IMediaDB.CATEGORY_TYPE, List<CategoryItem>> searchResponse = new HashMap<>();

        final List<CategoryItem> results = new ArrayList<>();
        try {
            // The query is URL-encoded as UTF-8 before it is placed in the search URL.
            String url = String.format(Locale.ENGLISH, site() + "/results?search_query=%s", URLEncoder.encode(query, "UTF-8"));
            String html = OkHttpHelper.makeRequest(client, url);
            html = ParserHelper.extractInitialData(html);
            JSONObject jsonObject = new JSONObject(html);

            // Only the first entry of the secondary column is read, and it must be a universal
            // watch card; otherwise the whole card step is skipped.
            jsonObject = jsonObject.getJSONObject("contents")
                    .getJSONObject("twoColumnSearchResultsRenderer")
                    .getJSONObject("secondaryContents")
                    .getJSONObject("secondarySearchContainerRenderer")
                    .getJSONArray("contents")
                    .getJSONObject(0).getJSONObject("universalWatchCardRenderer");
            final JSONObject hero = jsonObject.getJSONObject("callToAction").getJSONObject("watchCardHeroVideoRenderer");
            final JSONObject watchEndpoint = hero.getJSONObject("navigationEndpoint").getJSONObject("watchEndpoint");

            // Id -1 marks an item not stored yet. The title joins the card header with the button
            // label around an em dash, and the item count is the number of entries in the first
            // list of the first section.
            results.add(CategoryItemFactory.createPlaylistItem(-1,
                    watchEndpoint.getString("playlistId"),
                    hero.getJSONObject("navigationEndpoint").getJSONObject("watchEndpoint").getString("videoId"),
                    jsonObject.getJSONObject("header").getJSONObject("watchCardRichHeaderRenderer").getJSONObject("title").getString("simpleText")
                            + " — " +
                            hero.getJSONObject("callToActionButton").getJSONObject("callToActionButtonRenderer").getJSONObject("label").getString("simpleText"),
                    jsonObject.getJSONArray("sections").getJSONObject(0).getJSONObject("watchCardSectionSequenceRenderer").getJSONArray("lists").getJSONObject(0).getJSONObject("verticalWatchCardListRenderer").getJSONArray("items").length(),
                    jsonObject.getJSONObject("header").getJSONObject("watchCardRichHeaderRenderer").getJSONObject("avatar").getJSONArray("thumbnails").getJSONObject(0).getString("url")
            ));

        } catch (Exception ignore) {
        }

        try {
            // The filter value is appended after encoding, so its already-escaped text is sent
            // unchanged.
            String url = String.format(Locale.ENGLISH, site() + "/results?search_query=%s", URLEncoder.encode(query, "UTF-8") + "&sp=EgIQAw%253D%253D");
            String html = OkHttpHelper.makeRequest(client, url);
            html = ParserHelper.extractInitialData(html);
            JSONObject jsonObject = new JSONObject(html);
            JSONArray videos = jsonObject.getJSONObject("contents")
                    .getJSONObject("twoColumnSearchResultsRenderer")
                    .getJSONObject("primaryContents")
                    .getJSONObject("sectionListRenderer")
                    .getJSONArray("contents")
                    .getJSONObject(0).getJSONObject("itemSectionRenderer")
                    .getJSONArray("contents");

            // Each entry is parsed on its own; entries that are not playlist renderers throw and
            // are skipped without affecting the rest.
            for (int i = 0; i < videos.length(); i++) {
                try {
                    jsonObject = videos.getJSONObject(i).getJSONObject("playlistRenderer");
                    // Playlists found here carry an empty video id, unlike the watch card item.
                    results.add(CategoryItemFactory.createPlaylistItem(-1,
                            jsonObject.getString("playlistId"),
                            "",
                            jsonObject.getJSONObject("title").getString("simpleText"),
                            jsonObject.getInt("videoCount"),
                            jsonObject.getJSONArray("thumbnails").getJSONObject(0).getJSONArray("thumbnails").getJSONObject(0).getString("url")
                    ));
                } catch (Exception ignore) {
                }
            }

            searchResponse.put(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, results);
        } catch (Exception ex) {
            YoutubeLogger.error(LOG_TAG, "search(): " + ex.getMessage());
        }

        try {
            final List<CategoryItem> videos = new ArrayList<>();
            // Same search with a different filter value; entries are read as video renderers.
            String url = String.format(Locale.ENGLISH, site() + "/results?search_query=%s", URLEncoder.encode(query, "UTF-8") + "&sp=EgIQAQ%253D%253D");
            String html = OkHttpHelper.makeRequest(client, url);
            html = ParserHelper.extractInitialData(html);
            JSONObject jsonObject = new JSONObject(html);
            JSONArray data = jsonObject.getJSONObject("contents")
                    .getJSONObject("twoColumnSearchResultsRenderer")
                    .getJSONObject("primaryContents")
                    .getJSONObject("sectionListRenderer")
                    .getJSONArray("contents")
                    .getJSONObject(0).getJSONObject("itemSectionRenderer")
                    .getJSONArray("contents");

            for (int i = 0; i < data.length(); i++) {
                try {
                    // Any entry lacking one of the read fields, such as lengthText, is skipped.
                    JSONObject videoRenderer = data.getJSONObject(i).getJSONObject("videoRenderer");
                    // The parsed length is multiplied by 1000L, so a value of 205 becomes 205000,
                    // and the long literal keeps the product in long.
                    long duration = 1000L * ParserHelper.parseDuration(videoRenderer.getJSONObject("lengthText").getString("simpleText"));
                    videos.add(CategoryItemFactory.createVideoItem(-1,
                            videoRenderer.getString("videoId"),
                            videoRenderer.getJSONObject("title").getJSONArray("runs").getJSONObject(0).getString("text"),
                            videoRenderer.getJSONObject("publishedTimeText").getString("simpleText"),
                            videoRenderer.getJSONObject("shortViewCountText").getString("simpleText"),
                            videoRenderer.getJSONObject("longBylineText").getJSONArray("runs").getJSONObject(0).getString("text"),
                            "",
                            duration,
                            videoRenderer.getJSONObject("thumbnail").getJSONArray("thumbnails").getJSONObject(0).getString("url")
                    ));
                } catch (Exception ignore) {
                }
            }
            searchResponse.put(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS, videos);
        } catch (Exception ex) {
            YoutubeLogger.error(LOG_TAG, "search(): " + ex.getMessage());
        }
        return searchResponse;
    }

    /**
     * Switches the downloader's client and cookie together. The cookie is a snapshot taken now,
     * unlike authClient which reads it per request, so call this again after cookies change;
     * signed out, an empty cookie is set.
     */
    public void setLoggedIn(boolean b) {
        loggedIn = b;
        downloader.setHttpClient(loggedIn ? authClient : client);
        downloader.setCookie(loggedIn ? CookieManager.getInstance().getCookie(site() + "/") : "");
    }

    /**
     * Takes effect on the next getAudioStreamUrl, where the comparator reads this field.
     */
    public void setQuality(Quality quality) {
        this.quality = quality;
    }

    /**
     * Parses the given page and returns the URL of the first top-bar button that has a
     * buttonRenderer; returns null if none matches or parsing fails.
     */
    public String getSignInUrl(String html) {
        try {
            html = ParserHelper.extractInitialData(html);
            JSONObject jsonObject = new JSONObject(html);
            JSONArray array = jsonObject.getJSONObject("topbar")
                    .getJSONObject("desktopTopbarRenderer")
                    .getJSONArray("topbarButtons");
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                if (obj.has("buttonRenderer")) {
                    final JSONObject renderer = obj.getJSONObject("buttonRenderer");
                    final JSONObject endpoint = renderer.getJSONObject("navigationEndpoint");
                    final JSONObject meta = endpoint.getJSONObject("commandMetadata").getJSONObject("webCommandMetadata");
                    return meta.getString("url");
                }
            }
        } catch (Exception ignore) {
        }

        return null;
    }

    /**
     * Fetches the library page with the cookie client, takes the first section whose shelf grid
     * starts with a playlist renderer, parses its items and returns them in reversed order. No
     * matching shelf gives an empty list; any other failure becomes IOException.
     */
    public List<CategoryItem> loadLibraryPlaylists() throws IOException {
        YoutubeLogger.debug(LOG_TAG, "loadPlaylists()");

        final List<CategoryItem> playlists = new ArrayList<>();
        try {
            String html = OkHttpHelper.makeRequest(authClient, site() + "/feed/library");
            html = ParserHelper.extractInitialData(html);
            final JSONObject jsonObject = new JSONObject(html);

            final JSONArray data = jsonObject.getJSONObject("contents")
                    .getJSONObject("twoColumnBrowseResultsRenderer")
                    .getJSONArray("tabs")
                    .getJSONObject(0).getJSONObject("tabRenderer")
                    .getJSONObject("content").getJSONObject("sectionListRenderer")
                    .getJSONArray("contents");

            JSONArray items = null;
            for (int i = 0; i < data.length(); i++) {
                try {
                    items = data.getJSONObject(i).getJSONObject("itemSectionRenderer")
                            .getJSONArray("contents")
                            .getJSONObject(0).getJSONObject("shelfRenderer")
                            .getJSONObject("content").getJSONObject("gridRenderer")
                            .getJSONArray("items");
                    // only a shelf of playlists is accepted
                    items.getJSONObject(0).getJSONObject("gridPlaylistRenderer");
                    break;
                } catch (JSONException ignore) {
                    // Reset so that a grid of another kind, read just before the check failed, is
                    // not used if the loop finishes without a match.
                    items = null;
                }
            }

            if (items != null) {
                final List<CategoryItem> data2 = ParserHelper.parsePlaylists(items);
                playlists.addAll(data2);
            }
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
        // The parsed order is reversed before returning.
        Collections.reverse(playlists);
        return playlists;
    }

    /**
     * Loads the queue shown beside the watch page at index 0 for the given video and list. Never
     * throws: on failure the stack trace is printed and the list, possibly empty, is returned.
     */
    public List<TrackCategoryItem> loadStation(String playlistId, String videoId) {
        YoutubeLogger.debug(LOG_TAG, "loadStation(): " + playlistId + " " + videoId);

        final List<TrackCategoryItem> videos = new ArrayList<>();
        try {
            String url = String.format(Locale.ENGLISH, site() + "/watch?v=%s&list=%s&index=%d", videoId, playlistId, 0);
            String html = OkHttpHelper.makeRequest(client, url);
            html = ParserHelper.extractInitialData(html);

            final JSONObject jsonObject = new JSONObject(html);
            final JSONArray item = jsonObject
                    .getJSONObject("contents")
                    .getJSONObject("twoColumnWatchNextResults")
                    .getJSONObject("playlist").getJSONObject("playlist")
                    .getJSONArray("contents");

            videos.addAll(ParserHelper.parseVideos(item));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return videos;
    }

    /**
     * Loads the queue at index 1, then requests up to five more pages, keeping only tracks whose
     * ids are not in loadedVideos. The set is updated in place and shared across calls to avoid
     * repeats; ids added before a failure stay in it even though the tracks themselves are not
     * returned.
     */
    public List<TrackCategoryItem> loadStationMore(String playlistId, String videoId, Set<String> loadedVideos) throws IOException {
        final List<TrackCategoryItem> videos = new ArrayList<>();
        YoutubeLogger.debug(LOG_TAG, "loadStationMore(): " + playlistId + " " + videoId);

        String url = String.format(Locale.ENGLISH, site() + "/watch?v=%s&list=%s&index=%d", videoId, playlistId, 1);
        Response response = null;
        try {
            final Request request;
            try {
                Request.Builder builder = new Request.Builder();
                builder.url(url);
                builder.get();
                request = builder.build();
            } catch (Exception ex) {
                throw new IOException("Can't create request: " + ex.getMessage());
            }

            response = client.newCall(request).execute();

            if (!response.isSuccessful()) {
                throw new IOException("Response is not successful: " + response);
            }
            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("Response body is null: " + response);
            }

            String html = body.string();
            html = ParserHelper.extractInitialData(html);
            JSONObject jsonObject = new JSONObject(html);

            final JSONArray item = jsonObject
                    .getJSONObject("contents")
                    .getJSONObject("twoColumnWatchNextResults")
                    .getJSONObject("playlist").getJSONObject("playlist")
                    .getJSONArray("contents");
            final List<TrackCategoryItem> firstTracks = ParserHelper.parseVideos(item);
            // An empty first queue ends the call with no tracks and no further requests.
            if (firstTracks.isEmpty()) {
                return videos;
            }
            // Counts only new tracks; the loop below stops once it reaches 10.
            int count = 0;
            for (TrackCategoryItem track : firstTracks) {
                final String id = track.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID);
                if (!loadedVideos.contains(id)) {
                    loadedVideos.add(id);
                    videos.add(track);
                    count++;
                }
            }
            YoutubeLogger.debug(LOG_TAG, "loadStationMore(): first load, new videos=" + count);

            final ServiceTrackingParams params = parseTrackingParams(
                    jsonObject.getJSONObject("responseContext").getJSONArray("serviceTrackingParams")
            );

            // Keeps the name=value part of each set-cookie header of the first response. Example:
            // "a=1; Path=/" and "b=2; Secure" give "a=1; b=2; ".
            StringBuilder sb = new StringBuilder();
            for (String cookie : response.headers("set-cookie")) {
                String[] tmp = cookie.split(";");
                if (tmp.length > 0) {
                    sb.append(tmp[0]);
                    sb.append("; ");
                }
            }

            // Each further request is anchored on the last track returned and uses the returned
            // item count as its index.
            String lastVideoId = firstTracks.get(firstTracks.size() - 1).getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID);
            int index = firstTracks.size();
            // Example: the first page gives 4 new tracks; two further pages giving 3 each raise
            // the count to 7 and then 10, and the third pass breaks, so two extra requests are
            // made.
            for (int i = 0; i < 5; i++) {
                if (count >= 10) {
                    break;
                }
                // The pbj parameter makes the reply a JSON array, parsed below instead of
                // extracted HTML.
                url = String.format(Locale.ENGLISH, site() + "/watch?v=%s&list=%s&index=%d", lastVideoId, playlistId, index) + "&pbj=1";
                Request.Builder builder = new Request.Builder();
                builder.url(url);
                builder.addHeader("cookie", sb.toString());
                builder.addHeader("sec-fetch-mode", "cors");
                builder.addHeader("sec-fetch-dest", "empty");
                builder.addHeader("sec-fetch-site", "same-origin");
                builder.addHeader("x-youtube-client-name", "1");
                builder.addHeader("x-youtube-client-version", params.clientVersion);
                builder.addHeader("x-youtube-page-label", params.pageLabel);
                builder.addHeader("x-youtube-variants-checksum", params.variantsChecksum);
                // The referrer-style headers always point at the original index-1 watch page, not
                // at the previous request.
                builder.addHeader("x-spf-previous", String.format(Locale.ENGLISH, site() + "/watch?v=%s&list=%s&index=%d", videoId, playlistId, 1));
                builder.addHeader("x-spf-referer", String.format(Locale.ENGLISH, site() + "/watch?v=%s&list=%s&index=%d", videoId, playlistId, 1));
                builder.addHeader("referer", String.format(Locale.ENGLISH, site() + "/watch?v=%s&list=%s&index=%d", videoId, playlistId, 1));
                builder.get();

                final Request request2 = builder.build();
                // Closing the previous response before reassigning keeps one open at a time; the
                // finally block closes the last.
                response.close();
                response = client.newCall(request2).execute();
                if (!response.isSuccessful()) {
                    throw new IOException("Response is not successful: " + response);
                }
                body = response.body();
                if (body == null) {
                    throw new IOException("Response body is null: " + response);
                }
                html = body.string();

                JSONArray ja = new JSONArray(html);
                // Only the first element holding a response is used, because of the break below;
                // if none has one, the next pass repeats the same request.
                for (int j = 0; j < ja.length(); j++) {
                    JSONObject obj = ja.getJSONObject(j);
                    if (!obj.has("response")) {
                        continue;
                    }
                    final JSONArray item2 = obj.getJSONObject("response")
                            .getJSONObject("contents")
                            .getJSONObject("twoColumnWatchNextResults")
                            .getJSONObject("playlist").getJSONObject("playlist")
                            .getJSONArray("contents");
                    final List<TrackCategoryItem> moreTracks = ParserHelper.parseVideos(item2);
                    // An empty further page ends the call, returning what was collected.
                    if (moreTracks.isEmpty()) {
                        return videos;
                    }
                    for (TrackCategoryItem track : moreTracks) {
                        final String id = track.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID);
                        if (!loadedVideos.contains(id)) {
                            loadedVideos.add(id);
                            videos.add(track);
                            count++;
                        }
                    }
                    YoutubeLogger.debug(LOG_TAG, "loadStationMore(): load=" + i + ", new videos=" + count);
                    lastVideoId = moreTracks.get(moreTracks.size() - 1).getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID);
                    index = moreTracks.size();
                    break;
                }
            }

        } catch (Exception ex) {
            // Any error, including JSON parsing, is reported as IOException and the tracks
            // gathered so far are dropped.
            throw new IOException("Can't load more: " + ex.getMessage());
        } finally {
            if (response != null) {
                response.close();
            }
        }

        return videos;
    }

    /**
     * Scans the tracking entries for the ECATCHER service and copies three of its params by key,
     * compared ignoring case. Missing keys leave fields null; a JSON error stops the scan and
     * returns whatever was filled in.
     */
    private ServiceTrackingParams parseTrackingParams(final JSONArray array) {
        ServiceTrackingParams params = new ServiceTrackingParams();
        final JSONArray serviceTrackingParams = array;
        try {
            for (int i = 0; i < serviceTrackingParams.length(); i++) {
                JSONObject p = serviceTrackingParams.getJSONObject(i);
                String service = p.getString("service");
                if (!TextUtils.isEmpty(service) && service.equalsIgnoreCase("ECATCHER")) {
                    JSONArray pp = p.getJSONArray("params");
                    for (int j = 0; j < pp.length(); j++) {
                        JSONObject ppp = pp.getJSONObject(j);
                        String key = ppp.getString("key");
                        String value = ppp.getString("value");
                        if ("client.version".equalsIgnoreCase(key)) {
                            params.clientVersion = value;
                        } else if ("innertube.build.label".equalsIgnoreCase(key)) {
                            params.pageLabel = value;
                        } else if ("innertube.build.variants.checksum".equalsIgnoreCase(key)) {
                            params.variantsChecksum = value;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Holds the three header values that continuation requests copy from the first page.
     */
    private static class ServiceTrackingParams {
        String clientVersion;
        String pageLabel;
        String variantsChecksum;
    }
}
