/*
 * An episode built from feed data and held in memory: title, media URL, MIME string, duration and
 * publish date come from the constructor. Size, duration, album, artist, cover URL and MIME type
 * can be changed later through the property setters. Its alternative id is derived from the media
 * URL, which also fixes its cache file path, and size or duration changes are handed to the
 * plugin's local repository. The public copy constructor lets CacheStore re-create an episode
 * under a new cache id.
 */
package com.telvitor.plugin.podcasts.storage;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.media.IMediaStream;
import com.telvitor.media.MediaStream;
import com.telvitor.plugin.podcasts.utils.PluginUtils;
import com.telvitor.utils.HashingUtil;

import lombok.SneakyThrows;

class EpisodeItem extends BaseEpisodeItem {
   private final String mPath;
   private String mMimeType;
   private long mPublishDate;
   private long mDuration;
   private long mSize;
   private String mAlbum = "";
   private String mArtist = "";
   private String mCoverUrl;

   EpisodeItem(final int id,
               final String title,
               final String path,
               final String mimeType,
               final long duration,
               final long publishDate) {
      super(id);
      this.title = title;
      mPath = path;
      mMimeType = mimeType;
      mDuration = duration;
      mPublishDate = publishDate;
   }

   /**
    * Returns the SHA-1 of the URL as produced by HashingUtil, or the raw URL if hashing throws.
    * Any key of 100 or more characters is cut to its first 99, so a 150-character URL becomes 99
    * characters.
    */
   private String getKey() {
      String key = mPath;
      try {
         key = HashingUtil.sha1(key);
      } catch (Exception ignore) {
      }

      if (key.length() >= 100) {
         key = key.substring(0, 99);
      }
      return key;
   }

   @Override
   @SneakyThrows
   public CoverCategoryItem getCover() {
      // An empty or null cover URL falls back to the superclass cover.
      if (!TextUtils.isEmpty(mCoverUrl)) {
         return PodcastCover.create(mCoverUrl);
      }
      return super.getCover();
   }

   @Override
   public IMediaStream.StreamMimeType getMimeType() {
      return MediaStream.getMimeTypeByString(mMimeType);
   }

   @Override
   public String getProperty(final IMediaDB.CATEGORY_ITEM_PROPERTY property) {
      switch (property) {
         case CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID:
            return getKey();
         case CATEGORY_ITEM_PROPERTY_ALBUM:
            return mAlbum;
         case CATEGORY_ITEM_PROPERTY_ARTIST:
            return mArtist;
         case CATEGORY_ITEM_PROPERTY_COVER_URL:
            return mCoverUrl;
         case CATEGORY_ITEM_PROPERTY_URL:
            return mPath;
         case CATEGORY_ITEM_PROPERTY_FULL_PATH:
            return getCachePath();
         case CATEGORY_ITEM_PROPERTY_MIME_TYPE:
            return mMimeType;
         case CATEGORY_ITEM_PROPERTY_EXTENSION:
            // Returns an empty string when the MIME string maps to no known type or the type has
            // no decoder name.
            IMediaStream.StreamMimeType mime = getMimeType();
            if (mime == null) {
               return "";
            }
            String result = MediaStream.getDecoderType(mime);
            return result == null ? "" : result;
         default:
            return super.getProperty(property);
      }
   }

   @Override
   public long getPropertyLong(final IMediaDB.CATEGORY_ITEM_PROPERTY property) {
      switch (property) {
         case CATEGORY_ITEM_PROPERTY_SIZE:
            return mSize;
         case CATEGORY_ITEM_PROPERTY_DURATION:
            return mDuration;
         case CATEGORY_ITEM_PROPERTY_CREATION_DATE:
            // The publish date serves as the creation date, which
            // BasePodcastItem.updateCreationDate compares against the podcast's own date.
            return mPublishDate;
         default:
            return super.getPropertyLong(property);
      }
   }

   @Override
   @SneakyThrows
   public CategoryItem setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY property, String value) {
      switch (property) {
         case CATEGORY_ITEM_PROPERTY_ALBUM:
            mAlbum = value;
            return this;
         case CATEGORY_ITEM_PROPERTY_ARTIST:
            mArtist = value;
            return this;
         case CATEGORY_ITEM_PROPERTY_COVER_URL:
            mCoverUrl = value;
            return this;
         case CATEGORY_ITEM_PROPERTY_MIME_TYPE:
            mMimeType = value;
            return this;
         default:
            return super.setProperty(property, value);
      }
   }

   @Override
   @SneakyThrows
   public long setPropertyLong(final IMediaDB.CATEGORY_ITEM_PROPERTY property, final long value) {
      switch (property) {
         case CATEGORY_ITEM_PROPERTY_SIZE:
            mSize = value;
            // Every size or duration change re-submits this episode to the local repository
            // through addTrack(this, false).
            PluginUtils.getLocalRepository().addTrack(this, false);
            return 0;
         case CATEGORY_ITEM_PROPERTY_DURATION:
            mDuration = value;
            PluginUtils.getLocalRepository().addTrack(this, false);
            return 0;
         // Accepted and dropped, so the last-modified value that CacheStore sets on load is not
         // kept.
         case CATEGORY_ITEM_PROPERTY_LAST_MODIFIED:
         case CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED:
            return 0;
      }
      return super.setPropertyLong(property, value);
   }

   /**
    * Must stay public with exactly (int, EpisodeItem) parameters because CacheStore.saveItem finds
    * it by reflection; every field except the id is copied from the source item.
    */
   @Keep
   public EpisodeItem(final int id, final EpisodeItem item) {
      super(id);

      this.title = item.title;
      this.mPath = item.mPath;
      this.mPublishDate = item.mPublishDate;
      this.mDuration = item.mDuration;
      this.mSize = item.mSize;
      this.mMimeType = item.mMimeType;
      this.mAlbum = item.mAlbum;
      this.mArtist = item.mArtist;
      this.mCoverUrl = item.mCoverUrl;
   }
}
