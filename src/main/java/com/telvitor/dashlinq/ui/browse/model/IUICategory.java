/*
 * Adds an icon resource and database-backed item access, whose getters may throw MediaDBException,
 * unlike the paged getItem.
 */
package com.telvitor.dashlinq.ui.browse.model;

import com.telvitor.db.MediaDBException;

/**
 * A top-level browse category (songs, albums, playlists ...).
 */
public interface IUICategory extends IBaseCategoryDataModel {

    int getIconRes();

    IUICategoryItem getCategoryItem(int index) throws MediaDBException;

    int getCategoryItemsCount() throws MediaDBException;
}
