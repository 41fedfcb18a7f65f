/*
 * Serves a media database with five fixed categories (playlists, albums, artists, genres, songs)
 * whose every entry and every track index resolves to the one track held by a single
 * AllSongsItemRemoteController. The constructor builds that item once and hands it to a
 * CategoryRemoteController for each category type. Callers go from getCategories or getCategory to
 * a category, from the category's getItem to an item, then to the track. Replacing the track
 * through setTrack changes what every category returns. Adding tracks and searching are not
 * supported.
 */
package com.telvitor.plugin.a2dpsink2;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.utils.Logger;

import java.util.LinkedHashMap;

/**
 * Implements IMediaDB interface with a fixed set of categories
 * (playlists, albums, artists, genres and songs) that all share
 * a single remote-controlled track.
 */
class RemoteControllerMediaDB implements IMediaDB {

    /**
     * Category that always has exactly one item. Every item it hands out reads from the shared
     * all-songs item passed in at construction.
     */
    private static final class CategoryRemoteController extends Category {

        private final AllSongsItemRemoteController mAllSongsItem;

        @Override
        public CategoryItem getItem(int nIndex) throws MediaDBException {
            // nIndex is ignored, so any index yields the same single item; the branch is chosen
            // only by this category's own type.
            switch (getType()) {
                case CATEGORY_TYPE_PLAYLISTS:
                    // A new item is built on every call, so its title is read from whatever track
                    // is current at that moment.
                    return new CategoryItemRemoteCtrl(mAllSongsItem, getType(),
                            IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PLAYLIST, 0);
                case CATEGORY_TYPE_SONGS:
                    // The songs category returns the shared all-songs instance itself rather than
                    // a wrapper, so its title is the songs category title.
                    return mAllSongsItem;
                case CATEGORY_TYPE_ALBUMS:
                    return new CategoryItemRemoteCtrl(mAllSongsItem, getType(),
                            IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_ALBUM, 0);
                case CATEGORY_TYPE_ARTISTS:
                    return new CategoryItemRemoteCtrl(mAllSongsItem, getType(),
                            IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_ARTIST, 0);
                case CATEGORY_TYPE_GENRES:
                    return new CategoryItemRemoteCtrl(mAllSongsItem, getType(),
                            IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_GENRE, 0);
            }
            // Reached for any category type not listed above.
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_CATEGORY_NOT_FOUND);
        }

        private CategoryRemoteController(AllSongsItemRemoteController allSongsItem, CATEGORY_TYPE type) {
            super(type);
            mAllSongsItem = allSongsItem;
        }

