/*
 * Presents an existing library track as a podcast episode by wrapping it and sharing its id. Most
 * string and long properties, the title, the cover and most writes are forwarded to the wrapped
 * track. Favorite handling comes from BaseEpisodeItem, and the cache path is built from the
 * track's file name. Favorite or last-listened writes also refresh the plugin's Favorites or
 * Recents category.
 */
package com.telvitor.plugin.podcasts.storage;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IMediaStream;
import com.telvitor.media.MediaStream;
import com.telvitor.plugin.podcasts.utils.PluginUtils;

import lombok.SneakyThrows;

class LibraryEpisodeItem extends BaseEpisodeItem {
   private final TrackCategoryItem mItem;

   LibraryEpisodeItem(TrackCategoryItem item) {
      super(item.getID());
      this.mItem = item;
   }

   @Override
   public
   Category[] getCategories() throws MediaDBException {
      try {
         // The episode is always listed under the media database's Songs category; any failure to
         // get that category becomes a not-supported MediaDBException.
         return new Category[]{
               PluginUtils.getPlugin().getMediaDB().getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS)
         };
      } catch (Exception e) {
         throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
      }
   }

   @Override
   @SneakyThrows
   public CoverCategoryItem getCover() {
      return mItem.getCover();
   }

   @Override
   public IMediaStream.StreamMimeType getMimeType() {
      // The MIME type is held as an int in the wrapped track's long MIME_TYPE property, not as a
      // string.
      return IMediaStream.StreamMimeType.fromInt((int) getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_MIME_TYPE));
   }

   @Override
   public String getProperty(final IMediaDB.CATEGORY_ITEM_PROPERTY property) {
      switch (property) {
         case CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID:
            // The wrapped track's file name becomes the alternative id, so getCachePath yields the
            // permanent cache folder plus that file name.
            return mItem.getFileName();
         case CATEGORY_ITEM_PROPERTY_FULL_PATH:
            return getCachePath();
         case CATEGORY_ITEM_PROPERTY_EXTENSION:
            IMediaStream.StreamMimeType mime = getMimeType();
            if (mime == null) {
               return "";
            }
            String result = MediaStream.getDecoderType(mime);
            return result == null ? "" : result;
         default:
            return mItem.getProperty(property);
      }
   }

   @Override
   public long getPropertyLong(final IMediaDB.CATEGORY_ITEM_PROPERTY property) {
      switch (property) {
         case CATEGORY_ITEM_PROPERTY_FAVORITE:
            return super.getPropertyLong(property);
         case CATEGORY_ITEM_PROPERTY_CACHE_PROGRESS:
            // Cache progress is all or nothing: 100 when isOffline reports true, otherwise 0.
            return isOffline() ? 100 : 0;
         default:
            return mItem.getPropertyLong(property);
      }
   }

   @Override
   public String getTitle() {
      return mItem.getTitle();
   }

   @Override
   @SneakyThrows
   public CategoryItem setProperty(final IMediaDB.CATEGORY_ITEM_PROPERTY property, final String value) {
      switch (property) {
         case CATEGORY_ITEM_PROPERTY_MIME_TYPE:
            // The string is converted to its int value and stored through setPropertyLong; a
            // string with no matching type is ignored.
            IMediaStream.StreamMimeType mime = MediaStream.getMimeTypeByString(value);
            if (mime != null) {
               setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_MIME_TYPE, mime.getValue());
            }
            break;
         default:
            mItem.setProperty(property, value);
            break;
      }
      return this;
   }

   @Override
   @SneakyThrows
   public long setPropertyLong(final IMediaDB.CATEGORY_ITEM_PROPERTY property, final long value) {
      switch (property) {
         case CATEGORY_ITEM_PROPERTY_FAVORITE:
            // The base class writes the flag to the local repository first, then the refresh runs
            // so the Favorites list reflects the new state.
            super.setPropertyLong(property, value);
            PluginUtils.getPlugin().updateCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FAVORITES);
            return 0;
         case CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED:
            mItem.setPropertyLong(property, value);
            PluginUtils.getPlugin().updateCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECENTS);
            return 0;
      }
      return mItem.setPropertyLong(property, value);
   }

   @Override
   public void setTitle(final String title) {
      try {
         mItem.setTitle(title);
      } catch (MediaDBException e) {
         // A failed rename is only printed, and the call returns normally.
         e.printStackTrace();
      }
   }
}
