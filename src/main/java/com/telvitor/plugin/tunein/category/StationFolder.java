/*
 * Builds a lazily loaded folder tree of radio stations from TuneIn browse responses and keeps each
 * folder in a local cache. load() calls browseFolder, which fetches the folder's path and takes
 * out the keyed sections (featured, stations, music, shows, explore, related, events) in a fixed
 * order. It then walks the leftover outlines: audio elements become cached track IDs, links become
 * child folders through resolveFolderId, and a next-page link becomes the more path that
 * getMoreTracks follows. The results fill the folder's ID arrays and set the loaded flag, and
 * saveToCache writes the folder back under its cache key. The count methods throw
 * UnknownCountException or OutdatedCountException to tell the caller a reload is needed; the root
 * folder skips those checks and always counts as loaded.
 */
package com.telvitor.plugin.tunein.category;

import android.text.TextUtils;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.OutdatedCountException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.db.UnknownCountException;
import com.telvitor.media.MediaDB.CacheItemInfo;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.tunein.Plugin;
import com.telvitor.plugin.tunein.TuneinLogger;
import com.telvitor.plugin.tunein.api.Element;
import com.telvitor.plugin.tunein.api.TuneinAPI;
import com.telvitor.utils.ArrayUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

/**
 * Its identity is the cache row ID given to the constructor. The rest of its state comes from
 * setters, from load(), or from a parent folder's browse that fills it in directly.
 */
class StationFolder extends CategoryItem {
    private static final long serialVersionUID = 1;
    private static final String logTag = StationFolder.class.getSimpleName();
    /**
     * Set after load() or when a parent's browse prefills this folder; only this flag is atomic,
     * the ID arrays are plain fields.
     */
    private final AtomicBoolean mLoaded = new AtomicBoolean(false);
    /**
     * -1 means there is no parent, and getParent then returns this folder.
     */
    private int mParentId = -1;
    /**
     * Starts empty rather than null so that length and clone never fail; the setters ignore null,
     * so this stays true.
     */
    private int[] mFolderIds = new int[0];
    private int[] mTrackIds = new int[0];
    private String mTitle;
    private String mPath;
    /**
     * URL of the next page of stations; null means there are no more pages.
     */
    private String mMorePath;
    /**
     * 0 is a plain folder, 2 is set for an "allEvents" element and 1 for an element whose is_event
     * is "true"; 1 and 2 shorten the expiry in throwIfOutdated to one minute.
     */
    private int mEvent = 0;

    /**
     * Elapsed milliseconds since the given wall-clock time; this is negative if that time lies in
     * the future.
     */
    private static long millisSince(long millis) {
        return System.currentTimeMillis() - millis;
    }

    StationFolder(int id) {
        super(id);
    }

