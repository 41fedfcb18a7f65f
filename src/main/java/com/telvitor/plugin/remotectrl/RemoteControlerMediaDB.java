/*
 * Read-only media database for the remote-control plugin. It exposes five categories (playlists,
 * albums, artists, genres and songs) built around one AllSongsItemRemoteController. Every
 * category, and every item those categories return, reads its tracks from that shared item, whose
 * current Track can be replaced with setTrack. Adding tracks is refused, and no search categories
 * exist.
 */
package com.telvitor.plugin.remotectrl;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.utils.Logger;

import java.util.LinkedHashMap;

class RemoteControlerMediaDB implements IMediaDB {

    /**
     * Keyed by type. Insertion order is kept, so getCategories returns playlists, albums, artists,
     * genres and songs in that order.
     */
    @NonNull
    private final LinkedHashMap<CATEGORY_TYPE, Category> mCategories;

    RemoteControlerMediaDB() {
        // A single instance shared by all five categories, so replacing its track changes what
        // each of them shows.
        final AllSongsItemRemoteController allSongsItem = new AllSongsItemRemoteController(0);

        mCategories = new LinkedHashMap<>();
        mCategories.put(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, new CategoryRemoteController(allSongsItem, CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS));
        mCategories.put(CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, new CategoryRemoteController(allSongsItem, CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS));
        mCategories.put(CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS, new CategoryRemoteController(allSongsItem, CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS));
        mCategories.put(CATEGORY_TYPE.CATEGORY_TYPE_GENRES, new CategoryRemoteController(allSongsItem, CATEGORY_TYPE.CATEGORY_TYPE_GENRES));
        mCategories.put(CATEGORY_TYPE.CATEGORY_TYPE_SONGS, new CategoryRemoteController(allSongsItem, CATEGORY_TYPE.CATEGORY_TYPE_SONGS));
    }

