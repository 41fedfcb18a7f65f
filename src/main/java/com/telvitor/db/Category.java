/*
 * Defines the common base for media categories and the static tables that turn a CATEGORY_TYPE
 * into user-facing resources. The static helpers map a type to a plural description, display
 * layout, icon, placeholder icon or title, each falling back to a generic value for types it
 * doesn't list. The instance methods getIconRes, getDisplayType and getTitle just pass getType()
 * to them. Subclasses must supply getItem and getItems, and override addItem, getAlphabetIndex,
 * getMoreItems, removeItem or search where they support them, since the defaults throw
 * MEDIADB_EXCEPTION_NOT_SUPPORTED.
 */
package com.telvitor.db;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.db.IMediaDB.CATEGORY_ITEM_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.IMediaDB.OPERATION_PRIORITY;
import com.telvitor.db.IMediaDB.PROPERTY_COMPARE_OPERATOR;

import java.io.Serializable;


public abstract class Category implements Serializable {
    /**
     * Read only through getType; protected and non-final, so a subclass can change it after
     * construction.
     */
    protected CATEGORY_TYPE mType;

    public Category(CATEGORY_TYPE type) {
        mType = type;
    }

    /**
     * Remote albums, artists and playlists share the local plural resources, and any other type
     * uses N_items. count is passed twice, once to select the plural form and once as the format
     * argument, so counts 1 and 5 may use different forms of the same resource.
     */
    public static String getDescription(CATEGORY_TYPE type, int count) {
        int pluralsResId;
        switch (type) {
            case CATEGORY_TYPE_ALBUMS:
            case CATEGORY_TYPE_REMOTE_ALBUMS:
                pluralsResId = R.plurals.Nalbums;
                break;
            case CATEGORY_TYPE_SONGS:
                pluralsResId = R.plurals.Nsongs;
                break;
            case CATEGORY_TYPE_ARTISTS:
            case CATEGORY_TYPE_REMOTE_ARTISTS:
                pluralsResId = R.plurals.Nartists;
                break;
            case CATEGORY_TYPE_PLAYLISTS:
            case CATEGORY_TYPE_REMOTE_PLAYLISTS:
                pluralsResId = R.plurals.Nplaylists;
                break;
            default:
                pluralsResId = R.plurals.N_items;
        }
        return App.get().getResources().getQuantityString(pluralsResId, count, count);
    }

    /**
     * Album-like types show as a grid, artists as an artist list, search as its own layout and
     * every other type as a plain list.
     */
    public static DISPLAY_TYPE getDisplayType(CATEGORY_TYPE categoryType) {
        switch (categoryType) {
            case CATEGORY_TYPE_ARTISTS:
            case CATEGORY_TYPE_REMOTE_ARTISTS:
                return DISPLAY_TYPE.DISPLAY_TYPE_LIST_ARTIST;
            case CATEGORY_TYPE_ALBUMS:
            case CATEGORY_TYPE_NEW_RELEASES:
            case CATEGORY_TYPE_GENRES_AND_MOODS:
            case CATEGORY_TYPE_REMOTE_ALBUMS:
                return DISPLAY_TYPE.DISPLAY_TYPE_GRID;
            case CATEGORY_TYPE_SEARCH:
                return DISPLAY_TYPE.DISPLAY_TYPE_SEARCH;

            default:
                return DISPLAY_TYPE.DISPLAY_TYPE_LIST;
        }
    }

