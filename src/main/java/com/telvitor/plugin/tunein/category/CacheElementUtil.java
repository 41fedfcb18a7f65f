/*
 * Turns a directory Element into a cached Track. getCacheKey derives a string key from the
 * element, and cacheElement reuses or allocates a cache id for that key and stores a newly built
 * Track under it. The same element fields always give the same key, so repeated calls return the
 * same id once it has been registered.
 */
package com.telvitor.plugin.tunein.category;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.MediaDB.CacheItemInfo;
import com.telvitor.plugin.tunein.TuneinLogger;
import com.telvitor.plugin.tunein.api.Element;

import okhttp3.HttpUrl;

class CacheElementUtil {

    private final static String TAG = "CacheElementUtil";

    /*package*/
    static String getCacheKey(Element element) {
        String key;
        // Key precedence is guide_id first, then the URL's c or id query parameter with the
        // element text appended, then the URL itself; with neither guide_id nor URL, key, text and
        // element are concatenated.
        if (!TextUtils.isEmpty(element.guide_id)) {
            key = element.guide_id;
        } else if (!TextUtils.isEmpty(element.url)) {
            HttpUrl url = HttpUrl.parse(element.url);
            if (url != null) {
                key = url.queryParameter("c");
                // Example: a URL ending in ?c=music, with text Music, gives the key musicMusic.
                if (!TextUtils.isEmpty(key)) {
                    key += element.text;
                }
                else {
                    key = url.queryParameter("id");
                    if (!TextUtils.isEmpty(key)) {
                        key += element.text;
                    }
                    else {
                        TuneinLogger.debug(TAG, "KEY: " + element.url);
                        // Keys built from the URL are capped at 126 characters, so a 200-character
                        // URL keeps only its first 126.
                        key = element.url.length() <= 126 ? element.url : element.url.substring(0, 126);
                    }
                }
            }
            else {
                TuneinLogger.debug(TAG, "KEY: " + element.url);
                key = element.url.length() <= 126 ? element.url : element.url.substring(0, 126);
            }
        } else {
            key = element.key + element.text + element.element;
        }
        return key;
    }

    /*package*/
    static int cacheElement(@NonNull Element element) throws MediaDBException {
        int id;
        CacheItemInfo info = CacheUtil.getInfoByKey(getCacheKey(element));
        // An unknown key gets a new cache info registered as a track entry under the folders
        // category with field -1; if registration fails, a MediaDBException propagates to the
        // caller.
        if (info == null) {
            id = CacheUtil.addCacheInfo(getCacheKey(element), IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS.getValue(), IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS.getValue(), -1);
        } else
            id = info.getID();
        Track track = new Track(id, element.text);
        track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM, element.subtext);
        // The guide_id, not element.url, is stored as the track URL.
        track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL, element.guide_id);
        track.setCoverUrl(element.image);
        // Stores the Track under the same key that was used to look up or allocate the id.
        CacheUtil.putItem(getCacheKey(element), track);
        return id;
    }


}
