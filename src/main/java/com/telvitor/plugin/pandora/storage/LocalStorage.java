/*
 * Maps Pandora tracks, playlists, artists and albums onto records of an IMediaDB, with every
 * category lookup made through the GUI origin. Tracks are found by findTrackId, and the setters
 * then write one property on the found record: meta, favorite, offline, rating, liked or size.
 * getTrackId either refreshes an existing record or adds a new track with its cover, and only the
 * add path notifies uiCallbacks. A checked MediaDBException leaves undeclared, through Lombok's
 * SneakyThrows or the local sneakyThrow helper.
 */
package com.telvitor.plugin.pandora.storage;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.MediaDB.ICache;
import com.telvitor.plugin.pandora.category.PandoraAlbumsItem;
import com.telvitor.plugin.pandora.category.PandoraArtistsItem;
import com.telvitor.plugin.pandora.category.PandoraBasePlaylistItem;
import com.telvitor.plugin.pandora.category.PandoraCover;
import com.telvitor.plugin.pandora.category.PandoraPlaylistItem;
import com.telvitor.plugin.pandora.category.PandoraTrackItem;
import com.telvitor.plugin.pandora.playback.UiCallbacks;
import com.telvitor.plugin.pandora.utils.TransformUtils;
import com.telvitor.utils.ArrayUtils;

import lombok.SneakyThrows;

/**
 * Package-private, so outside the package it is only built by StorageFactory and used through
 * ILocalStorage.
 */
class LocalStorage implements ILocalStorage {
    private final IMediaDB db;
    private final AccountsStorage accountsStorage;
    private final UiCallbacks uiCallbacks;
    /**
     * Matches items whose favorite property equals 1. It is shared by the listings that pass a
     * filter to getTracks.
     */
    private final IMediaDB.SearchFilter favoriteFilter = new IMediaDB.SearchFilter(
            IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE,
            IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_EQUAL,
            1);

    LocalStorage(IMediaDB db, AccountsStorage accountsStorage, UiCallbacks uiCallbacks) {
        this.db = db;
        this.accountsStorage = accountsStorage;
        this.uiCallbacks = uiCallbacks;
    }

