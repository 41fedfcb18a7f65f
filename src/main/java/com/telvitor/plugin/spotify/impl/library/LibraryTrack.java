/*
 * Wraps a library TrackCategoryItem so that most property, title and cover calls pass straight to
 * it, while a few properties are answered here instead. Extension is fixed, URL and full path both
 * resolve to the wrapped item's filename, size lives only in this wrapper, and cache progress is
 * worked out from the offline flag or MediaCacheManager. Favorite changes go either directly into
 * the wrapped item or through SpotifyLibraryDB. The parent is not derived from the track and must
 * be injected with setParent before getParent can succeed.
 */
package com.telvitor.plugin.spotify.impl.library;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.spotify.api.model.SpotifyLibraryDB;
import com.telvitor.plugin.spotify.impl.BaseTrack;
import com.telvitor.plugin.spotify.impl.MediaCacheManager;

import java.util.Collections;
import java.util.List;

public class LibraryTrack extends BaseTrack {

    /**
     * The wrapped item. Every property this class does not intercept is forwarded to it.
     */
    @NonNull
    private final TrackCategoryItem mTrack;
    /**
     * Stays null until setParent is called. While null, getParent throws NO_PARENT.
     */
    private CategoryItem mParent;
    /**
     * Kept only in this wrapper. SIZE reads and writes never reach mTrack, and the value starts at
     * 0.
     */
    private long mSize;

    public LibraryTrack(@NonNull TrackCategoryItem track) {
        // Reuses the wrapped track's ID, so the wrapper and the item it wraps share one identity
        // in BaseTrack.
        super(track.getID());

        mTrack = track;
    }

    @SuppressWarnings("MethodDoesntCallSuperMethod")
    @Override
    @NonNull
    public CategoryItem getCategoryItem(@NonNull IMediaDB.CATEGORY_TYPE type, int id) throws MediaDBException {
        return mTrack.getCategoryItem(type, id);
    }

    @NonNull
    @Override
    public String getProperty(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        // The extension is always reported as "ogg", whatever the wrapped item stores.
        if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_EXTENSION) {
            return "ogg";
        }
        // URL and FULL_PATH both map to the wrapped FILENAME, so a track's location string is its
        // filename. itemEquals and cache progress both rely on this.
        if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL) {
            return mTrack.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FILENAME);
        }
        if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FULL_PATH) {
            return mTrack.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FILENAME);
        }
        return mTrack.getProperty(property);
    }

    @NonNull
    @Override
    public CategoryItem setProperty(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY property, @Nullable String value) throws MediaDBException {
        return mTrack.setProperty(property, value);
    }

    @Override
    @NonNull
    public String getTitle() {
        return mTrack.getTitle();
    }

    @Override
    @Nullable
    public CoverCategoryItem getCover() throws MediaDBException {
        return mTrack.getCover();
    }

    @Override
    public void setCover(@Nullable CoverCategoryItem coverCategoryItem) throws MediaDBException {
        mTrack.setCover(coverCategoryItem);
    }

    @Override
    @NonNull
    public String[] getExtendedTitle() {
        // Reads go through this class's getProperty, so the overrides above apply. The array holds
        // artist first, then album.
        final String artist = getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST);
        final String album = getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM);
        return new String[]{artist, album};
    }

    @Override
    public boolean itemEquals(@Nullable CategoryItem other) {
        if (other == null) {
            return false;
        }

        String url;
        String otherUrl;
        // The other item's getProperty may throw. Any exception here makes the items count as
        // unequal.
        try {
            url = getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);
            otherUrl = other.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // A non-empty URL decides equality by string, so two wrappers whose filename is "x" are
        // equal even with different IDs. An empty URL falls back to BaseTrack's comparison.
        return !url.isEmpty() ? url.equals(otherUrl) : super.itemEquals(other);
    }

    @Override
    @NonNull
    public CategoryItem getParent() throws MediaDBException {
        if (mParent == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_PARENT);
        }

        return mParent;
    }

    public void setParent(CategoryItem parent) {
        mParent = parent;
    }

    @Override
    public long getPropertyLong(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SIZE) {
            return mSize;
        } else if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CACHE_PROGRESS) {
            // OFFLINE is not intercepted, so this recursive call reaches mTrack. Progress is
            // binary: 100 if the offline flag is exactly 1 or the cache manager reports the file
            // under the ID derived from getURL() as downloaded, otherwise 0.
            boolean isTrackOffline = getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) == 1;
            return isTrackOffline || MediaCacheManager.getInstance().isFileDownloaded(MediaCacheManager.getIdFromUrl(getURL())) ? 100 : 0;
        }
        return mTrack.getPropertyLong(property);
    }

    @Override
    public long setPropertyLong(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY property, long value) throws MediaDBException {
        // The main-thread check runs before the remote favorite path. Only a value of exactly 1
        // means favorite, so 2 unfavorites. The method returns 0 rather than a stored value.
        if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE) {
            throwExceptionIfMainThread();
            setFavorite(value == 1, false);
            return 0;
        }

        if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SIZE) {
            mSize = value;
            return 0;
        }

        return mTrack.setPropertyLong(property, value);
    }

    /**
     * With isDbOnly, 1 or 0 is written straight into the wrapped item. Otherwise
     * SpotifyLibraryDB.saveRemoveTrack receives this wrapper, and a MediaDBException from it is
     * printed and not rethrown, so callers see no failure.
     */
    public void setFavorite(boolean isFavorite, boolean isDbOnly) throws MediaDBException {
        if (isDbOnly) {
            mTrack.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE, isFavorite ? 1 : 0);
        } else {
            try {
                SpotifyLibraryDB.getInstance().saveRemoveTrack(this, isFavorite, null);
            } catch (MediaDBException e) {
                e.printStackTrace();
            }
        }
    }

    @NonNull
    @Override
    public List<IMediaDB.CATEGORY_ITEM_PROPERTY> getSupportedProperties() throws MediaDBException {
        // FAVORITE is reported as the only supported property, in an immutable single-element
        // list.
        return Collections.singletonList(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE);
    }

    @Override
    @NonNull
    public String toString() {
        return "LibraryTrack{" +
                "mTrack=" + mTrack +
                '}';
    }
}
