/*
 * Builds a shared activity shell: a base layout with a sliding top drawer, an optional left
 * navigation drawer, a main content area and a sliding bottom drawer, each filled during onCreate
 * by overridable factory hooks that return a view, or null to hide that section. The base wires
 * the status bar's left button, back handling and one delayed runnable that closes an open left or
 * top drawer after ten seconds without touches. Back presses close an open drawer before
 * navigating up to a parent activity. Subclasses call usedCustomLayout(true) before this class's
 * onCreate runs to skip the base layout, which leaves every drawer field null.
 */
package com.telvitor.core.player.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvitor.config.Config;
import com.telvitor.core.R;
import com.telvitor.core.player.App;
import com.telvitor.core.player.ui.widget.TopDrawerNaviPanel;
import com.telvitor.drawer.NavigationDrawerView;
import com.telvitor.plugin.Plugin;
import com.telvitor.statusbar.StatusBar;
import com.telvitor.utils.Logger;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener;

import java.util.List;

import static com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.COLLAPSED;
import static com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.EXPANDED;
import static com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.HIDDEN;

public abstract class BaseStatusBarAppCompatActivity extends AppCompatActivity implements NavigationDrawerView.NavigationDrawerCallbacks {

    /**
     * Delay in milliseconds (10 s) between the last restart of the auto-close timer and
     * cancelRunnable closing the open drawers.
     */
    private final long AUTO_HIDE_PANEL_DELAY = 10000L;

    protected SlidingUpPanelLayout mTopDrawerLayout;
    protected DrawerLayout mLeftDrawerLayout;
    protected SlidingUpPanelLayout mBottomDrawerLayout;
    protected Toolbar mRootToolbar;
    protected FrameLayout mTopContentContainer;
    protected FrameLayout mMainContentContainer;
    private FrameLayout mTopDrawerContainer;
    private FrameLayout mBottomDrawerContainer;

    private View mTopDrawerView;
    private View mTopContentView;
    private View mMainContentView;
    private View mBottomDrawerView;

    protected StatusBar mStatusBar;
    private TopDrawerNaviPanel mTopDrawerNaviPanel;

    private NavigationDrawerView mLeftDrawerFragment;
    /**
     * Assigned in onCreate; the base-mode setContentView(int) inflates through it, so that path
     * can only be used after onCreate.
     */
    private LayoutInflater mInflater = null;
    /**
     * Read once in onCreate: when true, no base layout is inflated and every setContentView
     * overload passes straight to AppCompatActivity.
     */
    private boolean mIsCustomLayout = false;

    /**
     * Last drawer item clicked; it is only recorded here and subclasses read it, for example after
     * the drawer closes.
     */
    protected NavigationDrawerView.DRAWER_ITEM mDrawerItemClick;
    /**
     * Reset to -1 each time the drawer opens, so -1 means no item has been clicked since it was
     * last opened.
     */
    protected int mPositionClick;

    /**
     * Bound to the looper of the thread that constructs the activity; it carries the auto-close
     * runnable, and onDestroy clears it completely.
     */
    protected Handler mBaseHandler = new Handler();
    private PanelSlideListener mTopDrawerListener;
    private PanelSlideListener mBottomDrawerListener;

