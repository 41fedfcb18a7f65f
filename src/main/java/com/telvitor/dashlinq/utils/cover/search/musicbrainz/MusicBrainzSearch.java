/*
 * Finds album cover URLs from artist, album and, optionally, track title. Each search URL is built
 * on the server address from ServerSettings, and the XML answer is parsed into a DOM. Every
 * release element in it is then filtered by title, and optionally by year, and its id is looked up
 * at the Cover Art Archive for a front image. search() runs the release query first and the
 * recording query second, filling one shared result list, and stops at MAX_COVERS or on
 * cancellation. Failures of one query or one release are swallowed; only a missing network ends
 * the search with an exception.
 */
package com.telvitor.dashlinq.utils.cover.search.musicbrainz;

import android.text.TextUtils;

import com.telvitor.dashlinq.utils.ServerSettings;
import com.telvitor.dashlinq.utils.cover.CoverData;
import com.telvitor.dashlinq.utils.cover.search.BaseSearch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * MusicBrainz lookup: releases named like the album are found through the release search (by
 * artist and album) and then the recording search (by artist and track title); their front covers
 * come from the Cover Art Archive. It stops after two covers.
 */
public class MusicBrainzSearch extends BaseSearch {

    /**
     * Counted across both queries, since they fill the same list.
     */
    private static final int MAX_COVERS = 2;

    private static String getUrlByArtistAndAlbum(String artist, String album) throws UnsupportedEncodingException {
        // URLEncoder turns spaces into '+', so artist "A B" and album "X" give
        // "/ws/2/release/?query=artist:A+B+title:X" after the base address.
        return ServerSettings.get("server_musicbrainz", "http://musicbrainz.org") + "/ws/2/release/?query=" +
                "artist:" + URLEncoder.encode(artist, UTF_8) +
                "+title:" + URLEncoder.encode(album, UTF_8);
    }

    private static String getUrlByArtistAndTrackTitle(String artist, String title) throws UnsupportedEncodingException {
        // %22 quotes the title as a phrase and %20AND%20 joins it to the artist clause.
        return ServerSettings.get("server_musicbrainz", "http://musicbrainz.org") + "/ws/2/recording?query=%22" +
                URLEncoder.encode(title, UTF_8) + "%22%20AND%20artist:" + URLEncoder.encode(artist, UTF_8);
    }

    /**
     * The first front image: its large thumbnail where it has one, else its image URL; null when
     * there is none.
     */
    private static String getCoverUrlWithJSON(JSONObject jsonObject) throws JSONException {
        // A null object or a missing or null "images" member gives null.
        if (jsonObject != null && !jsonObject.isNull("images")) {
            JSONArray images = jsonObject.getJSONArray("images");
            for (int i = 0; i < images.length(); i++) {
                JSONObject image = images.getJSONObject(i);
                // A front image with neither a large thumbnail nor an image URL is passed over,
                // and the loop goes on to later images.
                if (image.optBoolean("front")) {
                    JSONObject thumbnails = image.optJSONObject("thumbnails");
                    // optString with a null fallback yields null when the member is absent.
                    String urlLarge = thumbnails != null ? thumbnails.optString("large", null) : null;
                    if (!TextUtils.isEmpty(urlLarge)) {
                        return urlLarge;
                    }
                    String url = image.optString("image", null);
                    if (!TextUtils.isEmpty(url)) {
                        return url;
                    }
                }
            }
        }
        return null;
    }

    private Document getDocument(String url) throws IOException {
        String xml = getResponse(url);
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Reject DOCTYPE declarations where the parser supports it, to block external entities
            try {
                // Parsers without this feature throw here; the exception is ignored and parsing
                // goes on with default settings.
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // The answer string is parsed as UTF-8 bytes.
            return dBuilder.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Any parse or configuration error reaches callers as an IOException carrying only the
            // message.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Adds the covers of every release in the answer whose title equals album, ignoring case.
     * With year > 0 a release also needs that year as its date (or the start of it).
     */
    private void addCovers(List<CoverData> result, String searchUrl, String album, int year) throws IOException {
        // getElementsByTagName matches at any depth, so the release elements nested in a recording
        // answer are found as well.
        NodeList releases = getDocument(searchUrl).getElementsByTagName("release");
        // isCanceled() is checked on every round, so a cancel stops the loop before the next Cover
        // Art Archive request.
        for (int i = 0; i < releases.getLength() && result.size() < MAX_COVERS && !isCanceled(); i++) {
            Element release = (Element) releases.item(i);
            // The first title element below the release, in document order, is the one compared.
            NodeList titles = release.getElementsByTagName("title");
            if (titles.getLength() == 0 || !titles.item(0).getTextContent().equalsIgnoreCase(album)) {
                continue;
            }
            if (year > 0) {
                NodeList dates = release.getElementsByTagName("date");
                // A prefix test: year 1999 matches the dates "1999" and "1999-05-01".
                if (dates.getLength() == 0 || !dates.item(0).getTextContent().startsWith(Integer.toString(year))) {
                    continue;
                }
            }
            // A release without an id attribute has nothing to look up and is skipped.
            String id = release.getAttribute("id");
            if (TextUtils.isEmpty(id)) {
                continue;
            }
            try {
                // A failed fetch or bad JSON for one release does not end the loop.
                String url = getCoverUrlWithJSON(new JSONObject(getResponse(
                        ServerSettings.get("server_coverartarchive", "http://coverartarchive.org") + "/release/" + id)));
                // A URL already in the list, for example from the release query, is not added
                // again.
                if (url != null && !containsUrl(result, url)) {
                    result.add(new CoverData(url, null));
                }
            } catch (JSONException | IOException ignored) {
                // No cover for this release
            }
        }
    }

    /**
     * Linear scan; the list never holds more than MAX_COVERS entries.
     */
    private static boolean containsUrl(List<CoverData> result, String url) {
        for (CoverData data : result) {
            if (url.equals(data.getUrl())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param year the release year to match (CoverArtUrlsGetter passes the track's year); 0 or
     *             less matches any year in the release search. The recording search matches
     *             any year.
     */
    @Override
    public List<CoverData> search(String track, String artist, String album, int year) throws IOException {
        // Clears a cancel left over from an earlier search.
        setCanceled(false);

        // No network throws, whereas every other failure yields a short or empty list.
        if (!isNetworkAvailable()) {
            throw new IOException("No network available");
        }

        List<CoverData> result = new ArrayList<>();
        // Both queries need artist and album, so without them no request is made.
        if (TextUtils.isEmpty(artist) || TextUtils.isEmpty(album)) {
            return result;
        }

        // A failed release query is swallowed, so the recording query still runs.
        try {
            addCovers(result, getUrlByArtistAndAlbum(artist, album), album, year);
        } catch (IOException ignored) {
        }

        if (result.size() < MAX_COVERS && !isCanceled() && !TextUtils.isEmpty(track)) {
            try {
                // Year 0 passed here turns off the date filter for the recording answers.
                addCovers(result, getUrlByArtistAndTrackTitle(artist, track), album, 0);
            } catch (IOException ignored) {
            }
        }
        return result;
    }
}
