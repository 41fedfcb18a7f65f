/*
 * Folder item described by its URL property, with an empty URL given as null, while other
 * properties come from the base class. getSubItem keeps children as folders, so nested folders
 * describe themselves the same way.
 */
package com.telvitor.dashlinq.ui.browse.model.impl;

import android.text.TextUtils;

import com.telvitor.dashlinq.ui.browse.model.IUICategory;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;

class UICategoryItemFolder extends UICategoryItem {

    UICategoryItemFolder(IUICategory rootCategory, IUICategoryItem parent, CategoryItem item) {
        super(rootCategory, parent, item);
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_DESCRIPTION:
                String url = mItem.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);
                // Unlike the base class there is no count text or single-space fallback: a missing
                // URL yields null.
                return TextUtils.isEmpty(url) ? null : url;
        }
        return super.getProperty(property);
    }

    @Override
    protected UICategoryItem getSubItem(CategoryItem item) {
        return new UICategoryItemFolder(mRootCategory, UICategoryItemFolder.this, item);
    }
}
