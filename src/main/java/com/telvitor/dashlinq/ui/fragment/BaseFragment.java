/*
 * Shows one media-database category as a list and lets the user browse it, open a long-press
 * context menu on an item, and start playback. Subclasses supply the list view, the adapter and
 * the data loading. Stream service events, delayed reloads and scroll restores all go through one
 * Handler on the main looper, so they run on the UI thread in the order they are queued. Playback
 * first resolves a clicked item into a MediaPath; if the host activity reports that the data is
 * not cached, a background task fetches the tracks and tries again. The scroll position is saved
 * to plugin preferences under keys built from TAG and restored after each reload.
 */
package com.telvitor.dashlinq.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.activity.BaseFragmentActivity;
import com.telvitor.dashlinq.ui.activity.CategoryActivity;
import com.telvitor.dashlinq.ui.activity.MainActivity;
import com.telvitor.dashlinq.ui.activity.RenamePlaylist;
import com.telvitor.dashlinq.ui.adapter.UniversalListAdapter;
import com.telvitor.dashlinq.ui.customElements.FastScrollLetterView;
import com.telvitor.dashlinq.ui.dialogs.CustomMenuActivity;
import com.telvitor.dashlinq.ui.listeners.IDialog;
import com.telvitor.dashlinq.ui.model.ViewHolder;
import com.telvitor.dashlinq.utils.MediaPathUtils;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.dashlinq.utils.SideButtonHelper;
import com.telvitor.dashlinq.utils.UtilsOld;
import com.telvitor.dashlinq.utils.cover.CoverNotFoundException;
import com.telvitor.dashlinq.utils.cover.search.UpdateAlbumCoverArt;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.MediaPath;
import com.telvitor.plugin.IPlugin;
import com.telvitor.utils.AbsListViewUtils;
import com.telvitor.utils.Logger;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Subclasses supply getRootView, initAdapter, loadData and changeDataIntoAdapter. The host
 * activity must implement IDialog, because onAttach casts it to that type. The fragment gets
 * stream service callbacks only between onStart and onStop.
 */
public abstract class BaseFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, IStreamService.IStreamServiceCallback {

    /**
     * Bundle key under which onSaveInstanceState stores mMediaPath and onActivityCreated reads it
     * back.
     */
    public static final String EXTRA_KEY_MEDIA_DATA = "mediaData";

    /**
     * Written only while a cover update is running, so that onActivityCreated can start
     * updateCover again after the fragment is recreated.
     */
    public static final String EXTRA_KEY_SHOW_UPDATE_COVER_DIALOG = "showUpdateCoverDialog";
    /**
     * Fragment argument key for an int array of track IDs; when it is present, a long-pressed
     * track is played from that array through playTrackThroughOnTheGo.
     */
    public static final String EXTRA_KEY_ITEMS = "items";
    public static final String EXTRA_KEY_SHOW_ALL_TRACKS_WITH_CATEGORY_ITEM = "showAllTracksWithCategoryItem";

    /**
     * These four keys save the long-press context, so that a menu result arriving after the
     * fragment is recreated still finds its item, category and position.
     */
    public static final String EXTRA_LONG_CLICK_CATEGORY = "LONG_CLICK_CATEGORY";
    public static final String EXTRA_LONG_CLICK_ITEM = "LONG_CLICK_ITEM";
    public static final String EXTRA_LONG_CLICK_POSITION = "LONG_CLICK_POSITION";
    public static final String EXTRA_IS_PREV_CUSTOM_MENU_ACTIVITY = "IS_PREV_CUSTOM_MENU_ACTIVITY";

    /**
     * Set in onAttach(Activity) and also used as the IDialog for toasts; this overload is the only
     * place it is set.
     */
    protected Activity mActivity;
    /**
     * Read by the SCROLL_LIST_VIEW and sync-finished cases of the handler; the scroll case does
     * nothing while it is null.
     */
    protected AbsListView mListView;
    protected IDialog mDialog;
    /**
     * The row view that was long-pressed last; it is redrawn when a cover update for that item
     * succeeds.
     */
    protected View mLongClickView = null;
    protected UniversalListAdapter mAdapter;

    /**
     * Parent item whose children this screen lists; null at a category root. Update events are
     * matched against it, track indexes are looked up in it, and it is passed to the menu as
     * parentCatItem.
     */
    @Nullable
    protected CategoryItem mCategoryInstance;
    public IMediaDB.CATEGORY_TYPE mCategoryType;
    /**
     * Path from the root category to this screen. Every playback call clones it before extending
     * it, so the stored path is left unchanged.
     */
    protected MediaPath mMediaPath;

    /**
     * Long-press state, filled by onItemLongClick and read when the menu result arrives. The
     * category is loaded lazily by getLongClickCategory.
     */
    @Nullable
    protected CategoryItem mLongClickItem = null;
    @Nullable
    protected Category mLongClickCategory = null;
    protected int mLongClickItemPosition = 0;

    /**
     * Set by reloadData and by the runnable queued in onResume; changeFragment reloads fully while
     * this is false and otherwise only refreshes the adapter.
     */
    protected boolean mIsFragmentLoaded;
    /**
     * Set to true when the context menu is opened; it is also saved and restored with the instance
     * state.
     */
    public boolean mIsPrevCustomMenuActivity;

    @Nullable
    private ProgressBar mProgressBar;
    @Nullable
    private TextView mEmptyTextView;
    /**
     * True between the sync-started and sync-finished service events; while it is set,
     * setProgressBarVisibility keeps the bar visible whatever it is asked to do.
     */
    private boolean mIsScannedMediaDB;
    /**
     * True from the start of updateCover until its listener fires or it throws;
     * onSaveInstanceState writes the flag only while it is true.
     */
    private boolean mShowUpdateCoverDialog;