    /**
     * Auto-close task posted by hidePanelDelayed; it closes only the left and top drawers and
     * never touches the bottom drawer.
     */
    private Runnable cancelRunnable = new Runnable() {
        @Override
        public void run() {
            if (isLeftDrawerViewOpen()) {
                closeLeftDrawerView();
            }
            if (isTopDrawerViewOpen()) {
                closeTopDrawerView();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation is locked before super.onCreate when the config flag is set.
        if (Config.isVLine()) {
            Config.lockOrientationLandscape(this);
        }
        super.onCreate(savedInstanceState);
        mInflater = getLayoutInflater();
        if (!mIsCustomLayout) {
            // Calls super.setContentView on purpose, because this class's overloads would redirect
            // the layout into mMainContentContainer, which is not looked up yet.
            super.setContentView(R.layout.base_activity_layout);
            initViews();
        }
    }

    /**
     * Order matters: containers are found first because the default top drawer hook uses
     * mTopDrawerLayout, and the status bar is looked up only after the hooks because the default
     * top content hook is what creates the view with id status_bar.
     */
    private void initViews() {
        mTopDrawerLayout = findViewById(R.id.topDrawerLayout);
        mLeftDrawerLayout = findViewById(R.id.leftDrawerLayout);
        mBottomDrawerLayout = findViewById(R.id.bottomDrawerLayout);

        mTopContentContainer = findViewById(R.id.topContentContainer);
        mMainContentContainer = findViewById(R.id.mainContentContainer);
        mTopDrawerContainer = findViewById(R.id.topDrawerContainer);
        mBottomDrawerContainer = findViewById(R.id.bottomDrawerContainer);

        // Each hook gets its container as parent and must attach its own view there (the defaults
        // call parent.addView); the returned view is used only to decide visibility.
        mTopDrawerView = onCreateViewTopDrawer(mInflater, mTopDrawerContainer);
        mTopContentView = onCreateViewTopContent(mInflater, mTopContentContainer);
        mMainContentView = onCreateViewMainContent(mInflater, mMainContentContainer);
        mBottomDrawerView = onCreateViewBottomDrawer(mInflater, mBottomDrawerContainer);

        // Installs the wrapper listeners with no delegate so that expanding or collapsing a panel
        // still starts or stops the auto-close timer.
        setTopPanelSlideListener(null);
        setBottomPanelSlideListener(null);
        if (mTopDrawerView == null) {
            mTopDrawerLayout.setPanelState(HIDDEN);
        }
        if (mTopContentView == null) {
            mTopContentContainer.setVisibility(View.GONE);
        }
        if (mMainContentView == null) {
            mMainContentContainer.setVisibility(View.GONE);
        }
        if (mBottomDrawerView == null) {
            mBottomDrawerLayout.setPanelState(HIDDEN);
        }

        // A view with id status_bar must exist after the hooks run, either from the layout or from
        // onCreateViewTopContent; init is called on it unconditionally.
        mStatusBar = findViewById(R.id.status_bar);
        mStatusBar.init(this);

        final int icon;
        final CharSequence title;
        final View.OnClickListener mListener;
        // A null item list means no drawer: it is locked closed and the left button shows an arrow
        // that triggers back handling under the activity title; otherwise the button toggles the
        // drawer and the title is cleared.
        List<NavigationDrawerView.DRAWER_ITEM> drawerItems = onCreateLeftDrawerItems();
        if (drawerItems == null) {
            mLeftDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            icon = R.drawable.ic_arrow;
            title = this.getTitle();
            mListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            };
        } else {
            icon = R.drawable.ic_menu;
            title = null;
            mListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isLeftDrawerViewOpen()) {
                        closeLeftDrawerView();
                    } else {
                        openLeftDrawerView();
                    }
                }
            };

            mLeftDrawerFragment = NavigationDrawerView.newInstance();
            mLeftDrawerFragment.setDrawerLayout(mLeftDrawerLayout);
            mLeftDrawerFragment.setDrawerItems(drawerItems);

