/*
 * Keeps plugin category items in the host ICache, keyed by each item's alternative id, with an
 * info record (numeric id, type, parent, last-modified) kept apart from the stored object.
 * cacheItem gives an item a cache-range id by cloning it through a public (int, sameClass)
 * constructor, while storeCategoryItem saves the item unchanged. Both getCachedItem overloads
 * resolve the info first and then load the object by the info's id. Failures are swallowed and
 * reported as null or -1 rather than thrown.
 */
package com.telvitor.plugin.podcasts.storage;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.MediaDB.CacheItemInfo;
import com.telvitor.media.MediaDB.ICache;
import com.telvitor.plugin.podcasts.PodcastsLogger;

import java.lang.reflect.Constructor;

public class CacheStore {
   private static final String TAG = "CacheStore";

   private final ICache cache;

   CacheStore(ICache cache) {
      this.cache = cache;
   }

   private <T extends CategoryItem> int saveItem(T item) {
      int parentId = item.getID();
      String alternativeId = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID);
      CacheItemInfo cacheInfo = getCacheInfo(alternativeId);

      int id;
      // An item whose id is already in the cache range is overwritten in place under its
      // alternative id and keeps its id; a missing info record is only logged.
      if (isCachedId(parentId)) {
         if (cacheInfo == null) {
            PodcastsLogger.logError(TAG, "CacheItemInfo is null");
         }

         putCachedObject(alternativeId, item);

         return item.getID();
      } else {
         // Otherwise the id of an existing info record for the same alternative id is reused, or a
         // new record is created; a -1 from creation skips the clone and -1 is returned.
         if (cacheInfo != null) {
            id = cacheInfo.getID();
         } else {
            id = createCacheInfo(item, alternativeId);
         }

         if (id != -1) {
            try {
               // getConstructor finds only public constructors, so the item's class must declare a
               // public (int, ownClass) constructor such as EpisodeItem's. If the lookup or the
               // call fails, -1 is returned even though an info record may have just been created.
               Constructor constructor = item.getClass().getConstructor(int.class, item.getClass());

               item = (T) constructor.newInstance(id, item);

               putCachedObject(alternativeId, item);

               return id;
            } catch (NoSuchMethodException e) {
               PodcastsLogger.logDebug(TAG, "Can't find clone constructor");
            } catch (Exception e) {
               PodcastsLogger.logDebug(TAG, "Can't clone object");
            }
         }
      }
      return -1;
   }

   public <T extends CategoryItem> T getCachedItem(String id, Class<T> cls) {
      try {
         CacheItemInfo info = getCacheInfo(id);

         if (info != null) {
            T item = cache.getItem(info.getID(), cls);
            // The info record's last-modified value is pushed into the loaded item; EpisodeItem
            // ignores this property.
            item.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_MODIFIED, info.lastModified);
            return item;
         }
      } catch (Exception ignore) {
      }

      return null;
   }

   public final int cacheItem(final CategoryItem item) {
      return saveItem(item);
   }

   public <T extends CategoryItem> T getCachedItem(final int id, final Class<T> tClass) {
      try {
         final CacheItemInfo info = getCacheInfo(id);

         if (info != null) {
            T item = cache.getItem(info.getID(), tClass);
            item.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_MODIFIED, info.lastModified);
            return item;
         }
      } catch (Exception ignore) {
      }

      return null;
   }

   public CacheItemInfo getCacheInfo(final String alternativeId) {
      try {
         return cache.getInfo(alternativeId);
      } catch (Exception ignore) {
         return null;
      }
   }

   CacheItemInfo getCacheInfo(final int id) {
      try {
         return cache.getInfo(id);
      } catch (Exception ignore) {
         return null;
      }
   }

   /** Ids starting from 524288 belong to the cache. */
   public static boolean isCachedId(final int id) {
      // For example, 524287 gives false and 524288 gives true.
      return id >= 524288;
   }

   public final int storeCategoryItem(CategoryItem item) {
      final String alternativeId = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID);

      CacheItemInfo info = getCacheInfo(alternativeId);
      if (info != null) {
         putCachedObject(alternativeId, item);
         return info.getID();
      }

      // The object is stored even when info creation returned -1, and that -1 is returned.
      int id = createCacheInfo(item, alternativeId);

      putCachedObject(alternativeId, item);

      return id;
   }

   private int createCacheInfo(CategoryItem item, String alternativeId) {
      // When the parent cannot be loaded, type and parent id stay -1 and the info is still added.
      int parentType = -1;
      int parentCacheId = -1;
      final int itemType = item.getType().getValue();

      try {
         final CategoryItem parent = item.getParent();
         parentType = parent.getType().getValue();
         parentCacheId = parent.getID();
      } catch (MediaDBException ignore) {
      }

      try {
         return addCacheInfo(alternativeId, itemType, parentType, parentCacheId);
      } catch (MediaDBException e) {
      }

      return -1;
   }

   private int addCacheInfo(final String key, final int type, final int parentType,
                            final int parentId) throws MediaDBException {
      try {
         return cache.addInfo(key, type, parentType, parentId);
      } catch (Exception e) {
         throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
      }
   }

   private void putCachedObject(String alternativeId, Object obj) {
      try {
         cache.addItem(alternativeId, obj);
      } catch (Exception ignore) {
      }
   }
}
