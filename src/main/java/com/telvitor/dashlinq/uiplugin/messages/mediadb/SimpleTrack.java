/*
 * A track entry whose title, artist and album are plain mutable strings that start empty.
 * getProperty answers those three properties itself and substitutes a fixed placeholder text when
 * a value is null or empty. It passes other properties to the superclass, and getTitle goes
 * through the same path.
 */
package com.telvitor.dashlinq.uiplugin.messages.mediadb;

import android.text.TextUtils;

import com.telvitor.dashlinq.uiplugin.messages.MessagesLogger;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.TrackCategoryItem;

public class SimpleTrack extends TrackCategoryItem {

    private static final String TAG = SimpleTrack.class.getSimpleName();

    /**
     * Fixed IDs that SimpleCategoryItem uses for its three track slots.
     */
    public static final int ID_PREV = 0;
    public static final int ID_DEFAULT = 1;
    public static final int ID_NEXT = 2;

    private String mTitle = "";
    private String mArtist = "";
    private String mAlbum = "";

    public SimpleTrack(int id) {
        super(id);
    }

    /**
     * Compares only title, artist and album, not the ID, so the three tracks in SimpleCategoryItem
     * are equal while all their fields stay empty. The exact class check rejects subclasses.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || SimpleTrack.class != o.getClass()) {
            return false;
        }

        SimpleTrack that = (SimpleTrack) o;

        return (mTitle != null ? mTitle.equals(that.mTitle) : that.mTitle == null)
                && (mArtist != null ? mArtist.equals(that.mArtist) : that.mArtist == null)
                && (mAlbum != null ? mAlbum.equals(that.mAlbum) : that.mAlbum == null);
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY type) {
        // Logs every lookup with the current values and hash code before answering.
        MessagesLogger.d(TAG, "getProperty(): " + type.name()
                + "title: " + mTitle
                + ", mArtist: " + mArtist
                + ", mAlbum: " + mAlbum
                + ", hashcode: " + hashCode());

        if (type == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TITLE) {
            // Both an empty and a null value trigger the placeholder, because TextUtils.isEmpty
            // checks both.
            return TextUtils.isEmpty(mTitle) ? "Title null" : mTitle;
        } else if (type == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM) {
            return TextUtils.isEmpty(mAlbum) ? "Album is null" : mAlbum;
        } else if (type == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST) {
            return TextUtils.isEmpty(mArtist) ? "mArtist is null" : mArtist;
        }

        return super.getProperty(type);
    }

    @Override
    public String getTitle() {
        return getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TITLE);
    }

    /**
     * Built from the same three fields as equals, so equal tracks hash alike; null fields add 0.
     */
    @Override
    public int hashCode() {
        int result = mTitle != null ? mTitle.hashCode() : 0;
        result = 31 * result + (mArtist != null ? mArtist.hashCode() : 0);
        result = 31 * result + (mAlbum != null ? mAlbum.hashCode() : 0);
        return result;
    }

    public void setAlbum(String album) {
        mAlbum = album;
    }

    public void setArtist(String artist) {
        mArtist = artist;
    }

    @Override
    public void setTitle(String title) {
        mTitle = title;
    }
}