            FragmentManager fragmentManager = getSupportFragmentManager();
            // Any fragment left under the same tag, such as one restored after recreation, is
            // removed before the new instance is added, so only one drawer fragment remains in the
            // container.
            Fragment fragment = fragmentManager.findFragmentByTag("leftDrawerTag");
            if (fragment != null) {
                fragmentManager.beginTransaction().remove(fragment).commit();
            }
            fragmentManager.beginTransaction()
                    .replace(R.id.leftDrawerContainer, mLeftDrawerFragment, "leftDrawerTag")
                    .commit();
        }
        mStatusBar.setTitle(title);
        mStatusBar.setLeftButtonFirst(icon, mListener);
    }

    /**
     * Resuming restarts the auto-close timer if a drawer was left open and sends a fixed-action
     * broadcast each time.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mStatusBar != null) {
            mStatusBar.onResume();
        }
        if (mTopDrawerNaviPanel != null) {
            mTopDrawerNaviPanel.onResume();
        }
        hidePanelDelayed();
        sendBroadcast(new Intent("com.telvitor.dashlinq.REQUEST_NAVIGATION_STATE"));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mStatusBar != null) {
            mStatusBar.onPause();
        }
        if (mTopDrawerNaviPanel != null) {
            mTopDrawerNaviPanel.onPause();
        }
    }

    @Override
    protected void onStop() {
        // Stops the pending auto-close so drawers are not closed while the activity is not
        // visible; onStart does not restart it, and onResume does.
        cancelHidePanelDelayed();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mStatusBar != null) {
            mStatusBar.onDestroy();
        }
        if (mTopDrawerNaviPanel != null) {
            mTopDrawerNaviPanel.onDestroy();
        }
        // The null token removes every pending callback and message on mBaseHandler, including any
        // a subclass posted there.
        mBaseHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * One back press does one thing: close a drawer, otherwise navigate up to a declared parent,
     * otherwise the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (onBackPressedWithParent()) return;
        if (!navigateUp()) {
            super.onBackPressed();
        }
    }

    /**
     * Precedence is top, then bottom, then left, and only the first open drawer is closed per
     * call; subclasses may override this to consume back presses of their own.
     */
    protected boolean onBackPressedWithParent() {
        if (isTopDrawerViewOpen()) {
            closeTopDrawerView();
            return true;
        }
        if (isBottomDrawerViewOpen()) {
            closeBottomDrawerView();
            return true;
        }
        if (isLeftDrawerViewOpen()) {
            closeLeftDrawerView();
            return true;
        }
        return false;
    }

    /**
     * Returns false when the activity declares no parent, which lets onBackPressed fall back to
     * the default. When the up target would need a new task, or this activity is the task root,
     * the parent's back stack is synthesized so the parent exists after navigation; otherwise
     * navigateUpTo returns to the existing parent.
     */
    public boolean navigateUp() {
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (upIntent == null) {
            return false;
        }
        if (NavUtils.shouldUpRecreateTask(this, upIntent) || isTaskRoot()) {
            if (Logger.DEBUG) {
                Logger.v(BaseStatusBarAppCompatActivity.class.getSimpleName(), "Recreate back stack");
            }
            TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(upIntent)
                    .startActivities();
        } else {
            NavUtils.navigateUpTo(this, upIntent);
        }
        return true;
    }

    /**
     * Only EXPANDED counts as open; anchored, collapsed or hidden panels report false.
     */
    protected boolean isBottomDrawerViewOpen() {
        return mBottomDrawerLayout != null && mBottomDrawerLayout.getPanelState() == EXPANDED;
    }

    protected boolean isLeftDrawerViewOpen() {
        return mLeftDrawerFragment != null && mLeftDrawerFragment.isDrawerOpen();
    }

    protected boolean isTopDrawerViewOpen() {
        return mTopDrawerLayout != null && mTopDrawerLayout.getPanelState() == EXPANDED;
    }

    /**
     * Assumes the base layout is in use; mBottomDrawerLayout is not null-checked here.
     */
    protected void closeBottomDrawerView() {
        mBottomDrawerLayout.setPanelState(COLLAPSED);
    }

    protected void closeLeftDrawerView() {
        if (mLeftDrawerFragment != null) {
            mLeftDrawerFragment.closeDrawer();
        }
    }

    /**
     * Collapses only from EXPANDED, so a hidden panel for an absent top drawer view stays hidden.
     */
    protected void closeTopDrawerView() {
        if (isTopDrawerViewOpen()) {
            mTopDrawerLayout.setPanelState(COLLAPSED);
        }
    }

    protected void cancelHidePanelDelayed() {
        mBaseHandler.removeCallbacks(cancelRunnable);
    }

    /**
     * Restarts the countdown rather than stacking posts: the old post is removed first. Example: a
     * drawer opened at 0 s and touched last at 8 s closes at 18 s. Nothing is posted when neither
     * the left nor the top drawer is open.
     */
    protected void hidePanelDelayed() {
        cancelHidePanelDelayed();
        if (isLeftDrawerViewOpen() || isTopDrawerViewOpen()) {
            mBaseHandler.postDelayed(cancelRunnable, AUTO_HIDE_PANEL_DELAY);
        }
    }

    /**
     * Default of null means the activity has no left drawer and shows a back arrow instead.
     */
    protected List<NavigationDrawerView.DRAWER_ITEM> onCreateLeftDrawerItems() {
        return null;
    }

    /**
     * Default of null hides the bottom panel.
     */
    protected View onCreateViewBottomDrawer(LayoutInflater inflater, ViewGroup parent) {
        return null;
    }

    /**
     * Default of null hides the main container until setContentView supplies a view.
     */
    protected View onCreateViewMainContent(LayoutInflater inflater, ViewGroup parent) {
        return null;
    }

    /**
     * The default header stacks a newly created StatusBar carrying the id initViews looks up, a
     * progress bar layout and, when enabled, a toolbar, and attaches that column to the parent
     * itself.
     */
    protected View onCreateViewTopContent(LayoutInflater inflater, ViewGroup parent) {
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        StatusBar statusBar = new StatusBar(this);
        statusBar.setId(R.id.status_bar);
        contentLayout.addView(statusBar);
        // attachToRoot is true, so the inflated views are added to contentLayout and the returned
        // root is not needed.
        inflater.inflate(R.layout.launcher_progress_bar_layout, contentLayout, true);

        if (onToolBarEnabled()) {
            inflater.inflate(R.layout.toolbar, contentLayout, true);
        }
        parent.addView(contentLayout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        );
        return contentLayout;
    }

    /**
     * The collapsed panel height is set to the status bar height dimension, so that strip stays
     * visible while the rest of the navigation panel slides. The panel is attached before init is
     * called on it.
     */
    protected View onCreateViewTopDrawer(LayoutInflater inflater, ViewGroup parent) {
        int statusBarHeight = getResources().getDimensionPixelSize(R.dimen.status_bar_height);
        mTopDrawerLayout.setPanelHeight(statusBarHeight);
        mTopDrawerNaviPanel = new TopDrawerNaviPanel(this);
        parent.addView(mTopDrawerNaviPanel, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        );
        mTopDrawerNaviPanel.init(this);
        return mTopDrawerNaviPanel;
    }

    /**
     * Restores the menu icon and stops the auto-close countdown once the drawer is closed.
     */
    @Override
    public void onNavigationDrawerClosed() {
        mStatusBar.setLeftButtonFirst(R.drawable.ic_menu);
        cancelHidePanelDelayed();
    }

    @Override
    public void onNavigationDrawerItemClick(int position, NavigationDrawerView.DRAWER_ITEM drawerItem) {
        mPositionClick = position;
        mDrawerItemClick = drawerItem;
    }

    /**
     * Shows the close icon and starts the auto-close countdown.
     */
    @Override
    public void onNavigationDrawerOpened() {
        mPositionClick = -1;
        mStatusBar.setLeftButtonFirst(R.drawable.ic_close_white_24dp);
        hidePanelDelayed();
    }

    /**
     * Forwards results to the top navigation panel, if one was created, after the default
     * handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mTopDrawerNaviPanel != null) {
            mTopDrawerNaviPanel.onActivityResult(requestCode, resultCode, data);
        }
    }

    public FrameLayout getBottomDrawerContainer() {
        return mBottomDrawerContainer;
    }

    /**
     * Returns null when there is no drawer or the fragment's view has not been created yet;
     * callers such as the touch checks treat null as not containing the touch.
     */
    public View getLeftDrawerView() {
        return mLeftDrawerFragment != null ? mLeftDrawerFragment.getView() : null;
    }

    public FrameLayout getTopDrawerContainer() {
        return mTopDrawerContainer;
    }

    public SlidingUpPanelLayout getTopDrawerLayout() {
        return mTopDrawerLayout;
    }

    /**
     * mRootToolbar is never assigned here; a subclass must set it for this to do anything.
     */
    protected void initToolBar() {
        if (mRootToolbar != null) {
            setToolbarIntoSupportActionBar(mRootToolbar);
        }
    }

    protected void refreshTheme() {
        initToolBar();
    }

    /**
     * Like closeBottomDrawerView, this requires the base layout.
     */
    protected void openBottomDrawerView() {
        mBottomDrawerLayout.setPanelState(EXPANDED);
    }

    protected void openLeftDrawerView() {
        if (mLeftDrawerFragment != null) {
            mLeftDrawerFragment.openDrawer();
        }
    }

    protected void openTopDrawerView() {
        if (mTopDrawerLayout != null && !isTopDrawerViewOpen()) {
            mTopDrawerLayout.setPanelState(EXPANDED);
        }
    }

    /**
     * The wrapper keeps the auto-close timer in step with the panel, and the delegate field can be
     * replaced by calling again. Expanding the bottom panel only restarts the timer, which fires
     * only while the left or top drawer is open.
     */
    protected void setBottomPanelSlideListener(final PanelSlideListener listener) {
        mBottomDrawerListener = listener;
        if (mBottomDrawerLayout != null) {
            mBottomDrawerLayout.setPanelSlideListener(new PanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                    if (mBottomDrawerListener != null) {
                        mBottomDrawerListener.onPanelSlide(panel, slideOffset);
                    }
                }

                @Override
                public void onPanelAnchored(View panel) {
                    if (mBottomDrawerListener != null) {
                        mBottomDrawerListener.onPanelAnchored(panel);
                    }
                }

                @Override
                public void onPanelCollapsed(View panel) {
                    // Stopped before the delegate runs, so a delegate that opens another drawer
                    // can restart the timer itself.
                    cancelHidePanelDelayed();
                    if (mBottomDrawerListener != null) {
                        mBottomDrawerListener.onPanelCollapsed(panel);
                    }
                }

                @Override
                public void onPanelExpanded(View panel) {
                    if (mBottomDrawerListener != null) {
                        mBottomDrawerListener.onPanelExpanded(panel);
                    }
                    hidePanelDelayed();
                }

                @Override
                public void onPanelHidden(View panel) {
                    if (mBottomDrawerListener != null) {
                        mBottomDrawerListener.onPanelHidden(panel);
                    }
                }
            });
        }
    }

    /**
     * In base mode the layout is inflated without a parent, so its root layout params are dropped
     * and replaced with MATCH_PARENT by the View overload.
     */
    @Override
    public void setContentView(int layoutResID) {
        if (mIsCustomLayout) {
            super.setContentView(layoutResID);
        } else {
            setContentView(mInflater.inflate(layoutResID, null));
        }
    }

    @Override
    public void setContentView(View view) {
        if (mIsCustomLayout) {
            super.setContentView(view);
        } else if (view != null) {
            setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (mIsCustomLayout) {
            super.setContentView(view, params);
        } else if (mMainContentContainer != null) {
            mMainContentView = view;
            try {
                mMainContentContainer.removeAllViews();
            } catch (Exception e) {
                Logger.e("BaseStatusBarAppCompatActivity", "setContentView", e);
            } finally {
                mMainContentContainer.addView(mMainContentView, params);
                mMainContentContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Requires the toolbar to contain a view with id title; a null title leaves the text
     * unchanged.
     */
    protected void setToolBarTitle(String title) {
        if (mRootToolbar != null && title != null) {
            final TextView textView = mRootToolbar.findViewById(R.id.title);
            textView.setText(title);
        }
    }

    /**
     * All ActionBar title, logo, home and up decorations are turned off, so the toolbar layout's
     * own views provide them.
     */
    public void setToolbarIntoSupportActionBar(Toolbar toolbar) {
        if (toolbar == null) {
            throw new IllegalArgumentException("tool bar is null");
        }
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        //Hide the back arrow for the A2DP sink plugin.
        ImageView backArrow = toolbar.findViewById(R.id.backArrow);

        // INVISIBLE keeps the arrow's space in the layout so the other toolbar items do not shift;
        // the toolbar must contain the backArrow view.
        if (App.getPlayerManager().getPluginId() == Plugin.A2DPSINK) {
            backArrow.setVisibility(View.INVISIBLE);
        }

        LinearLayout backArrowAction = toolbar.findViewById(R.id.actionBackArrow);
        // The clickable back area is optional; when it is present, the content insets are zeroed
        // and a tap runs the same back handling as the system back key.
        if (backArrowAction != null) {
            //устанавливаем Inset в минимум
            toolbar.setContentInsetsAbsolute(0, 0);
            backArrowAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    /**
     * Same wrapper scheme as the bottom panel: collapsing stops the auto-close timer before the
     * delegate runs, and expanding restarts it after the delegate.
     */
    protected void setTopPanelSlideListener(final PanelSlideListener listener) {
        mTopDrawerListener = listener;
        if (mTopDrawerLayout != null) {
            mTopDrawerLayout.setPanelSlideListener(new PanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                    if (mTopDrawerListener != null) {
                        mTopDrawerListener.onPanelSlide(panel, slideOffset);
                    }
                }

                @Override
                public void onPanelAnchored(View panel) {
                    if (mTopDrawerListener != null) {
                        mTopDrawerListener.onPanelAnchored(panel);
                    }
                }

                @Override
                public void onPanelCollapsed(View panel) {
                    cancelHidePanelDelayed();
                    if (mTopDrawerListener != null) {
                        mTopDrawerListener.onPanelCollapsed(panel);
                    }
                }

                @Override
                public void onPanelExpanded(View panel) {
                    if (mTopDrawerListener != null) {
                        mTopDrawerListener.onPanelExpanded(panel);
                    }
                    hidePanelDelayed();
                }

                @Override
                public void onPanelHidden(View panel) {
                    if (mTopDrawerListener != null) {
                        mTopDrawerListener.onPanelHidden(panel);
                    }
                }
            });
        }
    }

    /**
     * Has effect only if called before this class's onCreate runs; later calls change only how
     * setContentView behaves.
     */
    public void usedCustomLayout(boolean isCustom) {
        mIsCustomLayout = isCustom;
    }

    /**
     * Ignored when the list is null or the activity started without a drawer, so a drawer cannot
     * be added after onCreate.
     */
    protected void updateDrawerLeftDrawerItems(List<NavigationDrawerView.DRAWER_ITEM> drawerItems) {
        if (drawerItems != null && mLeftDrawerFragment != null) {
            mLeftDrawerFragment.setDrawerItems(drawerItems);
        }
    }

    /**
     * Default false, so the default header has no toolbar.
     */
    protected boolean onToolBarEnabled() {
        return false;
    }

    /**
     * Reached only through dispatchTouchEvent(ev, false), which subclasses call. Down pauses the
     * countdown and up or cancel restarts it. An up outside an open drawer (bottom, then top, then
     * left) closes it, turns the event into a cancel so views that received the down drop the
     * gesture, and consumes it. While the left drawer is open every event is consumed.
     */
    private boolean onDispatchTouchEvent(MotionEvent ev) {
        boolean isHandled = false;
        final int action = MotionEventCompat.getActionMasked(ev);
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                cancelHidePanelDelayed();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                hidePanelDelayed();
                if (isNeedCloseBottomDrawerView(x, y)) {
                    closeBottomDrawerView();
                    // Mutates the caller's event in place; the caller sees the action as cancel
                    // afterwards.
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(ev);
                    return true;
                }
                if (isNeedCloseTopDrawerView(x, y)) {
                    closeTopDrawerView();
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(ev);
                    return true;
                }
                if (isNeedCloseLeftDrawerView(x, y)) {
                    closeLeftDrawerView();
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(ev);
                    return true;
                }
                break;
        }
        if (isLeftDrawerViewOpen()) {
            isHandled = true;
            // Inside the top drawer area only touches that also fall within the left drawer view
            // reach it, and other touches are swallowed; outside that area they go through normal
            // dispatch.
            if (isViewContains(getTopDrawerContainer(), x, y)) {
                if (isViewContains(getLeftDrawerView(), x, y)) {
                    mLeftDrawerLayout.dispatchTouchEvent(ev);
                }
            } else {
                super.dispatchTouchEvent(ev);
            }
        }
        // False means no drawer consumed the event, and the caller must dispatch it itself.
        return isHandled;
    }

    /**
     * fromSuper true skips this class's status bar routing and goes straight to
     * AppCompatActivity's dispatch.
     */
    protected boolean dispatchTouchEvent(MotionEvent ev, boolean fromSuper) {
        return fromSuper ? super.dispatchTouchEvent(ev) : onDispatchTouchEvent(ev);
    }

    /**
     * Touches inside the status bar's left button bounds go only to that button and never reach
     * the rest of the hierarchy; moves are dropped but still reported as handled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final int action = MotionEventCompat.getActionMasked(ev);
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        boolean isHandled = false;
        View statusBarButton = null;
        if (mStatusBar != null && isViewContains(mStatusBar.getLeftButton(), x, y)) {
            statusBarButton = mStatusBar.getLeftButton();
        }
        if (statusBarButton != null) {
            if (action != MotionEvent.ACTION_MOVE) {
                statusBarButton.dispatchTouchEvent(ev);
            }
            isHandled = true;
        } else {
            isHandled = super.dispatchTouchEvent(ev);
        }
        return isHandled;
    }

    /**
     * Bounds are inclusive at both edges: a view at (100, 50) sized 40 by 20 contains x from 100
     * to 140 and y from 50 to 70, so (140, 70) is inside. The event position is compared with the
     * view's on-screen location, and a null view never contains a point.
     */
    protected boolean isViewContains(View view, int rx, int ry) {
        boolean isHandled = false;
        if (view != null) {
            int[] l = new int[2];
            view.getLocationOnScreen(l);
            int x = l[0];
            int y = l[1];
            int w = view.getWidth();
            int h = view.getHeight();

            isHandled = !(rx < x || rx > x + w || ry < y || ry > y + h);
        }
        return isHandled;
    }

    /**
     * Acts on the view returned by the top content hook, and does nothing when that hook returned
     * null.
     */
    public void collapseTopContentView() {
        if (mTopContentView != null) {
            mTopContentView.setVisibility(View.GONE);
        }
    }

    public void expandTopContentView() {
        if (mTopContentView != null) {
            mTopContentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the bottom panel is expanded and the point is outside its container.
     */
    private boolean isNeedCloseBottomDrawerView(int x, int y) {
        return isBottomDrawerViewOpen() && !isViewContains(getBottomDrawerContainer(), x, y);
    }

    /**
     * True only when the drawer is open and the point is outside the drawer fragment's view.
     */
    private boolean isNeedCloseLeftDrawerView(int x, int y) {
        return isLeftDrawerViewOpen() && !isViewContains(getLeftDrawerView(), x, y);
    }

    /**
     * True only when the top panel is expanded and the point is outside its container.
     */
    private boolean isNeedCloseTopDrawerView(int x, int y) {
        return isTopDrawerViewOpen() && !isViewContains(getTopDrawerContainer(), x, y);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Full-screen mode is reapplied each time the window regains focus, not only on first
        // display.
        if (hasFocus) {
            App.get().configureActivityFullScreenMode(this);
        }
    }
}
