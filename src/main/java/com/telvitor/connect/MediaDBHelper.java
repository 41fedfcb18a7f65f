/*
 * Turns the media database into the byte payloads and name lists that the connect protocol sends,
 * by resolving a protocol group byte and position into a category item, and that item into tracks.
 * Most lookups follow one path: the group byte is mapped to a database category, the category's
 * item ids are read at real-time priority, the position indexes that id array, and the item is
 * then fetched by that id. Names are transliterated when the peer lacks UTF-8 and then trimmed so
 * their encoded length fits one length byte. Database failures are logged and mostly rethrown as
 * InternalErrorException, while bad positions become ParamsInvalidException or
 * ParamsOutOfBoundsException; getGroupIndex and getItemsCount instead return -1 or 0.
 */
package com.telvitor.connect;

import androidx.core.util.Pair;

import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.connect.ConnectExceptions.InternalErrorException;
import com.telvitor.connect.ConnectExceptions.InvalidGroupException;
import com.telvitor.connect.ConnectExceptions.ParamsInvalidException;
import com.telvitor.connect.ConnectExceptions.ParamsOutOfBoundsException;
import com.telvitor.dashlinq.utils.MediaPathUtils;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.MediaPathItem;

import java.util.Locale;

import static com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC;
import static com.telvitor.media.IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW;

class MediaDBHelper {

    public static final String TAG = MediaDBHelper.class.getSimpleName();
    /**
     * The cap counts encoded bytes and is applied after transliteration.
     */
    private static final int MAX_STRING_SIZE = 255;

    /**
     * Builds the track tag record: a 4-byte track id, then title, artist, album and genre, each as
     * one length byte followed by its bytes, then a 2-byte year and a 2-byte track number.
     */
    static byte[] buildTrackID3Info(TrackCategoryItem track, boolean utf8Encoding) throws InternalErrorException {

        if (track == null) throw new InternalErrorException("track is null");

        if (ProtocolLogger.DEBUG) ProtocolLogger.logD(TAG, "buildResponse track# " + track.getID() + ", utf8Encoding= " + utf8Encoding);

        String trackName = track.getTitle();
        // When the peer cannot take UTF-8, each of the four text fields is transliterated before
        // it is trimmed.
        if (!utf8Encoding) trackName = Translit.translit(trackName);

        String artist = track.getArtistName();
        if (!utf8Encoding) artist = Translit.translit(artist);

        String album = track.getAlbumName();
        if (!utf8Encoding) album = Translit.translit(album);

        String genre = track.getGenreName();
        if (!utf8Encoding) genre = Translit.translit(genre);

        // Trimming keeps each field at 255 encoded bytes or fewer, so its length fits the single
        // byte written before it; a 300-byte title loses trailing code points until it reaches 255
        // bytes or fewer.
        trackName = fitEncodedLength(trackName);
        artist = fitEncodedLength(artist);
        album = fitEncodedLength(album);
        genre = fitEncodedLength(genre);

        int trackIndex = track.getTrackNum();
        // The year is narrowed to 16 bits for its 2-byte slot, and the track number is narrowed
        // the same way when it is written.
        short year = (short) track.getYear();

        // The size is 4 for the id, one length byte plus the bytes of each of the four strings,
        // and 2 + 2 + 2 at the end; four 10-byte strings give 4 + 44 + 6 = 54 bytes. Only the year
        // and track number are written after the strings, so the last 2 bytes stay zero.
        byte[] response = new byte[4 + 1 + artist.getBytes().length + 1 + album.getBytes().length + 1 + genre.getBytes().length + 1 + trackName.getBytes().length + 2 + 2 + 2];

        if (ProtocolLogger.DEBUG) ProtocolLogger.logI(TAG, "trackName = " + trackName + " artist = " + artist + " album = " + album + " genre = " + genre + " year = " + year + " response length = " + response.length);

        int offset = 0;

        ProtocolHelper.writeInt(response, offset, track.getID());
        offset += 4;

        // Strings are written in title, artist, album, genre order, unlike the order in the size
        // sum; only the total matters there.
        response[offset++] = (byte) trackName.getBytes().length;
        ProtocolHelper.writeBytes(response, offset, trackName.getBytes());
        offset += trackName.getBytes().length;

        response[offset++] = (byte) artist.getBytes().length;
        ProtocolHelper.writeBytes(response, offset, artist.getBytes());
        offset += artist.getBytes().length;

        response[offset++] = (byte) album.getBytes().length;
        ProtocolHelper.writeBytes(response, offset, album.getBytes());
        offset += album.getBytes().length;

        response[offset++] = (byte) genre.getBytes().length;
        ProtocolHelper.writeBytes(response, offset, genre.getBytes());
        offset += genre.getBytes().length;

        ProtocolHelper.writeShort(response, offset, year);
        offset += 2;
        ProtocolHelper.writeShort(response, offset, (short) trackIndex);

        return response;
    }