    /**
     * Starts from the folder drawable and replaces it only for listed types, so unlisted ones such
     * as CATEGORY_TYPE_FOLDERS or CATEGORY_TYPE_REMOTE_ALBUMS keep the folder icon. getIconRes
     * lists the same types in the same groups with gray instead of dark-gray drawables, so the two
     * switches must change together to keep the icon sets matching.
     */
    public static int getPlaceholderIconRes(CATEGORY_TYPE categoryType) {
        int iconRes = R.drawable.ic_folder_dark_gray_24dp;
        switch (categoryType) {
            case CATEGORY_TYPE_ALBUMS:
                iconRes = R.drawable.ic_album_dark_gray_24dp;
                break;
            case CATEGORY_TYPE_SONGS:
                iconRes = R.drawable.ic_audiotrack_dark_gray_24dp;
                break;
            case CATEGORY_TYPE_ARTISTS:
                iconRes = R.drawable.ic_person_dark_gray_24dp;
                break;
            case CATEGORY_TYPE_PLAYLISTS:
            case CATEGORY_TYPE_REMOTE_PLAYLISTS:
            case CATEGORY_TYPE_FOLLOWING:
                iconRes = R.drawable.ic_queue_music_dark_gray_24dp;
                break;
            case CATEGORY_TYPE_GENRES:
            case CATEGORY_TYPE_GENRES_STATION:
            case CATEGORY_TYPE_GENRES_AND_MOODS:
                iconRes = R.drawable.ic_genres_dark_gray_24dp;
                break;
            case CATEGORY_TYPE_PODCASTS:
                iconRes = R.drawable.ic_podcasts__dark_gray_24;
                break;
            case CATEGORY_TYPE_STATIONS:
                iconRes = R.drawable.ic_stations_dark_gray_24dp;
                break;
            case CATEGORY_TYPE_FAVORITES:
                iconRes = R.drawable.ic_star_dark_gray_24dp;
                break;
            case CATEGORY_TYPE_RECORDS:
                iconRes = R.drawable.ic_fiber_smart_record_dark_gray_24dp;
                break;
            case CATEGORY_TYPE_CHARTS:
                iconRes = R.drawable.ic_equalizer_dark_gray_24dp;
                break;
            case CATEGORY_TYPE_NEW_RELEASES:
                iconRes = R.drawable.ic_new_releases_dark_gray_24dp;
                break;
            case CATEGORY_TYPE_YOUR_MUSIC:
                iconRes = R.drawable.ic_music_video_dark_gray_24dp;
                break;
            case CATEGORY_TYPE_SEARCH:
                iconRes = R.drawable.ic_search_dark_gray_24dp;
                break;
            case CATEGORY_TYPE_RECENTS:
                iconRes = R.drawable.ic_library_music_dark_gray_24dp;
                break;
        }
        return iconRes;
    }

    /**
     * Same mapping as getPlaceholderIconRes but with the gray drawables; an unlisted type gets the
     * gray folder icon.
     */
    public static int getIconRes(CATEGORY_TYPE categoryType) {
        int iconRes = R.drawable.ic_folder_gray_24dp;
        switch (categoryType) {
            case CATEGORY_TYPE_ALBUMS:
                iconRes = R.drawable.ic_album_gray_24dp;
                break;
            case CATEGORY_TYPE_SONGS:
                iconRes = R.drawable.ic_audiotrack_gray_24dp;
                break;
            case CATEGORY_TYPE_ARTISTS:
                iconRes = R.drawable.ic_person_gray_24dp;
                break;
            case CATEGORY_TYPE_PLAYLISTS:
            case CATEGORY_TYPE_REMOTE_PLAYLISTS:
            case CATEGORY_TYPE_FOLLOWING:
                iconRes = R.drawable.ic_queue_music_gray_24dp;
                break;
            case CATEGORY_TYPE_GENRES:
            case CATEGORY_TYPE_GENRES_STATION:
            case CATEGORY_TYPE_GENRES_AND_MOODS:
                iconRes = R.drawable.ic_genres_gray_24dp;
                break;
            case CATEGORY_TYPE_PODCASTS:
                iconRes = R.drawable.ic_podcasts_gray_24;
                break;
            case CATEGORY_TYPE_STATIONS:
                iconRes = R.drawable.ic_stations_gray_24dp;
                break;
            case CATEGORY_TYPE_FAVORITES:
                iconRes = R.drawable.ic_star_gray_24dp;
                break;
            case CATEGORY_TYPE_RECORDS:
                iconRes = R.drawable.ic_fiber_smart_record_gray_24dp;
                break;
            case CATEGORY_TYPE_CHARTS:
                iconRes = R.drawable.ic_equalizer_gray_24dp;
                break;
            case CATEGORY_TYPE_NEW_RELEASES:
                iconRes = R.drawable.ic_new_releases_gray_24dp;
                break;
            case CATEGORY_TYPE_YOUR_MUSIC:
                iconRes = R.drawable.ic_music_video_gray_24dp;
                break;
            case CATEGORY_TYPE_SEARCH:
                iconRes = R.drawable.ic_search_gray_24dp;
                break;
            case CATEGORY_TYPE_RECENTS:
                iconRes = R.drawable.ic_library_music_gray_24dp;
                break;
        }
        return iconRes;
    }

