/*
 * Presenter for a top-level category; the list contract is fixed to category models and views.
 */
package com.telvitor.dashlinq.ui.browse.presenter;

import com.telvitor.dashlinq.ui.browse.model.IUICategory;
import com.telvitor.dashlinq.ui.browse.view.ICategoryView;

public interface ICategoryPresenter extends IBaseCategoryDataPresenter<IUICategory, ICategoryView> {

}
