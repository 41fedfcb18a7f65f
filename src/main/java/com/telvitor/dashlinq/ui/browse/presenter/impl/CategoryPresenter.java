/*
 * Presents one category model to its view and keeps that model current when the media database
 * syncs or the plugin activates. Every refresh goes through updateItem, which replaces mModel with
 * the result of ModelManager.updateItem and clears NeedUpdateModel, or sets that flag when the
 * refresh throws. While a load runs (IsDataLoading), a sync only sets the flag; the load callbacks
 * onComplete, onError and onResult then call checkUpdateModel, which applies the pending refresh
 * once no load is running. getActivePosition maps the current media state to the index of the
 * playing entry, choosing the lookup by category type.
 */
package com.telvitor.dashlinq.ui.browse.presenter.impl;

import android.os.Bundle;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.dashlinq.ui.browse.model.IBaseCategoryDataModel;
import com.telvitor.dashlinq.ui.browse.model.IUICategory;
import com.telvitor.dashlinq.ui.browse.model.impl.ModelManager;
import com.telvitor.dashlinq.ui.browse.presenter.ICategoryPresenter;
import com.telvitor.dashlinq.ui.browse.view.ICategoryView;
import com.telvitor.dashlinq.utils.ActiveStateUtils;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.utils.Logger;

class CategoryPresenter extends BaseCategoryDataPresenter<IUICategory, ICategoryView> implements ICategoryPresenter {

    private static final String TAG = "CategoryPresenter";

    CategoryPresenter(IUICategory model) {
        super(model);
    }

    /**
     * Runs only when a refresh is pending and no load is in progress, so a refresh deferred by
     * onEvent is applied after the load reports back.
     */
    private void checkUpdateModel() {
        if (getFlag(Flags.NeedUpdateModel) && !getFlag(Flags.IsDataLoading)) {
            updateModelIfNeed();
        }
    }

    /**
     * If ModelManager.updateItem throws, the assignment never happens, so mModel keeps its old
     * value and the flag stays set for a later sync, activation or load callback to retry.
     */
    private void updateItem() {
        try {
            mModel = ModelManager.updateItem(mModel);
            setFlag(Flags.NeedUpdateModel, false);
        } catch (IBaseCategoryDataModel.UICategoryException e) {
            setFlag(Flags.NeedUpdateModel, true);
        }
    }

    @Override
    protected int getActivePosition(IMediaControl.MediaState state) {
        final IUICategory model = mModel;
        int position = -1;
        if (model != null) {
            final IMediaDB.CATEGORY_TYPE categoryType = model.getType();

            final Category category = state.mCategory;
            final TrackCategoryItem track = state.mTrack;
            // item starts as the playing track; the folder and default branches may replace it
            // with the first element of the playing path.
            CategoryItem item = track;

            switch (categoryType) {
                case CATEGORY_TYPE_PLAYING_NOW:
                    position = ActiveStateUtils.getPlayingItemPosition(model, track);
                    break;
                case CATEGORY_TYPE_FOLDERS:
                    final CategoryItem[] categories = state.mPathCategoryItem;
                    // An empty or missing path yields null, which is matched together with the
                    // track.
                    item = (categories != null && categories.length != 0) ? categories[0] : null;
                    position = ActiveStateUtils.getPlayingItemPosition(model, item, track);
                    break;
                default:
                    // For example, with a path of two items, item becomes the first path item;
                    // with one item in a tracks wrapper category, item stays the track.
                    if (category != null && category.getType() == categoryType) {
                        final CategoryItem[] categoryItems = state.mPathCategoryItem;
                        if (categoryItems == null || categoryItems.length <= 0) {
                            item = null;
                        } else {
                            // A single-level path in a tracks wrapper category keeps the track itself
                            item = (categoryItems.length == 1 && ModelManager.isUICategoryWrapperTracks(category)) ? item : categoryItems[0];
                        }
                        position = ActiveStateUtils.getPlayingItemPosition(model, item);
                    }
                    break;
            }
        }
        if (Logger.DEBUG) {
            Logger.v(TAG, "ActivePosition= " + position);
        }
        return position;
    }

    @Override
    protected void onBackgroundEvent(IStreamService.SERVICE_EVENT evt, Bundle data) {
        switch (evt) {
            case SERVICE_EVENT_PLUGIN_STATE_ACTIVATE:
                if (mModel != null && getFlag(Flags.NeedUpdateModel)) {
                    updateItem();
                    loadData();
                }
                break;
        }
    }

    @Override
    public void onComplete() {
        super.onComplete();
        checkUpdateModel();
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        checkUpdateModel();
    }

    @Override
    public void onEvent(IStreamService.SERVICE_EVENT evt, Bundle data) {
        switch (evt) {
            case SERVICE_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_FINISHED:
                // Both branches still forward the event to the base presenter afterwards.
                if (getFlag(Flags.IsDataLoading)) {
                    setFlag(Flags.NeedUpdateModel, true);
                } else {
                    updateItem();
                }
                super.onEvent(evt, data);
                break;
            case SERVICE_EVENT_SCREEN_ON:
            // These events refresh only a pending model and redraw by type without reloading data,
            // and they are not forwarded to the base presenter.
            case SERVICE_EVENT_PLUGIN_STATE_ACTIVATE:
                if (mModel != null && getFlag(Flags.NeedUpdateModel)) {
                    updateItem();
                    updateUI(mModel.getType());
                }
                break;
            default:
                super.onEvent(evt, data);
                break;
        }
    }

    @Override
    public void onResult() {
        super.onResult();
        checkUpdateModel();
    }

    @Override
    public void updateModel() {
        if (mModel != null) {
            updateItem();
            loadData();
        }
    }

    @Override
    protected void updateModelIfNeed() {
        // updateItem may replace mModel, so the reference is read again after it.
        IUICategory model = mModel;
        if (model != null && getFlag(Flags.NeedUpdateModel)) {
            updateItem();
            model = mModel;
            updateUI(model.getType());
        }
        if (model != null) {
            boolean needToLoadData = false;
            // Only playing-now categories reload here; NeedToRestoreState is cleared before the
            // load starts.
            if (model.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYING_NOW) {
                needToLoadData = true;
            }

            if (needToLoadData) {
                setFlag(Flags.NeedToRestoreState, false);
                model.loadData(this);
            }
        }
    }

    @Override
    protected void updateView() {
        final ICategoryView v = view();
        // The view may be absent, in which case only the base update runs.
        if (v != null && mModel != null) {
            v.setItem(mModel);
        }
        super.updateView();
    }
}