    /**
     * Resolves the string through the application context; unlisted types, including the remote
     * albums and artists types, return the unknown_value string, and CATEGORY_TYPE_FOLDERS uses
     * settings_title.
     */
    public static String getTitle(CATEGORY_TYPE categoryType) {
        int titleId = R.string.unknown_value;
        switch (categoryType) {
            case CATEGORY_TYPE_ALBUMS:
                titleId = R.string.albums_title;
                break;
            case CATEGORY_TYPE_SONGS:
                titleId = R.string.tracks_title;
                break;
            case CATEGORY_TYPE_ARTISTS:
                titleId = R.string.artists_title;
                break;
            case CATEGORY_TYPE_PLAYLISTS:
            case CATEGORY_TYPE_REMOTE_PLAYLISTS:
                titleId = R.string.playlists_title;
                break;
            case CATEGORY_TYPE_FOLDERS:
                titleId = R.string.settings_title;
                break;
            case CATEGORY_TYPE_GENRES:
            case CATEGORY_TYPE_GENRES_STATION:
                titleId = R.string.genres_title;
                break;
            case CATEGORY_TYPE_GENRES_AND_MOODS:
                titleId = R.string.genresmoods_title;
                break;
            case CATEGORY_TYPE_PODCASTS:
                titleId = R.string.podcasts_title;
                break;
            case CATEGORY_TYPE_STATIONS:
                titleId = R.string.stations_title;
                break;
            case CATEGORY_TYPE_FAVORITES:
                titleId = R.string.favorites_title;
                break;
            case CATEGORY_TYPE_RECORDS:
                titleId = R.string.records_title;
                break;
            case CATEGORY_TYPE_CHARTS:
                titleId = R.string.charts_title;
                break;
            case CATEGORY_TYPE_NEW_RELEASES:
                titleId = R.string.new_releases_title;
                break;
            case CATEGORY_TYPE_YOUR_MUSIC:
                titleId = R.string.your_music_title;
                break;
            case CATEGORY_TYPE_FOLLOWING:
                titleId = R.string.following_title;
                break;
            case CATEGORY_TYPE_SEARCH:
                titleId = R.string.search_title;
                break;
            case CATEGORY_TYPE_MOODS_AND_ACTIVITIES:
                titleId = R.string.moods_and_activities;
                break;
            case CATEGORY_TYPE_RECENTS:
                titleId = R.string.recents_title;
                break;
            case CATEGORY_TYPE_DECADES:
                titleId = R.string.decades;
                break;
        }
        return App.get().getString(titleId);
    }

    /**
     * Only CATEGORY_TYPE_PODCASTS refines the plural by item type: a track gives NEpisodes, a
     * playlist NPodcasts and a podcast NCategories. Every other pair, including podcasts with
     * another item type, keeps N_items.
     */
    public static String getDescription(CATEGORY_TYPE categoryType, CATEGORY_ITEM_TYPE itemType,
                                        int count) {
        int pluralsResId = R.plurals.N_items;
        switch (categoryType) {
            case CATEGORY_TYPE_PODCASTS:
                // The inner switch sits in the last case, so leaving it also leaves the outer
                // switch without a break.
                switch (itemType) {
                    case CATEGORY_ITEM_TYPE_TRACK:
                        pluralsResId = R.plurals.NEpisodes;
                        break;
                    case CATEGORY_ITEM_TYPE_PLAYLIST:
                        pluralsResId = R.plurals.NPodcasts;
                        break;
                    case CATEGORY_ITEM_TYPE_PODCAST:
                        pluralsResId = R.plurals.NCategories;
                        break;
                }
        }
        return App.get().getResources().getQuantityString(pluralsResId, count, count);
    }

