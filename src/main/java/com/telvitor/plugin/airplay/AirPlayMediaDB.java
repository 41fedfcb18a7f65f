/*
 * Provides a read-only media database with one playlists category holding one Playlist. That
 * Playlist has a single track slot, which AirPlayMediaControl replaces through setTrack. Adding
 * tracks and asking for any other category type throw NOT_SUPPORTED, and search returns no
 * categories. Tracks report a fixed PCM format with set bitrate, channel and sample-rate values,
 * plus their own title, artist, album and mutable duration.
 */
package com.telvitor.plugin.airplay;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IMediaStream;

class AirPlayMediaDB implements IMediaDB {

    /**
     * Created once per database, so every getCategories and getCategory call returns the same
     * category and therefore the same Playlist.
     */
    private final PlaylistsCategory playlistsCategory = new PlaylistsCategory(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);

    @Override
    public TrackCategoryItem addTrack(String fileName, String newFileName, String title, String artist, String album, String genre, int trackNum, int year, int duration, int bitrate) throws MediaDBException {
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public Category[] getCategories() {
        return new Category[]{playlistsCategory};
    }

    /**
     * The origin is ignored, and only the playlists type is accepted.
     */
    @Override
    public Category getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN origin, CATEGORY_TYPE type) throws MediaDBException {
        if (type != CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS)
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);

        return playlistsCategory;
    }

    @Override
    public Category[] getSearchCategories() {
        return new Category[0];
    }

    static final class Playlist extends CategoryItem {

        /**
         * Starts with uid 0, default text for every field and duration 1 until setTrack replaces
         * it.
         */
        private TrackCategoryItem mTrack = new Track(0, "Apple AirPlay", "Apple AirPlay", "Apple AirPlay", 1);

        private Playlist(CATEGORY_ITEM_TYPE categoryItemType, int uid) {
            super(categoryItemType, uid);
        }

        @Override
        public String getTitle() {
            return "On The Go";
        }

        public void setTrack(TrackCategoryItem track){
            mTrack = track;
        }

        /**
         * Index 0 is the only track index. The array is empty only after setTrack(null), and the
         * retrieve type and priority are ignored.
         */
        @Override
        public int[] getTracks(CATEGORY_RETRIEVE_TYPE type, OPERATION_PRIORITY operationPriority) {
            return mTrack != null ? new int[]{0} : new int[0];
        }

        /**
         * Ignores the index and returns whatever setTrack last stored.
         */
        @Override
        public TrackCategoryItem getTrack(int index) {
            return mTrack;
        }

        @Override
        public CATEGORY_TYPE getType() {
            return CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS;
        }
    }

    private static final class PlaylistsCategory extends Category {

        private final Playlist mPlaylist;

        private PlaylistsCategory(CATEGORY_TYPE categoryType) {
            super(categoryType);
            mPlaylist = new Playlist(CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PLAYLIST, 0);
        }

        @Override
        public int[] getItems(OPERATION_PRIORITY priority) {
            // A one-element array yields the single item id 0. getItem returns the same Playlist
            // for any position, including the item 0 that AirPlayMediaControl reads.
            return new int[1];
        }

        @Override
        public CategoryItem getItem(int position) {
            return mPlaylist;
        }
    }

    static final class Track extends TrackCategoryItem {

        private final String mArtistName;
        private final String mAlbumName;
        private final CoverCategoryItem mCover;
        private long mDuration;

        @Override
        public CoverCategoryItem getCover() {
            return mCover;
        }

        @Override
        public IMediaStream.StreamMimeType getMimeType() {
            return IMediaStream.StreamMimeType.STREAM_MIME_PCM;
        }

        /**
         * Extension, album and artist are answered here, and every other property goes to the
         * superclass.
         */
        @Override
        public String getProperty(CATEGORY_ITEM_PROPERTY property) {
            switch (property) {
                case CATEGORY_ITEM_PROPERTY_EXTENSION:
                    return "wav";
                case CATEGORY_ITEM_PROPERTY_ALBUM:
                    return mAlbumName;
                case CATEGORY_ITEM_PROPERTY_ARTIST:
                    return mArtistName;
            }
            return super.getProperty(property);
        }

        @Override
        public long getPropertyLong(CATEGORY_ITEM_PROPERTY property) {

            // Only the duration varies per track. Bitrate, channels and sample rate are constants,
            // and other properties go to the superclass.
            switch (property) {
                case CATEGORY_ITEM_PROPERTY_DURATION:
                    return mDuration;
                case CATEGORY_ITEM_PROPERTY_BIT_RATE:
                    return 128000;
                case CATEGORY_ITEM_PROPERTY_CHANNELS:
                    return 2;
                case CATEGORY_ITEM_PROPERTY_SAMPLE_RATE:
                    return 44100;
            }
            return super.getPropertyLong(property);
        }

        /**
         * Only null is replaced with the default text, while empty strings are kept. Each track
         * gets its own Cover with the same uid.
         */
        public Track(int uid, String title, String artistName, String albumName, long duration) {
            super(uid);
            this.title = title != null ? title : "Apple AirPlay";
            mArtistName = artistName != null ? artistName : "Apple AirPlay";
            mAlbumName = albumName != null ? albumName : "Apple AirPlay";
            this.mDuration = duration;
            mCover = new Cover(uid);
        }

        /**
         * Returns the raw stored duration, which AirPlayMediaControl compares with the reported
         * total before calling setDuration.
         */
        public long getDuration2(){
            return mDuration;
        }

        public void setDuration(long duration){
            mDuration = duration;
        }
    }

    private static final class Cover extends CoverCategoryItem {

        protected Cover(int uid) {
            super(uid);
        }
    }

}
