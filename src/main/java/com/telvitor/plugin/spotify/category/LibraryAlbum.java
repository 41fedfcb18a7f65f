/*
 * Wraps another album item and forwards titles, covers, categories and most properties to it,
 * adding library save and remove plus three extra fields. The URL, total track count and year are
 * packed into the wrapped item's META property as "url|total|year", parsed lazily on first read
 * and written back whole after every setter. Tracks come from SpotifyLibraryDB by this album's id,
 * which the constructor copies from the wrapped item.
 */
package com.telvitor.plugin.spotify.category;

import android.text.TextUtils;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.spotify.api.SpotifyLibraryDB;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

public class LibraryAlbum extends CategoryItem {

    private CategoryItem mAlbum;
    private String mUrl = "";
    /**
     * -6 marks a count as unparsed or unset for both mTotalTracks and mYear; any other value
     * counts as loaded.
     */
    private int mTotalTracks = -6;
    private int mYear = -6;
    private CategoryItem mParent;

    public LibraryAlbum(CategoryItem album) {
        super(album.getID());
        mAlbum = album;
    }

    /**
     * Any one loaded field is enough, so after a URL is set on its own the META string is never
     * parsed again.
     */
    private boolean hasLoadedMetadata() {
        return !TextUtils.isEmpty(mUrl) || mTotalTracks != -6 || mYear != -6;
    }

    private void parseMetadata() {
        if (hasLoadedMetadata()) return;

        String data = mAlbum.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_META);
        // String.split takes a regex in which | means alternation, so quoting is needed to split
        // on the literal bar; "abc|12|2001" gives URL "abc", 12 tracks and year 2001.
        String[] tokens = data.split(Pattern.quote("|"));

        // split always returns at least one element, so this holds even for an empty META; then
        // mUrl stays empty, both counts stay -6, and the next read parses again.
        if (tokens.length > 0) {
            String idString = tokens[0];

            mUrl = idString;
        }

        if (tokens.length > 1) {
            try {
                // A non-numeric token leaves the count at -6.
                mTotalTracks = Integer.parseInt(tokens[1]);
            } catch (NumberFormatException e) {
            }
        }

        if (tokens.length > 2) {
            try {
                mYear = Integer.parseInt(tokens[2]);
            } catch (NumberFormatException e) {
            }
        }
    }

    @SneakyThrows
    private void saveMetadata() {
        // Unset counts are written as -6, so URL "abc" alone is stored as "abc|-6|-6", which
        // parseMetadata reads back as unset.
        String data = mUrl + "|" + mTotalTracks + "|" + mYear;
        mAlbum.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_META, data);
    }

    public void setParent(CategoryItem parent) {
        mParent = parent;
    }

    public String getUrl() {
        parseMetadata();
        return mUrl;
    }

    @Override
    public Category[] getCategories() throws MediaDBException {
        return mAlbum.getCategories();
    }

    @Override
    @SneakyThrows
    public CategoryItem getCategoryItem(IMediaDB.CATEGORY_TYPE categoryType, int itemID) {
        if (categoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS) {
            // Artists are wrapped in LibraryArtist; every other type comes back from the wrapped
            // album unchanged.
            return new LibraryArtist(mAlbum.getCategoryItem(categoryType, itemID));
        } else {
            return mAlbum.getCategoryItem(categoryType, itemID);
        }
    }

    @Override
    @SneakyThrows
    public CoverCategoryItem getCover() {
        return mAlbum.getCover();
    }

    @Override
    public String[] getExtendedTitle() throws MediaDBException {
        return mAlbum.getExtendedTitle();
    }

    @Override
    public CategoryItem getParent() throws MediaDBException {
        if (mParent == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_PARENT);
        }

        return mParent;
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL) {
            // Both branches return mUrl; the second parses META first when nothing is loaded yet.
            if (hasLoadedMetadata()) {
                return mUrl;
            } else {
                return getUrl();
            }
        } else {
            return mAlbum.getProperty(property);
        }
    }

    @Override
    public long getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SAVE) {
            // SAVE always reports 1 for an album reached through this wrapper.
            return 1;
        } else {
            return mAlbum.getPropertyLong(property);
        }
    }

    @Override
    public List<IMediaDB.CATEGORY_ITEM_CAPABILITY> getSupportedCapabilities() {
        // A new list is built on each call, so callers may change it freely.
        List<IMediaDB.CATEGORY_ITEM_CAPABILITY> capabilities = new ArrayList<>();
        capabilities.add(IMediaDB.CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_SAVE);
        capabilities.add(IMediaDB.CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_ADD_TO_PLAYLIST);
        return capabilities;
    }

    @Override
    public String getTitle() {
        return mAlbum.getTitle();
    }

    @Override
    public TrackCategoryItem getTrack(int itemID) {
        // The track is looked up by id in the library, with no check that it belongs to this
        // album.
        return SpotifyLibraryDB.getInstance().getTrack(itemID);
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE sort_type, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieve_type, IMediaDB.SearchFilter filter, IMediaDB.OPERATION_PRIORITY priority) {
        // The filter argument is not passed on to the query.
        return SpotifyLibraryDB.getInstance().queryAlbumTrackIds(getID(), sort_type, retrieve_type, priority);
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS;
    }

    @Override
    public boolean itemEquals(CategoryItem other) {
        if (other == null) return false;

        // Compare by URL
        final String thisHash;
        final String thatHash;
        try {
            thisHash = getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);
            thatHash = other.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);
        } catch (Exception error) {
            error.printStackTrace();

            return false;
        }

        // Same rule as for tracks: a non-empty URL alone decides equality, and only an empty one
        // defers to super.
        if (!thisHash.isEmpty()) {
            return thisHash.equals(thatHash);
        }

        return super.itemEquals(other);
    }

    @Override
    public void setCover(CoverCategoryItem uritem) {
        mAlbum.setCover(uritem);
    }

    @Override
    @SneakyThrows
    public CategoryItem setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY property, String value) {
        if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL) {
            setUrl(value);
            return this;
        } else {
            return mAlbum.setProperty(property, value);
        }
    }

    @Override
    @SneakyThrows
    public long setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY property, long value) {
        if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SAVE) {
            // 1 saves the album by URL and 0 removes it, any other value does nothing; an empty
            // URL returns 0 without touching the library, and the SAVE path always returns 0.
            if (value == 1) {
                String trackUrl = getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);
                if (TextUtils.isEmpty(trackUrl)) {
                    return 0;
                }

                SpotifyLibraryDB.getInstance().saveAlbum(trackUrl);
            } else if (value == 0) {
                String trackUrl = getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);
                if (TextUtils.isEmpty(trackUrl)) {
                    return 0;
                }

                SpotifyLibraryDB.getInstance().removeAlbum(trackUrl);
            }
        } else {
            return mAlbum.setPropertyLong(property, value);
        }

        return 0;
    }

    public void setUrl(String url) {
        // Parsing before the overwrite keeps the other two stored fields; without it saveMetadata
        // would write empty and -6 values over them in META.
        parseMetadata();
        mUrl = url;
        saveMetadata();
    }

    public void setYear(int year) {
        parseMetadata();
        mYear = year;
        saveMetadata();
    }

    public int getTotalTracks() {
        parseMetadata();
        return mTotalTracks;
    }

    public void setTotalTracks(int totalTracks) {
        parseMetadata();
        mTotalTracks = totalTracks;
        saveMetadata();
    }
}
