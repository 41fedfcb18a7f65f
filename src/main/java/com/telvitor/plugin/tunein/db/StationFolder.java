/*
 * Models one browsable folder of radio stations whose contents are fetched from TuneinAPI on
 * demand and persisted through CacheUtil. load() calls browse(this), which fetches the folder's
 * path, sorts the returned elements by key, saves each audio element as a track via
 * CacheElementUtil, and saves each link as a child StationFolder via saveFolder, which keeps one
 * cache id per element key. The query methods then answer from mFolderIds and mTrackIds. Real-time
 * callers get NO_CACHE_DATA until the folder is loaded, while async callers trigger load().
 * checkIfNeedsUpdate compares the cache timestamp with a timeout to report stale counts, and
 * getMoreTracks pages through mMorePath, appending tracks it has not seen before.
 */
package com.telvitor.plugin.tunein.db;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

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
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Instances are written whole to the cache by saveFolder(StationFolder), so every instance field
 * below is part of what gets persisted and read back through getFolder.
 */
class StationFolder extends CategoryItem {

    private static final String TAG = "StationFolder";

    /**
     * Cache key whose registered id identifies the root folder; isRootFolder looks it up by this
     * key.
     */
    static final String ROOT_FOLDER_KEY = "root_folder";
    /**
     * Fixed cache keys for the AM and FM groups found under the all-stations folder, so
     * isAmOrFmPlugin can find them by key rather than by a generated element key.
     */
    static final String FM_FOLDER_KEY = "fm_key";
    static final String AM_FOLDER_KEY = "am_key";

    static final int ROOT_FOLDER_ID = 0;

    /**
     * Values for mEvent, where 0 means an ordinary folder; both event kinds use the short event
     * cache timeout in checkIfNeedsUpdate.
     */
    static final int EVENT = 1;
    static final int EVENT_PARENT = 2;

    /**
     * 60 * 1000 = 60,000 ms.
     */
    private static final int CACHE_TIMEOUT_EVENTS = 60 * 1000;             // 1 minute
    /**
     * 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, which still fits in an int.
     */
    private static final int CACHE_TIMEOUT_FOLDERS = 3 * 24 * 60 * 60 * 1000;     // 3 Days

    private static final long serialVersionUID = 1L;

    private String mTitle;
    /**
     * URL passed to browseApi by load(); a null or empty path makes browse return an empty result.
     */
    private String mPath;
    /**
     * URL of the next page of stations, or null when there is no further page; getMoreTracks
     * replaces it with each page's own next link.
     */
    private String mMorePath;

    /**
     * Child folder and track ids are never null, because setFolderIds and setTrackIds ignore null.
     */
    private int[] mFolderIds = new int[0];

    private int[] mTrackIds = new int[0];

    /**
     * -1 means no parent is known, and getParent then returns this folder itself.
     */
    private int mParentId = -1;

    private int mEvent = 0;

    /**
     * Set by load() or by a parent's browse that fills this folder inline; isLoaded also treats
     * the root as loaded.
     */
    private AtomicBoolean mLoaded = new AtomicBoolean(false);

    StationFolder(int id) {
        super(id);
    }

    /**
     * Appends the incoming ids that are not already in mTrackIds and returns only those. For
     * example, with mTrackIds {5,7} and input {7,9}, the list gets {9}, mTrackIds becomes {5,7,9}
     * and {9} is returned. Each incoming id is compared only against the existing mTrackIds.
     */
    private int[] appendTrackIds(int[] trackIds) {
        List<Integer> duplicateIds = new ArrayList<Integer>(0);

        for (int i = 0; i < trackIds.length; i++) {
            boolean find = false;
            for (int j = 0; j < mTrackIds.length; j++) {
                if (trackIds[i] == mTrackIds[j]) {
                    find = true;
                    break;
                }
            }
            if (!find) {
                duplicateIds.add(trackIds[i]);
            }
        }

        // Returning null, not an empty array, tells getMoreTracks that nothing new was added.
        if (duplicateIds.size() == 0) {
            return null;
        }

        int[] appendedTrackIds = ArrayUtils.toIntArray(duplicateIds);

        int[] newTracksIds = new int[mTrackIds.length + appendedTrackIds.length];
        System.arraycopy(mTrackIds, 0, newTracksIds, 0, mTrackIds.length);
        System.arraycopy(appendedTrackIds, 0, newTracksIds, mTrackIds.length, appendedTrackIds.length);
        setTrackIds(newTracksIds);

        return appendedTrackIds;
    }

