/*
 * Static helpers that read and edit the plugin's default media database through
 * Plugin.getInstance().getMediaDB(). Track lookups go through item 0 of the songs category. Four
 * fixed slots of the playlists category hold the on-the-go (0), favorites (1), recents (2) and
 * records (3) lists. Each playlist edit reads the full track-ID array, changes it as a
 * List<Integer> and writes the whole array back with setTracks. Most methods catch
 * MediaDBException and IPlugin.NotInitializedException, print the trace and return an empty array,
 * null or -1; getTracks and getTrack instead rethrow a missing plugin as a NOT_INITIALIZED
 * MediaDBException.
 */
package com.telvitor.plugin.tunein.db;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.tunein.Plugin;
import com.telvitor.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

public class MediaDbUtil {

    /**
     * Name that getTrackByFilename searches for in the folders category, and the folder that
     * setOnTheGo passes to addTrack for the cached tracks it imports.
     */
    public static final String ROOT_FOLDER = "root_folder";

    /**
     * Returns every track ID in the songs collection (item 0 of the songs category). A plugin that
     * is not yet initialized surfaces as a MediaDBException rather than a separate exception type.
     */
    static int[] getTracks() throws MediaDBException {
        try {
            return Plugin.getInstance().getMediaDB()
                    .getDefaultMediaDB()
                    .getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS)
                    .getItem(0)
                    .getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL,
                            IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        } catch (IPlugin.NotInitializedException e) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

    }

    /**
     * Slots 0 to 3 of the playlists category are read by getOnTheGo, getFavorites, getRecents and
     * getRecords. The same slots are written by setOnTheGo, setFavorite, addRecent and
     * updateRecord.
     */
    @NonNull
    static int[] getFavorites() {
        return getPlaylist(1);
    }

    @NonNull
    public static int[] getOnTheGo() {
        return getPlaylist(0);
    }

    /**
     * Reads all track IDs of the playlist at the given slot. On any database or initialization
     * failure it prints the error and returns an empty array, so callers never get null.
     */
    @NonNull
    private static int[] getPlaylist(final int playListIndex) {
        try {
            return Plugin.getInstance().getMediaDB()
                    .getDefaultMediaDB()
                    .getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS)
                    .getItem(playListIndex)
                    .getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL,
                            IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        } catch (MediaDBException e) {
            e.printStackTrace();
        } catch (IPlugin.NotInitializedException e) {
            e.printStackTrace();
        }

        return new int[0];
    }

    @NonNull
    static int[] getRecents() {
        return getPlaylist(2);
    }

    @NonNull
    public static int[] getRecords() {
        return getPlaylist(3);
    }

    /**
     * Fetches the track from the songs collection and wraps it in a LibraryTrack, the same wrapper
     * that getTrackByUrl returns.
     */
    static TrackCategoryItem getTrack(int trackId) throws MediaDBException {
        try {
            return new LibraryTrack(Plugin.getInstance().getMediaDB()
                    .getDefaultMediaDB()
                    .getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS)
                    .getItem(0).getTrack(trackId));
        } catch (IPlugin.NotInitializedException e) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }
    }

    /**
     * Looks up a track in two steps: find the folder item matching ROOT_FOLDER, then search that
     * folder's tracks for an exact file-name match. Only the first folder and the first matching
     * track are used. No folder, no match or any failure gives null.
     */
    @Nullable
    static TrackCategoryItem getTrackByFilename(@NonNull String fileName) {
        try {
            Category cat = Plugin.getInstance().getMediaDB()
                    .getDefaultMediaDB().getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS);
            int[] folderId = cat.search(ROOT_FOLDER,
                    IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_EQUAL,
                    IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
            // No folder matches ROOT_FOLDER, so no track under it can be found.
            if (folderId.length == 0) {
                return null;
            }

            CategoryItem item = cat.getItem(folderId[0]);

            int[] trackIds = item.search(
                    IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_TRACK,
                    fileName,
                    IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_EQUAL,
                    IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
            if (trackIds.length > 0) {
                // Goes through getTrack so the result is a LibraryTrack; a MediaDBException from
                // getTrack is caught below and turns into null.
                return getTrack(trackIds[0]);
            }
        } catch (MediaDBException e) {
            e.printStackTrace();
        } catch (IPlugin.NotInitializedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Scans every track in the songs collection and returns the first whose URL contains the given
     * string as a substring. For example, a url of "station42" matches ".../station42/stream" and
     * also ".../station421"; whichever comes first in getTracks order wins. Unlike the other
     * lookups, this one reads the songs category from getMediaDB() directly and not from
     * getDefaultMediaDB().
     */
    @Nullable
    static TrackCategoryItem getTrackByUrl(@NonNull String url) {
        try {
            CategoryItem collection = Plugin.getInstance().getMediaDB().getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS)
                    .getItem(0);
            int[] trackIds = collection.getTracks(
                    IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL,
                    IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);

            for (int trackId : trackIds) {
                TrackCategoryItem track = collection.getTrack(trackId);
                LibraryTrack libraryTrack = new LibraryTrack(track);
                if (libraryTrack.getURL().contains(url)) {
                    return libraryTrack;
                }
            }
        } catch (MediaDBException e) {
            e.printStackTrace();
        } catch (IPlugin.NotInitializedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates a new cover item on every call; nothing here looks for an existing cover with the
     * same URL. Returns null when the covers category cannot be reached or the add fails.
     */
    @Nullable
    static CategoryItem addCover(@NonNull String imageUrl) {
        CategoryItem cover;
        try {
            Category covers = Plugin.getInstance().getMediaDB()
                    .getDefaultMediaDB()
                    .getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_COVERS);
            cover = covers.addItem(null, imageUrl);
            return cover;
        } catch (MediaDBException e) {
            e.printStackTrace();
        } catch (IPlugin.NotInitializedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Moves the track to the front of the recents playlist (slot 2), adding it if it is absent, so
     * this path never duplicates an ID. For example, recents [5, 7, 9] with trackId 7 becomes [7,
     * 5, 9], and with trackId 3 it becomes [3, 5, 7, 9]. No length cap is applied.
     */
    static void addRecent(final int trackId) {
        try {
            CategoryItem history = Plugin.getInstance().getMediaDB()
                    .getDefaultMediaDB()
                    .getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS)
                    .getItem(2);

            List<Integer> tracks = ArrayUtils.toList(
                    history.getTracks(
                            IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL,
                            IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME));
            int i = tracks.indexOf(trackId);
            if (i >= 0) {
                // i is a primitive int, so this calls List.remove(int index) and drops the element
                // at that position; remove(Object) would be chosen only for an Integer argument.
                tracks.remove(i);
            }
            tracks.add(0, trackId);
            history.setTracks(ArrayUtils.toIntArray(tracks));
        } catch (MediaDBException e) {
            e.printStackTrace();
        } catch (IPlugin.NotInitializedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the favorite flag on the track and stamps its creation-date property with the current
     * time, then edits the favorites playlist (slot 1). true inserts the ID at the front; false
     * removes its first occurrence. The track is changed before the playlist is read, so a failure
     * while editing the playlist leaves the flag already set.
     */
    static void setFavorite(final int trackId, final boolean isFavourite) {
        try {
            TrackCategoryItem track = Plugin.getInstance().getMediaDB().getDefaultMediaDB()
                    .getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS)
                    .getItem(0).getTrack(trackId);
            track.setFavorite(isFavourite);
            track.setPropertyLong(
                    IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE,
                    System.currentTimeMillis());

            CategoryItem favorites = Plugin.getInstance().getMediaDB()
                    .getDefaultMediaDB()
                    .getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS)
                    .getItem(1);

            List<Integer> tracks = ArrayUtils.toList(
                    favorites.getTracks(
                            IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL,
                            IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME));
            if (isFavourite) {
                tracks.add(0, trackId);
            } else {
                int i = tracks.indexOf(trackId);
                if (i >= 0) {
                    tracks.remove(i);
                }
            }
            favorites.setTracks(ArrayUtils.toIntArray(tracks));
        } catch (MediaDBException e) {
            e.printStackTrace();
        } catch (IPlugin.NotInitializedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a track through the plugin's media DB and returns its ID, or -1 if adding the track
     * fails. When image is non-empty it also creates a cover with addCover and attaches it. If the
     * cover cannot be created or attached, the error is printed and the track ID is still
     * returned.
     */
    public static int addTrack(@NonNull String folder, @NonNull String url,
                               @NonNull String title,
                               @NonNull String artist,
                               @NonNull String album,
                               @NonNull String genre, int duration, int size, int date, int quality,
                               @Nullable String image) {
        try {
            TrackCategoryItem track = Plugin.getInstance().getMediaDB().addTrack(folder, url,
                    title, artist, album, genre, duration, size, date, quality);


            if (!TextUtils.isEmpty(image)) {
                CategoryItem cover = addCover(image);
                if (cover != null) {
                    try {
                        // The cast relies on the covers category returning CoverCategoryItem
                        // instances from addItem.
                        track.setCover((CoverCategoryItem) cover);
                    } catch (MediaDBException e) {
                        e.printStackTrace();
                    }
                }
            }

            return track.getID();
        } catch (IPlugin.NotInitializedException e) {
            e.printStackTrace();
        } catch (MediaDBException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Adds the track to, or removes it from, the records playlist (slot 3) and sets its offline
     * property to 1 or 0 to match. Adding puts the ID at the front and stamps the creation date;
     * removing drops the first occurrence. getTrack runs before any write, so an unknown track ID
     * aborts the whole update with nothing changed.
     */
    public static void updateRecord(final int trackId, final boolean isRemember) {
        try {
            CategoryItem records = Plugin.getInstance().getMediaDB()
                    .getDefaultMediaDB()
                    .getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS)
                    .getItem(3);

            List<Integer> tracks = ArrayUtils.toList(records.getTracks(
                    IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL,
                    IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME));
            TrackCategoryItem track = getTrack(trackId);
            if (isRemember) {
                tracks.add(0, trackId);
                track.setPropertyLong(
                        IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE,
                        System.currentTimeMillis());
            } else {
                int i = tracks.indexOf(trackId);
                if (i >= 0) {
                    tracks.remove(i);
                }
            }
            records.setTracks(ArrayUtils.toIntArray(tracks));
            // Set after the playlist is written, in both branches; if setTracks throws, this flag
            // is not updated.
            track.setPropertyLong(
                    IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE,
                    isRemember ? 1 : 0);
        } catch (MediaDBException e) {
            e.printStackTrace();
        } catch (IPlugin.NotInitializedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the on-the-go playlist (slot 0) with the given IDs in their given order. IDs that
     * CacheUtil reports as cache items are first mapped to library tracks: an existing track under
     * ROOT_FOLDER with the same path is reused; otherwise a new one is added from the cached
     * Track's path, title, artist, album and cover URL. Other IDs pass through unchanged.
     */
    public static void setOnTheGo(int[] trackIds) {
        try {
            List<Integer> tracks = new ArrayList<>();
            for (int trackId : trackIds) {
                if (CacheUtil.isCacheItem(trackId)) {
                    Track item = CacheUtil.getItem(trackId, Track.class);

                    // A cache ID whose item cannot be loaded is left out of the playlist entirely.
                    if (item == null)
                        continue;

                    TrackCategoryItem track =
                            getTrackByFilename(item.getPath());
                    if (track != null) {
                        trackId = track.getID();
                    } else {
                        CoverCategoryItem cover = item.getCover();
                        // An empty string makes addTrack skip cover creation through its
                        // TextUtils.isEmpty check.
                        String image = "";
                        if (cover != null) {
                            image = cover.getProperty(
                                    IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);
                        }
                        // Cached items supply no genre, duration, size, date or quality, so these
                        // are passed as empty or zero. The returned ID replaces the cache ID, and
                        // it is -1 when the add fails.
                        trackId = addTrack(ROOT_FOLDER, item.getPath(), item.getTitle(),
                                item.getArtistName(), item.getAlbumName(), "", 0, 0,
                                0, 0, image);
                    }
                }

                tracks.add(trackId);
            }

            CategoryItem collection = Plugin.getInstance().getMediaDB().getDefaultMediaDB()
                    .getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS)
                    .getItem(0);

            collection.setTracks(ArrayUtils.toIntArray(tracks));
        } catch (MediaDBException e) {
            e.printStackTrace();
        } catch (IPlugin.NotInitializedException e) {
            e.printStackTrace();
        }
    }
}
