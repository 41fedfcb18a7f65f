/*
 * Exposes four fixed playlist-type items, chosen by ID, as track sources: 0 is On The Go, 1
 * favorites, 2 recents and 3 records. getTracks supplies each item's ID list from MediaDbUtil.
 * getTrack resolves one of those IDs to a track item and rewrites its album and artist text, so
 * rows show when a station was favorited, last heard or recorded. While the plugin is migrating
 * its legacy database, track lists come back empty. Only On The Go accepts a new track list
 * through setTracks.
 */
package com.telvitor.plugin.tunein.category;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.tunein.Plugin;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class InternalCategoryItem extends CategoryItem {

    /**
     * Category type reported by getType. The one-argument constructor fixes it to PLAYLISTS, which
     * also decides what getExtendedTitle returns.
     */
    private IMediaDB.CATEGORY_TYPE mCategoryType;

    InternalCategoryItem(IMediaDB.CATEGORY_TYPE category, int id) {
        super(IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PLAYLIST, id);
        mCategoryType = category;
    }

    InternalCategoryItem(int id) {
        this(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, id);
    }

    /**
     * Builds the default locale's short-date plus short-time pattern. The cast relies on
     * DateFormat returning a SimpleDateFormat here, and getTrack makes a fresh formatter from this
     * pattern on each call.
     */
    private static String getDateTimePattern() {
        SimpleDateFormat dateFormat =
                (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
        return dateFormat.toLocalizedPattern();
    }

    @Override
    public Category[] getCategories() {
        // Every item lists songs as its only subcategory.
        return new Category[]{new InternalCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS)};
    }

    @Override
    public String[] getExtendedTitle() throws MediaDBException {
        // Items created with a non-playlist type report a fixed extended title instead of asking
        // the base class.
        return getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS ? super.getExtendedTitle() : new String[]{"all"};
    }

    @Override
    public String getTitle() {
        String title;
        // IDs 0 to 3 get a fixed or category-derived title, and any other ID falls back to the
        // stored title.
        switch (getID()) {
            case 0:
                title = "On The Go";
                break;
            case 1:
                title = Category.getTitle(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FAVORITES);
                break;
            case 2:
                title = Category.getTitle(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECENTS);
                break;
            case 3:
                title = Category.getTitle(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECORDS);
                break;
            default:
                title = super.getTitle();
                break;
        }
        return title;
    }

    @Override
    public TrackCategoryItem getTrack(int index) throws MediaDBException {
        TrackCategoryItem track;
        if (getID() == 0) {
            // On The Go can hold IDs that point into the in-memory cache rather than the library.
            // Such an ID must resolve to a cached Track, otherwise it is rejected as invalid.
            if (CacheUtil.isCacheId(index)) {
                Track lastTrack = CacheUtil.getItemById(index, Track.class);
                if (lastTrack == null) {
                    throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
                }
                track = lastTrack;
            } else {
                track = MediaDbUtil.getTrackItem(index);
            }
        } else if (getID() == 1) {
            track = MediaDbUtil.getTrackItem(index);
            final Date date = new Date();
            // The creation date, read as epoch milliseconds, becomes the album line after a
            // localized label.
            date.setTime(track.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE));
            track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM, App.get().getString(R.string.tunein_favorites_added_on) +
                    new SimpleDateFormat(getDateTimePattern()).format(date));
        } else if (getID() == 2) {
            track = MediaDbUtil.getTrackItem(index);
            final Date date = new Date();
            date.setTime(track.getLastTimeListened());
            track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM, App.get().getString(R.string.tunein_recents_last_listened) +
                    new SimpleDateFormat(getDateTimePattern()).format(date));
            // Clearing the artist leaves the date line as the only secondary text.
            track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST, "");
        } else if (getID() == 3) {
            track = MediaDbUtil.getTrackItem(index);
            final Date date = new Date();
            date.setTime(track.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE));
            // Records show the bare creation date, with no label.
            track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM,
                    new SimpleDateFormat(getDateTimePattern()).format(date));
            track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST, "");

        } else {
            // Unknown item IDs are rejected, and the requested track index goes into the exception
            // message.
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID, Integer.toString(index));
        }
        return track;
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE type, IMediaDB.CATEGORY_RETRIEVE_TYPE retrType, IMediaDB.SearchFilter filter, IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        try {
            // A migration in progress yields no tracks. If the plugin is not initialized, the
            // exception is ignored and the lookup continues.
            if (Plugin.getInstance().isMigrating()) {
                return new int[0];
            }
        } catch (IPlugin.NotInitializedException e) {
        }
        if (getID() == 0) {
            return MediaDbUtil.getAllTrackIds();
        }
        if (getID() == 1) {
            return MediaDbUtil.getFavoriteTrackIds();
        }
        if (getID() == 2) {
            return MediaDbUtil.getRecentTrackIds();
        }
        if (getID() == 3) {
            return MediaDbUtil.getOfflineTrackIds();
        }
        return super.getTracks(type, retrType, filter, priority);
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return mCategoryType;
    }

    @Override
    public void setTracks(int[] tracks) {
        // Only On The Go stores a changed list; calls on the other items have no effect.
        if (getID() == 0) {
            MediaDbUtil.syncTrackIds(tracks);
        }
    }
}
