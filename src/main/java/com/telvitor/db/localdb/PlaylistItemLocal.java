/*
 * Represents one stored playlist as a category item whose fields are loaded from the local MediaDB
 * at construction. Numeric property writes reload those fields afterwards. Getters answer from the
 * fields and defer other properties to CategoryItem, while setters write through mMediaDB. parse()
 * turns a playlist file on disk into track IDs: it finds the file under path or the media root and
 * reads it with SpecificPlaylistFactory. It then resolves each media entry to an existing file,
 * retrying without a leading track number, looks up each track ID and stores the list with
 * setTracks.
 */
package com.telvitor.db.localdb;

import android.text.TextUtils;

import com.telvitor.dashlinq.utils.DataInfoUtils;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB.CATEGORY_ITEM_CAPABILITY;
import com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY;
import com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_SORT_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.IMediaDB.OPERATION_PRIORITY;
import com.telvitor.db.IMediaDB.SearchFilter;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.parser.playlist.AbstractPlaylistComponent;
import com.telvitor.parser.playlist.Media;
import com.telvitor.parser.playlist.SpecificPlaylist;
import com.telvitor.parser.playlist.SpecificPlaylistFactory;
import com.telvitor.utils.ArrayUtils;
import com.telvitor.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TITLE;
import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PLAYLIST;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS;

class PlaylistItemLocal extends CategoryItem {

    private static final String TAG = "PlaylistItemLocal";

    /**
     * Matches file names that start with one to nine digits, such as "07 Intro.mp3"; it only gates
     * the stripping step below.
     */
    private static final Pattern START_NUMBERS_PATTERN = Pattern.compile("^[0-9]{1,9}.*$");
    /**
     * Removes the first run of one to nine digits followed by whitespace, so "07 Intro.mp3"
     * becomes "Intro.mp3".
     */
    private static final Pattern REPLACE_NUMBERS_PATTERN = Pattern.compile("[0-9]{1,9}\\s+");

    private final MediaDB mMediaDB;

    /**
     * Folder holding the playlist file; empty or a lone separator means the media root from
     * mMediaDB.getMediaPath() is used instead, both in parse() and for the full-path property.
     */
    protected String path = "";
    protected int folderID;
    protected int lastTrack;
    protected int lastTrackPosition;
    protected boolean offline;

    protected boolean needsParsing;
    protected Date creationDate;
    /**
     * -1 means the playlist has no cover of its own, so getCover falls back to the base class.
     */
    protected int coverID;

    /**
     * Loads the record at once through readItem, so construction fails with MediaDBException when
     * the ID cannot be read.
     */
    PlaylistItemLocal(final MediaDB mediaDB, final int id) throws MediaDBException {
        super(CATEGORY_ITEM_TYPE_PLAYLIST, id);
        mMediaDB = mediaDB;

        readItem();
    }

    /**
     * Resolves a playlist entry in four tries and returns the first file that exists. It tries the
     * entry relative to the playlist folder, then that file without its leading track number. Next
     * comes the entry as a path on its own (absolute, or relative to the working directory), then
     * that path without the number. Returns null when none exist.
     */
    private static File getFileTrack(final File PlaylistDir, final String songPlaylist) {

        File track = new File(PlaylistDir, songPlaylist);
        if (track.exists()) {
            return track;
        }
        track = getFileTrackWithoutTrackNumber(track);

        if (track != null && track.exists()) {
            return track;
        }
        track = new File(songPlaylist);
        if (track.exists()) {
            return track;
        }
        track = getFileTrackWithoutTrackNumber(track);
        if (track != null && track.exists()) {
            return track;
        }
        return null;
    }

    /**
     * Returns null when the name does not start with digits; when the digits are not followed by
     * whitespace the name can come back unchanged, e.g. "01-Intro.mp3", so the caller's exists()
     * check simply repeats.
     */
    private static File getFileTrackWithoutTrackNumber(final File file) {
        final String fileName = file.getName();

        if (START_NUMBERS_PATTERN.matcher(fileName).matches()) {
            final String replaced = REPLACE_NUMBERS_PATTERN.matcher(fileName).replaceFirst("");
            return new File(file.getParentFile(), replaced);
        }
        return null;
    }

    /**
     * Passes this instance to mMediaDB.getItem for the stored record; a failure is logged as a
     * warning and rethrown to the caller.
     */
    private void readItem() throws MediaDBException {
        try {
            mMediaDB.getItem(getType(), getID(), this);
        } catch (MediaDBException e) {
            Logger.w(e.getMessage());
            throw e;
        }
    }

