/*
 * Hosts a swipeable set of category pages built from the media database, with a tab strip kept in
 * step with the pager, and ties the screen's lifecycle to the stream service. refreshTheme adds a
 * fresh ViewPager to mContinent and calls initViewPager, which rebuilds adapter and tabs, restores
 * the tab saved under "activetab" in global plugin preferences and resolves mCurrentFragment once
 * the pager has run. The page and tab listeners keep tab opacity, the saved position and
 * mCurrentFragment current. onStart and onStop report attach and detach to the service, and
 * onStart also resumes playback recorded as playing. Activity results and back presses go to the
 * current fragment or the sliding panels.
 */
package com.telvitor.dashlinq.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabHelper;
import com.google.android.material.tabs.TabLayout;
import androidx.viewpager.widget.ViewPager;
import android.widget.LinearLayout;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.AnalyticsHelper;
import com.telvitor.dashlinq.ui.customElements.viewpager.SwipeAdapter;
import com.telvitor.dashlinq.ui.fragment.BaseFragment;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.utils.Logger;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class MainActivity extends BaseFragmentActivity {
    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Request code for activities started from here; only results for this code get past the
     * forwarding to the current fragment in onActivityResult.
     */
    public static final int START_ACTIVITY_WITH_MAIN_ACTIVITY = 0xff00;
    /**
     * Compared against the result code, not the request code: it asks for a jump to a category
     * page, with the two extras below in the result data.
     */
    public static final int REQUEST_CODE_JUMP_ON_FRAGMENT = 0xff01;

    public static final String EXTRA_KEY_JUMP_CATEGORY_ITEM = "jumpNoFragmentCategoryItem";
    public static final String EXTRA_KEY_JUMP_CATEGORY_TYPE = "jumpNoFragmentCategoryType";

    // This variable needed for other classes
    public static boolean isActive = false;
    // Save active tab position
    private static int mCurrentTabPosition = 0;

    /**
     * When true, onBackPressed skips panel and fragment handling and goes straight to the default
     * back behaviour; onStop resets it to false.
     */
    private boolean mIsStartTrackWithSystem = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The static position outlives any one instance, so it is reset before the base class
        // builds the screen.
        mCurrentTabPosition = 0;
        super.onCreate(savedInstanceState);

        // The base onCreate may already have finished the activity; the preference write and
        // analytics are skipped then.
        if (!isFinishing()) {
            getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL).applyBoolean("infoShown", true);

            // Stays null if the service lookup throws, and the analytics message is then sent with
            // a null value.
            String currentPluginName = null;
            try {
                final IStreamService service = StreamServiceConnection.getService();
                currentPluginName = service.getCurrentPluginName();
            } catch (IStreamService.StreamServiceException e) {
                e.printStackTrace();
            }

            AnalyticsHelper.sendMessage("Plugins", currentPluginName);
        }
    }

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
            switch (state) {
                case (ViewPager.SCROLL_STATE_DRAGGING): {
                    break;
                }
                case (ViewPager.SCROLL_STATE_IDLE): {
                    // onPageSelected runs before the scroll settles, so by idle mCurrentFragment
                    // is already the newly shown page; it is told only once its root view exists.
                    if (mCurrentFragment != null && mCurrentFragment.getRootView() != null) {
                        mCurrentFragment.changeFragment();
                    }
                    break;
                }
                case (ViewPager.SCROLL_STATE_SETTLING): {
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Kept in the static field and in preferences so a rebuilt pager reopens on this page.
            mCurrentTabPosition = position;

            getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL).applyInt("activetab", position);

            // The old fragment is told it was left before the reference moves; swapping these
            // steps would notify the new page instead.
            if (mCurrentFragment != null) {
                mCurrentFragment.leftTheFragment();
            }

            mCurrentFragment = mSwipeAdapter.getFragmentByPosition(position);
        }
    };

    private TabLayout.OnTabSelectedListener mOnTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // The selected tab is drawn fully opaque and the pager scrolls smoothly to it;
            // unselected tabs fade to 0.3.
            TabHelper.setAlpha(tab, 1f);
            mViewPager.setCurrentItem(mTabLayout.getSelectedTabPosition(), true);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            TabHelper.setAlpha(tab, 0.3f);
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };


    /**
     * Fills mCurrentFragment only when it is null, so later page changes come from onPageSelected
     * alone.
     */
    private BaseFragment initCurrentFragment() {
        if (mCurrentFragment == null) {
            mCurrentFragment = mSwipeAdapter.getFragmentByPosition(mViewPager.getCurrentItem());
        }

        return mCurrentFragment;
    }

    private void initViewPager() {
        // On a rebuild the old adapter's fragments and the current reference are dropped first, so
        // no stale page stays current.
        if (mSwipeAdapter != null) {
            mSwipeAdapter.clearAll();
            mCurrentFragment = null;
            mViewPager.removeAllViews();
            mViewPager.setAdapter(null);
        }

        mSwipeAdapter = new SwipeAdapter(this, this.getSupportFragmentManager(), mMediaDB.getCategories());
        // Keeps up to five pages on each side alive, so switching tabs does not recreate their
        // fragments.
        mViewPager.setOffscreenPageLimit(5);
        mViewPager.setAdapter(mSwipeAdapter);
        mViewPager.addOnPageChangeListener(mOnPageChangeListener);

        // The listener is detached while the tabs are removed and recreated from the pager, so the
        // rebuild does not fire selection callbacks, and it is attached again afterwards.
        mTabLayout.setOnTabSelectedListener(null);
        mTabLayout.removeAllTabs();
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setOnTabSelectedListener(mOnTabSelectedListener);

        // Each tab gets the adapter's custom view at 0.3 opacity; only the restored tab is
        // brightened below.
        for (int i = 0, cCount = mTabLayout.getTabCount(); i < cCount; i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            if(tab != null) {
                tab.setCustomView(mSwipeAdapter.getTabView(i));
                TabHelper.setAlpha(tab, 0.3f);
            }
        }

        mCurrentTabPosition = getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL).getInt("activetab", 0);

        // A saved index from a longer tab list falls back to the first page, e.g. a saved 4 with
        // three tabs gives 0.
        if (mCurrentTabPosition >= mTabLayout.getTabCount()) {
            mCurrentTabPosition = 0;
        }

        mViewPager.setCurrentItem(mCurrentTabPosition, true);
        TabHelper.setAlpha(mTabLayout.getTabAt(mCurrentTabPosition), 1f);

        // Posted to the pager's queue so the lookup runs after the adapter has had a chance to
        // create its pages.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                initCurrentFragment();
            }
        });
    }

    /**
     * Service errors are printed and swallowed, so lifecycle callbacks carry on without the event.
     */
    private static void sendEventToService(@NonNull IStreamService.UI_EVENT id, @NonNull Activity activity, @Nullable Bundle data) {
        try {
            IStreamService iStreamService = StreamServiceConnection.getService();
            iStreamService.onUIEvent(id, activity, data);
        } catch (IStreamService.StreamServiceException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a new instance with the given source as the "source" extra and finishes the calling
     * activity, which is replaced rather than kept below.
     */
    public static void start(@NonNull Activity activity, @Nullable String source) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("source", source);

        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Rebuilds the pager and tabs later through mBaseHandler instead of inline.
     */
    private void updateContent() {
        mBaseHandler.post(new Runnable() {
            @Override
            public void run() {
                initViewPager();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Logger.DEBUG)
            Logger.d(TAG, "Main Activity onDestroy");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears the fragment's flag once the user is back on this screen.
        if (mCurrentFragment != null && mCurrentFragment.mIsPrevCustomMenuActivity) {
            mCurrentFragment.mIsPrevCustomMenuActivity = false;
        }

        scheduleShowPanels(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // True from onStart to onStop, for other classes to read.
        isActive = true;

        // Auto-hiding panels is on unless the preference turns it off.
        mIsAutoHidePanelsEnable = getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL)
                .getBoolean("auto_hide_panels", true);

        sendEventToService(IStreamService.UI_EVENT.UI_EVENT_CONTENT_ACTIVITY_ATTACHED, MainActivity.this, null);

        if (!isFinishing()) {
            IMediaControl.MEDIA_PLAYBACK_STATE mPlaybackStateFromPref = getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID)
                    .getPlaybackState();
            IMediaControl.MediaState mediaState = mMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
            // Resumes only a mismatch, e.g. preferences record PLAY while the GUI-origin state
            // reports paused, so PLAY is sent; matching states send nothing.
            if (mPlaybackStateFromPref == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY &&
                    mediaState.mPlaybackState != IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY) {
                mMediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
            }
            // The media session is activated on each start, whether or not playback was resumed.
            StreamServiceConnection.get().sendCommand("com.telvitor.action.ACTIVATE_MEDIA_SESSION_FOR_PLUGIN");
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        isActive = false;

        // The page on screen at stop is the one initViewPager restores next time.
        getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL).applyInt("activetab", mViewPager.getCurrentItem());

        mIsStartTrackWithSystem = false;

        sendEventToService(IStreamService.UI_EVENT.UI_EVENT_CONTENT_ACTIVITY_DETACHED, MainActivity.this, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result reaches the current fragment first, whatever its request code.
        if (mCurrentFragment != null) {
            mCurrentFragment.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode != START_ACTIVITY_WITH_MAIN_ACTIVITY)
            return;

        // The jump needs both the category type and the item from the result data.
        if (resultCode == REQUEST_CODE_JUMP_ON_FRAGMENT) {
            final IMediaDB.CATEGORY_TYPE jumpCategoryType = (IMediaDB.CATEGORY_TYPE) data.getSerializableExtra(EXTRA_KEY_JUMP_CATEGORY_TYPE);
            final CategoryItem jumpCategoryItem = (CategoryItem) data.getSerializableExtra(EXTRA_KEY_JUMP_CATEGORY_ITEM);

            jumpOnFragmentByCategoryInstance(jumpCategoryItem, jumpCategoryType);
        } else if (resultCode == NEED_HIDE_PANELS) {
            // Pending panel tasks are cancelled; "hide_panels" then schedules a hide followed by a
            // show, otherwise panels are shown only if they are hidden.
            cleanPanelsHandler();

            if (data.getBooleanExtra("hide_panels", false)) {
                scheduleHidePanels();
                scheduleShowPanels(false);
            } else {
                if (!isShowPanels()) {
                    scheduleShowPanels(false);
                }
            }
        }
    }

    public void jumpOnFragmentByCategoryInstance(@NonNull final CategoryItem targetCategoryItem, @NonNull final IMediaDB.CATEGORY_TYPE categoryType) {
        // Only album, artist and folder categories map to a page; any other type leaves -1 and
        // nothing happens.
        int mCurrentPageToScroll = -1;

        switch (categoryType) {
            case CATEGORY_TYPE_ALBUMS:
            case CATEGORY_TYPE_ARTISTS:
            case CATEGORY_TYPE_FOLDERS:
                mCurrentPageToScroll = mSwipeAdapter.getPositionByCategory(categoryType);
                break;
        }

        if (mCurrentPageToScroll >= 0) {
            // A non-smooth setCurrentItem to a new page calls onPageSelected at once, so
            // mCurrentFragment is already the target page when it receives the item.
            mViewPager.setCurrentItem(mCurrentPageToScroll);
            if (mCurrentFragment != null) {
                mCurrentFragment.changeDataIntoAdapter(targetCategoryItem);
            }
        }
    }

    /**
     * Same jump as jumpOnFragmentByCategoryInstance, with the arguments in the other order.
     */
    public void jumpToCategoryItem(@NonNull IMediaDB.CATEGORY_TYPE categoryType, @SuppressWarnings("NullableProblems")
    @NonNull CategoryItem categoryItem) {
        jumpOnFragmentByCategoryInstance(categoryItem, categoryType);
    }

    @Override
    public void refreshTheme() {
        super.refreshTheme();

        // Panels count as visible after a theme rebuild.
        mIsPanelsVisible = true;

        mTabLayout = (TabLayout) findViewById(com.telvitor.dashlinq.R.id.sliding_tabs);

        // A new ViewPager is made and added to mContinent on each theme refresh; initViewPager
        // then gives it a fresh adapter and tabs.
        mViewPager = new ViewPager(MainActivity.this);
        mViewPager.setId(com.telvitor.dashlinq.R.id.view_pager);
        mViewPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        mContinent.addView(mViewPager);

        // The fragment is refreshed before initViewPager clears the reference.
        if (mCurrentFragment != null) {
            mCurrentFragment.refreshUI();
        }

        initViewPager();
    }

    @Override
    public void onBackPressed() {
        // Makes sure mCurrentFragment is resolved before back handling reads it.
        initCurrentFragment();

        // A2DP sink, AOAP and Apple iAP plugins have no own fragment window
        if (onBackPressedWithParent() || StreamServiceConnection.get().getPlugin() == PluginID.A2DPSINK ||
                StreamServiceConnection.get().getPlugin() == PluginID.AOAP ||
                StreamServiceConnection.get().getPlugin() == PluginID.APPLE_IAP) {
            // onBackPressedWithParent runs first on every press; the plugin checks matter only
            // when it returns false.
            return;
        }

        // Order of back handling: collapse an expanded or anchored panel, then default back for a
        // system-started track, then show hidden panels unless a right swipe is flagged, then let
        // the fragment consume it.
        if (mLayout != null && (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (mIsStartTrackWithSystem) {
            super.onBackPressed();
        } else if (!mIsPanelsVisible && !mIsRightSwipe) {
            scheduleShowPanels(true);
        } else {
            if (mCurrentFragment != null) {
                // The right-swipe flag is cleared before the fragment is asked, so the next press
                // can show panels again.
                mIsRightSwipe = false;
                if (mCurrentFragment.onBackPressed()) {
                    return;
                }
            }

            // Reached when there is no fragment or it did not consume the press.
            super.onBackPressed();
        }
    }
}
