/*
 * Looks up a track's cover on last.fm: searchUrlImage first asks album.getinfo for the artist and
 * album, and only if that yields nothing asks track.getinfo for the artist and title, appending at
 * most one new URL to the caller's list. Both responses are reduced to an object holding an album
 * with an image array. From that array getAlbumCoverUrlWithJSON picks the "mega" sized entry, or
 * else the last entry whose URL passes checkUrl. The public lookups return null on any error.
 */
package com.telvitor.core.player.utils.searchcover;

import android.text.TextUtils;

import com.telvitor.core.player.ui.widget.cover.CoverArtUrlsGetter;
import com.telvitor.core.player.utils.Utils;
import com.telvitor.db.models.Track;
import com.telvitor.utils.Logger;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchLastFm extends HttpClient {

    /*
     *
     * The class provides search cover from the last.fm service.
     * In the class to use:
     * album.getinfo
     * track.getinfo
     * For the album is used key: album->image(array)->size ->mega.
     * For the track is used key: track->album->image(array)->size ->mega
     */

    public static final String JSON_KEY_TRACK = "track";

    public static final String JSON_KEY_ALBUM = "album";

    public static final String JSON_KEY_IMAGE = "image";

    public static final String JSON_KEY_IMAGE_MEGA = "mega";

    public static final String JSON_KEY_IMAGE_SIZE = "size";

    public static final String JSON_KEY_TEXT = "#text";

    /**
     * The format slots take the method name and the already URL-encoded artist; the album or track
     * parameter is appended after formatting.
     */
    public static final String LAST_FM_API_GET_COVER = "http://ws.audioscrobbler.com/2.0/?method=%s&api_key=YOUR_LAST_FM_API_KEY&format=json&artist=%s";

    /**
     * Expects an object whose album field holds an image array, so it serves both the
     * album.getinfo root and the track object of track.getinfo. It throws CoverNotFoundException
     * for a null object, for a missing or mistyped field, or when no image URL passes checkUrl.
     */
    private String getAlbumCoverUrlWithJSON(JSONObject jsonRes) throws CoverNotFoundException {
        if (jsonRes == null) {
            throw new CoverNotFoundException("Cover not found, JSONObject is null");
        }
        if (jsonRes.isNull(JSON_KEY_ALBUM) == false) {
            JSONObject jsonAlbum;
            try {
                jsonAlbum = jsonRes.getJSONObject(JSON_KEY_ALBUM);
            } catch (JSONException e) {
                throw new CoverNotFoundException("Cover not found", e);
            }

            if (jsonAlbum.isNull(JSON_KEY_IMAGE) == false) {
                JSONArray imageArray;
                try {
                    imageArray = jsonAlbum.getJSONArray(JSON_KEY_IMAGE);
                } catch (JSONException e) {
                    throw new CoverNotFoundException("Cover not found", e);
                }
                String resultUrlCover = getUrlImageBySize(imageArray, JSON_KEY_IMAGE_MEGA);
                if (TextUtils.isEmpty(resultUrlCover)) {
                    //if the mega cover not found, choose the last one
                    resultUrlCover = getUrlImage(imageArray);
                }
                if (TextUtils.isEmpty(resultUrlCover) == false) {
                    return resultUrlCover;
                }
            }
        }
        throw new CoverNotFoundException("Cover not found");
    }


    /**
     * Scans from the end and returns the first #text that checkUrl accepts, so each candidate
     * costs a network request. Entries that are not objects or lack #text are skipped.
     */
    private String getUrlImage(JSONArray imagesArray) {
        String result = null;

        JSONObject jsonItem;
        for (int i = imagesArray.length() - 1; i >= 0; i--) {
            try {
                jsonItem = imagesArray.getJSONObject(i);
                result = jsonItem.getString(JSON_KEY_TEXT);
                if (checkUrl(result)) {
                    break;
                }
                result = null;
            } catch (JSONException e) {
            }
        }
        return result;
    }

    /**
     * Does the same backward scan as getUrlImage, but only over entries whose size equals the
     * given value; returns null when none passes checkUrl.
     */
    private String getUrlImageBySize(JSONArray imagesArray, String size) {
        String result = null;

        JSONObject jsonItem;
        for (int i = imagesArray.length() - 1; i >= 0; i--) {
            try {
                jsonItem = imagesArray.getJSONObject(i);
                String resultSize = jsonItem.getString(JSON_KEY_IMAGE_SIZE);
                if(resultSize != null){
                    if (resultSize.equals(size)) {
                        result = jsonItem.getString(JSON_KEY_TEXT);
                        if (checkUrl(result)) {
                            break;
                        }
                        result = null;
                    }
                }
            } catch (JSONException e) {
            }
        }
        return result;
    }

    /**
     * Builds the album.getinfo request with both values URL-encoded as UTF-8. Any failure, whether
     * from encoding, the request, parsing or a missing cover, is swallowed and returns null.
     */
    public String getCorerUrlByArtistAlbum(String artist, String album) {
        try {
            String method = "album.getinfo";
            String url = String.format(LAST_FM_API_GET_COVER, method, URLEncoder.encode(artist, "utf-8")) + "&album=" + URLEncoder.encode(album, "utf-8");
            JSONObject jsonObject = getJSON(url);
            return getAlbumCoverUrlWithJSON(jsonObject);
        } catch (Exception e) {
            return null;
        }
    }

    public String getCorerUrlByArtistTrack(String artist, String track) {
        try {

            String method = "track.getinfo";
            String url = String.format(LAST_FM_API_GET_COVER, method, URLEncoder.encode(artist, "utf-8")) + "&track=" + URLEncoder.encode(track, "utf-8");
            JSONObject jsonObject = getJSON(url);
            // The track object carries the album under its own album key, so it is passed as the
            // root to the shared album parser.
            if (jsonObject.isNull(JSON_KEY_TRACK) == false) {
                return getAlbumCoverUrlWithJSON(jsonObject.getJSONObject(JSON_KEY_TRACK));
            }
        } catch (Exception e) {
        }
        return null;
    }


    @Override
    public void searchUrlImage(List<CoverArtUrlsGetter.CoverData> coversUrl, Track track) {
        // Recorded so the track lookup only adds when the list is still the size it had on entry.
        int startListSize = coversUrl.size();

        if(Utils.isNetworkAvailable()) {
            try {
                // A cancelled search lands in the catch below and reaches the second block, whose
                // isNeedSearch throws again while the flag stays set.
                if (isNeedSearch(coversUrl) == false) {
                    return;
                }
                String resultUrlCover = getCorerUrlByArtistAlbum(track.getArtistName(), track.getAlbumName());
                if (TextUtils.isEmpty(resultUrlCover) == false) {
                    if (checkUrlsArray(coversUrl, resultUrlCover)) {
                        coversUrl.add(new CoverArtUrlsGetter.CoverData(resultUrlCover, null));
                    }
                    // Returns after any album cover is found, even a duplicate, so the track
                    // lookup is not tried.
                    return;
                }
            } catch (StopSearchException stopSearchException) {
                if (Logger.DEBUG) {
                    Logger.d(TAG, "stop search ");
                }
            }

            try {
                if (startListSize != coversUrl.size()) {
                    return;
                }

                if (isNeedSearch(coversUrl) == false) {
                    return;
                }
                String resultUrlCover = getCorerUrlByArtistTrack(track.getArtistName(), track.getTitle());
                // A null result from the track lookup is rejected here, since checkUrlsArray
                // returns false for empty URLs.
                if (checkUrlsArray(coversUrl, resultUrlCover)) {
                    coversUrl.add(new CoverArtUrlsGetter.CoverData(resultUrlCover, null));
                }
            } catch (StopSearchException stopSearchException) {
                if (Logger.DEBUG) {
                    Logger.d(TAG, "stop search ");
                }
            }
        }
    }

    public static class CacheCoverException extends Exception {
        public CacheCoverException(String message) {
            super(message);
        }
    }


}
