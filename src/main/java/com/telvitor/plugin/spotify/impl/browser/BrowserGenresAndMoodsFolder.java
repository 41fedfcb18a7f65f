/*
 * A node in a genres-and-moods browse tree, backed by the SpotifyBrowser singleton. The root node,
 * whose category id matches the root key, exposes only child folders; every other node exposes
 * remote playlists as well as child folders. Playlist ids are paged in LOAD_LIMIT at a time: load
 * replaces the list with the first page, and loadMore appends the next page at an offset equal to
 * the current length. Both notify SpotifyBrowser of the change. Child folder ids arrive from
 * outside through appendFolders, and ids are turned into objects through SpotifyBrowser lookups.
 * Real-time requests are answered only from what is already cached; async requests fetch first.
 */
package com.telvitor.plugin.spotify.impl.browser;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.OutdatedCountException;
import com.telvitor.db.UnknownCountException;
import com.telvitor.plugin.spotify.CategorySpotify;
import com.telvitor.plugin.spotify.api.model.SpotifyBrowser;
import com.telvitor.utils.ArrayUtils;

public class BrowserGenresAndMoodsFolder extends BaseBrowserCategoryItem {
    /**
     * isRootFolder compares this key against the category id ignoring case.
     */
    public static final String GENRES_AND_MOODS_ROOT_FOLDER_KEY = "root_genres_and_moods";
    public static final String GENRES_AND_MOODS_ROOT_FOLDER_NAME = "Root Genres And Moods";

    private static final long serialVersionUID = 0x0001L;

    private static final int LOAD_LIMIT = 20;

    private String mCategoryId;
    /**
     * -1 means no cover, and getCover then throws NOT_SUPPORTED; setCover(null) restores it.
     */
    private int mCoverId = -1;
    /**
     * Stays -1 until setParent is called; a non-root getParent passes it to the lookup unchanged.
     */
    private int mParentId = -1;

    /**
     * Starts true, so a real-time getMoreCategoryItems fails with NO_CACHE_DATA until a fetch
     * returns an empty page.
     */
    private boolean mMoreItems = true;
    private int[] mFolders = new int[0];
    private int[] mPlaylists = new int[0];

    public BrowserGenresAndMoodsFolder(int id, String categoryId, String title) {
        super(id);

        mCategoryId = categoryId;
        this.title = title;
    }