    /**
     * Fetches the folder's path and turns the response into saved tracks and child folders.
     * Sections with known keys are taken out of the element list first, so the generic loop at the
     * end only sees what is left. Tracks and folders are saved to the cache as a side effect; only
     * their ids are returned in the result.
     */
    private StationBrowseResult browse(StationFolder stationFolder) throws MediaDBException {
        StationBrowseResult result = new StationBrowseResult();

        String path = stationFolder.getPath();

        // Without a path there is nothing to fetch; the unset result means load() leaves the
        // existing ids alone.
        if (path == null || path.isEmpty()) {
            return result;
        }
        // ok, have some url to fetch
        List<Element> elements = browseApi(path);

        List<Integer> savedTrackIds = new ArrayList<Integer>();
        List<Integer> savedFolderIds = new ArrayList<Integer>();

        // Extract featured elements
        Element featured = getElementByType(elements, "featured");
        // Only audio children of the featured section become tracks; any other child type is
        // ignored.
        if (featured != null && featured.children != null && featured.children.size() > 0) {
            for (Element child : featured.children) {
                if (TextUtils.equals(child.type, "audio")) {
                    int trackId = CacheElementUtil.saveTrack(child);
                    savedTrackIds.add(trackId);
                }
            }
        }
        // Extract stations elements
        Element stations = getElementByType(elements, "stations");
        if (stations != null && stations.children != null && stations.children.size() > 0) {
            for (Element child : stations.children) {
                if (TextUtils.equals(child.type, "audio")) {
                    int trackId = CacheElementUtil.saveTrack(child);
                    savedTrackIds.add(trackId);
                } else if (TextUtils.equals(child.type, "link") && TextUtils.equals(child.key, "nextStations")) {
                    // A nextStations link marks the next page instead of becoming a folder; a
                    // later top-level link with the same key overwrites it.
                    result.morePath = child.url;
                }
            }
        }

        // Extract music stations elements
        Element music = getElementByType(elements, "music");
        if (music != null && music.children != null && music.children.size() > 0) {
            for (Element child : music.children) {
                if (TextUtils.equals(child.type, "audio")) {
                    int trackId = CacheElementUtil.saveTrack(child);
                    savedTrackIds.add(trackId);
                }
            }
        }

        // Shows are removed from the list but not used
        getElementByType(elements, "shows");

        // Save explore stations
        Element explore = getElementByType(elements, "explore");
        // An explore element with its own URL becomes a single folder; otherwise each of its link
        // children becomes a separate folder under this one.
        if (explore != null) {
            if (explore.url != null) {
                int folderId = saveFolder(explore, stationFolder.getID());
                if (folderId != -1) {
                    savedFolderIds.add(folderId);
                }
            } else {
                for (Element trend : explore.children) {
                    if (TextUtils.equals(trend.type, "link")) {
                        int newFolderId = saveFolder(trend, stationFolder.getID());
                        if (newFolderId != -1) {
                            savedFolderIds.add(newFolderId);
                        }
                    }
                }
            }
        }

        // Save related StationFolder
        Element related = getElementByType(elements, "related");
        // The related folder is marked loaded and filled with its outline link children here, so
        // opening it later needs no extra fetch.
        if (related != null) {
            int folderId = saveFolder(related, stationFolder.getID());
            StationFolder relatedFolder = getFolder(folderId);
            if (relatedFolder != null) {
                savedFolderIds.add(folderId);
                relatedFolder.setLoaded(true);
                if (related.children != null) {
                    List<Integer> newFolderIds = new ArrayList<Integer>();
                    for (Element child : related.children) {
                        if (TextUtils.equals(child.element, "outline") && TextUtils.equals(child.type, "link")) {
                            int newFolderId = saveFolder(child, relatedFolder.getID());
                            if (newFolderId != -1) {
                                newFolderIds.add(newFolderId);
                            }
                        }
                    }
                    relatedFolder.setFolderIds(ArrayUtils.toIntArray(newFolderIds));
                    saveFolder(relatedFolder);
                }
            }
        }

        // Save the first "all events" folder
        Element events = getElementByType(elements, "events");
        // Only the first child keyed allEvents is saved; saveFolder flags it as EVENT_PARENT.
        if (events != null && events.children != null && events.children.size() > 0) {
            for (Element child : events.children) {
                if (TextUtils.equals(child.key, "allEvents")) {
                    int folderId = saveFolder(child, stationFolder.getID());
                    if (folderId != -1) {
                        savedFolderIds.add(folderId);
                    }
                    break;
                }
            }
        }

        // Whatever getElementByType did not remove is handled here, and only outline elements are
        // considered.
        for (Element element : elements) {
            if (!TextUtils.equals(element.element, "outline")) {
                continue;
            }

            if (TextUtils.equals(element.type, "link")) {
                // Add folder or set more page path
                if (TextUtils.equals(element.key, "nextStations") || TextUtils.equals(element.key, "nextEvents")) {
                    result.morePath = element.url;
                } else {
                    int folderId = saveFolder(element, stationFolder.getID());
                    if (folderId != -1) {
                        savedFolderIds.add(folderId);
                    }
                }
            } else if (TextUtils.equals(element.type, "audio")) {
                // Add track
                int trackId = CacheElementUtil.saveTrack(element);
                savedTrackIds.add(trackId);
            } else if (element.type == null) {
                // Browse station categories
                int folderId = 0;
                StationFolder loadedStationFolder = null;
                try {
                    StationFolder allStationsFolder = Plugin.getInstance().getMediaDB().getLocalFolder(Plugin.TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_ALL);
                    // Under the all-stations folder, the AM and FM groups are saved under the
                    // fixed keys so isAmOrFmPlugin can recognise them later.
                    if (allStationsFolder != null && stationFolder.getID() == allStationsFolder.getID()) {
                        if (TextUtils.equals(element.text, "AM")) {
                            folderId = saveFolder(element, stationFolder.getID(), AM_FOLDER_KEY);
                            loadedStationFolder = getFolder(folderId);
                        } else if (TextUtils.equals(element.text, "FM")) {
                            folderId = saveFolder(element, stationFolder.getID(), FM_FOLDER_KEY);
                            loadedStationFolder = getFolder(folderId);
                        }
                    }
                } catch (IPlugin.NotInitializedException e) {
                    throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
                }

                // A folderId still at 0 means the group was not AM or FM, so it is saved under its
                // generic element key.
                if (folderId == 0) {
                    folderId = saveFolder(element, stationFolder.getID());
                    loadedStationFolder = getFolder(folderId);
                }

                if (loadedStationFolder == null) {
                    loadedStationFolder = getFolder(folderId);
                }

                // A group whose folder cannot be read back from the cache is skipped and not
                // listed as a child.
                if (loadedStationFolder == null) {
                    continue;
                }

                loadedStationFolder.setLoaded(true);
                savedFolderIds.add(folderId);

                // fetch child elements
                if (element.children != null) {
                    List<Integer> newTrackIds = new ArrayList<Integer>();
                    List<Integer> newFolderIds = new ArrayList<Integer>();
                    for (Element child : element.children) {
                        if (TextUtils.equals(child.type, "audio")) {
                            int trackId = CacheElementUtil.saveTrack(child);
                            newTrackIds.add(trackId);
                        } else if (TextUtils.equals(child.type, "link")) {
                            int newFolderId = saveFolder(child, loadedStationFolder.getID());
                            if (newFolderId != -1) {
                                newFolderIds.add(newFolderId);
                            }
                        }
                    }
                    // Ids are replaced only when the group had entries of that kind, so an empty
                    // group keeps any ids stored earlier.
                    if (newTrackIds.size() > 0) {
                        loadedStationFolder.setTrackIds(ArrayUtils.toIntArray(newTrackIds));
                    }
                    if (newFolderIds.size() > 0) {
                        loadedStationFolder.setFolderIds(ArrayUtils.toIntArray(newFolderIds));
                    }
                }
                // Persists the inline-filled folder so its loaded state and children survive the
                // next cache read.
                saveFolder(loadedStationFolder);
            }
        }

        // Set found tracks and categories
        if (savedTrackIds.size() > 0) {
            result.trackIds = ArrayUtils.toIntArray(savedTrackIds);
        }
        if (savedFolderIds.size() > 0) {
            result.folderIds = ArrayUtils.toIntArray(savedFolderIds);
        }
        return result;
    }

