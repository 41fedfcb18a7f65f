/*
 * Represents a cover image of the local media database in one of two modes. When built from a
 * track, it is a track cover: its bytes come from MediaDB.getEmbeddedCover and its size is copied
 * from the track. When built from an ID, it is a stored cover: its record is loaded from MediaDB
 * and its bytes are read from its file. getPath turns the stored path back into a usable location,
 * restoring the URL scheme of remote covers, and feeds the URL and full-path properties.
 */
package com.telvitor.db.localdb;

import android.text.TextUtils;

import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY;
import com.telvitor.db.IMediaDB.CATEGORY_ITEM_TYPE;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

class CoverItemLocal extends CoverCategoryItem {

    private static final String SCHEME_HTTP = "http://";
    private static final String SCHEME_HTTPS = "https://";
    /**
     * LITERAL makes the pattern match its text exactly, and pattern() returns that same text for
     * the startsWith checks below.
     */
    private static final Pattern HTTP_PATTERN = Pattern.compile("http:/", Pattern.LITERAL);
    private static final Pattern HTTPS_PATTERN = Pattern.compile("https:/", Pattern.LITERAL);
    private final MediaDB mMediaDB;
    /**
     * Raw stored path, printed as pathWithMediaDB in toString; properties read it only through
     * getPath.
     */
    protected String path;
    /**
     * Cover size in bytes; 0 means unknown, and for stored covers it is filled lazily from the
     * file length.
     */
    protected int mSize;

    /**
     * No database lookup happens here: the cover takes the track's ID, and getData later asks
     * MediaDB for the embedded image by that ID.
     */
    CoverItemLocal(MediaDB mediaDB, TrackCategoryItem track) {
        super(track.getID());
        mType = CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_TRACK_COVER;
        mMediaDB = mediaDB;
        mSize = track.getCoverSize();
    }

    @SneakyThrows
    CoverItemLocal(MediaDB mediaDB, int id) {
        super(id);
        mType = CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_COVER;
        mMediaDB = mediaDB;
        try {
            // Hands this instance to MediaDB to be filled from the cover record for id; a failure
            // is logged and rethrown undeclared through @SneakyThrows.
            mMediaDB.getItem(getType(), id, this);
        } catch (MediaDBException e) {
            Logger.w(e.getMessage());
            throw e;
        }
    }

    private String getPath() {
        // A cover with no stored path yields an empty string, so the URL property never returns
        // null from here.
        if (path == null) {
            return "";
        }
        String path = this.path;

        if (path.startsWith("/http")) {
            // Remote covers are stored as "/http:/host/...": drop the leading slash and restore the URL scheme
            path = path.substring(1);

            if (path.startsWith(HTTP_PATTERN.pattern()) && !path.startsWith(SCHEME_HTTP)) {
                // quoteReplacement keeps the replacement literal, since replaceAll treats '$' and
                // '\' specially.
                final String replacement = Matcher.quoteReplacement(SCHEME_HTTP);
                path = HTTP_PATTERN.matcher(path).replaceAll(replacement);
            } else if (path.startsWith(HTTPS_PATTERN.pattern()) && !path.startsWith(SCHEME_HTTPS)) {
                final String replacement = Matcher.quoteReplacement(SCHEME_HTTPS);
                path = HTTPS_PATTERN.matcher(path).replaceAll(replacement);
            }
        }

        return path;
    }

    @Override
    public byte[] getData() {
        switch (mType) {
            case CATEGORY_ITEM_TYPE_COVER:
                // An unknown size is resolved through getPropertyLong, which for a stored cover
                // reads the file length.
                if (mSize == 0) {
                    mSize = (int) getPropertyLong(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SIZE);
                }

                // Only files of 1 to 3,999,999 bytes are read; a missing or empty file keeps size
                // 0, and the method returns null.
                if (mSize > 0 && mSize < 4000000) {
                    File cover = getFile();
                    if (cover.exists()) {
                        byte[] coverBuffer = new byte[mSize];
                        try (FileInputStream fis = new FileInputStream(cover)) {
                            // A single read must fill the whole buffer; a short read or an
                            // IOException falls through to return null.
                            if (fis.read(coverBuffer) == mSize) {
                                return coverBuffer;
                            }
                        } catch (IOException ignored) {
                        }

                    }
                }
                break;
            case CATEGORY_ITEM_TYPE_TRACK_COVER:
                try {
                    // mID is the track ID taken in the track constructor; on failure the stack
                    // trace is printed and null is returned.
                    return mMediaDB.getEmbeddedCover(mID);
                } catch (MediaDBException e) {
                    e.printStackTrace();
                }
                break;
        }
        return null;
    }

    @Override
    public String getProperty(CATEGORY_ITEM_PROPERTY propertyID) {
        switch (propertyID) {
            case CATEGORY_ITEM_PROPERTY_URL:
                return getPath();
            case CATEGORY_ITEM_PROPERTY_FULL_PATH: {
                String fullPath = getPath();
                // Example: path "/sdcard/covers" and title "a.jpg" give "/sdcard/covers/a.jpg";
                // with an empty title, the directory path alone is returned.
                if (!TextUtils.isEmpty(title)) {
                    fullPath += File.separator + title;
                }
                return fullPath;
            }
            case CATEGORY_ITEM_PROPERTY_FILENAME: {
                return title;
            }
        }
        return super.getProperty(propertyID);
    }

    @Override
    public long getPropertyLong(CATEGORY_ITEM_PROPERTY propertyID) {
        switch (propertyID) {
            case CATEGORY_ITEM_PROPERTY_SIZE:
                // Track covers keep the size copied from the track and never touch the file
                // system.
                if (mType == CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_TRACK_COVER) {
                    return mSize;
                }
                // The file length is cached in mSize on first use, so later calls and getData
                // reuse it; a missing file gives 0, which is looked up again on the next call.
                if (mSize == 0) {
                    mSize = (int) getFile().length();
                }
                return mSize;
        }
        return super.getPropertyLong(propertyID);
    }

    @Override
    public String toString() {
        // Prints both the raw stored path and the one returned by getPath, so a restored URL
        // scheme can be compared with what is stored.
        return "CoverItemLocal{" + String.format(Locale.US, "id=%3d, ", getID()) +
                getItemType() + String.format(Locale.US, ", mSize=%5d", mSize) +
                ", pathWithMediaDB='" + path + '\'' +
                ", path='" + getPath() + '\'' +
                ", title='" + title + '\'' + '}';
    }
}
