/*
 * Models one node of the genres-and-moods browse tree. The node is either the root, recognised by
 * a fixed category ID and holding only subfolders, or a category holding both playlists and
 * subfolders. Subfolder IDs are merged in through addFolders, while playlist IDs are paged from
 * SpotifyBrowser in pages of 20 and cached, with the folder saved after each fetch. Real-time
 * callers get NO_CACHE_DATA instead of a fetch when nothing is loaded yet or more pages remain.
 * Items are resolved through SpotifyBrowser only after their ID is found in this folder, and any
 * playlist handed out gets this folder as its parent.
 */
package com.telvitor.plugin.spotify.category;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_SORT_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.IMediaDB.OPERATION_PRIORITY;
import com.telvitor.db.IMediaDB.SearchFilter;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.spotify.CategorySpotify;
import com.telvitor.plugin.spotify.api.SpotifyBrowser;
import com.telvitor.utils.ArrayUtils;

import lombok.SneakyThrows;

public class BrowserGenresAndMoodsFolder extends BaseBrowserCategoryItem {
    private static final long serialVersionUID = 1L;

    private String mCategoryId;         // Id
    /**
     * -1 means no cover; getCover then throws NOT_SUPPORTED.
     */
    private int mCoverId = -1;          // Id обложки.
    /**
     * Stays -1 until setParent is called; getParent resolves it through SpotifyBrowser.
     */
    private int mParentId = -1;         // Id родительской папки
    private boolean mMoreItems = true;  // Признак наличия плейлистов, которые еще не загружены.

    private int[] mFolders = new int[0]; // Вложенные папки данной папки
    private int[] mPlaylists = new int[0];// Все плейлисты, которые относятся непосредственно к данной папке.

    public BrowserGenresAndMoodsFolder(int id, String catId, String title) {
        super(id);
        mCategoryId = catId;
        this.title = title;
    }

    public String getCategoryId() {
        return mCategoryId;
    }

    /**
     * Builds the cache key for a category's playlists by appending the genres-and-moods type value
     * to the category ID.
     */
    public static String appendGenresAndMoodsSuffix(String catId) {
        return catId + CATEGORY_TYPE.CATEGORY_TYPE_GENRES_AND_MOODS.getValue();
    }

    private boolean isRootGenresAndMoods() {
        // The root is recognised only by this fixed ID, compared without regard to case.
        return getCategoryId().equalsIgnoreCase("root_genres_and_moods");
    }

    /**
     * Always refetches from offset 0 and replaces any pages appended earlier, so mMoreItems is
     * set again from the result.
     */
    private void loadPlaylists() throws MediaDBException {
        mPlaylists = SpotifyBrowser.getInstance().getCategoryPlaylists(mCategoryId, this, 20, 0); // Запрашиваем индексы первых 20 плейлистов

        // An empty first page marks the category as exhausted, so later loadMorePlaylists calls
        // skip the request.
        mMoreItems = mPlaylists.length != 0; // Плейлистов для данного элемента больше нет

        setLoaded(true);
        SpotifyBrowser.getInstance().saveGenresFolder(this);
    }

    private int[] loadMorePlaylists() throws MediaDBException {
        if (!mMoreItems)
            return new int[0];

        // The offset is the number of playlists already cached: after a first page of 20, this
        // asks for up to 20 more starting at 20.
        int[] partialPlaylists = SpotifyBrowser.getInstance().getCategoryPlaylists(mCategoryId, this, 20, mPlaylists.length);

        if (partialPlaylists.length == 0)
            mMoreItems = false;   // Запрос вернул 0 плейлистов: значит, в данной категории больше нет элементов.

        // Unlike loadPlaylists, this path leaves the loaded flag unchanged; it only appends and
        // saves.
        mPlaylists = ArrayUtils.concat(mPlaylists, partialPlaylists);      // Обработка кэша: берем все ID, что были получены ранее, и объединяем с новыми ID
        SpotifyBrowser.getInstance().saveGenresFolder(this);
        return partialPlaylists;
    }

    @Override
    public CATEGORY_TYPE getType() {
        return CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS;
    }

    @Override
    public Category[] getCategories() {
        // The root offers only the folders category, matching the checks in getCategoryItems,
        // getCategoryItemsCount and getCategoryItem.
        if (isRootGenresAndMoods())
            return new Category[]{
                    new CategorySpotify(CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS)};
        else
            return new Category[]{
                    new CategorySpotify(CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS),
                    new CategorySpotify(CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS)};
    }

