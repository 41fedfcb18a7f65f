/*
 * Backs a scrolling browse list: a model loads category items and reports back through onResult,
 * onComplete and onError, and the presenter turns those results into view updates. A flag set
 * tracks loading, error and restore state, and the scroll position is saved to plugin preferences
 * under a key built from the model. While a view is bound, the presenter receives stream-service
 * events and media-state changes and uses them to mark the playing row, its playback icon and its
 * caching progress. While unbound, a separate background callback takes over. Long-press menus are
 * built from item capabilities and properties, and their database writes run on one pool thread
 * while list refreshes go back to the main looper.
 */
package com.telvitor.dashlinq.ui.browse.presenter.impl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.async.Callback;
import com.telvitor.dashlinq.async.threadpool.DefaultExecutorSupplier;
import com.telvitor.dashlinq.ui.browse.model.IBaseCategoryDataModel;
import com.telvitor.dashlinq.ui.browse.model.IUICategory;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.ui.browse.model.impl.ModelManager;
import com.telvitor.dashlinq.ui.browse.model.impl.UIMediaPathUtils;
import com.telvitor.dashlinq.ui.browse.presenter.IBaseCategoryDataPresenter;
import com.telvitor.dashlinq.ui.browse.view.IBaseCategoryDataView;
import com.telvitor.dashlinq.ui.browse.view.IRowView;
import com.telvitor.plugin.generic.ui.dialogs.AddToPlaylistActivity;
import com.telvitor.dashlinq.ui.model.MENU_ITEM;
import com.telvitor.dashlinq.utils.CategoryItemUtils;
import com.telvitor.dashlinq.utils.MediaPathUtils;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.dashlinq.utils.SideButtonHelper;
import com.telvitor.dashlinq.utils.StreamServiceUtils;
import com.telvitor.dashlinq.utils.UICategoryItemUtils;
import com.telvitor.dashlinq.utils.cover.CoverNotFoundException;
import com.telvitor.dashlinq.utils.cover.search.UpdateAlbumCoverArt;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.input.FocusHelper;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.MediaPath;
import com.telvitor.media.MediaPathItem;
import com.telvitor.plugin.IPlugin;
import com.telvitor.utils.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Generic over the model and view types; subclasses supply getActivePosition. The class receives
 * service events and media-state changes while bound, loading results as a Callback, and
 * main-looper messages as a Handler.Callback.
 */
