/*
 * Shows the contents of one category item passed in the launching intent, placing a list, grid or
 * expandable artist-browser fragment according to the category's display type. onCreate reads the
 * item and the start-playing flag, then resolves the category type in one of three ways: from an
 * explicit intent extra, synchronously when Utils.isLocalOrGMusicPlugin() holds, or on a
 * background GetCategoryTypeTask whose listener builds the fragment when it finishes. The placed
 * fragment is kept in mCurrentFragment and is forwarded activity results and back presses. Back
 * handling usually returns result code 65282 to the caller, sometimes with KEY_HIDE_PANELS set.
 */
package com.telvitor.aalinq.player.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import com.telvitor.aalinq.player.ui.fragment.ArtistBrowserFragment;
import com.telvitor.core.player.App;
import com.telvitor.core.player.VariableHelper;
import com.telvitor.core.player.adapter.UniversalListAdapter;
import com.telvitor.core.player.bg.AbsBGTask;
import com.telvitor.core.player.ui.fragment.UniversalListFragment;
import com.telvitor.core.player.utils.Utils;
import com.telvitor.core.receiver.EventBusManager;
import com.telvitor.dashlinq.R;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.SearchResult;
import com.telvitor.utils.Logger;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public final class CategoryActivity extends BaseFragmentActivity {

    /**
     * Boolean extra added to the back-press result when the panels should not be shown.
     */
    public static final String KEY_HIDE_PANELS = "hide_panels";
    private CategoryItem mCategoryItem;
    /**
     * Read from the "start_playing" extra and passed to list and grid fragments as
     * isPlayFromSavePosition.
     */
    private boolean mIsStartPlaying;
    private ProgressBar mProgressBar;
    /**
     * At most one lookup is kept: starting a new one stops the previous task, and onDestroy stops
     * the current one.
     */
    private GetCategoryTypeTask mGetCategoryTypeTask;
    private AbsBGTask.OnTaskListener<IMediaDB.CATEGORY_TYPE> listener = new AbsBGTask.OnTaskListener<IMediaDB.CATEGORY_TYPE>() {
        @Override
        public void onPreExecute() {
        }

        @Override
        public void onPostExecute(IMediaDB.CATEGORY_TYPE result) {

            // Skips building a fragment when the task finishes after the activity has started
            // closing.
            if (!isFinishing()) {
                createContentFragment(result, mIsStartPlaying);
                mProgressBar.setVisibility(View.GONE);
            }
        }
    };

    /**
     * A display type set on the item itself wins; a null one falls back to the media database's
     * category for categoryType. If that lookup throws MediaDBException, the error is logged and
     * no fragment is placed.
     */
    private void createContentFragment(IMediaDB.CATEGORY_TYPE categoryType, boolean isPlayFromSavePosition) {

        Category.DISPLAY_TYPE displayType = mCategoryItem.getDisplayType();
        try {
            if (displayType == null)
                displayType = App.getPlayerManager().getMediaDB().getCategory(categoryType).getDisplayType();
            switch (displayType) {
                case DISPLAY_TYPE_LIST:
                case DISPLAY_TYPE_GRID:
                    mCurrentFragment = UniversalListFragment.newInstance(mCategoryItem, categoryType, displayType);
                    ((UniversalListFragment) mCurrentFragment).isPlayFromSavePosition = isPlayFromSavePosition;
                    break;
                case DISPLAY_TYPE_EXP_LIST:
                    // A SearchResult item gets a browser built for that item, and any other item
                    // gets a browser with no arguments.
                    if (mCategoryItem != null && mCategoryItem instanceof SearchResult) {
                        mCurrentFragment = ArtistBrowserFragment.newInstance(mCategoryItem);
                    } else {
                        mCurrentFragment = new ArtistBrowserFragment();
                    }
                    break;
                default:
                    mCurrentFragment = UniversalListFragment.newInstance(mCategoryItem, categoryType, displayType);
                    break;
            }
            // Allowing state loss lets the replacement go through even when the background
            // callback arrives after the activity state has been saved.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mCurrentFragment).commitAllowingStateLoss();
        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    private void getCategoryTypeTask(CategoryItem categoryItem) {
        // The spinner stays visible until the listener's onPostExecute hides it.
        mProgressBar.setVisibility(View.VISIBLE);
        if (mGetCategoryTypeTask != null)
            mGetCategoryTypeTask.stopTask();
        mGetCategoryTypeTask = new GetCategoryTypeTask(listener);
        // Uses the thread pool executor, so the lookup is not queued behind other AsyncTasks on
        // the default serial executor.
        mGetCategoryTypeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, categoryItem);
    }

    @Override
    protected void initToolBar() {
        mRootToolbar = (Toolbar) findViewById(R.id.rootToolbarView);
        if (mRootToolbar != null)
            setToolbarIntoSupportActionBar(mRootToolbar);
    }

    @Override
    protected boolean isMustRegisterEventBus() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (mCurrentFragment != null)
            mCurrentFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Runs only when onBackPressedWithParent reports that it did not consume the back press.
        if (!onBackPressedWithParent()) {

            Intent intent = new Intent();
            if (mCurrentFragment != null)
                mCurrentFragment.onBackPressed();
            // With panels hidden, the activity always finishes with result 65282. The extra is
            // added only when isShowPanels() is false.
            if (!mIsPanelsVisible) {
                if (!isShowPanels())
                    intent.putExtra(KEY_HIDE_PANELS, true);
                setResult(65282, intent);
                finish();
            } else {
                // An expanded panel on playlists category ID 0 posts a sticky HideMiniPlayer event
                // and finishes without setting a result.
                if (mLayout != null &&
                        mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED &&
                        mCategoryItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS &&
                        mCategoryItem.getID() == 0) {
                    EventBusManager.getEventBus().postSticky(new EventBusManager.HideMiniPlayer(true));
                    finish();
                } else {
                    setResult(65282, intent);
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        // The progress bar is looked up by an id from the Google Play services R class, not the
        // app's own R.
        mProgressBar = (ProgressBar) findViewById(com.google.android.gms.R.id.progressBar);

        mCategoryItem = (CategoryItem) intent.getSerializableExtra("categoryInstance");
        mIsStartPlaying = intent.getBooleanExtra("start_playing", false);

        // The title is read from the item without a null check, so the intent is expected to carry
        // "categoryInstance".
        setToolBarTitle(mCategoryItem.getTitle());

        if (intent.hasExtra("categoryType")) {
            createContentFragment((IMediaDB.CATEGORY_TYPE) intent.getSerializableExtra("categoryType"), mIsStartPlaying);
        } else if (Utils.isLocalOrGMusicPlugin()) {
            createContentFragment(UniversalListAdapter.getInnerCategoryType(mCategoryItem), mIsStartPlaying);
        } else {
            getCategoryTypeTask(mCategoryItem);
        }
    }

    @Override
    protected void onDestroy() {
        if (mGetCategoryTypeTask != null) {
            mGetCategoryTypeTask.stopTask();
            mGetCategoryTypeTask = null;
        }
        super.onDestroy();
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(EventBusManager.AppEvent event) {
        switch (event.getEventType()) {
            case ROUTES_UPDATED:
                updateToggleRouteButton();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        EventBusManager.unregisterEventListener(this);

        // Cleared here and set in onResume, so the flag follows the same span as the event-bus
        // registration.
        VariableHelper.isForeground = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        VariableHelper.isForeground = true;

        EventBusManager.registerEventListener(this);

        // Re-read on each resume so a changed preference takes effect, defaulting to true.
        mIsAutoHidePanelsEnable = mPluginPreferences.getBoolean("auto_hide_panels", true);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void refreshTheme() {
        super.refreshTheme();

        findViewById(R.id.sliding_tabs).setVisibility(View.GONE);
        findViewById(R.id.rootToolbarView).setVisibility(View.VISIBLE);
        // Hides the tabs, shows the toolbar and marks the panels as visible, which sends back
        // presses down the panels-visible branch.
        mIsPanelsVisible = true;
    }

    /**
     * Being a static nested class, it holds no implicit activity reference, and its result reaches
     * the activity only through the listener.
     */
    private static class GetCategoryTypeTask extends AbsBGTask<CategoryItem, Void, IMediaDB.CATEGORY_TYPE> {

        public GetCategoryTypeTask(OnTaskListener<IMediaDB.CATEGORY_TYPE> listener) {
            super(listener);
        }

        @Override
        protected IMediaDB.CATEGORY_TYPE doInBackground(CategoryItem... params) {
            // Only the first argument is used.
            return UniversalListAdapter.getInnerCategoryType(params[0]);
        }
    }
}
