/*
 * Static helpers that read and edit the plugin's media database, mostly through
 * Plugin.getInstance().getMediaDB().getDelegate() with the GUI origin. Track lists live in items
 * of the playlists category, addressed by position: 0 is read by getAllTrackIds, 1 by
 * getFavoriteTrackIds, 2 by the recent-track methods and 3 by the offline methods. Each edit reads
 * a list, changes it as a List<Integer> and writes it back in full with setTracks. Songs-category
 * item 0 resolves ids to tracks, and syncTrackIds reconciles it with the playlists by deleting
 * songs that none of them holds. Most methods print and swallow MediaDBException and
 * NotInitializedException, while getAllSongIds, getTrackItem and readPlaylistTrackIds pass
 * failures on.
 */
package com.telvitor.plugin.tunein.category;

import android.text.TextUtils;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.IPlugin.NotInitializedException;
import com.telvitor.plugin.tunein.Plugin;
import com.telvitor.plugin.tunein.TuneinLogger;
import com.telvitor.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE;
import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE;
import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL;
import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_TRACK;
import static com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_COVERS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS;
import static com.telvitor.db.IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME;
import static com.telvitor.db.IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_EQUAL;
import static com.telvitor.db.MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED;

/**
 * The class keeps no fields, so each call reads the current database state afresh.
 */
public class MediaDbUtil {

