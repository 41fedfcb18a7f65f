/*
 * Decides whether a category item is available on disk. A song counts when its file exists, and an
 * artist, album or playlist counts when at least one of its track IDs resolves through the
 * player's media database to an existing file. Lookup errors are logged and treated as not
 * available.
 */
package com.telvitor.core.media.db;

import com.telvitor.core.player.App;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Track;
import com.telvitor.utils.Logger;

import java.io.File;

public class CategoryInstanceUtils {

    private static boolean isExistsFileByTrack(Track track) {
        // The file name is resolved against the track's URL, which is treated as a directory path.
        File path = new File(track.getURL(), track.getFileName());

        return path.exists();
    }

    /**
     * Types not listed in the switch return false, and a failure fetching a group's track IDs is
     * logged and also yields false.
     */
    public static boolean isLoaded(CategoryItem categoryItem) {
        boolean isLoaded = false;
        switch (categoryItem.getType()) {
            case CATEGORY_TYPE_SONGS:
                // проверка трека
                isLoaded = isExistsFileByTrack((Track) categoryItem);
                break;
            case CATEGORY_TYPE_ARTISTS:
            case CATEGORY_TYPE_ALBUMS:
            case CATEGORY_TYPE_PLAYLISTS:
                // прверка списка сласт что бы отобразить что плейлист недоступен
                try {
                    isLoaded = isLoadedByTracksID(categoryItem.getTracks());
                } catch (MediaDBException e) {
                    Logger.e(CategoryInstanceUtils.class.getSimpleName(), e.getMessage(), e);
                }

                break;
        }

        return isLoaded;
    }

    /**
     * Stops at the first track whose file exists, so for [5, 9, 12] with only 9 present it checks
     * 5 and 9 and returns true. An empty array, or tracks that all fail to load (each failure is
     * logged and the loop continues), leaves false.
     */
    public static boolean isLoadedByTracksID(int[] tracksID) {
        boolean isLoaded = false;

        IMediaDB mediaDB = App.getPlayerManager().getMediaDB();

        for (int trackID : tracksID) {
            try {
                isLoaded = isExistsFileByTrack(mediaDB.getTrack(trackID));
                if (isLoaded) {
                    break;
                }
            } catch (MediaDBException e) {
                Logger.e(CategoryInstanceUtils.class.getSimpleName(), e.getMessage(), e);
            }
        }

        return isLoaded;
    }

}
