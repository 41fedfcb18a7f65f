/*
 * Implements IMediaDB with one fixed category and no real track storage. Adding tracks is refused
 * with a not-supported exception, and search offers no categories.
 */
package com.telvitor.dashlinq.uiplugin.messages.mediadb;

import com.telvitor.db.Category;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;

public class MediaDb implements IMediaDB {

    /**
     * The single category instance returned by getCategories and by every successful lookup.
     */
    private SimpleCategory mSimpleCategory = new SimpleCategory();

    @Override
    public TrackCategoryItem addTrack(String filename, String title, String artist, String album, String albumArtist, String composer, int trackNumber, int duration, int year, int id) throws MediaDBException {
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public Category[] getCategories() {
        return new Category[]{ mSimpleCategory };
    }

    /**
     * Returns the one category when the requested type matches its own type, or for playlist and
     * song requests that come from the HW origin. Every other combination throws not-supported,
     * with the origin and type in the message.
     */
    @Override
    public Category getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN origin, CATEGORY_TYPE type) throws MediaDBException {

        if (type == mSimpleCategory.getType()) {
            return mSimpleCategory;
        } else if ((type == CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS
                || type == CATEGORY_TYPE.CATEGORY_TYPE_SONGS)
                && origin == IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW) {
            return mSimpleCategory;
        }

        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED,
                "origin=" + origin + ", type: " + type);
    }

    @Override
    public Category[] getSearchCategories() {
        return new Category[0];
    }
}
