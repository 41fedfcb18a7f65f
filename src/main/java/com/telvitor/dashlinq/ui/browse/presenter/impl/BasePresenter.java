/*
 * Subclasses extend this by overriding updateView, which runs every time a view is bound and reads
 * the view through view().
 */
package com.telvitor.dashlinq.ui.browse.presenter.impl;

import com.telvitor.dashlinq.ui.browse.model.IBaseModel;
import com.telvitor.dashlinq.ui.browse.presenter.IBasePresenter;
import com.telvitor.dashlinq.ui.browse.view.IBaseView;

import java.lang.ref.WeakReference;

/**
 * Holds the model and a weak reference to the bound view; binding a view shows the current state.
 */
public abstract class BasePresenter<M extends IBaseModel, V extends IBaseView> implements IBasePresenter<M, V> {

    protected M mModel;
    /**
     * The reference is weak, so a presenter that outlives its view does not keep the view from
     * being collected.
     */
    private WeakReference<V> mView;

    @Override
    public void setModel(M model) {
        mModel = model;
    }

    @Override
    public M getModel() {
        return mModel;
    }

    @Override
    public void bindView(V view) {
        mView = new WeakReference<>(view);
        updateView();
    }

    @Override
    public void unbindView() {
        mView = null;
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Callers must null-check the result: it is null before bindView, after unbindView, and once
     * the view has been collected.
     */
    protected V view() {
        return mView != null ? mView.get() : null;
    }

    protected void updateView() {
    }
}
