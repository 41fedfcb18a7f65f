/*
 * Presenter for a single category item's screen, adding a long click on the item itself and
 * back-press handling.
 */
package com.telvitor.dashlinq.ui.browse.presenter;

import android.graphics.Point;

import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.ui.browse.view.ICategoryItemView;

public interface ICategoryItemPresenter extends IBaseCategoryDataPresenter<IUICategoryItem, ICategoryItemView> {

    void onLongItemClicked(Point point);

    boolean onBackPressed();
}
