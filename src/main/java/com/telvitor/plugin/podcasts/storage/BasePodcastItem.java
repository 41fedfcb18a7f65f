/*
 * Shared base for podcast items typed as podcasts in the media database. It offers the follow
 * capability and answers the follow property from the local repository. Two podcast items count as
 * the same when their alternative ids match ignoring case, and a podcast can raise its own
 * creation date to that of a newer episode.
 */
package com.telvitor.plugin.podcasts.storage;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.podcasts.utils.PluginUtils;

import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

/** External or local podcast item */
abstract class BasePodcastItem extends CategoryItem {
   BasePodcastItem(final int id) {
      super(IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PODCAST, id);
   }

   /**
    * Only the episode at ids[0] is compared, and the date only moves forward: an episode at 200
    * against a podcast at 150 sets 200, while 120 leaves 150. An empty array or any
    * MediaDBException leaves the date unchanged.
    */
   void updateCreationDate(int[] ids) {
      try {
         if (ids.length > 0) {
            TrackCategoryItem episode = getTrack(ids[0]);

            long date = episode.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE);
            long podcastDate = getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE);
            if (date > podcastDate) {
               setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE, date);
            }
         }
      } catch (MediaDBException ignore) {
      }
   }

   @Override
   public IMediaDB.CATEGORY_ITEM_TYPE getItemType() {
      return IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PODCAST;
   }

   @Override
   public long getPropertyLong(final IMediaDB.CATEGORY_ITEM_PROPERTY property) {
      switch (property) {
         case CATEGORY_ITEM_PROPERTY_FOLLOW:
            try {
               return PluginUtils.getLocalRepository().markTrackOffline(getID()) ? 1 : 0;
            } catch (MediaDBException ignore) {
            }
         // A MediaDBException from the repository falls through to this default, so the superclass
         // value is returned instead.
         default:
            return super.getPropertyLong(property);
      }
   }

   @Override
   public List<IMediaDB.CATEGORY_ITEM_CAPABILITY> getSupportedCapabilities() {
      return Collections.singletonList(IMediaDB.CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_FOLLOW);
   }

   @Override
   public boolean itemEquals(final CategoryItem item) {
      if (item instanceof BasePodcastItem) {
         return getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID)
               .equalsIgnoreCase(item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID));
      }
      // Items that are not podcast items never match, even with an equal alternative id.
      return false;
   }

   @Override
   @SneakyThrows
   public long setPropertyLong(final IMediaDB.CATEGORY_ITEM_PROPERTY property, final long value) {
      return super.setPropertyLong(property, value);
   }
}
