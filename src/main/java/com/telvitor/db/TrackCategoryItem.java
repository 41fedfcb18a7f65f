/*
 * Track view over a category item in which every metadata accessor reads a string or long property
 * from the base class by key. Most numeric getters narrow that long to int. The favorite and
 * offline flags read true only for a stored value of exactly 1. Setters write back through
 * setPropertyLong and pass on its MediaDBException. Validity is a plain field, separate from the
 * property store.
 */
package com.telvitor.db;

import com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY;
import com.telvitor.media.IMediaStream;
import com.telvitor.media.MediaStream;
import com.telvitor.utils.Utils;

public abstract class TrackCategoryItem extends CategoryItem {

    /**
     * Starts true and changes only through setValid; it is never read from or written to the
     * property store.
     */
    private boolean mIsValid = true;

    /**
     * The item type is fixed to TRACK, so subclasses supply only the ID.
     */
    public TrackCategoryItem(int ID) {
        super(IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_TRACK, ID);
    }

    public final String getAlbumName() {
        return getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM);
    }

    public final String getArtistName() {
        return getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST);
    }

    public final int getBitRate() {
        // The cast keeps only the low 32 bits, so a stored value beyond int range would come back
        // wrapped.
        return (int) getPropertyLong(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_BIT_RATE);
    }

    public final int getChannels() {
        return (int) getPropertyLong(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CHANNELS);
    }

    public final int getCoverOffset() {
        return (int) getPropertyLong(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_COVER_OFFSET);
    }

    public final int getCoverSize() {
        return (int) getPropertyLong(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_COVER_SIZE);
    }

    public final int getDuration() {
        return (int) getPropertyLong(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DURATION);
    }

    public final String getExtensionString() {
        return getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_EXTENSION);
    }

    public final String getFileName() {
        return getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FILENAME);
    }

    public final String getFullPath() {
        return getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FULL_PATH);
    }

    public final String getGenreName() {
        return getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_GENRE);
    }

    public final long getLastTimeListened() {
        return getPropertyLong(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED);
    }

    /**
     * Not final, unlike its neighbours. When the stored code maps to STREAM_MIME_UNKNOWN, the type
     * is guessed from the file extension instead.
     */
    public IMediaStream.StreamMimeType getMimeType() {
        IMediaStream.StreamMimeType mime = IMediaStream.StreamMimeType.fromInt((int) getPropertyLong(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_MIME_TYPE));
        if (mime == IMediaStream.StreamMimeType.STREAM_MIME_UNKNOWN) {
            return MediaStream.getMimeTypeByExtension(getExtensionString());
        }
        return mime;
    }

    public final long getRating() {
        return getPropertyLong(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_RATING);
    }

    public final int getSampleRate() {
        return (int) getPropertyLong(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SAMPLE_RATE);
    }

    public final long getSize() {
        return getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SIZE);
    }

    public final int getTrackNum() {
        return (int) getPropertyLong(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_NUMBER);
    }

    @Override
    public final IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS;
    }

    public final String getURL() { return getProperty(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL); }

    public final int getYear() {
        return (int) getPropertyLong(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_YEAR);
    }

    public final boolean isFavorite() {
        // Any stored value other than 1, such as 0, 2 or -1, reads as not favorite.
        return (getPropertyLong(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE) == 1);
    }

    public final boolean isOffline() {
        return (getPropertyLong(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) == 1);
    }

    public final boolean isValid() {
        return mIsValid;
    }

    public final void setFavorite(boolean isFavorite) throws MediaDBException {
        // Stored as 1 or 0 so the value reads back correctly through isFavorite's == 1 test.
        setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE, isFavorite ? 1 : 0);
    }

    public final void setLastTimeListened(long time) throws MediaDBException {
        setPropertyLong(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED, time);
    }

    public final void setRating(int rating) throws MediaDBException {
        setPropertyLong(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_RATING, rating);
    }

    public final void setValid(boolean valid) {
        this.mIsValid = valid;
    }

    @Override
    public String toString() {
        // Builds the text from live property reads, so it costs several getProperty calls.
        return "track => title = " + title + " @ id = " + this.mID + " @ duration = " + getDuration() + " @ path = " + getFullPath() + " @ last time listened: " + Utils.getStringByUnixTimestamp((int)getLastTimeListened());
    }
}
