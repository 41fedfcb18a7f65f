/*
 * Routes podcast and episode operations between two stores: ids that CacheStore.isCachedId accepts
 * are read from cacheStorage, and all other ids go to localStorage. A cached item is matched to
 * its local copy by its title together with its alternative-id property, and a MediaDBException
 * from that lookup counts as "not stored locally". addCategoryItem and addTrack use that to decide
 * whether to insert, and addTracksToCategory feeds addTrack when a whole podcast is copied.
 * removeCategory and removeUnusedTracks then prune local episodes that nothing still references.
 * Several methods swallow MediaDBException and report failure as -1, false or no change.
 */
package com.telvitor.plugin.podcasts.repository;

import android.text.TextUtils;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.podcasts.PodcastsLogger;
import com.telvitor.plugin.podcasts.storage.CacheStore;
import com.telvitor.plugin.podcasts.storage.CategoryItemFactory;
import com.telvitor.plugin.podcasts.storage.ICacheStorage;
import com.telvitor.plugin.podcasts.storage.ILocalStorage;
import com.telvitor.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

final class LocalRepository implements ILocalRepository {

    private static final String LOG_TAG = "LocalRepository";
    private final ILocalStorage localStorage;
    private final ICacheStorage cacheStorage;

    LocalRepository(ILocalStorage localStorage, ICacheStorage cacheStorage) {
        this.localStorage = localStorage;
        this.cacheStorage = cacheStorage;
    }

    /**
     * Shared key for genre and playlist items, so setPlaylistTracks and getGenreCategory meet on
     * the same entry; genre 5 gives "genre_5".
     */
    private static String genreKey(int genre) {
        return "genre_" + genre;
    }

    /**
     * Each item is only cached (isLocal false), and items whose add returns -1 are skipped, so the
     * result can be shorter than items.
     */
    @Override
    public List<Integer> addCategoryItems(List<CategoryItem> items) {
        List<Integer> list = new ArrayList<>();
        for (CategoryItem item : items) {
            int id = addCategoryItem(item, false);
            if (id != -1) {
                list.add(id);
            }
        }
        return list;
    }

    @Override
    public CategoryItem getCategory(int id) throws MediaDBException {
        if (CacheStore.isCachedId(id)) {
            return cacheStorage.getPodcastItem(id);
        } else {
            return localStorage.getPodcast(id);
        }
    }

    /**
     * A cached id is first translated into the id of the local podcast with the same title and
     * alternative id. After the delete, removeUnusedTracks drops the episodes that are no longer
     * referenced. Any MediaDBException, including a cached podcast with no local copy, is printed
     * and the method returns without deleting anything.
     */
    @Override
    public void removeCategory(int id) {
        try {
            if (CacheStore.isCachedId(id)) {
                CategoryItem podcast = cacheStorage.getPodcastItem(id);
                id = localStorage.getPodcast(podcast.getTitle(), podcast.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID)).getID();
            }
            if (id != -1) {
                localStorage.deletePodcast(id);
                removeUnusedTracks();
            }
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the id resolves to a local episode (a cached id through its title and
     * alternative id) and false when either lookup throws.
     */
    @Override
    public boolean removeTrack(int id) {
        try {
            if (CacheStore.isCachedId(id)) {
                TrackCategoryItem item = cacheStorage.getEpisodeItem(id);
                localStorage.getEpisode(item.getTitle(), item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID));
            } else {
                localStorage.getEpisode(id);
            }
            return true;
        } catch (MediaDBException e) {
            return false;
        }
    }

    @Override
    public int[] getRemoteCategoryIds() {
        return localStorage.getPodcastIds();
    }