    /**
     * Linear scan used to check that a requested id was actually handed out by this folder.
     */
    private boolean contains(int[] arrays, int parentId) {
        for (int id : arrays) {
            if (id == parentId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the freshness key passed to checkIfNeedsUpdate by appending the category type's value
     * to the genre id.
     */
    public static String getKey(@NonNull String genreId) {
        return genreId + IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_GENRES_AND_MOODS.getValue();
    }

    private boolean isRootFolder() {
        return getCategoryId().equalsIgnoreCase(GENRES_AND_MOODS_ROOT_FOLDER_KEY);
    }

    /**
     * Always fetches from offset 0 and overwrites mPlaylists, so each call drops any pages that
     * loadMore added before it.
     */
    private void load() throws MediaDBException {
        mPlaylists = SpotifyBrowser.getInstance().loadCategoryPlaylists(mCategoryId, this, LOAD_LIMIT, 0);
        mMoreItems = mPlaylists.length != 0;

        setLoaded(true);

        SpotifyBrowser.getInstance().onGenresAndMoodsFolderUpdated(this);
    }

    /**
     * The offset is the number of ids already held. For example, after two pages of 20 the next
     * request starts at 40. An empty page clears mMoreItems, and every later call returns an empty
     * array without fetching.
     */
    private int[] loadMore() throws MediaDBException {
        if (!mMoreItems) {
            return new int[0];
        }

        int[] result = SpotifyBrowser.getInstance().loadCategoryPlaylists(mCategoryId, this, LOAD_LIMIT, mPlaylists.length);
        if (result.length == 0) {
            mMoreItems = false;
        }

        mPlaylists = ArrayUtils.concat(mPlaylists, result);

        SpotifyBrowser.getInstance().onGenresAndMoodsFolderUpdated(this);

        return result;
    }

    public void appendFolders(int[] folders) {
        // Element 0 of the ArrayUtils.mergeAdvanced result becomes the new folder list.
        mFolders = ArrayUtils.mergeAdvanced(mFolders, folders)[0];
    }

    @Override
    @NonNull
    public Category[] getCategories() throws MediaDBException {
        if (isRootFolder()) {
            return new Category[]{
                    new CategorySpotify(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS)
            };
        } else {
            return new Category[]{
                    new CategorySpotify(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS),
                    new CategorySpotify(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS)
            };
        }
    }

    public String getCategoryId() {
        return mCategoryId;
    }

    @NonNull
    @Override
    public CategoryItem getCategoryItem(@NonNull IMediaDB.CATEGORY_TYPE type, int id) throws MediaDBException {
        // The root holds no playlists, so only folder lookups get past this check.
        if (isRootFolder() && type != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }

        SpotifyBrowser browser = SpotifyBrowser.getInstance();

        if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS) {
            // Only ids from pages already loaded are accepted; an id from a page not yet fetched
            // is reported as invalid.
            if (!contains(mPlaylists, id)) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
            }

            BrowserPlaylist browserPlaylist = browser.getPlaylistById(id);
            // Points the shared playlist object back at this folder, so that its getParent returns
            // here.
            browserPlaylist.setParent(this);

            return browserPlaylist;
        } else if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
            if (!contains(mFolders, id)) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
            }

            return browser.getGenresAndMoodsFolderById(id);
        } else {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED, "type = " + type + " @ " + getType());
        }
    }

    @NonNull
    @Override
    public int[] getCategoryItems(@NonNull IMediaDB.CATEGORY_TYPE type, @Nullable IMediaDB.CATEGORY_SORT_TYPE sortType, @NonNull IMediaDB.CATEGORY_RETRIEVE_TYPE recursion, @Nullable IMediaDB.SearchFilter filter, @NonNull IMediaDB.OPERATION_PRIORITY prioriy) throws MediaDBException {
        if (isRootFolder() && type != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }

        if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS) {
            // A real-time request on a folder that was never loaded fails instead of fetching. An
            // async request reloads the first page on every call, and any other priority returns
            // the cache as it stands.
            if (prioriy == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME && !isLoaded()) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
            }

            if (prioriy == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC) {
                load();
            }

            // Returns copies, so callers cannot change the cached id lists.
            return mPlaylists.clone();
        } else if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
            return mFolders.clone();
        }

        return super.getCategoryItems(type, sortType, recursion, filter, prioriy);
    }

    @Override
    public int getCategoryItemsCount(@NonNull IMediaDB.CATEGORY_TYPE type,
                                     @NonNull IMediaDB.CATEGORY_RETRIEVE_TYPE recursion) throws OutdatedCountException, UnknownCountException {
        // The base call runs first and its result is discarded; any count exception it throws ends
        // the call.
        super.getCategoryItemsCount(type, recursion);

        // The root reports 0 for unsupported types, whereas getCategoryItems throws for them.
        if (isRootFolder() && type != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
            return 0;
        }

        // Only the playlist count is checked for staleness; the folder count is returned without a
        // check.
        if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS) {
            // one day in milliseconds
            checkIfNeedsUpdate(getKey(getCategoryId()), 86400000);
            return mPlaylists.length;
        } else if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
            return mFolders.length;
        }

        return 0;
    }

    @Nullable
    @Override
    public CoverCategoryItem getCover() throws MediaDBException {
        if (mCoverId == -1) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }

        CoverCategoryItem cover = SpotifyBrowser.getInstance().getCoverByID(mCoverId);
        return cover;
    }

    @NonNull
    @Override
    public int[] getMoreCategoryItems(@NonNull IMediaDB.OPERATION_PRIORITY prioriy) throws MediaDBException {
        // Real-time callers get an error while pages may remain. Once the list is exhausted, the
        // call falls through and returns an empty array.
        if (prioriy == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME && mMoreItems) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
        }

        int[] result = loadMore();
        return result;
    }

    @NonNull
    @Override
    public CategoryItem getParent() throws MediaDBException {
        // The root is its own parent, which ends any upward walk.
        if (isRootFolder()) {
            return this;
        }

        return SpotifyBrowser.getInstance().getGenresAndMoodsFolderById(mParentId);
    }

    @NonNull
    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        // Root and non-root nodes both report themselves as folders.
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS;
    }

    @Override
    public void setCover(@Nullable CoverCategoryItem browserCover) {
        mCoverId = (browserCover != null) ? browserCover.getID() : -1;
    }

    public void setParent(BrowserGenresAndMoodsFolder parent) {
        mParentId = parent.getID();
    }
}
