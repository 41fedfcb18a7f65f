/*
 * Represents a podcast folder that lists either more podcast folders or remote playlists, building
 * the matching UI item for each child. It has no icon, and both description properties report how
 * many podcasts the folder holds.
 */
package com.telvitor.dashlinq.ui.browse.model.impl;

import com.telvitor.dashlinq.ui.browse.model.IUICategory;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItemIcon;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;

class UICategoryItemPodcasts extends UICategoryItem {

    UICategoryItemPodcasts(IUICategory rootCategory, IUICategoryItem parent, CategoryItem item) {
        super(rootCategory, parent, item);
    }

    @Override
    protected UICategoryItem getSubItem(CategoryItem item) {
        // Remote-playlist children get the playlist wrapper, so their podcast-specific
        // descriptions come from that class.
        if (item.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS)
            return new UICategoryItemPlaylist(mRootCategory, this, item);

        return new UICategoryItemPodcasts(mRootCategory, this, item);
    }

    @Override
    public IUICategoryItemIcon getIcon() {
        // Never supplies an icon, so callers must handle a null here.
        return null;
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        String result = null;

        switch (property) {
            case CATEGORY_ITEM_PROPERTY_DESCRIPTION:
            case CATEGORY_ITEM_PROPERTY_EXTENDED_DESCRIPTION:

                try {
                    // Description and extended description share this count-based text.
                    int podcastsCount = mItem.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PODCASTS);

                    // With zero podcasts or a database error the result stays null; the base class
                    // is not consulted for these two properties.
                    if (podcastsCount > 0) {
                        result = Category.getDescription(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PODCASTS,
                                IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PODCAST, podcastsCount);
                    }
                } catch (MediaDBException ignore) {
                }
                break;

            default:
                result = super.getProperty(property);
        }

        return result;
    }
}
