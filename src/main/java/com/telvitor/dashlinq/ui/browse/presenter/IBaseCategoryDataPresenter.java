/*
 * Presenter contract for a screen that lists category items as rows. To the base presenter's model
 * and view lifecycle it adds row count and binding, click and long-click handling by adapter
 * position, paged loading with progress and completion queries, scroll notification, model refresh
 * and menu actions on an item.
 */
package com.telvitor.dashlinq.ui.browse.presenter;

import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.dashlinq.ui.browse.model.IBaseCategoryDataModel;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.ui.browse.view.IBaseCategoryDataView;
import com.telvitor.dashlinq.ui.browse.view.IRowView;
import com.telvitor.dashlinq.ui.model.MENU_ITEM;

public interface IBaseCategoryDataPresenter<Model extends IBaseCategoryDataModel, View extends IBaseCategoryDataView> extends IBasePresenter<Model, View> {

    int getCategoryItemRowsCount();

    void onBindCategoryItemRowViewAtPosition(int position, IRowView holder);

    boolean onItemLongClicked(RecyclerView recyclerView, int adapterPosition, android.view.View view);

    boolean onItemClicked(RecyclerView recyclerView, int adapterPosition, android.view.View view);

    boolean loadMoreItems();

    boolean loadingInProgress();

    boolean hasLoadedAllItems();

    void updateModel();

    void onScroll(int page, int totalItemsCount);

    void onAction(MENU_ITEM item, IUICategoryItem itemAction);
}
