/*
 * Exposes the currently playing remote track through the standard IMediaDB category and item API,
 * kept entirely in memory. Five categories (playlists, albums, artists, genres, songs) share one
 * AllSongsItemRemoteController, whose single track is replaced by the media control each time
 * metadata arrives. Every category lists one item at index 0 and every item lists track ids 0, 1
 * and 2, yet getTrack ignores the index and returns that same current track, so three entries are
 * all backed by one track. Album, artist and genre items are rebuilt on each getItem call and take
 * their titles from the track current at that moment; adding tracks is refused and there are no
 * search categories.
 */
package com.telvitor.plugin.remotectrl;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.utils.Logger;

import java.util.LinkedHashMap;

class RemoteControllerMediaDB implements IMediaDB {

    /**
     * Insertion order is kept, so getCategories returns playlists, albums, artists, genres, songs
     * in the order the constructor adds them.
     */
    private final LinkedHashMap<CATEGORY_TYPE, Category> categoriesByType;

    /**
     * One remote track built from metadata; null text arguments are replaced with defaults so the
     * getters and property lookups never return null from these fields.
     */
    static final class Track extends TrackCategoryItem {

        private final String mArtistName;
        private final String mAlbumName;
        private final String mGenres;
        private final CoverCategoryItem mCover;
        private final long mDuration;

        public Track(final int id,
                     final String trackName,
                     final String artistName,
                     final String albumName,
                     final String genres,
                     final long duration) {

            super(id);
            title = trackName == null ? "No title" : trackName;
            mArtistName = artistName == null ? "" : artistName;
            mAlbumName = albumName == null ? "" : albumName;
            mGenres = genres == null ? "" : genres;
            mDuration = duration;
            // The cover shares the track's id, so each metadata update gets a new cover id too.
            mCover = new Cover(id);
        }

        /**
         * Compares type and the title, artist, album and genre getters only; id, duration and
         * cover are ignored, so two Tracks built from repeated metadata of one song match despite
         * their different ids. A null argument gives false.
         */
        public boolean isSameTrack(TrackCategoryItem track) {
            return track != null &&
                    track.getType() == getType() &&
                    track.getTitle().equals(getTitle()) &&
                    track.getArtistName().equals(getArtistName()) &&
                    track.getAlbumName().equals(getAlbumName()) &&
                    track.getGenreName().equals(getGenreName());
        }

        @Override
        public CoverCategoryItem getCover() {
            return mCover;
        }

        @Override
        public long getPropertyLong(final IMediaDB.CATEGORY_ITEM_PROPERTY property) {

            // Only DURATION is served from this class; every other property falls through to the
            // base implementation.
            switch (property) {

                case CATEGORY_ITEM_PROPERTY_DURATION:
                    return mDuration;
            }
            return super.getPropertyLong(property);
        }

        @Override
        public String getProperty(final CATEGORY_ITEM_PROPERTY property) {
            // These four properties come from the constructor's defaulted fields; anything else
            // defers to the base class.
            switch (property) {
                case CATEGORY_ITEM_PROPERTY_TITLE:
                    return title;

                case CATEGORY_ITEM_PROPERTY_ARTIST:
                    return mArtistName;

                case CATEGORY_ITEM_PROPERTY_ALBUM:
                    return mAlbumName;

                case CATEGORY_ITEM_PROPERTY_GENRE:
                    return mGenres;
            }
            return super.getProperty(property);
        }
    }

    static final class AllSongsItemRemoteController extends CategoryItem {

        /**
         * Placeholder with duration 1 that stays in use until the first setTrack call from the
         * media control.
         */
        private TrackCategoryItem mTrack = new Track(0, "No title", "No artist", "No album", "No genres", 1L);

        /**
         * Constructs a new <code>AllSongsItemRemoteController</code> instance.
         *
         * @param index item index in category.
         */
        private AllSongsItemRemoteController(final int index) {
            super(index);
            title = Category.getTitle(CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
        }

        public void setTrack(TrackCategoryItem track) {
            // Replaces the track seen by every category, since all of them share this one
            // instance.
            mTrack = track;
        }

        @Override
        public TrackCategoryItem getTrack(int index) throws MediaDBException {
            // The index is ignored: every slot returns the same current track.
            return mTrack;
        }

        @Override
        public int[] getTracks(final CATEGORY_SORT_TYPE argSortType,
                               final CATEGORY_RETRIEVE_TYPE argRetrievingMode,
                               final SearchFilter argFilter,
                               final OPERATION_PRIORITY argPriority) {

            // Three fixed ids, matching the three-slot trackIndex the media control cycles
            // through.
            return new int[] { 0, 1, 2 };
        }

        @Override
        public CATEGORY_TYPE getType() {
            return CATEGORY_TYPE.CATEGORY_TYPE_SONGS;
        }
    }

    /**
     * Item shown for the album, artist, genre and playlist categories; its tracks are the shared
     * all-songs item's tracks.
     */
    private static final class CategoryItemRemoteCtrl extends CategoryItem {

        private final AllSongsItemRemoteController mAllSongsItem;
        private final CATEGORY_TYPE mCategoryType;

        @Override
        public TrackCategoryItem getTrack(int index) throws MediaDBException {
            return mAllSongsItem.getTrack(index);
        }

        @Override
        public int[] getTracks(CATEGORY_SORT_TYPE type, CATEGORY_RETRIEVE_TYPE retrieveType, SearchFilter filter, OPERATION_PRIORITY priority) {
            return new int[] { 0, 1, 2 };
        }

