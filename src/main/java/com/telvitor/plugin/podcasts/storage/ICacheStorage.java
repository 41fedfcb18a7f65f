/*
 * Contract for caching podcast, episode and simple category items and reading them back by numeric
 * id or string key; CacheStorage implements it on top of CacheStore.
 */
package com.telvitor.plugin.podcasts.storage;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;

public interface ICacheStorage {
   int cacheCategoryItem(CategoryItem externalItem);

   CategoryItem getPodcastItem(int id) throws MediaDBException;

   int cacheTrackItem(TrackCategoryItem item);

   TrackCategoryItem getEpisodeItem(int id) throws MediaDBException;

   int storeCategoryItem(CategoryItem category);

   CategoryItem getSimpleItem(String id);

   TrackCategoryItem getEpisodeItem(String uid) throws MediaDBException;
}
