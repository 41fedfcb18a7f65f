/*
 * Wraps a native media database library behind a Java singleton. initInstance creates the database
 * folder, loads the library once through open, and keeps the resulting native handle as an int
 * inside the single MediaDB object. getInstance returns that object, or throws when none exists.
 * Almost every public operation checks the library-loaded flag, validates its arguments and
 * forwards to a static native method with the handle. It then turns sentinel results (-1, null, or
 * anything other than 1, depending on the call) into MediaDBException. close zeroes the handle and
 * clears the singleton, so getInstance throws again until initInstance succeeds anew.
 */
package com.telvitor.media;

import com.telvitor.core.media.db.models.AlbumImpl;
import com.telvitor.core.media.db.models.ArtistImpl;
import com.telvitor.core.media.db.models.CoverImpl;
import com.telvitor.core.media.db.models.FolderImpl;
import com.telvitor.core.media.db.models.GenreImpl;
import com.telvitor.core.media.db.models.PlaylistImpl;
import com.telvitor.core.media.db.models.TrackImpl;
import com.telvitor.core.player.utils.FileUtils;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_SORT_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Album;
import com.telvitor.db.models.Artist;
import com.telvitor.db.models.Cover;
import com.telvitor.db.models.Folder;
import com.telvitor.db.models.Genre;
import com.telvitor.db.models.Playlist;
import com.telvitor.db.models.Track;
import com.telvitor.utils.Logger;

import java.io.File;

public class MediaDB {
	public static final String TAG = MediaDB.class.getSimpleName();

    /**
     * Builds a separator-bounded segment, for example "/db/" where the separator is a forward
     * slash.
     */
    public static final String DB_PATH = File.separator + "db" + File.separator;

    /**
     * Set by open after the native library has been loaded, and checked at the start of most
     * instance methods; close leaves it set.
     */
    private static boolean mLoaded = false;

    /**
     * Root folder that rescan scans; while it is null, rescan does nothing.
     */
    private static String mMediaPath = null;
    /**
     * Recorded by initInstance only after the folder exists, so it stays null if folder creation
     * failed.
     */
    private static String dBPath;

    /**
     * Native handle returned by nativeOpen and passed as the first argument to every native call;
     * 0 marks a closed database for close and sync.
     */
    private int mMediaDBInstance;

    /**
     * The shared instance; it is null before a successful initInstance and again after close.
     */
    private static MediaDB mediaDBInstance = null;

    /**
     * Stays true while rescan runs, so a re-entrant rescan call on the same object returns at once
     * instead of scanning twice.
     */
    private boolean isRescan = false;

    /**
     * Instances are built only by open, which supplies the handle.
     */
    private MediaDB(int mediaDBInstance) {
        mMediaDBInstance = mediaDBInstance;
    }

    public static String getDBPath() {
        return dBPath;
    }

    /**
     * Throws NOT_INITIALIZED both before initInstance has succeeded and after close has cleared
     * the singleton.
     */
    public static MediaDB getInstance() throws MediaDBException {
        if (mediaDBInstance == null)
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        return mediaDBInstance;
    }

    public static String getMediaPath() {
        return mMediaPath;
    }

    /**
     * Integer codes handed to the native layer as the orderBy argument; getNativeSortType chooses
     * which one is sent.
     */
    public static int SORT_TYPE_NONE = -1;
    public static int SORT_TYPE_TITLE = 0;
    public static int SORT_TYPE_FILENAME = 1;
    public static int SORT_TYPE_TRACKNUM = 2;
    public static int SORT_TYPE_ALBUM = 3;
    public static int SORT_TYPE_LAST_TIME_LISTEN = 4;
    public static int SORT_TYPE_LISTEN_COUNT = 5;
    public static int SORT_TYPE_RATE = 6;

    /**
     * Checks the five listed enum values in turn; any other value, including null, falls through
     * every comparison to SORT_TYPE_NONE (-1). For example, CATEGORY_SORT_TYPE_LAST_TIME_LISTENED
     * maps to 4 and CATEGORY_SORT_TYPE_FILENAME maps to 1.
     */
    private int getNativeSortType(CATEGORY_SORT_TYPE sort) {
        return sort == CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE ? SORT_TYPE_NONE :
                sort == CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_FILENAME ? SORT_TYPE_FILENAME :
                        sort == CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_ALBUM ? SORT_TYPE_ALBUM :
                                sort == CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_TITLE ? SORT_TYPE_TITLE :
                                        sort == CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_LAST_TIME_LISTENED ? SORT_TYPE_LAST_TIME_LISTEN :
                                                SORT_TYPE_NONE;
    }

