/*
 * Presents one category item and its children, keeping the view's item and additional menu in step
 * with the model. Menu actions on the shown item itself go to the base presenter and may close the
 * screen. Deleting a track from the shown playlist is handled here by rewriting that playlist's
 * track list through execute. When the model is flagged stale, it is re-resolved by type and ID
 * from the saved browse path or from its own path through UIMediaPathUtils; this happens on plugin
 * activation or updateModel.
 */
package com.telvitor.dashlinq.ui.browse.presenter.impl;

import android.graphics.Point;
import android.os.Bundle;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.browse.model.IBaseCategoryDataModel;
import com.telvitor.dashlinq.ui.browse.model.IUICategory;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.ui.browse.model.impl.ModelManager;
import com.telvitor.dashlinq.ui.browse.model.impl.UIMediaPathUtils;
import com.telvitor.dashlinq.ui.browse.presenter.ICategoryItemPresenter;
import com.telvitor.dashlinq.ui.browse.view.ICategoryItemView;
import com.telvitor.dashlinq.ui.model.MENU_ITEM;
import com.telvitor.dashlinq.utils.ActiveStateUtils;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.dashlinq.utils.UICategoryItemUtils;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.IPlugin;
import com.telvitor.utils.ArrayUtils;
import com.telvitor.utils.Logger;

import java.util.List;

