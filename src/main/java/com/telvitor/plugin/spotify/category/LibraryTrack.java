/*
 * Wraps a stored library track, forwarding most reads and writes to it. It remaps a few properties
 * and handles favorites, size and cache state itself. URL and full path both resolve to the
 * wrapped track's FILENAME property. That value drives episode detection, equality and the cache
 * lookup. Favorite changes go through SpotifyLibraryDB unless a caller asks for a local-only
 * update.
 */
package com.telvitor.plugin.spotify.category;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.spotify.api.SpotifyLibraryDB;
import com.telvitor.plugin.spotify.playback.MediaCacheManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

public class LibraryTrack extends BaseTrack {
    private final TrackCategoryItem mTrack;
    private CategoryItem mParent;
    /**
     * Kept only in memory by setPropertyLong(SIZE) and never forwarded to the wrapped track; it
     * starts at 0.
     */
    private long mSize;

    public LibraryTrack(TrackCategoryItem track) {
        super(track.getID());
        mTrack = track;
    }

    private boolean isEpisode() {
        // Any URL containing episode is treated as a podcast episode. That changes the item type
        // and empties the capability list.
        String url = getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);
        return url.contains("episode");
    }

    @Override
    @SneakyThrows
    public CategoryItem getCategoryItem(IMediaDB.CATEGORY_TYPE category, int result_index) {
        return mTrack.getCategoryItem(category, result_index);
    }

    @Override
    @SneakyThrows
    public CoverCategoryItem getCover() {
        return mTrack.getCover();
    }

    @Override
    public String[] getExtendedTitle() {
        return new String[]{
                getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST),
                getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM)
        };
    }

    @Override
    public IMediaDB.CATEGORY_ITEM_TYPE getItemType() {
        return isEpisode() ? IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PODCAST : IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_TRACK;
    }

    @Override
    public CategoryItem getParent() throws MediaDBException {
        if (mParent == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_PARENT);
        }
        return mParent;
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY propertyType) {
        if (propertyType == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_EXTENSION) {
            // Every library track reports the fixed extension ogg, whatever its stored value.
            return "ogg";
        } else if (propertyType == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL) {
            // URL and FULL_PATH both read FILENAME from the wrapped track.
            return mTrack.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FILENAME);
        } else if (propertyType == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FULL_PATH) {
            return mTrack.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FILENAME);
        }

        return mTrack.getProperty(propertyType);
    }

    @Override
    public long getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY propertyType) {
        long result = 0;
        if (propertyType == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SIZE) {
            result = mSize;
        } else if (propertyType == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CACHE_PROGRESS) {
            // The result is only ever 100 or 0. It is 100 when the stored OFFLINE flag is 1 or the
            // media cache holds the track ID resolved from the URL. ?: binds looser than ||, so
            // both checks decide together.
            result = (getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) == 1) ||
                    MediaCacheManager.getInstance().isTrackDownloaded(MediaCacheManager.resolveTrackId(getURL())) ? 100 : 0;
        } else {
            result = mTrack.getPropertyLong(propertyType);
        }
        return result;
    }

    @Override
    public List<IMediaDB.CATEGORY_ITEM_CAPABILITY> getSupportedCapabilities() {
        return isEpisode() ? new ArrayList<>() : super.getSupportedCapabilities();
    }

    @Override
    public List<IMediaDB.CATEGORY_ITEM_PROPERTY> getSupportedProperties() {
        // Only favorite is advertised as a supported property.
        return Collections.singletonList(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE);
    }

    @Override
    public String getTitle() {
        return mTrack.getTitle();
    }

    @Override
    public boolean itemEquals(CategoryItem item) {
        if (item == null)
            return false;

        final String url;
        final String anotherUrl;
        try {
            url = getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);
            anotherUrl = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // A track with a non-empty URL matches only another item with the same URL. With an empty
        // URL, identity falls back to the base comparison. Any failure reading either URL counts
        // as unequal.
        return !url.isEmpty() ? url.equals(anotherUrl) : super.itemEquals(item);
    }

    @Override
    public void setCover(CoverCategoryItem cover) {
        mTrack.setCover(cover);
    }

    @Override
    @SneakyThrows
    public CategoryItem setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY p, String data) {
        return mTrack.setProperty(p, data);
    }

    @Override
    @SneakyThrows
    public long setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY p, long value) {
        if (p == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE) {
            // Favorite writes must not run on the main thread. They go to the library DB (local
            // false) and return 0 rather than a stored value.
            CategoryItem.throwExceptionIfMainThread();
            setFavorite(value == 1, false);
            return 0;
        } else if (p == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SIZE) {
            // SIZE is stored only in mSize.
            mSize = value;
            return 0;
        }
        return mTrack.setPropertyLong(p, value);
    }

    @Override
    public String toString() {
        return "LibraryTrack{" +
                "mTrack=" + mTrack +
                '}';
    }

    public void setParent(CategoryItem parent) {
        mParent = parent;
    }

    @SneakyThrows
    public void setFavorite(boolean fav, boolean local) {
        // With local true, only the wrapped track's flag is written. Otherwise the library DB
        // updates it, and any error is printed and dropped.
        if (local) {
            mTrack.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE, fav ? 1 : 0);
        } else {
            try {
                SpotifyLibraryDB.getInstance().setTrackFavorite(this, fav, null);
            } catch (MediaDBException e) {
                e.printStackTrace();
                return;
            }
        }
    }
}