    protected FastScrollLetterView mFastScrollLetterView;
    /**
     * Passes the adapter's position and scroll-state callbacks to the fast-scroll letter view;
     * onResume attaches it. The null checks cover layouts that have no fastScrollLetterView.
     */
    private UniversalListAdapter.IChangePosition mPositionListener = new UniversalListAdapter.IChangePosition() {
        @Override
        public void onPosition(int position) {
            if (mFastScrollLetterView != null) {
                mFastScrollLetterView.onPosition(position);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (mFastScrollLetterView != null) {
                mFastScrollLetterView.onScrollStateChanged(view, scrollState);
            }
        }
    };

    /**
     * At most one of each task is tracked; starting a new one cancels the previous one with
     * interruption allowed.
     */
    private PlayCategoryItemTask mPlayCategoryItemTask;
    private ToggleFavoritePropertyTask mToggleFavoritePropertyTask;

    /**
     * Request code for the rename screen; a RESULT_OK reply reloads the playlist views.
     */
    public static final int REQUEST_CODE_RENAME_PLAYLIST = 32;

    /**
     * Used both as the log tag and as the prefix of the preference keys TAG_index and TAG_offset,
     * so fragments that share a TAG also share their saved scroll position.
     */
    protected String TAG;

    /**
     * Also turns on the options menu for every subclass.
     */
    public BaseFragment(String TAG) {
        super();
        this.TAG = TAG;
        this.setHasOptionsMenu(true);
    }

    @NonNull
    protected static Category getCategory(@Nullable final IMediaDB.CATEGORY_TYPE type) throws MediaDBException {
        IMediaDB mediaDB = getMediaDB();
        if (type == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }
        return mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, type);
    }

    /**
     * Reads the database from the shared StreamServiceConnection instead of keeping a reference in
     * the fragment.
     */
    protected static IMediaDB getMediaDB() {
        return StreamServiceConnection.get().getMediaDB();
    }

    /**
     * Fetches the leaf tracks of the path's last item off the main thread at async priority, then
     * calls playCategoryItem(MediaPath) again. It holds the fragment through a WeakReference, so a
     * pending task does not keep a destroyed fragment in memory.
     */
    private static final class PlayCategoryItemTask extends AsyncTask<Void, Void, Void> {
        @NonNull
        private final WeakReference<BaseFragment> mWeakFrag;
        @NonNull
        private MediaPath mMediaPath;
        @Nullable
        private MediaDBException mException;

        private PlayCategoryItemTask(@NonNull BaseFragment fragment, @NonNull MediaPath mediaPath) {
            mWeakFrag = new WeakReference<>(fragment);
            mMediaPath = mediaPath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Null once the fragment has been garbage-collected; in that case the progress bar is
            // not shown.
            final BaseFragment fragment = mWeakFrag.get();
            if (fragment != null) {
                fragment.setProgressBarVisibility(View.VISIBLE);
            }
        }

        @Override
        @Nullable
        protected Void doInBackground(final Void... params) {
            try {
                // The track array that comes back is not kept; what matters is that the fetch
                // completes before onPostExecute retries playback.
                final CategoryItem categoryItem = MediaPathUtils.getLastItem(this.mMediaPath, getMediaDB());
                if (categoryItem != null) {
                    categoryItem.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
                }
            } catch (MediaDBException e) {
                e.printStackTrace();
                // Recorded so that onPostExecute hides the progress bar but skips the retry.
                mException = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            final BaseFragment fragment = mWeakFrag.get();
            if (fragment != null) {
                // Act only if this task was not replaced and the screen is still alive;
                // otherwise the progress bar is left as is. Retry only if the fetch succeeded.
                if (!isCancelled() && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                    fragment.setProgressBarVisibility(View.INVISIBLE);
                    if (mException == null) {
                        fragment.playCategoryItem(mMediaPath);
                    }
                }
            }
        }
    }

    /**
     * Sends the favorite side-button click for one item on a pool thread. Both ADD_TO_FAVORITES
     * and DELETE_FROM_FAVORITES send this same event, so the result depends on the item's current
     * state in the service. If the activity behind the SoftReference has been collected, nothing
     * is sent.
     */
    private static final class ToggleFavoritePropertyTask extends AsyncTask<Void, Void, Void> {
        private SoftReference<Activity> mSoftActivity;
        private CategoryItem mItem;

        private ToggleFavoritePropertyTask(@NonNull Activity activity, @Nullable CategoryItem item) {
            mItem = item;
            mSoftActivity = new SoftReference<>(activity);
        }

        @Override
        @Nullable
        protected Void doInBackground(final Void... params) {
            final Activity activity = mSoftActivity.get();
            if (activity != null) {
                try {
                    SideButtonHelper.sendClickEvent(activity, mItem, null, IStreamService.UI_BUTTON.UI_BUTTON_FAVORITE);
                } catch (IStreamService.StreamServiceException e) {
                    Logger.e(ToggleFavoritePropertyTask.class.getSimpleName(), e.getMessage(), e);
                }
            }
            return null;
        }
    }

