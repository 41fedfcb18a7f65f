/*
 * Wraps a media-database album item so it acts as a saved-library album. Most calls go straight to
 * the wrapped item. URL, track count and year are packed into that item's single meta property as
 * "url|totalTracks|year" and cached in fields. Getters read the string lazily on first use, and
 * setters load it, change one field, then write all three back. Track lists, single tracks and
 * save/remove go through the SpotifyLibraryDB singleton, artist children come back wrapped as
 * LibraryArtist, and the parent is only known after setParent.
 */
package com.telvitor.plugin.spotify.impl.library;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.spotify.api.model.SpotifyLibraryDB;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class LibraryAlbum extends CategoryItem {

    public static final int URI_LENGTH = 36;
    private static final String META_SEPARATOR = "|";
    private String mUrl = "";
    /**
     * -6 marks a number not yet read. isMetaLoaded treats the meta as loaded once any field
     * differs from its starting value, so a stored "|-6|-6" (empty URL, both numbers -6) is parsed
     * again on every call.
     */
    private int mTotalTracks = -6;
    private int mYear = -6;
    private CategoryItem mAlbum;
    private CategoryItem mParent;

    public LibraryAlbum(@NonNull CategoryItem album) {
        super(album.getID());
        mAlbum = album;
    }

    private boolean isMetaLoaded() {
        return !TextUtils.isEmpty(mUrl) || mTotalTracks != -6 || mYear != -6;
    }

    /**
     * Splits on a literal "|", which Pattern.quote keeps from being read as regex alternation. For
     * "abc|12|2004" this gives URL abc, 12 tracks and year 2004. A part that is not a number
     * leaves its field at -6, and a missing part leaves its field unchanged.
     */
    private void loadMeta() {
        if (isMetaLoaded()) {
            return;
        }
        String meta = mAlbum.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_META);
        String[] parts = meta.split(Pattern.quote(META_SEPARATOR));
        if (parts.length > 0) {
            mUrl = parts[0];
        }
        if (parts.length > 1) {
            try {
                mTotalTracks = Integer.parseInt(parts[1]);
            } catch (NumberFormatException ignored) {
            }
        }
        if (parts.length > 2) {
            try {
                mYear = Integer.parseInt(parts[2]);
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Writes all three fields at once, so each setter calls loadMeta first. Otherwise the
     * untouched fields would be saved with their empty or -6 starting values, replacing what was
     * stored. Unset numbers are written out as -6.
     */
    private void saveMeta() throws MediaDBException {
        String mata = mUrl + META_SEPARATOR + mTotalTracks + META_SEPARATOR + mYear;
        mAlbum.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_META, mata);
    }

    @Override
    @NonNull
    public Category[] getCategories() throws MediaDBException {
        return mAlbum.getCategories();
    }

    @Override
    @NonNull
    public CategoryItem getCategoryItem(@NonNull IMediaDB.CATEGORY_TYPE categoryType, int itemId) throws MediaDBException {
        // Artists reached from an album are wrapped as LibraryArtist, which in turn wraps its
        // albums as LibraryAlbum, so browsing stays inside the library wrappers.
        if (categoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS) {
            return new LibraryArtist(mAlbum.getCategoryItem(categoryType, itemId));
        }
        return mAlbum.getCategoryItem(categoryType, itemId);
    }

    @Nullable
    @Override
    public CoverCategoryItem getCover() throws MediaDBException {
        return mAlbum.getCover();
    }

    @Override
    @NonNull
    public String[] getExtendedTitle() throws MediaDBException {
        return mAlbum.getExtendedTitle();
    }

    @Override
    @NonNull
    public CategoryItem getParent() throws MediaDBException {
        // The parent is not taken from the wrapped item, so this throws NO_PARENT until setParent
        // has been called.
        if (mParent == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_PARENT);
        }
        return mParent;
    }

    @NonNull
    @Override
    public String getProperty(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        switch (property) {
        // The URL comes from the first meta field, not from the wrapped item's own URL property.
        case CATEGORY_ITEM_PROPERTY_URL:
            return getUrl();
        default:
            return mAlbum.getProperty(property);
        }
    }

    @Override
    public long getPropertyLong(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        switch (property) {
        // Always reports 1, whatever the wrapped item holds.
        case CATEGORY_ITEM_PROPERTY_SAVE:
            return 1;
        default:
            return mAlbum.getPropertyLong(property);
        }
    }

    @Override
    @NonNull
    public List<IMediaDB.CATEGORY_ITEM_CAPABILITY> getSupportedCapabilities() throws MediaDBException {
        List<IMediaDB.CATEGORY_ITEM_CAPABILITY> capabilities = new ArrayList<>();
        capabilities.add(IMediaDB.CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_SAVE);
        capabilities.add(IMediaDB.CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_ADD_TO_PLAYLIST);
        return capabilities;
    }

    @NonNull
    @Override
    public String getTitle() {
        return mAlbum.getTitle();
    }

    public int getTotalTracks() {
        loadMeta();
        return mTotalTracks;
    }

    @NonNull
    @Override
    public TrackCategoryItem getTrack(int trackOrder) throws MediaDBException {
        // Looks the track up by id in the library database; the album itself plays no part in the
        // lookup.
        return SpotifyLibraryDB.getInstance().getTrackById(trackOrder);
    }

    @NonNull
    @Override
    public int[] getTracks(@Nullable IMediaDB.CATEGORY_SORT_TYPE sort, @NonNull IMediaDB.CATEGORY_RETRIEVE_TYPE retriveType, @Nullable IMediaDB.SearchFilter filter, @NonNull IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        // Sort, retrieve type and priority are passed on; the search filter is not used.
        return SpotifyLibraryDB.getInstance().getAlbumTracks(getID(), sort, retriveType, priority);
    }

    @NonNull
    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS;
    }

    public String getUrl() {
        loadMeta();
        return mUrl;
    }

    public int getYear() {
        loadMeta();
        return mYear;
    }

    @Override
    public boolean itemEquals(@Nullable CategoryItem categoryItem) {
        // When this album has a URL, equality is decided by URL alone, so items with different ids
        // but the same URL match. An empty URL falls back to the base comparison, and any
        // exception while reading either URL gives false.
        if (categoryItem == null) {
            return false;
        }
        String album;
        String album2;
        try {
            album = getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);
            album2 = categoryItem.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (!album.isEmpty()) {
            return album.equals(album2);
        }
        return super.itemEquals(categoryItem);
    }

    @Override
    public void setCover(@Nullable CoverCategoryItem coverCategoryItem) throws MediaDBException {
        mAlbum.setCover(coverCategoryItem);
    }

    public void setParent(CategoryItem parent) {
        mParent = parent;
    }

    @NonNull
    @Override
    public CategoryItem setProperty(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY property, @Nullable String property_value) throws MediaDBException {
        switch (property) {
        // URL writes go into the meta string, so getProperty reads them back from the same place.
        case CATEGORY_ITEM_PROPERTY_URL:
            setUrl(property_value);
            return this;
        default:
            return mAlbum.setProperty(property, property_value);
        }
    }

    @Override
    public long setPropertyLong(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY property, long property_value) throws MediaDBException {
        switch (property) {
        case CATEGORY_ITEM_PROPERTY_SAVE:
            // A value of 1 saves the album to the library and 0 removes it; any other value does
            // nothing. Without a URL no call is made, and the return is 0 in every case.
            if (property_value == 1) {
                String albumUri = getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);
                if (TextUtils.isEmpty(albumUri)) {
                    return 0;
                }
                SpotifyLibraryDB.getInstance().saveAlbum(albumUri);
            } else if (property_value == 0) {
                String albumUri = getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);
                if (TextUtils.isEmpty(albumUri)) {
                    return 0;
                }
                SpotifyLibraryDB.getInstance().removeAlbum(albumUri);
            }
            return 0;
        default:
            return mAlbum.setPropertyLong(property, property_value);
        }
    }

    public void setTotalTracks(int totalTracks) throws MediaDBException {
        loadMeta();
        mTotalTracks = totalTracks;
        saveMeta();
    }

    public void setUrl(String url) throws MediaDBException {
        loadMeta();
        mUrl = url;
        saveMeta();
    }

    public void setYear(int year) throws MediaDBException {
        loadMeta();
        mYear = year;
        saveMeta();
    }
}
