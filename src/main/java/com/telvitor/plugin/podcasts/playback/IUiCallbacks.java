/*
 * Callbacks that a UI passes on for a refresh request and for a category choice.
 */
package com.telvitor.plugin.podcasts.playback;

import com.telvitor.db.CategoryItem;

public interface IUiCallbacks {
    void onRefresh();

    void onCategorySelected(CategoryItem item);
}