    /**
     * A cached id is mapped to its local episode before isEpisodeCached is asked, and a failed
     * mapping yields false; other ids are passed on unchanged.
     */
    @Override
    public boolean deleteTrackFile(int id) {
        if (CacheStore.isCachedId(id)) {
            try {
                TrackCategoryItem item = cacheStorage.getEpisodeItem(id);
                CategoryItem trackItem = localStorage.getEpisode(item.getTitle(), item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID));
                return localStorage.isEpisodeCached(trackItem.getID());
            } catch (MediaDBException e) {
                return false;
            }
        }
        return localStorage.isEpisodeCached(id);
    }

    /**
     * Resolves id as a podcast, a cached id through getPodcastItem and then the local title and
     * alternative-id lookup, and returns whether that lookup succeeded.
     */
    @Override
    public boolean markTrackOffline(int id) {
        try {
            if (CacheStore.isCachedId(id)) {
                CategoryItem podcast = cacheStorage.getPodcastItem(id);
                localStorage.getPodcast(podcast.getTitle(), podcast.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID));
                return true;
            }
            localStorage.getPodcast(id);
            return true;
        } catch (MediaDBException e) {
            return false;
        }
    }

    @Override
    public CategoryItem getGenreCategory(int genre) {
        return cacheStorage.getSimpleItem(genreKey(genre));
    }

    /**
     * Both branches read the URL from the cache; for a local id, the local episode's
     * alternative-id property is the key handed to cacheStorage.getEpisodeItem.
     */
    @Override
    public String getTrackUrl(int id) throws MediaDBException {
        if (CacheStore.isCachedId(id)) {
            return cacheStorage.getEpisodeItem(id).getURL();
        }
        CategoryItem localTrack = localStorage.getEpisode(id);
        return cacheStorage.getEpisodeItem(localTrack.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID)).getURL();
    }

    @Override
    public int[] findCategoryIds(String url) {
        return localStorage.getPodcastIdsByUrl(url);
    }

    /**
     * With isLocal false the podcast only goes to the cache and the cache id is returned. With
     * isLocal true, an existing local podcast with the same title and alternative id is reused, so
     * repeated calls do not insert it twice.
     */
    @Override
    public int addCategoryItem(CategoryItem podcast, boolean isLocal) {
        if (isLocal) {
            try {
                return localStorage.getPodcast(podcast.getTitle(), podcast.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID)).getID();
            } catch (MediaDBException e) {
                // Not stored locally yet: add the podcast together with its episodes
                try {
                    int id = localStorage.addPodcast(
                            podcast.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID),
                            podcast.getTitle(),
                            podcast.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST),
                            podcast.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE),
                            podcast.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_COVER_URL));
                    // A failure while reading or copying episodes is ignored, so the new podcast
                    // id is still returned even if it ends up with no tracks.
                    try {
                        int[] trackIds = podcast.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
                        if (trackIds.length > 0) {
                            List<TrackCategoryItem> trackItems = new ArrayList<>();
                            // The podcast's track ids are resolved through cacheStorage, so they
                            // are treated as cache ids here.
                            for (int trackId : trackIds) trackItems.add(cacheStorage.getEpisodeItem(trackId));
                            // The ids returned by addTracksToCategory become the new local
                            // podcast's track list, and failed adds are missing from it.
                            getCategory(id).setTracks(ArrayUtils.toIntArray(addTracksToCategory(id, trackItems)));
                        }
                    } catch (MediaDBException ignored) {
                    }
                    return id;
                } catch (MediaDBException e1) {
                    e1.printStackTrace();
                    // Callers such as addCategoryItems treat -1 as failure and skip it.
                    return -1;
                }
            }
        }
        return cacheStorage.cacheCategoryItem(podcast);
    }

    /**
     * Resolves id as an episode, mapping a cached id to its local copy, and writes OFFLINE as 1 or
     * 0; if no local episode is found, nothing changes.
     */
    @Override
    public void setCategoryOffline(int id, boolean flag) {
        CategoryItem item;
        try {
            if (CacheStore.isCachedId(id)) {
                TrackCategoryItem localTrack = cacheStorage.getEpisodeItem(id);
                item = localStorage.getEpisode(localTrack.getTitle(), localTrack.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID));
            } else {
                item = localStorage.getEpisode(id);
            }
            item.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE, flag ? 1 : 0);
        } catch (MediaDBException ignored) {
        }
    }

    @Override
    public int[] getTrackIds() {
        return localStorage.getTrackIds();
    }

    @Override
    public void removeUnusedTracks() throws MediaDBException {
        // Keep every episode still referenced by a list or a podcast, delete the rest
        final Set<Integer> ids = new HashSet<>();
        // Ids from both the remote and the cached lists go into the set of ids to keep.
        ids.addAll(ArrayUtils.toList(getRemoteCategoryIds()));
        ids.addAll(ArrayUtils.toList(getCategoryIds()));

        // Each id from getEpisodeIds adds its leaf tracks to the keep set; a MediaDBException here
        // propagates before any delete runs.
        int[] localPodcasts = localStorage.getEpisodeIds();
        for (int id : localPodcasts) {
            CategoryItem item = getCategory(id);
            ids.addAll(ArrayUtils.toList(item.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME)));
        }
        // Tracks of the item with id 0 are kept as well; if it cannot be loaded, the sweep goes on
        // without them.
        try {
            int ROOT_PODCAST = 0;
            ids.addAll(ArrayUtils.toList(localStorage.getPodcast(ROOT_PODCAST).getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME)));
        } catch (MediaDBException ignored) {
        }
        // Deletion starts only once the keep set is complete. For example, local tracks {3, 7, 9}
        // with keep set {3, 9} delete 7 and log a count of 1.
        int count = 0;
        for (int id : localStorage.getTrackIds()) {
            if (!ids.contains(id)) {
                localStorage.deleteEpisode(id);
                ++count;
            }
        }
        PodcastsLogger.logDebug(LOG_TAG, "Episodes removed: " + count);
    }

    @Override
    @SneakyThrows
    public void setOffline(int id, boolean flag) {
        CategoryItem item = localStorage.getPodcast(id);
        item.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE, flag ? 1 : 0);
    }

    /**
     * Resets OFFLINE first on every item that getSortedIds(true) reports as offline, then on every
     * local track through setCategoryOffline, which skips tracks it cannot resolve.
     */
    @Override
    public void clearOfflineFlags() {
        for (int id : getSortedIds(true)) setOffline(id, false);
        for (int id : localStorage.getTrackIds()) setCategoryOffline(id, false);
    }

    @Override
    public int[] getCategoryIds() {
        return localStorage.getCachedIds();
    }

    /**
     * A fresh remote-playlist item is stored under the key that getGenreCategory reads; a
     * MediaDBException from setTracks or from the store is ignored.
     */
    @Override
    public void setPlaylistTracks(int playlistID, int[] trackIds) {
        CategoryItem genre = CategoryItemFactory.createSimpleCategoryItem(genreKey(playlistID), IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS);
        try {
            genre.setTracks(trackIds);
            cacheStorage.storeCategoryItem(genre);
        } catch (MediaDBException ignored) {
        }
    }

    @Override
    @SneakyThrows
    public List<Integer> addTracksToCategory(int categoryId, List<TrackCategoryItem> itemList) {
        CategoryItem category = getCategory(categoryId);
        boolean isLocal = !CacheStore.isCachedId(categoryId);
        List<Integer> ids = new ArrayList<>();
        String album = category.getTitle();
        String artist = category.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST);
        String url = category.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_COVER_URL);
        for (TrackCategoryItem item : itemList) {
            item.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM, album);
            item.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST, artist);
            item.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_COVER_URL, url);
            if (isLocal)
                addTrack(item, false);

            int id = addTrack(item, isLocal);
            if (id != -1) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * For a cached id, the local copy found by title and alternative id is enabled or disabled. If
     * there is none, the track is added locally and the method calls itself with the new id, which
     * takes the else branch. Errors from the cache read or from setItemEnabled are printed and
     * ignored.
     */
    @Override
    public void setTrackFlag(int id, boolean flag) {
        try {
            if (CacheStore.isCachedId(id)) {
                TrackCategoryItem localTrack = cacheStorage.getEpisodeItem(id);
                try {
                    CategoryItem item = localStorage.getEpisode(localTrack.getTitle(), localTrack.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID));
                    localStorage.setItemEnabled(item.getID(), flag);
                } catch (MediaDBException e) {
                    setTrackFlag(addTrack(localTrack, true), flag);
                }
            } else {
                localStorage.setItemEnabled(id, flag);
            }
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    /**
     * Size is written every time; the MIME type is written only when non-empty, so a null or empty
     * mime keeps the stored value.
     */
    @Override
    public void setTrackFileInfo(int id, long size, String mime) throws MediaDBException {
        CategoryItem track = getTrack(id);
        track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SIZE, size);
        if (!TextUtils.isEmpty(mime)) {
            track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_MIME_TYPE, mime);
        }
    }

    @Override
    public TrackCategoryItem getTrack(int id) throws MediaDBException {
        if (CacheStore.isCachedId(id)) {
            return cacheStorage.getEpisodeItem(id);
        } else {
            return localStorage.getEpisode(id);
        }
    }

    /**
     * Same pattern as addCategoryItem: look up a local episode by title and alternative id, insert
     * it when the lookup throws, and return -1 if the insert fails. With isLocal false the item is
     * only cached.
     */
    @Override
    public int addTrack(TrackCategoryItem trackItem, boolean isLocal) {
        if (isLocal) {
            try {
                return localStorage.getEpisode(trackItem.getTitle(), trackItem.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID)).getID();
            } catch (MediaDBException e) {
                try {
                    return localStorage.addEpisode(
                            trackItem.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID),
                            trackItem.getTitle(),
                            trackItem.getArtistName(),
                            trackItem.getAlbumName(),
                            trackItem.getYear(),
                            trackItem.getDuration(),
                            (int) trackItem.getSize(),
                            trackItem.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE),
                            trackItem.getMimeType(),
                            trackItem.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_COVER_URL));
                } catch (MediaDBException ignored) {
                    return -1;
                }
            }
        }
        return cacheStorage.cacheTrackItem(trackItem);
    }

    @Override
    public int[] findTrackIds(String url) {
        return localStorage.getEpisodeIdsByUrl(url);
    }

    /**
     * Loads each id from getEpisodeIds through getPodcast; with offline true, only items whose
     * OFFLINE property is non-zero are kept.
     */
    @Override
    public int[] getSortedIds(boolean offline) {
        final int[] ids = localStorage.getEpisodeIds();
        List<CategoryItem> podcasts = new ArrayList<>();
        for (int id : ids) {
            CategoryItem podcast = localStorage.getPodcast(id);
            if (!offline || podcast.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) != 0) {
                podcasts.add(podcast);
            }
        }
        // Newest first by creation date
        Collections.sort(podcasts, new Comparator<CategoryItem>() {
            @Override
            public int compare(CategoryItem category1, CategoryItem category2) {
                // The difference is taken as a long and reduced to its sign rather than cast to
                // int. Dates 100 and 300 give diff 200 > 0, so the item dated 300 sorts first.
                long diff = category2.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE) - category1.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE);
                return diff == 0 ? 0 : (diff > 0 ? 1 : -1);
            }
        });

        // Ids come out in the sorted order, and the array is empty when no item passes the filter.
        int[] sortedIds = new int[podcasts.size()];
        for (int i = 0; i < sortedIds.length; ++i) sortedIds[i] = podcasts.get(i).getID();

        return sortedIds;
    }
}
