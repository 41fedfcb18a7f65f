/*
 * Genre item that keeps its own type for children through getSubItem and separates nested items,
 * those with a parent, from top-level ones. Top-level items show no icon and take their
 * description from the first extended title; nested items use the base icon and, for the extended
 * description, the base description built from the child count. Without a usable extended title
 * the description falls back to the base class.
 */
package com.telvitor.dashlinq.ui.browse.model.impl;

import com.telvitor.dashlinq.ui.browse.model.IUICategory;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItemIcon;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;

class UICategoryItemGenres extends UICategoryItem {

    UICategoryItemGenres(IUICategory rootCategory, IUICategoryItem parent, CategoryItem item) {
        super(rootCategory, parent, item);
    }

    /**
     * Any parent counts, so every child made by getSubItem is treated as nested.
     */
    private boolean isSubGenresItem() {
        return mParent != null;
    }

    @Override
    public IUICategoryItemIcon getIcon() {
        if (isSubGenresItem()) {
            return super.getIcon();
        }
        return null;
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_DESCRIPTION:
                try {
                    String[] extendedTitle = mItem.getExtendedTitle();
                    if (extendedTitle.length > 0) {
                        return extendedTitle[0];
                    }
                } catch (MediaDBException e) {
                    // Nothing
                }
                // Reached when the extended title is empty or fails, leaving the base description
                // to answer.
                break;
            case CATEGORY_ITEM_PROPERTY_EXTENDED_DESCRIPTION:
                if (isSubGenresItem()) {
                    return super.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DESCRIPTION);
                }
                // For a top-level item this goes through this class's own description, so the
                // extended title wins.
                return getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DESCRIPTION);
        }
        return super.getProperty(property);
    }

    @Override
    protected UICategoryItem getSubItem(CategoryItem item) {
        return new UICategoryItemGenres(mRootCategory, UICategoryItemGenres.this, item);
    }
}
