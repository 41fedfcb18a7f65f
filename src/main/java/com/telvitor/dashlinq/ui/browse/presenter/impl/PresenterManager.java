/*
 * Creates presenters for the three model kinds and keeps presenter instances alive while their
 * screen's state is saved and restored. savePresenter stores a presenter under a new id and writes
 * that id into the outgoing Bundle; restorePresenter reads the id back, returns the stored
 * presenter and removes it from the map. Because of that removal, each saved presenter can be
 * restored only once, and a second restore returns null. The single instance is reached through
 * get().
 */
package com.telvitor.dashlinq.ui.browse.presenter.impl;

import android.os.Bundle;

import androidx.collection.LongSparseArray;

import com.telvitor.dashlinq.ui.browse.model.IUICategory;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.ui.browse.model.IUISearchCategory;
import com.telvitor.dashlinq.ui.browse.presenter.IBasePresenter;
import com.telvitor.dashlinq.ui.browse.presenter.ICategoryItemPresenter;
import com.telvitor.dashlinq.ui.browse.presenter.ICategoryPresenter;
import com.telvitor.dashlinq.ui.browse.presenter.ISearchCategoryPresenter;

import java.util.concurrent.atomic.AtomicLong;

public final class PresenterManager {

private static final String SIS_KEY_PRESENTER_ID = "presenter_id";

    public static ICategoryPresenter newPresenter(IUICategory model) {
        return new CategoryPresenter(model);
    }

    public static ICategoryItemPresenter newPresenter(IUICategoryItem model) {
        return new CategoryItemPresenter(model);
    }

    public static ISearchCategoryPresenter newPresenter(IUISearchCategory model) {
        return new SearchPresenter(model);
    }

/**
 * Ids start at 1, because incrementAndGet runs before the first use. A Bundle without the key
 * reads back as 0, which no save ever assigns, so that restore returns null.
 */
private final AtomicLong mCurrentId = new AtomicLong();
    private final LongSparseArray<IBasePresenter<?, ?>> mPresenters = new LongSparseArray<>();

 public static PresenterManager get() {
        return InstanceHolder.INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public <P extends BasePresenter<?, ?>> P restorePresenter(Bundle savedInstanceState) {
        Long presenterId = savedInstanceState.getLong(SIS_KEY_PRESENTER_ID);
        // The cast to P is unchecked; the caller must request the same presenter type it saved.
        BasePresenter<?, ?> presenter = (BasePresenter<?, ?>) mPresenters.get(presenterId);
        mPresenters.remove(presenterId);
        return (P) presenter;
    }

public void savePresenter(IBasePresenter<?, ?> presenter, Bundle outState) {
        long presenterId = mCurrentId.incrementAndGet();
        mPresenters.put(presenterId, presenter);
        outState.putLong(SIS_KEY_PRESENTER_ID, presenterId);
    }

    private PresenterManager() {
        // Prevents instantiation
    }

    /**
     * INSTANCE is created the first time get() loads this holder class.
     */
    private static class InstanceHolder {

        private static final PresenterManager INSTANCE = new PresenterManager();

    }

}
