/*
 * Wraps a "your music" database item for the browse UI and customizes how it is shown and
 * expanded. Album-type items display as a grid and others as a list. Descriptions come from the
 * item's extended title when it has one. Artist and playlist children get their own wrapper types,
 * and other children are left to the base class.
 */
package com.telvitor.dashlinq.ui.browse.model.impl;

import com.telvitor.dashlinq.ui.browse.model.IUICategory;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItemIcon;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;

class UICategoryItemYourMusic extends UICategoryItem {

    UICategoryItemYourMusic(IUICategory parent, IUICategoryItem root, CategoryItem item) {
        super(parent, root, item);
    }

    @Override
    public Category.DISPLAY_TYPE getDisplayType() {
        // Only the albums type switches to grid; every other item type, including unknown ones,
        // falls back to list.
        return mItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS
                ? Category.DISPLAY_TYPE.DISPLAY_TYPE_GRID
                : Category.DISPLAY_TYPE.DISPLAY_TYPE_LIST;
    }

    @Override
    public IUICategoryItemIcon getIcon() {
        // The placeholder icon is picked by the item's own type, so two items of different types
        // get different placeholders.
        return new UICategoryItemIcon(mItem, Category.getPlaceholderIconRes(mItem.getType()));
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        // Both description properties share one branch: when the extended title exists and is
        // non-empty, its first element is returned. An empty array or a MediaDBException drops out
        // of the switch to the base class, as does every other property.
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_EXTENDED_DESCRIPTION:
            case CATEGORY_ITEM_PROPERTY_DESCRIPTION:
                try {
                    final String[] extendedTitle = mItem.getExtendedTitle();
                    if (extendedTitle.length > 0)
                        return extendedTitle[0];
                } catch (MediaDBException ignored) {
                }
        }
        return super.getProperty(property);
    }

    @Override
    protected UICategoryItem getSubItem(CategoryItem category) {
        // Children are created with the root category as their parent and this item as their root.
        // For example, a playlists child becomes a playlist wrapper whose root is this item.
        if (category.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS)
            return new UICategoryItemArtist(mRootCategory, this, category);
        else if (category.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS)
            return new UICategoryItemPlaylist(mRootCategory, this, category);

        return super.getSubItem(category);
    }

}
