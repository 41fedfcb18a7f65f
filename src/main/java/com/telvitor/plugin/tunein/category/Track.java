/*
 * Represents one radio stream entry. Its metadata is held in fields and exposed through the
 * generic string and long property getters and setters. The stored path is turned into a playable
 * URL through buildTuneUrl, and an optional cover can be attached. Setting the last-listened time
 * or the favorite flag also reaches the media library: getOrCreateId finds the library track by
 * path or adds it, and the value is written to that library record. Favorite changes are followed
 * by a favorites-category change notification. Folder lookups resolve the parent StationFolder
 * from the cache using the stored folder id.
 */
package com.telvitor.plugin.tunein.category;

import android.text.TextUtils;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaStream;
import com.telvitor.media.MediaDB.CacheItemInfo;
import com.telvitor.media.MediaStream;
import com.telvitor.plugin.tunein.Plugin;
import com.telvitor.plugin.tunein.TuneinLogger;
import com.telvitor.plugin.tunein.utils.NotifyHelper;
import com.telvitor.utils.Utils;

class Track extends BaseTrack {

    private static final long serialVersionUID = 1L;

    /**
     * Raw StreamMimeType value held as a long. The extension property converts it back to pick a
     * file extension.
     */
    private long streamMimeType;
    private long lastTimeListened;
    private long year;
    private long duration;
    private long size;
    private long bitRate;
    private long sampleRate;
    private long channels;
    private long creationDate;
    /**
     * -1 means no parent folder, and getCategoryItem then falls back to the base class.
     */
    private long folderId;
    private boolean favorite;
    private long rating;

    private String artist = "";
    private String album = "";

    private String genre = "";
    private String path = "";

    /**
     * Stays null until setCoverUrl runs, so getCover can return null.
     */
    private WebRadioCover cover;

    /**
     * Written by setProperty for the full-path property. Reading full-path through getProperty
     * instead returns the tune URL built from path.
     */
    private String coverUrl = "";

    private String fileName = "";
    private String extension = null;

    /**
     * Until the setters change them, the defaults are no folder (-1), 128000 bit/s, 2 channels and
     * 44100 Hz.
     */
    public Track(int id, String title) {
        super(id);
        folderId = -1;
        bitRate = 128000;
        channels = 2;
        sampleRate = 44100;
        this.title = title;
    }

