/*
 * Results arrive through setSearchResult as a map from category type to an int array, the same
 * shape that getCategoryItemsIDs returns per type. getSearchCategoriesType lists the types, and
 * both setSearchResult and onReset report back through a Callback.
 */
package com.telvitor.dashlinq.ui.browse.model;

import com.telvitor.dashlinq.async.Callback;
import com.telvitor.db.Category;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;

import java.util.Map;

/**
 * The search category: results are grouped by category type.
 */
public interface IUISearchCategory extends IUICategory {

    Category getSearchCategory();

    CATEGORY_TYPE[] getSearchCategoriesType();

    IUICategoryItem getCategoryItem(CATEGORY_TYPE type) throws UICategoryException;

    int getCategoryItemsCount(CATEGORY_TYPE type);

    int[] getCategoryItemsIDs(CATEGORY_TYPE type);

    void onReset(Callback callback);

    void setSearchResult(Map<CATEGORY_TYPE, int[]> result, Callback callback);
}
