/*
 * Callbacks for UI refreshes: one general, one per category type and one per item;
 * MediaCacheManager uses only the per-item one.
 */
package com.telvitor.plugin.pandora.job;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;

public interface UiCallbacks {
	void onYourMusicUpdated();
	void onCategoryUpdated(IMediaDB.CATEGORY_TYPE categoryType);
	void onItemUpdated(CategoryItem categoryItem);
}