class CategoryItemPresenter extends BaseCategoryDataPresenter<IUICategoryItem, ICategoryItemView>
        implements ICategoryItemPresenter {

    /**
     * Called when a model action finishes; the menu rebuild is posted to the presenter's handler
     * so it runs there rather than on the calling thread.
     */
    IBaseCategoryDataModel.ActionFinishListener mActionFinishListener = new IBaseCategoryDataModel.ActionFinishListener() {
        @Override
        public void onFinish() {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    updateMenuItems();
                }
            });
        }
    };

    CategoryItemPresenter(IUICategoryItem categoryItem) {
        super(categoryItem);
    }

    /**
     * Long click on the shown item itself, passed to the base handler; does nothing without a
     * model.
     */
    @Override
    public void onLongItemClicked(Point point) {
        if (mModel != null) {
            onItemLongClicked(mModel, false, point);
        }
    }

    /**
     * Gives the view the current item before the base update runs; without a model the view keeps
     * what it had.
     */
    @Override
    protected void updateView() {
        ICategoryItemView view = view();
        if (view != null) {
            if (mModel != null) {
                view.setItem(mModel);
            }
        }

        super.updateView();
    }

    /**
     * A failure in getMenuItems leaves menuItems null, which is still passed to the view whenever
     * both a view and a model are present.
     */
    private void updateMenuItems() {
        List<MENU_ITEM> menuItems = null;

        try {
            menuItems = mModel != null ? getMenuItems(mModel) : null;
        } catch (IBaseCategoryDataModel.UICategoryException ignored) {
        }

        ICategoryItemView view = view();
        if (view != null && mModel != null) {
            view.showAdditionalMenu(menuItems);
        }
    }

    /**
     * In this class the menu is rebuilt only here and after an action finishes, so a newly bound
     * view gets its menu at once.
     */
    @Override
    public void bindView(ICategoryItemView view) {
        super.bindView(view);

        updateMenuItems();
    }

    @Override
    protected List<MENU_ITEM> getMenuItems(IUICategoryItem model) throws IBaseCategoryDataModel.UICategoryException {
        return super.getMenuItems(model);
    }

    /**
     * When the action targets the shown item itself, the base presenter performs it. DELETE,
     * UNFOLLOW or REMOVE under an offline root or the stations root then also close the screen;
     * for example, UNFOLLOW on a stations item's own menu runs the action and then calls
     * onBackPressed.
     */
    @Override
    public void onAction(MENU_ITEM item, IUICategoryItem itemAction) {
        if (mModel != null) {
            final CategoryItem actionItem = ModelManager.getCategoryItem(itemAction);
            final CategoryItem parentItem = ModelManager.getCategoryItem(mModel);

            if (actionItem != null && parentItem != null) {
                if (actionItem.itemEquals(parentItem)) {
                    boolean finishView = (item == MENU_ITEM.DELETE || item == MENU_ITEM.UNFOLLOW || item == MENU_ITEM.REMOVE);
                    // &= evaluates both sides, so the root category is queried for every action on
                    // the shown item.
                    finishView &= ModelManager.isOfflineCategory(itemAction.getRootCategory().getType())
                            || itemAction.getRootCategory().getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS;

                    super.onAction(item, itemAction);

                    if (finishView) {
                        onBackPressed();
                    }
                    return;
                }
            }
        }

        // A DELETE of a track while a playlist is shown is handled here; every other case falls
        // through to super.onAction.
        switch (item) {
            case DELETE:
                if (mModel != null && mModel.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS
                        && itemAction.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) {

                    IMediaControl.MediaState mediaState = getMediaState();
                    boolean isActiveTrack = UICategoryItemUtils.itemEquals(itemAction, mediaState.mTrack);
                    boolean isActivePlaylist = UICategoryItemUtils.itemEquals(mModel, mediaState.mCategoryItem);

                    // A playing track is refused when the shown list is the on-the-go playlist or
                    // the playlist now playing; the view shows a toast and nothing changes.
                    if (isActiveTrack && (UICategoryItemUtils.isOnTheGoPlaylist(mModel) || isActivePlaylist)) {
                        ICategoryItemView view = view();
                        if (view != null) {
                            view.showToastMessage(R.string.tunein_error_unable_to_delete_playing_track);
                        }
                        return;
                    }

                    deleteTrackWithPlaylist(mModel, itemAction);
                    return;
                }

                break;
            default:
                break;
        }

        super.onAction(item, itemAction);
    }

    /**
     * Reads the playlist's leaf track IDs at real-time priority on the calling thread and looks up
     * the action item's ID. If found, it writes the array without that entry through execute, then
     * reloads. The write uses the array read before queuing, and a database failure during the
     * write is dropped with no reload.
     */
    private void deleteTrackWithPlaylist(IUICategoryItem model, IUICategoryItem action) {
        final CategoryItem playlist = ModelManager.getCategoryItem(model);
        if (playlist == null)
            return;

        try {
            final int playlistTracks[] = playlist.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                    IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
            final int trackIdx = ArrayUtils.findIndex(playlistTracks, action.getID());
            if (trackIdx < 0) {
                return;
            }

            execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        playlist.setTracks(ArrayUtils.remove(playlistTracks, trackIdx));
                        reloadData();
                    } catch (MediaDBException e) {
                    }
                }
            });
        } catch (Throwable tr) {
            Logger.e("Presenter", tr.getMessage(), tr);
        }
    }

    /**
     * Refreshes a stale model first so that reloadData works on the current object;
     * reloadModelIfNeed may already reload once when it swaps the model.
     */
    @Override
    public void updateModel() {
        if (mModel != null) {
            reloadModelIfNeed();
            reloadData();
        }
    }

    /**
     * Plugin activation arriving here triggers the same stale check as in onEvent; other events
     * are ignored.
     */
    @Override
    protected void onBackgroundEvent(IStreamService.SERVICE_EVENT event, Bundle bundle) {
        switch (event) {
            case SERVICE_EVENT_PLUGIN_STATE_ACTIVATE:
                if (mModel != null) {
                    updateModelIfNeed();
                }
                break;
        }
    }

    /**
     * Activation is handled here without reaching the base; all other events go to super.onEvent.
     */
    @Override
    public void onEvent(IStreamService.SERVICE_EVENT event, Bundle data) {
        switch (event) {
            case SERVICE_EVENT_PLUGIN_STATE_ACTIVATE:
                if (mModel != null) {
                    updateModelIfNeed();
                }
                break;

            default:
                super.onEvent(event, data);
                break;
        }
    }

    @Override
    protected void updateModelIfNeed() {
        super.updateModelIfNeed();

        reloadModelIfNeed();
    }

    /**
     * The saved browse position is tried first and accepted only if it has the same type and ID as
     * the current model. Otherwise the item's own path is resolved again in a refreshed root
     * category. A match replaces mModel with the fresh object, clears the flag and reloads. With
     * no match the flag stays set so a later call retries, and the item is asked to update its
     * root category.
     */
    private void reloadModelIfNeed() {
        if (getFlag(Flags.NeedUpdateModel)) {
            IUICategoryItem categoryItem = mModel;
            if (categoryItem != null) {
                PluginPreferences preferences = getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID);
                IBaseCategoryDataModel dataModel = UIMediaPathUtils.getLastCategoryItem(preferences);
                if (isNotifyByCategoryDataModel(categoryItem, dataModel)) {
                    categoryItem = (IUICategoryItem) dataModel;
                } else {
                    dataModel = findItem(categoryItem);
                    if (isNotifyByCategoryDataModel(categoryItem, dataModel)) {
                        categoryItem = (IUICategoryItem) dataModel;
                    } else {
                        categoryItem = null;
                    }
                }

                if (categoryItem != null) {
                    mModel = categoryItem;
                    setFlag(Flags.NeedUpdateModel, false);
                    reloadData();
                } else {
                    categoryItem = mModel;
                    if (categoryItem != null) {
                        categoryItem.updateRootCategory();
                    }
                }
            }
        }
    }

    /**
     * Returns the row of what is playing, or -1 when there is no model or the playing category's
     * type differs from this item's root type.
     */
    @Override
    protected int getActivePosition(IMediaControl.MediaState state) {
        final IUICategoryItem model = mModel;
        if (model == null) {
            return -1;
        }

        final IMediaDB.CATEGORY_TYPE pathRootType = model.getMediaPath().getRootCategoryType();
        final Category selectedCategory = state.mCategory;
        final CategoryItem selectedItem = state.mCategoryItem;

        // For a playlists-root item of type playlists with ID 0, playback from something that is
        // not a playlist is located by the playing track alone.
        if (pathRootType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS
                && model.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS
                && model.getID() == 0
                && selectedItem != null
                && selectedItem.getType() != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
            return ActiveStateUtils.getPlayingItemPosition(model, state.mTrack);
        }

        if (selectedCategory != null && selectedCategory.getType() == pathRootType) {
            return ActiveStateUtils.getPlayingItemPosition(model, state);
        }

        return -1;
    }

    /**
     * Re-resolves the current item by its own path inside the root category returned by
     * ModelManager.updateItem; a failure there gives null.
     */
    private IBaseCategoryDataModel findItem(IUICategoryItem categoryItem) {
        String mediaPath = UIMediaPathUtils.getPath(categoryItem);
        try {
            IUICategory rootCategory = ModelManager.updateItem(categoryItem.getRootCategory());
            return UIMediaPathUtils.findByPath(mediaPath, rootCategory);
        } catch (IBaseCategoryDataModel.UICategoryException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True only when dataModel is an item whose type and ID equal the current model's; a category
     * or null is never accepted.
     */
    private boolean isNotifyByCategoryDataModel(IUICategoryItem categoryItem, IBaseCategoryDataModel dataModel) {
        return dataModel != null && dataModel instanceof IUICategoryItem
                && dataModel.getType() == categoryItem.getType()
                && categoryItem.getID() == ((IUICategoryItem) dataModel).getID();
    }

    /**
     * Hands back navigation to the view and always returns false.
     */
    @Override
    public boolean onBackPressed() {
        ICategoryItemView view = view();
        if (view != null) {
            view.onBackPressed();
        }
        return false;
    }
}
