/*
 * Connects the plugin's local media database, a YouTube network service and the media downloader,
 * so that playlist and video tracks can be loaded, searched, cached and kept for offline use.
 * setActive(true) cleans the database and queues a start routine on a single-thread scheduler.
 * That routine syncs library playlists, reconciles offline flags with files in the permanent
 * cache, empties stale temporary downloads and restarts downloads for offline playlists.
 * setActive(false) shuts down both executors. Audio URL resolution runs on a separate three-thread
 * pool, and a newer request cancels the previous one. Paths of copies still in progress are held
 * in pendingPaths, and the online flag decides whether async loads hit the network and which error
 * type a failed resolve reports.
 */
package com.telvitor.plugin.youtube.repository;

import android.text.TextUtils;

import androidx.core.util.Pair;

import com.telvitor.dashlinq.utils.MediaUtils;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.IMediaDB.OPERATION_PRIORITY;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.OutdatedCountException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.db.UnknownCountException;
import com.telvitor.media.IStreamCache;
import com.telvitor.plugin.generic.CacheHelper;
import com.telvitor.plugin.youtube.YoutubeLogger;
import com.telvitor.plugin.youtube.api.YoutubeNetworkService;
import com.telvitor.plugin.youtube.playback.IUiCallbacks;
import com.telvitor.plugin.youtube.storage.CacheStore;
import com.telvitor.plugin.youtube.utils.FileUtils;
import com.telvitor.plugin.youtube.utils.PluginUtils;
import com.telvitor.plugin.youtube.utils.Quality;
import com.telvitor.utils.ArrayUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID;
import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DURATION;
import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FOLDER_ID;
import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_MUTABLE;
import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE;
import static com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL;
import static com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS;
import static com.telvitor.db.IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC;
import static com.telvitor.db.IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME;

/**
 * Package-private implementation of IYoutubeRepository; both executors are created lazily and are
 * recreated by the next submitted task after a shutdown.
 */
final class YoutubeRepository implements IYoutubeRepository {

    private static final String logTag = "YoutubeRepository";

    private final ILocalRepository localRepository;

    private final IUiCallbacks uiCallbacks;

    /**
     * Single thread, so StartRoutineTask, CopyTask and RestoreDownloadTask run one at a time in
     * submission order; null before the first runTask and after shutdownExecutors.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Pool of three threads used only for audio URL resolution, so a resolve is not queued behind
     * long copy or sync work on the scheduler.
     */
    private ExecutorService priorityExecutor;
    private YoutubeNetworkService networkService;
    /**
     * Atomic because setActive and setCachingEnabled may run on different threads.
     */
    private AtomicBoolean active = new AtomicBoolean();
    /**
     * Written by setCachingEnabled and read on pool threads by ResolveUrlTask and by
     * loadCategoryItems.
     */
    private boolean online;
    /**
     * When false, syncPlaylists fetches no remote playlists, so every non-mutable offline playlist
     * is cleared during the start routine.
     */
    private boolean playlistSyncEnabled;
    /**
     * Concurrent set because paths are added on the caller's thread in saveStatus and removed on
     * the scheduler thread in CopyTask.
     */
    private Set<String> pendingPaths = new ConcurrentSkipListSet<>();
    /**
     * Most recent resolve submission, kept so that the next resolveAudioUrl can cancel it.
     */
    private Future resolveFuture;

    YoutubeRepository(IUiCallbacks uiCallbacks, ILocalRepository localRepository) {
        this.uiCallbacks = uiCallbacks;
        this.localRepository = localRepository;
        networkService = new YoutubeNetworkService();
    }

    /**
     * Deactivation calls shutdownNow, which drops queued tasks and interrupts running ones; a
     * later runTask or runPriorityTask recreates the executors. On activation a cleanDatabase
     * failure is only logged, and the start routine is still queued.
     */
    @Override
    public void setActive(boolean active) {
        YoutubeLogger.debug(logTag, "setActive(): " + active);
        this.active.set(active);
        if (active) {
            // Videos no playlist keeps are dropped before the player restores this plugin on
            // activation, which fills an empty playlist 0 with every stored video.
            try {
                cleanDatabase();
            } catch (MediaDBException e) {
                YoutubeLogger.debug(logTag, "cleanDatabase() failed: " + e.getMessage());
            }
            // The start routine calls cleanDatabase again after syncPlaylists, because the sync
            // can add or clear playlists.
            runTask(new StartRoutineTask());
        } else {
            shutdownExecutors();
        }
    }

    /**
     * The flag is stored as playlistSyncEnabled and also passed to the network service as its
     * logged-in state; true lets syncPlaylists fetch library playlists.
     */
    @Override
    public void setOfflineOnly(boolean playlistSyncEnabled) {
        this.playlistSyncEnabled = playlistSyncEnabled;
        networkService.setLoggedIn(playlistSyncEnabled);
    }

