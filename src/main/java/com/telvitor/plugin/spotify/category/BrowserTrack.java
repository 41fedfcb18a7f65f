/*
 * Holds one browsed track's metadata in fields filled through setProperty and setPropertyLong, and
 * answers property queries from them with fixed audio defaults. Album, artist and parent station
 * are kept only as ids and resolved on demand through SpotifyBrowser, while favorite state is read
 * from and written to SpotifyLibraryDB instead of being stored here. Two tracks count as equal by
 * URL whenever this track's URL is non-empty.
 */
package com.telvitor.plugin.spotify.category;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.spotify.api.SpotifyBrowser;
import com.telvitor.plugin.spotify.api.SpotifyLibraryDB;

import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

public final class BrowserTrack extends BaseTrack {
    private static final long serialVersionUID = 1L;

    private int mAlbumId;
    private int mArtistId;
    private String mArtist;
    private long mNumber;
    private long mDuration;

    /**
     * -1 means no parent: getParent throws NO_PARENT and getCategoryItem with FOLDERS falls
     * through to super.
     */
    private int mParentId = -1;
    private long mBitRate = 320000; // 320 kbps
    private long mSize = 0;
    private long mChannels = 2; // Stereo
    private long mSampleRate = 44100;
    private String mAlbum;
    private String mUrl = "";

    public BrowserTrack(int itemID, String url, String name) {
        super(itemID);
        // Goes through setProperty so the URL lands in mUrl.
        setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL, url);
        this.title = name;
    }

    public void setParent(CategoryItem parent) {
        mParentId = parent.getID();
    }

    @Override
    @SneakyThrows
    public CategoryItem getCategoryItem(IMediaDB.CATEGORY_TYPE categoryType, int itemID) {
        // For albums and artists the itemID argument is ignored; the ids stored by setPropertyLong
        // are used.
        if (categoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS) {
            return SpotifyBrowser.getInstance().getAlbum(mAlbumId);
        } else if (categoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS) {
            return SpotifyBrowser.getInstance().getArtist(mArtistId);
        } else if (categoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS && mParentId != -1) {
            return getParent();
        } else {
            return super.getCategoryItem(categoryType, itemID);
        }
    }

    @Override
    @SneakyThrows
    public CoverCategoryItem getCover() {
        // The ALBUMS branch resolves the stored album id, so the 0 passed here has no effect.
        return getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0).getCover();
    }

    @Override
    public CategoryItem getParent() {
        try {
            if (mParentId == -1) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_PARENT);
            }

            return SpotifyBrowser.getInstance().getStation(mParentId);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public List<IMediaDB.CATEGORY_ITEM_PROPERTY> getSupportedProperties() {
        // Only the favorite property is listed, although getProperty and getPropertyLong answer
        // several more.
        return Collections.singletonList(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE);
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_ARTIST:
                return mArtist;
            case CATEGORY_ITEM_PROPERTY_ALBUM:
                return mAlbum;
            case CATEGORY_ITEM_PROPERTY_URL:
                return mUrl;
            // The full path is the same string as the URL, and the extension is "ogg" for every
            // track.
            case CATEGORY_ITEM_PROPERTY_FULL_PATH:
                return mUrl;
            case CATEGORY_ITEM_PROPERTY_EXTENSION:
                return "ogg";

            default:
                // Unhandled properties give an empty string, not null.
                return "";
        }
    }

    @Override
    public long getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_NUMBER:
                return mNumber;
            case CATEGORY_ITEM_PROPERTY_DURATION:
                return mDuration;
            case CATEGORY_ITEM_PROPERTY_BIT_RATE:
                return mBitRate;
            case CATEGORY_ITEM_PROPERTY_SIZE:
                return mSize;
            case CATEGORY_ITEM_PROPERTY_CHANNELS:
                return mChannels;
            case CATEGORY_ITEM_PROPERTY_SAMPLE_RATE:
                return mSampleRate;
            case CATEGORY_ITEM_PROPERTY_FAVORITE:
                // Reports 1 for a favorite and 0 otherwise; if the lookup throws, the trace is
                // printed and the value from super is used.
                try {
                    return SpotifyLibraryDB.getInstance().isTrackFavorite(this) ? 1L : 0L;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return super.getPropertyLong(property);
            default:
                return super.getPropertyLong(property);
        }
    }

    @Override
    public boolean itemEquals(CategoryItem categoryItem) {
        if (categoryItem == null) return false;

        // Compare by URL
        final String thisHash;
        final String thatHash;
        try {
            thisHash = getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);
            thatHash = categoryItem.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);
        } catch (Exception error) {
            error.printStackTrace();

            return false;
        }

        // A non-empty URL decides on its own: tracks with URL "a" and "a" are equal even with
        // different ids, and differing URLs are unequal; only an empty URL defers to super.
        if (!thisHash.isEmpty()) {
            return thisHash.equals(thatHash);
        }

        return super.itemEquals(categoryItem);
    }

    @Override
    public CategoryItem setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY property, String value) {
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_ARTIST:
                mArtist = value;
                break;
            case CATEGORY_ITEM_PROPERTY_ALBUM:
                mAlbum = value;
                break;
            case CATEGORY_ITEM_PROPERTY_URL:
                mUrl = value;
                break;
        }

        // Properties other than artist, album and URL are ignored; returning this allows chained
        // calls.
        return this;
    }

    @Override
    public long setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY property, long value) {
        // Dispatch on the property's ordinal position
        switch (property.ordinal()) {
            // Cases are keyed by enum position, so reordering or inserting CATEGORY_ITEM_PROPERTY
            // constants changes which field each value lands in; ordinals not listed are ignored.
            case 0:
                // The cast keeps only the low 32 bits of the long.
                mArtistId = (int) value;
                break;
            case 2:
                mAlbumId = (int) value;
                break;
            case 11:
                mNumber = value;
                break;
            case 8:
                mDuration = value;
                break;
            case 4:
                mBitRate = value;
                break;
            case 9:
                mSize = value;
                break;
            case 3:
                // If this check throws, the library is never touched; otherwise a value of 1 marks
                // the track favorite, any other value clears it, and library errors are printed,
                // not rethrown.
                throwExceptionIfMainThread();

                try {
                    SpotifyLibraryDB.getInstance().setTrackFavorite(this, value == 1L, null);
                } catch (MediaDBException e) {
                    e.printStackTrace();
                }
                break;
        }

        // Returns 0 for every property.
        return 0L;
    }

    // Rethrows checked exceptions from methods whose signatures do not declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
