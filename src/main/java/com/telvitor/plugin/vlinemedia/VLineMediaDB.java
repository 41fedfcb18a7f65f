/*
 * Provides an in-memory media database with one playlists category, holding one playlist whose
 * single track is replaced from outside through setTrack. The constructor's title, artist and
 * album strings seed the default tracks, and createTrack and createDisconnectedTrack build fresh
 * ones that VLineMediaControl installs in the playlist. Track reports fixed PCM/wav stream
 * properties, a duration that can be set, and a Cover wrapping raw album-art bytes. Tracks cannot
 * be added and there is no search: addTrack throws NOT_SUPPORTED and getSearchCategories is empty.
 */
package com.telvitor.plugin.vlinemedia;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IMediaStream;

public class VLineMediaDB implements IMediaDB {

    private final PlaylistsCategory playlistsCategory;
    /**
     * These three seed every default track; createDisconnectedTrack uses only the title.
     */
    private String trackTitle;
    private String trackArtist;
    private String trackAlbum;

    public VLineMediaDB(String trackTitle, String trackArtist, String trackAlbum) {
        playlistsCategory = new PlaylistsCategory(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, this);
        this.trackTitle = trackTitle;
        this.trackArtist = trackArtist;
        this.trackAlbum = trackAlbum;
    }

    @Override
    public TrackCategoryItem addTrack(String s, String s1, String s2, String s3, String s4, String s5, int i, int i1, int i2, int i3) throws MediaDBException {
        // Callers always get a NOT_SUPPORTED MediaDBException.
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public Category[] getCategories() {

        return new Category[]{playlistsCategory};
    }

    @Override
    public Category getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN origin, CATEGORY_TYPE type) throws MediaDBException {
        // Only the playlists type is served, whatever the origin; every other type throws
        // NOT_SUPPORTED.
        if (type == CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
            return playlistsCategory;
        }
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    public Track createTrack() {
        // Same values as the Playlist's first track: id 0, duration 1 and no cover bytes.
        return new Track(0, trackTitle, trackArtist, trackAlbum, 0x001, null);
    }

    public Track createDisconnectedTrack() {
        // Keeps the title but sets artist and album to "not connected", with duration 0.
        return new Track(0, trackTitle, "not connected", "not connected", 0, null);
    }

    @Override
    public Category[] getSearchCategories() {
        return new Category[0];
    }

    private static final class PlaylistsCategory extends Category {

        private final Playlist mPlaylist;

        private PlaylistsCategory(CATEGORY_TYPE type, VLineMediaDB db) {
            super(type);
            mPlaylist = new Playlist(CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PLAYLIST, 0, db);
        }

        @Override
        public int[] getItems(OPERATION_PRIORITY operationPriority) {
            // A one-element array, so the single item id is 0.
            return new int[1];
        }

        @Override
        public CategoryItem getItem(int i) {
            // The index is ignored; every index yields the same playlist.
            return mPlaylist;
        }
    }

    static final class Playlist extends CategoryItem {

        private TrackCategoryItem mTrack;

        private Playlist(CATEGORY_ITEM_TYPE type, int id, VLineMediaDB db) {
            super(type, id);

            // Starts with a track matching createTrack, so the playlist holds a track before the
            // control sets one.
            mTrack = new Track(0, db.trackTitle, db.trackArtist, db.trackAlbum, 0x001, null);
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
        public int[] getTracks(CATEGORY_RETRIEVE_TYPE retrieveType, OPERATION_PRIORITY operationPriority) {
            // Reports one track id, 0, while a track is set, and none after setTrack(null).
            if (mTrack != null)
                return new int[]{0};
            else
                return new int[0];
        }

        @Override
        public TrackCategoryItem getTrack(int i) {
            // The index is ignored; the current single track is returned.
            return mTrack;
        }

        public void setTrack(TrackCategoryItem track) {
            mTrack = track;
        }
    }

    static final class Track extends TrackCategoryItem {

        private final CoverCategoryItem mCover;
        private long mDuration;
        private final String mArtistName;
        private final String mAlbumName;

        public Track(int id, String title, String artist, String album, long duration, byte[] cover) {
            super(id);

            // Null text becomes "-", so the title, artist and album are never null.
            this.title = (title == null ? "-" : title);
            mArtistName = (artist == null ? "-" : artist);
            mAlbumName = (album == null ? "-" : album);
            mDuration = duration;

            // A Cover is always created, even from null bytes, so getCover never returns null; the
            // cover shares the track's id.
            mCover = new Cover(cover, id);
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
            // Artist, album and extension are answered here; every other property falls back to
            // TrackCategoryItem.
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
                // Only the duration varies per track; channels, sample rate and bit rate are fixed
                // at 2, 44100 and 128000 for every track.
                case CATEGORY_ITEM_PROPERTY_DURATION:
                    return mDuration;
                case CATEGORY_ITEM_PROPERTY_CHANNELS:
                    return 2;
                case CATEGORY_ITEM_PROPERTY_SAMPLE_RATE:
                    return 44100;
                case CATEGORY_ITEM_PROPERTY_BIT_RATE:
                    return 128000;
                default:
                    return super.getPropertyLong(property);
            }
        }

        public void setDuration(long duration) {
            // Lets VLineMediaControl store the length the service reports without replacing the
            // track.
            this.mDuration = duration;
        }
    }

    private static final class Cover extends CoverCategoryItem {

        private byte[] mAlbumArt;

        protected Cover(byte[] albumArt, int id) {
            super(id);

            // Stores the caller's array itself, so getData returns that same array, which may be
            // null.
            this.mAlbumArt = albumArt;
        }

        @Override
        public byte[] getData() {
            return mAlbumArt;
        }

    }
}