    @Override
    @NonNull
    public TrackCategoryItem addTrack(@NonNull String title, @NonNull String albumArtistName, @NonNull String albumName, @NonNull String genreName, @NonNull String path, @NonNull String filename, int duration, int numberInAlbum, int numberOfAlbum, int modifyDate) throws MediaDBException {
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @NonNull
    @Override
    public Category[] getCategories() {
        return mCategories.values().toArray(new Category[mCategories.size()]);
    }

    @NonNull
    @Override
    public Category getCategory(@NonNull CATEGORY_TYPE type) throws MediaDBException {
        // Only the five registered types are served; any other type throws not-supported instead
        // of returning null from the map.
        switch (type) {
            case CATEGORY_TYPE_PLAYLISTS:
            case CATEGORY_TYPE_ALBUMS:
            case CATEGORY_TYPE_ARTISTS:
            case CATEGORY_TYPE_SONGS:
            case CATEGORY_TYPE_GENRES:
                return mCategories.get(type);
            default:
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }
    }

    @NonNull
    @Override
    public Category[] getSearchCategories() {
        // Searching offers no categories.
        return new Category[0];
    }

    /**
     * Holds the artist, album, genre and duration of one track, plus a cover created with the same
     * id as the track.
     */
    static final class Track extends TrackCategoryItem {

        @NonNull
        private final String mArtistName;

        @NonNull
        private final String mAlbumName;

        @NonNull
        private final String mGenres;

        @NonNull
        private final CoverCategoryItem mCover;

        private final long mDuration;

        public Track(int id, @Nullable String title, @Nullable String artistName, @Nullable String albumName, @Nullable String genreName, long duration) {
            super(id);
            // Null arguments become "No title" or an empty string, so getProperty returns non-null
            // for all four text properties.
            this.title = title == null ? "No title" : title;
            mArtistName = artistName == null ? "" : artistName;
            mAlbumName = albumName == null ? "" : albumName;
            mGenres = genreName == null ? "" : genreName;
            mDuration = duration;

            mCover = new Cover(id);
        }

        /**
         * Returns the cover built in the constructor, so each track keeps a single cover object.
         */
        @Nullable
        @Override
        public CoverCategoryItem getCover() throws MediaDBException {
            return mCover;
        }

        @NonNull
        @Override
        public String getProperty(@NonNull CATEGORY_ITEM_PROPERTY typeProp) {
            String value;

            switch (typeProp) {
                case CATEGORY_ITEM_PROPERTY_TITLE:
                    value = title;
                    break;
                case CATEGORY_ITEM_PROPERTY_ARTIST:
                    value = mArtistName;
                    break;
                case CATEGORY_ITEM_PROPERTY_ALBUM:
                    value = mAlbumName;
                    break;
                case CATEGORY_ITEM_PROPERTY_GENRE:
                    value = mGenres;
                    break;
                default:
                    value = super.getProperty(typeProp);
                    break;
            }
            return value;
        }

        @Override
        public long getPropertyLong(@NonNull CATEGORY_ITEM_PROPERTY typeProp) {
            long value;

            // Only duration is answered here; any other long property goes to the superclass.
            switch (typeProp) {
                case CATEGORY_ITEM_PROPERTY_DURATION:
                    value = mDuration;
                    break;
                default:
                    value = super.getPropertyLong(typeProp);
                    break;
            }

            return value;
        }

        /**
         * Compares the type and the title, artist, album and genre strings. Id and duration are
         * ignored, so two tracks with the same text but different lengths count as equal.
         */
        public boolean itemEquals(@Nullable com.telvitor.db.TrackCategoryItem item) {
            return  (item != null) &&
                    (item.getType() == getType()) &&
                    (item.getTitle().equals(getTitle())) &&
                    (item.getArtistName().equals(getArtistName())) &&
                    (item.getAlbumName().equals(getAlbumName())) &&
                    (item.getGenreName().equals(getGenreName()));
        }
    }

    private static final class Cover extends CoverCategoryItem {

        protected Cover(int id) {
            super(id);
        }
    }

    static final class AllSongsItemRemoteController extends CategoryItem {

        /**
         * Placeholder until setTrack is called: fixed texts and a duration of 1.
         */
        @NonNull
        private TrackCategoryItem mTrack = new Track(0, "No title", "No artist", "No album", "No genres", 1);

        private AllSongsItemRemoteController(int id) {
            super(id);
            // Titled as the songs category, because this is the item the songs category returns.
            title = Category.getTitle(CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
        }

        @NonNull
        @Override
        public TrackCategoryItem getTrack(int index) throws MediaDBException {
            return mTrack;
        }

        @NonNull
        @Override
        public int[] getTracks(@Nullable CATEGORY_SORT_TYPE sortType, @NonNull CATEGORY_RETRIEVE_TYPE type, @Nullable SearchFilter searchFilter, @NonNull OPERATION_PRIORITY priority) throws MediaDBException {
            // Returns two indices, 0 and 1, and getTrack resolves both to the same current track.
            return new int[]{0, 1};
        }

        @NonNull
        @Override
        public CATEGORY_TYPE getType() {
            return CATEGORY_TYPE.CATEGORY_TYPE_SONGS;
        }

        /**
         * Replaces the track seen through every category. Items built after this call take their
         * titles from the new track.
         */
        public void setTrack(@NonNull TrackCategoryItem trackCategoryItem) {
            mTrack = trackCategoryItem;
        }
    }

    private static final class CategoryRemoteController extends Category {

        @NonNull
        private final AllSongsItemRemoteController mAllSongsItem;

        private CategoryRemoteController(@NonNull AllSongsItemRemoteController allSongsItem, @NonNull CATEGORY_TYPE type) {
            super(type);
            mAllSongsItem = allSongsItem;
        }

        @NonNull
        @Override
        public CategoryItem getItem(int id) throws MediaDBException {
            // The id is ignored because each category has exactly one item. Songs returns the
            // shared item itself. Every other type builds a fresh CategoryItemRemoteCtrl with id 0
            // on each call, so its title reflects whichever track is current at that moment.
            final CATEGORY_TYPE type = getType();

            final CategoryItem item;
            switch (type) {
                case CATEGORY_TYPE_PLAYLISTS:
                    item = new CategoryItemRemoteCtrl(mAllSongsItem, type, CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PLAYLIST, 0);
                    break;
                case CATEGORY_TYPE_ALBUMS:
                    item = new CategoryItemRemoteCtrl(mAllSongsItem, type, CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_ALBUM, 0);
                    break;
                case CATEGORY_TYPE_ARTISTS:
                    item = new CategoryItemRemoteCtrl(mAllSongsItem, type, CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_ARTIST, 0);
                    break;
                case CATEGORY_TYPE_SONGS:
                    item = mAllSongsItem;
                    break;
                case CATEGORY_TYPE_GENRES:
                    item = new CategoryItemRemoteCtrl(mAllSongsItem, type, CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_GENRE, 0);
                    break;
                default:
                    throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_CATEGORY_NOT_FOUND);
            }

            return item;
        }

        @NonNull
        @Override
        public int[] getItems(@NonNull OPERATION_PRIORITY priority) throws MediaDBException {
            // A single item, id 0, matching the one item getItem returns.
            return new int[]{0};
        }
    }

    private static final class CategoryItemRemoteCtrl extends CategoryItem {

        /**
         * Source of both the title and the tracks; this item holds no tracks of its own.
         */
        @NonNull
        private final AllSongsItemRemoteController mAllSongsItem;

        /**
         * The category this item belongs to, returned by getType instead of the item type passed
         * to the superclass.
         */
        @NonNull
        private final CATEGORY_TYPE mCategoryType;

        private CategoryItemRemoteCtrl(@NonNull AllSongsItemRemoteController allSongsItem, @NonNull CATEGORY_TYPE type, @NonNull CATEGORY_ITEM_TYPE categoryItemType, int id) {
            super(categoryItemType, id);
            mAllSongsItem = allSongsItem;
            mCategoryType = type;
            try {
                // The title is fixed at construction: "On The Go" for playlists, otherwise the
                // album, artist or genre of the shared track at index id. No case here sets a
                // title for other types.
                switch (type) {
                    case CATEGORY_TYPE_PLAYLISTS:
                        title = "On The Go";
                        break;
                    case CATEGORY_TYPE_ALBUMS:
                        title = mAllSongsItem.getTrack(id).getAlbumName();
                        break;
                    case CATEGORY_TYPE_ARTISTS:
                        title = mAllSongsItem.getTrack(id).getArtistName();
                        break;
                    case CATEGORY_TYPE_GENRES:
                        title = mAllSongsItem.getTrack(id).getGenreName();
                        break;
                }
            } catch (MediaDBException e) {
                Logger.e(e.getMessage());
            }
        }

        @NonNull
        @Override
        public TrackCategoryItem getTrack(int index) throws MediaDBException {
            // Passes the index through to the shared item, which ignores it.
            return mAllSongsItem.getTrack(index);
        }

        @NonNull
        @Override
        public int[] getTracks(@Nullable CATEGORY_SORT_TYPE sortType, @NonNull CATEGORY_RETRIEVE_TYPE type, @Nullable SearchFilter searchFilter, @NonNull OPERATION_PRIORITY priority) throws MediaDBException {
            // The same two indices as the shared item, both resolving to its current track.
            return new int[]{0, 1};
        }

        @NonNull
        @Override
        public CATEGORY_TYPE getType() {
            return mCategoryType;
        }
    }
}
