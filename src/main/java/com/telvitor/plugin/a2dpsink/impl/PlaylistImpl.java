/*
 * Single on-the-go playlist that always reports one track id, 0, and hands out the current
 * TrackImpl instance for any index. Track lists and title changes are discarded, and the title is
 * derived from the playlist id instead of stored.
 */
package com.telvitor.plugin.a2dpsink.impl;

import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Playlist;
import com.telvitor.db.models.Track;

public final class PlaylistImpl extends Playlist {
    public static final int PLAYLIST_ONTHEGO = 0;

    /**
     * Created on the first getInstance call with id PLAYLIST_ONTHEGO; the public constructor can
     * still make other instances with different ids.
     */
    private static PlaylistImpl sInstance;
    protected String path = "";

    public PlaylistImpl(int id) {
        super(id);
    }

    public static synchronized PlaylistImpl getInstance() {
        if (sInstance == null) {
            sInstance = new PlaylistImpl(PLAYLIST_ONTHEGO);
        }

        return sInstance;
    }

    @Override
    public void setTracks(int[] tracks) throws MediaDBException {

    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE type, IMediaDB.CATEGORY_RETRIEVE_TYPE up) throws MediaDBException {
        return new int[] {0};
    }

    @Override
    public Track getTrack(int i) throws MediaDBException {
        return TrackImpl.getInstance();
    }

    @Override
    public int getTrackIndexByTrackID(int i) throws MediaDBException {
        // Every track id maps to position 0, matching the one-entry list from getTracks.
        return 0;
    }

    @Override
    public String getTitle() {
        // Id 0 yields the fixed on-the-go name; any other id, only possible through the public
        // constructor, yields the placeholder name.
        switch (getID()) {
        case PLAYLIST_ONTHEGO:
            return "On The Go";
        default:
            return "[no name]";
        }
    }

    @Override
    public void setTitle(String title) throws MediaDBException {
    }

    @Override
    public String getURL() {
        return path;
    }

}