    /**
     * Checks connectivity before calling the API, so offline use fails at once with the localized
     * no-network message. An IOException is logged and rethrown as a MediaDBException carrying a
     * generic browsing error.
     */
    private List<Element> browseApi(String url) throws MediaDBException {
        if (!getInternetStatus()) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INTERNET_NOT_CONNECTED, TuneinUtils.getString(R.string.tunein_error_no_network_connection_available));
        }
        try {
            // browse the url
            return TuneinAPI.getInstance().browse(url);
        } catch (IOException e) {
            e.printStackTrace();
            TuneinLogger.e(TAG, "Unable to browse URL " + url + " (" + e.getMessage() + ")");
            throw new MediaDBException(TuneinUtils.getString(R.string.tunein_error_browsing_selection));
        }
    }

    /**
     * Signals through exceptions whether cached counts can be used. The root is never stale. A
     * folder that is not loaded throws UnknownCountException, and a folder with no cache info is
     * treated as fresh.
     */
    private void checkIfNeedsUpdate() throws OutdatedCountException, UnknownCountException {
        if (isRootFolder()) {
            return;
        }
        if (!isLoaded()) {
            throw new UnknownCountException();
        }

        CacheItemInfo info = CacheUtil.getItemInfo(getID());
        if (info == null) {
            return;
        }

        long diffTime = getTimeDiff(info.lastModified);

        long cache_timeout = 0;
        // An event folder modified 90 s ago has 90,000 >= 60,000 and is outdated. A normal folder
        // saved 2 days ago has 172,800,000 < 259,200,000 and is still fresh.
        if (getEvent() == StationFolder.EVENT_PARENT || getEvent() == StationFolder.EVENT) {
            cache_timeout = CACHE_TIMEOUT_EVENTS;
        } else {
            cache_timeout = CACHE_TIMEOUT_FOLDERS;
        }

        if (diffTime >= cache_timeout) {
            try {
                // Staleness is reported only while online, so offline users keep their cached
                // counts instead of an unusable refresh.
                if (Plugin.getInstance().isInternetAvailable()) {
                    TuneinLogger.d(TAG, "Item is outdated: " + getID());

                    throw new OutdatedCountException();
                }
            } catch (IPlugin.NotInitializedException e) {
                // An uninitialised plugin is logged and the folder is treated as fresh.
                e.printStackTrace();
            }
        }
    }

    private boolean contains(int[] list, int id) {
        for (int i : list) {
            if (i == id) {
                return true;
            }
        }

        return false;
    }

    /**
     * Matches element.key, not element.type, and removes the first match from the caller's list.
     * The method returns right after the removal, so the iterator is not advanced again on the
     * changed list.
     */
    private Element getElementByType(List<Element> list, String key) {
        for (Iterator<Element> iterator = list.iterator(); iterator.hasNext(); ) {
            Element element = iterator.next();
            if (TextUtils.equals(element.key, key)) {
                list.remove(element);
                return element;
            }
        }
        return null;
    }

    /**
     * Wraps any cache read failure as INVALID_ID; returns null when nothing is cached for the id.
     */
    @Nullable
    private StationFolder getFolder(int id) throws MediaDBException {
        try {
            return CacheUtil.getItem(id, StationFolder.class);
        } catch (Exception e) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
        }
    }

    /**
     * An uninitialised plugin counts as having no internet, which makes browseApi fail with the
     * no-network error.
     */
    private boolean getInternetStatus() {
        try {
            return Plugin.getInstance().isInternetAvailable();
        } catch (IPlugin.NotInitializedException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Parses one further page: only audio elements become tracks, and only a nextStations link is
     * kept. When the page has no such link, morePath stays unset and paging ends.
     */
    private StationBrowseResult getMoreTracks(String morePath) throws MediaDBException {
        List<Element> elements = browseApi(morePath);
        StationBrowseResult result = new StationBrowseResult();

        List<Integer> trackIds = new ArrayList<Integer>();

        for (Element element : elements) {
            if (TextUtils.equals(element.type, "audio")) {
                int trackId = CacheElementUtil.saveTrack(element);
                trackIds.add(trackId);
            } else if (TextUtils.equals(element.type, "link") && TextUtils.equals(element.key, "nextStations")) {
                result.morePath = element.url;
            }
        }

        if (trackIds.size() > 0) {
            result.trackIds = ArrayUtils.toIntArray(trackIds);
        }

        return result;
    }

    private Plugin.TUNEIN_RADIO_MODE getRadioMode() throws MediaDBException {
        try {
            return Plugin.getInstance().getRadioMode();
        } catch (IPlugin.NotInitializedException e) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }
    }

    /**
     * Milliseconds elapsed since the given timestamp; the value is negative if the clock is behind
     * it.
     */
    private static long getTimeDiff(long timeLast) {
        long time = System.currentTimeMillis();

        long diffTime = time - timeLast;
        return diffTime;
    }

    /**
     * True only when the plugin runs in AM mode and this folder's cache key is AM_FOLDER_KEY, or
     * in FM mode with FM_FOLDER_KEY. Such a folder is shown flat: songs only, no parent
     * navigation, and extended title "all". Any MediaDBException counts as false.
     */
    private boolean isAmOrFmPlugin() {
        try {
            if (Plugin.TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_AM == getRadioMode()) {
                CacheItemInfo info = CacheUtil.getItemInfo(getID());

                return info != null && info.key.equalsIgnoreCase(AM_FOLDER_KEY);
            } else if (Plugin.TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_FM == getRadioMode()) {
                CacheItemInfo info = CacheUtil.getItemInfo(getID());

                return info != null && info.key.equalsIgnoreCase(FM_FOLDER_KEY);
            }
        } catch (MediaDBException e) {
            return false;
        }

        return false;
    }

    /**
     * Compares this id with the id registered under ROOT_FOLDER_KEY; this is false if no root has
     * been registered.
     */
    private boolean isRootFolder() {
        CacheItemInfo rootInfo = CacheUtil.getItemInfo(ROOT_FOLDER_KEY);

        return rootInfo != null && getID() == rootInfo.getID();
    }

    /**
     * Uses the element's generated key, so the same element seen again maps to the same folder id.
     */
    private int saveFolder(Element child, int parentId) throws MediaDBException {
        return saveFolder(child, parentId, CacheElementUtil.getElementKey(child));
    }

    /**
     * Reuses the id already registered for the key, or registers a new one under parent id, so
     * re-browsing keeps folder ids stable. The instance stored here is new, carrying only path,
     * title, parent and event flag; it starts unloaded with empty id arrays.
     */
    private int saveFolder(@NonNull Element child, int id, @NonNull String key) throws MediaDBException {
        int stationFolderId;
        CacheItemInfo info = CacheUtil.getItemInfo(key);

        if (info == null) {
            stationFolderId = CacheUtil.addInfo(key, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS.getValue(), IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS.getValue(), id);
        } else {
            stationFolderId = info.getID();
        }

        StationFolder stationFolder = new StationFolder(stationFolderId);
        stationFolder.setPath(child.url);
        stationFolder.setTitle(child.text);
        stationFolder.setParentId(id);
        if (TextUtils.equals(child.key, "allEvents")) {
            stationFolder.setEvent(StationFolder.EVENT_PARENT);
            TuneinLogger.d(TAG, "Event parent: " + child.text);
        }

        // Checked after allEvents, so an element that is both ends up as EVENT.
        if (child.is_event != null && child.is_event.equalsIgnoreCase("true")) {
            stationFolder.setEvent(StationFolder.EVENT);
            TuneinLogger.d(TAG, "Event: " + child.text);
        }

        saveFolder(stationFolder);

        return stationFolderId;
    }

    /**
     * Stores the folder under the key registered for its id; a folder whose id has no cache info
     * is not stored.
     */
    private void saveFolder(StationFolder child) throws MediaDBException {
        CacheItemInfo info = CacheUtil.getItemInfo(child.getID());
        if (info != null) {
            CacheUtil.storeItem(info.key, child);
        }
    }

    /**
     * Guard used by getTrack; the root folder holds no tracks of its own.
     */
    private void throwExceptionIfRootFolder() throws MediaDBException {
        if (isRootFolder()) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }
    }

    /**
     * Compares id, parent, both id arrays, title, path and morePath; the event flag and loaded
     * state are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StationFolder)) return false;

        StationFolder that = (StationFolder) o;

        if (getID() != that.getID()) return false;
        if (mParentId != that.mParentId) return false;
        if (!Arrays.equals(mFolderIds, that.mFolderIds)) return false;
        if (!Arrays.equals(mTrackIds, that.mTrackIds)) return false;
        if (mTitle != null ? !mTitle.equals(that.mTitle) : that.mTitle != null) return false;
        if (mPath != null ? !mPath.equals(that.mPath) : that.mPath != null) return false;
        return mMorePath != null ? mMorePath.equals(that.mMorePath) : that.mMorePath == null;
    }

    /**
     * AM/FM folders expose only songs, so the UI lists their stations flat without subfolders.
     */
    @Override
    @NonNull
    public Category[] getCategories() throws MediaDBException {
        if (isAmOrFmPlugin()) {
            return new Category[]{new InternalCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS)};
        }

        return new Category[]{new InternalCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS), new InternalCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS)};
    }

    /**
     * Serves only folder children that are already loaded and listed in mFolderIds; nothing is
     * fetched here.
     */
    @Override
    @NonNull
    public CategoryItem getCategoryItem(@NonNull IMediaDB.CATEGORY_TYPE type, int id) throws MediaDBException {
        if (type != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }

        if (!isLoaded()) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
        }

        if (!contains(mFolderIds, id)) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
        }

        StationFolder folder = getFolder(id);
        if (folder != null) {
            return folder;
        }

        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
    }

    /**
     * Real-time priority fails when not loaded, async priority calls load() first (which may be
     * throttled), and other priorities return the current ids. A clone is returned so callers
     * cannot change the stored array.
     */
    @Override
    @NonNull
    public int[] getCategoryItems(@NonNull IMediaDB.CATEGORY_TYPE type, @Nullable IMediaDB.CATEGORY_SORT_TYPE sortType, @NonNull IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType, @Nullable IMediaDB.SearchFilter filter, @NonNull IMediaDB.OPERATION_PRIORITY operationPriority) throws MediaDBException {
        if (type != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }

        if (operationPriority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME && !isLoaded()) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
        }
        if (operationPriority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC) {
            load();
        }

        return mFolderIds.clone();
    }

    /**
     * For songs or tracks with retrieve type ALL, adds the recursive track counts of every cached
     * child to this folder's own tracks. For example, with 3 own tracks and children holding 2 and
     * 4 tracks, the result is 9 under ALL and 3 otherwise. Folders report their child count, and
     * any other type reports 0.
     */
    @Override
    public int getCategoryItemsCount(@NonNull IMediaDB.CATEGORY_TYPE type, @NonNull IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType) throws UnknownCountException, OutdatedCountException {
        if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS || type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) {
            checkIfNeedsUpdate();

            int count = 0;
            if (retrieveType == IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL) {
                for (int folderId : mFolderIds) {
                    try {
                        StationFolder folder = getFolder(folderId);
                        if (folder != null) {
                            count += folder.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS, retrieveType);
                        }
                    } catch (UnknownCountException e) {
                        throw e;
                    } catch (OutdatedCountException e) {
                        throw e;
                    } catch (MediaDBException e) {
                    }
                }
            }

            return count + mTrackIds.length;
        } else if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
            checkIfNeedsUpdate();

            return mFolderIds.length;
        }

        return 0;
    }

    public int getEvent() {
        return mEvent;
    }

    @Override
    @NonNull
    public String[] getExtendedTitle() throws MediaDBException {
        if (isAmOrFmPlugin()) {
            return new String[]{"all"};
        }

        return super.getExtendedTitle();
    }

    @NonNull
    int[] getFolderIds() {
        return mFolderIds.clone();
    }

    String getMorePath() {
        return mMorePath;
    }

    /**
     * Sort and retrieve types are ignored; paging depends only on the priority.
     */
    @Override
    @NonNull
    public int[] getMoreTracks(@Nullable IMediaDB.CATEGORY_SORT_TYPE sortType, @Nullable IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType, @NonNull IMediaDB.OPERATION_PRIORITY operationPriority) throws MediaDBException {
        return this.getMoreTracks(operationPriority);
    }

    /**
     * Returns only the ids of tracks the next page added. Real-time callers get NO_CACHE_DATA
     * while a page is pending, because fetching it needs the network. With no morePath, the result
     * is empty.
     */
    @Override
    @NonNull
    public int[] getMoreTracks(@NonNull IMediaDB.OPERATION_PRIORITY operationPriority) throws MediaDBException {
        if (isRootFolder()) {
            return new int[0];
        }
        if (operationPriority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME && mMorePath != null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
        }

        if (mMorePath != null) {
            StationBrowseResult stationBrowseResult = getMoreTracks(mMorePath);
            // morePath advances before appending, so the next call fetches the following page, or
            // stops when the page had no next link.
            mMorePath = stationBrowseResult.morePath;
            if (stationBrowseResult.trackIds != null) {
                int[] appendedTracks = appendTrackIds(stationBrowseResult.trackIds);
                // Persists the grown track list together with the advanced morePath.
                saveFolder(StationFolder.this);

                if (appendedTracks != null) {
                    return appendedTracks;
                }
            }
        }

        return new int[0];
    }

    @Override
    @NonNull
    public CategoryItem getParent() throws MediaDBException {
        // An AM/FM folder acts as its own parent, so navigation cannot leave it.
        if (isAmOrFmPlugin()) {
            return this;
        }

        // A missing or uncached parent also falls back to this folder.
        if (getParentId() != -1) {
            StationFolder stationFolder = getFolder(getParentId());
            if (stationFolder != null) {
                return stationFolder;
            }
        }

        return this;
    }

    int getParentId() {
        return mParentId;
    }

    public String getPath() {
        return mPath;
    }

    @Override
    @NonNull
    public String getTitle() {
        return mTitle;
    }

    @Override
    @NonNull
    public TrackCategoryItem getTrack(int id) throws MediaDBException {
        throwExceptionIfRootFolder();

        if (!isLoaded()) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
        }

        // The id is not checked against mTrackIds; any cached track can be read through this
        // folder.
        Track track = CacheUtil.getItem(id, Track.class);
        if (track == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
        }

        // Stamps this folder's id on the returned track as its folder id.
        track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FOLDER_ID, this.getID());
        return track;
    }

    @NonNull
    int[] getTrackIds() {
        return mTrackIds.clone();
    }

    /**
     * With retrieve type ALL, gathers the tracks of every cached child first, then this folder's
     * own ids. Only the other branch calls load() for async priority, and a clone is returned so
     * the stored array stays unchanged.
     */
    @Override
    @NonNull
    public int[] getTracks(@Nullable IMediaDB.CATEGORY_SORT_TYPE sortType, @NonNull IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType, @Nullable IMediaDB.SearchFilter filter, @NonNull IMediaDB.OPERATION_PRIORITY operationPriority) throws MediaDBException {
        if (isRootFolder()) {
            return new int[0];
        }
        if (operationPriority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME && !isLoaded()) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
        }

        if (retrieveType == IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL) {
            List<Integer> result = new ArrayList<Integer>();
            for (int folderId : mFolderIds) {
                StationFolder folder = getFolder(folderId);
                if (folder != null) {
                    int[] tracks = folder.getTracks(retrieveType, operationPriority);
                    for (int i : tracks) {
                        result.add(i);
                    }
                }
            }
            for (int id : mTrackIds) {
                result.add(id);
            }

            return ArrayUtils.toIntArray(result);
        } else {
            if (operationPriority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC) {
                load();
            }
            return mTrackIds.clone();
        }
    }

    @Override
    @NonNull
    public IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS;
    }

    @Override
    public int hashCode() {
        // Uses parent, id and the three strings; the arrays are left out, which is consistent with
        // equals because equal objects still hash the same.
        int result1 = mParentId;
        result1 = 31 * result1 + getID();
        result1 = 31 * result1 + (mTitle != null ? mTitle.hashCode() : 0);
        result1 = 31 * result1 + (mPath != null ? mPath.hashCode() : 0);
        result1 = 31 * result1 + (mMorePath != null ? mMorePath.hashCode() : 0);
        return result1;
    }

    /**
     * True for either event marker.
     */
    boolean isEvent() {
        return mEvent > 0;
    }

    public boolean isLoaded() {
        return mLoaded.get() || isRootFolder();
    }

    /**
     * Refreshes the folder from the network and persists it. A loaded folder changed less than 10
     * s ago is skipped, so with a cache timestamp 4 s old the call returns without fetching.
     */
    public void load() throws MediaDBException {
        CacheItemInfo cacheItemInfo = CacheUtil.getItemInfo(getID());
        if (cacheItemInfo != null && isLoaded() && getTimeDiff(cacheItemInfo.lastModified) < 10 * 1000) {
            TuneinLogger.d(TAG, "Trying to update item too often: " + getID() + ". Last update: " + getTimeDiff(cacheItemInfo.lastModified));
            return;
        }

        TuneinLogger.d(TAG, "Load item: " + getID());

        StationBrowseResult browseResult = browse(this);

        // morePath is always replaced, so a result without a next link ends paging; id arrays are
        // replaced only when the browse found entries of that kind.
        setPathMore(browseResult.morePath);
        if (browseResult.trackIds != null) {
            setTrackIds(browseResult.trackIds);
        }
        if (browseResult.folderIds != null) {
            setFolderIds(browseResult.folderIds);
        }

        // Marked loaded before saving, so the stored copy is also loaded.
        setLoaded(true);
        saveFolder(StationFolder.this);
    }

    public void setEvent(int event) {
        mEvent = event;
    }

    /**
     * Null is ignored to keep mFolderIds non-null; the given array is stored without copying.
     */
    void setFolderIds(int[] folderIds) {
        if (folderIds != null) {
            mFolderIds = folderIds;
        }
    }

    public void setLoaded(boolean value) {
        mLoaded.set(value);
    }

    void setParentId(int parentId) {
        mParentId = parentId;
    }

    public void setPath(String path) {
        mPath = path;
    }

    void setPathMore(String path) {
        mMorePath = path;
    }

    @Override
    public void setTitle(@Nullable String title) {
        mTitle = title;
    }

    /**
     * Null is ignored to keep mTrackIds non-null; the given array is stored without copying.
     */
    void setTrackIds(int[] trackIds) {
        if (trackIds != null) {
            mTrackIds = trackIds;
        }
    }
}
