/*
 * Items form a tree: getParent climbs one level and getRootCategory reaches the top category.
 * Sub-items are counted and fetched per CATEGORY_TYPE, so one item can hold a separate list for
 * each type.
 */
package com.telvitor.dashlinq.ui.browse.model;

import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;

/**
 * One browse item inside a root category; it may hold sub-items of several category types.
 */
public interface IUICategoryItem extends IBaseCategoryDataModel {

    int getID();

    IMediaDB.CATEGORY_ITEM_TYPE getItemType();

    IUICategory getRootCategory();

    IUICategoryItem getParent();

    IUICategoryItemIcon getIcon();

    long getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY property);

    IUICategoryItem getCategoryItem(IMediaDB.CATEGORY_TYPE type, int index) throws MediaDBException;

    int getCategoryItemsCount(IMediaDB.CATEGORY_TYPE type) throws MediaDBException;

    void updateRootCategory();
}
