/*
 * Presenter for a search category. It runs a query with autocomplete and force options, exposes
 * the current query and can reset. It also binds both result header rows and autocomplete rows.
 */
package com.telvitor.dashlinq.ui.browse.presenter;

import com.telvitor.dashlinq.ui.browse.model.IUISearchCategory;
import com.telvitor.dashlinq.ui.browse.view.IRowView;
import com.telvitor.dashlinq.ui.browse.view.ISearchCategoryView;

public interface ISearchCategoryPresenter extends IBaseCategoryDataPresenter<IUISearchCategory, ISearchCategoryView> {
    void search(String query, boolean needAutocomplete, boolean force);

    String searchQuery();

    void onReset();

    int getItemViewHolderCount();

    void onBindItemViewHolder(ISearchCategoryView.IHeaderViewHolder holder, int position);

    void onBindAutocompleteViewHolder(IRowView holder, int position);
}