    /**
     * SneakyThrows lets the count exceptions escape from getCategoryItemsCount, which declares
     * none. Example: an event folder last modified 90000 ms ago is outdated (90000 >= 60000),
     * while a plain folder modified two days ago (172800000 ms) is not.
     */
    @SneakyThrows
    private void throwIfOutdated() {
        if (isRoot()) {
            // The root folder is never updated
            return;
        }

        // A folder that was never loaded has no meaningful count, so the caller must load it
        // first.
        if (!isLoaded()) {
            throw new UnknownCountException();
        }
        CacheItemInfo info = CacheUtil.getInfoById(getID());
        // With no cache info there is no timestamp, and the folder is treated as fresh.
        if (info == null) {
            return;
        }

        boolean outdated;
        long ts = millisSince(info.lastModified);

        // 600000 / 10 is 60000 ms (one minute); 259200000 ms is three days.
        if (getEvent() == 2 || getEvent() == 1) {
            // Songs of Event expires after 1 min
            outdated = ts >= 600000 / 10;
        } else {
            // Expires after 3 days
            outdated = ts >= 259200000L;
        }

        if (!outdated) {
            return;
        }
        // The outdated signal is raised only when a reload could reach the network; offline, or
        // with the plugin not initialized, the stale count is returned.
        try {
            if (Plugin.getInstance().isInternetAvailable()) {
                TuneinLogger.debug(logTag, "Item is outdated: " + getID());
                throw new OutdatedCountException();
            }
        } catch (IPlugin.NotInitializedException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the plugin is initialized and reports internet access.
     */
    private boolean isPluginReady() {
        try {
            Plugin pluginInstance = Plugin.getInstance();
            return pluginInstance.isInternetAvailable();
        } catch (IPlugin.NotInitializedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Provides the current station selection mode
     *
     * @return Mode
     * @throws MediaDBException if the plugin is not initialized
     */
    private Plugin.TUNEIN_RADIO_MODE getRadioMode() throws MediaDBException {
        try {
            return Plugin.getInstance().getRadioMode();
        } catch (IPlugin.NotInitializedException e) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }
    }

    /**
     * True when the plugin is in AM mode and this folder's cache key is "am_key", or in FM mode
     * with "fm_key", compared without case. Such a folder offers only songs, has the extended
     * title "all" and is its own parent. An uninitialized plugin yields false.
     */
    private boolean isAmOrFmFolder() {
        try {
            if (getRadioMode() == Plugin.TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_AM) {
                CacheItemInfo info = CacheUtil.getInfoById(getID());
                return info != null && info.key.equalsIgnoreCase("am_key");
            } else if (getRadioMode() == Plugin.TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_FM) {
                CacheItemInfo info = CacheUtil.getInfoById(getID());
                return info != null && info.key.equalsIgnoreCase("fm_key");
            }
        } catch (MediaDBException e) {
            // Do nothing
        }
        return false;
    }

    /**
     * Checks if the current folder is a root folder
     *
     * @return true if current folder is a root folder and false otherwise
     */
    private boolean isRoot() {
        // The root is found by the fixed cache key "root_folder"; if no such entry exists, no
        // folder counts as root.
        CategoryItem rootItem = CacheUtil.getInfoByKey("root_folder");
        return rootItem != null && getID() == rootItem.getID();
    }

    /**
     * The root holds no tracks of its own, so getTrack rejects it.
     */
    private void throwIfRoot() throws MediaDBException {
        if (isRoot()) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }
    }

    public void setPath(String path) {
        mPath = path;
    }

    int getParentId() {
        return mParentId;
    }

    /**
     * Returns a copy so callers cannot change the folder's own array.
     */
    int[] getTrackIds() {
        return mTrackIds.clone();
    }

    /**
     * The root reports loaded even when its flag was never set.
     */
    public boolean isLoaded() {
        return mLoaded.get() || isRoot();
    }

    /**
     * Compares ID, parent, both ID arrays, title, path and more path; the loaded flag and the
     * event value are not part of equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StationFolder)) {
            return false;
        }
        StationFolder stationFolder = (StationFolder) o;
        if (getID() != stationFolder.getID()) {
            return false;
        }
        if (mParentId != stationFolder.mParentId) {
            return false;
        }
        if (!Arrays.equals(mFolderIds, stationFolder.mFolderIds)) {
            return false;
        }
        if (!Arrays.equals(mTrackIds, stationFolder.mTrackIds)) {
            return false;
        }
        if (mTitle != null ? !mTitle.equals(stationFolder.mTitle) : stationFolder.mTitle != null) {
            return false;
        }
        if (mPath != null ? !mPath.equals(stationFolder.mPath) : stationFolder.mPath != null) {
            return false;
        }
        if (mMorePath != null ? !mMorePath.equals(stationFolder.mMorePath) : stationFolder.mMorePath != null) {
            return false;
        }
        return true;
    }

    /**
     * Skips the fetch when cache info exists, the folder is loaded and its last cache change is
     * under 10000 ms old. For example, a call 4000 ms after the previous save returns with no
     * network use. Otherwise it browses, always replaces the more path (null ends paging), and
     * replaces the child arrays only when the result has any. Offline or failed fetches throw from
     * fetchElements.
     */
    public void load() throws MediaDBException {
        CacheItemInfo info = CacheUtil.getInfoById(getID());
        if (info != null && isLoaded() && millisSince(info.lastModified) < 10000) {
            TuneinLogger.debug(logTag, "Trying to update item too often: " + getID() + ". Last update: " + millisSince(info.lastModified));
            return; // it means this item is already updated.
        }
        TuneinLogger.debug(logTag, "Load item: " + getID());
        // A folder with no path gets an empty result and is still marked loaded with its arrays
        // unchanged.
        StationBrowseResult browseResult = browseFolder(this);
        setMorePath(browseResult.morePath);
        if (browseResult.trackIds != null) {
            setTrackIds(browseResult.trackIds);
        }
        if (browseResult.folderIds != null) {
            setFolderIds(browseResult.folderIds);
        }
        setLoaded(true);
        saveToCache(this);
    }

    /**
     * An AM or FM folder lists only songs; any other folder lists folders and songs.
     */
    @Override
    public Category[] getCategories() {
        if (isAmOrFmFolder()) {
            return new Category[]{new InternalCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS)};
        } else {
            return new Category[]{new InternalCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS),
                    new InternalCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS)
            };
        }
    }

    /**
     * Only folder children are served. The folder must be loaded, the ID must be one of its
     * children, and the child must be in the cache; a failed cache lookup surfaces as INVALID_ID
     * through findFolder.
     */
    @Override
    @SneakyThrows
    public CategoryItem getCategoryItem(IMediaDB.CATEGORY_TYPE type, int id) {
        if (type != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }
        if (!isLoaded()) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
        }
        if (!containsId(mFolderIds, id)) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
        }
        StationFolder folder = findFolder(id);
        if (folder == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
        }
        return folder;
    }

    /**
     * A REAL_TIME request never fetches and fails if nothing is loaded yet. ASYNC calls load(),
     * subject to its 10-second throttle, and any other priority returns the current array as it
     * is. Sorting, retrieval type and filter are not used.
     */
    @Override
    @SneakyThrows
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE type, IMediaDB.CATEGORY_SORT_TYPE sort_type, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieve_type, IMediaDB.SearchFilter search_filter, IMediaDB.OPERATION_PRIORITY priority) {
        if (type != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }
        if (priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME && !isLoaded()) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
        }
        if (priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC) {
            load();
        }
        return mFolderIds.clone();
    }

    /**
     * Songs and tracks share one array. Only these types and folders run the outdated check; every
     * other type returns 0 with no check.
     */
    @Override
    public int getCategoryItemsCount(IMediaDB.CATEGORY_TYPE type, IMediaDB.CATEGORY_RETRIEVE_TYPE category_retrieve_type) {
        if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS || type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) {
            throwIfOutdated();
            return mTrackIds.length;
        } else if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
            throwIfOutdated();
            return mFolderIds.length;
        } else {
            return 0;
        }
    }

    @Override
    public String[] getExtendedTitle() throws MediaDBException {
        if (isAmOrFmFolder()) {
            return new String[]{"all"};
        }
        return super.getExtendedTitle();
    }

    @Override
    public IMediaDB.CATEGORY_ITEM_TYPE getItemType() {
        return IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_STATION;
    }

    /**
     * A REAL_TIME call with a pending next page throws NO_CACHE_DATA instead of fetching.
     * Otherwise the next page is fetched, the more path advances, and only IDs not already present
     * are appended and returned.
     */
    @Override
    public int[] getMoreTracks(IMediaDB.OPERATION_PRIORITY type) throws MediaDBException {
        if (isRoot()) {
            return new int[]{};
        }
        // When no next page is pending, the method falls through and returns the empty array.
        if (type == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME && mMorePath != null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
        }
        int[] newIds = new int[]{};
        if (mMorePath != null) {
            // parseMoreTracks leaves morePath null on the last page, so paging stops after this
            // call.
            StationBrowseResult parseResult = parseMoreTracks(mMorePath);
            mMorePath = parseResult.morePath;
            if (parseResult.trackIds != null) {
                int[] tracks = appendTracks(parseResult.trackIds);
                saveToCache(this);
                if (tracks != null) {
                    newIds = tracks;
                }
            }
        }
        return newIds;
    }

    /**
     * Falls back to this folder when it has no parent ID or the parent is not in the cache.
     */
    @Override
    public CategoryItem getParent() throws MediaDBException {
        if (isAmOrFmFolder()) {
            return this;
        }
        if (getParentId() != -1) {
            StationFolder parent = findFolder(getParentId());
            if (parent != null) {
                return parent;
            }
        }
        return this;
    }

    public String getPath() {
        return mPath;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    /**
     * Loads the track from the cache by its ID and stamps this folder's ID into it as the folder
     * property, so the caller can tell which folder it came from.
     */
    @Override
    @SneakyThrows
    public TrackCategoryItem getTrack(int id) {
        throwIfRoot();

        if (!isLoaded()) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
        }
        Track item = CacheUtil.getItemById(id, Track.class);
        if (item == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
        }
        item.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FOLDER_ID, getID());
        return item;
    }

    /**
     * Follows the same priority rules as getCategoryItems; the root always returns an empty list.
     */
    @Override
    @SneakyThrows
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE sort_type, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieve_type, IMediaDB.SearchFilter search_filter, IMediaDB.OPERATION_PRIORITY priority) {
        if (isRoot()) {
            return new int[]{};
        }
        if (priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME && !isLoaded()) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
        }
        if (priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC) {
            load();
        }
        return mTrackIds.clone();
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS;
    }

    /**
     * Uses only fields that equals also compares, so equal folders always get equal hashes even
     * though the arrays and event are left out.
     */
    @Override
    public int hashCode() {
        int result = mParentId;
        result = 31 * result + getID();
        result = 31 * result + (mTitle != null ? mTitle.hashCode() : 0);
        result = 31 * result + (mPath != null ? mPath.hashCode() : 0);
        result = 31 * result + (mMorePath != null ? mMorePath.hashCode() : 0);
        return result;
    }

    @Override
    public void setTitle(String title) {
        mTitle = title;
    }

    public void setLoaded(boolean loaded) {
        mLoaded.set(loaded);
    }

    /**
     * Checks connectivity before the request and throws a localized no-network error. An
     * IOException is logged and rethrown as a MediaDBException with a localized browsing-error
     * message.
     */
    private List<Element> fetchElements(String path) throws MediaDBException {
        if (!isPluginReady()) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INTERNET_NOT_CONNECTED, App.get().getString(R.string.tunein_error_no_network_connection_available));
        }

        try {
            return TuneinAPI.getInstance().fetchElements(path);
        } catch (IOException e) {
            e.printStackTrace();
            TuneinLogger.error(logTag, "Unable to browse URL " + path + " (" + e.getMessage() + ")");
            throw new MediaDBException(App.get().getString(R.string.tunein_error_browsing_selection));
        }
    }

    /**
     * Caches each audio element and collects its ID in page order; a "nextStations" link sets the
     * next page. trackIds stays null when the page has no audio, which getMoreTracks checks.
     */
    private StationBrowseResult parseMoreTracks(String path) throws MediaDBException {
        List<Element> elements = fetchElements(path);
        StationBrowseResult browseResult = new StationBrowseResult();

        List<Integer> trackIds = new ArrayList<>();
        for (Element element : elements) {
            if (TextUtils.equals(element.type, "audio")) {
                int elementId = CacheElementUtil.cacheElement(element);
                trackIds.add(elementId);
            } else if (TextUtils.equals(element.type, "link") && TextUtils.equals(element.key, "nextStations")) {
                browseResult.morePath = element.url;
            }
        }
        if (trackIds.size() > 0) {
            browseResult.trackIds = ArrayUtils.toIntArray(trackIds);
        }
        return browseResult;
    }

    /**
     * Set the parent folder ID
     *
     * @param id ID of parent folder
     */
    void setParentId(int id) {
        mParentId = id;
    }

    public int getEvent() {
        return mEvent;
    }

    public void setEvent(int event) {
        mEvent = event;
    }

    /**
     * Set the more tracks path
     *
     * @param path Path to load more tracks
     */
    void setMorePath(String path) {
        mMorePath = path;
    }

    /**
     * Replace the folder's internal list of child folders, ignoring null
     *
     * @param folders Array of folder IDs which are children of the current folder
     */
    void setFolderIds(int[] folders) {
        if (folders != null) {
            mFolderIds = folders;
        }
    }

    /**
     * Get a list of the child folder IDs
     *
     * @return Array of child folder IDs
     */
    int[] getFolderIds() {
        return mFolderIds.clone();
    }

    /**
     * Replace the folder's internal list of child tracks, ignoring null
     *
     * @param tracks Array of track IDs which are children of the current folder
     */
    void setTrackIds(int[] tracks) {
        if (tracks != null) {
            mTrackIds = tracks;
        }
    }

    /**
     * Linear scan; an empty array always yields false.
     */
    private boolean containsId(int[] arr, int id) {
        for (int arrId : arr) {
            if (arrId == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves only under an existing cache info key, so a folder ID with no info row is silently not
     * saved. resolveFolderIdForKey creates the row before saving a new folder.
     */
    private void saveToCache(StationFolder folder) {
        CacheItemInfo info = CacheUtil.getInfoById(folder.getID());
        if (info != null) {
            CacheUtil.putItem(info.key, folder);
        }
    }

    /**
     * Returns null arrays for kinds that found nothing, so load() keeps the arrays it already has.
     */
    private StationBrowseResult browseFolder(StationFolder folder) throws MediaDBException {
        StationBrowseResult browseResult = new StationBrowseResult();
        if (folder.getPath() == null || folder.getPath().isEmpty()) {
            return browseResult;
        }

        List<Element> elements = fetchElements(folder.getPath());
        List<Integer> trackIds = new ArrayList<>();
        List<Integer> folderIds = new ArrayList<>();

        // Use order of keys to preserve order in the list
        Element featuredTag = takeElementByKey(elements, "featured");
        // Tracks are gathered from featured, then stations, then music, and that order is the
        // final track order. Each taken section has been removed from the list, so the final loop
        // never handles it again.
        if (featuredTag != null && featuredTag.children != null && featuredTag.children.size() > 0) {
            for (Element element : featuredTag.children) {
                if (TextUtils.equals(element.type, "audio")) {
                    trackIds.add(CacheElementUtil.cacheElement(element));
                }
            }
        }

        Element stationsTag = takeElementByKey(elements, "stations");
        if (stationsTag != null && stationsTag.children != null && stationsTag.children.size() > 0) {
            for (Element element : stationsTag.children) {
                if (TextUtils.equals(element.type, "audio")) {
                    trackIds.add(CacheElementUtil.cacheElement(element));
                } else if (TextUtils.equals(element.type, "link") && TextUtils.equals(element.key, "nextStations")) {
                    browseResult.morePath = element.url;
                }
            }
        }

        Element musicTag = takeElementByKey(elements, "music");
        if (musicTag != null && musicTag.children != null && musicTag.children.size() > 0) {
            for (Element element : musicTag.children) {
                if (TextUtils.equals(element.type, "audio")) {
                    trackIds.add(CacheElementUtil.cacheElement(element));
                }
            }
        }

        // Shows are only removed from the list
        takeElementByKey(elements, "shows");

        // An explore section with its own URL is a single child folder; without one, each of its
        // link children becomes a child folder.
        Element exploreTag = takeElementByKey(elements, "explore");
        if (exploreTag != null) {
            if (exploreTag.url != null) {
                int id = resolveFolderId(exploreTag, folder.getID());
                if (id != -1) {
                    folderIds.add(id);
                }
            } else {
                for (Element element : exploreTag.children) {
                    if (TextUtils.equals(element.type, "link")) {
                        int id = resolveFolderId(element, folder.getID());
                        if (id != -1) {
                            folderIds.add(id);
                        }
                    }
                }
            }
        }

        // The related element is resolved with this folder as its parent. If that folder is
        // cached, it becomes a child and is marked loaded, and its child list is replaced by the
        // related outline links, with it as their parent.
        Element relatedTag = takeElementByKey(elements, "related");
        if (relatedTag != null) {
            int parId = resolveFolderId(relatedTag, folder.getID());
            StationFolder parentFolder = findFolder(parId);
            if (parentFolder != null) {
                // Add related items to parent element and to folderIds
                folderIds.add(parId);
                parentFolder.setLoaded(true);
                if (relatedTag.children != null) {
                    List<Integer> chIds = new ArrayList<>();
                    for (Element element : relatedTag.children) {
                        if (TextUtils.equals(element.element, "outline") && TextUtils.equals(element.type, "link")) {
                            int id = resolveFolderId(element, parentFolder.getID());
                            if (id != -1) {
                                chIds.add(id);
                            }
                        }
                    }
                    parentFolder.setFolderIds(ArrayUtils.toIntArray(chIds));
                    saveToCache(parentFolder);
                }
            }
        }

        // Only the first "allEvents" child becomes a folder; resolveFolderIdForKey tags it with
        // event 2.
        Element eventsTag = takeElementByKey(elements, "events");
        if (eventsTag != null && eventsTag.children != null && eventsTag.children.size() > 0) {
            for (Element element : eventsTag.children) {
                if (TextUtils.equals(element.key, "allEvents")) {
                    int id = resolveFolderId(element, folder.getID());
                    if (id != -1) {
                        folderIds.add(id);
                    }
                    break;
                }
            }
        }

        // Parse the rest of elements
        for (Element element : elements) {
            // Elements still in the list here are those no keyed section claimed.
            if (!TextUtils.equals(element.element, "outline")) {
                continue; // Ignore all tags except <outline>
            }

            if (TextUtils.equals(element.type, "link")) {
                // A later next-page link overwrites an earlier one, so the last one wins.
                if (TextUtils.equals(element.key, "nextStations") || TextUtils.equals(element.key, "nextEvents")) {
                    browseResult.morePath = element.url;
                } else {
                    int id = resolveFolderId(element, folder.getID());
                    if (id != -1) {
                        folderIds.add(id);
                    }
                }
            } else if (TextUtils.equals(element.type, "audio")) {
                trackIds.add(CacheElementUtil.cacheElement(element));
            } else if (element.type == null) {
                int id = 0;
                StationFolder parent = null;

                // Add AM/FM items to the Root folder
                Plugin.TUNEIN_RADIO_MODE mode = Plugin.TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_ALL;
                CategoryItem rootFolder;
                try {
                    // The station folder for mode ALL stands in for the root. Only there are "AM"
                    // and "FM" headers stored under the fixed keys "am_key" and "fm_key", which
                    // isAmOrFmFolder later matches.
                    rootFolder = Plugin.getInstance().getMediaDB().getStationFolder(mode);
                } catch (IPlugin.NotInitializedException e) {
                    throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
                }
                if (rootFolder != null && folder.getID() == rootFolder.getID()) {
                    if (TextUtils.equals(element.text, "AM")) {
                        id = resolveFolderIdForKey(element, folder.getID(), "am_key");
                        parent = findFolder(id);
                    } else if (TextUtils.equals(element.text, "FM")) {
                        id = resolveFolderIdForKey(element, folder.getID(), "fm_key");
                        parent = findFolder(id);
                    }
                }
                // id is still 0 when no AM or FM header matched, so the generic cache key is used.
                if (id == 0) {
                    id = resolveFolderId(element, folder.getID());
                    // The lookup must come after resolving, because resolving saves a fresh
                    // unloaded folder under the key; the loaded flag and arrays are set on the
                    // folder read back.
                    parent = findFolder(id);
                }

                // Ok, so this element should become a folder.
                if (parent == null) {
                    parent = findFolder(id);
                }
                // A header whose folder cannot be read from the cache is skipped and is not listed
                // as a child.
                if (parent == null) {
                    continue;
                }

                parent.setLoaded(true);

                // Add this folder to the child folder
                folderIds.add(id);
                if (element.children != null) {
                    List<Integer> chTrack = new ArrayList<>();
                    List<Integer> chFolder = new ArrayList<>();
                    for (Element child : element.children) {
                        if (TextUtils.equals(child.type, "audio")) {
                            chTrack.add(CacheElementUtil.cacheElement(child));
                        } else if (TextUtils.equals(child.type, "link")) {
                            int chId = resolveFolderId(child, parent.getID());
                            if (chId != -1) {
                                chFolder.add(chId);
                            }
                        }
                    }
                    // Child arrays are replaced only when non-empty, so a header with no audio
                    // keeps whatever track list the folder already had.
                    if (chTrack.size() > 0) {
                        parent.setTrackIds(ArrayUtils.toIntArray(chTrack));
                    }
                    if (chFolder.size() > 0) {
                        parent.setFolderIds(ArrayUtils.toIntArray(chFolder));
                    }
                }
                // Saves the prefilled header folder, which also happens when it had no children.
                saveToCache(parent);
            }
        }

        if (trackIds.size() > 0) {
            browseResult.trackIds = ArrayUtils.toIntArray(trackIds);
        }
        if (folderIds.size() > 0) {
            browseResult.folderIds = ArrayUtils.toIntArray(folderIds);
        }

        return browseResult;
    }

    /**
     * Returns only the IDs that were not already present, or null if every ID was already there.
     * Example: with stored [5, 6] and a page of [6, 7], the stored array becomes [5, 6, 7] and [7]
     * is returned.
     */
    private int[] appendTracks(int[] trackIds) {
        List<Integer> listIds = new ArrayList<>(0);

        for (int i = 0; i < trackIds.length; i++) {
            boolean exist = false;
            for (int j = 0; j < mTrackIds.length; j++) {
                if (trackIds[i] == mTrackIds[j]) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                listIds.add(trackIds[i]);
            }
        }
        if (listIds.size() == 0) {
            return null;
        }
        int[] result = ArrayUtils.toIntArray(listIds);
        // Combine arrays
        int[] combine = new int[mTrackIds.length + result.length];
        System.arraycopy(mTrackIds, 0, combine, 0, mTrackIds.length);
        System.arraycopy(result, 0, combine, mTrackIds.length, result.length);
        setTrackIds(combine);

        return result;
    }

    /**
     * Sort and retrieval type are ignored; only the priority is passed on.
     */
    @Override
    public int[] getMoreTracks(IMediaDB.CATEGORY_SORT_TYPE sort_type, IMediaDB.CATEGORY_RETRIEVE_TYPE category_retrieve_type, IMediaDB.OPERATION_PRIORITY type) throws MediaDBException {
        return getMoreTracks(type);
    }

    /**
     * Any exception from the cache lookup becomes INVALID_ID; callers treat a null result as not
     * cached.
     */
    private StationFolder findFolder(int id) throws MediaDBException {
        try {
            return CacheUtil.getItemById(id, StationFolder.class);
        } catch (Exception e) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
        }
    }

    /**
     * Find an element with the specified key attribute, remove it from the list and provide it
     *
     * @param list List of elements
     * @param key  An attribute key to find
     *
     * @return Element or null
     */
    private Element takeElementByKey(List<Element> list, String key) {
        // Returning right after the remove ends the for-each loop before the list is iterated
        // again. Only the first match is removed, so duplicates stay for the final loop in
        // browseFolder.
        for (Element element : list) {
            if (TextUtils.equals(element.key, key)) {
                list.remove(element);
                return element;
            }
        }
        return null;
    }

    /**
     * Attempt to find an already existing entry for the folder, if none is found
     * a new entry will be created and the row id is returned
     *
     * @param data               The current element
     * @param parentFolderRowId  ID of the already created parents folder
     *
     * @return The ID of the new/current folder entry
     */
    private int resolveFolderId(Element data, int parentFolderRowId) throws MediaDBException {
        return resolveFolderIdForKey(data, parentFolderRowId, CacheElementUtil.getCacheKey(data));
    }

    /**
     * Attempt to find an already existing entry for the folder, if none is found
     * a new entry will be created and the row id is returned
     *
     * @param data               The current element
     * @param parentFolderRowId  ID of the already created parents folder
     * @param cacheKey           A specific cache key should be used for this element
     *
     * @return The ID of the new/current folder entry
     */
    private int resolveFolderIdForKey(Element data, int parentFolderRowId, String cacheKey) throws MediaDBException {
        // Reuses the cache row for this key or creates one under the given parent. Either way, a
        // new folder with empty child lists and the loaded flag unset is then built from the
        // element and saved under that key.
        CategoryItem categoryItem = CacheUtil.getInfoByKey(cacheKey);
        int folderId;
        if (categoryItem == null) {
            folderId = CacheUtil.addCacheInfo(cacheKey, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS.getValue(), IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS.getValue(), parentFolderRowId);
        } else {
            folderId = categoryItem.getID();
        }

        StationFolder folder = new StationFolder(folderId);
        folder.setPath(data.url);
        folder.setTitle(data.text);
        folder.setParentId(parentFolderRowId);
        if (TextUtils.equals(data.key, "allEvents")) {
            folder.setEvent(2);
            TuneinLogger.debug(logTag, "Event parent: " + data.text);
        }
        // This check runs after the "allEvents" check, so an element that matches both ends up
        // with event 1.
        if (data.is_event != null && data.is_event.equalsIgnoreCase("true")) {
            folder.setEvent(1);
            TuneinLogger.debug(logTag, "Event: " + data.text);
        }
        saveToCache(folder);
        return folderId;
    }
}
