/*
 * Turns a media-category object (type plus ID) into an array of track IDs and sends those tracks
 * either to the player's media control or into a stored playlist. addTracksToPlaylist queues an
 * AsyncTask and returns before any work is done; addTracksToPlaylistNow does the lookup and add on
 * the caller's thread. Both use getTracksByCategory to resolve tracks. getTrackIndexByCategory
 * separately finds a track's position within a category item.
 */
package com.telvitor.plugin.generic.utils;

import android.os.AsyncTask;

import com.telvitor.core.player.App;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Track;

public class Utils {

    /**
     * Always returns true once the task is queued, so the result says nothing about whether tracks
     * were added; DB errors inside the task are printed, not thrown.
     */
    public static boolean addTracksToPlaylist(IMediaDB.CATEGORY_TYPE categoryType, int categoryId, int playlistId) throws MediaDBException {
        AddToPlaylistArgs args = new AddToPlaylistArgs();
        args.categoryId = categoryId;
        args.categoryType = categoryType;
        args.playlistId = playlistId;
        new AddToPlaylistAsync().execute(args);
        return true;
    }

    public static Boolean addTracksToPlaylistNow(IMediaDB.CATEGORY_TYPE categoryType, int categoryId) throws MediaDBException {
        final int[] tracks = getTracksByCategory(categoryType, categoryId);
        // A null or empty result returns FALSE and adds nothing.
        if (tracks == null || tracks.length <= 0) {
            return Boolean.FALSE;
        }
        App.getPlayerManager().getMediaControl().addTracks(tracks);
        return Boolean.TRUE;
    }

    /**
     * Linear search over the item's leaf tracks in unsorted order; returns the first matching
     * position, or -1 if none matches. For example, tracks {4, 9, 12} and track ID 9 give 1.
     */
    public static int getTrackIndexByCategory(CategoryItem categoryItem, Track track) throws MediaDBException {
        int trackIndex = -1;
        int[] tracks = categoryItem.getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF);
        for (int i = 0; i < tracks.length; i++) {
            if (track.getID() == tracks[i]) {
                trackIndex = i;
                break;
            }
        }
        return trackIndex;
    }

    private static int[] getTracksByCategory(IMediaDB.CATEGORY_TYPE categoryType, int categoryId) throws MediaDBException {
        int[] tracks;
        // For a track, the category ID is itself the track ID, so there is no DB lookup: ID 42
        // gives {42}.
        if (categoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACK) {
            tracks = new int[1];
            tracks[0] = categoryId;
        } else {
            IMediaDB mediaDB = App.getPlayerManager().getMediaDB();
            Category category = mediaDB.getCategory(categoryType);

            CategoryItem categoryItem = category.getItem(categoryId);

            // Folders are read recursively, so tracks in subfolders are included, in folder sort
            // order.
            if (categoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
                tracks = categoryItem.getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_FOLDER,
                        IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_RECURSIVE);
            } else {
                tracks = categoryItem.getTracks();
            }
        }

        return tracks;
    }

    private static class AddToPlaylistAsync extends AsyncTask<AddToPlaylistArgs, Void, Void> {

        @Override
        protected Void doInBackground(AddToPlaylistArgs... params) {
            try {
                AddToPlaylistArgs args = params[0];
                int[] tracks = getTracksByCategory(args.categoryType, args.categoryId);
                if (tracks == null || tracks.length == 0) {
                    return null;
                }
                // Playlist ID 0 means the media control, as in addTracksToPlaylistNow. The DB is
                // synced after either branch.
                if (args.playlistId == 0) {
                    App.getPlayerManager().getMediaControl().addTracks(tracks);
                } else {
                    App.getPlayerManager().getMediaDB().addToPlaylist(args.playlistId, tracks);
                }
                App.getPlayerManager().getMediaDB().sync();
            } catch (MediaDBException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Bundles the arguments into one object because the task's parameter type is a single class;
     * doInBackground reads only params[0].
     */
    private static class AddToPlaylistArgs {
        public int categoryId;
        public IMediaDB.CATEGORY_TYPE categoryType;
        public int playlistId;
    }
}
