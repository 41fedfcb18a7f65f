/*
 * Shows one browse level of a media path inside a single fragment container, choosing an artist
 * browser or a list or grid fragment from the category's display type. onCreate reads the path and
 * the optional display type, category type and item ids from the intent. With a category type the
 * fragment is built at once; otherwise an AsyncTask works out the inner category type off the main
 * thread and builds the fragment in onPostExecute while a progress bar is shown. The current
 * fragment receives activity results, back presses and UPDATE_UI broadcasts, which are only
 * registered between onStart and onStop. Leaving by back returns NEED_HIDE_PANELS to the caller.
 */
package com.telvitor.dashlinq.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.telvitor.dashlinq.R;
import com.telvitor.core.player.VariableHelper;
import com.telvitor.dashlinq.ui.adapter.UniversalListAdapter;
import com.telvitor.dashlinq.ui.fragment.ArtistBrowserFragment;
import com.telvitor.dashlinq.ui.fragment.BaseFragment;
import com.telvitor.dashlinq.ui.fragment.UniversalListFragment;
import com.telvitor.dashlinq.utils.MediaPathUtils;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.MediaPath;
import com.telvitor.plugin.IPlugin;
import com.telvitor.utils.Logger;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public final class CategoryActivity extends BaseFragmentActivity {

    public static final String EXTRA_KEY_MEDIA_DATA = "mediaData";

    /**
     * Holds a canonical class name; playCategoryItem compares it to decide whether to reopen or
     * just close this screen after playback starts.
     */
    public static final String EXTRA_KEY_STARTED_FROM = "startedfrom";

    public static final String EXTRA_KEY_DISPLAY_TYPE = "fragmentDisplayType";

    /**
     * Passed unchanged to UniversalListFragment; it defaults to false when absent.
     */
    public static final String EXTRA_KEY_SHOW_ALL_TRACKS_WITH_CATEGORY_ITEM = "showAllTracksWithCategoryItem";

    public static final String EXTRA_KEY_CATEGORY_TYPE = "categoryType";

    /**
     * Item ids that limit the fragment's content; when present they let the screen open even if
     * the path's last item cannot be found.
     */
    public static final String EXTRA_KEY_ITEMS = "items";

    /**
     * Lets a recreated activity find the fragment the fragment manager restored instead of
     * building a new one.
     */
    public static final String FRAGMENT_TAG = "UniversalListFragment";

    /**
     * Set to true in the back result only when the panels are hidden and isShowPanels() returns
     * false.
     */
    public static final String KEY_HIDE_PANELS = "hide_panels";

    private static final boolean DEBUG = false;

    /**
     * Comes from the intent or, when that is null, is filled in from the category type the first
     * time a fragment is built, and then kept.
     */
    private Category.DISPLAY_TYPE mDisplayType;

    private MediaPath mMediaPath;

    private ProgressBar mProgressBar;

    private String mStartFrom;

    /**
     * Holds the single pending category-type lookup; a new lookup cancels the old one, and
     * onDestroy cancels it.
     */
    private GetCategoryTypeTask mGetCategoryTypeTask;

    private boolean mShowAllTracksWithCategoryItem;

    private int[] mItems;

    /**
     * Started for a result so the caller receives NEED_HIDE_PANELS when the user leaves with back.
     */
    public static void start(@NonNull Activity activity, @NonNull MediaPath mediaPath) {
        Intent intent = new Intent(activity, CategoryActivity.class);
        intent.putExtra(EXTRA_KEY_MEDIA_DATA, mediaPath);
        activity.startActivityForResult(intent, START_ACTIVITY_WITH_MAIN_ACTIVITY);
    }

    /**
     * Passing a category type lets onCreate build the fragment straight away and skip the
     * background lookup.
     */
    public static void start(@NonNull Activity activity, @NonNull MediaPath mediaPath, IMediaDB.CATEGORY_TYPE categoryType, int[] items) {
        Intent intent = new Intent(activity, CategoryActivity.class);
        intent.putExtra(EXTRA_KEY_MEDIA_DATA, mediaPath);
        intent.putExtra(EXTRA_KEY_CATEGORY_TYPE, categoryType);
        intent.putExtra(EXTRA_KEY_ITEMS, items);
        activity.startActivityForResult(intent, START_ACTIVITY_WITH_MAIN_ACTIVITY);
    }

    @Override
    protected void initToolBar() {
        mRootToolbar = (Toolbar) findViewById(R.id.rootToolbarView);
        // The toolbar view is optional, so it becomes the action bar only when the layout contains
        // it.
        if (mRootToolbar != null) {
            setToolbarIntoSupportActionBar(mRootToolbar);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to the fragment currently shown, whatever the request code.
        if (mCurrentFragment != null) {
            mCurrentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Checks run in order: the parent handler first, then collapsing an open panel, then
        // leaving. For example, with the panel expanded and a track loaded, back only collapses
        // the panel and the activity stays.
        if (!onBackPressedWithParent()) {
            if (mLayout != null && mLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED && mMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mTrack != null) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            } else {
                Intent intent = new Intent();
                BaseFragment baseFragment = mCurrentFragment;
                if (baseFragment != null) {
                    baseFragment.onBackPressed();
                }

                // Hidden panels make the activity finish directly, adding KEY_HIDE_PANELS when
                // isShowPanels() is false. Visible panels fall through to the normal back
                // handling. NEED_HIDE_PANELS is returned in both cases.
                if (!mIsPanelsVisible) {
                    if (!isShowPanels()) {
                        intent.putExtra(KEY_HIDE_PANELS, true);
                    }
                    setResult(NEED_HIDE_PANELS, intent);
                    finish();
                } else {
                    setResult(NEED_HIDE_PANELS, intent);
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If super.onCreate already began finishing, the view lookups and the lookup task are
        // skipped.
        if (isFinishing()) {
            return;
        }

        Intent data = getIntent();
        if (data == null) {
            finish();
        } else {
            mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

            // The display type and the item ids may be null here; the path is checked next.
            mMediaPath = (MediaPath) data.getSerializableExtra(EXTRA_KEY_MEDIA_DATA);
            mStartFrom = data.getStringExtra(EXTRA_KEY_STARTED_FROM);
            mDisplayType = (Category.DISPLAY_TYPE) data.getSerializableExtra(EXTRA_KEY_DISPLAY_TYPE);
            mShowAllTracksWithCategoryItem = data.getBooleanExtra(EXTRA_KEY_SHOW_ALL_TRACKS_WITH_CATEGORY_ITEM, false);
            mItems = data.getIntArrayExtra(EXTRA_KEY_ITEMS);

            if (mMediaPath == null) {
                showToast("Media path is null");
                finish();
            } else {
                CategoryItem categoryItem = MediaPathUtils.getLastItem(mMediaPath, mMediaDB);
                // Without either a last item or item ids there is nothing to show, so the screen
                // closes. With ids alone, the title falls back to the category type's name.
                if (categoryItem == null && mItems == null) {
                    showToast("Media path is null");
                    finish();
                } else {
                    if (categoryItem != null) {
                        setToolBarTitle(categoryItem.getTitle());
                    } else {
                        setToolBarTitle(Category.getTitle(MediaPathUtils.getCategoryType(mMediaPath, mMediaDB)));
                    }
                    BaseFragment fragment = null;
                    // A saved state means the fragment manager may already hold the tagged
                    // fragment; reusing it avoids rebuilding it or rerunning the lookup.
                    if (savedInstanceState != null) {
                        fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
                    }
                    if (fragment != null) {
                        mCurrentFragment = fragment;
                    } else if (data.hasExtra(EXTRA_KEY_CATEGORY_TYPE)) {
                        mCurrentFragment = createContentFragment((IMediaDB.CATEGORY_TYPE) data.getSerializableExtra(EXTRA_KEY_CATEGORY_TYPE), mItems);
                    } else {
                        getCategoryTypeTask(categoryItem);
                    }
                    if (Logger.DEBUG) {
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {

        // cancel(true) keeps onPostExecute from running, so no fragment transaction is attempted
        // on a destroyed activity.
        if (mGetCategoryTypeTask != null) {
            mGetCategoryTypeTask.cancel(true);
            mGetCategoryTypeTask = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Shared process-wide flag: true while this activity is resumed, set back to false on
        // pause.
        VariableHelper.isForeground = false;
    }

    @Override
    protected void onResume() {

        super.onResume();
        VariableHelper.isForeground = true;

        // Read again on every resume so a changed global preference applies; it defaults to true
        // when unset.
        mIsAutoHidePanelsEnable = (getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL).getBoolean("auto_hide_panels", true));
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.telvitor.action.UPDATE_UI");
        // Must stay paired with the unregister in onStop, because unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        registerReceiver(mUpdateUIIntentReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        unregisterReceiver(mUpdateUIIntentReceiver);
        super.onStop();
    }

    @Override
    public IMediaControl.PLAYER_CONTROL_ERROR playCategoryItem(@NonNull MediaPath mediaPath) {
        // Playback is started first and its error is returned unchanged, even when this screen
        // then closes.
        IMediaControl.PLAYER_CONTROL_ERROR error = super.playCategoryItem(mediaPath);

        // A null or empty start origin keeps this screen open.
        if (!TextUtils.isEmpty(mStartFrom)) {
            String curActivityName = this.getClass().getCanonicalName();
            // When opened by this same class, the screen is replaced by a new one that shows all
            // tracks of the played path under the playlists category type. When opened by
            // MainActivity, it simply closes.
            if (mStartFrom.equals(curActivityName)) {
                Intent intent = new Intent(this, CategoryActivity.class);
                intent.putExtra(EXTRA_KEY_MEDIA_DATA, mediaPath);
                intent.putExtra(EXTRA_KEY_SHOW_ALL_TRACKS_WITH_CATEGORY_ITEM, true);
                intent.putExtra(EXTRA_KEY_CATEGORY_TYPE, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
                intent.putExtra(EXTRA_KEY_STARTED_FROM, curActivityName);
                intent.putExtra("source", "com.telvitor.player.opened");
                finish();
                startActivity(intent);
            } else if (mStartFrom.equals(MainActivity.class.getCanonicalName())) {
                finish();
            }
        }

        return error;
    }

    @Override
    protected void refreshTheme() {
        super.refreshTheme();

        // Each theme refresh hides the tabs, shows the toolbar and marks the panels as visible.
        View view = findViewById(R.id.sliding_tabs);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        view = findViewById(R.id.rootToolbarView);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }

        mIsPanelsVisible = true;
    }

    private BaseFragment createContentFragment(@NonNull IMediaDB.CATEGORY_TYPE categoryType, int[] itemIds) {
        // Because the type is cached in the field, a later call with a different category type
        // still uses the first display type.
        if (mDisplayType == null) {
            mDisplayType = Category.getDisplayType(categoryType);
        }
        Category.DISPLAY_TYPE displayType = mDisplayType;

        //Cloning to prevent changing mMediaPath reference
        MediaPath mediaPath = mMediaPath.clone().setTrackIndex(0);

        BaseFragment contentFragment;
        // Artist display gets the artist browser. List, grid and every other type get
        // UniversalListFragment with that display type. In each case, non-null ids pick the
        // overload that limits the content to those ids.
        switch (displayType) {
            case DISPLAY_TYPE_LIST_ARTIST:
                if (itemIds == null) {
                    contentFragment = ArtistBrowserFragment.newInstance(mediaPath);
                } else {
                    contentFragment = ArtistBrowserFragment.newInstance(mediaPath, itemIds);
                }
                break;
            case DISPLAY_TYPE_LIST:
            case DISPLAY_TYPE_GRID:
                if (itemIds == null) {
                    contentFragment = UniversalListFragment.newInstance(displayType, mediaPath, mShowAllTracksWithCategoryItem);
                } else {
                    contentFragment = UniversalListFragment.newInstance(displayType, mediaPath, mShowAllTracksWithCategoryItem, itemIds);
                }
                break;
            default:
                if (itemIds == null) {
                    contentFragment = UniversalListFragment.newInstance(displayType, mediaPath, mShowAllTracksWithCategoryItem);
                } else {
                    contentFragment = UniversalListFragment.newInstance(displayType, mediaPath, mShowAllTracksWithCategoryItem, itemIds);
                }
                break;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, contentFragment, FRAGMENT_TAG);
        // Allowing state loss lets onPostExecute commit after the state has been saved without an
        // IllegalStateException; such a commit may be lost if the activity is restored.
        transaction.commitAllowingStateLoss();
        return contentFragment;
    }

    private void getCategoryTypeTask(CategoryItem categoryItem) {
        // The bar is hidden again only in onPostExecute, so a cancelled lookup leaves it visible.
        mProgressBar.setVisibility(View.VISIBLE);

        if (mGetCategoryTypeTask != null) {
            mGetCategoryTypeTask.cancel(true);
        }

        mGetCategoryTypeTask = new GetCategoryTypeTask();
        // The thread-pool executor runs the lookup in parallel instead of queuing it behind other
        // serial AsyncTasks.
        mGetCategoryTypeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, categoryItem);
    }

    private final class GetCategoryTypeTask extends AsyncTask<CategoryItem, Void, IMediaDB.CATEGORY_TYPE> {

        @Override
        protected IMediaDB.CATEGORY_TYPE doInBackground(CategoryItem... categoryItems) {
            // Only the first argument is used; its inner category type is read with async
            // priority.
            return UniversalListAdapter.getInnerCategoryType(categoryItems[0], IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
        }

        @Override
        protected void onPostExecute(IMediaDB.CATEGORY_TYPE categoryType) {
            super.onPostExecute(categoryType);

            // A result arriving while the activity finishes is dropped, so no fragment is built
            // and the bar is left as it is.
            if (!isFinishing()) {
                mCurrentFragment = createContentFragment(categoryType, mItems);
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    private BroadcastReceiver mUpdateUIIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action is checked again even though the filter only has this action, so any
            // other intent is ignored.
            if (!TextUtils.isEmpty(action) && action.equals("com.telvitor.action.UPDATE_UI")) {
                BaseFragment browserFragment = mCurrentFragment;
                if (browserFragment != null) {
                    browserFragment.refreshUI();
                }
            }
        }
    };
}
