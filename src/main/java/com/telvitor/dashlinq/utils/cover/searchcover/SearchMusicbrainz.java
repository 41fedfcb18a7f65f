/*
 * Finds covers through MusicBrainz and the Cover Art Archive. searchUrlImage first runs a release
 * search by artist and album, filtered by the track's year, then a recording search by title and
 * artist. Each XML reply is parsed with DOM, and every release whose title equals the album name,
 * ignoring case, is passed by id to searchMusicbrainz. That method tries the archive's front-image
 * address after resolving redirects, then a JSON request to the same address, and adds each new
 * URL that passes checkUrl. StopSearchException leaves the parsing loops once the list holds
 * enough covers or the search is cancelled, and searchUrlImage catches it and any other exception
 * separately for each of its two steps.
 */
package com.telvitor.dashlinq.utils.cover.searchcover;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.telvitor.dashlinq.utils.UtilsOld;
import com.telvitor.dashlinq.utils.cover.CoverData;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SearchMusicbrainz extends HttpClient {
    /**
     * Holds the connection of the latest search request; each searchCorerUrl call overwrites it.
     */
    private HttpURLConnection mConnection;

    /**
     * Accepts null; a failed close is only printed.
     */
    private static void closeInputStream(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Nullable
    private static String getCoverUrlWithJSON(JSONObject jsonObject) throws JSONException {
        if (jsonObject != null && !jsonObject.isNull("images")) {
            JSONArray images = jsonObject.getJSONArray("images");
            for (int i = 0; i < images.length(); i++) {
                JSONObject image = images.getJSONObject(i);
                if (image.getBoolean("front")) {
                    String url = image.has("image") ? image.getString("image") : null;
                    String urlLarge = null;

                    if (image.has("thumbnails")) {
                        JSONObject thumbnails = image.getJSONObject("thumbnails");
                        if (thumbnails.has("large")) {
                            urlLarge = thumbnails.getString("large");
                            if (!TextUtils.isEmpty(urlLarge)) {
                                return urlLarge;
                            }
                        }
                    }

                    if (TextUtils.isEmpty(url)) {
                        continue;
                    }
                    return url;
                }

            }
        }

        return null;
    }

    /**
     * Release search; URLEncoder turns spaces into "+", and the literal "+" before "title:"
     * separates the two query fields.
     */
    private static String getUrlByArtistAndAlbum(String artist, String album) throws UnsupportedEncodingException {
        return "http://www.musicbrainz.org/ws/2/release/?query=" +
                "artist:" + URLEncoder.encode(artist, "utf-8") +
                "+title:" + URLEncoder.encode(album, "utf-8");
    }

    /**
     * Recording search: %22 quotes the title as a phrase and %20AND%20 joins it to the artist
     * clause.
     */
    private static String getUrlByArtistAndTrackTitle(String artist, String title)
            throws UnsupportedEncodingException {

        return "http://musicbrainz.org/ws/2/recording?query=%22" +
                URLEncoder.encode(title, "utf-8") + "%22%20AND%20artist:" + URLEncoder.encode(artist, "utf-8");
    }

    /**
     * Used for the recording search. Under the root's first child, each child is searched for its
     * first "release-list", and that list's children are treated as releases.
     */
    @SuppressWarnings("ConstantConditions")
    private void searchCorerUrl(List<CoverData> urlArrays,
                                String searchUrl,
                                String album) throws IOException, ParserConfigurationException,
            SAXException, StopSearchException {

        InputStream inputStream = null;
        try {
            URL u = new URL(searchUrl);
            mConnection = (HttpURLConnection) u.openConnection();
            // An error status makes getInputStream throw IOException, which propagates to
            // searchUrlImage.
            inputStream = mConnection.getInputStream();

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Reject DOCTYPE declarations where the parser supports it, to block external entities
            try {
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(inputStream);

            Node node = doc.getDocumentElement().getFirstChild();
            if (node != null) {
                NodeList rootNodes = node.getChildNodes();

                for (int i = 0; i < rootNodes.getLength(); i++) {
                    Element rootElement = (Element) rootNodes.item(i);

                    // ---------- release-list items -----------------------------
                    if (rootElement.getElementsByTagName("release-list").getLength() > 0) {
                        // Only the first release-list under each entry is read.
                        Element releaseList = (Element) rootElement.getElementsByTagName("release-list").item(0);
                        NodeList releases = releaseList.getChildNodes();

                        for (int j = 0; j < releases.getLength(); j++) {
                            Element elem = (Element) releases.item(j);
                            // id
                            String id = elem.getAttribute("id");
                            if (id != null) {
                                // title
                                NodeList l = elem.getElementsByTagName("title");
                                if (l.getLength() > 0) {
                                    String t = l.item(0).getTextContent();
                                    // The recording search still keeps only releases whose title
                                    // equals the track's album name, ignoring case.
                                    if (t != null &&  t.equalsIgnoreCase(album)) {
                                        // Can throw StopSearchException, which leaves both loops
                                        // at once; the finally block still closes the stream.
                                        searchMusicbrainz(urlArrays, id);
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } finally {
            closeInputStream(inputStream);
        }
    }

    /**
     * Each child of the root's first child is one release. With year > 0, a release also needs the
     * year of its first release-event date to be that year. Year <= 0 means no year filter.
     */
    @SuppressWarnings("ConstantConditions")
    private void searchCorerUrl(List<CoverData> urlArrays,
                                String searchUrl,
                                String album, int year) throws IOException, ParserConfigurationException,
            SAXException, StopSearchException {

        InputStream inputStream = null;
        try {
            URL u = new URL(searchUrl);
            mConnection = (HttpURLConnection) u.openConnection();
            inputStream = mConnection.getInputStream();

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Reject DOCTYPE declarations where the parser supports it, to block external entities
            try {
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(inputStream);

            Node node = doc.getDocumentElement().getFirstChild();
            if (node != null) {
                NodeList rootNodes = node.getChildNodes();

                for (int i = 0; i < rootNodes.getLength(); i++) {
                    Element rootElement = (Element) rootNodes.item(i);

                    // release date must match the year when a year is given
                    boolean isDateVaild = false;
                    // With year <= 0, isDateVaild stays false, but it is then never consulted.
                    if (year > 0) {
                        if (rootElement.getElementsByTagName("release-event-list").getLength() > 0) {
                            Element eventList = (Element) rootElement.getElementsByTagName("release-event-list").item(0);
                            if (eventList.getElementsByTagName("release-event").getLength() > 0) {
                                // Only the first release-event, and only its first date, is
                                // checked.
                                Element event = (Element) eventList.getElementsByTagName("release-event").item(0);
                                // date
                                if (event.getElementsByTagName("date").getLength() > 0) {
                                    String eventDate = event.getElementsByTagName("date").item(0).getTextContent();
                                    // An empty or non-numeric year part throws
                                    // NumberFormatException and leaves isDateVaild false, so with
                                    // a year set that release is rejected.
                                    try {
                                        // The year is the part before the first '-': "1999" and
                                        // "1999-03-01" both match year 1999.
                                        int dash = eventDate.indexOf('-');
                                        int d = Integer.parseInt(dash >= 0 ? eventDate.substring(0, dash) : eventDate);
                                        isDateVaild = d == year;
                                    } catch (NumberFormatException e) {
                                    }
                                }
                            }
                        }
                    }

                    // id
                    String id = rootElement.getAttribute("id");
                    if (id != null) {
                        // title
                        NodeList l = rootElement.getElementsByTagName("title");
                        if (l.getLength() > 0) {
                            String t = l.item(0).getTextContent();
                            if (year > 0) {
                                if (t != null && t.equalsIgnoreCase(album) && isDateVaild) {
                                    searchMusicbrainz(urlArrays, id);
                                }
                            } else {
                                if (t != null && t.equalsIgnoreCase(album)) {
                                    searchMusicbrainz(urlArrays, id);
                                }
                            }
                        }
                    }
                }
            }

        } finally {
            closeInputStream(inputStream);
        }
    }

    /**
     * Stops at once if the list already has enough covers or the search was cancelled. Example
     * with an empty list: the front URL is added, the count is 1 and searching continues; a
     * different URL from the JSON is then added, the count is 2, and StopSearchException ends all
     * further searching for this item.
     */
    private void searchMusicbrainz(List<CoverData> urlArrays, String uid) throws StopSearchException {
        if (!isNeedSearch(urlArrays)) {
            throw new StopSearchException();
        }

        // The same address is used for the redirect attempt here and for the JSON request below.
        String coverUrl = "http://coverartarchive.org/release/" + uid + "/front";
        // checkUrl does not follow redirects, so the final address is resolved first.
        String finalRedirectedUrl = getFinalRedirectedUrl(coverUrl);
        if (checkUrl(finalRedirectedUrl)) {
            if (checkUrlsArray(urlArrays, finalRedirectedUrl)) {
                urlArrays.add(new CoverData(finalRedirectedUrl, null));
                if (!isNeedSearch(urlArrays)) {
                    throw new StopSearchException();
                }
            }
        }

        // Only JSON and IO failures are swallowed here; StopSearchException still propagates.
        try {
            JSONObject json = getJSON(coverUrl);
            // A null from here passes through getFinalRedirectedUrl, which returns its input on a
            // malformed URL, and checkUrl then rejects the null.
            coverUrl = getCoverUrlWithJSON(json);
            coverUrl = getFinalRedirectedUrl(coverUrl);

            if (checkUrl(coverUrl) && checkUrlsArray(urlArrays, coverUrl)) {
                urlArrays.add(new CoverData(coverUrl, null));
                if (!isNeedSearch(urlArrays)) {
                    throw new StopSearchException();
                }
            }

        } catch (JSONException | IOException e) {
        }

    }

    @Override
    public void searchUrlImage(List<CoverData> urlArrays, TrackCategoryItem item) {
        // get track info
        String title = item.getTitle();
        String artist = item.getArtistName();
        String album = item.getAlbumName();
        // A year of zero or less turns off the date filter in the release search.
        int year = item.getYear();

        // Both artist and album are required, even for the title search, because matching is done
        // on the album name.
        if (!UtilsOld.isNetworkAvailable() || TextUtils.isEmpty(artist) || TextUtils.isEmpty(album)) {
            return;
        }

        try {
            // search by artist & album name
            if (isNeedSearch(urlArrays)) {
                String searchUrl = getUrlByArtistAndAlbum(artist, album);
                // The four-argument overload applies the year filter to releases that are direct
                // children of the list.
                searchCorerUrl(urlArrays, searchUrl, album, year);
            }

        } catch (Exception e) {
            // Other exceptions are ignored without logging, and the title search below still runs.
            if (Logger.DEBUG) {
                if (e instanceof HttpClient.StopSearchException) {
                    Logger.d(TAG, "stop search ");
                }
            }
        }

        try {

            // search by title & artist name
            if (isNeedSearch(urlArrays) && !TextUtils.isEmpty(title)) {
                String searchUrl = getUrlByArtistAndTrackTitle(artist, title);
                // The three-argument overload reads the release-list nested in each recording and
                // applies no year filter.
                searchCorerUrl(urlArrays, searchUrl, album);
            }

        } catch (Exception e) {
            if (Logger.DEBUG) {
                if (e instanceof HttpClient.StopSearchException) {
                    Logger.d(TAG, "stop search ");
                }
            }
        }

    }


}
