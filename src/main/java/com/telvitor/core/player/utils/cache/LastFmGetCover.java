/*
 * Fetches a cover bitmap over HTTP, either from a given URL or from a cover URL that SearchLastFm
 * finds for an album's first track. getCover is the entry point: it uses the URL when one was
 * given, otherwise the album, and turns every failure into null. Downloads go through
 * getFinalRedirectedUrl, which follows redirects by hand, and the stream is decoded and scaled to
 * CoverTask.mImageSize.
 */
package com.telvitor.core.player.utils.cache;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.telvitor.core.player.ui.widget.cover.CoverArtUrlsGetter;
import com.telvitor.core.player.utils.ScalingUtilities;
import com.telvitor.core.player.utils.Utils;
import com.telvitor.core.player.utils.searchcover.SearchLastFm;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Album;
import com.telvitor.db.models.Track;
import com.telvitor.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class LastFmGetCover {
    public static final String TAG = LastFmGetCover.class.getSimpleName();
    private Album mAlbum = null;
    private String mUrlString = null;

    public LastFmGetCover(Album album) {
        mAlbum = album;
    }

    public LastFmGetCover(String url) {
        mUrlString = url;
    }


    private Bitmap getBitmapCoverFromServer(String coverUrl)
            throws IOException, CompressException, NullPointerException, OutOfMemoryError {
        Bitmap bitmap = null;
        InputStream is = null;
        HttpURLConnection urlConnection = null;
        try {
            // A leading slash is stripped before redirects are resolved. The final URL is then
            // fetched again with redirects off, so any further redirect there is not followed.
            if (coverUrl.startsWith("/"))
                coverUrl = coverUrl.substring(1);

            URL url = new URL(getFinalRedirectedUrl(coverUrl));
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.connect();
            is = urlConnection.getInputStream();
            // Decoding scales with FIT to ALBUM_COVER's dimensions, which ImageSize sets from the
            // display on first use.
            bitmap = ScalingUtilities.decodeSampledBitmapFromResourceMemOpt(
                    is, CoverTask.mImageSize.getWidth(), CoverTask.mImageSize.getHeight(), ScalingUtilities.ScalingLogic.FIT);
            // A null decode result is turned into a CompressException, so getCover logs it.
            if (bitmap == null)
                throw new CompressException("cacheCover Album With Track coverData == null");
        } finally {
            // Cleanup runs on success and failure alike, and System.gc is requested after each
            // download.
            if (is != null)
                is.close();

            if (urlConnection != null)
                urlConnection.disconnect();
            System.gc();
        }

        return bitmap;
    }

    /**
     * Requires a network connection. Only the album's first track and only the first URL the
     * search returns are used; an album with no tracks or no search hits ends in
     * CoverNotFountException.
     */
    private Bitmap getBitmapWithLastFm(Album album)
            throws MediaDBException, SearchLastFm.CacheCoverException, IOException, JSONException, CompressException,
            CoverNotFountException {

        if (!Utils.isNetworkAvailable()) {
            throw new SearchLastFm.CacheCoverException(" network= false");
        }
        int[] trackIDs = album.getTracks();
        if (trackIDs.length > 0) {
            Track track = album.getTrack(trackIDs[0]);
            List<CoverArtUrlsGetter.CoverData> data = new ArrayList<CoverArtUrlsGetter.CoverData>();
            new SearchLastFm().searchUrlImage(data, track);
            if (data.size() > 0) {
                return getBitmapCoverFromServer(data.get(0).getUrl());
            }
        }

        throw new CoverNotFountException("albumTitle=" + album.getTitle());
    }


    /**
     * Returns null on any failure. IO, JSON, database and decode errors are logged, and a missing
     * cover is logged as a warning with toString. OutOfMemoryError, no network
     * (CacheCoverException) and NullPointerException are dropped silently.
     */
    public Bitmap getCover() {
        try {
            if (!TextUtils.isEmpty(mUrlString)) {
                return getBitmapCoverFromServer(mUrlString);
            } else if (mAlbum != null) {
                return getBitmapWithLastFm(mAlbum);
            }
        } catch (OutOfMemoryError error) {

        } catch (IOException | JSONException | MediaDBException | CompressException e) {
            Logger.e(TAG, e.getMessage(), e);
        } catch (CoverNotFountException e) {
            Logger.w(TAG, "[Cover not found]" + toString());
        } catch (SearchLastFm.CacheCoverException | NullPointerException e) {

        }
        return null;
    }

    /**
     * Follows 3xx responses by reading Location and requesting again, and returns the last URL
     * reached. For example, a 302 to B followed by a 200 from B returns B. A 3xx without Location
     * stops at the current URL; on an exception it is logged and the URL reached so far is
     * returned.
     */
    private static String getFinalRedirectedUrl(String url) {
        HttpURLConnection connection;
        int status;
        boolean redirect;
        connection = null;
        try {
            do {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestMethod("GET");
                connection.connect();
                status = connection.getResponseCode();
                redirect = false;
                if (status >= 300 && status < 400) {
                    final String location = connection.getHeaderField("Location");
                    if (location != null) {
                        url = location;
                        // Inside this branch the status is 3xx, so this test always asks for
                        // another round.
                        redirect = connection.getResponseCode() != 200;
                    }
                }
            } while (redirect);
        } catch (final Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return url;
    }

    public static class CoverNotFountException extends Exception {
        public CoverNotFountException(String msg) {
            super(msg);
        }
    }

    /**
     * Describes the album for the not-found warning, and is empty when built from a URL. If the
     * artist lookup fails, it is logged and the artist label stays without a title.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (mAlbum != null) {
            builder.append(" [albumID= ").append(mAlbum.getID())
                    .append(" album title= ").append(mAlbum.getTitle());

            try {
                builder.append(" artistTitle= ").append(mAlbum.getArtist().getTitle());
            } catch (MediaDBException e) {
                Logger.e(TAG,e.getMessage(),e);
            }
            builder.append("]");
        }

        return builder.toString();
    }
}