    /**
     * Uses the path as the library key. Returns the id of the library record, which can differ
     * from this item's own id.
     */
    private int getOrCreateId() {
        CategoryItem item = MediaDbUtil.findTrackByPath(getPath());
        if (item == null) {
            // With no cover, a null URL is passed. The track is added under "root_folder" with the
            // title and album name, empty artist and genre, and zero for the four numeric fields.
            String url = cover != null ? cover.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL) : null;
            return MediaDbUtil.addTrackToLibrary("root_folder", getPath(), getTitle(), "", getAlbumName(), "", 0, 0, 0, 0, url);
        }
        return item.getID();
    }

    void setCoverUrl(final String url) {
        // Replaces any earlier cover and reuses this track's id for the cover item.
        cover = new WebRadioCover(getID(), url);
    }

    @Override
    public CategoryItem getCategoryItem(IMediaDB.CATEGORY_TYPE type, int depth) throws MediaDBException {

        // Only the folders type gets special handling. A folder id of -1, or a folder missing from
        // the cache, falls through to the base class.
        if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
            long folderId = getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FOLDER_ID);
            if (folderId != -1) {
                CategoryItem folder = CacheUtil.getItemById((int) folderId, StationFolder.class);
                if (folder != null) {
                    return folder;
                }
            }
        }

        return super.getCategoryItem(type, depth);
    }

    @Override
    public CoverCategoryItem getCover() {
        return cover;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY nProperty) {
        String strValue;
        switch (nProperty) {
            case CATEGORY_ITEM_PROPERTY_ARTIST:
                strValue = artist;
                break;
            case CATEGORY_ITEM_PROPERTY_TITLE:
                strValue = title;
                break;
            case CATEGORY_ITEM_PROPERTY_ALBUM:
                strValue = album;
                break;
            case CATEGORY_ITEM_PROPERTY_FILENAME:
                strValue = fileName;
                break;
            // The alternative id is the raw path, while URL and full path return the path passed
            // through buildTuneUrl.
            case CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID:
                strValue = path;
                break;
            case CATEGORY_ITEM_PROPERTY_URL:
            case CATEGORY_ITEM_PROPERTY_FULL_PATH:
                strValue = buildTuneUrl(path);
                break;
            case CATEGORY_ITEM_PROPERTY_GENRE:
                strValue = genre;
                break;
            case CATEGORY_ITEM_PROPERTY_MIME_TYPE:
                // Returns straight away, so the default empty-string assignment is skipped.
                return getMimeType().toString();
            case CATEGORY_ITEM_PROPERTY_EXTENSION:
                /* get extension by stream info */
                IMediaStream.StreamMimeType type = IMediaStream.StreamMimeType.fromInt((int) getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_MIME_TYPE));
                if (type != IMediaStream.StreamMimeType.STREAM_MIME_UNKNOWN) {
                    String ext = MediaStream.getDecoderType(type);
                    if (!TextUtils.isEmpty(ext))
                        return ext;
                }
                /* mp3 by default */
                return "mp3";
            default:
                strValue = "";
                break;
        }
        return strValue;
    }

    @Override
    public long getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY nProperty) {
        long nValue;
        switch (nProperty) {
            case CATEGORY_ITEM_PROPERTY_YEAR:
                nValue = year;
                break;
            case CATEGORY_ITEM_PROPERTY_DURATION:
                nValue = duration;
                break;
            case CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED:
                nValue = lastTimeListened;
                break;
            case CATEGORY_ITEM_PROPERTY_BIT_RATE:
                nValue = bitRate;
                break;
            case CATEGORY_ITEM_PROPERTY_CHANNELS:
                nValue = channels;
                break;
            case CATEGORY_ITEM_PROPERTY_SAMPLE_RATE:
                nValue = sampleRate;
                break;
            case CATEGORY_ITEM_PROPERTY_SIZE:
                nValue = size;
                break;
            case CATEGORY_ITEM_PROPERTY_CREATION_DATE:
                nValue = creationDate;
                break;
            case CATEGORY_ITEM_PROPERTY_FOLDER_ID:
                nValue = folderId;
                break;
            case CATEGORY_ITEM_PROPERTY_FAVORITE:
                // The favorite state is not read from a field. The cache entry for this id
                // supplies a key, that key is looked up as a library path, and the result is 1
                // only when the library track exists and is marked favorite. Any missing step
                // gives 0.
                boolean isFavorite = false;
                CacheItemInfo item = CacheUtil.getInfoById(getID());
                if (item != null) {
                    TrackCategoryItem trackItem = MediaDbUtil.findTrackByPath(item.key);
                    if (trackItem != null && trackItem.isFavorite()) {
                        isFavorite = true;
                    }
                }
                nValue = isFavorite ? 1 : 0;
                break;
            case CATEGORY_ITEM_PROPERTY_RATING:
                nValue = rating;
                break;
            case CATEGORY_ITEM_PROPERTY_MIME_TYPE:
                nValue = streamMimeType;
                break;
            // Properties not handled here are delegated to BaseTrack.
            default:
                nValue = super.getPropertyLong(nProperty);
                break;
        }
        return nValue;
    }

    @Override
    public CategoryItem setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY nProperty, String strValue) {
        switch (nProperty) {
            case CATEGORY_ITEM_PROPERTY_ARTIST:
                artist = strValue;
                break;
            case CATEGORY_ITEM_PROPERTY_TITLE:
                title = strValue;
                break;
            case CATEGORY_ITEM_PROPERTY_ALBUM:
                album = strValue;
                break;
            case CATEGORY_ITEM_PROPERTY_GENRE:
                genre = strValue;
                break;
            case CATEGORY_ITEM_PROPERTY_FILENAME:
                fileName = strValue;
                break;
            // The mapping is not symmetric with getProperty: full path writes coverUrl and URL
            // writes path. Other properties are ignored, and the item is returned for chaining.
            case CATEGORY_ITEM_PROPERTY_FULL_PATH:
                coverUrl = strValue;
                break;
            case CATEGORY_ITEM_PROPERTY_URL:
                path = strValue;
                break;
        }
        return this;
    }

    @Override
    public long setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY nProperty, long nValue) {
        switch (nProperty) {
            case CATEGORY_ITEM_PROPERTY_YEAR:
                year = nValue;
                break;
            case CATEGORY_ITEM_PROPERTY_DURATION:
                duration = nValue;
                break;
            case CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED:
                try {
                    /* add track to library, if track is exist then return old item */
                    if (Plugin.getInstance().getCategoryType() != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECENTS
                            && isFavoritable()) {
                        getOrCreateId();
                        TrackCategoryItem item = MediaDbUtil.findTrackByPath(path);
                        if (item != null) {
                            item.setLastTimeListened(nValue);
                        }
                    }
                } catch (Exception e) {
                }
                lastTimeListened = nValue;
                break;
            case CATEGORY_ITEM_PROPERTY_BIT_RATE:
                bitRate = nValue;
                break;
            case CATEGORY_ITEM_PROPERTY_CHANNELS:
                channels = nValue;
                break;
            case CATEGORY_ITEM_PROPERTY_SAMPLE_RATE:
                sampleRate = nValue;
                break;
            case CATEGORY_ITEM_PROPERTY_SIZE:
                size = nValue;
                break;
            case CATEGORY_ITEM_PROPERTY_CREATION_DATE:
                creationDate = nValue;
                break;
            case CATEGORY_ITEM_PROPERTY_FOLDER_ID:
                folderId = nValue;
                break;
            case CATEGORY_ITEM_PROPERTY_FAVORITE:
                // A non-station item is only logged and stays unchanged, and the value passed in
                // is returned.
                if (!isFavoritable()) {
                    TuneinLogger.error(Track.class.getSimpleName(), "Favorite property doesn't set, item is not a station. Item=" + this.toString());
                    break;
                }
                // Runs before the library write below.
                throwExceptionIfMainThread();
                // getOrCreateId adds the track to the library first, so favoriting a station that
                // is not yet in the library still creates its record.
                MediaDbUtil.setFavoriteById(getOrCreateId(), nValue > 0);
                // After the library update the method returns 0 instead of the value given.
                nValue = 0;
                // Tells listeners of the favorites category that its contents may have changed.
                NotifyHelper.notifyCategoryChanged(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FAVORITES);
                break;
            case CATEGORY_ITEM_PROPERTY_MIME_TYPE:
                streamMimeType = nValue;
                break;
            default:
                nValue = super.setPropertyLong(nProperty, nValue);
                break;
        }
        return nValue;
    }

    @Override
    public String toString() {
        // Joins the main fields with " @ " for logging. The timestamp is narrowed to int before it
        // is formatted.
        return
                "track => " + "title = " + title + " @ " +
                        "id = " + mID + " @ " +
                        "duration = " + duration + " @ " +
                        "path = " + getFullPath() + " @ " +
                        "last time listened: " + Utils.getStringByUnixTimestamp((int) lastTimeListened);
    }

    /**
     * Sets only the local field, without the library update that setPropertyLong performs.
     */
    public void setLastTimeListened2(long nValue) {
        lastTimeListened = nValue;
    }

    /**
     * Cover backed only by a URL, where a null URL reads as an empty string.
     */
    private static final class WebRadioCover extends CoverCategoryItem {

        private String mUrl;

        public String getUrl() {
            return mUrl != null ? mUrl : "";
        }

        private WebRadioCover(int id, String url) {
            super(id);
            mUrl = url;
        }

        @Override
        public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY nProperty) {
            switch (nProperty) {
                // URL and full path both give the same URL, and every other property is left to
                // CoverCategoryItem.
                case CATEGORY_ITEM_PROPERTY_URL:
                case CATEGORY_ITEM_PROPERTY_FULL_PATH:
                    return getUrl();
                default:
                    return super.getProperty(nProperty);
            }
        }
    }
}
