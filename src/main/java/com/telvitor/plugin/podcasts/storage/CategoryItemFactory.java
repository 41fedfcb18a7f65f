/*
 * Static entry points that build the package-private episode, podcast and simple category items.
 * Code outside the storage package gets them only as TrackCategoryItem or CategoryItem.
 */
package com.telvitor.plugin.podcasts.storage;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.TrackCategoryItem;

public final class CategoryItemFactory {
   public static TrackCategoryItem createEpisodeItem(final int id,
                                                     final String title,
                                                     final String path,
                                                     final String mime,
                                                     final long duration,
                                                     final long publish_date) {
      // The id given here is kept as is; CacheStore.cacheItem later replaces it with a cache-range
      // id when isCachedId is false for it.
      return new EpisodeItem(id, title, path, mime, duration, publish_date);
   }

   public static CategoryItem createPodcastItem(final int id,
                                                final String title,
                                                final String url,
                                                final long lastUpdate,
                                                final String cover_url,
                                                final String cache_url) {
      return new PodcastItem(id, title, url, lastUpdate, cover_url, cache_url);
   }

   public static CategoryItem createSimpleCategoryItem(String name, IMediaDB.CATEGORY_TYPE type) {
      return new SimpleCategoryItem(name, type);
   }
}
