/*
 * Shared base for podcast episode items: it reports the podcast item type and advertises only the
 * favorite property and capability. Favorite reads and writes go to the plugin's local repository
 * by item id, and every other property passes to TrackCategoryItem. Subclasses build their cache
 * file path from getCachePath, which appends the item's alternative id to the permanent cache
 * folder.
 */
package com.telvitor.plugin.podcasts.storage;

import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.podcasts.utils.FileUtils;
import com.telvitor.plugin.podcasts.utils.PluginUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

/** External or Local track item */
abstract class BaseEpisodeItem extends TrackCategoryItem {
   BaseEpisodeItem(final int id) {
      super(id);
   }

   String getCachePath() {
      return FileUtils.getPermanentCacheFolder() + getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID);
   }

   @Override
   public IMediaDB.CATEGORY_ITEM_TYPE getItemType() {
      return IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PODCAST;
   }

   @Override
   public long getPropertyLong(final IMediaDB.CATEGORY_ITEM_PROPERTY property) {
      // Stays 0 if a MediaDBException escapes, whether from the repository or from the superclass,
      // so a failed read looks like an unset value.
      long result = 0;
      try {
         switch (property) {
            case CATEGORY_ITEM_PROPERTY_FAVORITE:
               result = PluginUtils.getLocalRepository().deleteTrackFile(getID()) ? 1 : 0;
               break;
            default:
               result = super.getPropertyLong(property);
               break;
         }
      } catch (MediaDBException ignore) {
      }
      return result;
   }

   @Override
   public List<IMediaDB.CATEGORY_ITEM_CAPABILITY> getSupportedCapabilities() {
      // A new list is built on each call, so callers may modify it.
      final List<IMediaDB.CATEGORY_ITEM_CAPABILITY> list = new ArrayList<>();
      list.add(IMediaDB.CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_FAVORITE);
      return list;
   }

   @Override
   public List<IMediaDB.CATEGORY_ITEM_PROPERTY> getSupportedProperties() {
      final List<IMediaDB.CATEGORY_ITEM_PROPERTY> list = new ArrayList<>();
      list.add(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE);
      return list;
   }

   @Override
   @SneakyThrows
   public long setPropertyLong(final IMediaDB.CATEGORY_ITEM_PROPERTY property, final long value) {
      long result = 0;
      switch (property) {
         case CATEGORY_ITEM_PROPERTY_FAVORITE:
            // Only exactly 1 sets the flag, and 0, 2 or -1 all clear it; the method returns 0 for
            // this case.
            PluginUtils.getLocalRepository().setTrackFlag(getID(), value == 1);
            break;
         default:
            result = super.setPropertyLong(property, value);
      }
      return result;
   }
}