    /**
     * A null item does nothing. Otherwise any earlier toggle is cancelled first, so only the
     * latest request is tracked.
     */
    private void toggleFavoritePropertyTask(@Nullable final CategoryItem item) {
        if (item != null) {
            if (mToggleFavoritePropertyTask != null) {
                mToggleFavoritePropertyTask.cancel(true);
            }
            mToggleFavoritePropertyTask = new ToggleFavoritePropertyTask(getActivity(), item);
            mToggleFavoritePropertyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The flag is raised before the UpdateAlbumCoverArt constructor runs, because that constructor
     * may throw CoverNotFoundException at once; the catch then lowers the flag and shows the
     * no-URLs toast. On success the listener redraws the long-pressed row, and refreshes the whole
     * adapter only while this fragment is visible to the user.
     */
    private void updateCover(final CategoryItem item) {
        try {
            mShowUpdateCoverDialog = true;
            new UpdateAlbumCoverArt(mActivity, item, new UpdateAlbumCoverArt.FinishListener() {
                @Override
                public void onFinish(final boolean success) {
                    mShowUpdateCoverDialog = false;
                    Logger.d(TAG, "Update cover finished: " + success);
                    if (success) {
                        if (mLongClickView != null) {
                            mLongClickView.invalidate();
                        }
                        if (getUserVisibleHint()) {
                            notifyDataSetChanged();
                        }
                        mDialog.showToast(R.string.toast_cover_art_success);
                    }
                }
            });
        } catch (CoverNotFoundException e) {
            Logger.e(e.getMessage());
            mDialog.showToast(R.string.coverartupdate_no_urls);
            mShowUpdateCoverDialog = false;
        }
    }

    /**
     * Walks only the row views that currently exist in the list; each row's ViewHolder decides
     * whether catItem is its own item. Nothing happens for a null item or while the fragment is
     * not visible.
     */
    public void changeCachingProgress(@Nullable CategoryItem catItem, final int caching) {
        if (catItem != null && getUserVisibleHint()) {
            AbsListView root = getRootView();
            if (root != null) {
                int childCount = root.getChildCount();
                for (int i = 0; i < childCount; ++i) {
                    View viewByTag = root.getChildAt(i);
                    Object tag = viewByTag.getTag();
                    if (tag instanceof ViewHolder) {
                        ((ViewHolder) tag).changeCachingProgress(catItem, caching);
                    }
                }
            }
        }
    }

    public abstract void changeDataIntoAdapter(CategoryItem catItem);

    /**
     * Lets a caller switch to this fragment cheaply: the data is loaded the first time, and after
     * that the adapter is only redrawn.
     */
    public void changeFragment() {
        if (!mIsFragmentLoaded) {
            reloadData();
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Both clean methods notify the adapter afterwards so the list redraws at once;
     * cleanAllAdapterData is the one used when the plugin is deactivated.
     */
    public void cleanAdapterData() {
        if (mAdapter != null) {
            mAdapter.clean();
            mAdapter.notifyDataSetChanged();
        }
    }

    public void cleanAllAdapterData() {
        if (mAdapter != null) {
            mAdapter.cleanAll();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The default does not consume any touch; subclasses override it to intercept touches.
     */
    public boolean dispatchTouchEvent(@NonNull MotionEvent event) {
        return false;
    }

    public CategoryItem getCategoryInstance() {
        return mCategoryInstance;
    }

    public IDialog getDialog() {
        return this.mDialog;
    }

    @NonNull
    protected Category getFragmentCategory() throws MediaDBException {
        return getCategory(this.mCategoryType);
    }

    public IMediaDB.CATEGORY_TYPE getFragmentType() {
        return this.mCategoryType;
    }

    /**
     * Falls back to this fragment's own category and caches it, so later menu actions reuse it; it
     * throws if mCategoryType is null.
     */
    protected Category getLongClickCategory() throws MediaDBException {
        if (mLongClickCategory == null) {
            mLongClickCategory = getFragmentCategory();
        }
        return mLongClickCategory;
    }

    public int getLongClickItemPosition() {
        return mLongClickItemPosition;
    }

    @Nullable
    protected String getMessageFromMediaDBException(@Nullable final MediaDBException mediaDBException) {
        return getMessageFromMediaDBException(mediaDBException, mCategoryType);
    }

    @Nullable
    protected String getMessageFromMediaDBException(@Nullable final MediaDBException mediaDBException, @NonNull IMediaDB.CATEGORY_TYPE categoryType) {
        if (mediaDBException != null && isAdded()) {
            switch (mediaDBException.getType()) {
                case MEDIADB_EXCEPTION_NO_ITEM_FOUND: {
                    if (categoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) {
                        return "0 " + getString(R.string.items);
                    } else {
                        return String.format(Locale.US, getString(R.string.exception_no_items_found), Category.getTitle(categoryType));
                    }
                }
                case MEDIADB_EXCEPTION_NATIVE_ERROR: {
                    return getString(R.string.exception_local_db);
                }
                case MEDIADB_EXCEPTION_NETWORK_ERROR: {
                    return getString(R.string.exception_network_error);
                }
                case MEDIADB_EXCEPTION_NOT_LOGGED: {
                    return getString(R.string.exception_not_logged);
                }
                case MEDIADB_EXCEPTION_INTERNET_NOT_CONNECTED: {
                    return String.format(Locale.US, getString(R.string.exception_internet_not_connected), Category.getTitle(categoryType));
                }
            }
        }
        return null;
    }

    @NonNull
    protected PluginPreferences getPluginPreferences(final IPlugin.PLUGIN_PREFERENCES_TYPE type) {
        try {
            IStreamService service = StreamServiceConnection.getService();
            PluginPreferences preferences = service.getPluginPreferences(type);
            if (preferences != null) {
                return preferences;
            }
        } catch (IStreamService.StreamServiceException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
        Logger.e("Create default PluginPreferences");
        return new PluginPreferences(null, IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL);
    }

    public abstract AbsListView getRootView();

    public abstract void initAdapter(Context context);

    /**
     * Runs only when the layout has the letter view and the category type is known; the parent
     * item may be null.
     */
    protected void initFastScrollLetterView() {
        if (mFastScrollLetterView != null && mCategoryType != null) {
            mFastScrollLetterView.initFastScrollLetterView(mCategoryInstance, mCategoryType);
        }
    }

    /**
     * Inside CategoryActivity the jump is sent back as a result and the screen closes; in
     * MainActivity it is handled in place. Any other host ignores it.
     */
    public void jumpToCategoryItem(@NonNull IMediaDB.CATEGORY_TYPE type, @NonNull CategoryItem categoryItem) {
        final Activity activity = getActivity();
        if (activity instanceof CategoryActivity) {
            // Hand the jump target back to the caller and close this screen
            Intent intent = new Intent();
            intent.putExtra("jumpNoFragmentCategoryType", type);
            intent.putExtra("jumpNoFragmentCategoryItem", categoryItem);
            // The caller reads result code REQUEST_CODE_JUMP_ON_FRAGMENT together with the two jump
            // extras; all three must stay in step with it.
            activity.setResult(MainActivity.REQUEST_CODE_JUMP_ON_FRAGMENT, intent);
            activity.finish();
        } else if (activity instanceof MainActivity) {
            ((MainActivity) activity).jumpToCategoryItem(type, categoryItem);
        }
    }

    /**
     * Hides the letter overlay so it does not stay on screen after the user leaves this fragment.
     */
    public void leftTheFragment() {
        if (mFastScrollLetterView != null) {
            mFastScrollLetterView.hide();
        }
    }

    public abstract void loadData();

    @UiThread
    public void needUpdateDataByCategoryItem(@Nullable final IMediaDB.CATEGORY_TYPE type, final int id) {
        if (type == this.mCategoryType && id == -1) {
            reloadData();
        } else {
            CategoryItem categoryItem = mCategoryInstance;
            if (categoryItem != null) {
                if (type == categoryItem.getType() && id == categoryItem.getID()) {
                    reloadData();
                }
            }
        }
    }

    public void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            mMediaPath = (MediaPath) savedInstanceState.getSerializable(EXTRA_KEY_MEDIA_DATA);
            mLongClickCategory = (Category) savedInstanceState.getSerializable(EXTRA_LONG_CLICK_CATEGORY);
            mLongClickItem = (CategoryItem) savedInstanceState.getSerializable(EXTRA_LONG_CLICK_ITEM);
            mLongClickItemPosition = savedInstanceState.getInt(EXTRA_LONG_CLICK_POSITION);
            mIsPrevCustomMenuActivity = savedInstanceState.getBoolean(EXTRA_IS_PREV_CUSTOM_MENU_ACTIVITY);
            boolean showUpdateCover = savedInstanceState.getBoolean(EXTRA_KEY_SHOW_UPDATE_COVER_DIALOG, false);
            if (showUpdateCover) {
                updateCover(mLongClickItem);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            if (Logger.DEBUG) {
                Logger.w(TAG, "onActivityResult, resultCode != RESULT_OK");
            }
            return;
        }

        switch (requestCode) {
            // Context menu started from startMenuActivity()
            case CustomMenuActivity.CONTEXT_MENU_REQUEST: {
                if (getUserVisibleHint()) {
                    CategoryItem item = mLongClickItem;

                    // Null when no long-pressed item was recorded or restored.
                    if (item == null) {
                        Toast.makeText(getContext(), "Error, category item is null", Toast.LENGTH_LONG).show();
                    } else {
                        // Get menu item from bundle
                        CustomMenuActivity.MENU_ITEM menuItem = (CustomMenuActivity.MENU_ITEM) data.getSerializableExtra("context_menu_response");

                        if (Logger.DEBUG) {
                            Logger.d(TAG, "onClick menu item= " + menuItem);
                        }

                        try {
                            IStreamService service = StreamServiceConnection.getService();

                            switch (menuItem) {
                                case DELETE: {
                                    // The item currently playing cannot be deleted; it is compared
                                    // with the media state's track.
                                    IMediaControl.MediaState mediaState = StreamServiceConnection.get().getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
                                    if (!item.itemEquals(mediaState.mTrack)) {
                                        try {
                                            // Returns right after the service call; a
                                            // MediaDBException from getLongClickCategory falls
                                            // through to the break.
                                            if (!service.onContextMenuItemClick(this, menuItem, getLongClickCategory(), item)) {
                                                Toast.makeText(getContext(), "Category item not deleted", Toast.LENGTH_LONG).show();
                                            }
                                            return;
                                        } catch (MediaDBException e) {
                                            Logger.e(TAG, e.getMessage(), e);
                                        }
                                    } else {
                                        Toast.makeText(getContext(), R.string.tunein_error_unable_to_delete_playing_track, Toast.LENGTH_LONG).show();
                                    }
                                    break;
                                }
                                // Both choices go to the same toggle task, which sends one
                                // favorite button event.
                                case ADD_TO_FAVORITES:
                                case DELETE_FROM_FAVORITES: {
                                    toggleFavoritePropertyTask(item);
                                    break;
                                }
                                case JUMP_TO_ALBUM: {
                                    jumpToCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, item);
                                    break;
                                }
                                case JUMP_TO_ARTIST: {
                                    jumpToCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS, item);
                                    break;
                                }
                                case JUMP_TO_FOLDER: {
                                    jumpToCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, item);
                                    break;
                                }
                                case UPDATE_COVER_ART: {
                                    if (Logger.DEBUG) {
                                        Logger.i(item.toString());
                                    }
                                    updateCover(item);
                                    break;
                                }
                                case RENAME: {
                                    if (item == null || item.getType() != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
                                        Logger.e("Item is NULL or not Playlist");
                                        mDialog.showToast("Item is NULL or not Playlist");
                                    } else {
                                        Intent intent = new Intent(getContext(), RenamePlaylist.class);

                                        intent.putExtra("pl_id", item.getID());
                                        intent.putExtra("pl_title", item.getTitle());
                                        startActivityForResult(intent, REQUEST_CODE_RENAME_PLAYLIST);
                                    }
                                    break;
                                }
                                case PLAY: {
                                    playCategoryItem(item);
                                    break;
                                }
                                case PLAY_FROM_LAST_POSITION: {
                                    // Opens the item's screen, then plays from the stored
                                    // last-listened index. The stored value -1 means no position
                                    // is saved and becomes 0; a stored 5 starts at the sixth
                                    // track.
                                    CategoryActivity.start(this.mActivity, this.mMediaPath.clone().add(item));
                                    int lastIndex = (int) item.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_TRACK_LISTENED_INDEX);
                                    if (lastIndex == -1) {
                                        lastIndex = 0;
                                    }
                                    playCategoryItem(this.mMediaPath.clone().add(item).setTrackIndex(lastIndex));
                                    break;
                                }
                                case PLAY_FROM_BEGINNING: {
                                    PluginPreferences preferences = service.getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID);
                                    if (preferences != null) {
                                        // The stream service keeps where a playlist was left on the item.
                                        try {
                                            // Clearing the stored index to -1 and the time to 0
                                            // makes a later PLAY_FROM_LAST_POSITION start at the
                                            // top. A failure here is only logged, and playback
                                            // still starts at track 0.
                                            item.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_TRACK_LISTENED_INDEX, -1);
                                            item.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED, 0);
                                        } catch (MediaDBException e) {
                                            Logger.e(TAG, e.getMessage(), e);
                                        }
                                        CategoryActivity.start(this.mActivity, this.mMediaPath.clone().add(item));
                                        playCategoryItem(this.mMediaPath.clone().add(item).setTrackIndex(0));
                                    } else {
                                        Logger.e("plugin preferences is null");
                                        mDialog.showToast("plugin preferences is null");
                                    }
                                    break;
                                }
                                // Any other menu item goes to the service together with the
                                // long-press category and item.
                                default: {
                                    try {
                                        service.onContextMenuItemClick(this, menuItem, getLongClickCategory(), item);
                                    } catch (MediaDBException e) {
                                        Logger.e(TAG, e.getMessage(), e);
                                    }
                                }
                            }
                        } catch (IStreamService.StreamServiceException e) {
                            Logger.e(TAG, e.getMessage(), e);
                        }
                    }
                }
                break;
            }
            // Reloads this screen if it lists playlists, so a renamed title shows up.
            case REQUEST_CODE_RENAME_PLAYLIST: {
                if (getUserVisibleHint()) {
                    this.needUpdateDataByCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, -1);
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
        this.mDialog = (IDialog) this.mActivity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Drops every pending message and delayed runnable, including the reload queued by onResume,
     * so none of them runs after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mUIHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroyView() {
        this.saveListState();
        super.onDestroyView();
    }

    @Override
    public void onEvent(@NonNull final IStreamService.SERVICE_EVENT event, @Nullable Bundle arg) {
        if (Logger.DEBUG) {
            Logger.v(TAG, "event= " + event);
        }

        switch (event) {
            case SERVICE_EVENT_UPDATE_UI: {
                if (arg != null) {
                    IMediaDB.CATEGORY_TYPE type = (IMediaDB.CATEGORY_TYPE) arg.getSerializable("EVENT_ARG_UPDATE_UI_CATEGORY_TYPE");
                    int id = arg.getInt("EVENT_ARG_UPDATE_UI_CATEGORY_ITEM_ID", -1);
                    CategoryItem categoryItem = mCategoryInstance;
                    // Same matching rule as needUpdateDataByCategoryItem. A pending reload is
                    // removed first, so a burst of update events leads to one reload.
                    if ((type == mCategoryType && id == -1) || (categoryItem != null && type == categoryItem.getType() && id == categoryItem.getID())) {
                        this.mUIHandler.removeMessages(HANDLER_MSG_RELOAD_DATA);
                        this.mUIHandler.obtainMessage(HANDLER_MSG_RELOAD_DATA, arg).sendToTarget();
                    }
                } else {
                    Logger.w(TAG, "event= " + event + ", bundle is NULL");
                }
                break;
            }
            case SERVICE_EVENT_PLUGIN_STATE_DEACTIVATE: {
                cleanAllAdapterData();
                break;
            }
            case SERVICE_EVENT_PLUGIN_STATE_ACTIVATE: {
                this.sendMessageToHandler(HANDLER_MSG_FRAGMENT_EVENT_RELOAD_DATA_INTO_FRAGMENT);
                break;
            }
            case SERVICE_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_STARTED: {
                // The flag is set before the message is queued, so any progress-bar change made in
                // the meantime already keeps the bar visible.
                mIsScannedMediaDB = true;
                this.sendMessageToHandler(HANDLER_MSG_SERVICE_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_STARTED);
                break;
            }
            case SERVICE_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_FINISHED: {
                mIsScannedMediaDB = false;
                this.sendMessageToHandler(HANDLER_MSG_SERVICE_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_FINISHED);
                break;
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        this.mLongClickView = view;

        boolean isJumpOnlyFolder = mCategoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS && getActivity() instanceof CategoryActivity;

        // The adapter must return CategoryItem objects, otherwise this cast throws.
        mLongClickItem = (CategoryItem) parent.getItemAtPosition(position);
        mLongClickItemPosition = position;

        if (mLongClickItem != null) {
            if (Logger.DEBUG) {
                Logger.i(mLongClickItem.toString());
            }
            startMenuActivity(isJumpOnlyFolder);
        }

        return true;
    }

    @Override
    public void onMediaStateChanged(@NonNull IMediaControl.MEDIA_CONTROL_ORIGIN origin, @NonNull IMediaControl.MEDIA_STATE_CHANGED_EVENT event, @NonNull IMediaControl.MediaState info) {
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Logger.DEBUG) {
            Logger.v(TAG, " Fragment on Paused");
        }

        // Saving here as well as in onDestroyView keeps the position when the fragment is only
        // paused.
        this.saveListState();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter != null) {
            this.getRootView().setOnScrollListener(mAdapter);
            mAdapter.setPositionListener(mPositionListener);
        }
        int delay = 0;
        if (!getUserVisibleHint()) {
            delay = 1000;
        }
        mUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mIsFragmentLoaded = true;
                reloadData();
            }
        }, delay);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(EXTRA_KEY_MEDIA_DATA, mMediaPath);
        outState.putSerializable(EXTRA_LONG_CLICK_CATEGORY, mLongClickCategory);
        outState.putSerializable(EXTRA_LONG_CLICK_ITEM, mLongClickItem);
        outState.putInt(EXTRA_LONG_CLICK_POSITION, mLongClickItemPosition);
        outState.putBoolean(EXTRA_IS_PREV_CUSTOM_MENU_ACTIVITY, mIsPrevCustomMenuActivity);

