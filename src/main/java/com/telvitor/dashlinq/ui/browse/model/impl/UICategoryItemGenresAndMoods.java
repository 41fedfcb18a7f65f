/*
 * Shows a genre or mood item as a grid entry and shifts its text: the base description moves into
 * the extended-description slot, and the short description becomes a single space.
 */
package com.telvitor.dashlinq.ui.browse.model.impl;

import com.telvitor.dashlinq.ui.browse.model.IUICategory;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;

class UICategoryItemGenresAndMoods extends UICategoryItem {

    UICategoryItemGenresAndMoods(IUICategory rootCategory, IUICategoryItem parent, CategoryItem item) {
        super(rootCategory, parent, item);
    }

    @Override
    public Category.DISPLAY_TYPE getDisplayType() {
        return Category.DISPLAY_TYPE.DISPLAY_TYPE_GRID;
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        String result = null;

        switch (property) {
            case CATEGORY_ITEM_PROPERTY_EXTENDED_DESCRIPTION:
                // The extended description reads the parent class's plain description, so the text
                // normally shown as the subtitle appears here instead.
                result = super.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DESCRIPTION);
                break;

            case CATEGORY_ITEM_PROPERTY_DESCRIPTION:
                // Returns a non-null, non-empty blank string rather than delegating, so the base
                // description never shows in this slot.
                result = " ";
                break;

            default:
                result = super.getProperty(property);
        }
        return result;
    }
}
