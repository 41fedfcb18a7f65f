/*
 * Declares the media database contract: listing top-level and search categories, resolving a
 * category for a media-control origin, and adding a track. It also holds the constants and enums
 * that CategoryItem and its subclasses pass around. Most enums carry an explicit int, returned by
 * getValue, that can differ from ordinal(). SearchFilter stores those ints rather than the enums.
 */
package com.telvitor.db;

import com.telvitor.media.IMediaControl;

import java.io.Serializable;

public interface IMediaDB {

    /**
     * Sentinel for no id; CategoryItem.getPropertyLong returns it for PARENT_ID by default.
     */
    int INVALID_ID = -1;
    int INVALID_COUNT = -6;

    int PLAYING_NOW_PLAYLIST_INDEX = 0;

    int CATEGORY_YOUR_MUSIC_PLAYLISTS_ID = 20000;
    int CATEGORY_YOUR_MUSIC_SONGS_ID = 20001;
    int CATEGORY_YOUR_MUSIC_ALBUMS_ID = 20002;
    int CATEGORY_YOUR_MUSIC_ARTISTS_ID = 20003;

    Category[] getCategories();

    Category[] getSearchCategories();

    Category getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN origin, CATEGORY_TYPE category_type) throws MediaDBException;

    /**
     * duration, size and year are int parameters, so each must fit a 32-bit signed value.
     */
    TrackCategoryItem addTrack(String filename, String artist, String album, String genre, String coverFileName, String trackPath, int trackIndex, int duration, int size, int year) throws MediaDBException;

    /**
     * getCategoryItemsCount in CategoryItem always fetches at REAL_TIME.
     */
    enum OPERATION_PRIORITY {
        OPERATION_PRIORITY_REAL_TIME,
        OPERATION_PRIORITY_ASYNC
    }

    /**
     * LEAF is the default that the short CategoryItem overloads choose.
     */
    enum CATEGORY_RETRIEVE_TYPE {
        CATEGORY_RETRIEVE_TYPE_LEAF,
        CATEGORY_RETRIEVE_TYPE_ALL
    }

    /**
     * The int values are not in declaration order. SONGS_BY_FOLDER_RECURSIVE (11) and
     * YOUR_MUSIC_SONGS (19) are declared after NOW_PLAYING (20), so FAVORITES directly follows
     * TRACKS and ordinal() stops matching getValue() from FAVORITES on. Exchange getValue(), not
     * ordinal(). A new constant needs a value that no other constant uses.
     */
    enum CATEGORY_TYPE implements Serializable {
        CATEGORY_TYPE_UNKNOWN(0),
        CATEGORY_TYPE_ROOT(1),
        CATEGORY_TYPE_SONGS(2),
        CATEGORY_TYPE_ALBUMS(3),
        CATEGORY_TYPE_ARTISTS(4),
        CATEGORY_TYPE_GENRES(5),
        CATEGORY_TYPE_FOLDERS(6),
        CATEGORY_TYPE_COVERS(7),
        CATEGORY_TYPE_PLAYLISTS(8),
        CATEGORY_TYPE_STATIONS(9),
        CATEGORY_TYPE_TRACKS(10),
        CATEGORY_TYPE_FAVORITES(12),
        CATEGORY_TYPE_RECENTS(13),
        CATEGORY_TYPE_RECORDS(14),
        CATEGORY_TYPE_CHARTS(15),
        CATEGORY_TYPE_NEW_RELEASES(16),
        CATEGORY_TYPE_GENRES_AND_MOODS(17),
        CATEGORY_TYPE_YOUR_MUSIC(18),
        CATEGORY_TYPE_NOW_PLAYING(20),
        CATEGORY_TYPE_SONGS_BY_FOLDER_RECURSIVE(11),
        CATEGORY_TYPE_YOUR_MUSIC_SONGS(19),
        CATEGORY_TYPE_REMOTE_ALBUMS(21),
        CATEGORY_TYPE_REMOTE_ARTISTS(22),
        CATEGORY_TYPE_SEARCH(23),
        CATEGORY_TYPE_REMOTE_PLAYLISTS(24),
        CATEGORY_TYPE_DECADES(25),
        CATEGORY_TYPE_MOODS_AND_ACTIVITIES(26),
        CATEGORY_TYPE_GENRES_STATION(27),
        CATEGORY_TYPE_PODCASTS(28),
        CATEGORY_TYPE_FOLLOWING(29),
        CATEGORY_TYPE_PLAYING_NOW(30),
        CATEGORY_TYPE_CACHE_ITEMS(100);

        private final int mValue;

        CATEGORY_TYPE(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Value 7 is skipped and UNKNOWN (100) is the default CategoryItem item type, so getValue()
     * equals ordinal() only up to TRACK_COVER.
     */
    enum CATEGORY_ITEM_TYPE implements Serializable {
        CATEGORY_ITEM_TYPE_TRACK(0),
        CATEGORY_ITEM_TYPE_ALBUM(1),
        CATEGORY_ITEM_TYPE_ARTIST(2),
        CATEGORY_ITEM_TYPE_GENRE(3),
        CATEGORY_ITEM_TYPE_FOLDER(4),
        CATEGORY_ITEM_TYPE_COVER(5),
        CATEGORY_ITEM_TYPE_TRACK_COVER(6),
        CATEGORY_ITEM_TYPE_PLAYLIST(8),
        CATEGORY_ITEM_TYPE_STATION(9),
        CATEGORY_ITEM_TYPE_PODCAST(10),
        CATEGORY_ITEM_TYPE_CACHE_ITEM(99),
        CATEGORY_ITEM_TYPE_UNKNOWN(100);

        private final int mValue;

        CATEGORY_ITEM_TYPE(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Values follow declaration order, 0 to 5. The base CategoryItem.getSupportedCapabilities
     * throws NOT_SUPPORTED rather than returning any of them.
     */
    enum CATEGORY_ITEM_CAPABILITY implements Serializable {
        CATEGORY_ITEM_CAPABILITY_FOLLOW(0),
        CATEGORY_ITEM_CAPABILITY_DELETE(1),
        CATEGORY_ITEM_CAPABILITY_DOWNLOAD(2),
        CATEGORY_ITEM_CAPABILITY_FAVORITE(3),
        CATEGORY_ITEM_CAPABILITY_SAVE(4),
        CATEGORY_ITEM_CAPABILITY_ADD_TO_PLAYLIST(5);

        private final int mValue;

        CATEGORY_ITEM_CAPABILITY(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Values run 0 to 48 without gaps in declaration order, so getValue() equals ordinal() here.
     * Keeping that match means appending new constants with the next value.
     */
    enum CATEGORY_ITEM_PROPERTY implements Serializable {
        CATEGORY_ITEM_PROPERTY_ARTIST(0),
        CATEGORY_ITEM_PROPERTY_GENRE(1),
        CATEGORY_ITEM_PROPERTY_ALBUM(2),
        CATEGORY_ITEM_PROPERTY_FAVORITE(3),
        CATEGORY_ITEM_PROPERTY_BIT_RATE(4),
        CATEGORY_ITEM_PROPERTY_YEAR(5),
        CATEGORY_ITEM_PROPERTY_SAMPLE_RATE(6),
        CATEGORY_ITEM_PROPERTY_CHANNELS(7),
        CATEGORY_ITEM_PROPERTY_DURATION(8),
        CATEGORY_ITEM_PROPERTY_SIZE(9),
        CATEGORY_ITEM_PROPERTY_RATING(10),
        CATEGORY_ITEM_PROPERTY_NUMBER(11),
        CATEGORY_ITEM_PROPERTY_URL(12),
        CATEGORY_ITEM_PROPERTY_FILENAME(13),
        CATEGORY_ITEM_PROPERTY_FULL_PATH(14),
        CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED(15),
        CATEGORY_ITEM_PROPERTY_MIME_TYPE(16),
        CATEGORY_ITEM_PROPERTY_FOLDER_ID(17),
        CATEGORY_ITEM_PROPERTY_CREATION_DATE(18),
        CATEGORY_ITEM_PROPERTY_NEEDS_PARSING(19),
        CATEGORY_ITEM_PROPERTY_EXTENSION(20),
        CATEGORY_ITEM_PROPERTY_TITLE(21),
        CATEGORY_ITEM_PROPERTY_META(22),
        CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID(23),
        CATEGORY_ITEM_PROPERTY_RECORD(24),

        CATEGORY_ITEM_PROPERTY_COVER_SIZE(25),
        CATEGORY_ITEM_PROPERTY_COVER_OFFSET(26),

        CATEGORY_ITEM_PROPERTY_LIKED(27),
        CATEGORY_ITEM_PROPERTY_DISLIKED(28),
        CATEGORY_ITEM_PROPERTY_OFFLINE(29),
        CATEGORY_ITEM_PROPERTY_CACHE_PROGRESS(30),

        CATEGORY_ITEM_PROPERTY_COVER_ID(31),
        CATEGORY_ITEM_PROPERTY_DESCRIPTION(32),
        CATEGORY_ITEM_PROPERTY_EXTENDED_DESCRIPTION(33),

        CATEGORY_ITEM_PROPERTY_COVER_URL(34),
        CATEGORY_ITEM_PROPERTY_COVER_FILE_PATH(35),
        CATEGORY_ITEM_PROPERTY_COVER_TRACK_FILE_PATH(36),

        CATEGORY_ITEM_PROPERTY_TRANSITION_NAME_COVER(37),
        CATEGORY_ITEM_PROPERTY_TRANSITION_NAME_TITLE(38),
        CATEGORY_ITEM_PROPERTY_TRANSITION_NAME_DESCRIPTION(39),
        CATEGORY_ITEM_PROPERTY_POSITION(40),
        CATEGORY_ITEM_PROPERTY_FOLLOW(41),
        CATEGORY_ITEM_PROPERTY_DOWNLOAD(42),
        CATEGORY_ITEM_PROPERTY_SAVE(43),
        CATEGORY_ITEM_PROPERTY_DELETE(44),
        CATEGORY_ITEM_PROPERTY_MUTABLE(45),
        CATEGORY_ITEM_PROPERTY_PARENT_ID(46),
        CATEGORY_ITEM_PROPERTY_LAST_TRACK_LISTENED_INDEX(47),
        CATEGORY_ITEM_PROPERTY_LAST_MODIFIED(48);

        private final int mValue;

        CATEGORY_ITEM_PROPERTY(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Values start at 1, so getValue() is ordinal() plus one. For example, LIKE has ordinal 1 and
     * value 2.
     */
    enum PROPERTY_COMPARE_OPERATOR {
        PROPERTY_COMPARE_OPERATOR_EQUAL(1),
        PROPERTY_COMPARE_OPERATOR_LIKE(2),
        PROPERTY_COMPARE_OPERATOR_SOUNDEX(3);

        private final int mValue;

        PROPERTY_COMPARE_OPERATOR(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * No explicit values are given; NONE is the sort that the short CategoryItem overloads pass.
     */
    public enum CATEGORY_SORT_TYPE {
        CATEGORY_SORT_TYPE_NONE,
        CATEGORY_SORT_TYPE_TITLE,
        CATEGORY_SORT_TYPE_FILENAME,
        CATEGORY_SORT_TYPE_TRACKNUM,
        CATEGORY_SORT_TYPE_ALBUM,
        CATEGORY_SORT_TYPE_FOLDER,
        CATEGORY_SORT_TYPE_LAST_TIME_LISTENED,
        CATEGORY_SORT_TYPE_LISTEN_COUNT,
        CATEGORY_SORT_TYPE_RATING
    }

    /**
     * Holds one comparison of an item property against an int, with the property and operator
     * reduced to their getValue() ints. For example, NUMBER with EQUAL and 3 stores name 11,
     * operator 1 and value 3. A null property or operator throws NullPointerException in the
     * constructor.
     */
    final class SearchFilter {
        /**
         * Because the class is final, protected here amounts to access within com.telvitor.db.
         */
        protected int name;

        protected int operator;

        protected int value;

        public SearchFilter(CATEGORY_ITEM_PROPERTY name, PROPERTY_COMPARE_OPERATOR operator, int value) {
            this.name = name.getValue();
            this.operator = operator.getValue();
            this.value = value;
        }
    }
}
