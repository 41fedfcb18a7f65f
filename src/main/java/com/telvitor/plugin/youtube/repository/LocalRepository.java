/*
 * Implements ILocalRepository over two stores: a cache store and a persistent local storage. An id
 * for which CacheStore.isLocalId holds is read from the cache store; any other id is read from
 * local storage. Saving with the boolean flag set copies an item into local storage, returning the
 * id of an existing entry with the same title and alternative id when one matches. Saving with the
 * flag cleared adds the item to the cache. Saving a category this way also copies its cached
 * tracks and attaches their local ids. Offline state is an OFFLINE property of 1 or 0.
 */
package com.telvitor.plugin.youtube.repository;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.youtube.YoutubeLogger;
import com.telvitor.plugin.youtube.storage.CacheStore;
import com.telvitor.plugin.youtube.storage.ICacheStorage;
import com.telvitor.plugin.youtube.storage.ILocalStorage;
import com.telvitor.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class LocalRepository implements ILocalRepository {

    private final static String logTag = LocalRepository.class.getSimpleName();

    private final ILocalStorage localStorage;
    private final ICacheStorage cacheStorage;

    /**
     * The class and constructor are package-private, so code outside this package obtains
     * instances only through RepositoryFactory.
     */
    LocalRepository(ILocalStorage localStorage, ICacheStorage cacheStorage) {
        this.localStorage = localStorage;
        this.cacheStorage = cacheStorage;
    }

    @Override
    public List<Integer> saveCategoryItems(List<CategoryItem> items) {
        final List<Integer> result = new ArrayList<>();
        for (CategoryItem currentItem : items) {
            int categoryId = saveCategoryItem(currentItem, false);
            if (categoryId != -1) {
                result.add(categoryId);
            }
        }
        return result;
    }

    @Override
    public TrackCategoryItem getTrackItem(final int id) {
        // Ids recognised by isLocalId are resolved in the cache store; all others are treated as
        // local storage video ids.
        if (CacheStore.isLocalId(id)) {
            return cacheStorage.getTrackItem(id);
        }
        return localStorage.getVideo(id);
    }

    @Override
    public CategoryItem getCategoryItemByKey(final String key) {
        return localStorage.findItemByKey(key);
    }

    @Override
    public CategoryItem createPlaylist(String title) {
        return localStorage.createPlaylist(title);
    }

    @Override
    public boolean deleteItem(final int id) {
        try {
            if (CacheStore.isLocalId(id)) {
                TrackCategoryItem item = cacheStorage.getTrackItem(id);
                localStorage.findVideo(
                        item.getTitle(),
                        item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID));
            } else {
                localStorage.getVideo(id);
            }
            return true;
        } catch (MediaDBException ignore) {
            return false;
        }
    }

    @Override
    public void clearItem(int id) {
        CategoryItem item;
        try {
            // A cache id is first mapped to the stored playlist with the same title and
            // alternative id, and that playlist's id replaces the parameter. A lookup failure is
            // printed and swallowed, so nothing is deleted.
            if (CacheStore.isLocalId(id)) {
                item = cacheStorage.getItem(id);
                item = localStorage.findPlaylist(
                        item.getTitle(),
                        item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID)
                );
                id = item.getID();
            }

            // An id of -1 is skipped rather than passed to deletePlaylist.
            if (id != -1) {
                localStorage.deletePlaylist(id);
            }
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean refreshItem(final int id) {
        // Returns true when the playlist can be looked up, with cache ids matched by title and
        // alternative id, and false on MediaDBException. The looked-up item is not used further.
        try {
            CategoryItem categoryItem;
            if (CacheStore.isLocalId(id)) {
                categoryItem = cacheStorage.getItem(id);
                categoryItem = localStorage.findPlaylist(
                        categoryItem.getTitle(),
                        categoryItem.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID)
                );
            } else {
                categoryItem = localStorage.getPlaylist(id);
            }
            return true;
        } catch (MediaDBException ignore) {
        }
        return false;
    }

    @Override
    public void removeItem(final int id) {
        this.localStorage.removeVideo(id);
    }

    @Override
    public int[] getAllIds() {
        return this.localStorage.getAllVideoIds();
    }

    @Override
    public int[] findIdsByName(final String name) {
        // Searches videos by key, whereas findIdsByKey searches playlists.
        return this.localStorage.getVideoIdsByKey(name);
    }

    @Override
    public int saveCategoryItem(final CategoryItem item, boolean local) {
        if (local) {
            // Reuse an already stored entry with the same title and alternative id
            try {
                return localStorage.findPlaylist(
                        item.getTitle(),
                        item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID)).getID();
            } catch (MediaDBException ignore) {
            }
            int categoryId = -1;
            try {
                // No stored entry matched, so a new one is added from the item's alternative id,
                // title, artist and cover URL. If this add fails, the method returns -1.
                categoryId = localStorage.addVideo(
                        item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID),
                        item.getTitle(),
                        item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST),
                        item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_COVER_URL));

                try {
                    // The source item's track ids are treated as cache ids, since each is resolved
                    // through cacheStorage before being copied.
                    int[] currentTracks = item.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
                    if (currentTracks.length > 0) {
                        final List<TrackCategoryItem> tracks = new ArrayList<>();
                        for (int trackId : currentTracks) {
                            tracks.add(this.cacheStorage.getTrackItem(trackId));
                        }

                        // With the duplicate check on, tracks that match a stored video by title
                        // and alternative id reuse its id, so each local id appears once.
                        final int[] cleanSaveTracks = ArrayUtils.toIntArray(saveTrackItems(tracks, true));

                        // The new id is looked up again through getCategoryItem so the copied
                        // track ids can be attached to it.
                        getCategoryItem(categoryId).setTracks(cleanSaveTracks);
                    }
                } catch (MediaDBException ignore) {
                }

                // A MediaDBException while copying tracks is ignored, so the new id is still
                // returned, possibly with no tracks attached.
                return categoryId;
            } catch (MediaDBException e) {
                e.printStackTrace();
                return -1;
            }
        }
        // With local false, the item only goes to the cache store, and no search for an existing
        // match is made.
        return cacheStorage.addItem(item);
    }

    @Override
    public void updateOffline(final int id, boolean offline) {
        // A cache id is mapped to the stored video with the same title and alternative id. Any
        // lookup failure is swallowed, and the flag stays unchanged with no exception reaching the
        // caller.
        try {
            CategoryItem item;
            if (CacheStore.isLocalId(id)) {
                TrackCategoryItem trackCategoryItem = cacheStorage.getTrackItem(id);
                item = localStorage.findVideo(trackCategoryItem.getTitle(), trackCategoryItem.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID));
            } else {
                item = localStorage.getVideo(id);
            }
            item.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE, offline ? 1 : 0);
        } catch (MediaDBException ignore) {
        }
    }

    @Override
    public void cleanDatabase() throws MediaDBException {
        YoutubeLogger.debug(logTag, "cleanDatabase()");
        // All referenced ids are gathered before anything is removed. A MediaDBException from any
        // playlist in this loop propagates, so nothing is removed at all.
        final Set<Integer> cacheIds = new HashSet<>();
        for (int id : localStorage.getPlaylistIds()) {
            cacheIds.addAll(ArrayUtils.toList(getCategoryItem(id).getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME)));
        }

        // Tracks of playlist 0, read directly from local storage, also count as referenced. If it
        // cannot be loaded, it simply adds nothing.
        try {
            cacheIds.addAll(ArrayUtils.toList(localStorage.getPlaylist(0).getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME)));
        } catch (MediaDBException ignore) {
        }

        // Example: if playlists reference videos {4, 7} and the stored videos are {4, 5, 7}, only
        // 5 is removed and the count logged is 1.
        int removed = 0;

        // Remove every stored video that no playlist refers to
        for (int id : localStorage.getAllVideoIds()) {
            if (!cacheIds.contains(id)) {
                localStorage.removePlaylist(id);
                removed++;
            }
        }

        YoutubeLogger.debug(logTag, "Videos removed: " + removed);
    }

    @Override
    public int saveTrackItem(final TrackCategoryItem item, boolean memory) {
        // True persists the track with a title and alternative id match first, returning -1 if
        // adding fails. False adds it to the cache with no match.
        if (memory) {
            try {
                return localStorage.findVideo(
                        item.getTitle(),
                        item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID)).getID();
            } catch (MediaDBException ignore) {
            }
            try {
                return localStorage.addVideoDetailed(
                        item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID),
                        item.getTitle(),
                        item.getArtistName(),
                        item.getAlbumName(),
                        item.getYear(),
                        item.getDuration(),
                        (int) item.getSize(),
                        item.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_NUMBER),
                        item.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE),
                        item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_COVER_URL));
            } catch (MediaDBException e) {
                return -1;
            }
        }
        return cacheStorage.addTrackItem(item);
    }

    @Override
    public int[] getOfflineIdsByDate(final boolean onlyOffline) {
        final int[] ids = localStorage.getPlaylistIds();
        final List<CategoryItem> items = new ArrayList<>();
        for (int id : ids) {
            CategoryItem item = localStorage.getPlaylist(id);
            // With onlyOffline false, every playlist is kept; with true, only those whose OFFLINE
            // property is non-zero.
            if (!onlyOffline || item.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) != 0) {
                items.add(item);
            }
        }
        // Newest first
        Collections.sort(items, new Comparator<CategoryItem>() {
            @Override
            public int compare(CategoryItem a, CategoryItem b) {
                long timeDiff = b.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE) -
                        a.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE);
                // Only the sign of the long difference is returned, instead of casting it to int,
                // which could drop high bits. Example: creation dates 100, 300, 200 come out as
                // 300, 200, 100. Equal dates give 0, and Collections.sort is stable, so ties keep
                // getPlaylistIds order.
                if (timeDiff == 0) {
                    return 0;
                }
                return timeDiff > 0 ? 1 : -1;
            }
        });
        final int[] result = new int[items.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = items.get(i).getID();
        }
        return result;
    }

    @Override
    public void deleteCache() throws MediaDBException {
        YoutubeLogger.debug(logTag, "deleteCache()");
        // A MediaDBException from setOffline propagates and stops the remaining steps. The video
        // pass uses updateOffline, which swallows failures, so it clears every video it can find.
        for (int id : getOfflineIdsByDate(true)) {
            setOffline(id, false);
        }

        for (int id : localStorage.getAllVideoIds()) {
            updateOffline(id, false);
        }
    }

    @Override
    public CategoryItem getCategoryItem(int id) throws MediaDBException {
        // Cache ids go to getItem and all others to getPlaylist. Callers such as saveCategoryItem
        // and cleanDatabase rely on this routing.
        if (CacheStore.isLocalId(id)) {
            return cacheStorage.getItem(id);
        }
        return localStorage.getPlaylist(id);
    }

    @Override
    public List<Integer> saveTrackItems(List<TrackCategoryItem> items, boolean checkForDublicates) {
        List<Integer> result = new ArrayList<>();
        for (TrackCategoryItem currentTrack : items) {
            // With the check on, each track is saved twice: first to the cache, where the returned
            // id is discarded, then to local storage reusing any match. With it off, the track is
            // saved once, to the cache.
            if (checkForDublicates) {
                // Keep a cached copy as well
                saveTrackItem(currentTrack, false);
            }
            final int trackId = saveTrackItem(currentTrack, checkForDublicates);
            // Example: tracks A, B, A2, where A2 shares A's title and alternative id, yield [idA,
            // idB]. Ids of -1 are dropped and order is first-seen. The contains scan makes the
            // loop quadratic in the track count.
            if (trackId != -1 && !result.contains(trackId)) {
                result.add(trackId);
            }
        }
        return result;
    }

    @Override
    public int[] findIdsByKey(String key) {
        return this.localStorage.getPlaylistIdsByKey(key);
    }

    @Override
    public void setOffline(int id, boolean offline) throws MediaDBException {
        // Always reads from local storage and is not routed by isLocalId, unlike updateOffline.
        localStorage.getPlaylist(id).setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE, offline ? 1 : 0);
    }
}
