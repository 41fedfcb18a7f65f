/*
 * Wraps a library TrackCategoryItem so it can be handled as a station track, forwarding most reads
 * and writes to the wrapped item. Artist and album can be overridden locally without touching the
 * stored item. URL and full path are built from the stored file name, and the record flag is kept
 * in the base class instead. Setting the favorite or last-listened property also updates the
 * favorites or recents list through MediaDbUtil and notifies listeners that the category changed.
 */
package com.telvitor.plugin.tunein.category;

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
import com.telvitor.plugin.tunein.utils.NotifyHelper;

import java.util.regex.Pattern;

public class LibraryTrack extends BaseTrack {
    private static final Pattern HTTP_A = Pattern.compile("http:/", Pattern.LITERAL);
    private static final Pattern HTTPS_A = Pattern.compile("https:/", Pattern.LITERAL);
    /**
     * Local overrides for album and artist. An empty value means the wrapped track's own name is
     * returned.
     */
    private String mAlbum = "";
    private String mArtist = "";
    /**
     * Wrapped library item. It supplies the ID given to the base class and handles every property
     * not intercepted here.
     */
    private final TrackCategoryItem mTrack;

    public LibraryTrack(TrackCategoryItem track) {
        super(track.getID());
        mTrack = track;
    }

    public TrackCategoryItem getTrackItem() {
        return mTrack;
    }

    @Override
    public CategoryItem getCategoryItem(IMediaDB.CATEGORY_TYPE categoryType, int ID) throws MediaDBException {
        return mTrack.getCategoryItem(categoryType, ID);
    }

    @Override
    public CoverCategoryItem getCover() throws MediaDBException {
        return mTrack.getCover();
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_ARTIST:
                return TextUtils.isEmpty(mArtist) ? mTrack.getArtistName() : mArtist;

            case CATEGORY_ITEM_PROPERTY_ALBUM:
                return TextUtils.isEmpty(mAlbum) ? mTrack.getAlbumName() : mAlbum;

            case CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID:
                // The stored file name serves both as the alternative ID and as the input for
                // building the URL.
                return mTrack.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FILENAME);

            case CATEGORY_ITEM_PROPERTY_URL:
            case CATEGORY_ITEM_PROPERTY_FULL_PATH:
                return buildTuneUrl(mTrack.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FILENAME));

            case CATEGORY_ITEM_PROPERTY_EXTENSION:
                // The extension is the decoder name for the stored MIME type. An unknown MIME type
                // or an empty decoder name falls back to mp3.
                IMediaStream.StreamMimeType mimeType = IMediaStream.StreamMimeType.fromInt((int) getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_MIME_TYPE));
                if (mimeType != IMediaStream.StreamMimeType.STREAM_MIME_UNKNOWN) {
                    String decoderType = MediaStream.getDecoderType(mimeType);
                    if (!TextUtils.isEmpty(decoderType)) {
                        return decoderType;
                    }
                }
                return "mp3";
        }

        return mTrack.getProperty(property);
    }

    @Override
    public long getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_RECORD:
                // Record state is read from and written to the base class, not the wrapped item.
                return super.getPropertyLong(property);

            default:
                return mTrack.getPropertyLong(property);
        }
    }

    @Override
    public String getTitle() {
        return mTrack.getTitle();
    }

    @Override
    public CategoryItem setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY property, String value) {
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_ARTIST:
                // Artist and album writes stay on this wrapper and never reach the wrapped item.
                // Every other property goes to the wrapped item, and a failure there is only
                // printed.
                mArtist = value;
                break;

            case CATEGORY_ITEM_PROPERTY_ALBUM:
                mAlbum = value;
                break;

            default:
                try {
                    mTrack.setProperty(property, value);
                } catch (MediaDBException e) {
                    e.printStackTrace();
                }
        }

        return this;
    }

    @Override
    public long setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY property, long value) {
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_FAVORITE:
                // An item that is not favoritable only gets an error log, then continues into the
                // shared write below.
                if (!isFavoritable()) {
                    TuneinLogger.error(Track.class.getSimpleName(), "Not set property favorite, item is not station. item=" + toString());
                    break;
                } else {
                    // Favoriting writes to the database, so it must not run on the main thread.
                    // After this branch, 0 is returned without the shared write.
                    CategoryItem.throwExceptionIfMainThread();
                    MediaDbUtil.setFavorite(mTrack, value > 0);
                    NotifyHelper.notifyCategoryChanged(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FAVORITES);
                }
                return 0;

            case CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED:
                try {
                    // Listening adds the item to recents unless the plugin is currently showing
                    // the recents category. Any exception here is dropped, so the timestamp is
                    // still written below.
                    if (Plugin.getInstance().getCategoryType() != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECENTS) {
                        if (isFavoritable()) {
                            MediaDbUtil.addRecentTrack(getID());
                            NotifyHelper.notifyCategoryChanged(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECENTS);
                        }
                    }
                } catch (Exception e) {
                }
                break;

            case CATEGORY_ITEM_PROPERTY_RECORD:
                return super.setPropertyLong(property, value);

        }
        try {
            // The value goes to the base class first, then to the wrapped item, whose return value
            // is passed back. A MediaDBException from either write yields 0.
            super.setPropertyLong(property, value);
            return mTrack.setPropertyLong(property, value);
        } catch (MediaDBException e) {
        }


        return 0;
    }
}
