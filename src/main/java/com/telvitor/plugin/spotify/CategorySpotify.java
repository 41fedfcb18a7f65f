/*
 * Presents Spotify content as browsable categories, one instance per category type, by routing id
 * lookups and id lists to SpotifyBrowser for remote browse content or to SpotifyLibraryDB for the
 * user's library. For stations, charts, new releases and genres and moods, getItems first takes
 * ids from the browser's cache and loads from the network only at async priority. getMoreItems
 * then appends further pages to the same mItems array. The loaded, more-items and last-failure
 * flags are per-instance state shared by these paths. Several list paths first call
 * promptLoginIfNeeded, which may open a login screen.
 */
package com.telvitor.plugin.spotify;

import android.text.TextUtils;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.utils.login.LoginActivity;
import com.telvitor.dashlinq.utils.login.LoginArgs;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.spotify.api.SpotifyBrowser;
import com.telvitor.plugin.spotify.api.SpotifyLibraryDB;
import com.telvitor.plugin.spotify.category.SongsItem;
import com.telvitor.plugin.spotify.category.User;
import com.telvitor.plugin.spotify.category.UserManager;
import com.telvitor.plugin.spotify.playback.MediaCacheManager;
import com.telvitor.plugin.spotify.utils.SpotifyLogger;
import com.telvitor.plugin.spotify.utils.SpotifyLoginController;
import com.telvitor.utils.ArrayUtils;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

public class CategorySpotify extends Category {
    private static final String TAG = CategorySpotify.class.getSimpleName();

    /**
     * Ids for the browse types, replaced by a cache hit or loadItems and grown by fetchMoreItems;
     * it starts empty rather than null so the first clone or length call has an array.
     */
    private int[] mItems = new int[0];
    /**
     * Set to true only after a non-empty cache hit or a successful loadItems; nothing in this
     * class sets it back to false.
     */
    private AtomicBoolean mLoaded = new AtomicBoolean(false);
    /**
     * Starts true and is cleared when paging returns an empty page or the type does not page; once
     * false, fetchMoreItems returns an empty array without any request.
     */
    private AtomicBoolean mMoreItems = new AtomicBoolean(true);
    /**
     * Written by loadItems on each attempt and read through getLastGetItemsFailed.
     */
    private boolean mLastGetItemsFailed = false;

    /**
     * Entries of the Your Music category keyed by fixed id; getItems lists the same ids in another
     * order: playlists, podcasts, songs, albums, artists.
     */
    private final LinkedHashMap<Integer, YourMusicItem> mYourMusicItems = new LinkedHashMap<>();

