/*
 * Wraps a track item from the shared media database so the plugin can present it as one of its own
 * tracks, passing most reads and writes through to the wrapped item. Album and artist writes stay
 * in memory on the wrapper and shadow the stored values on read. The record flag is kept by the
 * base class rather than by the wrapped item. Long-valued writes add side effects first:
 * favoriting a station updates the favorites list instead of the item, and a listen time also adds
 * the station to recents and signals that category.
 */
package com.telvitor.plugin.tunein.db;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaStream;
import com.telvitor.media.MediaStream;
import com.telvitor.plugin.tunein.Plugin;
import com.telvitor.plugin.tunein.TuneinLogger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LibraryTrack extends BaseTrack {
    private static final String SCHEME_HTTP = "http://";
    private static final String SCHEME_HTTPS = "https://";
    /**
     * Each pattern is its scheme with the final slash dropped, giving "http:/" and "https:/";
     * Pattern.LITERAL makes that text match as-is, so getPath can both test for and replace a
     * scheme that lost one slash.
     */
    private static final Pattern COMPILE_HTTP = Pattern.compile(SCHEME_HTTP.substring(0, SCHEME_HTTP.lastIndexOf('/')), Pattern.LITERAL);
    private static final Pattern COMPILE_HTTPS = Pattern.compile(SCHEME_HTTPS.substring(0, SCHEME_HTTPS.lastIndexOf('/')), Pattern.LITERAL);

    /**
     * Local album and artist overrides set through setProperty; empty means fall back to the
     * wrapped track, and they are never written to it.
     */
    private String mAlbum = "";
    private String mArtist = "";

    @NonNull
    private final TrackCategoryItem mTrack;

    public LibraryTrack(@NonNull TrackCategoryItem track) {
        super(track.getID());
        mTrack = track;
    }

    // Strips a leading slash from "/http..." paths and restores a scheme collapsed to a single slash.
    @NonNull
    private String getPath(String path) {
        if (path == null) {
            return "";
        }

        if (path.startsWith("/http")) {
            path = path.substring(1);

            if (path.startsWith(COMPILE_HTTP.pattern()) && !path.startsWith(SCHEME_HTTP)) {
                String replacement = Matcher.quoteReplacement(SCHEME_HTTP);
                path = COMPILE_HTTP.matcher(path).replaceAll(replacement);
            } else if (path.startsWith(COMPILE_HTTPS.pattern()) && !path.startsWith(SCHEME_HTTPS)) {
                String replacement = Matcher.quoteReplacement(SCHEME_HTTPS);
                path = COMPILE_HTTPS.matcher(path).replaceAll(replacement);
            }
        }
        return path;
    }

    @NonNull
    @Override
    public CategoryItem getCategoryItem(@NonNull IMediaDB.CATEGORY_TYPE type, int depth) throws MediaDBException {
        return mTrack.getCategoryItem(type, depth);
    }

    @Nullable
    @Override
    public CoverCategoryItem getCover() throws MediaDBException {
        return mTrack.getCover();
    }

    @NonNull
    public TrackCategoryItem getOriginalTrack() {
        return mTrack;
    }

    @NonNull
    @Override
    public String getProperty(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_FULL_PATH:
            case CATEGORY_ITEM_PROPERTY_URL:
                return formUrl(mTrack.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FILENAME));
            case CATEGORY_ITEM_PROPERTY_ALBUM:
                // TextUtils.isEmpty treats null as empty, so a null override stored by setProperty
                // also falls back to the wrapped track.
                return !TextUtils.isEmpty(mAlbum) ? mAlbum : mTrack.getAlbumName();
            case CATEGORY_ITEM_PROPERTY_ARTIST:
                return !TextUtils.isEmpty(mArtist) ? mArtist : mTrack.getArtistName();
            case CATEGORY_ITEM_PROPERTY_EXTENSION:
                // The MIME type is read through getPropertyLong, which forwards to the wrapped
                // track, and mapped to a decoder type name; an unknown type or an empty name gives
                // "mp3".
                IMediaStream.StreamMimeType mime_type = IMediaStream.StreamMimeType.fromInt((int) getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_MIME_TYPE));
                if (mime_type != IMediaStream.StreamMimeType.STREAM_MIME_UNKNOWN) {
                    final String streamType = MediaStream.getDecoderType(mime_type);
                    if (!TextUtils.isEmpty(streamType)) {
                        return streamType;
                    }
                }
                return "mp3";
            default:
                return mTrack.getProperty(property);
        }
    }

    @Override
    public long getPropertyLong(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        final long ret;
        if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_RECORD) {
            ret = super.getPropertyLong(property);
        } else {
            ret = mTrack.getPropertyLong(property);
        }
        return ret;
    }

    @NonNull
    @Override
    public String getTitle() {
        return mTrack.getTitle();
    }

    @NonNull
    @Override
    public CategoryItem setProperty(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY property, @Nullable String value) {
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_ALBUM:
                mAlbum = value;
                break;
            case CATEGORY_ITEM_PROPERTY_ARTIST:
                mArtist = value;
                break;
            default:
                try {
                    mTrack.setProperty(property, value);
                } catch (MediaDBException e) {
                    e.printStackTrace();
                }
                break;
        }
        return this;
    }

    @Override
    public long setPropertyLong(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY property, long value) {
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_FAVORITE:
                if (!isStation()) {
                    TuneinLogger.e(Track.class.getSimpleName(), "Not set property favorite, item is not station. item=" + toString());
                } else {
                    // Favorite updates must not run on the main thread. The wrapped item is not
                    // written, and 0 is returned.
                    throwExceptionIfMainThread();
                    MediaDbUtil.setFavorite(getID(), value > 0);
                    NotifyHelper.notifyUpdate(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FAVORITES);
                    return 0;
                }
                break;
            case CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED:
                try {
                    // A listen time adds a station to recents unless the recents category is
                    // active; any failure is ignored, so the listen time is still stored below.
                    IMediaDB.CATEGORY_TYPE activeCategory = Plugin.getInstance().getActiveCategory();
                    if (activeCategory != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECENTS && isStation()) {
                        MediaDbUtil.addRecent(getID());
                        NotifyHelper.notifyUpdate(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECENTS);
                    }
                } catch (Exception ignore) {
                }
                break;
            case CATEGORY_ITEM_PROPERTY_RECORD:
                return super.setPropertyLong(property, value);
        }

        long retVal = 0;

        // The base class is written before the wrapped track. If either call throws
        // MediaDBException, the exception is dropped and 0 is returned. A failure in the base
        // write skips the wrapped-track write.
        try {
            super.setPropertyLong(property, value);
            retVal = mTrack.setPropertyLong(property, value);
        } catch (MediaDBException e) {
        }

        return retVal;
    }
}
