/*
 * Playlist model backed by MediaDB. When the active plugin is GMUSIC, the title is treated as
 * "display title|remote id" split on '|'. getTitle returns the first part and getGooglePlaylistID
 * the second. Tracks are read from MediaDB as this playlist's children. setTitle and setTracks
 * write to MediaDB and then call sync so the change is persisted.
 */
package com.telvitor.core.media.db.models;

import android.text.TextUtils;

import com.telvitor.core.player.App;
import com.telvitor.core.player.utils.DataInfoUtils;
import com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_SORT_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Cover;
import com.telvitor.db.models.Playlist;
import com.telvitor.db.models.Track;
import com.telvitor.media.MediaDB;
import com.telvitor.plugin.Plugin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class PlaylistImpl extends Playlist {

    protected boolean needsParsing;
    protected int folderID;
    /**
     * Starts empty. An empty URL is one of the two conditions isUserPlaylist checks.
     */
    protected String path = "";
    protected Date creationDate;

    public PlaylistImpl(int id) {
        super(id);
    }

    public Date getCreationDate() {
        return creationDate;
    }

    @Override
    public String[] getExtendedTitle() {
        StringBuilder extTitle = new StringBuilder();
        try {
            extTitle.append(DataInfoUtils.getCategoryItemDescription(this));
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
        return new String[]{extTitle.toString()};
    }

    public int getFolderID() {
        return folderID;
    }

    /**
     * The pipe is escaped because split takes a regex, where a bare '|' means alternation.
     * Example: "Mix|abc" gives "abc", while "Mix" has only one part and gives "".
     */
    public String getGooglePlaylistID() {
        if (App.getPlayerManager().getPluginId() == Plugin.GMUSIC) {
            final String[] splits = title.split("\\|");
            if (splits.length > 1) {
                return splits[1];
            }
        }
        return "";
    }

    @Override
    public String getTitle() {
        if (App.getPlayerManager().getPluginId() == Plugin.GMUSIC) {
            final String[] splits = title.split("\\|");
            // A title of "|" splits into an empty array, because split drops trailing empty
            // strings, so the check falls back to super.getTitle(). "Mix|abc" gives "Mix".
            if (splits.length > 0) {
                return splits[0];
            }
        }
        return super.getTitle();
    }

    @Override
    public Track getTrack(int trackIndex) throws MediaDBException {
        return (Track) MediaDB.getInstance().getItem(CATEGORY_TYPE.CATEGORY_TYPE_TRACK, trackIndex);
    }

    /**
     * Linear scan of the unsorted leaf ids that returns the position of the first match, or -1 if
     * there is none. Example: for [7, 3, 9] and trackID 9 it returns 2.
     */
    @Override
    public int getTrackIndexByTrackID(int trackID) throws MediaDBException {
        final int[] tracks = getTracks(CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE, CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF);
        int index = 0;
        for (int i : tracks) {
            if (trackID == i) {
                return index;
            }
            index++;
        }

        return -1;
    }

    @Override
    public int[] getTracks(CATEGORY_SORT_TYPE sort, CATEGORY_RETRIEVE_TYPE retrieve) throws MediaDBException {
        // Sort and retrieve are not passed, so the order is the one MediaDB stores for the
        // playlist.
        return MediaDB.getInstance().getItems(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, getID(), CATEGORY_TYPE.CATEGORY_TYPE_TRACK);
    }

    @Override
    public int[] getMoreTracks(CATEGORY_SORT_TYPE sort, CATEGORY_RETRIEVE_TYPE retrieve) throws MediaDBException {
        return new int[0];
    }

    @Override
    public String getURL() {
        return path;
    }

    public boolean isUserPlaylist() {
        // A user playlist has no path and no second title part. "Mix|abc" is not one, but "Mix|"
        // is, because the trailing empty part is dropped and only one element is left.
        return TextUtils.isEmpty(getURL()) && title.split("\\|").length == 1;
    }

    public boolean needsParsing() {
        return needsParsing;
    }

    @Override
    public Cover getCover() {
        return null;
    }

    @Override
    public void setCover(Cover cover) throws MediaDBException {

    }

    @Override
    public void setTitle(String title) throws MediaDBException {
        // The field is set before the write, so getTitle shows the new value at once. sync then
        // persists the change.
        this.title = title;
        MediaDB.getInstance().setCategoryTitle(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, getID(), this.title);
        MediaDB.getInstance().sync();
    }

    @Override
    public void setTracks(int[] tracks) throws MediaDBException {
        MediaDB.getInstance().setPlaylistTracks(this, tracks);
        MediaDB.getInstance().sync();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append(" needsParsing= ").append(needsParsing);
        // The creation date is printed as year-month-day using the root locale, so the output does
        // not depend on the device language.
        sb.append(" date= ").append(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(creationDate));
        sb.append(" path= ").append(path);
        return sb.toString();
    }
}
