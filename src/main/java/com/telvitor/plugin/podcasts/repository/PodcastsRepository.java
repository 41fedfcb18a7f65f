/*
 * Keeps podcast data in step between a local media database, reached through ILocalRepository, a
 * network lookup service and a downloader that writes episode files into temporary and permanent
 * cache folders. Public lookups answer from the local store first. They fall back to the network
 * depending on the requested operation priority, the online flag and how long ago a category was
 * last modified. Background work runs on one lazily created single-thread scheduled executor:
 * setActive(true) queues a startup routine and a four-hourly update, and setActive(false) shuts
 * the executor down. The concurrent downloadingPaths set is shared between callers and CopyTask,
 * and files listed in it survive the temporary-folder cleanup.
 */
package com.telvitor.plugin.podcasts.repository;

import android.text.TextUtils;
import android.util.Pair;

import com.telvitor.dashlinq.utils.MediaUtils;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.OutdatedCountException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.db.UnknownCountException;
import com.telvitor.plugin.generic.CacheHelper;
import com.telvitor.plugin.podcasts.PodcastsLogger;
import com.telvitor.plugin.podcasts.api.PodcastsNetworkService;
import com.telvitor.plugin.podcasts.playback.IUiCallbacks;
import com.telvitor.plugin.podcasts.utils.FileUtils;
import com.telvitor.plugin.podcasts.utils.PluginUtils;
import com.telvitor.utils.ArrayUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

final class PodcastsRepository implements IPodcastsRepository {
    private static final String TAG = "PodcastsRepository";
    private final ILocalRepository localRepository;
    private final IUiCallbacks uiCallbacks;
    /**
     * Written by setActive; setAutoUpdate only starts or cancels downloads while this is true.
     */
    private AtomicBoolean active = new AtomicBoolean();
    private PodcastsNetworkService networkService;
    /**
     * Written by setAutoUpdate. While false, the staleness checks return false and neither remote
     * search nor a refetch of stale cached data happens.
     */
    private boolean online;
    /**
     * Filled by updateEpisodeInfo on the caller's thread and emptied by CopyTask on the executor
     * thread, so it needs a concurrent set; read by hasPodcast(String) and cleanDownloadsFolder.
     */
    private Set<String> downloadingPaths = new ConcurrentSkipListSet<>();
    /**
     * Null until the first runTask or scheduleUpdates call, and reset to null by shutdownExecutor;
     * every access goes through a synchronized method.
     */
    private ScheduledExecutorService executor;

    PodcastsRepository(IUiCallbacks uiCallbacks, ILocalRepository localRepository) {
        this.uiCallbacks = uiCallbacks;
        this.localRepository = localRepository;
        networkService = new PodcastsNetworkService(Locale.getDefault().getCountry());
    }

    /**
     * shutdownNow interrupts the running task and drops queued and periodic ones. A shut-down
     * executor rejects new work, so the field is nulled to let the next runTask or scheduleUpdates
     * build a fresh one.
     */
    private synchronized void shutdownExecutor() {
        PodcastsLogger.logDebug(TAG, "shutdownExecutor()");
        if (executor != null) {
            executor.shutdownNow();
        }
        executor = null;
    }

    /**
     * With a single worker thread, queued tasks run one at a time in submission order, so a
     * CopyTask never overlaps StartRoutineTask or UpdateTask.
     */
    private synchronized void runTask(Runnable task) {
        PodcastsLogger.logDebug(TAG, "runTask(): " + task.toString());
        if (executor == null) {
            initializeExecutor();
        }
        executor.execute(task);
    }

    private synchronized void scheduleUpdates() {
        PodcastsLogger.logDebug(TAG, "scheduleUpdates()");
        if (executor == null) {
            initializeExecutor();
        }
        // The first run comes four hours after scheduling, not at once, because StartRoutineTask
        // already checks for updates on activation; each extra setActive(true) without a shutdown
        // in between adds another periodic schedule.
        executor.scheduleAtFixedRate(new UpdateTask(), 4, 4, TimeUnit.HOURS);
    }