    /**
     * Builds the stream info record: file size (4), sample rate (4), channel count (1), bit rate
     * (4), the mime slot of its char count plus one byte, duration (4) and player id (2). With
     * planB the channel count, sample rate and bit rate are fixed at 2, 44100 and 1411200 instead
     * of the track's own values.
     */
    static byte[] buildTrackInfo(String mime, TrackCategoryItem track, boolean planB, short playerId) throws InternalErrorException {
        if (track == null) throw new InternalErrorException("track is null");

        int trackID = track.getID();
        byte channels = (byte) (planB ? 2 : track.getChannels());
        int bitRate = planB ? 1411200 : track.getBitRate();
        int sampleRate = planB ? 44100 : track.getSampleRate();
        int mimeLength = mime.length();
        // A size or duration of zero is sent as Integer.MAX_VALUE, and the size is narrowed to
        // int.
        int size = (int) (track.getSize() == 0 ? Integer.MAX_VALUE : track.getSize());
        int duration = track.getDuration() == 0 ? Integer.MAX_VALUE : track.getDuration();

        if (ProtocolLogger.DEBUG) ProtocolLogger.logD(TAG, "buildResponse track# " + trackID);

        int offset = 0;

        // The total is 20 bytes plus the mime length; for audio/wav that is 20 + 9 = 29.
        byte[] response = new byte[4 + 4 + 1 + 4 + mimeLength + 1 + 4 + 2];

        if (ProtocolLogger.DEBUG) ProtocolLogger.logI(TAG, "mimeType = " + mime + " fileSize = " + size + " sampleRate = " + sampleRate
                + " channels = " + channels + " bitRate = " + bitRate + " track duration= " + duration + " response length = " + response.length);


        // The bit rate is written ahead at offset 9 (4 + 5), past the sample rate and channel
        // byte, and the sequential writes below step over it. For WAV the size is always
        // Integer.MAX_VALUE and the bit rate is sampleRate * channels * 16, e.g. 44100 * 2 * 16 =
        // 1411200.
        if (mime.equals("audio/wav")) {
            ProtocolHelper.writeInt(response, offset, Integer.MAX_VALUE);
            offset += 4;
            ProtocolHelper.writeInt(response, offset + 5, sampleRate * channels * 2 * 8);
        } else {
            ProtocolHelper.writeInt(response, offset, size);
            offset += 4;
            ProtocolHelper.writeInt(response, offset + 5, bitRate);
        }
        ProtocolHelper.writeInt(response, offset, sampleRate);
        offset += 4;

        response[offset++] = channels;
        // skip the bit rate written above
        offset += 4;

        ProtocolHelper.writeString(response, offset, mime);
        // The mime slot takes one byte more than the string's char count, which matches the +1 in
        // the array size.
        offset += 1 + mime.length();
        ProtocolHelper.writeInt(response, offset, duration);
        offset += 4;

        ProtocolHelper.writeShort(response, offset, playerId);
        return response;
    }

