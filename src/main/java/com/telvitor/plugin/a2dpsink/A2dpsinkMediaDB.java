/*
 * Presents the A2DP sink stream to the media browser as a fixed, single-entry library: one
 * playlists category holding one playlist, which holds one track. The playlist's track starts as a
 * placeholder and can be swapped through setTrack, and every index lookup returns that same
 * object. Track reports fixed PCM stream properties and replaces null metadata with defaults.
 * Adding tracks is refused and the search category list is empty.
 */
package com.telvitor.plugin.a2dpsink;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IMediaStream;

class A2dpsinkMediaDB implements IMediaDB {

    /**
     * Created once and shared, so getCategories and getCategory hand out the same instance, and a
     * track set on its playlist is seen through both.
     */
    private final PlaylistsCategory playlistsCategory = new PlaylistsCategory(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);

    @Override
    public Category[] getCategories() {
        return new Category[]{playlistsCategory};
    }

    @Override
    public Category[] getSearchCategories() {
        return new Category[0];
    }

    @Override
    public Category getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN origin, CATEGORY_TYPE type) throws MediaDBException {
        if (type != CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }

        return playlistsCategory;
    }

    @Override
    public TrackCategoryItem addTrack(String id, String title, String artistID, String artistName, String albumID,
                                      String albumName, int year, int lenght, int vbr, int bitrate) throws MediaDBException {
        // Always throws, so callers cannot add tracks to this library.
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    private static final class PlaylistsCategory extends Category {

        private final Playlist mPlaylist = new Playlist(
                CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PLAYLIST, 0);

        private PlaylistsCategory(CATEGORY_TYPE type) {
            super(type);
        }

        @Override
        public int[] getItems(OPERATION_PRIORITY priority) {
            // A one-element array whose only entry is 0, matching the single playlist that getItem
            // returns.
            return new int[1];
        }

        @Override
        public CategoryItem getItem(int index) {
            // The index is not checked; every index yields the same playlist.
            return mPlaylist;
        }
    }

    static final class Playlist extends CategoryItem {

        /**
         * Placeholder track with id 0 and duration 1, shown until setTrack supplies another one.
         */
        private TrackCategoryItem mTrack = new Track(0, "No title",
                "No artist", "No album", 1L);

        private Playlist(CATEGORY_ITEM_TYPE type, int level) {
            super(type, level);
        }

        @Override
        public String getTitle() {
            return "On The Go";
        }

        /**
         * Passing null empties the playlist: getTracks then returns an empty array and getTrack
         * returns null.
         */
        public void setTrack(TrackCategoryItem track) {
            mTrack = track;
        }

        @Override
        public int[] getTracks(CATEGORY_RETRIEVE_TYPE type, OPERATION_PRIORITY priority) {
            if (mTrack != null) {
                return new int[]{0};
            }
            return new int[0];
        }

        @Override
        public CATEGORY_TYPE getType() {
            return CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS;
        }

        @Override
        public TrackCategoryItem getTrack(int index) {
            // The index is ignored; the current track is returned whatever index is asked for.
            return mTrack;
        }
    }

    private static final class Cover extends CoverCategoryItem {

        protected Cover(int id) {
            super(id);
        }
    }

    static final class Track extends TrackCategoryItem {

        private final CoverCategoryItem mCover;
        private final String mArtistName;
        private final String mAlbumName;
        private final long mDuration;

        public Track(int id, String title, String artistName, String albumName, long duration) {
            super(id);

            // A null title falls back to the plugin's display name, and null artist or album
            // become empty strings, so getProperty never returns null for those two.
            this.title = title == null ? "A2DP Stream" : title;
            this.mArtistName = artistName == null ? "" : artistName;
            this.mAlbumName = albumName == null ? "" : albumName;
            this.mDuration = duration;
            // The cover is built with the track's own id.
            mCover = new Cover(id);
        }

        @Override
        public CoverCategoryItem getCover() {
            return mCover;
        }

        @Override
        public IMediaStream.StreamMimeType getMimeType() {
            return IMediaStream.StreamMimeType.STREAM_MIME_PCM;
        }

        @Override
        public String getProperty(CATEGORY_ITEM_PROPERTY property) {
            switch (property) {
                case CATEGORY_ITEM_PROPERTY_ARTIST:
                    return mArtistName;
                case CATEGORY_ITEM_PROPERTY_ALBUM:
                    return mAlbumName;
                case CATEGORY_ITEM_PROPERTY_EXTENSION:
                    return "wav";
            }
            return super.getProperty(property);
        }


        @Override
        public long getPropertyLong(CATEGORY_ITEM_PROPERTY property) {
            // Apart from duration these are constants describing 44.1 kHz stereo at 128000 bit/s;
            // they do not vary with the stream.
            switch (property) {
                case CATEGORY_ITEM_PROPERTY_DURATION:
                    return mDuration;
                case CATEGORY_ITEM_PROPERTY_SAMPLE_RATE:
                    return 44100;
                case CATEGORY_ITEM_PROPERTY_CHANNELS:
                    return 2;
                case CATEGORY_ITEM_PROPERTY_BIT_RATE:
                    return 128000;
            }
            // Any other property is answered by the base class.
            return super.getPropertyLong(property);
        }
    }
}
