/*
 * Represents a radio item as a media-database category item. Most properties live in fields and
 * are read and written through switches over the property enum, while anything unhandled falls
 * through to BaseTrack. The favorite and last-listened properties also reach the shared media
 * database through MediaDbUtil, first adding a database track keyed by this item's path when none
 * exists. The cover is a nested item built from a URL.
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
import com.telvitor.media.MediaDB.CacheItemInfo;
import com.telvitor.media.MediaStream;
import com.telvitor.plugin.tunein.Plugin;
import com.telvitor.plugin.tunein.TuneinLogger;
import com.telvitor.utils.Utils;

/**
 * Values stored through setProperty or setPropertyLong come back through the matching getter,
 * except the favorite flag, which is looked up in the database on each read.
 */
class Track extends BaseTrack {
    private static final long serialVersionUID = 1L;

    /**
     * String fields start empty, so getProperty returns "" before anything is set; setProperty
     * accepts null and stores it unchanged.
     */
    private String artist = "";
    private String album = "";
    private String genre = "";
    private String path = "";
    private String coverUrl = "";
    private String fileName = "";

    private long streamMimeType;
    private long duration;
    private long lastTimeListened;
    private long year;
    private long creationDate;
    /**
     * Until setPropertyLong changes them, bit rate, channels and sample rate report 128000, 2 and
     * 44100.
     */
    private long bitRate = 128000;
    private long channels = 2;
    private long sampleRate = 44100;
    private long size;
    private long rating;
    private boolean favorite;
    /**
     * -1 means no folder, which getCategoryItem checks before looking one up.
     */
    private long folderId = -1;
    private WebRadioCover cover;
    private String extension = null;

    public Track(int id, String title) {
        super(id);
        this.title = title;
    }

