/*
 * Keeps a local station and track store in step with the Pandora network service and answers the
 * media database's queries from that store. Station lists come from the local root category, and a
 * network sync through syncStations runs when the cache is empty or stale. Track lists for a
 * playlist are fetched over the network at most once per 10 seconds per playlist key, and remote
 * tracks are mapped to local track ids, dropping any the local repository cannot resolve. Offline
 * download, rating, station creation and removal each call the network first and then update local
 * state. Several methods rethrow network failures as MediaDBException without declaring it.
 */
package com.telvitor.plugin.pandora.repository;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.telvitor.dashlinq.App;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.OutdatedCountException;
import com.telvitor.db.UnknownCountException;
import com.telvitor.plugin.pandora.PandoraLogger;
import com.telvitor.plugin.pandora.api.PandoraNetworkService;
import com.telvitor.plugin.pandora.category.PandoraBasePlaylistItem;
import com.telvitor.plugin.pandora.category.PandoraPlaylistItem;
import com.telvitor.plugin.pandora.category.PandoraSearchItem;
import com.telvitor.plugin.pandora.category.PandoraSourceItem;
import com.telvitor.plugin.pandora.category.PandoraStationItem;
import com.telvitor.plugin.pandora.category.PandoraTrackItem;
import com.telvitor.plugin.pandora.category.SimpleCategoryItem;
import com.telvitor.plugin.pandora.exceptions.PandoraException;
import com.telvitor.plugin.pandora.playback.MediaCacheManager;
import com.telvitor.plugin.pandora.storage.AccountsStorage;
import com.telvitor.plugin.pandora.storage.CredentialsProvider;
import com.telvitor.plugin.pandora.utils.PluginUtils;
import com.telvitor.utils.ArrayUtils;
import com.telvitor.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;

class PandoraRepository extends BaseRepository implements IPandoraRepository {

    private static final String logTag = "PandoraRepository";
    /**
     * Holds all stations, playlists and tracks that the methods below read and write; most methods
     * delegate straight to it.
     */
    private final ILocalRepository localRepository;
    private final MediaCacheManager cacheManager;
    /**
     * One lock serializes every network track fetch, so fetches of different playlists also wait
     * on each other.
     */
    private final Object lock = new Object();
    /**
     * Set at construction and by setOnline; gates the hourly background sync in getItemIds and the
     * result of containsStation.
     */
    private boolean cacheEnabled;
    /**
     * Maps a playlist key to the time in milliseconds of its last fetch attempt; it is read
     * outside the lock and written only inside it.
     */
    private ConcurrentHashMap<String, Long> fetchTimes = new ConcurrentHashMap<>();

    PandoraRepository(AccountsStorage accountsStorage, PandoraNetworkService networkService,
                      ILocalRepository localRepository, MediaCacheManager cacheManager, boolean cacheEnabled) {
        super(accountsStorage, networkService);
        new Handler(Looper.getMainLooper());
        this.localRepository = localRepository;
        this.cacheManager = cacheManager;
        this.cacheEnabled = cacheEnabled;
    }