    @Override
    public Category[] getCategories() {
        // A playlist exposes only the songs category as its child category.
        return new Category[]{
                new CategoryLocal(mMediaDB, CATEGORY_TYPE_SONGS)
        };
    }

    @Override
    public CoverCategoryItem getCover() throws MediaDBException {
        // A stored cover that turns out empty is skipped, falling through to the base class cover.
        if (coverID != -1) {
            CoverCategoryItem cover = new CoverItemLocal(mMediaDB, coverID);
            if (!cover.isEmpty()) {
                return cover;
            }
        }
        return super.getCover();
    }

    @Override
    public String[] getExtendedTitle() {

        try {
            // Yields a single description string; if building it fails, the trace is printed and
            // an empty array is returned.
            final String description = DataInfoUtils.getCategoryItemDescription(this);
            return new String[]{description};
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
        return new String[0];
    }

    @Override
    public String getProperty(CATEGORY_ITEM_PROPERTY property) {
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_META:
                return meta;
            case CATEGORY_ITEM_PROPERTY_URL:
                return path;
            case CATEGORY_ITEM_PROPERTY_FILENAME:
                return getTitle();

            case CATEGORY_ITEM_PROPERTY_FULL_PATH:
                // With path "" and title "mix.m3u" this gives the media root plus "mix.m3u"; the
                // title serves as the file name, as for FILENAME above.
                final String folder = TextUtils.isEmpty(path) || path.equals(File.separator) ? mMediaDB.getMediaPath() : path;
                return new File(folder, getTitle()).getAbsolutePath();
            default:
                break;
        }

        return super.getProperty(property);
    }

