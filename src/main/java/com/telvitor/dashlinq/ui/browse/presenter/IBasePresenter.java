/*
 * Generic presenter contract: it holds a model, binds and unbinds a view, and has a destroy hook.
 */
package com.telvitor.dashlinq.ui.browse.presenter;

import com.telvitor.dashlinq.ui.browse.model.IBaseModel;
import com.telvitor.dashlinq.ui.browse.view.IBaseView;

public interface IBasePresenter<Model extends IBaseModel, View extends IBaseView> {

    void setModel(Model model);

    Model getModel();

    void onDestroy();

    void bindView(View view);

    void unbindView();
}
