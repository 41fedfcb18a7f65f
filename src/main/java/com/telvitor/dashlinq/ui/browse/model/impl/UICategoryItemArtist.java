/*
 * Shows an item's children in a grid instead of a list; everything else comes from UICategoryItem,
 * whose getSubItem builds plain UICategoryItem children.
 */
package com.telvitor.dashlinq.ui.browse.model.impl;

import com.telvitor.dashlinq.ui.browse.model.IUICategory;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;

class UICategoryItemArtist extends UICategoryItem {

    UICategoryItemArtist(IUICategory rootCategory, IUICategoryItem parent, CategoryItem item) {
        super(rootCategory, parent, item);
    }

    @Override
    public Category.DISPLAY_TYPE getDisplayType() {
        return Category.DISPLAY_TYPE.DISPLAY_TYPE_GRID;
    }

}
