package com.telvitor.plugin.pandora.repository;

import android.util.Pair;

import androidx.collection.SparseArrayCompat;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.IMediaDB.OPERATION_PRIORITY;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.MediaDBException.TYPE;
import com.telvitor.plugin.pandora.PandoraLogger;
import com.telvitor.plugin.pandora.api.PandoraNetworkService;
import com.telvitor.plugin.pandora.category.PandoraAlbumsItem;
import com.telvitor.plugin.pandora.category.PandoraArtistsItem;
import com.telvitor.plugin.pandora.category.PandoraBasePlaylistItem;
import com.telvitor.plugin.pandora.category.PandoraPlaylistItem;
import com.telvitor.plugin.pandora.category.PandoraSourceItem;
import com.telvitor.plugin.pandora.category.PandoraStationItem;
import com.telvitor.plugin.pandora.category.PandoraTrackItem;
import com.telvitor.plugin.pandora.category.PandoraYourMusicItem;
import com.telvitor.plugin.pandora.category.SimpleCategoryItem;
import com.telvitor.plugin.pandora.storage.AccountsStorage;
import com.telvitor.plugin.pandora.storage.ICacheStorage;
import com.telvitor.plugin.pandora.storage.ILocalStorage;
import com.telvitor.plugin.pandora.utils.PluginUtils;
import com.telvitor.utils.ArrayUtils;
import com.telvitor.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

class LocalRepository extends BaseRepository implements ILocalRepository {

    private static final String TAG = "LocalRepository";

    private final ILocalStorage localStorage;

    private final ICacheStorage cacheStorage;

    private final SparseArrayCompat<CategoryItem> specialCategories = new SparseArrayCompat<>();

    LocalRepository(AccountsStorage accountStorage,
                    PandoraNetworkService networkService,
                    ILocalStorage localStorage,
                    ICacheStorage cacheStorage) {
        super(accountStorage, networkService);
        this.localStorage = localStorage;
        this.cacheStorage = cacheStorage;

        // Fixed ids 20000 to 20003 key the four "your music" categories; getYourMusicCategoryIds
        // returns the same literals, so the two lists must change together.
        specialCategories.put(20000, new PandoraYourMusicItem(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, 20000));
        specialCategories.put(20001, new PandoraYourMusicItem(CATEGORY_TYPE.CATEGORY_TYPE_SONGS, 20001));
        specialCategories.put(20002, new PandoraYourMusicItem(CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 20002));
        specialCategories.put(20003, new PandoraYourMusicItem(CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS, 20003));
    }

    @Override
    public void setTrackPath(PandoraTrackItem item, String path) throws MediaDBException {
        // The cached copy, if any, gets the same path so both stores agree; the caller's item is
        // updated last.
        PandoraTrackItem trackItem = cacheStorage.findTrack(item.getKey());
        if (trackItem != null){
            trackItem.setUrl(path);
            cacheStorage.insertTrack(trackItem);
        }
        localStorage.setTrackPath(item, path);
        item.setUrl(path);
    }

    @Override
    public int[] getNonEmptyPlaylistIds() {
        int[] items = localStorage.getPlaylistIds();
        Set<Integer> ids = new HashSet<>();
        for (int item : items) {
            // Playlists with zero tracks are left out; the HashSet does not keep storage order.
            if (localStorage.getPlaylistTracks(item).length > 0) {
                ids.add(item);
            }
        }
        return ArrayUtils.collectionToArray(ids);
    }

    @Override
    public int[] getNonEmptyArtistIds() {
        int[] items = localStorage.getArtistIds();
        Set<Integer> ids = new HashSet<>();
        for (int item : items) {
            if (localStorage.getArtistTracks(item).length > 0) {
                ids.add(item);
            }
        }
        return ArrayUtils.collectionToArray(ids);
    }

    @Override
    @SneakyThrows
    public int[] getAlbumIds() {
        checkLoggedIn();

        // Login is checked first, then subscription; non-subscribers get a user-facing message.
        if (!accountsStorage.isSubscriber())
            throw new MediaDBException(TYPE.PLUGIN_CUSTOM_MESSAGE, App.get().getString(R.string.pandora_user_not_premium));

        return localStorage.getAlbumIds();
    }