    /**
     * Looks up the database track whose filename equals path and returns its ID; when there is
     * none, adds one under "root_folder" with this title, album name and cover URL (null without a
     * cover) and returns the new ID.
     */
    private int addTrackIfNotExists() {
        int id;
        TrackCategoryItem track = MediaDbUtil.getTrackByFilename(path);
        if (track == null) {
            String coverUrl = null;
            if (cover != null) {
                coverUrl = cover.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);
            }

            id = MediaDbUtil.addTrack("root_folder", path, getTitle(), "", getAlbumName(), "", 0, 0, 0, 0, coverUrl);
        } else {
            id = track.getID();
        }
        return id;
    }

    @NonNull
    @Override
    public CategoryItem getCategoryItem(@NonNull IMediaDB.CATEGORY_TYPE type, int index) throws MediaDBException {
        if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
            final long propertyLong = getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FOLDER_ID);
            if (propertyLong != -1) {
                CategoryItem item = CacheUtil.getItem((int) propertyLong, StationFolder.class);
                if (item != null) {
                    return item;
                }
            }
        }
        return super.getCategoryItem(type, index);
    }

    @Nullable
    @Override
    public CoverCategoryItem getCover() {
        return cover;
    }

    public String getPath() {
        return path;
    }

    @NonNull
    @Override
    public String getProperty(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_FILENAME:
                return fileName;

            case CATEGORY_ITEM_PROPERTY_TITLE:
                return title;

            case CATEGORY_ITEM_PROPERTY_ARTIST:
                return artist;

            case CATEGORY_ITEM_PROPERTY_ALBUM:
                return album;

            case CATEGORY_ITEM_PROPERTY_GENRE:
                return genre;

            case CATEGORY_ITEM_PROPERTY_URL:
                return formUrl(path);

            case CATEGORY_ITEM_PROPERTY_FULL_PATH:
                return formUrl(path);

            case CATEGORY_ITEM_PROPERTY_MIME_TYPE:
                return getMimeType().toString();


            // Turns the stored MIME type number into a decoder name, falling back to "mp3" when
            // the type is unknown or has no decoder type.
            case CATEGORY_ITEM_PROPERTY_EXTENSION: {
                IMediaStream.StreamMimeType mimeType = IMediaStream.StreamMimeType.fromInt((int) getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_MIME_TYPE));
                if (mimeType != IMediaStream.StreamMimeType.STREAM_MIME_UNKNOWN) {
                    String decoderType = MediaStream.getDecoderType(mimeType);
                    if (!TextUtils.isEmpty(decoderType)) {
                        return decoderType;
                    }
                }
                return "mp3";
            }

            default:
                return "";
        }
    }

    @Override
    public long getPropertyLong(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_MIME_TYPE:
                return streamMimeType;

            case CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED:
                return lastTimeListened;

            case CATEGORY_ITEM_PROPERTY_YEAR:
                return year;

            case CATEGORY_ITEM_PROPERTY_DURATION:
                return duration;

            case CATEGORY_ITEM_PROPERTY_SIZE:
                return size;

            case CATEGORY_ITEM_PROPERTY_BIT_RATE:
                return bitRate;

            case CATEGORY_ITEM_PROPERTY_SAMPLE_RATE:
                return sampleRate;

            case CATEGORY_ITEM_PROPERTY_CHANNELS:
                return channels;

            case CATEGORY_ITEM_PROPERTY_CREATION_DATE:
                return creationDate;

            case CATEGORY_ITEM_PROPERTY_FOLDER_ID:
                return folderId;

            // Not cached in a field: the favorite flag is found through this item's cache entry
            // key and the database track with that filename, giving 1 or 0, and 0 when either
            // lookup finds nothing.
            case CATEGORY_ITEM_PROPERTY_FAVORITE: {
                final CacheItemInfo itemInfo = CacheUtil.getItemInfo(this.getID());
                if (itemInfo != null) {
                    final TrackCategoryItem trackByFilename = MediaDbUtil.getTrackByFilename(itemInfo.key);
                    return (trackByFilename != null &&
                            trackByFilename.isFavorite() ? 1 : 0);
                }
                return 0;
            }
            case CATEGORY_ITEM_PROPERTY_RATING:
                return rating;

            default:
                return super.getPropertyLong(property);
        }
    }

    void setCoverByUrl(final String coverUrl) {
        // The cover shares this track's ID.
        this.cover = new WebRadioCover(getID(), coverUrl);
    }

    public void setLastListened(final long lastTimeListened) {
        this.lastTimeListened = lastTimeListened;
    }

    @NonNull
    @Override
    public CategoryItem setProperty(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY property, @Nullable String value) {
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_FILENAME:
                fileName = value;
                break;

            case CATEGORY_ITEM_PROPERTY_TITLE:
                title = value;
                break;

            case CATEGORY_ITEM_PROPERTY_ARTIST:
                artist = value;
                break;

            case CATEGORY_ITEM_PROPERTY_ALBUM:
                album = value;
                break;

            case CATEGORY_ITEM_PROPERTY_GENRE:
                genre = value;
                break;

            case CATEGORY_ITEM_PROPERTY_URL:
                path = value;
                break;

            case CATEGORY_ITEM_PROPERTY_FULL_PATH:
                coverUrl = value;
                break;
            default:
                break;
        }
        return this;
    }


    @Override
    public long setPropertyLong(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY property, long value) {
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_MIME_TYPE:
                streamMimeType = value;
                break;

            case CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED:
                // The database is updated only for stations, and not while the recents category is
                // active. Any exception from that update is swallowed, and the local field is set
                // either way.
                try {
                    if (Plugin.getInstance().getActiveCategory() != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECENTS && isStation()) {
                        addTrackIfNotExists();

                        final TrackCategoryItem trackByFilename = MediaDbUtil.getTrackByFilename(path);
                        if (trackByFilename != null) {
                            trackByFilename.setLastTimeListened(value);
                        }
                    }
                } catch (Exception e) {
                }
                lastTimeListened = value;
                return value;

            case CATEGORY_ITEM_PROPERTY_YEAR:
                year = value;
                break;

            case CATEGORY_ITEM_PROPERTY_DURATION:
                duration = value;
                break;

            case CATEGORY_ITEM_PROPERTY_SIZE:
                size = value;
                break;

            case CATEGORY_ITEM_PROPERTY_BIT_RATE:
                bitRate = value;
                break;

            case CATEGORY_ITEM_PROPERTY_SAMPLE_RATE:
                sampleRate = value;
                break;

            case CATEGORY_ITEM_PROPERTY_CHANNELS:
                channels = value;
                break;

            case CATEGORY_ITEM_PROPERTY_CREATION_DATE:
                creationDate = value;
                break;

            case CATEGORY_ITEM_PROPERTY_FOLDER_ID:
                folderId = value;
                break;

            case CATEGORY_ITEM_PROPERTY_FAVORITE:
                // Non-stations are logged and skipped, and the value is returned unchanged.
                if (!isStation()) {
                    TuneinLogger.e(Track.class.getSimpleName(), "Favorite property doesn't set, item is not a station. Item=" + toString());
                    break;
                }
                // Database writes must not run on the main thread, so this check comes before any
                // of them; the favorites category is then notified so its views update.
                throwExceptionIfMainThread();
                final int id = addTrackIfNotExists();
                MediaDbUtil.setFavorite(id, value > 0);
                NotifyHelper.notifyUpdate(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FAVORITES);
                return 0;

            default:
                return super.setPropertyLong(property, value);
        }

        return value;
    }

    @NonNull
    @Override
    public String toString() {
        // lastTimeListened is narrowed to int before being formatted as a Unix timestamp.
        return "track => title = " + title + " @ id = " + mID + " @ duration = " + duration + " @ path = " + getFullPath() + " @ last time listened: " + Utils.getStringByUnixTimestamp((int) lastTimeListened);
    }

    /**
     * A cover item exposing its URL for both the URL and FULL_PATH properties; a null URL is
     * reported as "".
     */
    private static final class WebRadioCover extends CoverCategoryItem {

        private String mUrl;

        private WebRadioCover(int idx, String coverUrl) {
            super(idx);

            mUrl = coverUrl;
        }

        @NonNull
        @Override
        public String getProperty(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY property) {
            switch (property) {
                case CATEGORY_ITEM_PROPERTY_URL:
                    return getUrl();

                case CATEGORY_ITEM_PROPERTY_FULL_PATH:
                    return getUrl();

                default:
                    return super.getProperty(property);
            }
        }

        public String getUrl() {
            if (mUrl == null) {
                return "";
            }
            return mUrl;
        }
    }

}
