/*
 * Fetches podcast data over HTTP and turns it into database item objects. One OkHttpClient with
 * 5-second timeouts and a fixed country code are shared by every request. loadTopPodcasts and
 * searchPodcasts fetch JSON, decode it with Gson into the model classes in this package, and map
 * each usable record to a CategoryItem. lookupReleaseTimes and loadEpisodes first go through
 * lookup, which queries podcasts by id. loadEpisodes then downloads the podcast's feed with
 * openStream and parses it with EarlParser into TrackCategoryItem episodes. Network and parse
 * failures reach callers as IOException, while a failure in a single list item is only printed and
 * that item skipped.
 */
package com.telvitor.plugin.podcasts.api;

import android.text.TextUtils;
import android.util.Pair;

import com.evbetra.earl.DateParser;
import com.evbetra.earl.EarlParser;
import com.evbetra.earl.Enclosure;
import com.evbetra.earl.Item;
import com.evbetra.earl.ItunesItem;
import com.evbetra.earl.RSSItem;
import com.google.gson.Gson;
import com.telvitor.dashlinq.utils.OkHttpHelper;
import com.telvitor.dashlinq.utils.ServerSettings;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.podcasts.PodcastsLogger;
import com.telvitor.plugin.podcasts.storage.CategoryItemFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParserException;

public class PodcastsNetworkService {

    private final Gson gson = new Gson();
    private final OkHttpClient client;
    /**
     * This is inserted into the top-podcasts URL path and the search "country" parameter.
     */
    private final String countryCode;