    @Override
    @SneakyThrows
    public CategoryItem getYourMusicCategory(int categoryId) {
        // An unknown id throws NOT_FOUND instead of returning null; @SneakyThrows lets this
        // checked exception escape without a throws clause.
        if (specialCategories.indexOfKey(categoryId) < 0)
            throw new MediaDBException(TYPE.MEDIADB_EXCEPTION_NOT_FOUND);

        return specialCategories.get(categoryId);
    }

    @Override
    @SneakyThrows
    public int[] getYourMusicCategoryIds() {
        checkLoggedIn();

        if (!accountsStorage.isSubscriber())
            throw new MediaDBException(TYPE.PLUGIN_CUSTOM_MESSAGE, App.get().getString(R.string.pandora_user_not_premium));

        // These ids must match the keys put into specialCategories in the constructor.
        return new int[]{
                20000,
                20001,
                20002,
                20003,
        };
    }

    @Override
    public PandoraTrackItem getTrack(int trackId) {
        PandoraTrackItem item;
        // isLargeSize picks the store: large ids live in cacheStorage, all others in localStorage.
        if (PluginUtils.isLargeSize(trackId))
            item = cacheStorage.getTrack(trackId);
        else
            item = localStorage.getTrack(trackId);

        // The offline flag is recomputed from local storage on every read rather than trusted from
        // the stored item.
        item.setFavorite2(isTrackOffline(item) ? 1 : 0);
        return item;
    }

    @Override
    public void cleanPlaylistTracks(final PandoraBasePlaylistItem playlist) {
        Set<Integer> tracksToDelete = new LinkedHashSet<>();

        // The LinkedHashSet drops duplicate track ids while keeping playlist order for deletion.
        for (int trackID : playlist.getTrackIds())
            tracksToDelete.add(trackID);

        // Keep tracks that are still used by other offline playlists
        for (int i : getLocalPlaylistIds(true)) {
            // The playlist being cleaned is skipped so its own tracks stay in the delete set; only
            // downloaded tracks of other offline playlists are spared.
            if (i != playlist.getID())
                for (int trackId : getPlaylistTrackIds(getPlaylist(i), true))
                    if (tracksToDelete.contains(trackId))
                        tracksToDelete.remove(trackId);
        }

        cleanTracks2(ArrayUtils.collectionToArray(tracksToDelete));
    }