        @Override
        public CATEGORY_TYPE getType() {
            return mCategoryType;
        }

        /**
         * Constructs a new <code>CategoryItem</code> instance.
         *
         * @param type  item type.
         * @param index item index in category.
         */
        private CategoryItemRemoteCtrl(final AllSongsItemRemoteController item,
                                       final CATEGORY_TYPE categoryType,
                                       final CATEGORY_ITEM_TYPE type,
                                       final int index) {
            super(type, index);
            mAllSongsItem = item;
            mCategoryType = categoryType;

			/* set category item name */
            try {
                // The title is copied once at construction from the current track; a later
                // setTrack does not change an existing instance, but getItem builds a new one on
                // each call.
                switch (categoryType) {
                    case CATEGORY_TYPE_ALBUMS:
                        title = mAllSongsItem.getTrack(index).getAlbumName();
                        break;

                    case CATEGORY_TYPE_ARTISTS:
                        title = mAllSongsItem.getTrack(index).getArtistName();
                        break;

                    case CATEGORY_TYPE_GENRES:
                        title = mAllSongsItem.getTrack(index).getGenreName();
                        break;

                    case CATEGORY_TYPE_PLAYLISTS:
                        title = "On The Go";
                        break;

                    default:
                        break;
                }
            } catch (MediaDBException e) {
                // On failure the title keeps whatever the base constructor set.
                Logger.e(e.getMessage());
            }
        }
    }

    private static final class CategoryRemoteController extends Category {

        private final AllSongsItemRemoteController mAllSongsItem;

        @Override
        public int[] getItems(OPERATION_PRIORITY priority) {
            // Each category reports exactly one item, index 0.
            return new int[] { 0 };
        }

        @Override
        public CategoryItem getItem(int index) throws MediaDBException {
            // The requested index is ignored. Songs returns the shared instance itself, while the
            // other types get a newly built item each call; any type other than the five created
            // in the constructor throws.
            switch (getType()) {

                case CATEGORY_TYPE_ALBUMS:
                    return new CategoryItemRemoteCtrl(mAllSongsItem,
                            getType(),
                            CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_ALBUM,
                            0);

                case CATEGORY_TYPE_ARTISTS:
                    return new CategoryItemRemoteCtrl(mAllSongsItem,
                            getType(),
                            CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_ARTIST,
                            0);

                case CATEGORY_TYPE_GENRES:
                    return new CategoryItemRemoteCtrl(mAllSongsItem,
                            getType(),
                            CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_GENRE,
                            0);

                case CATEGORY_TYPE_PLAYLISTS:
                    return new CategoryItemRemoteCtrl(mAllSongsItem,
                            getType(),
                            CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PLAYLIST,
                            0);

                case CATEGORY_TYPE_SONGS:
                    return mAllSongsItem;

                default:
                    throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_CATEGORY_NOT_FOUND);
            }
        }

        /**
         * Constructs a new <code>Category</code> instance.
         *
         * @param argType category type.
         */
        private CategoryRemoteController(final AllSongsItemRemoteController allSongsItem,
                                         final IMediaDB.CATEGORY_TYPE argType) {
            super(argType);
            mAllSongsItem = allSongsItem;
        }
    }

    private final static class Cover extends CoverCategoryItem {
        protected Cover(final int id) {
            super(id);
        }
    }

    RemoteControllerMediaDB() {
        // The single item shared by all five categories, so one setTrack call updates them all.
        AllSongsItemRemoteController allSongsItem = new AllSongsItemRemoteController(0);

        categoriesByType = new LinkedHashMap<>();

        categoriesByType.put(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS,
                new CategoryRemoteController(allSongsItem, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS));

        categoriesByType.put(CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS,
                new CategoryRemoteController(allSongsItem, CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS));

        categoriesByType.put(CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS,
                new CategoryRemoteController(allSongsItem, CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS));

        categoriesByType.put(CATEGORY_TYPE.CATEGORY_TYPE_GENRES,
                new CategoryRemoteController(allSongsItem, CATEGORY_TYPE.CATEGORY_TYPE_GENRES));

        categoriesByType.put(CATEGORY_TYPE.CATEGORY_TYPE_SONGS,
                new CategoryRemoteController(allSongsItem, CATEGORY_TYPE.CATEGORY_TYPE_SONGS));


    }

    @Override
    public TrackCategoryItem addTrack(final String trackName,
                                      final String filePath,
                                      final String filePath1,
                                      final String argTrackType,
                                      final String filePath2,
                                      final String trackType,
                                      final int coverIcon,
                                      final int i1,
                                      final int i2,
                                      final int i3) throws MediaDBException {

        // Tracks cannot be added; every call throws NOT_SUPPORTED.
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public Category[] getCategories() {
        // A new array is built on each call, so callers cannot alter the map through it.
        return categoriesByType.values().toArray(new Category[categoriesByType.size()]);
    }

    @Override
    public Category[] getSearchCategories() {
        return new Category[0];
    }

    @Override
    public Category getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN origin,
                                final CATEGORY_TYPE argCategoryType) throws MediaDBException {

        // The five listed types are exactly the map's keys, so these lookups never return null;
        // any other type throws NOT_SUPPORTED.
        switch (argCategoryType) {

            case CATEGORY_TYPE_PLAYLISTS:
            case CATEGORY_TYPE_ALBUMS:
            case CATEGORY_TYPE_ARTISTS:
            case CATEGORY_TYPE_SONGS:
            case CATEGORY_TYPE_GENRES:
                return categoriesByType.get(argCategoryType);
        }
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }
}