    /**
     * Each subclass supplies lookup of one item and the array of item IDs; BaseSearchCategory, for
     * one, matches the argument against each item's getID.
     */
    public abstract CategoryItem getItem(int index) throws MediaDBException;

    public abstract int[] getItems(OPERATION_PRIORITY priority) throws MediaDBException;


    /**
     * Like getAlphabetIndex, getMoreItems, removeItem and search, this throws
     * MEDIADB_EXCEPTION_NOT_SUPPORTED unless a subclass overrides it.
     */
    public CategoryItem addItem(String name, String data) throws MediaDBException {
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    public int[] getAlphabetIndex() throws MediaDBException {
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    /**
     * Uses the gray icon set, not the placeholder set.
     */
    public int getIconRes() {
        return getIconRes(getType());
    }

    public int[] getMoreItems(OPERATION_PRIORITY priority) throws MediaDBException {
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    public DISPLAY_TYPE getDisplayType() {
        return getDisplayType(getType());
    }

    public String getTitle() {
        return getTitle(getType());
    }

    public CATEGORY_TYPE getType() {
        return mType;
    }

    /**
     * Compares type only: two distinct categories of the same type count as equal, and null never
     * does.
     */
    public boolean itemEquals(Category item) {
        return null != item && getType() == item.getType();
    }

    public void removeItem(int index) throws MediaDBException {
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    public int[] search(String text, PROPERTY_COMPARE_OPERATOR property,
                        OPERATION_PRIORITY priority) throws MediaDBException {
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    /**
     * Empty hook; the base class does nothing when a category becomes active.
     */
    public void setActive() {
    }

    /**
     * Fixed English labels, independent of the localized getTitle; GENRES_AND_MOODS shares
     * "Genres" with the other genre types, and any unlisted type gives "UNKNOWN".
     */
    @Override
    public String toString() {
        switch (getType()) {
            case CATEGORY_TYPE_ALBUMS:
                return "Albums";
            case CATEGORY_TYPE_ARTISTS:
                return "Artists";
            case CATEGORY_TYPE_PLAYLISTS:
            case CATEGORY_TYPE_REMOTE_PLAYLISTS:
                return "Playlists";
            case CATEGORY_TYPE_FOLLOWING:
                return "Following";
            case CATEGORY_TYPE_STATIONS:
                return "Stations";
            case CATEGORY_TYPE_SONGS:
                return "Songs";
            case CATEGORY_TYPE_PODCASTS:
                return "Podcasts";
            case CATEGORY_TYPE_RECORDS:
                return "Records";
            case CATEGORY_TYPE_FAVORITES:
                return "Favorites";
            case CATEGORY_TYPE_FOLDERS:
                return "Folders";
            case CATEGORY_TYPE_GENRES:
            case CATEGORY_TYPE_GENRES_STATION:
                return "Genres";
            case CATEGORY_TYPE_GENRES_AND_MOODS:
                return "Genres";
            case CATEGORY_TYPE_CHARTS:
                return "Charts";
            case CATEGORY_TYPE_NEW_RELEASES:
                return "New";
            case CATEGORY_TYPE_YOUR_MUSIC:
                return "My Music";
            case CATEGORY_TYPE_SEARCH:
                return "Search";
            case CATEGORY_TYPE_RECENTS:
                return "Recents";
            case CATEGORY_TYPE_YOUR_MUSIC_SONGS:
                return "Your music songs";
        }
        return "UNKNOWN";
    }

    /**
     * Layouts returned by getDisplayType.
     */
    public enum DISPLAY_TYPE {
        DISPLAY_TYPE_GRID,
        DISPLAY_TYPE_LIST,
        DISPLAY_TYPE_LIST_ARTIST,
        DISPLAY_TYPE_SEARCH
    }
}
