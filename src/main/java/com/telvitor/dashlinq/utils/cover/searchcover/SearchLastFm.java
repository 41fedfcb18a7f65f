/*
 * Finds a cover on the Last.fm web API, first with album.getinfo by artist and album, then with
 * track.getinfo by artist and title only when the album lookup found no URL. Both read the album's
 * image array. They prefer an entry sized "mega" that passes checkUrl and otherwise take the last
 * entry of any size that passes, so each candidate costs a network request. Every lookup failure
 * becomes null, and a found URL is appended to the caller's list only when it is not already
 * there.
 */
package com.telvitor.dashlinq.utils.cover.searchcover;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.telvitor.dashlinq.utils.UtilsOld;
import com.telvitor.dashlinq.utils.cover.CoverData;
import com.telvitor.dashlinq.utils.cover.CoverNotFoundException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.utils.Logger;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchLastFm extends HttpClient {
    /**
     * Format template: the first %s is the API method, the second is the encoded artist; the album
     * or track parameter is appended after formatting.
     */
    private static final String LAST_FM_API_GET_COVER = "http://ws.audioscrobbler.com/2.0/?method=%s" +
            "&api_key=YOUR_LAST_FM_API_KEY" + "&format=json&artist=%s";
    private static final String JSON_KEY_ALBUM = "album";
    private static final String JSON_KEY_IMAGE = "image";
    private static final String JSON_KEY_IMAGE_SIZE = "size";
    private static final String JSON_KEY_IMAGE_MEGA = "mega";
    private static final String JSON_KEY_TEXT = "#text";
    private static final String JSON_KEY_TRACK = "track";

    /**
     * Expects an object holding "album", which holds an "image" array. It returns a non-empty URL
     * or throws CoverNotFoundException, so it never returns null.
     */
    private String getAlbumCoverUrlWithJSON(JSONObject jsonObject) throws CoverNotFoundException {
        if (jsonObject == null) {
            throw new CoverNotFoundException("Cover not found, JSONObject is null");
        }

        if (!jsonObject.isNull(JSON_KEY_ALBUM)) {
            JSONObject album;
            try {
                album = jsonObject.getJSONObject(JSON_KEY_ALBUM);
            } catch (JSONException e) {
                throw new CoverNotFoundException("Cover not found", e);
            }

            if (!album.isNull(JSON_KEY_IMAGE)) {
                JSONArray images;
                try {
                    images = album.getJSONArray(JSON_KEY_IMAGE);
                } catch (JSONException e) {
                    throw new CoverNotFoundException("Cover not found", e);
                }
                // Only a "mega" entry is tried first; the fallback then scans every entry whatever
                // its size.
                String imageUrl = getUrlImageBySize(images, JSON_KEY_IMAGE_MEGA);
                if (TextUtils.isEmpty(imageUrl)) {
                    imageUrl = getUrlImage(images);
                }
                if (!TextUtils.isEmpty(imageUrl)) {
                    return imageUrl;
                }

            }
        }

        throw new CoverNotFoundException("Cover not found");
    }

    /**
     * Any failure (encoding, network, bad JSON or no cover) is swallowed and yields null.
     */
    private String getCorerUrlByArtistAlbum(String artist, String album) {
        String coreUrl = null;
        try {
            String url = String.format(LAST_FM_API_GET_COVER, "album.getinfo",
                    URLEncoder.encode(artist, "utf-8")) + "&album=" + URLEncoder.encode(album, "utf-8");
            JSONObject obj = getJSON(url);
            coreUrl = getAlbumCoverUrlWithJSON(obj);
        } catch (Exception e) {

        }

        return coreUrl;
    }

    /**
     * The track.getinfo response nests the album inside "track", so that inner object is handed to
     * getAlbumCoverUrlWithJSON.
     */
    private String getCorerUrlByArtistTrack(String artist, String track) {
        String coreUrl = null;
        try {
            String url = String.format(LAST_FM_API_GET_COVER, "track.getinfo",
                    URLEncoder.encode(artist, "utf-8")) + "&track=" + URLEncoder.encode(track, "utf-8");
            JSONObject obj = getJSON(url);
            if (!obj.isNull(JSON_KEY_TRACK)) {
                coreUrl = getAlbumCoverUrlWithJSON(obj.getJSONObject(JSON_KEY_TRACK));
            }
        } catch (Exception e) {

        }

        return coreUrl;
    }

    /**
     * Scans from the last entry to the first; an entry that is not an object or lacks "#text" is
     * skipped through the caught JSONException.
     */
    private String getUrlImage(JSONArray images) {
        for (int i = images.length() - 1; i >= 0; i--) {
            try {
                JSONObject image = images.getJSONObject(i);
                String url = image.getString(JSON_KEY_TEXT);
                if (checkUrl(url)) {
                    return url;
                }
            } catch (JSONException e) {
            }
        }

        return null;
    }

    /**
     * Also scans from last to first, and tries only entries whose "size" equals the given value
     * exactly.
     */
    private String getUrlImageBySize(JSONArray images, String size) {
        for (int i = images.length() - 1; i >= 0; i--) {
            try {
                JSONObject image = images.getJSONObject(i);
                String s = image.getString(JSON_KEY_IMAGE_SIZE);
                if (s != null && s.equals(size)) {
                    String url = image.getString(JSON_KEY_TEXT);
                    if (checkUrl(url)) {
                        return url;
                    }
                }

            } catch (JSONException e) {
            }
        }

        return null;
    }

    @Override
    @Deprecated
    public void searchUrlImage(@NonNull List<CoverData> urlArrays, @NonNull TrackCategoryItem item) {
        // Snapshot of the list size, taken before the album lookup can add anything.
        int size = urlArrays.size();
        // Without a network, the list is left unchanged.
        if (!UtilsOld.isNetworkAvailable()) {
            return;
        }

        try {
            if (isNeedSearch(urlArrays)) {
                String url = getCorerUrlByArtistAlbum(item.getArtistName(), item.getAlbumName());
                if (!TextUtils.isEmpty(url)) {
                    if (checkUrlsArray(urlArrays, url)) {
                        urlArrays.add(new CoverData(url, null));
                    }
                    // Returns even when the URL was a duplicate and not added, so the track lookup
                    // is skipped whenever the album lookup finds any URL.
                    return;
                }
            }
        } catch (StopSearchException e) {
            if (Logger.DEBUG) {
                Logger.d(TAG, "stop search ");
            }
        }

        try {
            if (size == urlArrays.size()) {
                if (isNeedSearch(urlArrays)) {
                    // A null result reaches checkUrlsArray, which returns false for it, so nothing
                    // is added.
                    String url = getCorerUrlByArtistTrack(item.getArtistName(), item.getTitle());
                    if (checkUrlsArray(urlArrays, url)) {
                        urlArrays.add(new CoverData(url, null));
                    }
                }
            }
        } catch (StopSearchException e) {
            if (Logger.DEBUG) {
                Logger.d(TAG, "stop search ");
            }
        }
    }
}
