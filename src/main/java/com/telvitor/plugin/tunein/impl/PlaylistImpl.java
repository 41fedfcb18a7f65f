/*
 * Exposes four fixed playlists chosen by numeric ID, with titles from string resources and track
 * IDs from the TuneinMediaDB singleton. getTracks picks the ID list that matches the playlist.
 * getTrack fetches the track from the matching store and stamps it with its one-based position,
 * found through getTrackIndexByTrackID. Only the on-the-go list is held in memory and is writable,
 * and setTracks also pushes it to the database.
 */
package com.telvitor.plugin.tunein.impl;

import com.telvitor.core.R;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Playlist;
import com.telvitor.db.models.Track;
import com.telvitor.plugin.tunein.TuneinMediaDB;
import com.telvitor.plugin.tunein.TuneinUtils;

public final class PlaylistImpl extends Playlist {
    /**
     * Playlist IDs passed to the constructor. Any other ID gives the fallback title, an empty
     * track list and a null track from getTrack.
     */
    public final static int PLAYLIST_ONTHEGO = 0;
    public final static int PLAYLIST_FAVORITES = 1;
    public final static int PLAYLIST_RECENTS = 2;
    public final static int PLAYLIST_RECORDS = 3;
    protected String path = "";
    /**
     * Cached on-the-go track IDs, loaded on the first getTracks call and replaced by setTracks.
     * The other playlists read the database on every call.
     */
    private int[] mTracks;


    public PlaylistImpl(int id) {
        super(id);
    }

    @Override
    public String getTitle() {
        String title;
        switch (getID()) {
            case PLAYLIST_ONTHEGO:
                title = "On The Go";
                break;
            case PLAYLIST_FAVORITES:
                title = TuneinUtils.getString(R.string.favorites_title);
                break;
            case PLAYLIST_RECENTS:
                title = TuneinUtils.getString(R.string.recents_title);
                break;
            case PLAYLIST_RECORDS:
                title = TuneinUtils.getString(R.string.records_title);
                break;
            default:
                title = "[no name]";
                break;
        }
        return title;
    }

    @Override
    public void setTitle(String title) throws MediaDBException {

    }

    @Override
    public Track getTrack(int trackID) throws MediaDBException {

        Track track = null;

        switch (getID()) {
            case PLAYLIST_ONTHEGO:
                track = TuneinMediaDB.getInstance().getTrack(trackID);
                break;
            case PLAYLIST_FAVORITES:
                track = TuneinMediaDB.getInstance().getFavorite(trackID);
                break;
            case PLAYLIST_RECENTS:
                track = TuneinMediaDB.getInstance().getRecent(trackID);
                break;
            case PLAYLIST_RECORDS:
                track = TuneinMediaDB.getInstance().getRecord(trackID);
                break;
        }

        // Track number is the one-based position in this playlist: an ID at index 2 becomes track
        // 3, and an ID missing from the list gets -1 + 1 = 0. The cast expects the database to
        // return TrackImpl objects.
        if (track != null) {
            ((TrackImpl)track).setTrackNum(getTrackIndexByTrackID(trackID) + 1);
        }

        return track;
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE sort, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieve) throws MediaDBException {
        int[] tracks;
        switch (getID()) {
            case PLAYLIST_ONTHEGO:
                // Loaded only once, so later database changes to the on-the-go list are not seen
                // unless setTracks replaces the cache.
                if (mTracks == null)
                    mTracks = TuneinMediaDB.getInstance().getOnTheGo();
                tracks = mTracks;
                break;
            case PLAYLIST_FAVORITES:
                tracks = TuneinMediaDB.getInstance().getFavorites();
                break;
            case PLAYLIST_RECENTS:
                tracks = TuneinMediaDB.getInstance().getRecents();
                break;
            case PLAYLIST_RECORDS:
                tracks = TuneinMediaDB.getInstance().getRecords();
                break;
            default:
                tracks = new int[0];
        }
        return tracks;
    }

    @Override
    public int getTrackIndexByTrackID(int trackID) throws MediaDBException {
        int[] tracks = getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF);
        // Linear search over the list in stored order, so the first match wins if an ID appears
        // twice.
        for (int i = 0; i < tracks.length; i++) {
            if (trackID == tracks[i])
                return i;
        }

        return -1;
    }

    @Override
    public void setTracks(int[] tracks) throws MediaDBException {
        // The other playlists ignore the new list without any error.
        if (getID() != PLAYLIST_ONTHEGO)
            return;
        mTracks = tracks;
        TuneinMediaDB.getInstance().setOnTheGo(mTracks);
    }

    @Override
    public String getURL() {
        // path starts as the empty string and nothing in this class changes it.
        return path;
    }
}