    /**
     * Marks the playlist as offline, then splits its tracks: tracks not yet downloaded are
     * returned and made visible if they are flagged offline, while downloaded tracks not flagged
     * offline are hidden. Any MediaDBException yields an empty array, which isPlaylistAvailable
     * treats as nothing to download.
     */
    private int[] getPlayableTrackIds(PandoraBasePlaylistItem item) {
        if (item == null) {
            return new int[0];
        }
        try {
            item.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE, 1);
            int[] allTrackIds = item.getTrackIds();
            List<Integer> playbleTrackIds = new LinkedList<>();
            for (int trackId : allTrackIds) {
                PandoraTrackItem track = getTrackAt(trackId, item);
                if (!PluginUtils.isTrackDownloaded(track)) {
                    playbleTrackIds.add(trackId);
                    if (track.isOffline()) {
                        localRepository.setTrackHidden(track, false);
                    }
                } else if (!track.isOffline()) {
                    localRepository.setTrackHidden(track, true);
                }
            }
            return ArrayUtils.collectionToArray(playbleTrackIds);
        } catch (MediaDBException e) {
            return new int[0];
        }
    }

    /**
     * Asks the network for the playlist's tracks and keeps only those the local repository
     * resolves to an index other than -1.
     */
    private List<Integer> fetchLocalTrackIds(PandoraBasePlaylistItem item) throws MediaDBException {
        List<Integer> localTrackIds = new LinkedList<>();
        try {
            for (PandoraTrackItem track : networkService.getPlaylist(item, getCredentials())) {
                int localTrackId = localRepository.getTrackIndex(track);
                if (localTrackId != -1) {
                    localTrackIds.add(localTrackId);
                }
            }
            return localTrackIds;
        } catch (PandoraException e) {
            throwAsMediaDbException(e);
            // throwAsMediaDbException is not known to the compiler to always throw, so this throw
            // is needed for the method to compile without a return.
            throw new IllegalStateException();
        }
    }

    private CredentialsProvider getCredentials() {
        return accountsStorage.getCredentialsProvider();
    }

    /**
     * Fetches the station list, resolves it to local ids and hands them to deleteItems; the ids
     * are the result. When nothing is pending and at least one station exists, it also loads the
     * first station's tracks asynchronously and looks up each track id. Failures in that step are
     * swallowed so the station ids are still returned, while network failures become
     * MediaDBException.
     */
    private int[] syncStations() throws MediaDBException {
        try {
            List<PandoraStationItem> stations = networkService.getStations(getCredentials());
            int[] itemIds = ArrayUtils.collectionToArray(localRepository.getStationIds(stations));
            localRepository.deleteItems(itemIds);
            try {
                if (localRepository.getPendingIds().length == 0 && itemIds.length != 0) {
                    PandoraBasePlaylistItem item = getPlaylistAt(itemIds[0]);
                    int[] trackIds = item.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                            IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
                    for (int trackId : trackIds) {
                        PandoraTrackItem track = localRepository.getTrack(trackId);
                        localRepository.getTrackId(track);
                    }
                }
            } catch (MediaDBException e) {
                // can ignore that exception
            }
            return itemIds;
        } catch (PandoraException e) {
            throw toMediaDbException(e);
        }
    }

    /**
     * Cases: no cached ids with real-time priority throws NO_CACHE_DATA; no cached ids with async
     * priority syncs and lets errors propagate; no cached ids with any other priority returns an
     * empty array. With cached ids, an async call syncs only when caching is enabled and either
     * forceSync is set or the root was modified at least 3 600 000 ms (one hour) ago; a root
     * modified 2 hours ago syncs, one modified 30 minutes ago returns the cache.
     */
    @Override
    @SneakyThrows
    public int[] getItemIds(IMediaDB.OPERATION_PRIORITY prio, boolean forceSync) {
        checkLoggedIn();
        boolean cacheAvailable = false;
        int[] ids = new int[0];
        SimpleCategoryItem rootCategory = localRepository.getRootCategory();
        if (rootCategory != null) {
            ids = rootCategory.getCategoryItems(rootCategory.getType(), IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
            cacheAvailable = ids.length > 0;
        }
        if (!cacheAvailable) {
            if (prio == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
            } else if (prio == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC) {
                return syncStations();
            }
        } else if (prio == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC
                && cacheEnabled && (forceSync || elapsedSince(rootCategory.getLastModified()) >= 3600000L)) {
            try {
                return syncStations();
            } catch (MediaDBException e) {
                // A failed background sync falls back to the cached ids instead of failing the
                // query.
                return ids;
            }
        }
        return ids;
    }

    @Override
    public PandoraSourceItem getSourceAt(int itemId) {
        return localRepository.getSource(itemId);
    }

    /**
     * Returns false only when no track needs downloading; otherwise it returns true even if some
     * tracks could not be loaded, since those are logged and left out of the list given to the
     * cache manager.
     */
    @Override
    public boolean isPlaylistAvailable(PandoraPlaylistItem item) {
        PandoraLogger.logDebug(logTag, "Download playlist: " + item);
        List<PandoraTrackItem> downloadTracks = new LinkedList<>();
        int[] trackIds = getPlayableTrackIds(item);
        if (trackIds.length == 0) {
            return false;
        }
        for (int trackId : trackIds) {
            try {
                // the repository may throw MediaDBException without declaring it
                if (false) {
                    throw (MediaDBException) null;
                }
                downloadTracks.add(getTrackAt(trackId, item));
            } catch (MediaDBException e) {
                PandoraLogger.logMediaDbException(e);
            }
        }
        cacheManager.downloadPlaylist(item, downloadTracks);
        return true;
    }

    @Override
    public void removeSelectedPlaylist(PandoraBasePlaylistItem item) {
        localRepository.updatePlaylist(item);
    }

    /**
     * Runs isPlaylistAvailable on every stored item, so each one is marked offline and its missing
     * tracks are queued for download; does nothing when PluginUtils reports no cache.
     */
    @Override
    public void clearCache() {
        try {
            // the repository may throw MediaDBException without declaring it
            if (false) {
                throw (MediaDBException) null;
            }
            if (!PluginUtils.isCacheAvailable()) {
                return;
            }
            int[] ids = localRepository.getItemIds(true);
            for (int stationId : ids) {
                PandoraPlaylistItem playlist = (PandoraPlaylistItem) localRepository.getPlaylist(stationId);
                isPlaylistAvailable(playlist);
            }
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int[] getPlaylistItemIds(PandoraBasePlaylistItem item) {
        checkLoggedIn();
        int[] remoteTrackIds = fetchTracksWithRetries(item, 1);
        if (remoteTrackIds == null) return new int[0];
        if (PluginUtils.isCacheId(item.getID())) {
            return remoteTrackIds;
        } else {
            List<Integer> localTrackIds = new ArrayList<>();
            for (int remoteTrackId : remoteTrackIds) {
                PandoraTrackItem track = localRepository.getTrack(remoteTrackId);
                int localTrackId = localRepository.getTrackId(track);
                if (localTrackId != -1) {
                    localTrackIds.add(localTrackId);
                }
            }
            return ArrayUtils.collectionToArray(localTrackIds);
        }
    }

    @Override
    public int[] getPlaylistTrackIds(PandoraBasePlaylistItem item) {
        checkLoggedIn();
        return fetchTracksWithRetries(item, 3);
    }

    @Override
    @SneakyThrows
    public void unselectPlaylist(PandoraBasePlaylistItem stationItem) {
        // A track count of zero or less, or one that is unknown or outdated, means the tracks must
        // be retrieved asynchronously instead of in real time.
        boolean needSync;
        try {
            needSync = stationItem.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) <= 0;
        } catch (UnknownCountException | OutdatedCountException e) {
            needSync = true;
        }
        int[] trackIds = stationItem.getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, null,
                needSync ? IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC : IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        List<Integer> fullTrackList = new ArrayList<>();
        for (int id : trackIds) {
            PandoraTrackItem track = localRepository.getTrack(id);
            int trackId = localRepository.getTrackId(track);
            if (trackId != -1) {
                fullTrackList.add(trackId);
            }
        }
        // Only when both the retrieved ids and the resolved ids are non-empty are the tracks
        // stored on the item and removePlaylist called; otherwise the item is left unchanged.
        if (trackIds.length != 0 && !fullTrackList.isEmpty()) {
            stationItem.setTracks(ArrayUtils.collectionToArray(fullTrackList));
            localRepository.removePlaylist(stationItem);
        }
    }

    @Override
    public boolean isSubscriber() {
        return super.isSubscriber();
    }

    @Override
    public boolean containsStation(PandoraStationItem station) {
        return PluginUtils.isCacheId(station.getID()) &&
                System.currentTimeMillis() - station.getLastModified() >= 7 * 24 * 60 * 60 * 1000
                && cacheEnabled;
    }

    @Override
    public void setTrackBanned(PandoraTrackItem trackToBan, boolean isEnabled) {
        // Negative feedback is sent, using the parent playlist's token, only when enabling; a
        // MediaDBException here is ignored so the local flag below is still set.
        if (isEnabled) {
            try {
                PandoraBasePlaylistItem pl = (PandoraBasePlaylistItem) trackToBan.getParent();
                addFeedback(trackToBan.getTrackToken(),
                        false, pl.getToken());
            } catch (MediaDBException e) {
                // ignore sending
            }
        }
        localRepository.setTrackSaved(trackToBan, isEnabled);
    }

    protected static void showToast(final String message) {
        ViewUtils.showToast(App.get(), message);
    }


    /**
     * A null or empty playback URL leaves the track's local data unchanged; network failures are
     * rethrown as MediaDBException.
     */
    @Override
    public void queueTrack(PandoraTrackItem track) throws MediaDBException {
        String playbackUrl;
        try {
            playbackUrl = networkService.getPlaybackUrl(track, getCredentials());
        } catch (PandoraException e) {
            throw toMediaDbException(e);
        }
        if (TextUtils.isEmpty(playbackUrl))
            return;
        localRepository.updateTrackData(track, playbackUrl);
    }

    @Override
    public void logout() {
        PandoraLogger.logDebug(logTag, "cleanCache()");
        int[] ids = localRepository.getItemIds(true);
        // Each playlist is synced and has its offline flag cleared on its own, so a failure is
        // logged and the loop goes on to the rest before all local data is cleared.
        for (int id : ids) {
            PandoraBasePlaylistItem playlist = localRepository.getPlaylist(id);
            try {
                localRepository.syncPlaylist(playlist);
                playlist.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE, 0);
                PluginUtils.getPlugin().onTrackCached(playlist);
            } catch (MediaDBException e) {
                PandoraLogger.logMediaDbException(e);
            }
        }
        localRepository.clearAll();
    }


    @Override
    public boolean isLoggedIn() {
        return isSubscriber();

    }

    @Override
    public PandoraBasePlaylistItem getPlaylistAt(int trackid) {
        return localRepository.getPlaylist(trackid);
    }

    @Override
    public void selectPlaylist(PandoraBasePlaylistItem item) {
        localRepository.unlinkPlaylist(item);
        PluginUtils.getPlugin().refreshCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
    }

    /**
     * The timestamp is stored after the attempts, whether they succeed or fail. A failed fetch
     * therefore also blocks new attempts for 10 seconds. A null key returns an empty array; a
     * call skipped by the 10-second rule returns null.
     */
    @SneakyThrows
    private int[] fetchTracksWithRetries(PandoraBasePlaylistItem item, int retries) {
        MediaDBException lastError = null;
        List<Integer> trackIds = null;
        String key = item.getKey();
        if (key == null) return new int[0];
        // the same playlist is fetched from the network at most once per 10 seconds
        Long last = fetchTimes.get(key);
        // The first check skips the lock on the common path, and the re-check under the lock
        // catches a caller that fetched in the meantime. For example, a fetch at t=0 makes a call
        // at t=9 000 return null, while a call at t=10 001 fetches again.
        if (last == null || System.currentTimeMillis() - last > 10000) {
            synchronized (lock) {
                last = fetchTimes.get(key);
                if (last == null || System.currentTimeMillis() - last > 10000) {
                    trackIds = new LinkedList<>();
                    for (int i = 0; i < retries; i++) {
                        try {
                            trackIds.addAll(fetchLocalTrackIds(item));
                            lastError = null;
                            break;
                        } catch (MediaDBException e) {
                            lastError = e;
                        }
                    }
                    fetchTimes.put(key, System.currentTimeMillis());
                }
            }
        }
        if (lastError != null) {
            throw lastError;
        }
        return trackIds != null ? ArrayUtils.collectionToArray(trackIds) : null;
    }

    @Override
    public int[] getIdsByName(String name) {
        checkLoggedIn();
        try {
            List<PandoraSourceItem> foundSources = networkService.search(name, getCredentials());
            return localRepository.getSourceIds(foundSources);
        } catch (PandoraException e) {
            return new int[0];
        }
    }

    @Override
    public PandoraTrackItem getTrackAt(int trackid, PandoraBasePlaylistItem stationItem) {
        PandoraTrackItem localTrack = localRepository.getTrack(trackid);
        if (stationItem.getID() > 0) {
            localTrack.setParentItem(stationItem);
        }
        return localTrack;
    }

    @Override
    public void addSource(PandoraSourceItem track) {
        localRepository.saveSource(track);
    }

    @Override
    public PandoraBasePlaylistItem searchPlaylist(String addAfterStationToken, PandoraSearchItem.Type type, String token) {
        checkLoggedIn();
        try {
            PandoraStationItem newStation = networkService.createStation(addAfterStationToken, type, token, getCredentials());
            List<Integer> itemIds = localRepository.getStationIds(Arrays.asList(newStation));
            if (!itemIds.isEmpty()) {

                PandoraBasePlaylistItem newestStation = localRepository.getPlaylist(itemIds.get(0));
                int[] stationsIds = localRepository.getPlaylistIds();
                if (ArrayUtils.contains(stationsIds, newestStation.getID())) {
                    stationsIds = ArrayUtils.remove(stationsIds, ArrayUtils.findIndex(stationsIds, newestStation.getID()));
                }

                List<Integer> newItems = ArrayUtils.toList(stationsIds);
                // the new station goes after the first one unless that one is marked for deletion
                boolean afterQuickMix = stationsIds.length > 0 && getPlaylistAt(stationsIds[0])
                        .getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DELETE) == 0;
                newItems.add(afterQuickMix ? 1 : 0, newestStation.getID());
                stationsIds = ArrayUtils.collectionToArray(newItems);
                localRepository.deleteItems(stationsIds);
                PluginUtils.getPlugin().refreshCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS);
                return newestStation;

            }
            return null;
        } catch (PandoraException e) {
            throwAsMediaDbException(e);
            throw new IllegalStateException();
        }
    }

    /**
     * Network failures are converted through throwAsMediaDbException, so callers can receive a
     * MediaDBException the signature does not declare.
     */
    public void addFeedback(String trackToken, boolean isPositive, String stationToken) {
        try {
            networkService.rateTrack(trackToken, stationToken, isPositive, getCredentials());
        } catch (PandoraException e) {
            throwAsMediaDbException(e);
        }
    }

    @Override
    public void addStation(PandoraStationItem deleteStation) {
        try {
            networkService.deleteStation(deleteStation.getToken(), getCredentials());
        } catch (PandoraException e) {
            e.printStackTrace();
            showToast("Can't remove station: " + e.getMessage());
            return;
        }
        try {
            // the repository may throw MediaDBException without declaring it
            if (false) {
                throw (MediaDBException) null;
            }
            localRepository.saveStation(deleteStation);
        } catch (MediaDBException e) {
            PandoraLogger.logInfo(PandoraRepository.class.getName(), "Station is not found in local DB");
        }
        int[] stationsIds = localRepository.getPlaylistIds();
        if (stationsIds.length == 1) {
            PandoraBasePlaylistItem addedStation = getPlaylistAt(stationsIds[0]);
            if (addedStation.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DELETE) == 0) {
                localRepository.saveStation((PandoraStationItem) addedStation);
            }
        }
        PluginUtils.getPlugin().refreshCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS);
    }

    @Override
    public void setOnline(boolean isOnline) {
        cacheEnabled = isOnline;
    }

    @Override
    public void addPlaylist(PandoraPlaylistItem playlist) {
        PandoraLogger.logDebug("TAG", "cleanPlaylist(): " + playlist);
        if (playlist.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) == 1) {
            cacheManager.removeJobsForPlaylist(playlist);
            try {
                localRepository.syncPlaylist(playlist);
                playlist.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE, 0);
                PluginUtils.getPlugin().onTrackCached(playlist);
            } catch (MediaDBException e) {
                PandoraLogger.logMediaDbException(e);
            }
        }
    }

    @Override
    public boolean containsPlaylist(PandoraBasePlaylistItem playlist) {
        return localRepository.hasPlaylist(playlist);
    }

    @Override
    public void setTrackLike(PandoraTrackItem trackToLike, boolean isEnabled) {
        // Positive feedback is sent only when enabling, and a failure there does not stop the
        // local state update.
        if (isEnabled) {
            try {
                PandoraBasePlaylistItem pl = (PandoraBasePlaylistItem) trackToLike.getParent();
                addFeedback(trackToLike.getTrackToken(),
                        true, pl.getToken());
            } catch (MediaDBException e) {
                // ignore sending
            }

        }
        localRepository.setTrackState(trackToLike, isEnabled);
    }

    @Override
    public void refresh() {
        PandoraLogger.logDebug(logTag, "trimCache()");
        localRepository.clearAll();
    }

    /**
     * Milliseconds from timestamp to now; a timestamp in the future gives a negative value, which
     * never reaches the one-hour threshold in getItemIds.
     */
    private static long elapsedSince(long timestamp) {
        return System.currentTimeMillis() - timestamp;
    }

}
