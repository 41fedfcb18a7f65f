/*
 * Collects cover-art image URLs for a track into a caller-supplied list by querying the
 * MusicBrainz search web service and the Cover Art Archive. searchUrlImage runs a release search
 * by artist and album, then a recording search by track title and artist. Each matching release id
 * is passed to searchMusicbrainz, which resolves up to two image URLs for that release and appends
 * those that pass the inherited checks. The inherited isNeedSearch is consulted before each search
 * and after each addition, and StopSearchException unwinds the XML loops once it reports that no
 * more URLs are wanted.
 */
package com.telvitor.core.player.utils.searchcover;

import android.text.TextUtils;

import com.telvitor.core.player.ui.widget.cover.CoverArtUrlsGetter;
import com.telvitor.core.player.utils.Utils;
import com.telvitor.db.models.Track;
import com.telvitor.utils.Logger;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Relies on members inherited from HttpClient (isNeedSearch, checkUrl, checkUrlsArray,
 * getFinalRedirectedUrl, TAG) for stopping, URL validation, redirect resolution and logging.
 */
public class SearchMusicbrainz extends HttpClient {

    /**
     * Holds the connection most recently opened by either searchCorerUrl overload; each call
     * replaces it, and nothing here disconnects it.
     */
    private HttpURLConnection connection;