    /**
     * Returns every track id under item 0 of the songs category.
     */
    static int[] getAllTracks(IMediaDB mediaDB) throws MediaDBException {
        return mediaDB
                .getCategory(MEDIA_CONTROL_ORIGIN_HW, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS)
                .getItem(0)
                .getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
    }

    /**
     * Every category lookup in this class uses the MEDIA_CONTROL_ORIGIN_HW view.
     */
    static Category getCategory(IMediaDB db, IMediaDB.CATEGORY_TYPE type) throws MediaDBException {
        return db.getCategory(MEDIA_CONTROL_ORIGIN_HW, type);
    }

    /**
     * Resolves a group byte and a position to a category item. When the flag is false and the
     * request is playlists position 0, the current media-control item is returned if one is set;
     * otherwise the position indexes the group's category.
     */
    static CategoryItem getGroup(IMediaDB db, byte group, short groupPos, boolean alwaysUseMediaCtrlItem) throws InternalErrorException, InvalidGroupException, ParamsOutOfBoundsException, MediaDBException {
        // Return an item that has been requested through media control if it exists
        if (!alwaysUseMediaCtrlItem && group == Protocol.GROUP_PLAYLISTS && groupPos == 0) {
            IMediaControl mediaControl = StreamServiceConnection.get().getMediaControl();
            CategoryItem item = mediaControl.getMediaState(MEDIA_CONTROL_ORIGIN_HW).mCategoryItem;
            if (item != null) {
                if (ProtocolLogger.DEBUG) ProtocolLogger.logD(TAG, "Playing now is requested, return playing item: " + item);
                return item;
            }
        }
        // The inner call maps the group byte to its category and throws InvalidGroupException for
        // unknown bytes; the outer call picks the groupPos-th item and throws
        // ParamsOutOfBoundsException past the end.
        return getGroup(getGroup(db, group), groupPos);
    }

    /**
     * Finds an item's position among its category's item ids by linear search, the reverse of the
     * position lookup in getGroup. It returns -1 for a null item, for an id that is not found, and
     * for a database or null-pointer failure, which is logged rather than thrown.
     */
    static int getGroupIndex(IMediaDB db, CategoryItem category) {
        if (category == null) return -1;
        try {
            int[] items = db
                    .getCategory(MEDIA_CONTROL_ORIGIN_HW, category.getType())
                    .getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
            for (int i = 0; i < items.length; i++) {
                if (category.getID() == items[i]) return i;
            }
        } catch (MediaDBException | NullPointerException e) {
            ProtocolLogger.logE(TAG, e.getMessage(), e);
        }
        return -1;
    }

