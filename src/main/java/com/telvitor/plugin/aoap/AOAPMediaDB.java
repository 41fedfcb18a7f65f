/*
 * Media database with one playlist category holding one playlist with one fixed track for the
 * phone's stream. Lookups by category type or index lead to the same shared instances. Adding
 * tracks and asking for any other category type throw NOT_SUPPORTED, and search offers no
 * categories. Track fills in default text for missing fields and reports fixed PCM audio
 * properties.
 */
package com.telvitor.plugin.aoap;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IMediaStream;

class AOAPMediaDB implements IMediaDB {
    private final PlaylistsCategory playlistsCategory;


    AOAPMediaDB() {
        super();
        // The category is built once, so every caller shares the same playlist.
        playlistsCategory = new PlaylistsCategory(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
    }

    @Override
    public TrackCategoryItem addTrack(String title, String artistName, String albumName, String albumArtistName,
                                      String fileName, String streamUrl, int index, int param5, int type, int param6) throws MediaDBException {
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public Category[] getCategories() {
        return new Category[]{playlistsCategory};
    }

    @Override
    public Category getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN origin, CATEGORY_TYPE type) throws MediaDBException {
        if (type != CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }
        return playlistsCategory;
    }

    /**
     * Plugin passes this playlist to AOAPMediaControl, so the control and the category share one
     * instance.
     */
    Playlist getPlaylist() {
        return playlistsCategory.getPlaylist();
    }

    @Override
    public Category[] getSearchCategories() {
        return new Category[0];
    }

    private static final class PlaylistsCategory extends Category {
        private final Playlist mPlaylist = new Playlist(CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PLAYLIST, 0);

        private PlaylistsCategory(CATEGORY_TYPE type) {
            super(type);
        }

        @Override
        public CategoryItem getItem(int i) {
            // The index is ignored, so every position yields the same playlist.
            return mPlaylist;
        }

        private Playlist getPlaylist() {
            return mPlaylist;
        }

        @Override
        public int[] getItems(OPERATION_PRIORITY operationPriority) {
            // A one-element array, so the category lists one item whose value defaults to 0.
            return new int[1];
        }
    }

    static final class Playlist extends CategoryItem {
        /**
         * Track id 0 with duration 1. mTrack is never reassigned here, so getTracks always returns
         * the single id 0.
         */
        private TrackCategoryItem mTrack = new Track(0, "Android phone",  "USB streaming", "USB streaming", 1);

        @Override
        public int[] getTracks(CATEGORY_RETRIEVE_TYPE retrieveType, OPERATION_PRIORITY operationPriority) {
            if (mTrack != null)
                return new int[]{0};

            return new int[0];
        }

        @Override
        public TrackCategoryItem getTrack(int i) {
            // Ignores the index and returns the one track.
            return mTrack;
        }

        @Override
        public String getTitle() {
            return "On The Go";
        }

        @Override
        public CATEGORY_TYPE getType() {
            return CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS;
        }

        private Playlist(CATEGORY_ITEM_TYPE type, int id) {
            super(type, id);
        }
    }

    static final class Track extends TrackCategoryItem {
        private final String mArtistName, mAlbumName;
        private final long mDuration;
        private final CoverCategoryItem mCover;

        public Track(int id, String title, String artistName, String albumName, long duration) {
            super(id);
            // Null arguments fall back to defaults. For example, Track(5, null, "x", null, 0)
            // gives title "Android phone", artist "x" and album "USB streaming".
            this.title = (title == null) ? "Android phone" : title;
            this.mArtistName = (artistName == null) ? "USB streaming" : artistName;
            this.mAlbumName = (albumName == null) ? "USB streaming" : albumName;
            this.mDuration = duration;
            // Each track gets its own Cover with the same id as the track.
            this.mCover = new Cover(id);
        }

        @Override
        public String getProperty(final CATEGORY_ITEM_PROPERTY i) {
            switch (i) {
                case CATEGORY_ITEM_PROPERTY_ARTIST:
                    return mArtistName;
                case CATEGORY_ITEM_PROPERTY_ALBUM:
                    return mAlbumName;
                case CATEGORY_ITEM_PROPERTY_EXTENSION:
                    // The extension reads as wav while getMimeType reports raw PCM.
                    return "wav";
                default:
                    return super.getProperty(i);
            }
        }

        @Override
        public long getPropertyLong(final CATEGORY_ITEM_PROPERTY i) {
            long result;
            switch (i) {
                case CATEGORY_ITEM_PROPERTY_DURATION:
                    result = mDuration;
                    break;
                case CATEGORY_ITEM_PROPERTY_SAMPLE_RATE:
                    // Fixed format values: 44100 for sample rate, 2 channels, and 128 * 1000 =
                    // 128000 for bit rate. Any other property is left to the superclass.
                    result = 44100;
                    break;
                case CATEGORY_ITEM_PROPERTY_CHANNELS:
                    result = 2;
                    break;
                case CATEGORY_ITEM_PROPERTY_BIT_RATE:
                    result = 128 * 1000;
                    break;
                default:
                    result = super.getPropertyLong(i);
                    break;
            }
            return result;
        }

        @Override
        public IMediaStream.StreamMimeType getMimeType() {
            return IMediaStream.StreamMimeType.STREAM_MIME_PCM;
        }

        @Override
        public CoverCategoryItem getCover() {
            return mCover;
        }
    }

    private static final class Cover extends CoverCategoryItem {
        protected Cover(int id) {
            super(id);
        }
    }
}
