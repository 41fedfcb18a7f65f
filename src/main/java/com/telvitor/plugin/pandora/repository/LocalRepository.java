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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

/**
 * Keeps what the plugin knows between calls. Stations, the tracks they play, search hits and
 * catalog entries live in the cache store (ids of 524288 and up, see PluginUtils.isCacheId);
 * Your Music (saved songs, albums, artists, playlists kept from stations) and the offline state of
 * downloaded tracks live in the media DB (smaller ids). The list of the user's stations is the
 * cached category "root_stations".
 */
class LocalRepository extends BaseRepository implements ILocalRepository {

    private static final String TAG = "LocalRepository";

    private static final String ROOT_STATIONS = "root_stations";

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

        // Fixed ids 20000 to 20003 key the four "your music" categories; getYourMusicItemIds
        // returns the same literals, so the two lists must change together.
        specialCategories.put(20000, new PandoraYourMusicItem(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, 20000));
        specialCategories.put(20001, new PandoraYourMusicItem(CATEGORY_TYPE.CATEGORY_TYPE_SONGS, 20001));
        specialCategories.put(20002, new PandoraYourMusicItem(CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 20002));
        specialCategories.put(20003, new PandoraYourMusicItem(CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS, 20003));
    }

    /**
     * Your Music is for signed-in subscribers; others get a user-facing message.
     */
    @SneakyThrows
    private void checkSubscriber() {
        checkLoggedIn();
        if (!accountsStorage.isSubscriber())
            throw new MediaDBException(TYPE.PLUGIN_CUSTOM_MESSAGE, App.get().getString(R.string.pandora_user_not_premium));
    }

    /**
     * The media DB id of a track, adding the track there when it came from the cache store.
     */
    private PandoraTrackItem toLocalTrack(PandoraTrackItem track) {
        if (!PluginUtils.isCacheId(track.getID()))
            return track;
        return localStorage.getTrack(localStorage.getTrackId(track));
    }

    /**
     * A track from the cache store is written back there, so the state just set on it is kept.
     */
    private void storeCachedTrack(PandoraTrackItem track) {
        if (PluginUtils.isCacheId(track.getID()))
            cacheStorage.updateTrack(track);
    }

    private void deleteTrackFile(PandoraTrackItem track) {
        final File file = new File(track.getFullPath());
        if (file.exists()) {
            if (!file.delete()) {
                PandoraLogger.logError(TAG, "Can't remove track cache");
            } else {
                PandoraLogger.logVerbose(TAG, "Media file for track: %s is removed", track.getTitle());
            }
        }
    }

    //--------------------------------------------------Cache------------------------------------------------------//

    /**
     * Trims the cache: downloaded files of tracks no longer kept offline are removed.
     */
    @Override
    public void clearAll() {
        PandoraLogger.logDebug(TAG, "trimCache()");
        try {
            // the storages may throw MediaDBException without declaring it
            if (false) {
                throw (MediaDBException) null;
            }
            for (int id : localStorage.getStationIds()) {
                if (!localStorage.hasTrackId(id))
                    deleteTrackFile(localStorage.getTrack(id));
            }
        } catch (MediaDBException e) {
            // A storage error stops the scan; nothing more is cleaned then.
            PandoraLogger.logMediaDbException(e);
        }
    }

    /**
     * Takes in the downloads found in a user's cache folder: each stored track is marked offline
     * exactly when its file is there.
     */
    @Override
    public void importFromFile(File folder) {
        try {
            // the storages may throw MediaDBException without declaring it
            if (false) {
                throw (MediaDBException) null;
            }
            for (int id : localStorage.getStationIds()) {
                PandoraTrackItem track = localStorage.getTrack(id);
                File file = new File(folder, new File(track.getFullPath()).getName());
                localStorage.setTrackSaved(track, file.exists());
            }
        } catch (MediaDBException e) {
            PandoraLogger.logMediaDbException(e);
        }
    }

    //--------------------------------------------------Category Item-----------------------------------------------//

    @Override
    @SneakyThrows
    public int[] getCategoryItemIds(String key, CATEGORY_TYPE type) {
        final SimpleCategoryItem category = cacheStorage.findCategory(key);
        if (category == null)
            return new int[0];
        return category.getCategoryItems(type, OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
    }

    //----------------------------------------------------Category--------------------------------------------------//

    @Override
    public SimpleCategoryItem getRootCategory() {
        return cacheStorage.findCategory(ROOT_STATIONS);
    }

    @Override
    @SneakyThrows
    public CategoryItem getCategory(int categoryId) {
        // An unknown id throws NOT_FOUND instead of returning null.
        if (specialCategories.indexOfKey(categoryId) < 0)
            throw new MediaDBException(TYPE.MEDIADB_EXCEPTION_NOT_FOUND);

        return specialCategories.get(categoryId);
    }

    @Override
    public int[] getYourMusicItemIds() {
        checkSubscriber();

        // These ids must match the keys put into specialCategories in the constructor.
        return new int[]{
                20000,
                20001,
                20002,
                20003,
        };
    }

    //----------------------------------------------------Artist----------------------------------------------------//

    @Override
    public int[] getArtistIds() {
        checkSubscriber();
        return localStorage.getPlaylistIds();
    }

    @Override
    public PandoraArtistsItem getArtist(int artistId) {
        return localStorage.getArtist(artistId);
    }

    //----------------------------------------------------Album-----------------------------------------------------//

    @Override
    public PandoraAlbumsItem getAlbum(int albumId) {
        return localStorage.getAlbum(albumId);
    }

    @Override
    public int[] getAlbumIds() {
        checkSubscriber();
        return localStorage.getArtistIds();
    }

    //-----------------------------------------------------Track----------------------------------------------------//

    @Override
    public PandoraTrackItem getTrack(int trackId) {
        // isCacheId picks the store: large ids live in cacheStorage, all others in localStorage.
        if (PluginUtils.isCacheId(trackId))
            return cacheStorage.getTrack(trackId);
        return localStorage.getTrack(trackId);
    }

    /**
     * The cache id of a track just fetched from the network; -1 when it could not be stored.
     */
    @Override
    public int getTrackIndex(PandoraTrackItem track) {
        return cacheStorage.insertTrack(track);
    }

    @Override
    public int getTrackId(PandoraTrackItem track) {
        return localStorage.getTrackId(track);
    }

    /**
     * The saved songs of Your Music.
     */
    @Override
    public int[] getTrackIds() {
        return localStorage.getAlbumIds();
    }

    /**
     * The address the track's audio is fetched from, kept with the cached copy of the track too.
     */
    @Override
    public void updateTrackData(PandoraTrackItem track, String url) throws MediaDBException {
        try {
            PandoraTrackItem cached = cacheStorage.findTrack(track.getKey());
            cached.setUrl(url);
            cacheStorage.updateTrack(cached);
        } catch (MediaDBException ignored) {
            // not in the cache store
        }
        if (!PluginUtils.isCacheId(track.getID()))
            localStorage.setTrackPath(track, url);
        track.setUrl(url);
    }

    @Override
    public void updateTrack(PandoraTrackItem track) {
        if (PluginUtils.isCacheId(track.getID()))
            cacheStorage.updateTrack(track);
        else
            localStorage.clearTrackData(track);
    }

    /**
     * A banned (thumbs down) track is kept so, and one in the media DB is no longer offered.
     */
    @Override
    public void setTrackSaved(PandoraTrackItem track, boolean isBanned) {
        storeCachedTrack(track);
        if (isBanned && !PluginUtils.isCacheId(track.getID()))
            localStorage.removeTrack(track);
    }

    /**
     * Whether the track's file is downloaded for offline play.
     */
    @Override
    public void setTrackHidden(PandoraTrackItem track, boolean isOffline) {
        localStorage.setTrackSaved(toLocalTrack(track), isOffline);
    }

    /**
     * A track the service refuses to play is marked so in the media DB.
     */
    @Override
    public void removeTrack(PandoraTrackItem track) {
        localStorage.removeTrack(track);
    }

    @Override
    public void deleteTrack(PandoraTrackItem track) {
        deleteTrackFile(track);
        if (!PluginUtils.isCacheId(track.getID()))
            localStorage.setTrackSaved(track, false);
    }

    /**
     * Thumbs up.
     */
    @Override
    public void setTrackState(PandoraTrackItem track, boolean isLiked) {
        storeCachedTrack(track);
        if (!PluginUtils.isCacheId(track.getID()))
            localStorage.setTrackPinned(track, isLiked);
    }

    /**
     * A favorite is a song saved to Your Music, so it gets a record in the media DB.
     */
    @Override
    public void setTrackFlagged(PandoraTrackItem track, boolean isFavorite) {
        storeCachedTrack(track);
        localStorage.setTrackHidden(toLocalTrack(track), isFavorite);
    }

    //----------------------------------------------------Playlist--------------------------------------------------//

    /**
     * The user's stations.
     */
    @Override
    public int[] getPlaylistIds() {
        return getCategoryItemIds(ROOT_STATIONS, CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
    }

    @Override
    @SneakyThrows
    public PandoraBasePlaylistItem getPlaylist(int playlistId) {
        // Small ids come from local storage; a large id with no cached station throws
        // NO_CACHE_DATA.
        if (!PluginUtils.isCacheId(playlistId))
            return localStorage.getPlaylist(playlistId);

        final PandoraStationItem stationItem = cacheStorage.getStation(playlistId);
        if (stationItem == null)
            throw new MediaDBException(TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);

        return stationItem;
    }

    /**
     * (available tracks, downloaded tracks): with 10 tracks, 3 downloaded and 2 no longer
     * available, the result is (8, 3). A track whose check throws stays in the total only.
     */
    @Override
    public Pair<Integer, Integer> getPlaylistCounts(PandoraPlaylistItem playlist) {
        final int[] tracks = playlist.getTrackIds();
        int countEntirely = tracks.length;
        int countDownloaded = 0;

        for (final int track : tracks) {
            try {
                // the storages may throw MediaDBException without declaring it
                if (false) {
                    throw (MediaDBException) null;
                }
                if (localStorage.hasTrackId(track))
                    countDownloaded++;
                else if (!localStorage.hasPlaylistId(track))
                    countEntirely--;
            } catch (MediaDBException ignored) {
            }
        }

        return new Pair<>(countEntirely, countDownloaded);
    }

    /**
     * Keeps a station's state (its tracks, what was listened last) in the cache store.
     */
    @Override
    public void updatePlaylist(PandoraBasePlaylistItem playlist) {
        if (playlist instanceof PandoraStationItem && PluginUtils.isCacheId(playlist.getID()))
            cacheStorage.updateStation((PandoraStationItem) playlist);
    }

    @Override
    public boolean hasPlaylist(PandoraBasePlaylistItem playlist) {
        return localStorage.isPlaylistStored(playlist);
    }

    /**
     * Keeps the playlist, with the tracks it holds now, in Your Music.
     */
    @Override
    public void removePlaylist(PandoraBasePlaylistItem playlist) {
        localStorage.removePlaylist(playlist);
    }

    /**
     * Drops the playlist kept in Your Music for this station or playlist.
     */
    @Override
    @SneakyThrows
    public void unlinkPlaylist(PandoraBasePlaylistItem playlist) {
        final PandoraBasePlaylistItem local = localStorage.addPlaylist(playlist);
        localStorage.updatePlaylist(local);
    }

    /**
     * Removes the downloads of an offline playlist, but not those other offline playlists still
     * hold.
     */
    @Override
    public void syncPlaylist(PandoraBasePlaylistItem playlist) {
        final Set<Integer> tracksToDelete = new LinkedHashSet<>();
        for (int trackId : playlist.getTrackIds())
            tracksToDelete.add(trackId);

        for (int id : getItemIds(true)) {
            if (id != playlist.getID())
                for (int trackId : getPlaylist(id).getTrackIds())
                    tracksToDelete.remove(trackId);
        }

        PandoraLogger.logDebug(TAG, "cleanTracks(): " + tracksToDelete.size());
        for (int trackId : tracksToDelete) {
            try {
                // the storages may throw MediaDBException without declaring it
                if (false) {
                    throw (MediaDBException) null;
                }
                deleteTrack(getTrack(trackId));
            } catch (MediaDBException e) {
                // A failed lookup is only logged, and the next track is cleaned.
                PandoraLogger.logMediaDbException(e);
            }
        }
    }

    //----------------------------------------------------Search----------------------------------------------------//

    /**
     * Every song of the plugin in the media DB.
     */
    @Override
    public int[] getPendingIds() {
        return localStorage.getStationIds();
    }

    /**
     * The songs downloaded for offline play.
     */
    @Override
    public int[] getStoredItemIds() {
        final List<Integer> ids = new ArrayList<>();
        for (int id : localStorage.getStationIds())
            if (localStorage.hasTrackId(id))
                ids.add(id);
        return ArrayUtils.collectionToArray(ids);
    }

    /**
     * The playlists of Your Music; with onlyOffline, those downloaded for offline play.
     */
    @Override
    public int[] getItemIds(boolean onlyOffline) {
        final int[] playlists = localStorage.getTrackIds();
        if (!onlyOffline)
            return playlists;

        final List<Integer> offline = new ArrayList<>();
        for (int id : playlists)
            if (localStorage.getPlaylist(id).getPropertyLong(CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) > 0)
                offline.add(id);
        return ArrayUtils.collectionToArray(offline);
    }

    /**
     * Playlist search is a case-insensitive substring match over offline playlists only, so
     * "rock" matches "Classic Rock"; other types are searched in the media DB.
     */
    @Override
    public int[] search(String text, CATEGORY_TYPE type) {
        if (type == CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
            final List<Integer> playlistIds = new ArrayList<>();
            for (int id : getItemIds(true))
                if (getPlaylist(id).getTitle().toLowerCase().contains(text.toLowerCase()))
                    playlistIds.add(id);
            return ArrayUtils.collectionToArray(playlistIds);
        }
        return localStorage.findIds(text, type);
    }

    //----------------------------------------------------Source----------------------------------------------------//

    @Override
    public PandoraSourceItem getSource(int sourceId) {
        return cacheStorage.getSource(sourceId);
    }

    @Override
    public void saveSource(PandoraSourceItem source) {
        cacheStorage.insertSource(source);
    }

    /**
     * Cache ids of the sources found, in their order; a source whose key is already cached reuses
     * its id.
     */
    @Override
    public int[] getSourceIds(List<PandoraSourceItem> sources) {
        final List<Integer> ids = new ArrayList<>();
        for (PandoraSourceItem source : sources) {
            final PandoraSourceItem cached = cacheStorage.findSource(source.getKey());
            final int id = cached != null ? cached.getID() : cacheStorage.insertSource(source);
            if (PluginUtils.isCacheId(id))
                ids.add(id);
        }
        return ArrayUtils.collectionToArray(ids);
    }

    //---------------------------------------------------Station----------------------------------------------------//

    /**
     * Takes a station deleted on the service out of the user's stations; NOT_FOUND when it was
     * not among them.
     */
    @Override
    @SneakyThrows
    public void saveStation(PandoraStationItem station) {
        final int[] stations = getPlaylistIds();
        final int index = ArrayUtils.findIndex(stations, station.getID());
        if (index == -1)
            throw new MediaDBException(TYPE.MEDIADB_EXCEPTION_NOT_FOUND);
        deleteItems(ArrayUtils.remove(stations, index));
        cacheStorage.removeStation(station);
    }

    /**
     * Cache ids of the stations just fetched, in their order.
     */
    @Override
    public List<Integer> getStationIds(List<PandoraStationItem> stations) {
        final List<Integer> ids = new ArrayList<>();
        for (PandoraStationItem station : stations) {
            final int id = cacheStorage.insertStation(station);
            if (PluginUtils.isCacheId(id))
                ids.add(id);
        }
        return ids;
    }

    /**
     * Stores these ids as the user's stations, replacing the list kept before.
     */
    @Override
    public void deleteItems(int[] ids) {
        PandoraLogger.logDebug(TAG, "cacheStations(): " + Arrays.toString(ids));
        final SimpleCategoryItem rootCategory = new SimpleCategoryItem(ROOT_STATIONS, CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        rootCategory.setItems(ids);
        cacheStorage.insertCategory(rootCategory);
    }
}