    private synchronized void initializeExecutor() {
        PodcastsLogger.logDebug(TAG, "initializeExecutor()");
        executor = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Deletes every entry of the temporary folder whose path is not in downloadingPaths; returns
     * quietly when the folder is not writable or listFiles returns null.
     */
    private void cleanDownloadsFolder() {
        PodcastsLogger.logDebug(TAG, "cleanDownloadsFolder()");
        String rootPath = FileUtils.getTemporaryCacheFolder();
        if (!CacheHelper.isWritableDirectory(rootPath)) {
            return;
        }
        File[] files = new File(rootPath).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!hasPodcast(file.getPath())) {
                file.delete();
            }
        }
    }

    /**
     * Re-subscribes every id returned by getSortedIds(true), which re-queues downloads for up to
     * five tracks of each; only a failure to read the id list is logged here, since per-id
     * failures are handled inside setSubscribed.
     */
    private void restorePodcastsDownload() {
        PodcastsLogger.logDebug(TAG, "restorePodcastsDownload()");
        try {
            int[] podcastIds = localRepository.getSortedIds(true);
            for (int id : podcastIds) {
                setSubscribed(id, true);
            }
        } catch (MediaDBException ex) {
            PodcastsLogger.logDebug(TAG, "restorePodcastsDownload() failed: " + ex.getMessage());
        }
    }

    /**
     * Elapsed milliseconds since the given time; a stored 0 yields the time since the epoch, so a
     * never-set timestamp counts as very old.
     */
    private static long timeSince(long time) {
        return System.currentTimeMillis() - time;
    }

    private static void cancelPodcastsDownload() {
        PodcastsLogger.logDebug(TAG, "cancelPodcastsDownload()");
        try {
            PluginUtils.getDownloader().cancelAllDownloads();
        } catch (MediaDBException ex) {
            PodcastsLogger.logDebug(TAG, "cancelPodcastsDownload() failed: " + ex.getMessage());
        }
    }

    private void clearLocalRepository() throws MediaDBException {
        localRepository.removeUnusedTracks();
    }

    /**
     * Maps each alternative id to its local id and the release time stored in CREATION_DATE, asks
     * the network for current release times, and reloads tracks and stores the new time wherever
     * they differ. Example: stored 1000, remote 2000 gives a track request and CREATION_DATE
     * becomes 2000; remote 1000 is skipped. Categories that fail to load are left out of the map,
     * and a later id with the same alternative id replaces the earlier one.
     */
    private void checkForUpdates() throws MediaDBException {
        int[] podcastIds = localRepository.getSortedIds(false);
        // No subscribed podcasts: no network call and no UI refresh.
        if (podcastIds.length == 0) {
            return;
        }
        Map<String, Pair<Integer, Long>> updateMap = new HashMap<>();
        for (int id : podcastIds) {
            try {
                CategoryItem category = localRepository.getCategory(id);
                String altId = category.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID);
                long lastUpdated = category.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE);
                updateMap.put(altId, new Pair<>(id, lastUpdated));
            } catch (MediaDBException ex) {
            }
        }
        List<Pair<Integer, Long>> podcastsToUpdate = new ArrayList<>();
        List<Pair<String, Long>> pairs;
        try {
            pairs = networkService.lookupReleaseTimes(updateMap.keySet().toArray(new String[0]));
        } catch (IOException ex) {
            // A network failure propagates, so StartRoutineTask and UpdateTask skip all of their
            // later steps for that run.
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR);
        }
        for (Pair<String, Long> pair : pairs) {
            // Null when the network returns an id that was not asked for.
            Pair<Integer, Long> ids = updateMap.get(pair.first);
            if (ids == null) continue;
            // Long.equals compares the boxed values, not references.
            if (pair.second.equals(ids.second)) continue;
            try {
                CategoryItem category = localRepository.getCategory(ids.first);
                // The returned ids are ignored; only the async track request is made before the
                // new release time is stored.
                category.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                        IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
                localRepository.getCategory(ids.first).setPropertyLong(
                        IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE,
                        pair.second);
            } catch (MediaDBException ex) {
            }
        }
        // Refreshes the UI once after the loop, even if no podcast changed.
        uiCallbacks.onRefresh();
    }

    // Rethrows any exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        // The cast is unchecked and erased, so the original exception object is thrown as is; with
        // T inferred as RuntimeException, callers can throw checked MediaDBException without
        // declaring it, and the RuntimeException return type lets them write throw rethrow(ex).
        throw (T) e;
    }

    /**
     * The online flag is stored even while inactive. When active, going online queues a
     * RestoreDownloadTask on the executor, while going offline cancels all downloads at once on
     * the caller's thread.
     */
    @Override
    public void setAutoUpdate(boolean online) {
        PodcastsLogger.logDebug(TAG, "setOnline(): " + online);
        this.online = online;
        if (!active.get()) {
            return;
        }
        if (online) {
            runTask(new RestoreDownloadTask());
        } else {
            cancelPodcastsDownload();
        }
    }

    /**
     * True when the category was last modified more than 24 hours ago and the repository is
     * online, and also when the category cannot be read. Example: modified 25 hours ago and online
     * gives true; 23 hours gives false; offline gives false.
     */
    @Override
    public boolean hasPodcast(int id) {
        try {
            CategoryItem category = localRepository.getCategory(id);
            long save = category.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_MODIFIED);
            return timeSince(save) > 24 * 60 * 60 * 1000 && online;
        } catch (MediaDBException ex) {
            return true;
        }
    }

    /**
     * Same test on the genre category with a three-day threshold; 3 * 24 * 60 * 60 * 1000 =
     * 259,200,000 still fits in an int. A missing genre category gives false.
     */
    @Override
    public boolean isPodcastOffline(int id) {
        CategoryItem category = localRepository.getGenreCategory(id);
        if (category == null) {
            return false;
        }
        long chapterModification = category.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_MODIFIED);
        return timeSince(chapterModification) > 3 * 24 * 60 * 60 * 1000 && online;
    }

    /**
     * Runs on the caller's thread: cancels downloads first, then clears offline flags, then
     * empties the permanent folder. If clearing the flags throws, the folder is left untouched and
     * the UI is not refreshed.
     */
    @Override
    public void clearCache() {
        PodcastsLogger.logDebug(TAG, "deleteCache()");
        try {
            PodcastsLogger.logDebug(TAG, "DeleteCacheTask start");
            cancelPodcastsDownload();
            localRepository.clearOfflineFlags();
            String permanentFolder = FileUtils.getPermanentCacheFolder();
            if (CacheHelper.isWritableDirectory(permanentFolder)) {
                FileUtils.clearFolder(permanentFolder);
            }
            uiCallbacks.onRefresh();
            PodcastsLogger.logDebug(TAG, "DeleteCacheTask finished ok");
        } catch (MediaDBException ex) {
            PodcastsLogger.logDebug(TAG, "DeleteCacheTask failed: " + ex.getMessage());
        }
    }

    /**
     * Reads cached items of the genre category at real-time priority, then decides. No items with
     * REAL_TIME throws NO_CACHE_DATA. No items with ASYNC fetches from the network and lets its
     * errors through. No items with any other priority returns an empty array. Items with ASYNC
     * while online, last modified three or more days ago, refetch and fall back to the cached ids
     * on failure.
     */
    @Override
    public int[] getEpisodeIds(int categoryId, IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        boolean hasItems = false;
        int[] itemIds = new int[0];
        CategoryItem channel = localRepository.getGenreCategory(categoryId);
        if (channel != null) {
            itemIds = channel.getCategoryItems(channel.getType(), IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
            hasItems = itemIds.length > 0;
        }
        if (!hasItems) {
            if (priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
            } else if (priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC) {
                return fetchCategoryItems(categoryId);
            }
        } else if (priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC && online) {
            // channel is non-null here, since hasItems can only be true after it was read.
            long mod = timeSince(channel.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_MODIFIED));
            if (mod >= 3 * 24 * 60 * 60 * 1000) {
                try {
                    return fetchCategoryItems(categoryId);
                } catch (MediaDBException ex) {
                }
            }
        }
        return itemIds;
    }

    /**
     * Loads the top podcasts of a category, stores them, and records their ids as that category's
     * playlist tracks so later cached reads find them; an IOException becomes NETWORK_ERROR.
     */
    private int[] fetchCategoryItems(int categoryId) throws MediaDBException {
        try {
            List<CategoryItem> podcasts = networkService.loadTopPodcasts(categoryId);
            Collection<Integer> itemIds = localRepository.addCategoryItems(podcasts);
            int[] result = ArrayUtils.collectionToArray(itemIds);
            localRepository.setPlaylistTracks(categoryId, result);
            return result;
        } catch (IOException ex) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR);
        }
    }

    /**
     * True from the moment updateEpisodeInfo registers a source or target path until CopyTask
     * finishes with it.
     */
    @Override
    public boolean hasPodcast(String path) {
        return downloadingPaths.contains(path);
    }

    /**
     * Follows the same decision as getEpisodeIds but on the channel's tracks, with a 24-hour
     * staleness threshold and a network search by searchText. The catch-all with rethrow lets
     * MediaDBException leave this undeclared method.
     */
    @Override
    public int[] searchEpisodes(int channelId, String searchText, IMediaDB.OPERATION_PRIORITY priority, boolean forceOffline, boolean parentVisible) {
        try {
            boolean hasItems = false;
            int[] itemIds = new int[0];
            CategoryItem channel = localRepository.getCategory(channelId);
            try {
                // An unknown count leaves hasItems false and counts as empty. An outdated count is
                // treated as non-empty so the cached tracks are still read.
                if (channel.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS,
                        IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF) > 0) {
                    hasItems = true;
                }
            } catch (UnknownCountException ex) {
            } catch (OutdatedCountException ex) {
                hasItems = true;
            }
            if (hasItems) {
                itemIds = channel.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                        IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
                // The count can be stale, so the track list actually read decides.
                hasItems = itemIds.length > 0;
            }
            if (!hasItems) {
                if (priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME) {
                    throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
                } else if (priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC) {
                    return fetchTracksFromNetwork(channelId, searchText);
                }
            } else if (priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC && online) {
                long updated = channel.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_MODIFIED);
                long elapsedTime = timeSince(updated);
                if (elapsedTime >= 24 * 60 * 60 * 1000) {
                    try {
                        return fetchTracksFromNetwork(channelId, searchText);
                    } catch (MediaDBException ex) {
                    }
                }
            }
            return itemIds;
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * The ids come from addTracksToCategory, so they are local ids of the stored episodes, not of
     * the search response.
     */
    private int[] fetchTracksFromNetwork(int channelId, String searchText) throws MediaDBException {
        try {
            List<TrackCategoryItem> episodes = networkService.loadEpisodes(searchText);
            Collection<Integer> itemIds = localRepository.addTracksToCategory(channelId, episodes);
            return ArrayUtils.collectionToArray(itemIds);
        } catch (IOException ex) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR);
        }
    }

    /**
     * Removes the old track (false stops here) and reads it back by the same id. It then sets its
     * duration from the file at alternateId, checks the permanent cache, registers both paths and
     * queues a copy from alternateId to the track's full path. True means the copy was queued, not
     * that it finished.
     */
    @Override
    public boolean updateEpisodeInfo(int prevId, int categoryId, String alternateId) {
        try {
            boolean removed = localRepository.removeTrack(prevId);
            if (!removed) {
                return false;
            }
            TrackCategoryItem track = localRepository.getTrack(prevId);
            try {
                long duration = MediaUtils.getDuration(alternateId);
                // A duration of 0 is taken as unknown and keeps the stored value.
                if (duration != 0) {
                    track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DURATION, duration);
                }
            } catch (MediaDBException e) {
                // Ignore the exception, use the default props.
            }
            String permanentPath = FileUtils.getPermanentCacheFolder();
            if (!CacheHelper.isWritableDirectory(permanentPath)) {
                CacheHelper.showStorageError(CacheHelper.StorageError.STORAGE_NOT_AVAILABLE);
                return false;
            }
            if (!FileUtils.isCacheAvailable()) {
                return false;
            }
            // Both paths are added before the task is queued, so hasPodcast(String) and
            // cleanDownloadsFolder see the copy as pending until CopyTask removes them.
            downloadingPaths.add(alternateId);
            downloadingPaths.add(track.getFullPath());
            runTask(new CopyTask(alternateId, track, categoryId));
            return true;
        } catch (MediaDBException ex) {
            PodcastsLogger.logError(TAG, ex.getMessage());
            return false;
        }
    }

    /**
     * Marks a category offline or not and starts or undoes episode downloads. Returns true on
     * success and false on a failed storage check or any MediaDBException.
     */
    @Override
    public boolean setSubscribed(int categoryId, boolean value) {
        PodcastsLogger.logDebug(TAG, "downloadPodcast(): " + categoryId + ", " + value);
        try {
            File permanentCache = new File(FileUtils.getPermanentCacheFolder());
            File temporaryCache = new File(FileUtils.getTemporaryCacheFolder());
            if (value) {
                // Storage is only checked when subscribing; unsubscribing goes on without a
                // writable cache so that flags are still cleared.
                if (!CacheHelper.isWritableDirectory(permanentCache)) {
                    CacheHelper.showStorageError(CacheHelper.StorageError.STORAGE_NOT_AVAILABLE);
                    return false;
                }
                if (!FileUtils.isCacheAvailable()) {
                    return false;
                }
            }
            localRepository.setOffline(categoryId, value);
            CategoryItem category = localRepository.getCategory(categoryId);
            int[] ids = category.getTracks(
                    IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                    value ? IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC : IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
            if (value) {
                // Only the first 5 episodes are downloaded
                for (int i = 0; i < ids.length && i < 5; i++) {
                    TrackCategoryItem track = localRepository.getTrack(ids[i]);
                    // Tracks already offline, and tracks without a URL, do not count as downloads
                    // but still use one of the five slots.
                    if (track.isOffline()) continue;
                    String trackUrl = localRepository.getTrackUrl(track.getID());
                    if (TextUtils.isEmpty(trackUrl)) continue;
                    // The download target is a temporary-folder file named by the track's
                    // alternative id.
                    File file = new File(temporaryCache, track.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID));
                    PluginUtils.getDownloader().addDownload(track.getID(), category.getID(), file.getAbsolutePath(), trackUrl);
                }
            } else {
                boolean isCacheAvailable = CacheHelper.isWritableDirectory(permanentCache);
                if (isCacheAvailable) {
                    PodcastsLogger.logDebug(TAG, "Permanent cache before remove: " + permanentCache.list().length);
                }
                for (int id : ids) {
                    TrackCategoryItem track = localRepository.getTrack(id);
                    // Every track's download is cancelled, but only offline tracks that are not
                    // favorites lose their flag and cached file.
                    PluginUtils.getDownloader().cancelDownload(track.getID());
                    if (track.isOffline() && !track.isFavorite()) {
                        localRepository.setCategoryOffline(id, false);
                        if (isCacheAvailable) {
                            FileUtils.deleteFile(track.getFullPath());
                        }
                        // The UI is told about each track whose offline state changed.
                        uiCallbacks.onCategorySelected(track);
                    }
                }
                if (isCacheAvailable) {
                    PodcastsLogger.logDebug(TAG, "Permanent cache after remove: " + permanentCache.list().length);
                } else {
                    PodcastsLogger.logError(TAG, "Permanent cache folder is not available: " + permanentCache.getAbsolutePath());
                }
            }
            return true;
        } catch (MediaDBException ex) {
            PodcastsLogger.logDebug(TAG, "Can't download podcast: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Returns 0 when the category's OFFLINE property is 0 or a lookup fails. Otherwise it returns
     * the truncated percentage of the first five tracks, or fewer, that are offline.
     */
    @Override
    public long getLastUpdate(int podcastId) {
        try {
            CategoryItem podcast = localRepository.getCategory(podcastId);
            long save = podcast.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE);
            if (save == 0) {
                return 0;
            }
            int[] tracks = podcast.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                    IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
            int differenceCount = 0;
            // Only the first 5 episodes are taken into account
            for (int i = 0; i < tracks.length && i < 5; i++) {
                TrackCategoryItem track = localRepository.getTrack(tracks[i]);
                if (track.isOffline()) {
                    differenceCount++;
                }
            }
            // Float division with the denominator capped at 5. Example: 3 of 5 gives 0.6 and 60; 1
            // of 3 gives 0.333… and 33. With no tracks, 0/0 is NaN and the long cast gives 0.
            float difference = (float) differenceCount / Math.min(tracks.length, 5);
            return (long) (difference * 100);
        } catch (MediaDBException ex) {
            return 0;
        }
    }

    /**
     * Combines local matches with a remote search done only while online, then drops from the
     * remote list the first remote entry equal to each local channel. The result lists the local
     * ids first, then the ids of the stored remote items; a network failure is rethrown as
     * NETWORK_ERROR.
     */
    @Override
    public int[] getPodcastIds(String text) {
        try {
            try {
                int[] localPodcastIds = localRepository.findTrackIds(text);
                // Stays empty when offline, so the duplicate loop removes nothing and only local
                // ids are returned.
                List<CategoryItem> remotePodcasts = new LinkedList<>();
                if (online) {
                    remotePodcasts = networkService.searchPodcasts(text);
                }
                for (int id : localPodcastIds) {
                    Iterator<CategoryItem> iter = remotePodcasts.iterator();
                    CategoryItem localChannel = localRepository.getCategory(id);
                    while (iter.hasNext()) {
                        CategoryItem podcast = iter.next();
                        if (localChannel.itemEquals(podcast)) {
                            PodcastsLogger.logDebug(TAG, "Remove duplicated podcast: " + localChannel.getTitle());
                            iter.remove();
                            // Only one remote duplicate is removed per local channel.
                            break;
                        }
                    }
                }
                List<Integer> ids = new ArrayList<>(ArrayUtils.toList(localPodcastIds));
                ids.addAll(localRepository.addCategoryItems(remotePodcasts));
                return ArrayUtils.collectionToArray(ids);
            } catch (IOException ex) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR);
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Runs on the caller's thread: cancels downloads, empties the permanent folder, then clears
     * the offline flag of every track one id at a time and refreshes the UI.
     */
    @Override
    public void updateAll() {
        PodcastsLogger.logDebug(TAG, "trimCache()");
        try {
            cancelPodcastsDownload();
            String permanentPath = FileUtils.getPermanentCacheFolder();
            if (CacheHelper.isWritableDirectory(permanentPath)) {
                FileUtils.clearFolder(permanentPath);
            }
            int[] ids = localRepository.getTrackIds();
            for (int id : ids) {
                localRepository.setCategoryOffline(id, false);
            }
            uiCallbacks.onRefresh();
        } catch (MediaDBException ex) {
            PodcastsLogger.logDebug(TAG, "trimCache failed: " + ex.getMessage());
        }
    }

    /**
     * The flag is set first so a later setAutoUpdate sees it. Activation queues StartRoutineTask
     * before scheduling the four-hourly updates; deactivation interrupts the running task and
     * discards queued and periodic ones.
     */
    @Override
    public void setActive(boolean value) {
        PodcastsLogger.logDebug(TAG, "setActive(): " + value);
        active.set(value);
        if (value) {
            runTask(new StartRoutineTask());
            scheduleUpdates();
        } else {
            shutdownExecutor();
        }
    }

    @SneakyThrows
    private void cleanCache() {
        Set<String> cache = new HashSet<>();
        File permanentCache = new File(FileUtils.getPermanentCacheFolder());
        if (!CacheHelper.isWritableDirectory(permanentCache)) {
            return;
        }
        File[] list = permanentCache.listFiles();
        if (list == null || list.length == 0) {
            return;
        }
        list = permanentCache.listFiles();
        for (File file : list) {
            cache.add(file.getPath());
        }
        int[] ids = localRepository.getTrackIds();
        for (int id : ids) {
            TrackCategoryItem track = localRepository.getTrack(id);
            if (track.isOffline()) {
                String path = track.getFullPath();
                if (cache.contains(path)) {
                    // Each matched path leaves the set, so what remains at the end is files owned
                    // by no offline track.
                    cache.remove(path);
                } else {
                    track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE, 0);
                }
            }
        }
        PodcastsLogger.logDebug(TAG, "Clean cache: " + cache.size());
        for (String fileName : cache) {
            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * The target path is fixed when the task is created. On a successful copy the track is flagged
     * offline and the UI is told about the track and then its category, ignoring a failed category
     * lookup.
     */
    private final class CopyTask implements Runnable {
        private final String sourcePath;
        private final String targetPath;
        private final int categoryId;
        private final TrackCategoryItem track;

        private CopyTask(String sourcePath, TrackCategoryItem track, int categoryId) {
            this.sourcePath = sourcePath;
            this.targetPath = track.getFullPath();
            this.track = track;
            this.categoryId = categoryId;
        }

        @Override
        public void run() {
            PodcastsLogger.logDebug(TAG, "Start copying: " + track.getID());
            if (com.telvitor.utils.FileUtils.copy(sourcePath, targetPath)) {
                localRepository.setCategoryOffline(track.getID(), true);
                uiCallbacks.onCategorySelected(track);
                try {
                    CategoryItem category = localRepository.getCategory(categoryId);
                    uiCallbacks.onCategorySelected(category);
                } catch (MediaDBException ex) {
                }
            }
            PodcastsLogger.logDebug(TAG, "Finish copying: " + track.getID());
            // Both paths are released whether or not the copy succeeded, so a failed copy does not
            // stay marked as pending.
            downloadingPaths.remove(sourcePath);
            downloadingPaths.remove(targetPath);
        }
    }

    /**
     * Periodic job: a failure in checkForUpdates skips restoring downloads until the next run.
     */
    private final class UpdateTask implements Runnable {
        @Override
        public void run() {
            try {
                PodcastsLogger.logDebug(TAG, "UpdateTask start");
                checkForUpdates();
                restorePodcastsDownload();
                PodcastsLogger.logDebug(TAG, "UpdateTask finished ok");
            } catch (MediaDBException ex) {
                PodcastsLogger.logDebug(TAG, "UpdateTask failed: " + ex.getMessage());
            }
        }
    }

    /**
     * Queued by setAutoUpdate(true) so that re-subscribing happens on the executor thread instead
     * of the caller's.
     */
    private final class RestoreDownloadTask implements Runnable {
        @Override
        public void run() {
            PodcastsLogger.logDebug(TAG, "RestoreDownloadTask running");
            restorePodcastsDownload();
        }
    }

    /**
     * The temporary folder is cleaned before downloads are restored, so new downloads are not
     * deleted by the cleanup. Any MediaDBException stops the remaining steps.
     */
    private final class StartRoutineTask implements Runnable {
        @Override
        public void run() {
            try {
                PodcastsLogger.logDebug(TAG, "StartRoutineTask start");
                checkForUpdates();
                clearLocalRepository();
                cleanCache();
                cleanDownloadsFolder();
                restorePodcastsDownload();
                PodcastsLogger.logDebug(TAG, "StartRoutineTask finished ok");
            } catch (MediaDBException ex) {
                PodcastsLogger.logDebug(TAG, "StartRoutineTask failed: " + ex.getMessage());
            }
        }
    }
}