    /**
     * Returns the titles of items groupPos through endGroupPos inclusive, transliterated when
     * needed and capped in length, so the result has endGroupPos - groupPos + 1 entries; for
     * example, 2..4 yields three names.
     */
    public static String[] getItems(IMediaDB mediaDB, byte group, short groupPos, short endGroupPos, boolean utf8Encoding) throws InternalErrorException, InvalidGroupException, ParamsInvalidException, MediaDBException {

        int outPos, itemIndex;

        int itemsCount = endGroupPos - groupPos;

        // A negative start or an end before the start is rejected before any database access.
        if (groupPos < 0 || itemsCount < 0) throw new ParamsInvalidException("params invalid");

        Category category = MediaDBHelper.getGroup(mediaDB, group);

        int[] tempItems;
        try {
            tempItems = category
                    .getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        } catch (MediaDBException e) {
            ProtocolLogger.logE(TAG, e.getMessage(), e);
            throw new InternalErrorException("not item into category " + category.toString());
        }

        // Only the end needs a bound check here, because the start is already known to be
        // non-negative and not past the end.
        if (endGroupPos >= tempItems.length)
            throw new ParamsInvalidException(String.format(Locale.ENGLISH,
                    "category<%s> is out bounds (%d out %d)",
                    category.toString(), endGroupPos, tempItems.length));

        String[] outCategories = new String[itemsCount + 1];

        // outPos counts up from 0 while itemIndex walks the requested range; each entry of the id
        // array is passed to getItem as the item to fetch.
        for (outPos = 0, itemIndex = groupPos; itemIndex <= endGroupPos; outPos++, itemIndex++) {

            CategoryItem categoryItem;
            try {
                categoryItem = category
                        .getItem(tempItems[itemIndex]);
            } catch (MediaDBException e) {
                ProtocolLogger.logE(TAG, e.getMessage(), e);
                throw new InternalErrorException(String.format(Locale.ENGLISH,
                        "category %s index %d is null", category.toString(), itemIndex));
            }

            if (outPos > outCategories.length)
                throw new InternalErrorException(String.format("category instance<%s> out bounds into out array ",
                        categoryItem.getTitle()));

            String categoryName = categoryItem.getTitle();

            if (!utf8Encoding) categoryName = Translit.translit(categoryName);

            outCategories[outPos] = fitEncodedLength(categoryName);
        }
        return outCategories;
    }

