/*
 * Fetches TuneIn OPML listings over OkHttp and reads them with Gson into Opml, whose head carries
 * the directory's own status and whose body holds the Elements. Every URL goes through toServerUrl
 * and gets the client's fixed query parameters plus render=json. The answer is checked for HTTP
 * success, readable JSON and directory status before its body is handed out. One shared instance
 * comes from getInstance.
 */
package com.telvitor.plugin.tunein.api;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.telvitor.dashlinq.utils.ServerSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Client of TuneIn's OPML directory (Browse.ashx, Search.ashx). Listings are asked for rendered as
 * JSON and read into Elements.
 */
public final class TuneinAPI {

    /**
     * The directory's address as the code names it; the plugin's folder paths and cache keys start
     * with it.
     */
    public static final String OPML_URL = "http://opml.radiotime.com";

    /**
     * Created lazily by getInstance, whose synchronization keeps two threads from each building
     * one.
     */
    private static TuneinAPI instance;

    private final OkHttpClient httpClient;
    private final Gson gson = new Gson();

    private TuneinAPI() {
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    public static synchronized TuneinAPI getInstance() {
        if (instance == null) {
            instance = new TuneinAPI();
        }
        return instance;
    }

    /**
     * The directory's base address: the setting "server_tunein_opml", TuneIn's by default.
     */
    public static String getBaseUrl() {
        return ServerSettings.get("server_tunein_opml", OPML_URL);
    }

    /**
     * A URL of the directory as named by the code, with its base replaced by the setting.
     */
    public static String toServerUrl(String url) {
        // For a URL made of OPML_URL followed by /Browse.ashx?c=music, the prefix is cut and the
        // configured base put in its place, keeping /Browse.ashx?c=music; null and other URLs come
        // back unchanged.
        if (url != null && url.startsWith(OPML_URL)) {
            return getBaseUrl() + url.substring(OPML_URL.length());
        }
        return url;
    }

    /**
     * The outlines of one OPML listing (groups keep their children).
     */
    public List<Element> fetchElements(String url) throws IOException {
        return request(url).body;
    }

    public SearchResult search(String query) throws IOException {
        // Built on OPML_URL, so request swaps in the configured base as it does for any other
        // listing; addQueryParameter encodes the query text.
        HttpUrl url = HttpUrl.parse(OPML_URL + "/Search.ashx");
        Opml opml = request(url.newBuilder().addQueryParameter("query", query).build().toString());
        // The status handed to SearchResult is always 200, as request throws on any other.
        return new SearchResult(opml.head.status, opml.body);
    }

    private Opml request(String url) throws IOException {
        // HttpUrl.parse gives null for anything but a well-formed http or https URL.
        HttpUrl httpUrl = HttpUrl.parse(toServerUrl(url));
        if (httpUrl == null) {
            throw new IOException("Not a directory URL: " + url);
        }
        // setQueryParameter replaces any value of the same name already in the URL, so these fixed
        // values win over ones a listing link carries.
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder()
                .setQueryParameter("partnerId", Constants.PARTNERID)
                .setQueryParameter("serial", Constants.SERIAL)
                .setQueryParameter("locale", Constants.DEFAULT_LOCALE)
                .setQueryParameter("version", Constants.VERSION)
                .setQueryParameter("render", "json");
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .header("User-Agent", Constants.USERAGENT)
                .get()
                .build();
        // try-with-resources closes the response, and with it the body stream Gson reads, on every
        // path.
        try (Response response = httpClient.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + " " + response.message() + " for " + url);
            }
            Opml opml;
            try {
                opml = gson.fromJson(body.charStream(), Opml.class);
            } catch (JsonParseException e) {
                throw new IOException("Unreadable answer for " + url + ": " + e.getMessage());
            }
            // Gson yields null for an empty answer; a JSON without head is refused as well.
            if (opml == null || opml.head == null) {
                throw new IOException("Empty answer for " + url);
            }
            if (opml.head.status != 200) {
                throw new IOException("Directory status " + opml.head.status + " (" + opml.head.fault + ") for " + url);
            }
            // A listing with no body becomes an empty list, so callers never get null.
            if (opml.body == null) {
                opml.body = new ArrayList<>();
            }
            return opml;
        }
    }

    private static final class Opml {
        Head head;
        List<Element> body;
    }

    private static final class Head {
        String title;
        int status;
        String fault;
    }
}