    public CategorySpotify(IMediaDB.CATEGORY_TYPE type) {
        super(type);
        // Fixed ids of the "Your Music" entries
        mYourMusicItems.put(20000, new YourMusicItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, 20000));
        mYourMusicItems.put(20001, new YourMusicItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS, 20001));
        mYourMusicItems.put(20002, new YourMusicItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 20002));
        mYourMusicItems.put(20003, new YourMusicItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS, 20003));
        mYourMusicItems.put(20004, new YourMusicItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PODCASTS, 20004));
    }

    /**
     * SneakyThrows lets the checked MediaDBException escape although the overridden signature
     * declares none. For Your Music, only the five fixed ids resolve and any other id throws
     * NOT_FOUND. Songs ignores the id and returns SongsItem(0), matching the single id 0 from
     * getItems. Types without a case, such as folders, reach NOT_SUPPORTED.
     */
    @SneakyThrows
    @Override
    public CategoryItem getItem(int id) {
        switch (getType()) {
            case CATEGORY_TYPE_YOUR_MUSIC:
                CategoryItem result = mYourMusicItems.get(id);
                if (result != null) {
                    return result;
                } else {
                    throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_FOUND);
                }
            case CATEGORY_TYPE_STATIONS:
                return SpotifyBrowser.getInstance().getStation(id);
            case CATEGORY_TYPE_CHARTS:
                return SpotifyBrowser.getInstance().getPlaylist(id);
            case CATEGORY_TYPE_NEW_RELEASES:
                return SpotifyBrowser.getInstance().getAlbum(id);
            case CATEGORY_TYPE_GENRES_AND_MOODS:
                return SpotifyBrowser.getInstance().getGenresFolder(id);
            case CATEGORY_TYPE_PLAYLISTS:
                return SpotifyLibraryDB.getInstance().getPlaylist(id);
            case CATEGORY_TYPE_SONGS:
                return new SongsItem(0);
            case CATEGORY_TYPE_REMOTE_PLAYLISTS:
                return SpotifyBrowser.getInstance().getPlaylist(id);
            case CATEGORY_TYPE_ARTISTS:
            case CATEGORY_TYPE_REMOTE_ARTISTS:
                // The id itself picks the source. When isBrowserArtist holds, the browser resolves
                // it, and otherwise the local library does.
                if (SpotifyBrowser.isBrowserArtist(id))
                    return SpotifyBrowser.getInstance().getArtist(id);
                else
                    return SpotifyLibraryDB.getInstance().getArtist(id);
            // Same id-based choice of source as for artists, using isBrowserAlbum instead.
            case CATEGORY_TYPE_ALBUMS:
            case CATEGORY_TYPE_REMOTE_ALBUMS:
                if (SpotifyBrowser.isBrowserAlbum(id))
                    return SpotifyBrowser.getInstance().getAlbum(id);
                else
                    return SpotifyLibraryDB.getInstance().getAlbum(id);
        }
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    /**
     * Only the playlists category can create items, and parentName is not used; the name check
     * rejects a duplicate before anything is created in the library.
     */
    @SneakyThrows
    @Override
    public CategoryItem addItem(String parentName, String name) {
        if (getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
            if (SpotifyLibraryDB.getInstance().hasPlaylist(name)) {
                throw new MediaDBException("Playlist already exists");
            }
            return SpotifyLibraryDB.getInstance().createPlaylist(name);
        }
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public void removeItem(int id) {

    }

    /**
     * Fetches the first page of a browse type, 20 items at offset 0, while stations come from a
     * single call. The default case throws inside the try, so an unsupported type also sets the
     * failure flag. On failure mItems and the loaded flag stay unchanged and the exception is
     * rethrown.
     */
    private void loadItems() throws MediaDBException {
        try {
            switch (getType()) {
                case CATEGORY_TYPE_STATIONS:
                    mItems = SpotifyBrowser.getInstance().getGenreStations();
                    break;
                case CATEGORY_TYPE_CHARTS:
                    mItems = SpotifyBrowser.getInstance().getCategoryPlaylists("toplists", null, 20, 0);
                    break;
                case CATEGORY_TYPE_NEW_RELEASES:
                    mItems = SpotifyBrowser.getInstance().fetchNewReleases(20, 0);
                    break;
                case CATEGORY_TYPE_GENRES_AND_MOODS:
                    mItems = SpotifyBrowser.getInstance().getCategories(20, 0);
                    break;
                default:
                    throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
            }
        } catch (MediaDBException e) {
            SpotifyLogger.debug(TAG, "Mark load items failed for category: " + getType());
            mLastGetItemsFailed = true;
            throw e;
        }
        // Reached only on success, so the failure flag reflects the latest attempt.
        mLastGetItemsFailed = false;
        setLoaded(true);
    }

    /**
     * Returns null for types other than the four browse types; the browser may also return null or
     * an empty array, and getItems treats both as a miss.
     */
    private int[] getCachedItems() {
        int[] result = null;
        switch (getType()) {
            case CATEGORY_TYPE_STATIONS:
                result = SpotifyBrowser.getInstance().getStations();
                break;
            case CATEGORY_TYPE_CHARTS:
                result = SpotifyBrowser.getInstance().getCharts();
                break;
            case CATEGORY_TYPE_NEW_RELEASES:
                result = SpotifyBrowser.getInstance().getNewReleases();
                break;
            case CATEGORY_TYPE_GENRES_AND_MOODS:
                result = SpotifyBrowser.getInstance().getGenresAndMoods();
                break;
        }
        return result;
    }

    /**
     * Each page starts at the current mItems.length. For example, after 20 initial new releases
     * the next call asks for 20 at offset 20, and mItems grows to 40. The listed library and fixed
     * types never page, so their first call just clears the more-items flag.
     */
    private int[] fetchMoreItems() throws MediaDBException {
        if (!hasMoreItems()) {
            return new int[0];
        }
        switch (getType()) {
            case CATEGORY_TYPE_YOUR_MUSIC:
            case CATEGORY_TYPE_STATIONS:
            case CATEGORY_TYPE_CHARTS:
            case CATEGORY_TYPE_SONGS:
            case CATEGORY_TYPE_PLAYLISTS:
            case CATEGORY_TYPE_REMOTE_PLAYLISTS:
            case CATEGORY_TYPE_ARTISTS:
            case CATEGORY_TYPE_ALBUMS:
                setMoreItems(false);
                return new int[0];
            case CATEGORY_TYPE_NEW_RELEASES:
                int[] items = SpotifyBrowser.getInstance()
                        .fetchNewReleases(20, mItems.length);
                // An empty page ends paging for all later calls, but is still concatenated (as
                // nothing) and returned.
                if (items.length == 0) {
                    setMoreItems(false);
                }
                mItems = ArrayUtils.concat(mItems, items);
                return items;
            case CATEGORY_TYPE_GENRES_AND_MOODS:
                items = SpotifyBrowser.getInstance()
                        .getCategories(20, mItems.length);
                if (items.length == 0) {
                    setMoreItems(false);
                }
                // Index 0 of the result becomes the new mItems and index 1 is what is handed back
                // to the caller as the new ids.
                int[][] result = ArrayUtils.mergeAdvanced(mItems, items);
                mItems = result[0];
                items = result[1];
                return items;
            default:
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }
    }

    /**
     * Browse types never reach the network at real-time priority, load only at async priority, and
     * at any other priority return whatever mItems holds, possibly empty.
     */
    @SneakyThrows
    @Override
    public int[] getItems(IMediaDB.OPERATION_PRIORITY priority) {
        final IMediaDB.CATEGORY_TYPE type = getType();
        switch (type) {
            case CATEGORY_TYPE_YOUR_MUSIC:
                promptLoginIfNeeded();
                return new int[] {
                        20000,
                        20004,
                        20001,
                        20002,
                        20003
                };
            case CATEGORY_TYPE_STATIONS:
            case CATEGORY_TYPE_CHARTS:
            case CATEGORY_TYPE_NEW_RELEASES:
            case CATEGORY_TYPE_GENRES_AND_MOODS:
                promptLoginIfNeeded();

                // A cache hit counts only when non-empty; an empty cached array leaves the
                // category unloaded.
                if (!isLoaded()) {
                    final int[] cachedItems = getCachedItems();
                    if (cachedItems != null && cachedItems.length > 0) {
                        mItems = cachedItems;
                        setLoaded(true);
                    }
                }

                if (!isLoaded()) {
                    // Real-time callers get NO_CACHE_DATA instead of an empty list when nothing is
                    // cached yet.
                    if (priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME) {
                        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
                    } else if (priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC) {
                        loadItems();
                    }
                } else {
                    // Already loaded: an async call reloads the first page only when the browser's
                    // cache is null, replacing any pages appended so far.
                    if (priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC) {
                        final int[] cache = getCachedItems();
                        if (cache == null) {
                            loadItems();
                        }
                    }
                }
                // A copy is returned so callers cannot change mItems.
                return mItems.clone();
            case CATEGORY_TYPE_SONGS:
                promptLoginIfNeeded();
                return new int[]{
                        0
                };
            case CATEGORY_TYPE_PLAYLISTS:
            case CATEGORY_TYPE_REMOTE_PLAYLISTS:
                // Both playlist types answer with the library's unfollowed playlist ids.
                return SpotifyLibraryDB.getInstance().getUnfollowedPlaylistIds();
            case CATEGORY_TYPE_ARTISTS:
                return SpotifyLibraryDB.getInstance().getTrackArtistIds();
            case CATEGORY_TYPE_ALBUMS:
                return SpotifyLibraryDB.getInstance().getTrackAlbumIds();
        }
        // Reached by types without a case, for example folders.
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_CATEGORY_NOT_FOUND,
                "get category for " + type);
    }

    /**
     * At real-time priority, paging that could still yield items throws NO_CACHE_DATA; once paging
     * has ended, the call returns an empty array from fetchMoreItems even at real-time priority.
     */
    @Override
    public int[] getMoreItems(IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        if (priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME
                && hasMoreItems()) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
        }
        return fetchMoreItems();
    }

    private boolean isLoaded() {
        return mLoaded.get();
    }

    private void setLoaded(boolean loaded) {
        mLoaded.set(loaded);
    }

    private void setMoreItems(boolean moreItems) {
        mMoreItems.set(moreItems);
    }

    private boolean hasMoreItems() {
        return mMoreItems.get();
    }

    public boolean getLastGetItemsFailed() {
        return mLastGetItemsFailed;
    }

    /**
     * Acts only while MediaCacheManager reports no connection, and returns quietly when there is
     * no user manager or current user. The login screen opens prefilled with the user's id, with
     * the username locked, only when the native token is empty. Any exception is printed and
     * swallowed, so the listing that called this carries on either way.
     */
    private void promptLoginIfNeeded() {
        try {
            if (!MediaCacheManager.getInstance().isConnected()) {
                final UserManager userManager = Plugin.getInstance().getUserManager();
                if (userManager == null) {
                    return;
                }
                final User user = userManager.getCurrentUser();
                if (user == null) {
                    return;
                }
                if (TextUtils.isEmpty(user.getNativeToken())) {
                    LoginActivity.launch(
                            new LoginArgs(new SpotifyLoginController(true), R.string.spotify)
                                    .username(user.getID())
                                    .disableUsername(true)
                    );
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