        if (mShowUpdateCoverDialog) {
            outState.putBoolean(EXTRA_KEY_SHOW_UPDATE_COVER_DIALOG, true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        StreamServiceConnection.get().addCallback(this);
    }

    @Override
    public void onStop() {
        StreamServiceConnection.get().removeCallback(this);
        super.onStop();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFastScrollLetterView = (FastScrollLetterView) view.findViewById(R.id.fastScrollLetterView);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_view);
        mEmptyTextView = (TextView) view.findViewById(R.id.empty_text);

        if (mAdapter == null) {
            this.initAdapter(mActivity);
        }
    }

    /**
     * Turns a clicked item into a container item and a track index, then plays the resulting path.
     * A non-track item plays itself from index 0. For tracks, getArguments() must be non-null. A
     * position that is still -1 at the guard below means the track was not found, and nothing
     * plays.
     */
    protected void playCategoryItem(CategoryItem item) {
        try {
            int position = 0;
            switch (item.getType()) {
                case CATEGORY_TYPE_TRACKS: {
                    if (getArguments().containsKey(EXTRA_KEY_ITEMS)) {
                        playTrackThroughOnTheGo(getArguments().getIntArray(EXTRA_KEY_ITEMS), mLongClickItemPosition);
                        break;
                    }
                    position = -1;
                    // Folder and station screens look for the track inside its first folder. For
                    // example, if the folder's tracks are [10, 42, 7] and the clicked ID is 42,
                    // then position becomes 1 and item becomes the folder.
                    if (mCategoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS || mCategoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS) {
                        int trackID = item.getID();
                        CategoryItem categoryItem = item.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, 0);
                        int[] items = categoryItem.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
                        for (int i = 0; i < items.length; i++) {
                            if (trackID == items[i]) {
                                position = i;
                                item = categoryItem;
                                break;
                            }
                        }
                        break;
                    }
                    // Reaching this line requires the item to be a TrackCategoryItem.
                    TrackCategoryItem trackCategoryItem = (TrackCategoryItem) item;
                    final Activity activity = getActivity();
                    // Inside CategoryActivity the index is taken within the parent item, and the
                    // parent becomes the item that is played.
                    if (activity instanceof CategoryActivity) {
                        position = UtilsOld.getTrackIndexByCategory(mCategoryInstance, trackCategoryItem, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
                        item = mCategoryInstance;
                    } else if (activity instanceof MainActivity) {
                        // In MainActivity the index is taken within item 0 of the root category,
                        // and the path is played here directly; an index of -1 plays nothing.
                        if (mMediaPath != null) {
                            final IMediaDB.CATEGORY_TYPE type = mMediaPath.getRootCategoryType();
                            final Category category = getCategory(type);
                            final CategoryItem categoryItem = category.getItem(0);
                            position = UtilsOld.getTrackIndexByCategory(categoryItem, trackCategoryItem, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
                            if (position != -1) {
                                playCategoryItem(this.mMediaPath.clone().add(categoryItem).setTrackIndex(position));
                            }
                        }
                        return;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            // Covers a track that was not found and a lookup that returned no container.
            if (position == -1 || item == null) {
                return;
            }

            if (this.mMediaPath.getRootCategoryType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_GENRES_AND_MOODS) {
                // A genres path that has no items yet gets its parent set from the item instead of
                // appending to it.
                if (this.mMediaPath.isEmptyItemPath()) {
                    playCategoryItem(this.mMediaPath.clone().setPathToParent(item).setTrackIndex(position));
                } else {
                    playCategoryItem(this.mMediaPath.clone().add(item).setTrackIndex(position));
                }
            } else {
                // On an artists screen, a non-artist item such as an album gets its first artist
                // inserted before it, so the path runs artist, then item.
                if (mCategoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS && item.getType() != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS) {
                    try {
                        CategoryItem artist = item.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS, 0);
                        playCategoryItem(mMediaPath.clone().add(artist).add(item).setTrackIndex(position));
                    } catch (MediaDBException e) {
                        e.printStackTrace();
                        Toast.makeText(mActivity, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    playCategoryItem(this.mMediaPath.clone().add(item).setTrackIndex(position));
                }
            }
        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Only a BaseFragmentActivity host can play. Only the NO_CACHE_DATA error starts the
     * background fetch, and only when the path's last item resolves; every other error is ignored
     * here.
     */
    public void playCategoryItem(@NonNull MediaPath mediaPath) {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseFragmentActivity) {
            IMediaControl.PLAYER_CONTROL_ERROR err = ((BaseFragmentActivity) activity).playCategoryItem(mediaPath);
            if (err == IMediaControl.PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_CACHE_DATA) {
                CategoryItem lastItem = MediaPathUtils.getLastItem(mediaPath, getMediaDB());
                if (lastItem != null) {
                    if (mPlayCategoryItemTask != null) {
                        mPlayCategoryItemTask.cancel(true);
                    }
                    mPlayCategoryItemTask = new PlayCategoryItemTask(this, mediaPath);
                    mPlayCategoryItemTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /**
     * Replaces the tracks of playlist item 0 with the given IDs, sets that playlist as the current
     * track list at the given position, and then sends PLAY. The SET_TRACK event must come before
     * PLAY.
     */
    protected void playTrackThroughOnTheGo(int[] tracks, int position) {
        try {
            Category category = StreamServiceConnection.get().getMediaDB().getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
            final CategoryItem item = category.getItem(0);
            item.setTracks(tracks);

            IMediaControl mediaControl = StreamServiceConnection.get().getMediaControl();
            // Set playlist path
            mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK, category.getType(), MediaPathUtils.convertPathItems(item), position, 0);
            mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    /**
     * The base version only logs; subclasses override it.
     */
    public void refreshUI() {
        Logger.d(TAG, "refreshUI");
    }

    @UiThread
    public void reloadData() {
        if (Logger.DEBUG) {
            Logger.v(TAG, "reloadData");
        }

        mIsFragmentLoaded = true;
        if (mAdapter != null) {
            mAdapter.reInit();
        }
        loadData();
        notifyDataSetChanged();

        getRootView().clearFocus();

        sendMessageToHandler(HANDLER_MSG_FRAGMENT_EVENT_RESTORE_INDEX);
    }

    /**
     * For a list the first child's top is stored, and it is negative when the row is partly
     * scrolled off. For example, index 12 and top -30 are restored with setSelectionFromTop(12,
     * -30). For a GridView the child's height is stored, and the grid restore uses only the index.
     */
    public void saveListState() {
        AbsListView listView = this.getRootView();
        if (listView == null) {
            Logger.e(TAG, "getRootView() is null");
            return;
        }
        int index = listView.getFirstVisiblePosition();
        int top = 0;
        if (listView instanceof GridView) {
            View view = ((GridView) listView).getChildAt(0);
            if (view != null) {
                top = view.getHeight();
            }
        } else {
            View view = listView.getChildAt(0);
            if (view != null) {
                top = view.getTop();
            }
        }

        // Stored under TAG_index and TAG_offset in the instance-id preferences, which the
        // RESTORE_INDEX handler case reads back with a default of 0.
        this.getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID).applyInt(TAG + "_index", index);
        this.getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID).applyInt(TAG + "_offset", top);
        if (Logger.DEBUG) {
            Logger.i(TAG, "save listView position " + index + "/" + top);
        }
    }

    /**
     * Sends with arg1 and arg2 set to 0.
     */
    public void sendMessageToHandler(int msg) {
        sendMessageToHandler(msg, 0, 0);
    }

    /**
     * Any queued message with the same code is removed first, so only the latest request for each
     * code waits in the queue.
     */
    protected void sendMessageToHandler(int msg, int arg1, int arg2) {
        final Message message = this.mUIHandler.obtainMessage(msg);
        message.arg1 = arg1;
        message.arg2 = arg2;
        this.mUIHandler.removeMessages(msg);
        this.mUIHandler.sendMessage(message);
    }

    public void setCategoryInstance(CategoryItem category) {
        this.mCategoryInstance = category;
    }

    /**
     * A null message is ignored; the text is applied on the main thread by the handler.
     */
    protected void setEmptyTextView(@Nullable final String message) {
        if (message != null) {
            mUIHandler.removeMessages(HANDLER_MSG_SET_EMPTY_TEXT_VIEW);
            mUIHandler.obtainMessage(HANDLER_MSG_SET_EMPTY_TEXT_VIEW, message).sendToTarget();
        }
    }

    public void setMediaState(@NonNull IMediaControl.MediaState state) {
        if (mAdapter != null) {
            mAdapter.setMediaState(state);
        }
    }

    @UiThread
    public void setProgressBarVisibility(int visibility) {
        if (mProgressBar != null) {
            if (mIsScannedMediaDB) {
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                mProgressBar.setVisibility(visibility);
            }
        }
    }

    public void setTAG(String TAG) {
        this.TAG = TAG;
    }

    public void showFastScrollLetterView() {
        if (mFastScrollLetterView != null) {
            mFastScrollLetterView.show();
        }
    }

    protected void startMenuActivity(boolean isJumpOnlyFolder) {
        // Marks that the context menu was opened; the flag is saved and restored with the instance
        // state.
        mIsPrevCustomMenuActivity = true;
        Intent intent = new Intent(this.mActivity, CustomMenuActivity.class);
        intent.putExtra("fragment_type", this.mCategoryType);
        intent.putExtra("catItem", mLongClickItem);
        intent.putExtra("catItemPosition", mLongClickItemPosition);
        if (mCategoryInstance != null) {
            intent.putExtra("parentCatItem", mCategoryInstance);
        }
        intent.putExtra("is_jump_only_folder", isJumpOnlyFolder);
        // Started through the activity, not the fragment, so the result reaches the activity's
        // onActivityResult and gets here only if the activity passes it on. CONTEXT_MENU_REQUEST is
        // the code checked in onActivityResult.
        this.mActivity.startActivityForResult(intent, CustomMenuActivity.CONTEXT_MENU_REQUEST);
    }

    /**
     * Message codes run from 1 up. SET_EMPTY_TEXT_VIEW has the same value as ACCOUNT_CHANGED (9),
     * so a message sent with either code is handled by the empty-text case, and removing one
     * removes the other.
     */
    public static final int HANDLER_MSG_FRAGMENT_EVENT_RESTORE_INDEX = 0x1;
    public static final int HANDLER_MSG_FRAGMENT_EVENT_SCROLL_LIST_VIEW = HANDLER_MSG_FRAGMENT_EVENT_RESTORE_INDEX + 1;
    public static final int HANDLER_MSG_FRAGMENT_EVENT_RELOAD_DATA_INTO_FRAGMENT = HANDLER_MSG_FRAGMENT_EVENT_SCROLL_LIST_VIEW + 1;
    public static final int HANDLER_MSG_FRAGMENT_EVENT_NOTIFY_DATA_SET_CHANGED = HANDLER_MSG_FRAGMENT_EVENT_RELOAD_DATA_INTO_FRAGMENT + 1;
    public static final int HANDLER_MSG_FRAGMENT_EVENT_CHANGE_FRAGMENT = HANDLER_MSG_FRAGMENT_EVENT_NOTIFY_DATA_SET_CHANGED + 1;
    public static final int HANDLER_MSG_RELOAD_DATA = HANDLER_MSG_FRAGMENT_EVENT_CHANGE_FRAGMENT + 1;
    public static final int HANDLER_MSG_SERVICE_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_STARTED = HANDLER_MSG_RELOAD_DATA + 1;
    public static final int HANDLER_MSG_SERVICE_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_FINISHED = HANDLER_MSG_SERVICE_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_STARTED + 1;
    public static final int HANDLER_MSG_SERVICE_EVENT_PLUGIN_STATE_ACCOUNT_CHANGED = HANDLER_MSG_SERVICE_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_FINISHED + 1;
    public static final int HANDLER_MSG_SET_EMPTY_TEXT_VIEW = HANDLER_MSG_SERVICE_EVENT_PLUGIN_STATE_ACCOUNT_CHANGED;

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread whichever thread sends the
     * message. Returning false lets the Handler's own handleMessage run too, and for a plain
     * Handler that does nothing.
     */
    private Handler mUIHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_MSG_FRAGMENT_EVENT_RELOAD_DATA_INTO_FRAGMENT:
                case HANDLER_MSG_RELOAD_DATA:
                    reloadData();
                    break;
                case HANDLER_MSG_FRAGMENT_EVENT_NOTIFY_DATA_SET_CHANGED: {
                    notifyDataSetChanged();
                    break;
                }
                case HANDLER_MSG_FRAGMENT_EVENT_RESTORE_INDEX: {
                    AbsListView root = getRootView();
                    if (root == null) {
                        Logger.e(TAG, "getRootView() is null");
                        break;
                    }
                    // Both values default to 0 when nothing has been saved under this TAG.
                    final int index = getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID).getInt(TAG + "_index", 0);
                    final int offset = getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID).getInt(TAG + "_offset", 0);
                    if (Logger.DEBUG) {
                        Logger.i(TAG, "get listView position " + index + "/" + offset);
                    }
                    if (root instanceof GridView) {
                        final GridView listView = (GridView) root;
                        // A grid restores only an index that lies within the current adapter
                        // count; index 0 is skipped because the grid is already at the top.
                        // mAdapter must be non-null here.
                        if (index > 0 && index < mAdapter.getCount()) {
                            // Posted to the view, so the selection is applied after the work
                            // already queued for the list.
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.setSelection(index);
                                }
                            });
                        }
                    } else {
                        if (root instanceof ExpandableListView) {
                            final ExpandableListView listView = (ExpandableListView) root;
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.setSelectionFromTop(index, offset);
                                }
                            });
                        } else if (root instanceof ListView) {
                            final ListView listView = (ListView) root;
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.setSelectionFromTop(index, offset);
                                }
                            });
                        }
                    }
                    break;
                }
                case HANDLER_MSG_FRAGMENT_EVENT_SCROLL_LIST_VIEW: {
                    // Negative positions are ignored; arg1 carries the row to select.
                    if (mListView != null && msg.arg1 > -1) {
                        mListView.setSelection(msg.arg1);
                    }
                    break;
                }
                case HANDLER_MSG_FRAGMENT_EVENT_CHANGE_FRAGMENT: {
                    changeFragment();
                    break;
                }
                case HANDLER_MSG_SERVICE_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_STARTED: {
                    setProgressBarVisibility(View.VISIBLE);
                    break;
                }
                case HANDLER_MSG_SERVICE_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_FINISHED: {
                    // Stops any fling before the list is reloaded with the synced data.
                    AbsListViewUtils.stopScroll(mListView);
                    setProgressBarVisibility(View.INVISIBLE);
                    reloadData();
                    break;
                }
                case HANDLER_MSG_SET_EMPTY_TEXT_VIEW: {
                    // Only a String payload is used; the text view becomes the list's empty view,
                    // so it shows while the adapter has no rows.
                    if (msg.obj instanceof String) {
                        final String message = (String) msg.obj;
                        final AbsListView rootView = getRootView();
                        if (rootView != null && mEmptyTextView != null) {
                            mEmptyTextView.setText(message);
                            rootView.setEmptyView(mEmptyTextView);
                        }
                    }
                    break;
                }
            }
            return false;
        }
    });
}