    @Override
    public int[] getStationIds() {
        final CategoryItem category = getStationsCategory();
        // No stored stations category yields an empty array, never null.
        if (category == null)
            return new int[]{};

        return category.getCategoryItems(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
    }

    @Override
    public int[] getDownloadedTrackIds() {
        return localStorage.getDownloadedTrackIds();
    }

    public boolean isTrackOffline(final PandoraTrackItem track) {
        return localStorage.isTrackOffline(track);
    }

    private void cleanTrack(int trackId) {
        try {
            final PandoraTrackItem track = localStorage.getTrack(trackId);
            // The download flag is reset before the file is touched, so a failed delete still
            // leaves the track marked not downloaded.
            setTrackDownloaded(track, false); // Reset download state
            final File file = new File(track.getFullPath());
            if (file.exists()) {
                if (!file.delete()) {
                    PandoraLogger.logError(getClass().getName(), "Can't remove station tracks cache");
                } else {
                    PandoraLogger.logVerbose(getClass().getName(), "Media file for track: %s is removed", track.getTitle());
                }
            }

        } catch (MediaDBException exc) {
            // A failed lookup is only logged, so cleanTracks2 goes on with the next track.
            PandoraLogger.logMediaDbException(exc);
        }
    }

    @Override
    public PandoraAlbumsItem getAlbum(final int trackId) {
        final PandoraAlbumsItem item = localStorage.getAlbum(trackId);
        return item;
    }

    @Override
    public List<Integer> addStations(final List<PandoraStationItem> stations) {
        List<Integer> stationIds = new ArrayList<>();
        for (PandoraStationItem pandoraStationItem : stations) {
            int stationId = cacheStorage.addStation(pandoraStationItem);
            // Only ids of at least 524288 are returned; any smaller id from addStation is dropped.
            if (stationId >= 524288)
                stationIds.add(stationId);
        }
        return stationIds;
    }

    @Override
    public void updateTrack(final PandoraTrackItem pandoraTrackItem) {
        localStorage.updateTrack(pandoraTrackItem);
    }

    @Override
    public void saveStation(PandoraBasePlaylistItem pandoraBasePlaylistItem) {
        cacheStorage.saveStation((PandoraStationItem) pandoraBasePlaylistItem);
    }

    @Override
    public int[] addSources(List<PandoraSourceItem> sources) {
        final List<Integer> sourceItems = new ArrayList<>();
        for (PandoraSourceItem sourceItem : sources) {
            final CategoryItem categoryItem = cacheStorage.findCategory(sourceItem.getKey());
            final int itemId;
            // A source whose key is already cached reuses that category id instead of being added
            // again.
            if (categoryItem == null) {
                itemId = cacheStorage.addSource(sourceItem);
            } else {
                itemId = categoryItem.getID();
            }
            // Same rule as addStations: ids below 524288 are not returned.
            if (itemId >= 524288)
                sourceItems.add(itemId);
        }
        return ArrayUtils.collectionToArray(sourceItems);
    }

    @Override
    public PandoraArtistsItem getArtist(final int trackId) {
        return localStorage.getArtist(trackId);
    }

    @Override
    public void saveCachedTrack(final PandoraTrackItem trackItem, boolean television) {
        // Tracks with small ids are not written here; storeTrack sends those to local storage.
        if (PluginUtils.isLargeSize(trackItem.getID())) {
            cacheStorage.insertTrack(trackItem);
        }
    }

    @Override
    public int addCacheTrack(final PandoraTrackItem trackItem) {
        return cacheStorage.addTrack(trackItem);
    }

    @Override
    public void removeStation(final PandoraStationItem stationItem) {
        // The root station list is rewritten without this station before its record is deleted.
        int[] categories = getStationIds();
        int index = ArrayUtils.findIndex(categories, stationItem.getID());
        cacheStations(ArrayUtils.remove(categories, index));
        cacheStorage.deleteStation(stationItem);
    }

    @Override
    public void deletePlaylist(PandoraBasePlaylistItem playItem) {
        // For a large id the local copy is used, so its track ids come from local storage.
        if (PluginUtils.isLargeSize(playItem.getID())) playItem = localStorage.getLocalPlaylist(playItem);
        cleanPlaylistTracks(playItem);
        // Delete errors are ignored; the tracks have already been cleaned by then.
        try {
            localStorage.deletePlaylist(playItem);
        } catch (MediaDBException ignored) {
        }
    }

    @Override
    public void cacheStations(int[] categories) {
        PandoraLogger.logDebug(TAG, "cacheStations(): " + Arrays.toString(categories));
        // The whole station list is stored as the "root_stations" category, overwritten on each
        // call; getStationsCategory reads the same key.
        SimpleCategoryItem rootCategory = new SimpleCategoryItem("root_stations", IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        rootCategory.setItems(categories);
        cacheStorage.saveCategory(rootCategory);
    }

    @Override
    public SimpleCategoryItem getStationsCategory() {
        return cacheStorage.getCategory("root_stations");
    }

    @Override
    public void addSource(final PandoraSourceItem item) {
        cacheStorage.addSource(item);
    }

    @Override
    public PandoraSourceItem getSource(int itemId) {
        return cacheStorage.getSource(itemId);
    }

    @Override
    public void setTrackDownloaded(PandoraTrackItem trackItem, boolean flag) {
        localStorage.setTrackDownloaded(trackItem, flag);
    }

    @Override
    @SneakyThrows
    public PandoraBasePlaylistItem getPlaylist(final int categoryId) {
        // Small ids come from local storage; a large id with no cached station throws
        // NO_CACHE_DATA.
        if (!PluginUtils.isLargeSize(categoryId))
            return localStorage.getPlaylist(categoryId);

        final PandoraStationItem stationItem = cacheStorage.getStation(categoryId);
        if (stationItem == null)
            throw new MediaDBException(TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);

        return stationItem;
    }

    @Override
    public int[] getLocalPlaylistIds(final boolean onlyInCar) {
        final int[] tracks = localStorage.getTrackIds();

        if (!onlyInCar)
            return tracks;

        final List<Integer> carTracks = new ArrayList<>();

        // With onlyInCar, only ids whose offline property is above zero are kept.
        for (int i : tracks)
            if (localStorage.getPlaylist(i).getPropertyLong(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) > 0)
                carTracks.add(i);

        return ArrayUtils.collectionToArray(carTracks);
    }

    @Override
    public int addLocalTrack(PandoraTrackItem trackItem) {
        return localStorage.addTrack(trackItem);
    }

    @Override
    public void setTrackOffline(final PandoraTrackItem trackItem, boolean television) {
        // A large-id track is first copied into local storage so the offline flag has a local
        // record to land on.
        if (PluginUtils.isLargeSize(trackItem.getID()))
            addLocalTrack(trackItem);
        localStorage.setTrackOffline(trackItem, television);
        // The plugin is notified after every offline change, whatever the flag value.
        PluginUtils.getPlugin().onOfflineStateChanged();
    }

    @Override
    public int[] search(String s, CATEGORY_TYPE categoryType) {
        // Playlist search is a case-insensitive substring match over offline playlists only, so
        // "rock" matches "Classic Rock"; other types go to local storage.
        if (categoryType == CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
            final List<Integer> playlistIds = new ArrayList<>();
            final int[] ids = getLocalPlaylistIds(true);
            for (int id : ids)
                if (getPlaylist(id).getTitle().toLowerCase().contains(s.toLowerCase()))
                    playlistIds.add(id);
            return ArrayUtils.collectionToArray(playlistIds);
        }

        return localStorage.search(s, categoryType);
    }

    private void cleanTracks2(final int[] tracks) {
        PandoraLogger.logDebug(TAG, "cleanTracks(): " + tracks.length);
        for (int trackId : tracks) {
            cleanTrack(trackId);
        }
    }

    public int[] getPlaylistTrackIds(PandoraBasePlaylistItem playlistItem, boolean onlyDownloaded) {

        final int[] tracks = playlistItem.getTrackIds();

        if (!onlyDownloaded)
            return tracks;

        final List<Integer> downloadedTracks = new LinkedList<>();

        for (int track : tracks) {
            try {
                // Tracks whose lookup throws are skipped, not counted as downloaded.
                if (localStorage.getTrack(track).isOffline())
                    downloadedTracks.add(track);
            } catch (MediaDBException ignored) {
            }
        }

        return ArrayUtils.collectionToArray(downloadedTracks);
    }

    @Override
    public Pair<Integer, Integer> getTrackCounts(PandoraPlaylistItem playlist) {
        final int[] tracks = playlist.getTrackIds();

        // The total starts at all tracks and drops each one that is neither cached nor available.
        // With 10 tracks, 3 cached and 2 unavailable, the result is (8, 3). A track whose check
        // throws stays in the total but not in the downloaded count.
        int countEntirely = tracks.length;
        int countDownloaded = 0;

        for (final int track : tracks) {
            try {
                if (localStorage.isTrackCached(track))
                    countDownloaded++;
                else if (!localStorage.isTrackAvailable(track))
                    countEntirely--;

            } catch (MediaDBException ignored) {
            }
        }

        return new Pair<>(countEntirely, countDownloaded);
    }

    @Override
    public void deleteDirectory(File directory) {
        FileUtils.deleteRecursive(directory);
    }

    @Override
    public void trimCache() {
        PandoraLogger.logDebug(TAG, "trimCache()");
        try {
            final Set<Integer> tracksToDelete = new LinkedHashSet<>();

            // Only downloaded tracks that local storage reports as cached are removed; any other
            // downloaded track stays.
            final int[] downloaded = getDownloadedTrackIds();
            for (int track : downloaded) {
                if (localStorage.isTrackCached(track))
                    tracksToDelete.add(track);
            }

            cleanTracks2(ArrayUtils.collectionToArray(tracksToDelete));
        } catch (MediaDBException e) {
            // A storage error stops the scan and is only printed; nothing is cleaned in that case.
            e.printStackTrace();
        }
    }

    @Override
    public void updatePlaylist(PandoraBasePlaylistItem pandoraCategoryItem) {
        localStorage.updatePlaylist(pandoraCategoryItem);
    }

    @Override
    public void saveTrack(PandoraTrackItem item) {
        localStorage.saveTrack(item);
    }

    @Override
    public boolean isLocalPlaylist(final PandoraBasePlaylistItem categoryItem) {
        // Small ids are always local; a large id is local only when local storage holds that
        // playlist.
        return !PluginUtils.isLargeSize(categoryItem.getID()) || localStorage.containsPlaylist(categoryItem);
    }

    @Override
    public void storeTrack(PandoraTrackItem trackItem, boolean television) {
        // Large ids go to the cache store; all others go to local storage with the television
        // flag.
        if (PluginUtils.isLargeSize(trackItem.getID()))
            cacheStorage.insertTrack(trackItem);
        else
            localStorage.storeTrack(trackItem, television);
    }

}
