/*
 * Single callback that receives a view and a category to show a category list for.
 */
package com.telvitor.dashlinq.ui.listeners;

import android.view.View;

import com.telvitor.dashlinq.ui.browse.model.IUICategory;

public interface IShowCategoryList {
    void showCategoryList(View view, IUICategory category);
}