    @Override
    @SneakyThrows
    public int[] getCategoryItems(CATEGORY_TYPE type,
                                  CATEGORY_SORT_TYPE sort, CATEGORY_RETRIEVE_TYPE typeRetrieve, SearchFilter filter, OPERATION_PRIORITY priority) {
        if (isRootGenresAndMoods() && type != CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) // Корневая папка жанров и настроений содержит только папки
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);

        if (type == CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS) {
            // Real-time callers are refused until a first load has happened; after that they get
            // the cached IDs.
            if (priority == OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME && !getLoaded())
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);

            // Only async priority fetches. It refetches from offset 0 each time, dropping pages
            // added by loadMorePlaylists, while other priorities return the cache as it is.
            if (priority == OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC)
                loadPlaylists();
            return mPlaylists.clone();
        } else if (type == CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
            // Folder IDs come only from addFolders, never from a fetch, so no priority check
            // applies.
            return mFolders.clone();
        } else {
            return super.getCategoryItems(type, sort, typeRetrieve, filter, priority);
        }
    }

    @Override
    public int[] getMoreCategoryItems(OPERATION_PRIORITY priority) throws MediaDBException {
        // At real-time priority the call is refused while more playlists may remain. Once none
        // remain, it returns an empty array without fetching.
        if (priority == OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME && mMoreItems)
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);

        return loadMorePlaylists();
    }

    @Override
    @SneakyThrows
    public int getCategoryItemsCount(CATEGORY_TYPE type, CATEGORY_RETRIEVE_TYPE typeRetrieve) {
        super.getCategoryItemsCount(type, typeRetrieve);

        if (isRootGenresAndMoods() && type != CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS)  // Корневая папка жанров и настроений содержит только папки
            return 0;

        if (type == CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS) {
            String presetCategoryId = appendGenresAndMoodsSuffix(getCategoryId());  // Ключ кэша с суффиксом жанров и настроений
            // 86400000 is 24 × 60 × 60 × 1000, one day in milliseconds.
            validateCache(presetCategoryId, 86400000);            // Проверка срока валидности.
            // Counts only the playlists paged in so far, not the category's full size.
            return mPlaylists.length;
        } else if (type == CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
            return mFolders.length;
        } else {
            return 0;
        }
    }

    @Override
    @SneakyThrows
    public CoverCategoryItem getCover() {
        if (mCoverId == -1)
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);

        return SpotifyBrowser.getInstance().getCover(mCoverId);
    }

    @Override
    public void setCover(CoverCategoryItem cover) {
        // A null cover resets the ID to -1, which getCover reports as NOT_SUPPORTED.
        mCoverId = (cover != null) ? cover.getID() : -1;
    }

    public void setParent(BrowserGenresAndMoodsFolder catItem) {
        // Only the ID is kept; getParent looks the folder up again through SpotifyBrowser.
        this.mParentId = catItem.getID();
    }

    @Override
    public CategoryItem getParent() {
        // The root returns itself, so a walk up through the parents ends at the root.
        return isRootGenresAndMoods() ? this : SpotifyBrowser.getInstance().getGenresFolder(mParentId);
    }

    @Override
    @SneakyThrows
    public CategoryItem getCategoryItem(CATEGORY_TYPE type, int itemIndex) {
        if (isRootGenresAndMoods() && type != CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) // Корневая папка жанров и настроений содержит только папки
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);

        SpotifyBrowser browser = SpotifyBrowser.getInstance();

        if (type == CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS) {
            // Only IDs already cached in this folder are accepted; any other ID throws INVALID_ID.
            if (!containsId(mPlaylists, itemIndex))
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
            BrowserPlaylist playlist = browser.getPlaylist(itemIndex);
            // Gives the playlist this folder as its parent, so its getParent leads back here.
            playlist.setParent(this);
            return playlist;
        } else if (type == CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
            if (!containsId(mFolders, itemIndex))
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
            return browser.getGenresFolder(itemIndex);
        } else {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED, "type = " + type + " @ " + getType());
        }
    }

    public void addFolders(int[] folderIds) {
        // Only the first array returned by mergeAdvanced becomes the new folder list.
        int[] result = ArrayUtils.mergeAdvanced(mFolders, folderIds)[0];
        mFolders = result;
    }

    private boolean containsId(int[] arrayIds, int id) {
        // A linear scan over the cached IDs; an empty array gives false.
        for (int item : arrayIds) {
            if (item == id)
                return true;
        }

        return false;
    }

}