        @Override
        public int[] getItems(OPERATION_PRIORITY priority) throws MediaDBException {
            // The single id 0 matches the one item getItem returns for any index.
            return new int[]{0};
        }

    }

    /**
     * Item under the playlists, albums, artists or genres category. It takes its title from the
     * shared track and delegates track lookups to the all-songs item.
     */
    private static final class CategoryItemRemoteCtrl extends CategoryItem {

        private final AllSongsItemRemoteController mAllSongsItem;
        private final CATEGORY_TYPE mCategoryType;

        private CategoryItemRemoteCtrl(AllSongsItemRemoteController allSongsItem, CATEGORY_TYPE type, CATEGORY_ITEM_TYPE categoryItemType, int id) {
            super(categoryItemType, id);
            mAllSongsItem = allSongsItem;
            mCategoryType = type;
            // The title is fixed here at construction. For example, if setTrack later swaps in a
            // track with another album, an existing album item keeps the old album name and only a
            // later getItem call shows the new one.
            try {
                switch (mCategoryType) {
                    case CATEGORY_TYPE_ALBUMS:
                        title = mAllSongsItem.getTrack(id).getAlbumName();
                        break;
                    case CATEGORY_TYPE_ARTISTS:
                        title = mAllSongsItem.getTrack(id).getArtistName();
                        break;
                    case CATEGORY_TYPE_GENRES:
                        title = mAllSongsItem.getTrack(id).getGenreName();
                        break;
                    case CATEGORY_TYPE_PLAYLISTS:
                        title = "On The Go";
                        break;
                }
            } catch (MediaDBException e) {
                Logger.e(e.getMessage());
            }
        }

        @Override
        public TrackCategoryItem getTrack(int nIndex) throws MediaDBException {
            // Every index resolves through the all-songs item, which returns its one track
            // whatever the index.
            return mAllSongsItem.getTrack(nIndex);
        }

        @Override
        public int[] getTracks(CATEGORY_SORT_TYPE categorySortType, CATEGORY_RETRIEVE_TYPE categoryRetrieveType, SearchFilter searchFilter, OPERATION_PRIORITY operationPriority) throws MediaDBException {
            // Three indexes are reported, but getTrack resolves 0, 1 and 2 to the same track.
            return new int[]{0, 1, 2};
        }

        @Override
        public CATEGORY_TYPE getType() {
            return mCategoryType;
        }

    }

    /**
     * Item that holds the current track and backs every category. It is created once per database,
     * so setTrack affects all five categories.
     */
    static final class AllSongsItemRemoteController extends CategoryItem {

        /**
         * Placeholder track used until setTrack is called: id 0, placeholder strings and a
         * duration of 1.
         */
        private TrackCategoryItem mTrack = new Track(0, "No title", "No artist",
                "No album", "No genres", 1L);

        @Override
        public TrackCategoryItem getTrack(int nIndex) throws MediaDBException {
            // nIndex is ignored; the current track is always returned.
            return mTrack;
        }

        @Override
        public int[] getTracks(CATEGORY_SORT_TYPE categorySortType, CATEGORY_RETRIEVE_TYPE categoryRetrieveType, SearchFilter searchFilter, OPERATION_PRIORITY operationPriority) throws MediaDBException {
            return new int[]{0, 1, 2};
        }

        @Override
        public CATEGORY_TYPE getType() {
            return CATEGORY_TYPE.CATEGORY_TYPE_SONGS;
        }

        private AllSongsItemRemoteController(int id) {
            super(id);
            // Takes the display title of the songs category, so this item shows under that name.
            title = Category.getTitle(CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
        }

        /**
         * Nothing is copied; the reference is stored and seen at once by every category sharing
         * this item.
         */
        public void setTrack(TrackCategoryItem track) {
            mTrack = track;
        }
    }

    /**
     * A LinkedHashMap keeps insertion order, so getCategories returns playlists, albums, artists,
     * genres, songs in that order.
     */
    private final LinkedHashMap<CATEGORY_TYPE, Category> categories;

    RemoteControllerMediaDB() {

        // One instance shared by all five categories, which is what ties them to the same track.
        AllSongsItemRemoteController AllSongsItem = new AllSongsItemRemoteController(0);
        categories = new LinkedHashMap<>();

        categories.put(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, new CategoryRemoteController(AllSongsItem, CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS));
        categories.put(CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, new CategoryRemoteController(AllSongsItem, CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS));
        categories.put(CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS, new CategoryRemoteController(AllSongsItem, CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS));
        categories.put(CATEGORY_TYPE.CATEGORY_TYPE_GENRES, new CategoryRemoteController(AllSongsItem, CATEGORY_TYPE.CATEGORY_TYPE_GENRES));
        categories.put(CATEGORY_TYPE.CATEGORY_TYPE_SONGS, new CategoryRemoteController(AllSongsItem, CATEGORY_TYPE.CATEGORY_TYPE_SONGS));
    }

    @Override
    public TrackCategoryItem addTrack(String name, String artist, String album, String genre, String uri, String coverName, int nCategoryId, int nItemId, int nCoverId, int nCoverSize) throws MediaDBException {
        // Always throws; this database cannot be filled with tracks.
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public Category[] getCategories() {
        return categories.values().toArray(new Category[categories.size()]);
    }

    @Override
    public Category[] getSearchCategories() {
        // No category is offered for search.
        return new Category[0];
    }

    @Override
    public Category getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN controlOrigin, CATEGORY_TYPE type) throws MediaDBException {
        // controlOrigin is not used; the listed types map directly to the prebuilt categories and
        // any other type throws.
        switch (type) {
            case CATEGORY_TYPE_ALBUMS:
            case CATEGORY_TYPE_ARTISTS:
            case CATEGORY_TYPE_GENRES:
            case CATEGORY_TYPE_PLAYLISTS:
            case CATEGORY_TYPE_SONGS:
                return categories.get(type);
        }
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    private static final class Cover extends CoverCategoryItem {

        protected Cover(int id) {
            super(id);
        }

    }

    /**
     * Track that keeps its metadata in fields. Null strings are replaced at construction, so the
     * property getters never return null.
     */
    static final class Track extends TrackCategoryItem {

        private final long mDuration;
        private final String mAlbumName, mArtistName, mGenres;
        private final CoverCategoryItem mCover;

        public Track(int id, String title, String artist, String album, String genres,
                     long duration) {
            super(id);
            // A null title becomes "No title", while null artist, album or genres become empty
            // strings.
            this.title = title != null ? title : "No title";
            this.mArtistName = artist != null ? artist : "";
            this.mAlbumName = album != null ? album : "";
            this.mGenres = genres != null ? genres : "";
            this.mDuration = duration;
            // The cover reuses the track id.
            this.mCover = new Cover(id);
        }

        /**
         * Compares type and the four text fields only, not id, duration or cover. The other
         * track's getters must return non-null strings because equals is called on them.
         */
        public boolean isSameTrack(TrackCategoryItem other) {
            return other != null &&
                    other.getType() == this.getType() &&
                    other.getTitle().equals(this.getTitle()) &&
                    other.getArtistName().equals(this.getArtistName()) &&
                    other.getAlbumName().equals(this.getAlbumName()) &&
                    other.getGenreName().equals(this.getGenreName());
        }

        @Override
        public CoverCategoryItem getCover() {
            return mCover;
        }

        @Override
        public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
            // Properties not handled here fall back to the superclass.
            switch (property) {
                case CATEGORY_ITEM_PROPERTY_ALBUM:
                    return mAlbumName;
                case CATEGORY_ITEM_PROPERTY_ARTIST:
                    return mArtistName;
                case CATEGORY_ITEM_PROPERTY_GENRE:
                    return mGenres;
                case CATEGORY_ITEM_PROPERTY_TITLE:
                    return title;
                default:
                    return super.getProperty(property);
            }
        }

        @Override
        public long getPropertyLong(CATEGORY_ITEM_PROPERTY property) {
            // Only the duration is served from this class; other long properties go to the
            // superclass.
            switch (property) {
                case CATEGORY_ITEM_PROPERTY_DURATION:
                    return mDuration;
                default:
                    return super.getPropertyLong(property);
            }
        }
    }
}
