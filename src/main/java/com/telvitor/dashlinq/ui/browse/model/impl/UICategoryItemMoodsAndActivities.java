/*
 * Describes mood and activity items, preferring the first line of the database item's extended
 * title as the description. The extended description depends on depth: items with a parent use the
 * base description, while top-level items reuse their own overridden description. Children built
 * through getSubItem are the same class, so these rules apply at every level of the tree.
 */
package com.telvitor.dashlinq.ui.browse.model.impl;

import com.telvitor.dashlinq.ui.browse.model.IUICategory;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;

class UICategoryItemMoodsAndActivities extends UICategoryItem {

    UICategoryItemMoodsAndActivities(IUICategory rootCategory, IUICategoryItem parent, CategoryItem item) {
        super(rootCategory, parent, item);
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        String result = null;

        switch (property) {
            case CATEGORY_ITEM_PROPERTY_DESCRIPTION:
                try {
                    String[] extendedDescription = mItem.getExtendedTitle();
                    // Only the first extended-title line is used; an empty array or a database
                    // error falls through to the base description below.
                    if (extendedDescription.length > 0)
                        return extendedDescription[0];
                } catch (MediaDBException ignore) {
                }

                // without an extended title the base description is used
                result = super.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DESCRIPTION);

                break;
            case CATEGORY_ITEM_PROPERTY_EXTENDED_DESCRIPTION:
                // The second branch calls this class's own getProperty, not super, so a top-level
                // item's extended description equals its extended-title-based description.
                result = isSubGenresItem() ? super.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DESCRIPTION) : getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DESCRIPTION);

                break;
            default:
                result = super.getProperty(property);
        }

        return result;
    }

    private boolean isSubGenresItem() {
        // Having a parent is what marks a sub-genre item; a root-level item is built with a null
        // parent.
        return mParent != null;
    }

    @Override
    protected UICategoryItem getSubItem(CategoryItem item) {
        // Passing this as the parent is what makes isSubGenresItem true for every child.
        return new UICategoryItemMoodsAndActivities(mRootCategory, this, item);
    }
}
