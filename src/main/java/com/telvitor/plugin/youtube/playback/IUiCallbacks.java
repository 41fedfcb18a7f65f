/*
 * Declares callbacks fired when a category type or a category item is selected.
 */
package com.telvitor.plugin.youtube.playback;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;

public interface IUiCallbacks {

    void onCategorySelected(IMediaDB.CATEGORY_TYPE type);

    void onItemSelected(CategoryItem item);

}
