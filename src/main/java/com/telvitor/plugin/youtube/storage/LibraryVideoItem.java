/*
 * Wraps a stored track, a TrackCategoryItem, as a video item, passing most reads and writes to it
 * and rerouting a few properties. The mime type is stored as a numeric MIME_TYPE property,
 * converted from a string on write and from the number on read, and the file extension is derived
 * from it. Favourite state goes through the base class, and changes to favourite or last-listened
 * time re-select the favourites or recents category on the plugin.
 */
package com.telvitor.plugin.youtube.storage;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IMediaStream;
import com.telvitor.media.MediaStream;
import com.telvitor.plugin.youtube.utils.PluginUtils;

class LibraryVideoItem extends BaseVideoItem {
    private final TrackCategoryItem mItem;

    LibraryVideoItem(TrackCategoryItem item) {
        super(item.getID());
        this.mItem = item;
    }

    @Override
    public Category[] getCategories() throws MediaDBException {
        try {
            // Any failure to get the songs category is swallowed and reported as NOT_SUPPORTED
            // below.
            return new Category[]{PluginUtils.getPlugin().getMediaDB().getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS)};
        } catch (Exception ignored) {
        }
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public com.telvitor.db.CoverCategoryItem getCover() throws MediaDBException {
        return mItem.getCover();
    }

    @Override
    public IMediaStream.StreamMimeType getMimeType() {
        // The stored long is narrowed to int before being mapped back to a mime type.
        return IMediaStream.StreamMimeType.fromInt((int) getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_MIME_TYPE));
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY name) {
        switch (name) {
            case CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID:
                // The alternative id is the wrapped track's file name.
                return mItem.getFileName();

            case CATEGORY_ITEM_PROPERTY_FULL_PATH:
                return getFilePath();

            case CATEGORY_ITEM_PROPERTY_EXTENSION: {
                IMediaStream.StreamMimeType mimeType = getMimeType();
                if (mimeType == null) {
                    return "";
                }

                // The extension is the decoder type for the mime type, and "" when either one is
                // missing.
                String extension = MediaStream.getDecoderType(mimeType);

                if (extension == null) {
                    return "";
                }

                return extension;
            }

            default:
                return mItem.getProperty(name);
        }

    }

    @Override
    public long getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY name) {
        switch (name) {
            case CATEGORY_ITEM_PROPERTY_CACHE_PROGRESS:
                // Progress is a percentage with no values in between: 100 when offline, otherwise
                // 0.
                return isOffline() ? 100 : 0;

            case CATEGORY_ITEM_PROPERTY_FAVORITE:
                return super.getPropertyLong(name);

            default:
                return mItem.getPropertyLong(name);
        }

    }

    @Override
    public String getTitle() {
        return mItem.getTitle();
    }

    @Override
    public CategoryItem setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY name, String value) throws MediaDBException {
        // A string mime type is converted to its numeric value and stored as a long; a string that
        // maps to no type is ignored. The method returns this wrapper, not the wrapped item.
        if (name == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_MIME_TYPE) {
            IMediaStream.StreamMimeType type = MediaStream.getMimeTypeByString(value);
            if (type != null) {
                setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_MIME_TYPE, type.getValue());
            }
        } else {
            mItem.setProperty(name, value);
        }
        return this;
    }

    @Override
    public long setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY name, long value) throws MediaDBException {
        switch (name) {
            case CATEGORY_ITEM_PROPERTY_FAVORITE:
                // The base class stores the favourite flag, and re-selecting favourites tells the
                // plugin that list changed; 0 is returned for any value.
                super.setPropertyLong(name, value);
                PluginUtils.getPlugin().onCategorySelected(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FAVORITES);
                return 0;

            case CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED:
                // The listened time is stored on the wrapped track, and then the recents category
                // is re-selected.
                mItem.setPropertyLong(name, value);
                PluginUtils.getPlugin().onCategorySelected(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECENTS);
                return 0;

            default:
                return mItem.setPropertyLong(name, value);
        }
    }

    @Override
    public void setTitle(String title) throws MediaDBException {
        try {
            mItem.setTitle(title);
        } catch (Exception e) {
            // MediaDBException may reach here without being declared
            if (!(e instanceof MediaDBException)) {
                throw e;
            }
            // A MediaDBException from renaming is printed and swallowed, so the caller sees no
            // failure.
            e.printStackTrace();
        }
    }

}