    /**
     * Any failure, including an unknown group byte, is logged and reported as 0 items.
     */
    static int getItemsCount(IMediaDB mediaDB, byte group) {
        try {
            return getGroup(mediaDB, group).getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME).length;
        } catch (Exception e) {
            ProtocolLogger.logE(TAG, e.getMessage(), e);
            return 0;
        }
    }

    /**
     * Builds the navigation path for a group position and pairs it with the type of the root it
     * was resolved under. It prefers the your-music root, where the group byte selects a fixed
     * child item and groupPos picks a child of that item. If that root cannot be read, it uses the
     * group's own category.
     */
    static Pair<IMediaDB.CATEGORY_TYPE, MediaPathItem[]> getMediaPath(IMediaDB mediaDB, byte group, short groupPos) throws InternalErrorException, InvalidGroupException, ParamsOutOfBoundsException, MediaDBException {
        Category rootCategory;
        try {
            rootCategory = getCategory(mediaDB, CATEGORY_TYPE_YOUR_MUSIC);
        } catch (MediaDBException e) {
            // If this category's type is not your music, resolution continues at the end of the
            // method.
            rootCategory = getGroup(mediaDB, group);
        }
        if (rootCategory.getType() == CATEGORY_TYPE_YOUR_MUSIC) {
            try {
                // Pick group type
                int groupId = getGroupItemId(group);
                // Only the playlists, artists, albums and all-songs groups have a fixed id; any
                // other byte is rejected here.
                if (groupId == -1) throw new InvalidGroupException("Invalid group: " + Integer.toString(group));
                CategoryItem groupItem = rootCategory.getItem(groupId);
                // groupPos indexes the children of that item that share its type, and the path is
                // built from the group item and the chosen child.
                CategoryItem item = getGroup(groupItem, groupPos);
                MediaPathItem[] mediaItems = MediaPathUtils.convertPathItems(groupItem, item);
                return new Pair<>(rootCategory.getType(), mediaItems);
            } catch (ParamsOutOfBoundsException e) {
                rootCategory = getGroup(mediaDB, group);
                MediaPathItem[] mediaItems;
                // Playlists position 0, the case isOnTheGoPlaylist tests, uses getItem(0) on the
                // category directly instead of indexing by position.
                if (rootCategory.getType() == CATEGORY_TYPE_PLAYLISTS && groupPos == 0) {
                    mediaItems = MediaPathUtils.convertPathItems(rootCategory.getItem(0));
                } else {
                    mediaItems = MediaPathUtils.convertPathItems(getGroup(rootCategory, groupPos));
                }
                return new Pair<>(rootCategory.getType(), mediaItems);
            }
        }

        // Under any other root, the path comes from the groupPos-th item of that root.
        MediaPathItem[] mediaItems = MediaPathUtils.convertPathItems(getGroup(rootCategory, groupPos));
        return new Pair<>(rootCategory.getType(), mediaItems);
    }

    /**
     * Returns the trackIndex-th leaf track of the resolved group item; passing false for the flag
     * lets playlists position 0 resolve to the media-control item.
     */
    public static TrackCategoryItem getTrack(IMediaDB mediaDB, byte group, short askedGroupPos, int trackIndex, boolean alwaysUseMediaCtrlItem)
            throws InternalErrorException, InvalidGroupException, ParamsInvalidException, ParamsOutOfBoundsException, MediaDBException {

        if (askedGroupPos < 0 || trackIndex < 0) throw new ParamsInvalidException("params invalid: askedGroupPos= " + askedGroupPos + ", trackIndex= " + trackIndex);

        CategoryItem item = MediaDBHelper.getGroup(mediaDB, group, askedGroupPos, alwaysUseMediaCtrlItem);

        int[] tracks;
        try {
            // A failure to list leaf track ids is reported as out of bounds rather than as an
            // internal error.
            tracks = item.getTracks(CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        } catch (MediaDBException e) {
            ProtocolLogger.logE(TAG, e.getMessage(), e);
            throw new ParamsOutOfBoundsException("Group= " + group + ", GroupPos= " + askedGroupPos + ", trackIndex= " + trackIndex + ", item= " + item);
        }

        if (trackIndex >= tracks.length)
            throw new ParamsOutOfBoundsException("Group= " + group + ", GroupPos= " + askedGroupPos + ", trackIndex= " + trackIndex + ", item= " + item + ", tracks= " + tracks.length);

        // The index selects a track id, and the track is then fetched by that id.
        return item.getTrack(tracks[trackIndex]);
    }

    /**
     * Returns the capped titles of leaf tracks start through end inclusive of the resolved group
     * item; planB is passed as the flag that, when false, lets playlists position 0 resolve to the
     * media-control item.
     */
    static String[] getTrackNames(IMediaDB mediaDB, byte group, short askedGroupPos, short start, short end, boolean planB, boolean utf8Encoding) throws InternalErrorException, InvalidGroupException, ParamsInvalidException, ParamsOutOfBoundsException, MediaDBException {

        int outPos = 0;

        // end - start is computed in int, so the two shorts cannot overflow; a negative difference
        // means the range is inverted.
        if (askedGroupPos < 0 || (end - start) < 0) throw new ParamsInvalidException("params invalid");

        // The array is sized before the group lookup, with one slot per index in the inclusive
        // range; start 0 and end 9 give 10.
        String[] outCategories = new String[end - start + 1];

        CategoryItem category = getGroup(mediaDB, group, askedGroupPos, planB);

        int[] tracks;
        try {
            tracks = category
                    .getTracks(CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        } catch (MediaDBException e) {
            ProtocolLogger.logE(TAG, e.getMessage(), e);
            throw new InternalErrorException("not tracks with category instance " + category.getTitle());
        }

        // The track count bounds the range here, after the group's leaf tracks are known.
        if (start < 0 || end >= tracks.length || start > end)
            throw new ParamsOutOfBoundsException(String.format("tracks with category<%s> is out bounds", category.getTitle()));

        for (int trackIndex = start; trackIndex <= end; trackIndex++) {

            TrackCategoryItem track;
            try {
                track = category
                        .getTrack(tracks[trackIndex]);
            } catch (MediaDBException e) {
                ProtocolLogger.logE(TAG, e.getMessage(), e);
                throw new InternalErrorException(String.format("category %s @ get item is null",
                        category.getTitle()));
            }

            if (outPos > outCategories.length)
                throw new InternalErrorException(String.format("track with category<%s> out bounds into out array ",
                        category.getTitle()));

            String trackName = track.getTitle();
            if (!utf8Encoding) trackName = Translit.translit(trackName);
            outCategories[outPos] = fitEncodedLength(trackName);
            outPos++;
        }
        return outCategories;
    }

    /**
     * Picks the groupPos-th item of a top-level category by indexing its id array and fetching
     * that id. A position outside 0..length-1 throws ParamsOutOfBoundsException, and database
     * errors are logged and rethrown as InternalErrorException.
     */
    private static CategoryItem getGroup(Category category, short groupPos) throws InternalErrorException, ParamsOutOfBoundsException {
        int[] tempItems;
        try {
            tempItems = category.getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
            if (groupPos < 0 || groupPos >= tempItems.length)
                throw new ParamsOutOfBoundsException(String.format(Locale.ENGLISH,
                        "category<%s> is out bounds (%d out %d)",
                        category.toString(), groupPos, tempItems.length));
            return category.getItem(tempItems[groupPos]);
        } catch (MediaDBException e) {
            ProtocolLogger.logE(TAG, e.getMessage(), e);
            throw new InternalErrorException(String.format("category %s @ get item is null",
                    category.toString()));
        }
    }

    /**
     * Does the same lookup one level down; only the children of the item's own type are listed and
     * indexed.
     */
    private static CategoryItem getGroup(CategoryItem category, short groupPos) throws InternalErrorException, ParamsOutOfBoundsException {
        int[] tempItems;
        try {
            tempItems = category.getCategoryItems(category.getType(), IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
            if (groupPos < 0 || groupPos >= tempItems.length)
                throw new ParamsOutOfBoundsException(String.format(Locale.ENGLISH,
                        "category<%s> is out bounds (%d out %d)",
                        category.toString(), groupPos, tempItems.length));
            return category.getCategoryItem(category.getType(), tempItems[groupPos]);
        } catch (MediaDBException e) {
            ProtocolLogger.logE(TAG, e.getMessage(), e);
            throw new InternalErrorException(String.format("category %s @ get item is null",
                    category.toString()));
        }
    }

    /**
     * Unknown group bytes map to null and become InvalidGroupException.
     */
    private static Category getGroup(IMediaDB mediaDB, byte group) throws InvalidGroupException, MediaDBException {
        IMediaDB.CATEGORY_TYPE groupType = ProtocolHelper.getGroup(group);
        if (groupType == null) throw new InvalidGroupException("Invalid group = " + group);
        return getCategory(mediaDB, groupType);
    }

    // Drops trailing code points until the encoded form fits in a single length byte
    private static String fitEncodedLength(String s) {
        // offsetByCodePoints steps back one whole code point, so surrogate pairs are never split.
        // Under a UTF-8 default charset, 130 two-byte chars (260 bytes) shrink to 127 chars (254
        // bytes) after three passes. An empty or short string is returned unchanged.
        while (s.getBytes().length > MAX_STRING_SIZE) {
            s = s.substring(0, s.offsetByCodePoints(s.length(), -1));
        }
        return s;
    }

    // Maps a protocol group to the id of its item in the "your music" category
    private static int getGroupItemId(int group) {
        // The ids are fixed constants, and any other group yields -1, which getMediaPath turns
        // into InvalidGroupException.
        if (group == Protocol.GROUP_PLAYLISTS) {
            return 20000;
        } else if (group == Protocol.GROUP_ARTISTS) {
            return 20003;
        } else if (group == Protocol.GROUP_ALBUMS) {
            return 20002;
        } else if (group == Protocol.GROUP_ALL_SONGS) {
            return 20001;
        } else {
            return -1;
        }
    }

    /**
     * True for the same playlists position 0 request that getGroup can answer with the
     * media-control item.
     */
    static boolean isOnTheGoPlaylist(byte group, short groupPos) {
        return group == Protocol.GROUP_PLAYLISTS && groupPos == 0;
    }
}