    @Override
    public long getPropertyLong(CATEGORY_ITEM_PROPERTY property) {
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_OFFLINE:
                return offline ? 1 : 0;
            case CATEGORY_ITEM_PROPERTY_CREATION_DATE:
                // Milliseconds since the epoch, or 0 when no date was loaded.
                return creationDate != null ? creationDate.getTime() : 0L;
            case CATEGORY_ITEM_PROPERTY_FOLDER_ID:
                return folderID;
            case CATEGORY_ITEM_PROPERTY_NEEDS_PARSING:
                return needsParsing ? 1 : 0;
            case CATEGORY_ITEM_PROPERTY_LAST_TRACK_LISTENED_INDEX:
                return lastTrack;
            case CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED:
                return lastTrackPosition;
            case CATEGORY_ITEM_PROPERTY_COVER_ID:
                return coverID;
        }
        return super.getPropertyLong(property);
    }

    @Override
    public List<CATEGORY_ITEM_CAPABILITY> getSupportedCapabilities() {
        // Base capabilities, when the base class can report them, plus adding to a playlist; a
        // MediaDBException from the base leaves only that one entry.
        List<CATEGORY_ITEM_CAPABILITY> capabilities = new ArrayList<>();
        try {
            capabilities.addAll(super.getSupportedCapabilities());
        } catch (MediaDBException ignored) {
        }
        capabilities.add(CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_ADD_TO_PLAYLIST);
        return capabilities;
    }

    @Override
    public TrackCategoryItem getTrack(int id) throws MediaDBException {
        return new TrackItemLocal(mMediaDB, id);
    }

    @Override
    public int[] getTracks(CATEGORY_SORT_TYPE sortType, CATEGORY_RETRIEVE_TYPE operationPeriod, SearchFilter filter, OPERATION_PRIORITY priority) throws MediaDBException {
        // Track IDs come from the database's playlist-to-tracks relation for mID, not from the
        // file; the priority argument is not passed on.
        return mMediaDB.getItems(CATEGORY_TYPE_PLAYLISTS, mID, CATEGORY_TYPE_TRACKS, sortType, operationPeriod, filter);
    }

    @Override
    public CATEGORY_TYPE getType() {
        return CATEGORY_TYPE_PLAYLISTS;
    }

    /**
     * Returns true without reading the file when parsing is not flagged or tracks already exist; a
     * failed count is ignored so the file is parsed anyway. Returns false when the file is missing
     * or unreadable, no track resolves, or setTracks fails.
     */
    public boolean parse() {
        if (!needsParsing) {
            return true;
        }

        try {
            if (getCategoryItemsCount(CATEGORY_TYPE_TRACKS) > 0) {
                return true;
            }
        } catch (MediaDBException ignored) {
        }

        String strPathPlaylist = mMediaDB.getMediaPath();
        if (!TextUtils.isEmpty(path) && !path.equals(File.separator)) {
            strPathPlaylist = path;
        }

        final File PlaylistDir = new File(strPathPlaylist);
        // The title doubles as the playlist's file name inside that folder.
        final File PlaylistFile = new File(PlaylistDir, title);
        if (!PlaylistFile.exists()) {
            return false;
        }

        SpecificPlaylist playlist = null;
        try {
            playlist = SpecificPlaylistFactory.getInstance().readFrom(PlaylistFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (playlist == null) {
            return false;
        }

        // Only direct children of the root sequence are read, and only Media components among them
        // contribute tracks.
        final AbstractPlaylistComponent[] components = playlist.toPlaylist().getRootSequence().getComponents();

        final List<Integer> arrTrackID = new ArrayList<>();
        for (AbstractPlaylistComponent component : components) {
            if (component instanceof Media) {
                final Media mediaComponent = ((Media) component);
                try {
                    // The URL path is percent-decoded, so "My%20Mix/01%20Intro.mp3" becomes "My
                    // Mix/01 Intro.mp3" before the file lookup.
                    final String songPlaylist = URLDecoder.decode(mediaComponent.getSource().getURL().getPath(), "UTF-8");
                    if (!TextUtils.isEmpty(songPlaylist)) {
                        File trackData = getFileTrack(PlaylistDir, songPlaylist);
                        if (trackData == null) {
                            continue;
                        }

                        // The lookup uses the resolved file's folder and name; entries unknown to
                        // the database (-1) are dropped, while repeated entries are kept in
                        // playlist order.
                        int track_id = mMediaDB.findTrackID(trackData.getParent(), trackData.getName());

                        if (track_id != -1) {
                            arrTrackID.add(track_id);
                        }
                    }
                } catch (MalformedURLException | UnsupportedEncodingException | MediaDBException e) {
                    // One bad entry is logged and skipped; the loop goes on with the rest.
                    Logger.e(TAG, "Track with playlist not found. " + e.getMessage());
                }
            }
        }

        final int[] tracks = ArrayUtils.toIntArray(arrTrackID);
        // No matched tracks counts as failure, and nothing is written to the database.
        if (tracks.length == 0) {
            return false;
        }

        try {
            setTracks(tracks);
        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
            return false;
        }

        return true;
    }

    @Override
    public CategoryItem setProperty(CATEGORY_ITEM_PROPERTY property, String value) throws MediaDBException {
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_META:
                // The database is written first, so if it throws, the cached meta keeps its old
                // value.
                mMediaDB.setItemMeta(getType(), getID(), value);
                meta = value;
                break;
            default:
                super.setProperty(property, value);
        }
        return this;
    }

    @Override
    public long setPropertyLong(CATEGORY_ITEM_PROPERTY property, long value) throws MediaDBException {
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_OFFLINE:
                // Offline is stored as 0 or 1, e.g. 5 becomes 1; creation date arrives in
                // milliseconds and is stored in seconds, e.g. 1500 becomes 1.
                value = value != 0 ? 1 : 0;
                break;
            case CATEGORY_ITEM_PROPERTY_CREATION_DATE:
                value /= 1000;
                break;
        }

        try {
            // The value is narrowed to int for storage, then readItem reloads the fields; errors
            // are logged and rethrown, and the normalised value is returned.
            mMediaDB.setItemProperty(getType(), getID(), property, (int) value);

            readItem();
        } catch (MediaDBException e) {
            Logger.e(PlaylistItemLocal.class.getSimpleName(), e.getMessage(), e);
            throw e;
        }


        return value;
    }

    @Override
    public void setTitle(final String title) throws MediaDBException {
        // The cached title changes before the database write, so a failed write leaves the
        // in-memory title already updated.
        this.title = title;
        mMediaDB.setItemProperty(CATEGORY_TYPE_PLAYLISTS, getID(), CATEGORY_ITEM_PROPERTY_TITLE, title);
    }

    @Override
    public void setTracks(final int[] ids) throws MediaDBException {
        mMediaDB.setPlaylistTracks(this, ids);
    }

    @Override
    public String toString() {
        // The second number prints as 0, and the date prints as 0 when none was loaded.
        return String.format(Locale.US, "playlist #%d (%d) %s, needsParsing=%b, date=%s, path=%s ",
                getID(), 0, getTitle(), needsParsing,
                creationDate != null ? new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(creationDate) : 0,
                path);
    }
}