    /**
     * Closes a stream if it is non-null; a failed close is printed rather than thrown, so callers
     * can use it in finally blocks.
     */
    private void closeInputStream(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads the body at strUrl to a temporary file, reads its first line as a JSON object, and
     * returns the URL of the first "images" entry marked front that has a usable link, preferring
     * thumbnails.large over image. Returns null on a non-200 status, a body not starting with '{',
     * no matching entry, or any exception.
     */
    private String getMusicbrainzCoverUrl(String strUrl) {
        InputStream in = null;
        File tmpFile = null;
        FileOutputStream fos = null;
        BufferedOutputStream out = null;
        FileInputStream fin = null;
        DataInputStream dis = null;
        String ret = null;
        try {
            HttpGet httpGet = new HttpGet(strUrl);
            DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse httpResponse = client.execute(httpGet);
            // The early return still runs the finally block; tmpFile is still null here, so
            // nothing is deleted.
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }
            in = httpResponse.getEntity().getContent();
            // Once created, the temporary file is deleted in the finally block on every later
            // path, including exceptions.
            tmpFile = File.createTempFile("musicbrainz", null);
            fos = new FileOutputStream(tmpFile);
            byte[] buf = new byte[8192];
            out = new BufferedOutputStream(fos, buf.length);
            int numread;
            while ((numread = in.read(buf)) != -1) {
                out.write(buf, 0, numread);
                // Flushing each chunk means the file holds all data read so far before the next
                // read.
                out.flush();
            }
            out.close();
            // Each stream is set to null after closing so the finally block does not close it a
            // second time.
            out = null;
            fos.close();
            fos = null;
            in.close();
            in = null;
            StringBuffer str = new StringBuffer();
            fin = new FileInputStream(tmpFile);
            dis = new DataInputStream(fin);
            String data;
            // Only the first line is read, so a JSON body spread over several lines is cut off and
            // the JSONObject constructor throws, which the catch turns into a null result.
            if ((data = dis.readLine()) != null) {
                str.append(data);
            }
            dis.close();
            dis = null;
            fin.close();
            fin = null;
            String jsonData = str.toString().trim();
            // An empty body makes charAt(0) throw StringIndexOutOfBoundsException, which is caught
            // below, so the result is null.
            if (jsonData.charAt(0) != '{') {
                return null;
            }
            JSONObject jsonObject = new JSONObject(jsonData);
            if (!jsonObject.isNull("images")) {
                JSONArray jsonArray = jsonObject.getJSONArray("images");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject entry = jsonArray.getJSONObject(i);
                    // getBoolean throws when an entry has no "front" key; the exception ends the
                    // scan, and because ret is set only just before break, the method then returns
                    // null.
                    if (entry.getBoolean("front")) {
                        String imageUrl = null;
                        String largeUrl = null;
                        if (entry.has("image")) {
                            imageUrl = entry.getString("image");
                        }
                        if (entry.has("thumbnails")) {
                            JSONObject thumbnails = entry.getJSONObject("thumbnails");
                            if (thumbnails.has("large")) {
                                largeUrl = thumbnails.getString("large");
                            }
                        }
                        // Example: an entry with image "a" and thumbnails.large "b" yields "b"; a
                        // front entry with neither key leaves ret null and the loop moves to the
                        // next entry.
                        if (largeUrl != null) {
                            ret = largeUrl;
                        } else if (imageUrl != null) {
                            ret = imageUrl;
                        }
                        if (ret != null) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (tmpFile != null) {
                tmpFile.delete();
            }
            try {
                if (in != null) {
                    in.close();
                }
                if (fos != null) {
                    fos.close();
                }
                if (out != null) {
                    out.close();
                }
                if (fin != null) {
                    fin.close();
                }
                if (dis != null) {
                    dis.close();
                }
            } catch (Exception e) {
                Logger.e(SearchMusicbrainz.class.getSimpleName(), "Exception", e);
            }
        }
        return ret;
    }

    /**
     * Handles a recording search response: the children of the root's first child are recordings,
     * and within each, every release in its release-list whose title equals title ignoring case is
     * passed to searchMusicbrainz.
     */
    private void searchCorerUrl(List<CoverArtUrlsGetter.CoverData> urls, String strUrl, String title) throws IOException, ParserConfigurationException, SAXException, StopSearchException {
        InputStream is = null;
        try {
            connection = (HttpURLConnection) new URL(strUrl).openConnection();
            is = connection.getInputStream();

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // keep the remote document from pulling in external entities
            factory.setExpandEntityReferences(false);
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // feature not supported by this parser
            }
            DocumentBuilder db = factory.newDocumentBuilder();
            Document doc = db.parse(is);

            Element documentElement = doc.getDocumentElement();
            // The root's first child is taken as the result list; an empty root means no results
            // and a quiet return.
            Node nodeResults = documentElement.getFirstChild();

            if (nodeResults == null) {
                return;
            }

            NodeList nodeList = nodeResults.getChildNodes();
            for (int n = 0; n < nodeList.getLength(); n++) {
                Element node = (Element) nodeList.item(n);
                if (node.getElementsByTagName("release-list").getLength() > 0) {
                    Element releaseList = (Element) node.getElementsByTagName("release-list").item(0);
                    NodeList listRelease = releaseList.getChildNodes();
                    for (int d = 0; d < listRelease.getLength(); d++) {
                        Element element = (Element) listRelease.item(d);
                        String id = element.getAttribute("id");
                        if (id != null) {
                            NodeList elTitle = element.getElementsByTagName("title");
                            if (elTitle.getLength() > 0) {
                                String titleSearch = elTitle.item(0).getTextContent();
                                if (titleSearch != null && titleSearch.equalsIgnoreCase(title)) {
                                    // A StopSearchException from here leaves both loops at once;
                                    // the finally block still closes the stream.
                                    searchMusicbrainz(urls, id);
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            closeInputStream(is);
        }
    }

    /**
     * Handles a release search response: the children of the root's first child are releases. With
     * year > 0 a release must match both title and year; with year <= 0 only the title is
     * compared, ignoring case.
     */
    private void searchCorerUrl(List<CoverArtUrlsGetter.CoverData> urls, String strUrl, String title, int year) throws IOException, ParserConfigurationException, SAXException, StopSearchException {
        InputStream is = null;
        try {

            connection = (HttpURLConnection) new URL(strUrl).openConnection();
            is = connection.getInputStream();

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // keep the remote document from pulling in external entities
            factory.setExpandEntityReferences(false);
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // feature not supported by this parser
            }
            DocumentBuilder db = factory.newDocumentBuilder();
            Document doc = db.parse(is);
            Element documentElement = doc.getDocumentElement();
            Node nodeResults = documentElement.getFirstChild();

            if (nodeResults == null) {
                return;
            }

            NodeList nodeList = nodeResults.getChildNodes();
            for (int d = 0; d < nodeList.getLength(); d++) {
                Element element = (Element) nodeList.item(d);
                // Reset for each release, so a year match on one release never carries over to the
                // next.
                boolean yearFound = false;
                //check date
                if (year > 0) {
                    if (element.getElementsByTagName("release-event-list").getLength() > 0) {
                        Element releaseEventList = (Element) element.getElementsByTagName("release-event-list").item(0);
                        if (releaseEventList.getElementsByTagName("release-event").getLength() > 0) {
                            Element eventElement = (Element) releaseEventList.getElementsByTagName("release-event").item(0);
                            if (eventElement.getElementsByTagName("date").getLength() > 0) {
                                // Only the first date of the first release-event is checked. The
                                // year is the part before the first '-', so a value like
                                // "2001-05-03" is read as 2001; a value that does not parse skips
                                // the release.
                                String musicbrainzYear = eventElement.getElementsByTagName("date").item(0).getTextContent();
                                int iYear;
                                try {
                                    int dash = musicbrainzYear.indexOf('-');
                                    iYear = Integer.parseInt(dash >= 0 ? musicbrainzYear.substring(0, dash) : musicbrainzYear);
                                    if (iYear == year) {
                                        yearFound = true;
                                    }
                                } catch (NumberFormatException e) {
                                }
                            }
                        }
                    }
                }

                String id = element.getAttribute("id");
                if (id != null) {
                    NodeList elTitle = element.getElementsByTagName("title");
                    if (elTitle.getLength() > 0) {
                        String titleSearch = elTitle.item(0).getTextContent();
                        // Example: with year 2001, a release titled like the album but dated
                        // "1999-01-01" is skipped; with year 0 the same release is searched.
                        if (year > 0) {
                            if (titleSearch != null && titleSearch.equalsIgnoreCase(title) && yearFound) {
                                searchMusicbrainz(urls, id);
                            }
                        } else {
                            if (titleSearch != null && titleSearch.equalsIgnoreCase(title)) {
                                searchMusicbrainz(urls, id);
                            }
                        }
                    }
                }
            }
        } finally {
            closeInputStream(is);
        }
    }

    /**
     * Builds a release query from the URL-encoded artist and album joined by "+title:", then
     * matches results against album and year.
     */
    private void searchCorerUrlByArtistAlbum(List<CoverArtUrlsGetter.CoverData> urls, String artist, String album, int year) throws ParserConfigurationException, SAXException, StopSearchException, IOException {
        if (isNeedSearch(urls)) {
            String strUrl = "http://www.musicbrainz.org/ws/2/release/?query=artist:" + URLEncoder.encode(artist, "utf-8") + "+title:" + URLEncoder.encode(album, "utf-8");
            searchCorerUrl(urls, strUrl, album, year);
        }
    }

    /**
     * Builds a recording query with the encoded track title in quotes and an AND on artist, e.g.
     * track "Blue Sky" gives query=%22Blue+Sky%22%20AND%20artist:..., then keeps only releases of
     * those recordings titled like album.
     */
    private void searchCorerUrlByArtistTrack(List<CoverArtUrlsGetter.CoverData> urls, String artist, String album, String track) throws ParserConfigurationException, SAXException, StopSearchException, IOException {
        if (isNeedSearch(urls)) {
            StringBuffer strUrl = new StringBuffer();
            strUrl.append("http://musicbrainz.org/ws/2/recording?query=");
            strUrl.append("%22").append(URLEncoder.encode(track, "utf-8")).append("%22");
            strUrl.append("%20AND%20");
            strUrl.append("artist:").append(URLEncoder.encode(artist, "utf-8"));
            searchCorerUrl(urls, strUrl.toString(), album);
        }
    }

    /**
     * Tries two candidates for one release: the redirect target of its Cover Art Archive front
     * address, then the URL read from that address's JSON by getMusicbrainzCoverUrl, also
     * redirected. Each is added only if checkUrl and checkUrlsArray both accept it.
     */
    private void searchMusicbrainz(List<CoverArtUrlsGetter.CoverData> urls, String release) throws StopSearchException {
        // Checking before any request avoids network calls once the list needs nothing more.
        if (!isNeedSearch(urls))
            throw new StopSearchException();
        String strUrl = "http://coverartarchive.org/release/" + release + "/front";
        String url = getFinalRedirectedUrl(strUrl);

        if (checkUrl(url)) {
            if (checkUrlsArray(urls, url)) {
                urls.add(new CoverArtUrlsGetter.CoverData(url, null));
                // Stops right after an addition that satisfies isNeedSearch, so the second
                // candidate is not fetched.
                if (!isNeedSearch(urls))
                    throw new StopSearchException();
            }
        }
        url = getMusicbrainzCoverUrl(strUrl);
        url = getFinalRedirectedUrl(url);
        if (checkUrl(url)) {
            if (checkUrlsArray(urls, url)) {
                urls.add(new CoverArtUrlsGetter.CoverData(url, null));
                if (!isNeedSearch(urls))
                    throw new StopSearchException();
            }
        }
    }

    /**
     * Runs only with network access and a non-empty artist and album. The two searches have
     * separate try blocks, so a stop or failure in the release search still lets the recording
     * search run; that search begins with its own isNeedSearch check.
     */
    @Override
    public void searchUrlImage(List<CoverArtUrlsGetter.CoverData> urls, Track track) {
        if (Utils.isNetworkAvailable()) {
            String artist = track.getArtistName();
            String album = track.getAlbumName();
            if (!TextUtils.isEmpty(artist) && !TextUtils.isEmpty(album)) {
                try {
                    searchCorerUrlByArtistAlbum(urls, artist, album, track.getYear());
                } catch (StopSearchException e) {
                    if (Logger.DEBUG)
                        Logger.d(TAG, "stop search ");
                } catch (Exception e) {
                    Logger.w(TAG, "Search Cover " + e.getMessage());
                    if (Logger.DEBUG)
                        e.printStackTrace();
                }

                try {
                    // With no track title the recording search is skipped, leaving only the
                    // release search's results.
                    if (!TextUtils.isEmpty(track.getTitle())) {
                        searchCorerUrlByArtistTrack(urls, artist, album, track.getTitle());
                    }
                } catch (StopSearchException e) {
                    if (Logger.DEBUG)
                        Logger.d(TAG, "stop search ");
                } catch (Exception e) {
                    Logger.w(TAG, "Search Cover " + e.getMessage());
                    if (Logger.DEBUG)
                        e.printStackTrace();
                }
            }
        }
    }
}