    /**
     * Does work only while no singleton exists, so later calls ignore their arguments even if they
     * name another path or encoding. The folder is created first; if that fails, the error is
     * logged and the singleton stays null, so getInstance keeps throwing.
     */
    public static synchronized void initInstance(String dBPath, String encoding) {
        if (mediaDBInstance == null) {
            try {
                FileUtils.createFolderIfNotExists(dBPath);
                MediaDB.dBPath = dBPath;
                mediaDBInstance = MediaDB.open(MediaDB.dBPath, encoding);
                if (Logger.DEBUG) {
                    Logger.i("[open] encoding= " + encoding + " path= " + MediaDB.dBPath);
                }
            } catch (FileUtils.NotCreatedFolder e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Tests only whether the singleton exists, which also means initInstance succeeded and close
     * has not run since.
     */
    public static boolean isReadyForOperation() {
        return (mediaDBInstance != null);
    }

    /**
     * Each native entry point takes the handle first. The callers treat -1 as failure for methods
     * that return ids, and null as failure for methods that return arrays.
     */
    protected static native int nativeAddCover(int iDB, String path);

    protected static native int nativeAddPlaylist(int iDB, String name);

    protected static native int nativeAddTrack(int iDB, String path, String title, String artist, String album, String genre, String fileName, int trackNo, int year, int bitRate, int duration);

    protected static native int[] nativeAlphabetIndex(int iDB, int nTypeId);

    protected static native int nativeClose(int iDB);

    protected static native void nativeDeleteTrack(int iDB, int iTrack);

    protected static native int nativeFindTrackID(int iDB, String path, String fileName);

    protected static native int nativeGetAlbum(int iDB, int iAlbum, Album album);

    protected static native int nativeGetArtist(int iDB, int iArtist, Artist artist);

    protected static native int nativeGetCover(int iDB, int iCover, Cover cover);

    protected static native byte[] nativeGetCoverFromTrack(int iDB, int iTrack);

    protected static native int nativeGetFolder(int iDB, int iFolder, Folder folder);

    protected static native int nativeGetGenre(int iDB, int iGenre, Genre genre);

    protected static native int[] nativeGetItems(int iDB, int category, int orderBy);

    protected static native int[] nativeGetItemsByParent(int iDB, int category, int len, int parentType, int orderBy, int mode);

    protected static native int nativeGetPlaylist(int iDB, int iPlaylist, Playlist playlist);

    protected static native int nativeGetTrack(int iDB, int iTrack, Track track);

    protected static native int nativeOpen(String path, String encoding);

    protected static native void nativeRemovePlaylist(int iDB, int iPlaylist);

    protected static native int nativeScanDirectory(int iDB, String directory);

    protected static native int[] nativeSearch(int iDB, int nSearchFlags, String searchText);

    protected static native int nativeSetAlbumCover(int iDB, int iAlbum, int iCover);

    protected static native int nativeSetPlaylistName(int iDB, int iPlaylist, String name);

    protected static native int nativeSetPlaylistTracks(int iDB, int iPlaylist, int[] tracks);

    protected static native int nativeSetTrackPath(int iDB, int iTrack, String sPath);

    protected static native int nativeSync(int iDB);

    protected static native int nativeUpdateTrack(int iDB, int iTrack, Track track);

    /**
     * Synchronized so the one-time library load and the flag update cannot interleave between
     * threads. Each call opens a new native handle and wraps it in a new object without touching
     * the singleton; only initInstance stores the result.
     */
    public static synchronized MediaDB open(String path, String encoding) {
        if (!mLoaded) {
            System.loadLibrary("aalinqmediadb");
        }
        mLoaded = true;
        int mediadb = nativeOpen(path, encoding);
        return new MediaDB(mediadb);
    }

    public static void setMediaPath(String mediaPath) {
        mMediaPath = mediaPath;
    }

    /**
     * Only playlists and covers can be added; for covers the title string is passed to
     * nativeAddCover as its path argument. The null-title check runs before the switch, so an
     * unsupported type with a null title reports an invalid parameter rather than NOT_SUPPORTED.
     */
    public int addCategory(CATEGORY_TYPE categoryType,
                           String title) throws MediaDBException {
        if (!mLoaded) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_LIB_NOT_LOADED);
        }
        if (title == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
        }

        int id = -1;

        switch (categoryType) {
            case CATEGORY_TYPE_PLAYLISTS:
                id = nativeAddPlaylist(mMediaDBInstance, title);
                break;

            case CATEGORY_TYPE_COVERS:
                id = nativeAddCover(mMediaDBInstance, title);
                break;

            default:
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }

        if (id == -1) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NATIVE_ERROR);
        }
        return id;
    }

    /**
     * All six strings must be non-null; the numeric fields go to native code unchecked. A -1 id
     * from native code becomes NATIVE_ERROR.
     */
    public int addTrack(String path, String title, String artist, String album, String genre,
                        String fileName, int trackNo, int year, int bitrate,
                        int duration) throws MediaDBException {
        if (!mLoaded) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_LIB_NOT_LOADED);
        }
        if (path == null || title == null
                || artist == null || album == null
                || genre == null || fileName == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
        }
        int trackId = nativeAddTrack(mMediaDBInstance, path, title, artist, album, genre,
                fileName, trackNo, year, bitrate, duration);
        if (trackId == -1) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NATIVE_ERROR);
        }
        return trackId;
    }

    /**
     * Zeroing the handle makes a second close skip nativeClose and turns sync into a no-op. The
     * static singleton is cleared even when this object was created by open directly rather than
     * through initInstance.
     */
    public synchronized void close() {
        if (mMediaDBInstance != 0) {
            nativeClose(mMediaDBInstance);
        }

        mMediaDBInstance = 0;

        mediaDBInstance = null;
    }

    /**
     * The native call returns nothing, so an unknown id raises no exception here.
     */
    public void deleteTrack(int trackId) throws MediaDBException {
        if (!mLoaded) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_LIB_NOT_LOADED);
        }
        nativeDeleteTrack(mMediaDBInstance, trackId);
    }

    /**
     * A -1 result is reported as INVALID_ID rather than NATIVE_ERROR, which lets callers tell "not
     * found" apart from other failures.
     */
    public int findTrackID(String path, String filename) throws MediaDBException {
        if (!mLoaded) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_LIB_NOT_LOADED);
        }
        if (path == null || filename == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
        }
        int id = nativeFindTrackID(mMediaDBInstance, path, filename);
        if (id == -1) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
        }
        return id;
    }

    /**
     * Sends the enum's ordinal(), while getItems sends getValue(), so reordering CATEGORY_TYPE
     * constants changes the number this method passes to native code.
     */
    public int[] getAlphabetIndex(CATEGORY_TYPE nCategoryType) throws MediaDBException {
        if (!mLoaded) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_LIB_NOT_LOADED);
        }
        if (nCategoryType == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
        }
        int[] result = nativeAlphabetIndex(mMediaDBInstance, nCategoryType.ordinal());
        if (result == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NATIVE_ERROR);
        }
        return result;
    }

    /**
     * A null array from native code always becomes NATIVE_ERROR, so callers never receive null.
     */
    public byte[] getCoverFromTrack(int track_id) throws MediaDBException {
        if (!mLoaded) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_LIB_NOT_LOADED);
        }
        byte[] data = nativeGetCoverFromTrack(mMediaDBInstance, track_id);
        if (data == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NATIVE_ERROR);
        }
        return data;
    }

    /**
     * Each branch builds a model object carrying the id and passes it with that id to the matching
     * native getter. A null categoryType makes the enum switch throw NullPointerException before
     * any native call.
     */
    public CategoryItem getItem(CATEGORY_TYPE categoryType,
                                int id) throws MediaDBException {
		CategoryItem categoryItem;
		if (!mLoaded) {
			throw new MediaDBException(
					MediaDBException.TYPE.MEDIADB_EXCEPTION_LIB_NOT_LOADED);
		}
		int nResult;

		switch (categoryType) {
		case CATEGORY_TYPE_TRACK:
			Track track = new TrackImpl(id);
			nResult = nativeGetTrack(mMediaDBInstance, id, track);
			// Track, album, genre, folder, artist and cover lookups accept only a result of
			// exactly 1; for example, 0 is treated as an error.
			if (nResult != 1) {
				throw new MediaDBException(
						MediaDBException.TYPE.MEDIADB_EXCEPTION_NATIVE_ERROR);
			}
			categoryItem = track;
			break;

		case CATEGORY_TYPE_ALBUMS:
			Album album = new AlbumImpl(id);
			// Assigned before the native call, but an error result still throws, so the caller
			// never sees a half-filled album.
			categoryItem = album;
			nResult = nativeGetAlbum(mMediaDBInstance, id, album);
			if (nResult != 1) {
				throw new MediaDBException(
						MediaDBException.TYPE.MEDIADB_EXCEPTION_NATIVE_ERROR);
			}
			break;

		case CATEGORY_TYPE_GENRES:
			Genre genre = new GenreImpl(id);
			nResult = nativeGetGenre(mMediaDBInstance, id, genre);
			if (nResult != 1) {
				throw new MediaDBException(
						MediaDBException.TYPE.MEDIADB_EXCEPTION_NATIVE_ERROR);
			}
			categoryItem = genre;
			break;

		case CATEGORY_TYPE_FOLDERS:
			Folder folder = new FolderImpl(id);
			nResult = nativeGetFolder(mMediaDBInstance, id, folder);
			if (nResult != 1) {
				throw new MediaDBException(
						MediaDBException.TYPE.MEDIADB_EXCEPTION_NATIVE_ERROR);
			}
			categoryItem = folder;
			break;

		case CATEGORY_TYPE_ARTISTS:
			Artist artist = new ArtistImpl(id);
			nResult = nativeGetArtist(mMediaDBInstance, id, artist);
			if (nResult != 1) {
				throw new MediaDBException(
						MediaDBException.TYPE.MEDIADB_EXCEPTION_NATIVE_ERROR);
			}
			categoryItem = artist;
			break;

		case CATEGORY_TYPE_PLAYLISTS:
			Playlist playlist = new PlaylistImpl(id);
			nResult = nativeGetPlaylist(mMediaDBInstance, id, playlist);
			// Playlists use a looser test than the other branches: any result except -1, including
			// 0, is accepted.
			if (nResult == -1) {
				throw new MediaDBException(
						MediaDBException.TYPE.MEDIADB_EXCEPTION_NATIVE_ERROR);
			}
			categoryItem = playlist;
			break;

		case CATEGORY_TYPE_COVERS:
			Cover cover = new CoverImpl(id);
			nResult = nativeGetCover(mMediaDBInstance, id, cover);
			if (nResult != 1) {
				throw new MediaDBException(
						MediaDBException.TYPE.MEDIADB_EXCEPTION_NATIVE_ERROR);
			}
			categoryItem = cover;
			break;

		// Any category without a branch above is reported as CATEGORY_NOT_FOUND rather than
		// NOT_SUPPORTED.
		default:
			throw new MediaDBException(
					MediaDBException.TYPE.MEDIADB_EXCEPTION_CATEGORY_NOT_FOUND);
		}
		return categoryItem;
    }

    /**
     * Defaults to sorting by title.
     */
    public int[] getItems(CATEGORY_TYPE categoryType) throws MediaDBException {
        return getItems(categoryType, CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_TITLE);
    }

    /**
     * Defaults to no sorting and leaf retrieval.
     */
    public int[] getItems(CATEGORY_TYPE categoryType, int nParentId, CATEGORY_TYPE parentType) throws MediaDBException {
        return getItems(categoryType, nParentId, parentType,
                CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF);
    }

    /**
     * nParentId goes into the native parameter named len. A LEAF retrieveType sends mode 0, and
     * any other value, including null, sends 1; a null sortType maps to SORT_TYPE_NONE. A null
     * categoryType or parentType throws NullPointerException from getValue().
     */
    public int[] getItems(CATEGORY_TYPE categoryType, int nParentId, CATEGORY_TYPE parentType,
                          CATEGORY_SORT_TYPE sortType, CATEGORY_RETRIEVE_TYPE retrieveType) throws MediaDBException {
        if (!mLoaded) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_LIB_NOT_LOADED);
        }
        int[] ids = nativeGetItemsByParent(mMediaDBInstance, categoryType.getValue(), nParentId, parentType.getValue(),
                getNativeSortType(sortType),
                retrieveType == CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF ? 0 : 1);
        if (ids == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NATIVE_ERROR);
        }
        return ids;
    }

    /**
     * A null categoryType throws NullPointerException from getValue() before the native call.
     */
    public int[] getItems(CATEGORY_TYPE categoryType, CATEGORY_SORT_TYPE sortType) throws MediaDBException {
        if (!mLoaded) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_LIB_NOT_LOADED);
        }
        int[] ids = nativeGetItems(mMediaDBInstance, categoryType.getValue(), getNativeSortType(sortType));
        if (ids == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NATIVE_ERROR);
        }
        return ids;
    }

    /**
     * Only playlists can be removed; the native call returns nothing, so an unknown id raises no
     * exception here.
     */
    public void removeCategory(CATEGORY_TYPE categoryType,
                               int id) throws MediaDBException {
        if (!mLoaded) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_LIB_NOT_LOADED);
        }

        switch (categoryType) {
            case CATEGORY_TYPE_PLAYLISTS:
                nativeRemovePlaylist(mMediaDBInstance, id);
                break;

            default:
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }
    }

    /**
     * Scans and syncs through the singleton rather than through this object, while the guard flag
     * belongs to this object. It returns silently when there is no singleton or no media path. The
     * count returned by scanDirectory is discarded.
     */
    public void rescan() throws MediaDBException {
        if (isRescan)
            return;
        if (mediaDBInstance != null && mMediaPath != null) {
            isRescan = true;
            mediaDBInstance.scanDirectory(mMediaPath);
            mediaDBInstance.sync();
            isRescan = false;
        }
    }

    /**
     * Returns the native result unchanged, with no check on the path or on the value.
     */
    public int scanDirectory(String directoryPath) throws MediaDBException {
        if (!mLoaded) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_LIB_NOT_LOADED);
        }

        return nativeScanDirectory(mMediaDBInstance, directoryPath);
    }

    /**
     * The search flags are the enum's ordinal(), so they depend on the declaration order of
     * CATEGORY_TYPE. A null categoryType throws NullPointerException here.
     */
    public int[] search(CATEGORY_TYPE categoryType, String searchText) throws MediaDBException {
        if (!mLoaded) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_LIB_NOT_LOADED);
        }

        int nSearchFlags = categoryType.ordinal();

        int[] result = nativeSearch(mMediaDBInstance, nSearchFlags, searchText);
        if (result == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NATIVE_ERROR);
        }
        return result;
    }

    /**
     * Passes the cover's own id and returns the native result unchecked, so a failure value
     * reaches the caller without an exception.
     */
    public int setAlbumCover(int id, Cover cover) throws MediaDBException {
        if (!mLoaded) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_LIB_NOT_LOADED);
        }
        if (cover == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
        }

        int album_id = nativeSetAlbumCover(mMediaDBInstance, id, cover.getID());
        return album_id;
    }

    /**
     * Only playlists can be renamed; a -1 result becomes NATIVE_ERROR, and any other value is
     * returned.
     */
    public int setCategoryTitle(CATEGORY_TYPE categoryType, int id,
                                String title) throws MediaDBException {
        if (!mLoaded) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_LIB_NOT_LOADED);
        }
        if (title == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
        }
        int playlist_id = -1;

        switch (categoryType) {
            case CATEGORY_TYPE_PLAYLISTS:
                playlist_id = nativeSetPlaylistName(mMediaDBInstance, id, title);
                if (playlist_id == -1) {
                    throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NATIVE_ERROR);
                }
                break;

            default:
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }
        return playlist_id;
    }

    /**
     * Success requires a native result of exactly 1, so a call that returns normally always
     * returns 1.
     */
    public int setPlaylistTracks(Playlist playlist, int[] tracks) throws MediaDBException {
        if (!mLoaded) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_LIB_NOT_LOADED);
        }
        if (playlist == null || tracks == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
        }
        int result = nativeSetPlaylistTracks(mMediaDBInstance, playlist.getID(), tracks);
        if (result != 1) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NATIVE_ERROR);
        }
        return result;
    }

    /**
     * A -1 result is reported as an invalid input parameter rather than a native error.
     */
    public void setTrackPath(int trackId, String sPath)
            throws MediaDBException {
        if (!mLoaded) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_LIB_NOT_LOADED);
        }

        int result = nativeSetTrackPath(mMediaDBInstance, trackId, sPath);
        if (result == -1) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
        }
    }

    /**
     * Synchronized with close, so a sync cannot run on a handle that close is zeroing; after close
     * it does nothing. It does not check the library flag.
     */
    public synchronized void sync() {
        if (mMediaDBInstance != 0) {
            nativeSync(mMediaDBInstance);
        }
    }

    /**
     * Only tracks are written back; every other category is ignored without an error. The cast
     * relies on getType() reporting CATEGORY_TYPE_TRACK only for Track objects. A null item throws
     * NullPointerException.
     */
    public void updateItem(CategoryItem categoryItem)
            throws MediaDBException {
        if (!mLoaded) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_LIB_NOT_LOADED);
        }
        switch (categoryItem.getType()) {
            case CATEGORY_TYPE_TRACK:
                Track track = (Track) categoryItem;
                int result = nativeUpdateTrack(mMediaDBInstance, categoryItem.getID(), track);
                if (result != 1) {
                    throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NATIVE_ERROR);
                }
                break;

            default:
                break;
        }
    }
}