    /**
     * Returns -1 when no song with an exactly equal title also has an equal key. If several songs
     * match, the first one in search order wins. Each candidate is loaded through getTrack, so
     * there is one record read per title match.
     */
    private int findTrackId(PandoraTrackItem item) {
        // Ids below 524288 are used as they are; others are looked up by title and key
        if (item.getID() < ICache.CACHE_ITEM_START_ID) {
            return item.getID();
        }
        for (int id : searchCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS, item.getTitle())) {
            if (getTrack(id).getKey().equals(item.getKey())) {
                return id;
            }
        }
        return -1;
    }

    @SneakyThrows
    private TrackCategoryItem getTrackItem(int id) {
        // Resolves any song id through item 0 of the songs category, not by looking the id up
        // directly.
        return getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS, 0).getTrack(id);
    }

    @Override
    @SneakyThrows
    public void setTrackPath(PandoraTrackItem item, String trackPath) {
        int id = findTrackId(item);
        if (id == -1) {
            return;
        }
        final CategoryItem trackItem = getTrackItem(id);
        // A null result (unparsable meta) leaves the record untouched. Otherwise the first part of
        // the meta is kept and the rest is replaced with trackPath.
        TransformUtils.TrackMeta trackMeta = TransformUtils.parseTrackMeta(trackItem.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_META));
        if (trackMeta == null)
            return;
        trackItem.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_META, TransformUtils.buildTrackKey(trackMeta.getFirst(), trackPath));
    }

    @Override
    @SneakyThrows
    public void setTrackHidden(PandoraTrackItem item, boolean favorite) {
        // Uses item.getID() directly without findTrackId, so the item must already carry a real
        // record id. The flag is stored as 1 or 0.
        final TrackCategoryItem trackItem = getTrackItem(item.getID());
        trackItem.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE, favorite ? 1 : 0);
    }

    @Override
    public boolean isTrackStored(PandoraTrackItem item) {
        int id = findTrackId(item);
        // Because of the short-circuit, getTrackItem is never called with -1.
        return id != -1 && getTrackItem(id).isFavorite();
    }

    @Override
    public void clearTrackData(PandoraTrackItem item) {
        try {
            if (false) {
                // lets the checked MediaDBException be caught below
                throw (MediaDBException) null;
            }
            int id = findTrackId(item);
            if (id == -1) {
                return;
            }
            final TrackCategoryItem trackItem = getTrackItem(id);
            // Copies the item's size into the record. A MediaDBException here is only printed, so
            // the caller sees no failure.
            trackItem.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SIZE, item.getSize());
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hasTrackId(int id) {
        // True only for a positive offline value, which setTrackSaved writes as 1 or 0.
        return getTrackItem(id).getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) > 0;
    }

    @Override
    public boolean hasPlaylistId(int id) {
        // True while the rating is 0. After removeTrack writes 1 to the record, this returns false
        // for that id.
        return getTrackItem(id).getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_RATING) == 0;
    }

    @Override
    public PandoraTrackItem getTrack(int id) {
        return TransformUtils.toTrackItem(getTrackItem(id));
    }

    @Override
    @SneakyThrows
    public void removeTrack(PandoraTrackItem item) {
        int id = findTrackId(item);
        if (id == -1) {
            return;
        }
        final TrackCategoryItem trackItem = getTrackItem(id);
        // The record stays in the database; only its rating is set to 1.
        trackItem.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_RATING, 1);
    }

    @Override
    @SneakyThrows
    public void setTrackSaved(PandoraTrackItem item, boolean saved) {
        final TrackCategoryItem trackItem = getTrackItem(item.getID());
        trackItem.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE, saved ? 1 : 0);
    }

    @SneakyThrows
    private int[] searchCategory(IMediaDB.CATEGORY_TYPE categoryType, String value) {
        // Exact match at real-time priority, unlike findIds, which uses LIKE at async priority.
        return db.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, categoryType)
                .search(value, IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_EQUAL, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
    }

    @Override
    @SneakyThrows
    public int[] getArtistIds() {
        // Returns every item id of the albums category.
        return db.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS).getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
    }

    @Override
    @SneakyThrows
    public int[] getPlaylistIds() {
        // Returns every item id of the artists category.
        return db.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS).getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
    }

    @Override
    public PandoraArtistsItem getArtist(int id) {
        return new PandoraArtistsItem(getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS, id));
    }

    @Override
    public PandoraBasePlaylistItem addPlaylist(PandoraBasePlaylistItem item) {
        try {
            // Scans the playlist ids returned by getTrackIds, which leaves out 0, and returns the
            // first stored playlist that itemEquals the argument. Nothing is written.
            for (int id : getTrackIds()) {
                PandoraBasePlaylistItem playlist = getPlaylist(id);
                if (item.itemEquals(playlist)) {
                    return playlist;
                }
            }
            // NOT_FOUND is what isPlaylistStored turns into false.
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_FOUND);
        } catch (Throwable t) {
            // Every throwable, checked or not, leaves unchanged and without a throws clause.
            throw sneakyThrow(t);
        }
    }

    @Override
    @SneakyThrows
    public int[] getTrackIdsByAlbum(int id) {
        // Tracks of the artists-category item, sorted by track number and limited to favorites by
        // favoriteFilter.
        return getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS, id).getTracks(
                IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_TRACKNUM,
                IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL,
                favoriteFilter,
                IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
    }

    @Override
    public void updatePlaylist(PandoraBasePlaylistItem item) throws MediaDBException {
        // Removes the item's id from the playlists category; a failure is thrown as the declared
        // MediaDBException.
        db.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS)
                .removeItem(item.getID());
    }

    @Override
    @SneakyThrows
    public int[] getTrackIdsByArtist(int id) {
        return getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, id).getTracks(
                IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_TRACKNUM,
                IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL,
                favoriteFilter,
                IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
    }

    @Override
    @SneakyThrows
    public void removePlaylist(PandoraBasePlaylistItem item) {
        // Adds a new playlist record titled after the item, with a station meta key. Then all of
        // the item's track ids, fetched at real-time priority, are copied into that record.
        CategoryItem playlistItem = createPlaylistItem(item);
        int[] ids = item.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        playlistItem.setTracks(ids);
    }

    @Override
    @SneakyThrows
    public int[] getStationIds() {
        // All tracks under songs item 0, with no sort and no filter.
        return getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS, 0).getTracks(
                IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL,
                IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
    }

    @Override
    public boolean isPlaylistStored(PandoraBasePlaylistItem item) {
        try {
            if (false) {
                // lets the checked MediaDBException be caught below
                throw (MediaDBException) null;
            }
            // Only a MediaDBException from addPlaylist means "not stored"; any other throwable
            // still propagates.
            addPlaylist(item);
            return true;
        } catch (MediaDBException e) {
            return false;
        }
    }

    @Override
    public PandoraAlbumsItem getAlbum(int id) {
        return new PandoraAlbumsItem(getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, id));
    }

    @SneakyThrows
    private CategoryItem createPlaylistItem(PandoraBasePlaylistItem item) {
        // The null first argument is passed straight to addItem. The meta combines station id,
        // station token and accountsStorage.
        CategoryItem playlistItem = addCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, item.getTitle());
        playlistItem.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_META, TransformUtils.buildStationKey(item.getStationId(), item.getStationToken(), accountsStorage));
        return playlistItem;
    }

    @Override
    @SneakyThrows
    public void setTrackPinned(PandoraTrackItem item, boolean pinned) {
        final TrackCategoryItem trackItem = getTrackItem(item.getID());
        // Writes the liked property as 1 or 0, using the item's own id.
        trackItem.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LIKED, pinned ? 1 : 0);
    }

    @Override
    @SneakyThrows
    public int[] getAlbumIds() {
        // Favorite tracks under songs item 0, in unsorted order.
        return getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS, 0)
                .getTracks(
                        IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                        IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL,
                        favoriteFilter,
                        IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
    }

    @Override
    @SneakyThrows
    public int[] findIds(String text, IMediaDB.CATEGORY_TYPE type) {
        // LIKE match at async priority over whichever category type the caller names.
        return db.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, type)
                .search(text, IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_LIKE, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
    }

    @Override
    @SneakyThrows
    public int getTrackId(PandoraTrackItem item) {
        {
            // For an existing record, this refreshes the favorite flag and last-listened time and
            // returns the id without notifying the UI. If that update throws MediaDBException,
            // control falls through and a new track is added.
            int id = findTrackId(item);
            if (id != -1) {
                try {
                    if (false) {
                        // lets the checked MediaDBException be caught below
                        throw (MediaDBException) null;
                    }
                    final TrackCategoryItem trackItem = getTrackItem(id);
                    trackItem.setFavorite(item.isFavorite());
                    trackItem.setLastTimeListened(System.currentTimeMillis());
                    return id;
                } catch (MediaDBException ignore) {
                }
            }
        }

        // Arguments in order: path, a key built from the Pandora id and track token, title,
        // artist, album, an empty string and 0, the item's own id, duration, and size narrowed to
        // int by the cast.
        TrackCategoryItem trackItem = db.addTrack(item.getFullPath(), TransformUtils.buildTrackKey(item.getPandoraId(), item.getTrackToken()), item.getTitle(), item.getArtistName(),
                item.getAlbumName(), "", 0, item.getID(), item.getDuration(), (int) item.getSize());

        CoverCategoryItem coverItem = item.getCover();
        if (coverItem != null) {
            // The cover is set on item 0 of the new track's albums category.
            trackItem.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0).setCover(resolveCover(coverItem));
        }
        trackItem.setFavorite(item.isFavorite());
        // The same two updates as on the existing-record path, so both paths leave the record in
        // the same state.
        trackItem.setLastTimeListened(System.currentTimeMillis());

        int id = trackItem.getID();
        // Fired only when a record was added, after all writes are done.
        uiCallbacks.onCacheUpdated();
        return id;
    }

    @Override
    public PandoraBasePlaylistItem getPlaylist(int id) {
        if (id == 0) {
            // Id 0 is wrapped directly with three null arguments instead of going through
            // TransformUtils.toPlaylistItem.
            return new PandoraPlaylistItem(getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, 0), null, null, null);
        }
        return TransformUtils.toPlaylistItem(getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, id));
    }

    @Override
    @SneakyThrows
    public int[] getTrackIds() {
        int[] ids = db.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS).getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        // Leave out playlist 0
        int index = ArrayUtils.findIndex(ids, 0);
        // Removes the element found for 0; for example, ids {0, 7, 9} become {7, 9}.
        return ArrayUtils.remove(ids, index);
    }

    private CoverCategoryItem resolveCover(CoverCategoryItem coverItem) {
        // A PandoraCover is first stored as a covers-category item titled by its URL, and that
        // stored item is used instead. Any other cover passes through as it is.
        if (coverItem instanceof PandoraCover) {
            PandoraCover pandoraCover = (PandoraCover) coverItem;
            coverItem = (CoverCategoryItem) addCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_COVERS, pandoraCover.getUrl());
        }
        return coverItem;
    }

    @SneakyThrows
    private CategoryItem getCategoryItem(IMediaDB.CATEGORY_TYPE type, int id) {
        return db.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, type).getItem(id);
    }

    @SneakyThrows
    private CategoryItem addCategoryItem(IMediaDB.CATEGORY_TYPE type, String title) {
        // The null first argument and the title go straight to addItem; the result is returned as
        // a generic CategoryItem.
        return db.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, type).addItem(null, title);
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is rethrown as is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(t) so the
        // compiler sees the path end.
        throw (T) thrown;
    }
}