    /**
     * The connect, read and write timeouts are each capped at 5 seconds, so a stalled server fails
     * a call with an IOException instead of hanging it.
     */
    public PodcastsNetworkService(String ISO3166_CountryCode) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(5, TimeUnit.SECONDS);
        builder.readTimeout(5, TimeUnit.SECONDS);
        builder.writeTimeout(5, TimeUnit.SECONDS);
        this.client = builder.build();
        this.countryCode = ISO3166_CountryCode;
    }

    /**
     * This joins the ids with commas into a single query, so lookup("123", "456") requests
     * "<server>/lookup?id=123,456". The JSON body is decoded into a LookupResponse.
     */
    private LookupResponse lookup(String... podcastIds) throws IOException {
        // The base comes from ServerSettings under "server_itunes", with the iTunes host given as
        // the second argument.
        String url = ServerSettings.get("server_itunes", "https://itunes.apple.com") + "/lookup?id=" + TextUtils.join(",", podcastIds);
        String response = OkHttpHelper.makeRequest(client, url);
        return gson.fromJson(response, LookupResponse.class);
    }

    /**
     * This returns up to 200 top podcasts for a genre, which is the limit fixed in the URL.
     * Entries without a non-empty id and title are dropped.
     */
    public List<CategoryItem> loadTopPodcasts(int genreId) throws IOException {
        // With country "us" and genre 42 this formats to
        // "<server>/us/rss/toppodcasts/genre=42/limit=200/json". Locale.ENGLISH keeps %d as ASCII
        // digits in every locale.
        String url = String.format(Locale.ENGLISH,
                "%s/%s/rss/toppodcasts/genre=%d/limit=%d/json",
                ServerSettings.get("server_itunes", "https://itunes.apple.com"), countryCode, genreId, 200);
        String response = OkHttpHelper.makeRequest(client, url);
        GenreResponse root = gson.fromJson(response, GenreResponse.class);
        List<CategoryItem> result = new ArrayList<>();
        // A response without a "feed" object gives an empty list, not an error.
        if (root.getFeed() == null) {
            return result;
        }
        for (Entry item : root.getFeed().getEntries()) {
            // The release date stays 0 when the label is absent, empty or unparsable.
            long releaseDate = 0;
            try {
                if (item.getImReleaseDate() != null) {
                    String label = item.getImReleaseDate().getLabel();
                    if (!TextUtils.isEmpty(label)) {
                        Date date = DateParser.parseRFC3339(label);
                        if (date != null) {
                            releaseDate = date.getTime();
                        }
                    }
                }

                // The id comes from id.attributes.im:id, not from the id label, with each level
                // null-checked.
                String id = item.getId() != null && item.getId().getAttributes() != null ?
                        item.getId().getAttributes().getImId() : null;

                String title = item.getImName() != null ?
                        item.getImName().getLabel() : null;
                // Only entries with both an id and a title become items. The artist and artwork
                // may be null.
                if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(title)) {
                    result.add(CategoryItemFactory.createPodcastItem(-1, id, title, releaseDate,
                            item.getImArtist() != null ? item.getImArtist().getLabel() : null,
                            item.getImages() != null && !item.getImages().isEmpty() ?
                                    item.getImages().get(item.getImages().size() - 1).getLabel() :
                                    null));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * This searches podcasts by free text in the configured country and maps each result with a
     * collection id and name to a podcast item.
     */
    public List<CategoryItem> searchPodcasts(String query) throws IOException {
        // Uri.encode escapes the query, so "true crime" is sent as "true%20crime" and cannot break
        // the query string.
        String url = String.format(Locale.ENGLISH,
                "%s/search?term=%s&country=%s&entity=podcast&media=podcast",
                ServerSettings.get("server_itunes", "https://itunes.apple.com"), android.net.Uri.encode(query), countryCode);
        String response = OkHttpHelper.makeRequest(client, url);
        SearchResponse root = gson.fromJson(response, SearchResponse.class);
        List<CategoryItem> result = new ArrayList<>();
        if (root.getResults() == null) {
            return result;
        }
        for (Result item : root.getResults()) {
            long releaseDate = 0;
            try {
                // As in loadTopPodcasts, the release date falls back to 0 when it is missing or
                // unparsable.
                if (!TextUtils.isEmpty(item.getReleaseDate())) {
                    Date date = DateParser.parseRFC3339(item.getReleaseDate());
                    if (date != null) {
                        releaseDate = date.getTime();
                    }
                }
                // The numeric collection id becomes the podcast id as text, so 123 becomes "123".
                String collectionId = item.getCollectionId() != null ?
                        Integer.toString(item.getCollectionId()) : null;

                String albumName = item.getCollectionName() != null ?
                        item.getCollectionName() : null;

                // The artwork is the first non-empty URL in the order 600, 100, 60 and then 30, or
                // null if all four are empty.
                if (!TextUtils.isEmpty(collectionId) && !TextUtils.isEmpty(albumName)) {
                    //noinspection ConstantConditions
                    result.add(CategoryItemFactory.createPodcastItem(-1, collectionId, albumName,
                            releaseDate,
                            item.getArtistName() != null ? item.getArtistName() : null,
                            !TextUtils.isEmpty(item.getArtworkUrl600()) ? item.getArtworkUrl600() :
                                    (!TextUtils.isEmpty(item.getArtworkUrl100()) ? item.getArtworkUrl100() :
                                            (!TextUtils.isEmpty(item.getArtworkUrl60()) ? item.getArtworkUrl60() :
                                                    (!TextUtils.isEmpty(item.getArtworkUrl30()) ? item.getArtworkUrl30() :
                                                            null)))
                    ));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * This returns pairs of collection id and release time in epoch milliseconds for the given
     * podcasts, in response order. Results without a collection id or a parseable date are
     * skipped, so the list can be shorter than ids.
     */
    public List<Pair<String, Long>> lookupReleaseTimes(String... ids) throws IOException {
        List<Pair<String, Long>> result = new ArrayList<>();
        LookupResponse root = lookup(ids);
        // A zero or negative count is reported as IOException, so callers cannot tell it apart
        // from a network failure.
        if (root.getResultCount() <= 0) {
            throw new IOException("Podcasts not found");
        }
        for (LookupEntry item : root.getResults()) {
            if (TextUtils.isEmpty(item.getReleaseDate()) || item.getCollectionId() == null) {
                continue;
            }
            Date date = DateParser.parseRFC3339(item.getReleaseDate());
            if (date == null) {
                continue;
            }
            // For example, collection 123 released at epoch millisecond 1000 yields ("123", 1000).
            result.add(new Pair<>(Integer.toString(item.getCollectionId()), date.getTime()));
        }
        return result;
    }

    /**
     * This resolves the podcast's feed URL through lookup, downloads and parses that feed, and
     * returns one episode per item that has a title and an enclosure link.
     */
    public List<TrackCategoryItem> loadEpisodes(String podcastId) throws IOException {
        LookupResponse root = lookup(podcastId);
        if (root.getResultCount() <= 0) {
            throw new IOException("Podcast not found");
        }
        // Only the first lookup result is used, since a single id was requested.
        LookupEntry item = root.getResults().get(0);
        com.evbetra.earl.Feed feed;
        // The try-with-resources block closes the stream after parsing, which also releases the
        // HTTP response body that openStream returned.
        try (InputStream in = openStream(client, item.getFeedUrl())) {
            feed = EarlParser.parse(in, 0);
        } catch (DataFormatException | XmlPullParserException e) {
            throw new IOException("Can't parse feed: " + e.getMessage());
        }
        List<TrackCategoryItem> result = new ArrayList<>();
        for (Item i : feed.getItems()) {
            String name = i.getTitle();
            // Items without an enclosure have no playable media and are skipped. Only the first
            // enclosure is used.
            if (i.getEnclosures().isEmpty()) {
                continue;
            }
            Enclosure enclosure = i.getEnclosures().get(0);
            String uri = enclosure.getLink();
            // Unlike the podcast lists, a missing episode date becomes -1 here, not 0.
            long releaseDate = i.getDate() != null ? i.getDate().getTime() : -1;
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(uri)) {
                long durationSeconds = 0;
                // Only RSS items carry iTunes data, so other feed items keep a duration of 0.
                if (i instanceof RSSItem) {
                    ItunesItem iTunesInfo = ((RSSItem) i).itunes;
                    if (iTunesInfo != null) {
                        Integer duration = iTunesInfo.duration;
                        if (duration != null) {
                            durationSeconds = duration;
                        }
                    }
                }
                // The duration is passed in milliseconds, so 1800 seconds becomes 1,800,000.
                result.add(CategoryItemFactory.createEpisodeItem(-1, name, uri,
                        enclosure.getType(), durationSeconds * 1000, releaseDate));
            }
        }
        return result;
    }

    /**
     * This opens a GET request and returns the response body's byte stream. The caller takes
     * ownership and must close that stream to release the connection.
     */
    private static InputStream openStream(OkHttpClient client, String url) throws IOException {
        Response response = null;
        try {
            Request request;
            // A malformed URL fails while the request is built and is rethrown as IOException with
            // the cause's message.
            try {
                Request.Builder builder = new Request.Builder();
                builder.url(url);
                builder.get();
                request = builder.build();
            } catch (Exception e) {
                throw new IOException("Can't create request: " + e.getMessage());
            }
            Call call = client.newCall(request);
            response = call.execute();
            // A non-2xx status is turned into an IOException, so callers never parse an error page
            // as a feed.
            if (!response.isSuccessful()) {
                throw new IOException("Response is not successful: " + response);
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                throw new IOException("Response body is null: " + response);
            }
            return responseBody.byteStream();
        } catch (IOException e) {
            PodcastsLogger.logError("TAG", e.getMessage(), e);
            if (response != null) {
                response.close();
            }
            throw e;
        }
    }
}