    /**
     * Clears every offline playlist whose MUTABLE property is 0 and keeps mutable ones. Ids are
     * visited in descending order, and the first database failure stops the loop and leaves the
     * remaining playlists untouched.
     */
    @Override
    public void releaseResources() {
        try {
            List<Integer> ids = ArrayUtils.toList(localRepository.getOfflineIdsByDate(false));
            Collections.sort(ids, Collections.<Integer>reverseOrder());

            for (int playlistId : ids) {
                CategoryItem item = localRepository.getCategoryItem(playlistId);
                if (item.getPropertyLong(CATEGORY_ITEM_PROPERTY_MUTABLE) == 0) {
                    localRepository.clearItem(playlistId);
                }
            }
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getVideoUrl(String url) {
        return networkService.convertUrl(url);
    }

    @Override
    public String getCategoryUrl(String url) {
        return networkService.parseUrl(url);
    }

    /**
     * Resolves synchronously on the caller's thread, unlike resolveAudioUrl, which uses the
     * priority pool and a callback.
     */
    @Override
    public String resolveStreamUrl(String url) throws IOException {
        return networkService.getAudioStreamUrl(url);
    }

    /**
     * Collects the video ids of every track already in the category and passes them to
     * loadStationMore so that it can leave them out. The LinkedHashSet keeps the track order and
     * drops repeated ids. New tracks are saved as remote unless the category id is local, and an
     * IOException is rethrown as a network MediaDBException.
     */
    @Override
    public int[] getCategoryTracks(int categoryId, String pageToken, String playListId) throws MediaDBException {
        try {
            CategoryItem category = localRepository.getCategoryItem(categoryId);
            boolean isRemote = !CacheStore.isLocalId(categoryId);
            Set<String> knownIds = new LinkedHashSet<>();

            int ids[] = category.getTracks(CATEGORY_RETRIEVE_TYPE_ALL, OPERATION_PRIORITY_REAL_TIME);
            for (int id : ids) {
                String videoId = localRepository.getTrackItem(id).getProperty(CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID);
                knownIds.add(videoId);
            }

            List<TrackCategoryItem> items = networkService.loadStationMore(pageToken, playListId, knownIds);
            return ArrayUtils.collectionToArray(localRepository.saveTrackItems(items, isRemote));
        } catch (IOException e) {
            YoutubeLogger.error(logTag, e.getMessage());
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR);
        }
    }

    /**
     * True only for paths registered by saveStatus whose CopyTask has not yet finished;
     * cleanDownloadsFolder uses this to keep such files.
     */
    @Override
    public boolean isUrlCached(String url) {
        return pendingPaths.contains(url);
    }

    /**
     * With cached tracks, the cached ids are returned, unless the priority is ASYNC and the
     * repository is online; then a network fetch replaces them and a failed fetch falls back to
     * the cached ids. With no cache, REAL_TIME throws NO_CACHE_DATA, ASYNC fetches and lets its
     * MediaDBException escape, and any other priority returns an empty array. Example: a playlist
     * with 5 cached tracks at REAL_TIME returns those 5 ids without touching the network.
     */
    @Override
    @SneakyThrows
    public int[] loadCategoryItems(int categoryId, String pageToken, String folderId, IMediaDB.OPERATION_PRIORITY priority, boolean isUserAction, boolean isLoop) {
        boolean hasCachedData = false;
        int ids[] = new int[0];
        CategoryItem category = localRepository.getCategoryItem(categoryId);
        try {
            // An UnknownCountException leaves hasCachedData false, so the category is handled as
            // uncached.
            hasCachedData = category.getCategoryItemsCount(CATEGORY_TYPE_TRACKS, CATEGORY_RETRIEVE_TYPE_LEAF) > 0;
        } catch (UnknownCountException ignored) {
        } catch (OutdatedCountException e) {
            // An outdated count still means tracks are cached
            hasCachedData = true;
        }

        if (hasCachedData) {
            ids = category.getTracks(CATEGORY_RETRIEVE_TYPE_LEAF, OPERATION_PRIORITY_REAL_TIME);
        }

        if (ids.length > 0) {
            if (priority == OPERATION_PRIORITY_ASYNC && online) {
                try {
                    ids = fetchTrackIds(categoryId, pageToken, folderId);
                } catch (MediaDBException e) {
                    // Keep the cached ids if loading fails
                }
            }
        } else if (priority == OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
        } else if (priority == OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC) {
            ids = fetchTrackIds(categoryId, pageToken, folderId);
        }
        return ids;
    }

    /**
     * Enabling first checks that the permanent cache is writable (showing a storage error when it
     * is not) and that cache space is available, and only then marks the category offline. Each
     * track that is not yet offline and has a video id is queued for download. Disabling cancels
     * downloads, clears flags and deletes stored files. The method returns false on a failed
     * precondition or a MediaDBException, and true otherwise.
     */
    @Override
    public boolean setItemOffline(int categoryId, boolean offline) {
        YoutubeLogger.debug(logTag, "downloadPlaylist(): " + categoryId + ", " + offline);
        try {
            File permanentCache = new File(FileUtils.getPermanentCacheDirectory());
            File temporaryCache = new File(FileUtils.getTemporaryCacheDirectory());

            if (offline) {
                if (!CacheHelper.isWritableDirectory(permanentCache)) {
                    CacheHelper.showStorageError(CacheHelper.StorageError.STORAGE_NOT_AVAILABLE);
                    return false;
                }
                if (!FileUtils.isCacheAvailable()) {
                    return false;
                }
            }

            localRepository.setOffline(categoryId, offline);

            CategoryItem category = localRepository.getCategoryItem(categoryId);
            // ASYNC is used when enabling and REAL_TIME when disabling, so disabling works only on
            // tracks that are already stored.
            int ids[] = category.getTracks(CATEGORY_RETRIEVE_TYPE_LEAF,
                    offline ? OPERATION_PRIORITY_ASYNC
                            : OPERATION_PRIORITY_REAL_TIME);

            if (offline) {
                for (int id : ids) {
                    TrackCategoryItem item = localRepository.getTrackItem(id);
                    if (!item.isOffline()) {
                        String videoId = item.getProperty(CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID);
                        // A track without a video id has nothing to download and is skipped.
                        if (TextUtils.isEmpty(videoId)) {
                            continue;
                        }
                        // Downloads go to the temporary cache under the video id; saveStatus
                        // copies a finished temporary file to the track's full path.
                        File file = new File(temporaryCache, videoId);
                        String dest = file.getAbsolutePath();
                        PluginUtils.getMediaDownloader().addDownload(item.getID(), category.getID(), dest, videoId);
                    }
                }
            } else {
                // When the permanent cache is not writable, offline flags are still cleared, but
                // no files are deleted.
                boolean available = CacheHelper.isWritableDirectory(permanentCache);
                if (available) {
                    YoutubeLogger.debug(logTag, "Permanent cache before remove: " + permanentCache.list().length);
                }
                for (int id : ids) {
                    TrackCategoryItem item = localRepository.getTrackItem(id);
                    // Cancel is issued for every track, offline or not, so downloads still in
                    // progress stop as well.
                    PluginUtils.getMediaDownloader().cancelDownload(item.getID());
                    if (item.isOffline()) {
                        localRepository.updateOffline(id, false);
                        if (available) {
                            FileUtils.deleteFile(item.getFullPath());
                        }
                        // The UI is notified only for tracks whose offline flag was actually
                        // cleared.
                        uiCallbacks.onItemSelected(item);
                    }
                }
                if (available) {
                    YoutubeLogger.debug(logTag, "Permanent cache after remove: " + permanentCache.list().length);
                } else {
                    YoutubeLogger.error(logTag, "Permanent cache folder is not available: " + permanentCache.getAbsolutePath());
                }
            }
        } catch (MediaDBException e) {
            YoutubeLogger.debug(logTag, "Can't download playlist: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Returns true once the copy is queued, not when it finishes; CopyTask marks the track offline
     * only if the copy succeeds. A false result from deleteItem, an unwritable permanent cache, or
     * no available cache space stops the method before any copy is queued.
     */
    @Override
    public boolean saveStatus(int trackId, int parentId, String tempPath) {
        try {
            if (!localRepository.deleteItem(trackId)) {
                return false;
            }

            TrackCategoryItem trackItem = localRepository.getTrackItem(trackId);
            try {
                // The duration is read from the temporary file; 0 or a read failure leaves the
                // stored duration unchanged.
                long duration = MediaUtils.getDuration(tempPath);
                if (duration != 0) {
                    trackItem.setPropertyLong(CATEGORY_ITEM_PROPERTY_DURATION, duration);
                }
            } catch (MediaDBException ignored) {
            }

            if (!CacheHelper.isWritableDirectory(FileUtils.getPermanentCacheDirectory())) {
                CacheHelper.showStorageError(CacheHelper.StorageError.STORAGE_NOT_AVAILABLE);
                return false;
            }
            if (!FileUtils.isCacheAvailable()) {
                return false;
            }

            // Both paths are registered before the task is queued, so cleanDownloadsFolder, which
            // also runs on the scheduler, keeps the temporary file until CopyTask removes the
            // paths.
            pendingPaths.add(tempPath);
            pendingPaths.add(trackItem.getFullPath());
            runTask(new CopyTask(tempPath, trackItem, parentId));
            return true;
        } catch (MediaDBException e) {
            YoutubeLogger.error(logTag, e.getMessage());
            return false;
        }
    }

    /**
     * Cancels all downloads, empties the permanent cache directory and clears the offline flag on
     * every id, keeping the database entries themselves; the UI is then told to reload playlists.
     * Any MediaDBException stops the remaining steps.
     */
    @Override
    public void refresh() {
        YoutubeLogger.debug(logTag, "trimCache()");
        try {
            cancelPlaylistsDownload();

            String cacheDir = FileUtils.getPermanentCacheDirectory();
            if (CacheHelper.isWritableDirectory(cacheDir)) {
                FileUtils.clearDirectory(cacheDir);
            }

            int ids[];
            ids = localRepository.getAllIds();
            for (int id : ids) {
                localRepository.updateOffline(id, false);
            }

            uiCallbacks.onCategorySelected(CATEGORY_TYPE_PLAYLISTS);
        } catch (MediaDBException e) {
            YoutubeLogger.debug(logTag, "trimCache failed: " + e.getMessage());
        }
    }

    /**
     * Unlike refresh, this also removes cached database data through the local repository before
     * the permanent cache directory is emptied.
     */
    @Override
    public void deleteCache() {
        YoutubeLogger.debug(logTag, "deleteCache()");
        try {
            YoutubeLogger.debug(logTag, "DeleteCacheTask start");
            cancelPlaylistsDownload();
            localRepository.deleteCache();

            String cacheDir = FileUtils.getPermanentCacheDirectory();
            if (CacheHelper.isWritableDirectory(cacheDir)) {
                FileUtils.clearDirectory(cacheDir);
            }
            uiCallbacks.onCategorySelected(CATEGORY_TYPE_PLAYLISTS);
            YoutubeLogger.debug(logTag, "DeleteCacheTask finished ok");
        } catch (MediaDBException e) {
            YoutubeLogger.debug(logTag, "DeleteCacheTask failed: " + e.getMessage());
        }
    }

    /**
     * Returns the percentage of the playlist's tracks that are stored offline, in the range 0 to
     * 100. It returns 0 when the playlist is not marked offline or a database call fails.
     */
    @Override
    public long getItemTimestamp(int categoryId) {
        try {
            CategoryItem category = localRepository.getCategoryItem(categoryId);
            if (category.getPropertyLong(CATEGORY_ITEM_PROPERTY_OFFLINE) == 0) {
                return 0;
            }
            int[] ids = category.getTracks(CATEGORY_RETRIEVE_TYPE_LEAF, OPERATION_PRIORITY_REAL_TIME);
            int downloaded = 0;
            for (int i = 0; i < ids.length; i++) {
                TrackCategoryItem trackItem = localRepository.getTrackItem(ids[i]);
                if (trackItem.isOffline()) {
                    downloaded++;
                }
            }
            // Example: 3 of 8 tracks stored gives 3/8 = 0.375, times 100 = 37.5, truncated to 37.
            // An empty track list gives 0/0 = NaN, which the long cast turns into 0.
            return (long) (((float) downloaded / ids.length) * 100f);
        } catch (MediaDBException ignored) {
        }
        return 0;
    }

    /**
     * The online flag is stored even while inactive, so later loads and resolves use it. While
     * active, going online queues a download restore behind any pending scheduler work, and going
     * offline cancels every download immediately.
     */
    @Override
    public void setCachingEnabled(boolean isOnline) {
        YoutubeLogger.debug(logTag, "setOnline(): " + isOnline);
        online = isOnline;

        if (!active.get()) {
            return;
        }

        if (isOnline) {
            runTask(new RestoreDownloadTask());
        } else {
            cancelPlaylistsDownload();
        }
    }

    @Override
    public void setQuality(Quality quality) {
        YoutubeLogger.debug(logTag, "setPreferredQuality(): " + quality.name());
        networkService.setQuality(quality);
    }

    /**
     * Network results are merged with local matches: playlists found by key and tracks found by
     * name. Network items equal to a local item are dropped, the rest are saved, and each list
     * puts local ids before the new ones. A pair is added only for a type that has results.
     * Network errors escape through SneakyThrows, while failed local lookups count as no matches.
     * Example: 2 local playlists and 3 found online, one equal to a local one, give 2 + 2 = 4 ids.
     */
    @Override
    @SneakyThrows
    public List<Pair<CATEGORY_TYPE, int[]>> searchCategories(String query) {
        {
            List<Pair<CATEGORY_TYPE, int[]>> result = new ArrayList<>();

            Map<CATEGORY_TYPE, List<CategoryItem>> findItems = networkService.search(query);
            int[] existingIds = new int[0];
            try {
                existingIds = localRepository.findIdsByKey(query);
            } catch (MediaDBException e) {
            }

            if (findItems.containsKey(CATEGORY_TYPE_PLAYLISTS)) {
                List<CategoryItem> newCategories = findItems.get(CATEGORY_TYPE_PLAYLISTS);

                // Filter duplicated items
                for (int id : existingIds) {
                    // A fresh iterator is used for each local id, and the break removes at most
                    // one network item per local item.
                    Iterator<CategoryItem> iterator = newCategories.iterator();
                    CategoryItem item = localRepository.getCategoryItem(id);
                    while (iterator.hasNext()) {
                        if (item.itemEquals(iterator.next())) {
                            YoutubeLogger.debug(logTag, "Remove duplicated playlist: " + item.getTitle());
                            iterator.remove();
                            break;
                        }
                    }
                }

                List<Integer> list = new ArrayList<>(ArrayUtils.toList(existingIds));
                list.addAll(localRepository.saveCategoryItems(newCategories));

                result.add(new Pair<>(CATEGORY_TYPE_PLAYLISTS, ArrayUtils.toIntArray(list)));
            } else if (existingIds.length > 0) {
                result.add(new Pair<>(CATEGORY_TYPE_PLAYLISTS, existingIds));
            }

            // Reset so that a failed name lookup does not reuse the playlist ids found above.
            existingIds = new int[0];
            try {
                existingIds = localRepository.findIdsByName(query);
            } catch (MediaDBException e) {
            }

            if (findItems.containsKey(CATEGORY_TYPE_SONGS)) {
                List<TrackCategoryItem> newTracks = new ArrayList<>();

                List<CategoryItem> items = findItems.get(CATEGORY_TYPE_SONGS);
                for (CategoryItem item : items) {
                    // Song results must be TrackCategoryItem instances; any other type fails this
                    // cast with a ClassCastException.
                    newTracks.add((TrackCategoryItem) item);
                }
                // Filter duplicated items
                for (int id : existingIds) {
                    Iterator<TrackCategoryItem> iterator = newTracks.iterator();
                    CategoryItem item = localRepository.getTrackItem(id);
                    while (iterator.hasNext()) {
                        if (item.itemEquals(iterator.next())) {
                            YoutubeLogger.debug(logTag, "Remove duplicated video: " + item.getTitle());
                            iterator.remove();
                            break;
                        }
                    }
                }

                List<Integer> list = new ArrayList<>(ArrayUtils.toList(existingIds));
                // Unlike getCategoryTracks and fetchTrackIds, search results are saved with
                // isRemote false.
                list.addAll(localRepository.saveTrackItems(newTracks, false));

                result.add(new Pair<>(CATEGORY_TYPE_SONGS, ArrayUtils.toIntArray(list)));
            } else if (existingIds.length > 0) {
                result.add(new Pair<>(CATEGORY_TYPE_SONGS, existingIds));
            }
            return result;
        }
    }

    /**
     * An earlier resolve that is still queued is cancelled before it starts, and one that is
     * running is interrupted. The video id is read from the track's alternative id property.
     */
    @Override
    public void resolveAudioUrl(TrackCategoryItem trackItem,
                                YoutubeNetworkService.ResolveAudioCallback callback) {
        // The field is read once into a local variable, so the checks and the cancel act on the
        // same future.
        Future future = resolveFuture;
        if (future != null && !future.isCancelled() && !future.isDone()) {
            future.cancel(true);
        }
        String videoId = trackItem.getProperty(CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID);
        resolveFuture = runPriorityTask(new ResolveUrlTask(videoId, callback));
    }

    /**
     * Calls setItemOffline(id, true) for each offline playlist in the order returned for
     * getOfflineIdsByDate(true), queuing downloads for tracks that are not yet stored.
     * Per-playlist results are ignored.
     */
    private void restorePlaylistsDownload() {
        YoutubeLogger.debug(logTag, "restorePlaylistsDownload()");
        try {
            int[] ids = localRepository.getOfflineIdsByDate(true);
            for (int playlistId : ids) {
                setItemOffline(playlistId, true);
            }
        } catch (MediaDBException e) {
            YoutubeLogger.debug(logTag, "restorePlaylistsDownload() failed: " + e.getMessage());
        }
    }

    /**
     * Static because it touches only the shared media downloader; it cancels every download, not
     * just those of one playlist.
     */
    private static void cancelPlaylistsDownload() {
        YoutubeLogger.debug(logTag, "cancelPlaylistsDownload()");
        try {
            PluginUtils.getMediaDownloader().cancelAll();
        } catch (MediaDBException e) {
            YoutubeLogger.debug(logTag, "cancelPlaylistsDownload() failed: " + e.getMessage());
        }
    }

    private void cleanDatabase() throws MediaDBException {
        localRepository.cleanDatabase();
    }

    /**
     * An empty playListId loads the page named by pageToken as a plain playlist; otherwise a
     * station built from pageToken and playListId is loaded. Tracks are saved as remote unless the
     * category id is local, and the saved ids are returned.
     */
    public int[] fetchTrackIds(int categoryId, String pageToken, String playListId) throws MediaDBException {
        try {
            boolean isRemote = !CacheStore.isLocalId(categoryId);
            List<TrackCategoryItem> items;
            if (TextUtils.isEmpty(playListId)) {
                items = networkService.loadPlaylist(pageToken);
            } else {
                items = networkService.loadStation(pageToken, playListId);
            }
            return ArrayUtils.collectionToArray(localRepository.saveTrackItems(items, isRemote));
        } catch (IOException e) {
            YoutubeLogger.error(logTag, e.getMessage());
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR);
        }
    }

    /**
     * Reconciles the permanent cache directory with offline tracks in the database. Example: the
     * directory holds files a and b, and offline tracks point to a and c; a keeps its flag, c
     * loses its offline flag, and b is deleted. An unwritable or empty directory returns early
     * without changing flags, and a database failure returns before any file is deleted.
     */
    private void cleanCache() {
        Set<String> urls = new HashSet<>();
        File cacheDir = new File(FileUtils.getPermanentCacheDirectory());
        if (!CacheHelper.isWritableDirectory(cacheDir)) {
            return;
        }

        File[] list = cacheDir.listFiles();
        if (list == null || list.length == 0) {
            return;
        }

        File paths[] = cacheDir.listFiles();
        for (File file : paths) {
            // Paths are built from the directory path used here, so a match requires getFullPath
            // to return the same string form.
            urls.add(file.getPath());
        }

        try {
            int[] ids = localRepository.getAllIds();

            for (int id : ids) {
                TrackCategoryItem item = localRepository.getTrackItem(id);
                if (item.isOffline()) {
                    String fullPath = item.getFullPath();
                    if (urls.contains(fullPath)) {
                        urls.remove(fullPath);
                    } else {
                        item.setPropertyLong(CATEGORY_ITEM_PROPERTY_OFFLINE, 0);
                    }
                }
            }
        } catch (MediaDBException e) {
            YoutubeLogger.debug(logTag, "cleanCache() failed: " + e.getMessage());
            return;
        }

        YoutubeLogger.debug(logTag, "Clean cache: " + urls.size());
        for (String path : urls) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Deletes every file in the temporary download directory except paths still held in
     * pendingPaths, that is, files whose copy has not finished. Paths are compared as exact
     * strings.
     */
    private void cleanDownloadsFolder() {
        YoutubeLogger.debug(logTag, "cleanDownloadsFolder()");
        String downloadsDir = FileUtils.getTemporaryCacheDirectory();
        if (!CacheHelper.isWritableDirectory(downloadsDir)) {
            return;
        }
        File[] files = new File(downloadsDir).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!isUrlCached(file.getPath())) {
                file.delete();
            }
        }
    }

    /**
     * Synchronized with initializeExecutors and shutdownExecutors so that lazy creation cannot
     * interleave with a shutdown.
     */
    private synchronized void runTask(Runnable task) {
        YoutubeLogger.debug(logTag, "runTask(): " + task.toString());
        if (scheduler == null) {
            initializeExecutors();
        }
        scheduler.execute(task);
    }

    /**
     * Returns the Future so that resolveAudioUrl can cancel this task later.
     */
    private synchronized Future runPriorityTask(Runnable task) {
        YoutubeLogger.debug(logTag, "runPriorityTask(): " + task.toString());
        if (priorityExecutor == null) {
            initializeExecutors();
        }
        return priorityExecutor.submit(task);
    }

    /**
     * Both executors are created together and replace any existing ones; callers invoke this only
     * when the executor they need is null.
     */
    private synchronized void initializeExecutors() {
        YoutubeLogger.debug(logTag, "initializeExecutor()");
        scheduler = Executors.newSingleThreadScheduledExecutor();
        priorityExecutor = Executors.newFixedThreadPool(3);
    }

    /**
     * Both references are nulled so that the next task submission creates fresh executors.
     */
    private synchronized void shutdownExecutors() {
        YoutubeLogger.debug(logTag, "shutdownExecutor()");
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
        scheduler = null;
        if (priorityExecutor != null) {
            priorityExecutor.shutdownNow();
        }
        priorityExecutor = null;
    }

    /**
     * For a radio playlist, its folder id is required and a station is loaded; any other playlist
     * is loaded by its alternative id. Remote tracks are saved as remote, and a missing local
     * playlist is created. Radio playlists merge existing and new track ids, while others are
     * replaced by the new ids. The UI is notified only when an existing playlist's ids differ.
     * Example: an existing non-radio playlist [1,2] with new ids [2,3] becomes [2,3] and triggers
     * onItemSelected.
     */
    private void syncPlaylist(CategoryItem playlist, CategoryItem localPlaylist) throws MediaDBException, IOException {
        int itemIds[];
        List<TrackCategoryItem> remoteTracks;

        final String videoId = playlist.getProperty(CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID);
        String playlistId = playlist.getProperty(CATEGORY_ITEM_PROPERTY_FOLDER_ID);

        if (PluginUtils.isPlaylistRadio(videoId)) {
            if (TextUtils.isEmpty(playlistId)) {
                // syncPlaylists catches this IOException and only logs it, and the playlist is
                // still removed from its leftover map, so it is not cleared.
                throw new IOException("VideoId is empty");
            }
            remoteTracks = networkService.loadStation(videoId, playlistId);
        } else {
            remoteTracks = networkService.loadPlaylist(videoId);
        }

        UpdateType updateType = UpdateType.NONE;

        YoutubeLogger.debug(logTag, "syncPlaylist(): " + playlist.getTitle() + " - " + remoteTracks.size());

        // Add new tracks to DB
        int[] newTrackIds = ArrayUtils.toIntArray(localRepository.saveTrackItems(remoteTracks, true));

        int originalTrackIds[] = new int[0];
        if (localPlaylist == null) {
            // Add new playlist to DB
            int localPlaylistId = localRepository.saveCategoryItem(playlist, true);
            localPlaylist = localRepository.getCategoryItem(localPlaylistId);
        } else {
            try {
                originalTrackIds = localPlaylist.getTracks(CATEGORY_RETRIEVE_TYPE_ALL,
                        OPERATION_PRIORITY_REAL_TIME);
            } catch (MediaDBException ignored) {
            }
            // Arrays.equals compares order as well, so a reordered playlist counts as changed.
            updateType = Arrays.equals(originalTrackIds, newTrackIds) ? UpdateType.NONE : UpdateType.ITEM;
        }
        itemIds = PluginUtils.isPlaylistRadio(videoId) ? ArrayUtils.merge(originalTrackIds, newTrackIds) : newTrackIds;
        localPlaylist.setTracks(itemIds);

        if (updateType == UpdateType.ITEM) {
            uiCallbacks.onItemSelected(localPlaylist);
        }
    }

    /**
     * Builds a map from alternative id to local offline playlist. With ids visited in descending
     * order, the lowest id wins when two share an alternative id. Remote playlists missing locally
     * are created in reverse remote order, then each remote playlist is synced and removed from
     * the map. Mutable leftovers with a video id get an async track request; other leftovers are
     * cleared. Turning off sync empties the remote list, so every local offline playlist becomes a
     * leftover.
     */
    private void syncPlaylists() throws MediaDBException {
        YoutubeLogger.debug(logTag, "syncPlaylists()");
        List<CategoryItem> remotePlaylists = new ArrayList<>();

        if (playlistSyncEnabled) {
            try {
                remotePlaylists = networkService.loadLibraryPlaylists();
            } catch (IOException e) {
                // A failed library fetch aborts the whole sync before any local playlist is
                // touched; StartRoutineTask then skips its remaining steps.
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR);
            }
        }

        Map<String, CategoryItem> localPlaylists = new HashMap<>();

        List<Integer> ids = ArrayUtils.toList(localRepository.getOfflineIdsByDate(false));
        Collections.sort(ids, Collections.<Integer>reverseOrder());
        for (int playlistId : ids) {
            CategoryItem item = localRepository.getCategoryItem(playlistId);
            localPlaylists.put(item.getProperty(CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID), item);
        }

        boolean updated = false;

        // Add remote playlists to the store
        ListIterator<CategoryItem> listIterator = remotePlaylists.listIterator(remotePlaylists.size());
        while (listIterator.hasPrevious()) {
            CategoryItem playlist = listIterator.previous();
            CategoryItem item = localPlaylists.get(playlist.getProperty(CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID));
            if (item == null) {
                updated = true;
                try {
                    YoutubeLogger.debug(logTag, "Create empty playlist: " + playlist.getTitle());
                    // A failed save is ignored here; syncPlaylist below still receives null for
                    // this playlist and tries to create it.
                    localRepository.saveCategoryItem(playlist, true);
                } catch (Exception ignored) {
                }
            }
        }
        if (updated) {
            // The UI is refreshed after creation so new empty playlists appear before their tracks
            // are loaded.
            uiCallbacks.onCategorySelected(CATEGORY_TYPE_PLAYLISTS);
        }

        for (CategoryItem playlist : remotePlaylists) {
            final String videoId = playlist.getProperty(CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID);
            CategoryItem item = localPlaylists.get(videoId);
            try {
                syncPlaylist(playlist, item);
            } catch (IOException e) {
                YoutubeLogger.error(logTag, "Can't sync playlist: " + playlist.getTitle() + " " + e.getMessage());
            }
            // Removed even when the sync failed, so the playlist is not cleared as a leftover.
            localPlaylists.remove(videoId);
        }

        // Remove not synchronized playlists from store and UI
        for (Map.Entry<String, CategoryItem> entry : localPlaylists.entrySet()) {
            try {
                CategoryItem playlist = entry.getValue();
                if (playlist.getPropertyLong(CATEGORY_ITEM_PROPERTY_MUTABLE) == 1) {
                    String videoId = playlist.getProperty(CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID);
                    if (!TextUtils.isEmpty(videoId)) {
                        YoutubeLogger.debug(logTag, "Sync local playlist: " + playlist.getTitle());
                        // The result is discarded; the request is made only for its async loading
                        // side effect.
                        playlist.getTracks(CATEGORY_RETRIEVE_TYPE_ALL, OPERATION_PRIORITY_ASYNC);
                    }
                } else {
                    YoutubeLogger.debug(logTag, "Remove playlist: " + playlist.getTitle());
                    localRepository.clearItem(playlist.getID());
                }
            } catch (MediaDBException e) {
                e.printStackTrace();
            }
        }

        uiCallbacks.onCategorySelected(CATEGORY_TYPE_PLAYLISTS);
    }

    private enum UpdateType {
        NONE,
        CATEGORY,
        ITEM
    }

    /**
     * Sync playlists and clear cache/database. Called in a background thread.
     */
    private final class StartRoutineTask implements Runnable {
        /**
         * syncPlaylists runs first because it can add or clear playlists that the clean-up steps
         * then see. cleanCache clears flags for missing files before restore, so those tracks are
         * downloaded again. cleanDownloadsFolder runs before restore so that it cannot delete
         * temporary files of the downloads restore starts. A MediaDBException from sync or
         * cleanDatabase skips every later step.
         */
        @Override
        public void run() {
            try {
                YoutubeLogger.debug(logTag, "StartRoutineTask start");
                syncPlaylists();
                cleanDatabase();
                cleanCache();
                cleanDownloadsFolder();
                restorePlaylistsDownload();
                YoutubeLogger.debug(logTag, "StartRoutineTask finished ok");
            } catch (MediaDBException e) {
                YoutubeLogger.debug(logTag, "StartRoutineTask failed: " + e.getMessage());
            }
        }
    }

    /**
     * Task for copying file with selected track to the permanent cache.
     * Executed in background thread.
     */
    private final class CopyTask implements Runnable {

        private final String sourcePath;
        private final String destPath;
        private final TrackCategoryItem track;
        private final int playlistId;

        /**
         * destPath is taken from the track at construction, matching the path saveStatus added to
         * pendingPaths.
         */
        private CopyTask(String sourcePath, TrackCategoryItem track, int playlistId) {
            this.sourcePath = sourcePath;
            this.destPath = track.getFullPath();
            this.track = track;
            this.playlistId = playlistId;
        }

        @Override
        public void run() {
            YoutubeLogger.debug(logTag, "Start copying: " + track.getID());
            // On a failed copy the track's offline flag and the UI are left unchanged.
            if (com.telvitor.utils.FileUtils.copy(sourcePath, destPath)) {
                localRepository.updateOffline(track.getID(), true);
                uiCallbacks.onItemSelected(track);
                try {
                    CategoryItem item = localRepository.getCategoryItem(playlistId);
                    uiCallbacks.onItemSelected(item);
                } catch (MediaDBException ignored) {
                }
            }
            YoutubeLogger.debug(logTag, "Finish copying: " + track.getID());
            // The paths are released whether or not the copy succeeded, after which
            // cleanDownloadsFolder may delete the temporary file.
            pendingPaths.remove(sourcePath);
            pendingPaths.remove(destPath);
        }
    }

    /**
     * Restores playlist downloads when the repository goes online.
     */
    private final class RestoreDownloadTask implements Runnable {
        @Override
        public void run() {
            // Runs on the scheduler, so it waits behind a start routine or copies already queued.
            YoutubeLogger.debug(logTag, "RestoreDownloadTask running");
            restorePlaylistsDownload();
        }
    }

    /**
     * Resolve videoId to an audio url, retrying up to three times.
     * Executed in background thread.
     */
    private final class ResolveUrlTask implements Runnable {

        private final String videoId;
        private final YoutubeNetworkService.ResolveAudioCallback callback;

        private ResolveUrlTask(String videoId, YoutubeNetworkService.ResolveAudioCallback callback) {
            this.videoId = videoId;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Up to three attempts are made, and the first success calls onResolved and returns.
            // After three failures onError receives the last message. The error type is NO_STREAM
            // when the repository is online and NETWORK otherwise, read at the moment of failure.
            // Example: attempts 0 and 1 fail and attempt 2 succeeds, giving two logged failures
            // and one onResolved.
            String error = "";
            for (int i = 0; i < 3; i++) {
                try {
                    String url = networkService.getAudioStreamUrl(videoId);
                    YoutubeLogger.debug(logTag, "Resolve videoId success: " + videoId + " - " + url);
                    callback.onResolved(videoId, url);
                    return;
                } catch (IOException e) {
                    error = e.getMessage();
                    YoutubeLogger.error(logTag, "Resolve videoId fail: " + videoId + " - (" + i + ")" + error);
                }
            }
            YoutubeLogger.error(logTag, "Resolve videoId error: " + videoId + " - " + error);
            callback.onError(videoId, online ? IStreamCache.ERROR_TYPE.NO_STREAM : IStreamCache.ERROR_TYPE.NETWORK, error);
        }
    }
}
