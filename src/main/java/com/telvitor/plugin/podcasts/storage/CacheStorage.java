/*
 * Adapts CacheStore to ICacheStorage over one ICache. Caching and storing delegate directly, while
 * lookups by id or uid turn a missing entry into a MediaDBException of the invalid-id type.
 * @SneakyThrows lets the int-id getters throw that checked exception without declaring it.
 */
package com.telvitor.plugin.podcasts.storage;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.MediaDB.ICache;

import lombok.SneakyThrows;

final class CacheStorage implements ICacheStorage {
   private final CacheStore cacheStore;

   CacheStorage(ICache cache) {
      this.cacheStore = new CacheStore(cache);
   }

   @Override
   public int cacheCategoryItem(final CategoryItem item) {
      return cacheStore.cacheItem(item);
   }

   @Override
   @SneakyThrows
   public CategoryItem getPodcastItem(final int id) {
      // Null covers both an unknown id and any failure inside CacheStore, which swallows its
      // exceptions.
      final PodcastItem item = cacheStore.getCachedItem(id, PodcastItem.class);
      if (item == null) {
         throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
      }
      return item;
   }

   @Override
   public int cacheTrackItem(final TrackCategoryItem item) {
      return cacheStore.cacheItem(item);
   }

   @Override
   @SneakyThrows
   public TrackCategoryItem getEpisodeItem(final int id) {
      final EpisodeItem item = cacheStore.getCachedItem(id, EpisodeItem.class);
      if (item == null) {
         throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
      }
      return item;
   }

   @Override
   public int storeCategoryItem(CategoryItem category) {
      // Stores the item under its alternative id without re-creating it under a cache id.
      return cacheStore.storeCategoryItem(category);
   }

   @Override
   public CategoryItem getSimpleItem(String alternativeId) {
      // Unlike the other lookups, a miss returns null rather than throwing.
      return cacheStore.getCachedItem(alternativeId, SimpleCategoryItem.class);
   }

   @Override
   public TrackCategoryItem getEpisodeItem(final String uid) throws MediaDBException {
      final EpisodeItem item = cacheStore.getCachedItem(uid, EpisodeItem.class);
      if (item == null) {
         throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
      }
      return item;
   }
}
