/*
 * Finds one cover image URL through the Last.fm web API. search checks the network, then queries
 * album.getinfo with artist and album; only if that gives nothing and the search is not cancelled
 * does it query track.getinfo and use the album of that track. Each query builds its URL from the
 * configured base, downloads JSON through getResponse, parses it with Gson and picks an image by
 * size preference. Failures inside a query become IOException and are swallowed by search, so the
 * result holds zero or one cover.
 */
package com.telvitor.dashlinq.utils.cover.search.lastfm;

import android.text.TextUtils;

import com.telvitor.dashlinq.utils.ServerSettings;
import com.telvitor.dashlinq.utils.cover.CoverData;
import com.telvitor.dashlinq.utils.cover.search.BaseSearch;
import com.telvitor.dashlinq.utils.cover.search.lastfm.entity.Album;
import com.telvitor.dashlinq.utils.cover.search.lastfm.entity.Image;
import com.telvitor.dashlinq.utils.cover.search.lastfm.entity.SearchArtistAlbumResponse;
import com.telvitor.dashlinq.utils.cover.search.lastfm.entity.SearchArtistTrackResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LastFmSearch extends BaseSearch {

    /**
     * Size labels are matched case-insensitively against each image's size.
     */
    private static final String SIZE_MEGA = "mega";
    private static final String SIZE_EXTRA_LARGE = "extralarge";
    private static final String SIZE_LARGE = "large";

    /**
     * The two %s slots take the API method name, then the already-encoded artist. The album or
     * track parameter is appended after formatting. The base address is the "server_lastfm"
     * setting.
     */
    private static final String LAST_FM_API_GET_COVER = "%s/2.0/?method=%s"
            + "&api_key=YOUR_LASTFM_API_KEY"
            + "&format=json"
            + "&artist=%s";

    private static String getBaseUrl() {
        // Read from the "server_lastfm" setting, falling back to the given default address.
        return ServerSettings.get("server_lastfm", "http://ws.audioscrobbler.com");
    }

    /**
     * Example: artist "AC/DC" and album "Back in Black" end in
     * "&artist=AC%2FDC&album=Back+in+Black", since URLEncoder turns spaces into "+" and "/" into
     * "%2F".
     */
    private static String formatArtistAlbumUrl(String artist, String album) throws UnsupportedEncodingException {
        String url = String.format(LAST_FM_API_GET_COVER, getBaseUrl(), "album.getinfo",
                URLEncoder.encode(artist, UTF_8));
        url += "&album=" + URLEncoder.encode(album, UTF_8);
        return url;
    }

    private static String formatArtistTrackUrl(String artist, String track) throws UnsupportedEncodingException {
        String url = String.format(LAST_FM_API_GET_COVER, getBaseUrl(), "track.getinfo",
                URLEncoder.encode(artist, UTF_8));
        url += "&track=" + URLEncoder.encode(track, UTF_8);
        return url;
    }

    /**
     * Size order wins over list order: for images [large:"a", mega:""] and preference [mega,
     * extralarge, large], mega is skipped for its empty text, extralarge is absent, and "a" is
     * returned.
     */
    private static String getImage(List<Image> list, List<String> sizeList) throws IOException {
        for (String size : sizeList) {
            for (Image img : list) {
                if (img.getSize().equalsIgnoreCase(size)) {
                    String text = img.getText();
                    if (!TextUtils.isEmpty(text)) {
                        return text;
                    }
                }
            }
        }

        // Reached when no preferred size has non-empty text.
        throw new IOException("No size found");
    }

    private static String getUrlFromAlbum(Album album) throws IOException {
        if (album == null) {
            throw new IOException("No album");
        }

        List<Image> list = album.getImage();
        if (list == null || list.isEmpty()) {
            throw new IOException("No images");
        }

        return getImage(list, Arrays.asList(SIZE_MEGA, SIZE_EXTRA_LARGE, SIZE_LARGE));
    }

    private String searchByArtistAlbum(String artist, String album) throws IOException {
        try {
            String url = formatArtistAlbumUrl(artist, album);

            String response = getResponse(url);
            SearchArtistAlbumResponse responseArtistAlbum =
                    getGson().fromJson(response, SearchArtistAlbumResponse.class);
            return getUrlFromAlbum(responseArtistAlbum.getAlbum());
        } catch (Exception e) {
            // Every failure, including parse errors, is rethrown as an IOException that keeps only
            // the message, not the cause.
            throw new IOException(e.getMessage());
        }
    }

    private String searchByArtistTrack(String artist, String track) throws IOException {
        try {
            String url = formatArtistTrackUrl(artist, track);

            String response = getResponse(url);
            SearchArtistTrackResponse responseArtistTrack =
                    getGson().fromJson(response, SearchArtistTrackResponse.class);

            // Guards the chained getTrack().getAlbum() call below.
            if (responseArtistTrack == null || responseArtistTrack.getTrack() == null) {
                throw new IOException("No track");
            }

            return getUrlFromAlbum(responseArtistTrack.getTrack().getAlbum());
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public List<CoverData> search(String track, String artist, String album, int maxCount)
            throws IOException {
        // Clears any cancel left over from an earlier search on this instance.
        setCanceled(false);

        // This is the only failure that reaches the caller; any other failure yields an empty
        // list.
        if (!isNetworkAvailable()) {
            throw new IOException("No network available");
        }

        List<CoverData> result = new ArrayList<>();
        try {
            result.add(new CoverData(searchByArtistAlbum(artist, album), null));
        } catch (IOException ignored) {
        }

        // The cancel flag is checked only between the two lookups, not before the album request.
        if (result.isEmpty() && !isCanceled()) {
            try {
                result.add(new CoverData(searchByArtistTrack(artist, track), null));
            } catch (IOException ignored) {
            }
        }

        // Holds at most one cover: the album match, or else the track's album match.
        return result;
    }

}
