/*
 * Exposes a fixed, read-only media catalogue for the camera/AV input: one playlists category
 * holding one playlist, which holds one PCM track that describes the live audio input. The
 * constructor builds the category, the category builds the playlist and the playlist builds its
 * track, so the whole tree exists from the start and never changes. Lookups by index or id ignore
 * their argument and return the single object. Unsupported operations throw MediaDBException
 * unchecked through sneakyThrow. getPlaylist hands the same playlist instance to other classes in
 * the package.
 */
package com.telvitor.plugin.camera;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IMediaStream;

class CameraMediaDB implements IMediaDB {

    private final PlaylistsCategory playlistsCategory;

    CameraMediaDB() {
        playlistsCategory = new PlaylistsCategory(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
    }

    @Override
    public Category[] getCategories() {
        return new Category[]{playlistsCategory};
    }

    @Override
    public Category[] getSearchCategories() {
        return new Category[]{};
    }

    @Override
    public Category getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN mediaControlOrigin, CATEGORY_TYPE category_type) {
        // Only the playlists type is served, whatever the origin; any other type gets
        // NOT_SUPPORTED, and no category is offered for search.
        if (category_type == CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS)
            return playlistsCategory;
        else
            throw sneakyThrow(new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED));
    }

    @Override
    public TrackCategoryItem addTrack(String s, String s1, String s2, String s3, String s4, String s5, int i, int i1, int i2, int i3) {
        // Tracks cannot be added; the catalogue is fixed at construction.
        throw sneakyThrow(new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED));
    }

    /**
     * Gives package code the same playlist instance that the category returns, so every user sees
     * the one shared track.
     */
    Playlist getPlaylist() {
        return playlistsCategory.getPlaylist();
    }

    // Throws a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the checked MediaDBException
        // passes the compiler undeclared; the method never returns, and its return type only lets
        // callers write throw in front of the call.
        throw (T) thrown;
    }

    private static final class Cover extends CoverCategoryItem {

        protected Cover(int id) {
            super(id);
        }

    }

    static final class Playlist extends CategoryItem {

        private TrackCategoryItem mTrack;

        private Playlist(CATEGORY_ITEM_TYPE item_type, int id) {
            super(item_type, id);

            // Id 0 matches the single id that getTracks reports, and the duration is 1.
            mTrack = new Track(0, "Camera/AV1/HDMI", "Audio input", "Audio input", 1);
        }

        @Override
        public CATEGORY_TYPE getType() {
            return CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS;
        }

        @Override
        public String getTitle() {
            return "On The Go";
        }

        @Override
        public int[] getTracks(CATEGORY_RETRIEVE_TYPE type, OPERATION_PRIORITY priority) {
            // Reports id 0 while the track exists, else an empty array.
            if (mTrack != null)
                return new int[]{0};

            return new int[]{};
        }

        @Override
        public TrackCategoryItem getTrack(int i) throws MediaDBException {
            // Returns the single track for any index.
            return mTrack;
        }
    }

    private static final class PlaylistsCategory extends Category {

        private final Playlist mPlaylist;

        private PlaylistsCategory(CATEGORY_TYPE category_type) {
            super(category_type);

            mPlaylist = new Playlist(IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PLAYLIST, 0);
        }

        private Playlist getPlaylist() {
            return mPlaylist;
        }

        @Override
        public int[] getItems(OPERATION_PRIORITY operationPriority) {
            // Always one item, id 0, matching the playlist built in the constructor; getItem
            // returns that playlist for any index.
            return new int[]{0};
        }

        @Override
        public CategoryItem getItem(int i) {
            return mPlaylist;
        }
    }

    static final class Track extends TrackCategoryItem {
        private final String mArtistName;
        private final String mAlbumName;
        private final CoverCategoryItem mCover;
        private long mDuration;

        public Track(int i, String title, String artistName, String albumName, long duration) {
            super(i);

            // Null arguments fall back to the same labels the playlist passes in, so the getters
            // never return null for these fields.
            this.title = (title == null) ? "Camera/AV1/HDMI" : title;
            mArtistName = (artistName == null) ? "Audio input" : artistName;
            mAlbumName = (albumName == null) ? "Audio input" : albumName;
            mDuration = duration;

            // The cover shares the track's id.
            mCover = new Cover(i);
        }

        @Override
        public CoverCategoryItem getCover() {
            return mCover;
        }

        @Override
        public IMediaStream.StreamMimeType getMimeType() {
            // The format is fixed: PCM here, and the property getters below report a wav
            // extension, 44100 sample rate, 2 channels and a 128000 bit rate for every track,
            // passing any other property to the superclass.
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
                default:
                    return super.getProperty(property);
            }
        }

        @Override
        public long getPropertyLong(CATEGORY_ITEM_PROPERTY property) {
            switch (property) {
                case CATEGORY_ITEM_PROPERTY_DURATION:
                    return mDuration;
                case CATEGORY_ITEM_PROPERTY_SAMPLE_RATE:
                    return 44100;
                case CATEGORY_ITEM_PROPERTY_CHANNELS:
                    return 2;
                case CATEGORY_ITEM_PROPERTY_BIT_RATE:
                    return 128000;
                default:
                    return super.getPropertyLong(property);
            }
        }
    }


}