    /**
     * Looks the track up in songs item 0 without the LibraryTrack wrapper that getTrackItem adds,
     * then hands it to setFavorite; if the lookup fails, the error is printed and setFavorite is
     * never called.
     */
    static void setFavoriteById(int trackId, boolean isFavorite) {
        try {
            TrackCategoryItem track = Plugin.getInstance().getMediaDB()
                    .getDelegate()
                    .getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, CATEGORY_TYPE_SONGS)
                    .getItem(0)
                    .getTrack(trackId);
            setFavorite(track, isFavorite);
        } catch (MediaDBException e) {
            e.printStackTrace();
        } catch (NotInitializedException e) {
            e.printStackTrace();
        }
    }

    /**
     * When offline is true, puts trackId at the front of playlist 3 and stamps the track's
     * creation date; when false, drops its first occurrence. Either way the list is written back
     * and the track's offline property is set. E.g. list {4,9} with setOfflineById(9, false):
     * indexOf gives 1, the list becomes {4} and the property becomes 0.
     */
    public static void setOfflineById(int trackId, boolean offline) {
        try {
            final CategoryItem categoryItem = Plugin.getInstance().getMediaDB()
                    .getDelegate()
                    .getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, CATEGORY_TYPE_PLAYLISTS)
                    .getItem(3);
            final int[] trackIds = categoryItem
                    .getTracks(CATEGORY_RETRIEVE_TYPE_ALL, OPERATION_PRIORITY_REAL_TIME);
            List<Integer> tracks = ArrayUtils.toList(trackIds);

            CategoryItem categoryTrackItem = getTrackItem(trackId);
            if (offline) {
                tracks.add(0,trackId);
                categoryTrackItem.setPropertyLong(CATEGORY_ITEM_PROPERTY_CREATION_DATE, System.currentTimeMillis());
            } else {
                // indexOf takes trackId boxed as an Integer, and remove(iPos) then removes by
                // index; calling remove(trackId) with the int would treat the id as an index
                // instead.
                final int iPos = tracks.indexOf(trackId);
                if (iPos >= 0) {
                    tracks.remove(iPos);
                }
            }
            categoryItem.setTracks(ArrayUtils.toIntArray(tracks));
            // Stored as a long, 1 for offline and 0 otherwise.
            categoryTrackItem.setPropertyLong(CATEGORY_ITEM_PROPERTY_OFFLINE, offline ? 1 : 0);
            // Rereads playlist 3 only to log its length before and after the write, together with
            // the track's id.
            TuneinLogger.debug(MediaDbUtil.class.getSimpleName(), String.format(Locale.US,
                    "updateRecord(): before=%d, after=%d, id=%d",
                    trackIds.length,
                    categoryItem.getTracks(CATEGORY_RETRIEVE_TYPE_ALL, OPERATION_PRIORITY_REAL_TIME).length,
                    categoryTrackItem.getID()));
        } catch (MediaDBException e) {
            e.printStackTrace();
        } catch (NotInitializedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads playlist 2, the list that addRecentTrack rewrites; an empty array also stands for a
     * failed read.
     */
    static int[] getRecentTrackIds() {
        return getPlaylistTrackIds(2);
    }

    /**
     * Reads playlist 3, the list that setOfflineById edits.
     */
    public static int[] getOfflineTrackIds() {
        return getPlaylistTrackIds(3);
    }

    /**
     * Reads every track id of songs item 0. Unlike getPlaylistTrackIds it does not swallow
     * failures: NotInitializedException becomes a MediaDBException of type NOT_INITIALIZED, and
     * both are thrown unchecked through sneakyThrow, so callers such as SongsItem.getTracks need
     * no throws clause.
     */
    static int[] getAllSongIds() {
        try {
            return Plugin.getInstance().getMediaDB()
                    .getDelegate()
                    .getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, CATEGORY_TYPE_SONGS)
                    .getItem(0)
                    .getTracks(CATEGORY_RETRIEVE_TYPE_ALL, OPERATION_PRIORITY_REAL_TIME);
        } catch (NotInitializedException e) {
            throw sneakyThrow(new MediaDBException(MEDIADB_EXCEPTION_NOT_INITIALIZED));
        } catch (MediaDBException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Resolves trackId through songs item 0 and wraps the result in LibraryTrack; an uninitialized
     * plugin surfaces as MediaDBException NOT_INITIALIZED, so callers handle only one checked
     * type.
     */
    public static TrackCategoryItem getTrackItem(int trackId) throws MediaDBException {
        try {
            return new LibraryTrack(Plugin.getInstance().getMediaDB()
                    .getDelegate()
                    .getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, CATEGORY_TYPE_SONGS)
                    .getItem(0)
                    .getTrack(trackId));
        } catch (NotInitializedException e) {
            throw new MediaDBException(MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }
    }

    /**
     * Sets the favorite flag and creation date on the track first, then edits playlist 1. Adding
     * puts the id at the front unless it is already there, and removing drops its first
     * occurrence. The list is written back only when its length changed, which is enough because
     * each branch changes the size by at most one. E.g. with {3,8}, favoriting 8 leaves {3,8} and
     * skips setTracks, while favoriting 5 writes {5,3,8}.
     */
    static void setFavorite(TrackCategoryItem track, boolean isFavorite) {
        try {
            final int trackId = track.getID();
            track.setFavorite(isFavorite);
            track.setPropertyLong(CATEGORY_ITEM_PROPERTY_CREATION_DATE, System.currentTimeMillis());

            final CategoryItem categoryItem = Plugin.getInstance().getMediaDB()
                    .getDelegate()
                    .getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, CATEGORY_TYPE_PLAYLISTS)
                    .getItem(1);
            int[] trackIds = categoryItem.getTracks(CATEGORY_RETRIEVE_TYPE_ALL, OPERATION_PRIORITY_REAL_TIME);
            List<Integer> tracks = ArrayUtils.toList(trackIds);
            if (isFavorite) {
                if (!tracks.contains(trackId)) {
                    tracks.add(0, trackId);
                }
            } else {
                final int iPos = tracks.indexOf(trackId);
                if (iPos >= 0) {
                    tracks.remove(iPos);
                }
            }
            if (trackIds.length != tracks.size()) {
                categoryItem.setTracks(ArrayUtils.toIntArray(tracks));
            }

        } catch (MediaDBException e) {
            e.printStackTrace();
        } catch (NotInitializedException e) {
            e.printStackTrace();
        }
    }

    public static int[] getAllTrackIds() {
        return getPlaylistTrackIds(0);
    }

    /**
     * Shared reader for the playlist positions. Any MediaDBException or NotInitializedException is
     * printed and an empty array is returned, so callers cannot tell a failure from an empty list.
     */
    private static int[] getPlaylistTrackIds(int position) {
        try {
            return Plugin.getInstance().getMediaDB()
                    .getDelegate()
                    .getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, CATEGORY_TYPE_PLAYLISTS)
                    .getItem(position)
                    .getTracks(CATEGORY_RETRIEVE_TYPE_ALL, OPERATION_PRIORITY_REAL_TIME);
        } catch (MediaDBException e) {
            e.printStackTrace();
        } catch (NotInitializedException e) {
            e.printStackTrace();
        }
        return new int[0];
    }

    static int[] getFavoriteTrackIds() {
        return getPlaylistTrackIds(1);
    }

    /**
     * Moves trackId to the front of playlist 2: its first existing entry, if any, is removed, then
     * the id is inserted at index 0 and the list is always written back. E.g. {4,7,9} with 7 gives
     * {7,4,9}, and with 5 gives {5,4,7,9}.
     */
    static void addRecentTrack(int trackId) {
        try {
            final CategoryItem categoryItem = Plugin.getInstance().getMediaDB()
                    .getDelegate()
                    .getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, CATEGORY_TYPE_PLAYLISTS)
                    .getItem(2);
            final int[] trackIds = categoryItem
                    .getTracks(CATEGORY_RETRIEVE_TYPE_ALL, OPERATION_PRIORITY_REAL_TIME);
            List<Integer> tracks = ArrayUtils.toList(trackIds);
            final int iPos = tracks.indexOf(trackId);
            if (iPos >= 0) {
                tracks.remove(iPos);
            }
            tracks.add(0, trackId);
            categoryItem.setTracks(ArrayUtils.toIntArray(tracks));
        } catch (MediaDBException e) {
            e.printStackTrace();
        } catch (NotInitializedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds a library track by its path. It takes the first folders-category item matching
     * "root_folder", searches that item for a track whose path equals path, and wraps the first
     * hit through getTrackItem. It returns null when no root folder or track matches, or when any
     * lookup fails.
     */
    static TrackCategoryItem findTrackByPath(String path) {
        try {
            final Category category = Plugin.getInstance().getMediaDB()
                    .getDelegate()
                    .getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, CATEGORY_TYPE_FOLDERS);
            final int[] rootFolders = category
                    .search("root_folder", PROPERTY_COMPARE_OPERATOR_EQUAL, OPERATION_PRIORITY_REAL_TIME);
            if (rootFolders.length == 0) {
                return null;
            }
            final int[] ids = category.getItem(rootFolders[0])
                    .search(CATEGORY_ITEM_TYPE_TRACK,
                            path,
                            PROPERTY_COMPARE_OPERATOR_EQUAL,
                            OPERATION_PRIORITY_REAL_TIME);
            if (ids.length > 0) {
                return getTrackItem(ids[0]);
            }
        } catch (MediaDBException e) {
            e.printStackTrace();
        } catch (NotInitializedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rebuilds playlist 0 from idsAll, then deletes every song not listed in the all, favorites,
     * recent or offline lists. Ids for which CacheUtil.isCacheId holds name cached tracks; they
     * are mapped to library ids by path, or added to the library first.
     */
    public static void syncTrackIds(int[] idsAll) {
        try {
            List<Integer> newAllIds = new ArrayList<>();
            // Ids for which CacheUtil.isCacheId is false are kept as they are. A cache id whose
            // Track is missing, or whose library add fails, is dropped, so newAllIds can be
            // shorter than idsAll.
            for (int id : idsAll) {
                if (CacheUtil.isCacheId(id)) {
                    final Track track = CacheUtil.getItemById(id, Track.class);
                    if (track != null) {
                        // A library track with the same path is reused, so a cached track whose
                        // path is already in the library is not added a second time.
                        final CategoryItem largeTrack = findTrackByPath(track.getPath());
                        if (largeTrack != null) {
                            id = largeTrack.getID();
                        } else {
                            // An empty coverPath makes addTrackToLibrary skip the cover, because
                            // it checks TextUtils.isEmpty.
                            String coverPath = "";
                            final CategoryItem cover = track.getCover();
                            if (cover != null) {
                                coverPath = cover.getProperty(CATEGORY_ITEM_PROPERTY_URL);
                            }
                            // Only the path, title, artist, album and cover URL come from the
                            // cached Track; the genre is passed empty and year, number, length and
                            // bitrate as zero.
                            id = addTrackToLibrary(
                                    "root_folder", track.getPath(),
                                    track.getTitle(), track.getArtistName(), track.getAlbumName(),
                                    "",
                                    0, 0, 0, 0,
                                    coverPath);
                            // -1 is the value addTrackToLibrary returns on failure.
                            if (id == -1) {
                                // Skip a track that could not be added
                                continue;
                            }
                        }
                    } else {
                        // Skip this id
                        continue;
                    }
                }
                newAllIds.add(id);
            }
            // Playlist 0 is replaced before the keep set is built, so the set holds the mapped
            // library ids rather than the cache ids.
            Plugin.getInstance().getMediaDB()
                    .getDelegate()
                    .getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, CATEGORY_TYPE_PLAYLISTS)
                    .getItem(0)
                    .setTracks(ArrayUtils.toIntArray(newAllIds));

            // The keep set is the union of the new list 0 and playlists 1 to 3.
            // readPlaylistTrackIds throws instead of returning an empty array, so a failed read
            // ends the sync before anything is deleted, rather than deleting songs that only that
            // list held.
            Set<Integer> allId = new HashSet<>(newAllIds);
            for (int trackId : readPlaylistTrackIds(1)) {
                allId.add(trackId);
            }
            for (int trackId : readPlaylistTrackIds(2)) {
                allId.add(trackId);
            }
            for (int trackId : readPlaylistTrackIds(3)) {
                allId.add(trackId);
            }

            // Example: the new list 0 is {5,12}, favorites {7}, recent empty, offline {9} and
            // songs {5,7,9,12,20}; only 20 is collected for removal.
            List<Integer> remove = new ArrayList<>();
            // getAllSongIds throws unchecked, but the object is still a MediaDBException, so the
            // catch below ends the sync before any removal.
            for (int trackId : getAllSongIds()) {
                if (!allId.contains(trackId)) {
                    remove.add(trackId);
                }
            }

            // Each removal is a separate call; a failure part way through keeps the removals
            // already made and skips the rest.
            for (int trackId : remove) {
                Plugin.getInstance().getMediaDB()
                        .getDelegate()
                        .getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                                IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS)
                        .removeItem(trackId);
            }
        } catch (MediaDBException e) {
            e.printStackTrace();
        } catch (NotInitializedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the track through the media DB itself rather than its delegate. When coverUrl is not
     * empty, it then adds a cover item and links it; a failed cover leaves the track without one.
     * Returns the new track's id, or -1 when either exception is caught.
     */
    public static int addTrackToLibrary(String rootFolder, String path, String title, String artist, String album, String genre,
                                        int year, int number, int length, int bitrate, String coverUrl) {
        try {
            final CategoryItem track = Plugin.getInstance()
                    .getMediaDB()
                    .addTrack(rootFolder, path, title, artist, album, genre, year, number, length, bitrate);
            if (!TextUtils.isEmpty(coverUrl)) {
                final CategoryItem cover = addCover(coverUrl);
                if (cover != null) {
                    track.setCover((CoverCategoryItem) cover);
                }
            }
            return track.getID();
        } catch (NotInitializedException e) {
            e.printStackTrace();
        } catch (MediaDBException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Adds a covers-category item, passing null as the first argument and the URL as the second;
     * returns null on failure, which addTrackToLibrary checks before linking.
     */
    static CategoryItem addCover(String url) {
        try {
            return Plugin.getInstance().getMediaDB()
                    .getDelegate()
                    .getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, CATEGORY_TYPE_COVERS)
                    .addItem(null, url);
        } catch (MediaDBException e) {
            e.printStackTrace();
        } catch (NotInitializedException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Like getPlaylistTrackIds, but failures are thrown to the caller.
    private static int[] readPlaylistTrackIds(int position) throws MediaDBException, NotInitializedException {
        // syncTrackIds relies on this throwing, because an empty array on failure would mark that
        // list's tracks for deletion.
        return Plugin.getInstance().getMediaDB()
                .getDelegate()
                .getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, CATEGORY_TYPE_PLAYLISTS)
                .getItem(position)
                .getTracks(CATEGORY_RETRIEVE_TYPE_ALL, OPERATION_PRIORITY_REAL_TIME);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the compiler asks for no throws
        // clause. The cast is erased, so the original exception object is thrown unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...); the method
        // never returns.
        throw (T) thrown;
    }

}