abstract class BaseCategoryDataPresenter<Model extends IBaseCategoryDataModel, View extends IBaseCategoryDataView>
        extends BasePresenter<Model, View> implements IBaseCategoryDataPresenter<Model, View>, IStreamService.IStreamServiceCallback, Callback, Handler.Callback {

    final static boolean DEBUG = false;
    final static String TAG = "Presenter";


    /**
     * Flag field
     */
    enum Flags {
        IsDataInit,
        IsDataLoading,
        IsDataLoaded,
        NeedToRestoreState,
        NeedToUpdateActivePosition,
        IsDataError,
        NeedUpdateModel,
    }
    /**
     * Starts with NeedToRestoreState so that the first updateView after the initial load scrolls
     * to the saved position.
     */
    private EnumSet<Flags> mFlags = EnumSet.of(Flags.NeedToRestoreState);

    /**
     * Assigned by the connect listener and cleared in onDestroy; play throws while it is null.
     */
    private IStreamService mStreamService;

    /**
     * Prefixes for the preference keys; getPrefKey appends the model type and, for item models,
     * "_id_" plus the item id.
     */
    private static final String KEY_PREFERENCES_CATEGORY_POSITION = "recycler_view_position_";
    private static final String KEY_PREFERENCES_CATEGORY_OFFSET = "recycler_view_offset_";

    /**
     * A value of -1 means "not read yet". restoreState loads from preferences only while both
     * position and offset are still -1, so later restores reuse the cached scroll values.
     */
    private int mRecyclerViewPosition = -1;
    private int mRecyclerViewOffset = -1;

    /**
     * Adapter position of the row matching the current media state, or -1 when there is none. Each
     * bound row compares its position against it.
     */
    int mActivePosition = -1;

    /**
     * Set on click while the V-line key is active and consumed by checkLastFocusedPosition after
     * the next complete load or bind.
     */
    protected int mLastSelectedPosition = -1;

    /**
     * Taken from the service on connect and from internet-status events; isItemEnabled uses it to
     * grey out rows.
     */
    private boolean mInternetAvailable;

    /**
     * Last playback state and waiting flag seen, used to skip icon refreshes when neither has
     * changed.
     */
    private IMediaControl.MEDIA_PLAYBACK_STATE mLastKnownPlaybackState;
    private boolean mLastKnownWaiting;

    /**
     * Starts at 0, so the first nonzero progress report always reaches the row.
     */
    private int mCachingProgress;

    /**
     * Created lazily by getHandler on the main looper.
     */
    private Handler mHandler;

    /**
     * Last throwable passed to showEmptyView; null means no error. It is kept so a restore can
     * show the same empty state again.
     */
    private Throwable mEmptyViewState;

    /**
     * A single worker thread, so property writes and deletions run one at a time in the order they
     * were submitted.
     */
    private final ExecutorService mThreadPool = Executors.newFixedThreadPool(1);

    BaseCategoryDataPresenter(Model model) {
        super();
        setModel(model);
    }

    protected void execute(Runnable runnable) {
        mThreadPool.execute(runnable);
    }

    void setFlag(Flags flag, boolean set) {
        if (set) {
            mFlags.add(flag);
        } else {
            mFlags.remove(flag);
        }
    }

    boolean getFlag(Flags flag) {
        return mFlags.contains(flag);
    }

    /**
     * Error counts as "all loaded" too, so the pager stops requesting more pages after a failure
     * until loadData clears the error.
     */
    @Override
    public boolean hasLoadedAllItems() {
        return getFlag(Flags.IsDataLoaded) || getFlag(Flags.IsDataError);
    }

    /**
     * The handler is bound to the main looper with this presenter as callback, so messages sent
     * from any thread are handled in handleMessage on the UI thread.
     */
    Handler getHandler() {
        if (mHandler == null)
            mHandler = new Handler(Looper.getMainLooper(), this);

        return mHandler;
    }

    /**
     * Pending messages with the same code are removed first, so several sends in a row leave only
     * the latest one queued.
     */
    void sendMessageToHandler(int what) {
        Handler handler = getHandler();
        handler.removeMessages(what);
        handler.obtainMessage(what).sendToTarget();
    }

    void sendMessageToHandler(int what, Object obj) {
        Handler handler = getHandler();
        handler.removeMessages(what);
        handler.obtainMessage(what, obj).sendToTarget();
    }

    /**
     * Each call restarts the delay. For example, two sends 100 ms apart with a timeout of 300
     * deliver one message 300 ms after the second send.
     */
    void sendMessageToHandler(int what, int timeout) {
        Handler handler = getHandler();
        handler.removeMessages(what);
        handler.sendEmptyMessageDelayed(what, timeout);
    }

    /**
     * The base class handles no message codes and returns false. Subclasses add cases and return
     * true for the ones they consume.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean result = true;
        switch (msg.what) {
            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Verbose log line carrying the view class, the model type and the current flag set, for
     * tracing the state machine.
     */
    void loggerV(String tag, String message) {
        String modelName = (mModel != null) ? mModel.getType().name() : "null";
        IBaseCategoryDataView v = view();
        String viewName = (v == null) ? "null" : v.getClass().getSimpleName();
        Logger.v(TAG, String.format(Locale.US, "%s: view: %s, model: %s, flags: %s, msg: %s", tag, viewName, modelName, mFlags, message));
    }

    /**
     * Maps the current media state to an adapter position; onMediaStateChanged treats -1 as "no
     * active row".
     */
    protected abstract int getActivePosition(IMediaControl.MediaState mediaState);

    /**
     * Reads preferences from the connected service. If the service throws or returns null, a fresh
     * global-type PluginPreferences built with null is returned instead, so callers always get an
     * object.
     */
    static PluginPreferences getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE type) {
        try {
            PluginPreferences preferences = StreamServiceConnection.getService().getPluginPreferences(type);
            if (preferences != null)
                return preferences;
        } catch (IStreamService.StreamServiceException e) {
            Logger.e(TAG, e.getMessage(), e);
        }

        Logger.e("Create default PluginPreferences");
        return new PluginPreferences(null, IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL);
    }

    /**
     * For example, a category model of type ALBUMS gives "recycler_view_position_ALBUMS", and an
     * item model with id 42 adds "_id_42". Every other model kind maps to the same "model_tmp"
     * key.
     */
    private static String getPrefKey(String base, IBaseCategoryDataModel model) {
        if (model instanceof IUICategory) {
            return base + model.getType();
        } else if (model instanceof IUICategoryItem) {
            IUICategoryItem item = (IUICategoryItem) model;
            return base + item.getType() + "_id_" + item.getID();
        } else {
            Logger.w(TAG, "model type: " + model.getType() + " not supported");
            return "model_tmp";
        }
    }

    /**
     * Returns the database item for an item model's parent, or null for category models or when
     * ModelManager finds none.
     */
    private static CategoryItem getParent(IBaseCategoryDataModel model) {
        CategoryItem parent = null;
        if (model instanceof IUICategoryItem) {
            IUICategoryItem  categoryItem = (IUICategoryItem) model;
            parent = ModelManager.getCategoryItem(categoryItem.getParent());
        }

        return  parent;
    }

    /**
     * Always asks for the GUI-origin state, whatever origin triggered the call.
     */
    static IMediaControl.MediaState getMediaState() {
        return StreamServiceConnection.get().getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
    }

    /**
     * Recomputes the active row and clears the pending-update flag, so only a later updateUI sets
     * it again.
     */
    private void updateActiveState(IMediaControl.MediaState mediaState) {
        mActivePosition = getActivePosition(mediaState);
        setFlag(Flags.NeedToUpdateActivePosition, false);
    }

    /**
     * Restores only when a view is bound. A missing preference reads as 0, so a model that was
     * never saved scrolls to the top.
     */
    private void restoreState() {
        IBaseCategoryDataView v = view();
        if (v != null) {

            if (mModel != null && mRecyclerViewPosition == -1 && mRecyclerViewOffset == -1) {
                PluginPreferences preferences = getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID);
                String key = getPrefKey(KEY_PREFERENCES_CATEGORY_POSITION, mModel);
                String offset = getPrefKey(KEY_PREFERENCES_CATEGORY_OFFSET, mModel);

                mRecyclerViewPosition = preferences.getInt(key, 0);
                mRecyclerViewOffset = preferences.getInt(offset, 0);
            }

            v.restoreListPosition(mRecyclerViewPosition, mRecyclerViewOffset);
        }
    }

    /**
     * Stores the model's UI media path as well as the scroll state.
     */
    private void saveState() {
        if (mModel != null) {
            UIMediaPathUtils.saveUIMediaPath(mModel);
            saveViewState();
        }
    }

    /**
     * Without a view the position resets to 0/0 before saving, so the next restore starts at the
     * top. applyInt writes both values under model-specific keys.
     */
    private void saveViewState() {
        IBaseCategoryDataView v = view();
        if (v != null) {
            mRecyclerViewPosition = v.getListFirstVisibleItemPosition();
            mRecyclerViewOffset = v.getListFirstVisibleItemOffset();
        } else {
            mRecyclerViewPosition = 0;
            mRecyclerViewOffset = 0;
        }

        final Model m = mModel;
        if (m != null) {
            PluginPreferences preferences = getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID);
            preferences.applyInt(getPrefKey(KEY_PREFERENCES_CATEGORY_POSITION, m), mRecyclerViewPosition);
            preferences.applyInt(getPrefKey(KEY_PREFERENCES_CATEGORY_OFFSET, m), mRecyclerViewOffset);
        }
    }

    /**
     * Does nothing while a load is running. The model reports back through onResult, onComplete or
     * onError, which clear IsDataLoading. IsDataLoaded is left as is; callers that need a full
     * reload clear it themselves.
     */
    protected void loadData() {
        Model model = mModel;
        if (model != null && !getFlag(Flags.IsDataLoading)) {
            setFlag(Flags.IsDataLoading, true);
            setFlag(Flags.IsDataError, false);
            model.loadData(this);
        }
    }

    /**
     * Starts the next page only when nothing is loading and the last page has not arrived.
     * NeedToRestoreState is cleared so appended pages don't jump the list back to the saved
     * scroll. Returns true only when a request was actually started.
     */
    @Override
    public boolean loadMoreItems() {
        Model model = mModel;
        if (model != null && !getFlag(Flags.IsDataLoading) && !getFlag(Flags.IsDataLoaded)) {
            setFlag(Flags.IsDataLoading, true);
            setFlag(Flags.NeedToRestoreState, false);
            setFlag(Flags.IsDataError, false);
            model.loadMoreData(this);
            return true;
        }
        return false;
    }

    @Override
    public boolean loadingInProgress() {
        return getFlag(Flags.IsDataLoading);
    }

    /**
     * Tracks play at once, hardware sessions autoplay single-song containers, and everything else
     * opens the item's own list.
     */
    @Override
    public boolean onItemClicked(RecyclerView parent, int position, android.view.View v) {
        final IBaseCategoryDataView view = view();
        final Model model = this.mModel;
        if (view == null || model == null) {
            Logger.e(TAG, "view or model is null");
            return false;
        }

        IUICategoryItem category = null;
        try {
            // A lookup failure ends the click with false and no navigation.
            category = model.getItem(position);
        } catch (IBaseCategoryDataModel.UICategoryException e) {
            e.printStackTrace();
            return false;
        }

        // Passing track index 0 lets play fall back to the index stored in the item's media path.
        if(category.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) {
            requestFocusPlayedItem(position);
            return playCategoryItem(category, 0, 0);
        }else if (StreamServiceUtils.isHardwareConnected() && autoPlayForHWCategoryItemWithOnlyTrack(category)) {
            view.openPlayer();
            return true;
        } else {
            // Remembered so that focus can return to this row when the list comes back.
            if (FocusHelper.isVlineKeyActive())
                mLastSelectedPosition = position;
            view.openCategoryItem(category, v);
            return true;
        }

    }

    /**
     * Returns true even when there is no view or model, or the lookup fails, so the long press is
     * always consumed.
     */
    @Override
    public boolean onItemLongClicked(RecyclerView parent, int position, android.view.View v) {
        final IBaseCategoryDataView view = view();
        if (view != null && mModel != null) {
            try {
                final IUICategoryItem item = mModel.getItem(position);
                return onItemLongClicked(item, true, null);
            } catch (IBaseCategoryDataModel.UICategoryException e) {
                Logger.e(TAG, e.getMessage(), e);
                view.onError(e);
            }
        }

        return true;
    }

    /**
     * The throwable is stored before the view check, so updateView can show the same state after a
     * view is bound again; null is passed when loading succeeded.
     */
    private void showEmptyView(Throwable throwable) {
        mEmptyViewState = throwable;

        IBaseCategoryDataView v = view();
        if (v == null)
            return;
        v.showEmptyView(UICategoryItemUtils.getMessageFromException(throwable));
    }

    /**
     * An item with no applicable actions reports an error through the view instead of opening an
     * empty dialog. isFocus and ptTouch go to the dialog unchanged.
     */
    protected boolean onItemLongClicked(IUICategoryItem item, boolean isFocus, Point ptTouch) {
        final IBaseCategoryDataView view = view();

        if (view != null && mModel != null) {
            try {
                final List<MENU_ITEM> menuItems = getMenuItems(item);
                if (menuItems.size() > 0) {
                    if (Logger.DEBUG) Logger.d(TAG, "open dialog menu: " + Arrays.toString(menuItems.toArray()));
                    view.openMenuDialog(item, menuItems, isFocus, ptTouch);
                } else {
                    view.onError(new Exception("No items for dialog menu"));
                }

            } catch (IBaseCategoryDataModel.UICategoryException e) {
                Logger.e(TAG, e.getMessage(), e);
                view.onError(e);
            }
        }

        return true;
    }

    /**
     * V-line builds only. The row is scrolled to the top before focus is requested, and the stored
     * position is reset to -1 so it is used once.
     */
    private void checkLastFocusedPosition(){
        if(Config.isVLine() && mLastSelectedPosition >= 0){
            IBaseCategoryDataView v = view();
            if (v != null) {
                v.restoreListPosition(mLastSelectedPosition, 0);
                v.focusItem(mLastSelectedPosition);
            }
            mLastSelectedPosition = -1;
        }
    }

    @Override
    public void onEvent(IStreamService.SERVICE_EVENT event, Bundle extras) {
        switch (event) {
            // The new cache state arrives serialized under "arg0"; a missing bundle or value is
            // ignored.
            case SERVICE_EVENT_PLUGIN_CACHE_STATUS_CHANGED:
                if(extras != null){
                    IPlugin.CACHE_STATE cacheState = (IPlugin.CACHE_STATE) extras.getSerializable("arg0");
                    if(cacheState != null)
                        onChangePluginCacheState(cacheState);
                }
                break;
            case SERVICE_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_STARTED: {
                IBaseCategoryDataView view = view();
                if (view != null)
                    view.showLoadingProgressBar();
                break;
            }
            // If no load is running, IsDataLoaded is cleared so paging restarts, and a full load
            // begins. Otherwise the running load will report the new data, so only the view is
            // refreshed.
            case SERVICE_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_FINISHED:
                if (!getFlag(Flags.IsDataLoading)) {
                    IBaseCategoryDataView view = view();
                    if (view != null)
                        view.showLoadingProgressBar();
                    setFlag(Flags.IsDataLoaded, false);
                    loadData();
                } else {
                    updateView();
                }
                break;
            // Only updates aimed at this model's category type trigger work; updateUI checks the
            // type.
            case SERVICE_EVENT_UPDATE_UI:
                if (extras != null) {
                    final Serializable obj = extras.getSerializable("EVENT_ARG_UPDATE_UI_CATEGORY_TYPE");
                    if (obj instanceof IMediaDB.CATEGORY_TYPE)
                        updateUI((IMediaDB.CATEGORY_TYPE) obj);
                }

                break;
            // Both the category type and the item id must be present; -1 stands for a missing id.
            // Only the matching visible row is redrawn, with no reload.
            case SERVICE_EVENT_UPDATE_ITEM:
                if (extras == null) {
                    break;
                }
                final Serializable categoryTypeObj = extras.getSerializable("EVENT_ARG_UPDATE_UI_CATEGORY_TYPE");
                final int updatedId = extras.getInt("EVENT_ARG_UPDATE_UI_CATEGORY_ITEM_ID", -1);
                if (!(categoryTypeObj instanceof IMediaDB.CATEGORY_TYPE) || updatedId == -1) {
                    break;
                }
                final IMediaDB.CATEGORY_TYPE type = (IMediaDB.CATEGORY_TYPE) categoryTypeObj;
                final IBaseCategoryDataView view = view();
                if (view != null) {
                    final IRowView rowView = view.findRowViewItem(type, updatedId);
                    if (rowView != null) {
                        rowView.update();
                    }
                }
                break;
            // Reuses updateUI with the model's own type so that rows are rebound and isItemEnabled
            // is evaluated again.
            case SERVICE_EVENT_INTERNET_STATUS_CHANGED:
                if (extras != null) {
                    mInternetAvailable = extras.getBoolean("com.telvitor.StreamService.extra.INTERNET", false);
                    if (mModel != null)
                        updateUI(mModel.getType());
                }
                break;
            case SERVICE_EVENT_SCREEN_OFF:
                setFlag(Flags.NeedUpdateModel, true);
                break;
        }
    }

    /**
     * Track changes always recompute the active row. Track-state changes recompute it only when
     * none is known yet. Other events refresh caching progress and the playback icon.
     */
    @Override
    public void onMediaStateChanged(IMediaControl.MEDIA_CONTROL_ORIGIN origin, IMediaControl.MEDIA_STATE_CHANGED_EVENT event, IMediaControl.MediaState mediaState) {
        switch (event) {
            case MEDIA_STATE_CHANGED_TRACK:
                // The subclass hook runs before the active row is recomputed, so a refreshed model
                // is used for the position lookup.
                updateModelIfNeed();
                updateStateChangedTrack(origin, mediaState);
                break;
            case MEDIA_STATE_CHANGED_TRACK_STATE:
                if (mActivePosition == -1) {
                    updateStateChangedTrack(origin, mediaState);
                }
                maybeUpdatePlaybackIcon(mediaState);
                break;
            default:
                maybeUpdateCachingProgress(mediaState);
                maybeUpdatePlaybackIcon(mediaState);
                break;
        }
    }

    /**
     * The first call always updates. After that, only a change of playback state (for example PLAY
     * to PAUSE) or of the waiting flag redraws the playing row's icon.
     */
    private void maybeUpdatePlaybackIcon(IMediaControl.MediaState mediaState) {
        boolean needToUpdate = mLastKnownPlaybackState == null;
        if (!needToUpdate) {
            needToUpdate = mLastKnownPlaybackState != mediaState.mPlaybackState;
            needToUpdate |= mLastKnownWaiting != mediaState.mIsWaiting;
        }
        if (needToUpdate) {
            mLastKnownPlaybackState = mediaState.mPlaybackState;
            mLastKnownWaiting = mediaState.mIsWaiting;

            TrackCategoryItem trackCategoryItem = mediaState.mTrack;
            IBaseCategoryDataView view = view();
            if (view != null && trackCategoryItem != null) {
                IRowView rowView = view.findRowViewItem(
                        trackCategoryItem.getType(),
                        trackCategoryItem.getID());
                if (rowView != null) {
                    rowView.notifyPlaybackIcon();
                }
            }
        }
    }

    /**
     * The stored value changes before any early return, so a repeated percentage is never
     * forwarded. For example, a report of 100 while the track's own cache property reads 80 is
     * stored but not shown.
     */
    private void maybeUpdateCachingProgress(IMediaControl.MediaState mediaState) {
        if (mCachingProgress != mediaState.mCachingProgress) {
            mCachingProgress = mediaState.mCachingProgress;
            TrackCategoryItem trackCategoryItem = mediaState.mTrack;
            IBaseCategoryDataView view = view();
            if (view != null && trackCategoryItem != null) {
                final long cached = trackCategoryItem.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CACHE_PROGRESS);
                // Ignore a 100% report until the track's own cache progress reaches 100 as well.
                boolean wasAlreadyCaching = mCachingProgress == 100 && cached != 100;

                if (wasAlreadyCaching)
                    return;

                IRowView rowView = view.findRowViewItem(
                        trackCategoryItem.getType(),
                        trackCategoryItem.getID());
                if (rowView != null) {
                    rowView.setCachingProgress(mCachingProgress);
                }
            }
        }
    }

    /**
     * Delete and directory-change start states show the progress bar and their finish states hide
     * it; every other cache state is ignored.
     */
    private void onChangePluginCacheState(final IPlugin.CACHE_STATE state) {
        switch (state){
            case CACHE_STATE_DELETE:
            case CACHE_STATE_CHANGE_DIRECTORY:
                final IBaseCategoryDataView v = view();
                if (v != null) {
                    v.showLoadingProgressBar();
                }
                break;

            case CACHE_STATE_DELETE_FINISH:
            case CACHE_STATE_CHANGE_DIRECTORY_FINISH:
                hideProgressBar();
                break;
        }
    }

    /**
     * Keeps the latest scroll so that saveState and restoreState don't have to query the view.
     */
    @Override
    public void onScroll(int position, int offset) {
        mRecyclerViewPosition = position;
        mRecyclerViewOffset = offset;
    }

    @Override
    public int getCategoryItemRowsCount() {
        final Model model = mModel;
        return (model != null) ? model.getCount() : 0;
    }

    /**
     * Online, every item is enabled. Offline, an item is enabled only under an offline-capable
     * root category, and tracks there also need an OFFLINE property above 0; for example, an
     * offline track with OFFLINE 0 is disabled.
     */
    boolean isItemEnabled(IUICategoryItem item) {
        return  mInternetAvailable ||
                (ModelManager.isOfflineCategory(item.getRootCategory().getType()) &&
                        ((item.getType() != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS)
                                || (item.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) > 0)));
    }

    /**
     * Binds data, the active highlight and the enabled state. A failed lookup leaves the row with
     * whatever it showed before.
     */
    @Override
    public void onBindCategoryItemRowViewAtPosition(int position, IRowView rowView) {
        final Model model = mModel;
        if (model != null) {
            try {
                final IUICategoryItem item = model.getItem(position);
                rowView.bind(item);
                rowView.setActive(mActivePosition == position);
                rowView.setEnabled(isItemEnabled(item));
            } catch (IBaseCategoryDataModel.UICategoryException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the background callback is removed here; the foreground callback is already removed by
     * unbindView.
     */
    @Override
    public void onDestroy() {
        final IStreamService streamService = mStreamService;
        if (streamService != null) {
            streamService.removeCallback(backgroundStreamServiceCallback);
            mStreamService = null;
        }
    }

    /**
     * Sets IsDataError, which makes hasLoadedAllItems true and stops paging, then shows the error
     * as the empty view.
     */
    @Override
    public void onError(Throwable error) {
        if (!getFlag(Flags.IsDataInit) || getFlag(Flags.NeedToUpdateActivePosition)) {
            updateActiveState(getMediaState());
        }

        setFlag(Flags.IsDataInit, true);
        setFlag(Flags.IsDataError, true);
        setFlag(Flags.IsDataLoading, false);

        updateView();
        hideProgressBar();
        showEmptyView(error);
    }

    /**
     * The final page has arrived: IsDataLoaded ends paging, the empty view is cleared and any
     * remembered V-line focus is restored.
     */
    @Override
    public void onComplete() {
        if (!getFlag(Flags.IsDataInit) || getFlag(Flags.NeedToUpdateActivePosition)) {
            updateActiveState(getMediaState());
        }

        setFlag(Flags.IsDataInit, true);
        setFlag(Flags.IsDataLoaded, true);
        setFlag(Flags.IsDataLoading, false);

        updateView();
        hideProgressBar();
        showEmptyView(null);
        checkLastFocusedPosition();
    }

    /**
     * A partial page: IsDataLoaded stays unset so loadMoreItems can continue. A model with 0 items
     * shows a "no item found" empty state.
     */
    @Override
    public void onResult() {
        if (!getFlag(Flags.IsDataInit) || getFlag(Flags.NeedToUpdateActivePosition)) {
            updateActiveState(getMediaState());
        }
        setFlag(Flags.IsDataInit, true);
        setFlag(Flags.IsDataLoading, false);

        updateView();
        showEmptyView((mModel != null && mModel.getCount() == 0) ?
                new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_ITEM_FOUND) : null);
    }

    private void hideProgressBar() {
        IBaseCategoryDataView view = view();
        if (view != null) {
            view.hideLoadingProgressBar();
        }
    }


    /**
     * A trackIndex of 0 or less is replaced by the path's own index. For the playing-now root, the
     * current media state's category and path are replayed, and the method throws if either is
     * missing.
     */
    protected void play(MediaPath mediaPath, int trackIndex, int seekTo) throws Exception {
        if (trackIndex <= 0)
            trackIndex = mediaPath.getTrackIndex();

        IMediaControl.MediaState mediaState = getMediaState();
        IMediaDB.CATEGORY_TYPE type = mediaPath.getRootCategoryType();
        if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYING_NOW) {
            if (mediaState.mCategory != null && mediaState.mPathCategoryItem != null) {
                MediaPathItem[] path = MediaPathUtils.convertPathItems(mediaState.mPathCategoryItem);
                play(mediaState, mediaState.mCategory.getType(), path, trackIndex, seekTo);
            }
            else{
                throw new Exception("media state not valid");
            }
        } else {
            play(mediaState, type, mediaPath.getPathItems(), trackIndex, seekTo);
        }
    }

    protected void play(IUICategoryItem item, int trackIndex, int seekTo) throws Exception {
        MediaPath mediaPath = item.getMediaPath();
        play(mediaPath, trackIndex, seekTo);
    }

    /**
     * The track is set first. PLAY is sent only when playback isn't already running and setting
     * the track succeeded; if it was already playing, the new track is expected to keep playing.
     */
    protected void play(IMediaControl.MediaState mediaState, IMediaDB.CATEGORY_TYPE rootType, MediaPathItem[] path, int trackIndex, int seekTo) throws Exception {
        final IStreamService service = mStreamService;
        if (service == null) {
            throw new Exception("StreamService is disconected");
        }

        final IMediaControl mediaControl = service.getMediaControl();
        if (mediaControl == null) {
            throw new Exception("Media control not init");
        }

        IMediaControl.PLAYER_CONTROL_ERROR result = mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK, rootType, path, trackIndex, seekTo);

        if (mediaState.mPlaybackState != IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY
                && result == IMediaControl.PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR) {
            mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
        }
    }

    /**
     * Every failure, including a null item, is logged and passed to the view's onError, and false
     * is returned. On success the mini player widget is shown.
     */
    boolean playCategoryItem(IUICategoryItem item, int pos, int seek) {
        try {
            if (item != null) {
                play(item, pos, seek);
                IBaseCategoryDataView view = view();
                if(view != null){
                    view.showWidgetPlayer();
                }
                return true;
            } else {
                throw new Exception("CategoryItem is null");
            }
        } catch (Throwable throwable) {
            Logger.e(TAG, throwable.getMessage(), throwable);
            IBaseCategoryDataView view = view();
            if (view != null) {
                view.onError(throwable);
            }
        }
        return false;
    }

    /**
     * Builds menu entries in display order. Toggle entries (follow, favorite, download, save) pick
     * their label from the current property value: above 0 offers the undo action.
     */
    protected List<MENU_ITEM> getMenuItems(IUICategoryItem item) throws IBaseCategoryDataModel.UICategoryException {
        List<MENU_ITEM> items = new ArrayList<>();
        final CategoryItem categoryItem = ModelManager.getCategoryItem(item);
        if (categoryItem == null)
            throw new IBaseCategoryDataModel.UICategoryException("Item is null");

        final IMediaDB.CATEGORY_TYPE type = categoryItem.getType();
        final IMediaDB.CATEGORY_ITEM_TYPE itemType = categoryItem.getItemType();

        // This starting value stays when the track count query throws. It is then nonzero, so PLAY
        // is still offered, but not above 0, so PLAY_FROM_LAST_POSITION is not.
        int itemsCount = -6;

        try {
            itemsCount = categoryItem.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL);
        } catch (MediaDBException e) {
        }

        try {
            // PLAY is offered for tracks, or for containers whose track count isn't 0, but never
            // for station items.
            if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS || itemsCount != 0) {
                if (itemType != IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_STATION)
                    addItemIfNotAdded(items, MENU_ITEM.PLAY);
            }

            final List<IMediaDB.CATEGORY_ITEM_CAPABILITY> capabilities = categoryItem.getSupportedCapabilities();
            for (IMediaDB.CATEGORY_ITEM_CAPABILITY capability : capabilities) {
                switch (capability) {
                    case CATEGORY_ITEM_CAPABILITY_ADD_TO_PLAYLIST:
                        addItemIfNotAdded(items, MENU_ITEM.ADD_TO_PLAYLIST);
                        break;
                    case CATEGORY_ITEM_CAPABILITY_DOWNLOAD: {
                        long download = categoryItem.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DOWNLOAD);
                        addItemIfNotAdded(items, (download > 0) ? MENU_ITEM.CLEAN_PLAYLIST : MENU_ITEM.DOWNLOAD_PLAYLIST);
                    }
                    break;
                    case CATEGORY_ITEM_CAPABILITY_FOLLOW: {
                        long follow = categoryItem.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FOLLOW);
                        addItemIfNotAdded(items, (follow > 0) ? MENU_ITEM.UNFOLLOW : MENU_ITEM.FOLLOW);
                    }
                    break;
                    case CATEGORY_ITEM_CAPABILITY_FAVORITE: {
                        long favorite = categoryItem.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE);
                        addItemIfNotAdded(items, (favorite > 0) ? MENU_ITEM.DELETE_FROM_FAVORITES : MENU_ITEM.ADD_TO_FAVORITES);
                    }
                    break;
                    case CATEGORY_ITEM_CAPABILITY_DELETE:
                        addItemIfNotAdded(items, MENU_ITEM.DELETE);
                        break;
                    case CATEGORY_ITEM_CAPABILITY_SAVE: {
                        long save = categoryItem.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SAVE);
                        addItemIfNotAdded(items, (save > 0) ? MENU_ITEM.REMOVE : MENU_ITEM.SAVE);
                    }
                    break;
                }
            }
        } catch (MediaDBException e) {
            e.printStackTrace();
        }

        // Resume is offered only for non-empty playlists that hold a songs category. Rename and
        // delete need the MUTABLE property and exclude the on-the-go playlist.
        if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS ||
                type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS) {
            if (itemsCount > 0) {
                try {
                    Category[] categories = categoryItem.getCategories();
                    for (Category category : categories) {
                        if (category.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
                            addItemIfNotAdded(items, MENU_ITEM.PLAY_FROM_LAST_POSITION);
                            break;
                        }
                    }
                } catch (MediaDBException e) {
                    e.printStackTrace();
                }
            }

            boolean mutable = categoryItem.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_MUTABLE) > 0;
            if (!CategoryItemUtils.isOnTheGoPlaylist(categoryItem) && mutable) {
                addItemIfNotAdded(items, MENU_ITEM.RENAME);
                addItemIfNotAdded(items, MENU_ITEM.DELETE);
            }
        }

        // A track inside a playlist model can be deleted from it when that playlist is the
        // on-the-go one or is mutable.
        switch (type) {
            case CATEGORY_TYPE_TRACKS:
            case CATEGORY_TYPE_SONGS:
                if (mModel != null &&
                        mModel instanceof IUICategoryItem) {
                    if (mModel.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
                        CategoryItem parent = ModelManager.getCategoryItem((IUICategoryItem)mModel);
                        if (parent != null &&
                                (CategoryItemUtils.isOnTheGoPlaylist(parent) ||
                                        parent.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_MUTABLE) > 0)) {
                            addItemIfNotAdded(items, MENU_ITEM.DELETE);
                        }
                    }
                }
                break;
        }

        // Offered only when no cover is stored; a database error while reading the cover simply
        // leaves the entry out.
        switch (type) {
            case CATEGORY_TYPE_TRACKS:
            case CATEGORY_TYPE_SONGS:
            case CATEGORY_TYPE_ALBUMS:
                try {
                    if (categoryItem.getCover() == null) {
                        addItemIfNotAdded(items, MENU_ITEM.UPDATE_COVER_ART);
                    }
                }catch (MediaDBException e){}

                break;
            default:
                break;
        }

        return items;
    }

    /**
     * DELETE can come from both a capability and the playlist checks; this keeps its first
     * position and avoids a duplicate entry.
     */
    private static void addItemIfNotAdded(List<MENU_ITEM> items, MENU_ITEM item) {
        if (!items.contains(item))
            items.add(item);
    }

    /**
     * Runs the chosen menu action. Property writes and deletions go to the pool thread;
     * navigation, toasts and dialogs happen on the calling thread.
     */
    @Override
    public void onAction(MENU_ITEM item, final IUICategoryItem uiItem) {
        final IBaseCategoryDataView view = view();
        switch (item) {
            // Opens the playlist picker activity with the database item as an extra.
            case ADD_TO_PLAYLIST:
                if (view != null) {
                    final Activity activity = view.getViewActivity();
                    if (activity != null) {
                        final CategoryItem categoryItem = ModelManager.getCategoryItem(uiItem);
                        Intent dialog = new Intent(activity, AddToPlaylistActivity.class);
                        dialog.putExtra("category_item", categoryItem);
                        activity.startActivity(dialog);
                    }

                }
                break;
            // The toast is shown only when the menu item carries a message resource (nonzero). The
            // property is written asynchronously as 1 for follow and 0 for unfollow.
            case FOLLOW:
            case UNFOLLOW: {
                final CategoryItem categoryItem = ModelManager.getCategoryItem(uiItem);
                if (categoryItem == null) {
                    break;
                }
                if (view != null && item.getAction() != 0){
                    view.showToastMessage(item.getAction());
                }
                setItemProperty(categoryItem, IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FOLLOW, (item == MENU_ITEM.FOLLOW ? 1 : 0));
            }
            break;
            case DOWNLOAD_PLAYLIST:
            case CLEAN_PLAYLIST: {
                final CategoryItem categoryItem = ModelManager.getCategoryItem(uiItem);
                if (categoryItem == null) {
                    break;
                }
                if (view != null && item.getAction() != 0)
                    view.showToastMessage(item.getAction());
                setItemProperty(categoryItem, IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DOWNLOAD, (item == MENU_ITEM.DOWNLOAD_PLAYLIST ? 1 : 0));
            }
            break;
            case SAVE:
            case REMOVE: {
                final CategoryItem categoryItem = ModelManager.getCategoryItem(uiItem);
                if (categoryItem == null)
                    break;
                if (view != null && item.getAction() != 0)
                    view.showToastMessage(item.getAction());
                setItemProperty(categoryItem, IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SAVE, (item == MENU_ITEM.SAVE ? 1 : 0));
            }
            break;
            case PLAY: {
                playCategoryItem(uiItem, 0, 0);
            }
            break;
            // A stored index of -1 becomes 0 and a negative seek becomes 0. Because play treats
            // index 0 as "use the path's index", resuming at index 0 falls back to the media
            // path's own index.
            case PLAY_FROM_LAST_POSITION: {
                IBaseCategoryDataView v = view();
                if (v != null) {
                    changeFragmentByCategoryItem(uiItem);
                }
                int trackIndex = (int) uiItem.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_TRACK_LISTENED_INDEX);
                if (trackIndex == -1) {
                    trackIndex = 0;
                }
                int seekTo = (int) uiItem.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED);
                if (seekTo < 0) {
                    seekTo = 0;
                }
                playCategoryItem(uiItem, trackIndex, seekTo);
            }
            break;
            // Tracks are removed through the songs category, and other types through their own
            // category.
            case DELETE: {
                final IMediaDB.CATEGORY_TYPE type =
                        uiItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS
                                ? IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS
                                : uiItem.getType();

                final IMediaControl.MediaState mediaState = getMediaState();

                // The track that is playing now can't be deleted
                if(UICategoryItemUtils.itemEquals(uiItem, mediaState.mTrack)){
                    if(view != null)
                        view.showToastMessage(R.string.tunein_error_unable_to_delete_playing_track);

                    break;
                }

                final IMediaDB mediaDB = StreamServiceConnection.get().getMediaDB();
                final CategoryItem categoryItem = ModelManager.getCategoryItem(uiItem);
                if (view != null) {
                    if (item.getAction() != 0)
                        view.showToastMessage(item.getAction());
                }
                // Runs on the single pool thread, so the DELETE property write and the removal
                // happen there; reloadData is posted back to the main thread. A MediaDBException
                // is only logged.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (categoryItem != null)
                                categoryItem.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DELETE, 1);
                            Category category = mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, type);
                            category.removeItem(uiItem.getID());
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    reloadData();
                                }
                            });
                        } catch (MediaDBException e) {
                            if(view != null){
                                switch (e.getType()){
                                    default:
                                    case CUSTOM:
                                        break;
                                }
                            }
                            Logger.e(TAG, e.getMessage(), e);
                        }
                    }
                };
                execute(runnable);
            }
            break;
            // Both add and remove send the same favorite button click, off the main thread; only
            // activity-backed views get it.
            case ADD_TO_FAVORITES:
            case DELETE_FROM_FAVORITES: {

                final Activity activity = view != null ? view.getViewActivity() : null;
                if (activity != null) {
                    final CategoryItem categoryItem = ModelManager.getCategoryItem(uiItem);
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                SideButtonHelper.sendClickEvent(activity, categoryItem, uiItem.getMediaPath(), IStreamService.UI_BUTTON.UI_BUTTON_FAVORITE);
                            } catch (IStreamService.StreamServiceException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    execute(runnable);
                }

            }
            break;
            // Only playlists can be renamed; anything else shows a toast instead.
            case RENAME:
                if (view != null && uiItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
                    view.onRenamePlaylist(uiItem);
                } else {
                    Logger.e("Item is NULL or not Playlist");
                    if (view != null)
                        view.showToastMessage("Item is NULL or not Playlist");
                }
                break;
            case UPDATE_COVER_ART:
                updateCover(uiItem);
                break;
        }
    }

    /**
     * Asks for the saved scroll to be reapplied after the reload. If a load is already running,
     * loadData ignores the call, but the flag stays set for that load.
     */
    protected void reloadData() {
        setFlag(Flags.NeedToRestoreState, true);
        loadData();
    }

    /**
     * Returns true only for an item with exactly one child category, of type songs, and starts
     * that playback itself. Playlists resume at their last index (-1 becomes 0) and last time as
     * stored. If getCategories throws, the result stays false.
     */
    private boolean autoPlayForHWCategoryItemWithOnlyTrack(IUICategoryItem uiCategoryItem) {
        CategoryItem category = ModelManager.getCategoryItem(uiCategoryItem);
        boolean result = false;
        if (category != null) {
            try {
                Category[] categories = category.getCategories();
                int trackIndex = 0;
                int seekTo = 0;
                result = (categories.length == 1 && categories[0].getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
                if (result) {
                    if (uiCategoryItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
                        trackIndex = (int) uiCategoryItem.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_TRACK_LISTENED_INDEX);
                        if (trackIndex == -1) {
                            trackIndex = 0;
                        }
                        seekTo = (int) uiCategoryItem.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED);
                    }
                    playCategoryItem(uiCategoryItem, trackIndex, seekTo);
                }
            } catch (MediaDBException e) {
            }
        }

        return result;
    }

    /**
     * A null item shows "Not found" instead of navigating.
     */
    private void changeFragmentByCategoryItem(IUICategoryItem uiCategoryItem) {
        IBaseCategoryDataView v = view();
        if (v != null) {
            if (uiCategoryItem != null) {
                v.changeFragmentByCategoryItem(uiCategoryItem);
            } else {
                v.showToastMessage("Not found");
            }
        }
    }

    /**
     * The write runs on the pool thread; a failure is only printed, and no view update follows.
     */
    private void setItemProperty(final CategoryItem categoryItem, final IMediaDB.CATEGORY_ITEM_PROPERTY property, final long value) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    categoryItem.setPropertyLong(property, value);
                } catch (MediaDBException e) {
                    e.printStackTrace();
                }
            }
        };

        execute(runnable);
    }

    /**
     * Needs an activity-backed view and a database item; otherwise nothing happens. On success the
     * list is redrawn and a toast is shown. A CoverNotFoundException thrown while creating the
     * updater shows the "no URLs" toast.
     */
    private void updateCover(final IUICategoryItem item) {
        final IBaseCategoryDataView v = view();
        Activity activity = v != null ? v.getViewActivity() : null;

        final CategoryItem categoryItem = ModelManager.getCategoryItem(item);
        if (categoryItem == null)
            return;
        if (activity != null) {
            try {
                new UpdateAlbumCoverArt(activity, categoryItem, new UpdateAlbumCoverArt.FinishListener() {
                    @Override
                    public void onFinish(boolean success) {
                        if (success) {
                            IBaseCategoryDataView v2 = view();
                            if (v2 != null) {
                                v2.updateList();
                                v2.showToastMessage(R.string.toast_cover_art_success);
                            }
                        }
                    }
                });
            } catch (CoverNotFoundException e) {
                Logger.e(e.getMessage());
                if ( v != null ) {
                    v.showToastMessage(R.string.coverartupdate_no_urls);
                }
            }
        }
    }

    /**
     * Hook run on each track change; subclasses override it to refresh their model.
     */
    protected void updateModelIfNeed() {
    }

    /**
     * State is saved while the view is still bound, because saveViewState reads the scroll from
     * it. The foreground callback is then swapped for the background one; removing it before
     * adding keeps it registered only once.
     */
    @Override
    public void unbindView() {
        if (mModel != null) {
            saveState();
        }

        final IStreamService streamService = mStreamService;
        if (streamService != null) {
            streamService.removeCallback(this);
            streamService.removeCallback(backgroundStreamServiceCallback);
            streamService.addCallback(backgroundStreamServiceCallback);
        }
        StreamServiceConnection.get().removeConnectListener(mConnectListener);
        super.unbindView();
    }

    // Called for service events while the view is unbound
    protected void onBackgroundEvent(IStreamService.SERVICE_EVENT event, Bundle extras) {
    }

    /**
     * Holds the view captured when it was posted, so the update targets that view even if another
     * is bound later.
     */
    static private final class UIUpdateListRunnable implements Runnable {
        private final IBaseCategoryDataView mView;

        @Override
        public void run() {
            mView.updateList();
        }

        private UIUpdateListRunnable(IBaseCategoryDataView view) {
            mView = view;
        }
    }

    /**
     * Ignores other category types. When idle and a view is bound, it shows progress and reloads,
     * or loads if nothing has loaded yet. The active row is marked for recomputation on the next
     * callback either way.
     */
    protected void updateUI(IMediaDB.CATEGORY_TYPE type) {

        final Model model = mModel;
        if (model != null && model.getType() == type) {
            setFlag(Flags.NeedToUpdateActivePosition, true);
            if (!getFlag(Flags.IsDataLoading)) {
                IBaseCategoryDataView v = view();
                if (v != null) {
                    v.showLoadingProgressBar();
                    if (getFlag(Flags.IsDataLoaded))
                        reloadData();
                    else
                        loadData();
                }
            }
            updateView();
        }
    }

    /**
     * While loading, only progress is shown. Otherwise data appears, and a pending restore
     * reapplies the scroll and, after the first load, the remembered empty state.
     */
    @Override
    protected void updateView() {
        IBaseCategoryDataView view = view();
        if (view != null) {
            if (getFlag(Flags.IsDataLoading)) {
                view.showLoadingProgressBar();
            } else {
                view.showData();
                view.hideLoadingProgressBar();

                if (getFlag(Flags.NeedToRestoreState)) {
                    restoreState();
                    if(getFlag(Flags.IsDataInit))
                        showEmptyView(mEmptyViewState);
                }
            }
        }
    }

    /**
     * super.bindView runs first so view() returns the new view. A presenter that has already
     * loaded or is loading just restores focus; otherwise it starts the first load.
     */
    @Override
    public void bindView(View view) {
        super.bindView(view);
        if (getFlag(Flags.IsDataInit) || loadingInProgress()) {
            checkLastFocusedPosition();
        } else {
            view.showLoadingProgressBar();
            loadData();
        }

        // The connect listener registers callbacks and starts a load if none has run; the active
        // row is refreshed right away when data already exists.
        StreamServiceConnection.get().addConnectListenerOld(mConnectListener).connectStreamPlayerService();
        if (getFlag(Flags.IsDataInit))
            updateActiveState(getMediaState());

        if (mModel != null)
            UIMediaPathUtils.saveUIMediaPath(mModel);
    }

    /**
     * On connect, the foreground callback is added before the background one is removed, so
     * service events keep arriving during the swap.
     */
    private StreamServiceConnection.OnConnectListener mConnectListener = new StreamServiceConnection.OnConnectListener() {
        @Override
        public void onConnect(IStreamService streamService) {
            super.onConnect(streamService);

            mStreamService = streamService;

            mInternetAvailable = streamService.isInternetAvailable();

            streamService.addCallback(BaseCategoryDataPresenter.this);
            mStreamService.removeCallback(backgroundStreamServiceCallback);

            // Starts the first load here only when bindView hasn't already started one.
            if (!BaseCategoryDataPresenter.this.getFlag(Flags.IsDataInit) &&
                    !BaseCategoryDataPresenter.this.getFlag(Flags.IsDataLoading)) {

                loadData();
            }
        }

        @Override
        public void onDisconnect() {
            super.onDisconnect();
            if (mStreamService != null)
                mStreamService.removeCallback(BaseCategoryDataPresenter.this);
        }
    };

    /**
     * Active while no view is bound: it marks the model for update on screen-off and forwards
     * every event to onBackgroundEvent.
     */
    private final IStreamService.IStreamServiceCallback backgroundStreamServiceCallback = new IStreamService.IStreamServiceCallback() {
        @Override
        public void onMediaStateChanged(IMediaControl.MEDIA_CONTROL_ORIGIN origin, IMediaControl.MEDIA_STATE_CHANGED_EVENT event, IMediaControl.MediaState mediaState) {

        }

        @Override
        public void onEvent(IStreamService.SERVICE_EVENT event, Bundle extras) {

            switch (event) {
                case SERVICE_EVENT_SCREEN_OFF:
                    setFlag(Flags.NeedUpdateModel, true);
                    break;
            }

            onBackgroundEvent(event, extras);
        }
    };

    /**
     * Events from other origins are replaced by the GUI-origin state. The list is redrawn only
     * when the active row moved. The last-known state is recorded so the next icon check doesn't
     * redraw for the same state.
     */
    private void updateStateChangedTrack(IMediaControl.MEDIA_CONTROL_ORIGIN origin, IMediaControl.MediaState mediaState) {
        int prevActive = mActivePosition;
        if (origin != IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI)
            mediaState = getMediaState();
        updateActiveState(mediaState);
        if (prevActive != mActivePosition) {
            updateList();
        }

        mLastKnownPlaybackState = mediaState.mPlaybackState;
        mLastKnownWaiting = mediaState.mIsWaiting;
    }

    /**
     * Updates the view directly on the main thread and otherwise posts the update through the UI
     * executor.
     */
    private void updateList() {
        IBaseCategoryDataView view = view();
        if (view != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                view.updateList();
            } else {
                DefaultExecutorSupplier.getInstance().executeUI(new UIUpdateListRunnable(view));
            }
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a Looper thread,
     * normally the main one. The 50 ms delay gives the list time to lay out before focus is
     * requested.
     */
    protected void requestFocusPlayedItem(final int pos){
        if(FocusHelper.isVlineKeyActive()) {

            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            IBaseCategoryDataView view = view();
                            if(view != null) {
                                view.focusItem(pos);
                            }
                        }
                    }, 50);
        }
    }

}
