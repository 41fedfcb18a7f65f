/*
 * Provides an abstract base activity that wraps subclass content in a shared screen frame: a
 * status bar, a top and a bottom sliding panel, and an optional left navigation drawer. onCreate
 * inflates the base layout and offers each region to a protected hook such as
 * onCreateViewMainContent, onCreateViewTopDrawer or onCreateLeftDrawerItems, and hides any region
 * whose hook returns null. A main-looper Handler moves stream service events onto the UI thread.
 * The same handler runs a delayed task that closes the left drawer, and touches, drawer openings
 * and panel expansions reschedule that task. Back presses close an open drawer first, then try
 * parent navigation, then fall back to the framework default, and stream service callbacks are
 * registered only between onStart and onStop.
 */
package com.telvitor.dashlinq.ui.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.core.view.MotionEventCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.config.Config;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.speechtotext.SelectActionDialog;
import com.telvitor.dashlinq.speechtotext.VoiceControlActivity;
import com.telvitor.dashlinq.ui.customElements.TopDrawerNaviPanel;
import com.telvitor.dashlinq.ui.dialogs.CustomDialog;
import com.telvitor.dashlinq.ui.dialogs.BaseDialogFragment;
import com.telvitor.dashlinq.ui.listeners.IDialog;
import com.telvitor.drawer.NavigationDrawerView;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.PluginID;
import com.telvitor.statusbar.StatusBar;
import com.telvitor.utils.Logger;
import com.telvitor.utils.PermissionsUtils;
import com.telvitor.utils.ViewUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.HashMap;
import java.util.List;

/**
 * Subclasses shape the screen by overriding the protected onCreateView hooks, the status bar
 * resource getters and the empty panel and update callbacks, rather than by replacing the layout.
 */
public abstract class BaseStatusBarAppCompatActivity extends AppCompatActivity
    implements NavigationDrawerView.NavigationDrawerCallbacks, IStreamService.IStreamServiceCallback, IDialog {

    /**
     * Delay in milliseconds, 10000 or 10 s, that hidePanelDelayed waits before mCancelRunnable
     * checks the left drawer and closes it.
     */
    public static final long AUTO_HIDE_PANEL_DELAY = 10000;
    /**
     * Bundle key for whether the top panel was expanded; onSaveInstanceState writes it, and
     * onCreate and onRestoreInstanceState read it back.
     */
    public static final String EXTRA_TOP_DRAWER_STATE = "top_drawer_state";

    /// Handler msg
    private static final int HANDLER_MSG_SERVICE_EVENT_ERROR_MESSAGE = 0xFF01;
    /**
     * Message codes handled by BaseHandlerCallback; onEvent removes any queued message of a kind
     * before sending a new one, so at most one of each kind waits in the queue.
     */
    private static final int HANDLER_MSG_UPDATE_DRAWER = 0xFF02;

    /**
     * Last drawer item and position reported by onNavigationDrawerItemClick;
     * onNavigationDrawerOpened resets the position to -1, so -1 means no click since the drawer
     * last opened.
     */
    protected NavigationDrawerView.DRAWER_ITEM mDrawerItemClick;
    protected int mPositionClick;
    /**
     * Built on the main looper, so its messages and the auto-close runnable run on the UI thread
     * even when posted from service callbacks; onDestroy clears everything still queued.
     */
    protected final Handler mBaseHandler;
    /**
     * The single alert dialog this activity tracks; each showAlertDialog overload dismisses it
     * before showing a new one.
     */
    private Dialog mDialog;
    /**
     * Holds the subclass main content on the base-layout path; the setContentView overloads
     * replace its children.
     */
    protected FrameLayout mMainContentContainer;

    private FrameLayout mTopDrawerContainer;
    /**
     * Top sliding panel; its listener fades the container while sliding and schedules or cancels
     * auto-close on expand and collapse.
     */
    private SlidingUpPanelLayout mTopDrawerLayout;

    private FrameLayout mBottomDrawerContainer;
    protected SlidingUpPanelLayout mBottomDrawerLayout;

    protected DrawerLayout mLeftDrawerLayout;
    /**
     * Navigation drawer fragment; it stays null when onCreateLeftDrawerItems returns null, and
     * each left drawer helper checks for that.
     */
    private NavigationDrawerView mLeftDrawerFragment;

    /**
     * Chooses between the framework's own content handling (true) and the base layout with its
     * regions (false), both in onCreate and in every setContentView overload.
     */
    private boolean mIsCustomLayout;

    private View mMainContentView;
    private View mTopContentView;

    /**
     * One toast shared by both showToast overloads, so a new message replaces the text of the
     * current toast instead of queueing another.
     */
    private Toast mToast;

    //////////////////////// New Layout

    protected Toolbar mRootToolbar;
    /**
     * Set in onCreate; the setContentView(int) overload inflates with it, so on the base-layout
     * path that overload needs onCreate to have run first.
     */
    private LayoutInflater mInflater;
    protected StatusBar mStatusBar;

    /**
     * Created by the default onCreateViewTopDrawer; it stays null if a subclass overrides that
     * hook, and onPause and onResume check for that before forwarding.
     */
    private TopDrawerNaviPanel mTopDrawerNaviPanel;

    /**
     * The handler is created here so the final field already exists before any lifecycle method or
     * callback posts to it.
     */
    protected BaseStatusBarAppCompatActivity() {
        super();
        mBaseHandler = new Handler(Looper.getMainLooper(), new BaseHandlerCallback());
    }

    /**
     * Only a dialog that is still showing is dismissed; a dialog the user already closed keeps its
     * reference until the next show replaces it.
     */
    private void dismissDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    private void enableDisableView(View view, boolean enabled) {
    }

    /**
     * True when the bottom panel is fully expanded and the point lies outside its container as
     * ViewUtils.isViewContains judges it, meaning a tap outside should close the panel.
     */
    private boolean isNeedCloseBottomDrawerView(int x, int y) {
        return isBottomDrawerViewOpen() && !ViewUtils.isViewContains(getBottomDrawerContainer(), x, y);
    }

    private boolean isNeedCloseLeftDrawerView(int x, int y) {
        return isLeftDrawerViewOpen() && !ViewUtils.isViewContains(getLeftDrawerView(), x, y);
    }

    /**
     * A zero-length animation with fillAfter keeps the target alpha after it ends; callers pass
     * the same value twice, which only changes how the view is drawn and leaves its alpha property
     * untouched.
     */
    protected static void setAlphaIntoView(View view, float fromAlpha, float toAlpha) {
        if (view != null) {
            final AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
            animation.setDuration(0);
            animation.setFillAfter(true);
            view.startAnimation(animation);
        }
    }

    /**
     * Removes only the pending auto-close runnable; queued service messages stay in the handler.
     */
    protected void cancelHidePanelDelayed() {
        mBaseHandler.removeCallbacks(mCancelRunnable);
    }

    /**
     * Unlike the left and top close helpers this has no null check, so it requires onCreate to
     * have found the bottom panel layout.
     */
    protected void closeBottomDrawerView() {
        mBottomDrawerLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    protected void closeLeftDrawerView() {
        if (mLeftDrawerFragment != null) {
            mLeftDrawerFragment.closeDrawer();
        }
    }

    protected void closeTopDrawerView() {
        if (isTopDrawerViewOpen()) {
            mTopDrawerLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    /**
     * Hides the top content and the status bar and sets the top panel's collapsed strip to 0 px,
     * so nothing of the collapsed panel stays on screen; expandTopContentView reverses each step.
     */
    public void collapseTopContentView() {
        if (mTopContentView != null) {
            mTopContentView.setVisibility(View.GONE);
        }

        if (mTopDrawerLayout != null) {
            mTopDrawerLayout.setPanelHeight(0);
        }

        if (mStatusBar != null) {
            mStatusBar.setVisibility(View.GONE);
        }


    }

    /**
     * Touch filter for subclasses to call before normal dispatch; true means the event was already
     * consumed or forwarded here. A down event cancels auto-close, and an up or cancel restarts it
     * and closes an open bottom panel or left drawer when the touch ended outside it.
     */
    protected boolean drawersTouchEvent (MotionEvent event) {
        boolean result = true;
        try {
            int action = MotionEventCompat.getActionMasked(event);
            int x = (int) event.getX();
            int y = (int) event.getY();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Cancel auto hidePanel.
                    cancelHidePanelDelayed();
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Start next auto hidePanel.
                    hidePanelDelayed();
                    if (isNeedCloseBottomDrawerView(x, y)) {
                        closeBottomDrawerView();

                        // The event object itself is rewritten to ACTION_CANCEL before the
                        // superclass dispatch, so views under the finger see an aborted gesture
                        // rather than a click; the caller's reference sees the new action too.
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(event);
                        return true;
                    }
                    if (isNeedCloseLeftDrawerView(x, y)) {
                        closeLeftDrawerView();

                        event.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(event);
                        return true;
                    }
                    break;
            }

            // While the left drawer is open, an event inside the top drawer container reaches the
            // drawer layout only when it also lands on the drawer view and is otherwise dropped;
            // events outside the container take normal dispatch. Both branches leave result true,
            // so the caller must not dispatch again.
            if (isLeftDrawerViewOpen()) {
                // Block touch event.
                if (ViewUtils.isViewContains(getTopDrawerContainer(), x, y)) {
                    if (ViewUtils.isViewContains(getLeftDrawerView(), x, y)) {
                        mLeftDrawerLayout.dispatchTouchEvent(event);
                    }
                } else {
                    super.dispatchTouchEvent(event);
                }
            } else {
                // With no left drawer open nothing is dispatched here, and false tells the caller
                // to dispatch normally. An exception thrown before this point leaves result true.
                result = false;
            }
        } catch (Throwable t) {
        }
        return result;
    }

    public void expandTopContentView() {
        if (mTopContentView != null) {
            mTopContentView.setVisibility(View.VISIBLE);
        }

        if (mTopDrawerLayout != null) {
            // Restores the collapsed strip to the status bar height, the same value the default
            // onCreateViewTopDrawer sets.
            int panelHeight = getResources().getDimensionPixelSize(R.dimen.status_bar_height);
            mTopDrawerLayout.setPanelHeight(panelHeight);
        }

        if (mStatusBar != null) {
            mStatusBar.setVisibility(View.VISIBLE);
        }

    }

    public FrameLayout getBottomDrawerContainer() {
        return mBottomDrawerContainer;
    }

    @Nullable
    public View getLeftDrawerView() {
        return mLeftDrawerFragment != null ? mLeftDrawerFragment.getView() : null;
    }

    /**
     * Resource hooks that the default onCreateViewTopContent uses to size and color its
     * placeholder strip; subclasses override them to restyle it without replacing the hook.
     */
    @ColorRes
    protected int getStatusBarColorRes() {
        return R.color.app_status_bar_grey_dark;
    }

    @DimenRes
    protected int getStatusBarHeightDimenRes() {
        return R.dimen.status_bar_height;
    }

    public FrameLayout getTopDrawerContainer() {
        return mTopDrawerContainer;
    }

    public SlidingUpPanelLayout getTopDrawerLayout() {
        return mTopDrawerLayout;
    }

    /**
     * Cancels first so repeated calls leave one pending task and restart the delay; for example, a
     * release at 3 s with the drawer open gives a close at 13 s unless another touch arrives. The
     * task is scheduled while the left drawer or the top panel is open, but the runnable closes
     * only the left drawer.
     */
    protected void hidePanelDelayed() {
        cancelHidePanelDelayed();
        if (isLeftDrawerViewOpen() || isTopDrawerViewOpen()) {
           mBaseHandler.postDelayed(mCancelRunnable, AUTO_HIDE_PANEL_DELAY);
        }
    }

    protected void initToolBar() {
        if (mRootToolbar != null) {
            setToolbarIntoSupportActionBar(mRootToolbar);
        }
    }

    /**
     * A finishing activity counts as gone, and on API 17 and later a destroyed one does too,
     * because isDestroyed does not exist below that level.
     */
    protected boolean isAliveActivity() {
        boolean isAlive = true;

        if (isFinishing()) {
            isAlive = false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (isDestroyed()) {
                isAlive = false;
            }
        }

        return isAlive;
    }

    /**
     * Only EXPANDED counts as open; an anchored panel or one in mid-slide reads as closed here and
     * in isTopDrawerViewOpen.
     */
    protected boolean isBottomDrawerViewOpen() {
        return mBottomDrawerLayout != null && mBottomDrawerLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED;
    }

    protected boolean isLeftDrawerViewOpen() {
        return mLeftDrawerFragment != null && mLeftDrawerFragment.isDrawerOpen();
    }

    protected boolean isLeftDrawerViewOpening() {
        return mLeftDrawerFragment != null && mLeftDrawerFragment.isDrawerOpening();
    }

    protected boolean isTopDrawerViewOpen() {
        return mTopDrawerLayout != null && mTopDrawerLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED;
    }

    /**
     * Returns false when the manifest declares no parent, which lets onBackPressed use the default
     * back. When the parent belongs to another task or this activity is the task root, a new back
     * stack holding the parent chain is started; otherwise the activity navigates up within its
     * own task.
     */
    public boolean navigateUp() {
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (upIntent == null) {
            return false;
        }
        if (NavUtils.shouldUpRecreateTask(this, upIntent) || isTaskRoot()) {
            if(Logger.DEBUG) Logger.v(BaseStatusBarAppCompatActivity.class.getSimpleName(), "Recreate back stack");
            TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(upIntent)
                    .startActivities();
        } else {
            NavUtils.navigateUpTo(this, upIntent);
        }
        return true;
    }

    /**
     * Back is handled in three tiers: close the first open drawer, else navigate to the declared
     * parent, else the framework default.
     */
    @Override
    public void onBackPressed() {
        if (!onBackPressedWithParent()) {
            if (!navigateUp()) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Closes at most one drawer per press, in the order left, top, bottom, so when several are
     * open a single press closes only the left one.
     */
    protected boolean onBackPressedWithParent() {
        boolean handle = true;

        if (isLeftDrawerViewOpen()) {
            closeLeftDrawerView();
        } else if (isTopDrawerViewOpen()) {
            closeTopDrawerView();
        } else if (isBottomDrawerViewOpen()) {
            closeBottomDrawerView();
        } else {
            handle = false;
        }

        return handle;
    }

    public void onBottomPanelCollapsed(SlidingUpPanelLayout bottomDrawerLayout, View bottomDrawerContainer) {

    }

    public void onBottomPanelExpanded(SlidingUpPanelLayout bottomDrawerLayout, View bottomDrawerContainer) {

    }

    public void onBottomPanelSlide(SlidingUpPanelLayout bottomDrawerLayout, View bottomDrawerContainer, float slideOffset) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // force landscape orientation on V-Line
        if (Config.isVLine()) {
            Config.lockOrientationLandscape(this);
        }
        super.onCreate(savedInstanceState);

        mInflater = getLayoutInflater();

        // Each region is offered to its subclass hook together with its container. A null result
        // hides the container, or for the top and bottom panels sets the panel state to HIDDEN.
        if (!mIsCustomLayout) {

            // inflate base layout
            super.setContentView(R.layout.base_activity_layout_new);

            mStatusBar = (StatusBar) findViewById(R.id.status_bar);

            // inflate view for main content from inherited class
            mMainContentContainer = (FrameLayout)findViewById(R.id.mainContentContainer);
            // The default hook returns null, so the main container starts hidden until
            // setContentView fills it and makes it visible again.
            mMainContentView = onCreateViewMainContent(mInflater, mMainContentContainer);
            // if child wants to overwrite
            if(mMainContentContainer != null && mMainContentView == null){
                mMainContentContainer.setVisibility(View.GONE);
            }

            // inflate view for top content from inherited class
            FrameLayout topContentContainer = (FrameLayout)findViewById(R.id.topContentContainer);
            mTopContentView = onCreateViewTopContent(mInflater, topContentContainer);
            if(topContentContainer != null && mTopContentView == null){
                topContentContainer.setVisibility(View.GONE);
            }

            // inflate view or widget/ad from inherited class
            FrameLayout widgetContainer = (FrameLayout)findViewById(R.id.widgetContainer);
            View widgetView = onCreateViewWidgetAndAdViewContent(mInflater, widgetContainer);
            if(widgetContainer != null && widgetView == null){
                widgetContainer.setVisibility(View.GONE);
            }

            // inflate top slider layout
            mTopDrawerLayout = (SlidingUpPanelLayout) findViewById(R.id.topDrawerLayout);
            if (mTopDrawerLayout != null) {
                mTopDrawerLayout.addPanelSlideListener(mTopDrawerLayoutListener);
            }

            // inflate top slider container
            mTopDrawerContainer = (FrameLayout) findViewById(R.id.topDrawerContainer);
            // disable top slider layout when top slider isn't allowed
            View topDrawerView = onCreateViewTopDrawer(mInflater, mTopDrawerContainer);
            // The default top drawer hook already writes to mTopDrawerLayout, so the panel must be
            // looked up before the hook runs, as it is above.
            if (topDrawerView == null) {
                mTopDrawerLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }

            // set alpha for top slider. If last top slider state is false, set alpha is 0
            // else set alpha is 1.
            boolean isTopDrawerViewOpen = false;
            // On recreation the saved flag wins, and the panel is opened later by
            // onRestoreInstanceState; only a fresh start asks the app-wide state and opens the
            // panel here. Alpha is 1 for an open panel and 0 otherwise, which matches what
            // onPanelSlide sets at pos 1 and pos 0.
            float alpha = 0f;
            if(savedInstanceState != null){
                isTopDrawerViewOpen = savedInstanceState.getBoolean(EXTRA_TOP_DRAWER_STATE);
            } else {
                isTopDrawerViewOpen = App.get().getState().isTopDrawerViewOpened(this);
                if(isTopDrawerViewOpen){
                    openTopDrawerView();
                }
            }
            if(isTopDrawerViewOpen){
                alpha = 1f;
            }
            setAlphaIntoView(mTopDrawerContainer, alpha, alpha);
            enableDisableView(mTopDrawerContainer, isTopDrawerViewOpen);

            // inflate bottom slider layout
            mBottomDrawerLayout = (SlidingUpPanelLayout) findViewById(R.id.bottomDrawerLayout);
            if (mBottomDrawerLayout != null) {
                mBottomDrawerLayout.addPanelSlideListener(mBottomDrawerLayoutListener);
            }

            // inflate bottom slider container
            mBottomDrawerContainer = (FrameLayout) findViewById(R.id.bottomDrawerContainer);
            // disable bottom slider layout when bottom slider isn't allowed
            View bottomDrawerView = onCreateViewBottomDrawer(mInflater, mBottomDrawerContainer);
            // A null bottom drawer view hides the bottom panel; the hook's default returns null,
            // so the bottom panel is hidden unless a subclass supplies a view.
            if (bottomDrawerView == null) {
                mBottomDrawerLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }


            // Left Drawer
            mLeftDrawerLayout = (DrawerLayout) findViewById(R.id.leftDrawerLayout);
            // A null item list means no navigation drawer: the drawer is locked closed and the
            // status bar shows the title with an arrow that acts as back. A list, even an empty
            // one, creates the drawer fragment and shows a menu button that toggles it, with no
            // title.
            List<NavigationDrawerView.DRAWER_ITEM> items = onCreateLeftDrawerItems();
            final CharSequence title;
            final int leftButtonIconId;
            final View.OnClickListener titleListener;
            if (items == null) {
                mLeftDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                title = getTitle();
                leftButtonIconId = R.drawable.ic_arrow;
                titleListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                };
            } else {
                title = null;
                leftButtonIconId = R.drawable.ic_menu;
                titleListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isLeftDrawerViewOpen()) {
                            closeLeftDrawerView();
                        } else {
                            openLeftDrawerView();
                        }
                    }
                };
                mLeftDrawerFragment = NavigationDrawerView.newInstance();
                mLeftDrawerFragment.setDrawerLayout(mLeftDrawerLayout);
                mLeftDrawerFragment.setItems(items);

                FragmentManager fm = getSupportFragmentManager();
                // Any fragment already holding the tag, such as one the FragmentManager restored
                // after recreation, is removed before the new instance replaces the container's
                // contents.
                Fragment fragment = fm.findFragmentByTag("leftDrawerTag");

                if (fragment != null) {
                    fm.beginTransaction().remove(fragment).commit();
                }

                // Fragment transactions commit asynchronously, so getLeftDrawerView can still
                // return null right after onCreate returns.
                fm.beginTransaction().replace(R.id.leftDrawerContainer, mLeftDrawerFragment, "leftDrawerTag").commit();
            }

            // The status bar is set up last, once the drawer decision above has fixed its title,
            // icon and click action.
            if (mStatusBar != null) {
                mStatusBar.init(this);
                mStatusBar.setTitle(title);
                mStatusBar.setLeftButtonFirst(leftButtonIconId);
                mStatusBar.setLeftButtonFirstWithTitleOnClickListener(titleListener);
            }
        }
    }

    @Nullable
    protected List<NavigationDrawerView.DRAWER_ITEM> onCreateLeftDrawerItems() {
        return null;
    }

    @Nullable
    protected View onCreateViewBottomDrawer(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    @Nullable
    protected View onCreateViewMainContent(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    /**
     * Default top content is a plain colored strip as tall as the status bar; subclasses can
     * restyle it through getStatusBarHeightDimenRes and getStatusBarColorRes or override the hook.
     */
    protected View onCreateViewTopContent(LayoutInflater inflater, ViewGroup container) {
        int statusBarHeight = getResources().getDimensionPixelSize(getStatusBarHeightDimenRes());
        View statusBar = new View(this);
        statusBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, statusBarHeight));
        statusBar.setBackgroundResource(getStatusBarColorRes());
        container.addView(statusBar);

        return statusBar;
    }

    @Nullable
    protected View onCreateViewTopDrawer(LayoutInflater inflater, ViewGroup container) {
        int panelHeight = getResources().getDimensionPixelSize(R.dimen.status_bar_height);
        mTopDrawerLayout.setPanelHeight(panelHeight);
        mTopDrawerNaviPanel = new TopDrawerNaviPanel(this);
        container.addView(mTopDrawerNaviPanel,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mTopDrawerNaviPanel.init(this);
        return mTopDrawerNaviPanel;
    }
    
    @Nullable
    protected View onCreateViewWidgetAndAdViewContent(LayoutInflater inflater, ViewGroup container){
        return null;
    }

    /**
     * Removing callbacks and messages with a null token drops both the auto-close runnable and any
     * queued service event, so neither reaches views after destruction.
     */
    @Override
    protected void onDestroy() {
        if (mStatusBar != null) {
            mStatusBar.onDestroy();
        }
        mBaseHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onEvent(@NonNull IStreamService.SERVICE_EVENT serviceEvent, @Nullable Bundle data) {
        switch (serviceEvent) {
            case SERVICE_EVENT_ERROR_MESSAGE: {
                String message = (data != null) ? (data.getString("com.telvitor.StreamService.extra.MESSAGE", "")) : ("");

                mBaseHandler.removeMessages(HANDLER_MSG_SERVICE_EVENT_ERROR_MESSAGE);
                mBaseHandler.obtainMessage(HANDLER_MSG_SERVICE_EVENT_ERROR_MESSAGE, message).sendToTarget();
                break;
            }
            case SERVICE_EVENT_EXTERNAL_MEDIA_MOUNT:
            case SERVICE_EVENT_EXTERNAL_MEDIA_UN_MOUNT:
            case SERVICE_EVENT_PLUGIN_STATE_ACCOUNT_CHANGED: {
                mBaseHandler.removeMessages(HANDLER_MSG_UPDATE_DRAWER);
                mBaseHandler.obtainMessage(HANDLER_MSG_UPDATE_DRAWER).sendToTarget();
                break;
            }
        }
    }

    @Override
    public void onMediaStateChanged(@NonNull IMediaControl.MEDIA_CONTROL_ORIGIN mediaControlOrigin, @NonNull IMediaControl.MEDIA_STATE_CHANGED_EVENT mediaStateEvent,
                                    @NonNull IMediaControl.MediaState mediaState) {

    }

    /**
     * Restores the menu icon unless Config.isVLine() is true, and cancels auto-close because no
     * drawer is left to close.
     */
    @Override
    public void onNavigationDrawerClosed() {
        if (mStatusBar != null) {
            if (!Config.isVLine()) {
                mStatusBar.setLeftButtonFirst(R.drawable.ic_menu);
            }
        }
        cancelHidePanelDelayed();
    }

    @Override
    public void onNavigationDrawerItemClick(int position, NavigationDrawerView.DRAWER_ITEM drawerItem) {
        mPositionClick = position;
        mDrawerItemClick = drawerItem;
    }

    @Override
    public void onNavigationDrawerOpened() {
        mPositionClick = -1;
        if (mStatusBar != null) {
            if (!Config.isVLine()) {
                mStatusBar.setLeftButtonFirst(R.drawable.ic_close_white_24dp);
            }
        }
        hidePanelDelayed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mStatusBar != null){
            mStatusBar.onPause();
        }
        if (mTopDrawerNaviPanel != null) {
            mTopDrawerNaviPanel.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        HashMap<String, Integer> permissionChangedMap = PermissionsUtils.getPermission(permissions, grantResults);

        switch (requestCode)
        {
            case VoiceControlActivity.REQUEST_CODE_ASK_RECORD_AUDIO_PERMISSIONS_FOR_ACTION_SEARCH:
            case VoiceControlActivity.REQUEST_CODE_ASK_CALL_AND_READ_CONTACTS_PERMISSIONS:
                break;

            case VoiceControlActivity.REQUEST_CODE_ASK_RECORD_AUDIO_PERMISSIONS: {
                if(PermissionsUtils.isGranted(permissionChangedMap, "android.permission.RECORD_AUDIO")){
                    SelectActionDialog.show(this, 0);
                }
                break;
            }

            case 1281: {
                try {
                    final Bundle args = new Bundle();
                    args.putSerializable("EXTRA_PERMISSIONS_CHANGED", permissionChangedMap);
                    StreamServiceConnection.getService().onUIEvent(IStreamService.UI_EVENT.UI_EVENT_SYSTEM_PERMISSIONS_CHANGED, this, args);
                } catch (IStreamService.StreamServiceException e) {
                    e.printStackTrace();
                }
                break;
            }

            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState.getBoolean(EXTRA_TOP_DRAWER_STATE)){
                openTopDrawerView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mStatusBar != null){
            mStatusBar.onResume();
        }
        if (mTopDrawerNaviPanel != null) {
            mTopDrawerNaviPanel.onResume();
        }
        hidePanelDelayed();

        sendBroadcast(new Intent("com.telvitor.dashlinq.REQUEST_NAVIGATION_STATE"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(EXTRA_TOP_DRAWER_STATE, isTopDrawerViewOpen());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        StreamServiceConnection.get().addCallback(this);
    }

    @Override
    protected void onStop() {
        StreamServiceConnection.get().removeCallback(this);
        cancelHidePanelDelayed();
        super.onStop();
    }

    public void onTopPanelCollapsed(SlidingUpPanelLayout topDrawerLayout, View topDrawerContainer) {

    }

    public void onTopPanelExpanded(SlidingUpPanelLayout topDrawerLayout, View topDrawerContainer) {

    }

    public void onTopPanelSlide(SlidingUpPanelLayout topDrawerLayout, View topDrawerContainer, float slideOffset) {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(hasFocus) {
            // enable full screen on focus
            App.configureActivityFullScreenMode(this);
        }
    }

    /**
     * No null check; requires onCreate to have found the bottom panel layout.
     */
    protected void openBottomDrawerView() {
        mBottomDrawerLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    protected void openLeftDrawerView() {
        if (mLeftDrawerFragment != null) {
            mLeftDrawerFragment.openDrawer();
        }
    }

    protected void openTopDrawerView() {
        if (mTopDrawerLayout != null && !isTopDrawerViewOpen()) {
            mTopDrawerLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    protected void refreshTheme() {
        initToolBar();
    }

    /**
     * Failures in registration and unregistration are logged and not rethrown, so callers get no
     * exception, including when unregistering a receiver that was never registered.
     */
    protected void registerGlobalReceiver(@NonNull BroadcastReceiver receiver, @NonNull IntentFilter filter) {
        try {
            registerReceiver(receiver, filter);
        } catch (Throwable t) {
            Logger.e("", t);
        }
    }

    /**
     * On the base-layout path a layout is inflated without a parent and routed into the main
     * content container instead of replacing the whole window, which keeps the status bar and
     * drawers.
     */
    @Override
    public void setContentView(int layoutResID) {
        if(mIsCustomLayout){
            super.setContentView(layoutResID);
        } else {
            setContentView(mInflater.inflate(layoutResID, null));
        }
    }

    @Override
    public void setContentView(View view) {
        if(mIsCustomLayout){
            super.setContentView(view);
        } else {
            // A null view is ignored here and the current main content stays in place.
            if(view != null) {
                setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if(mIsCustomLayout){
            super.setContentView(view, params);
        } else {
            if(mMainContentContainer != null) {
                mMainContentView = view;
                try {
                    mMainContentContainer.removeAllViews();
                } catch (Exception e) {
                    Logger.e("BaseStatusBarAppCompatActivity", "setContentView", e);
                }
                finally {
                    mMainContentContainer.addView(mMainContentView, params);
                    mMainContentContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Expects the toolbar layout to contain a TextView with id title; a null title leaves the
     * current text unchanged.
     */
    protected void setToolBarTitle(String title){
        if(mRootToolbar != null && title != null){
            TextView titleTextView = (TextView) mRootToolbar.findViewById(R.id.title);
            titleTextView.setText(title);
        }
    }

    /**
     * Hands the toolbar to the support action bar and turns off its built-in title, logo, home and
     * up displays, because the toolbar layout brings its own title and back views. The back arrow
     * becomes invisible but keeps its space when the connected plugin is A2DPSINK, AOAP or
     * APPLE_IAP. When an actionBackArrow view exists, the toolbar's content insets are cleared and
     * that view acts as back.
     */
    public void setToolbarIntoSupportActionBar(Toolbar toolbar) {
        if (toolbar == null) {
            throw new IllegalArgumentException("tool bar is null");
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        ImageView backIcon = (ImageView) toolbar.findViewById(R.id.backArrow);
        if (StreamServiceConnection.get().getPlugin() == PluginID.A2DPSINK  ||
            StreamServiceConnection.get().getPlugin() == PluginID.AOAP ||
                StreamServiceConnection.get().getPlugin() == PluginID.APPLE_IAP) {
            backIcon.setVisibility(View.INVISIBLE);
        }


        LinearLayout actionBack = (LinearLayout) toolbar.findViewById(R.id.actionBackArrow);
        if (actionBack != null) {
            toolbar.setContentInsetsAbsolute(0, 0);
            actionBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    @Override
    public void showAlertDialog(CharSequence contentText) {
        dismissDialog();
        if (!isFinishing()) {
            mDialog = CustomDialog.showAlert(this, contentText);
        }
    }

    @Override
    public void showAlertDialog(CharSequence contentText, DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
        dismissDialog();
        if (!isFinishing()) {
            mDialog = CustomDialog.showAlertDialog(this, null, contentText, onOk, onCancel);
        }
    }

    @Override
    public void showAlertDialog(CharSequence title, CharSequence contentText) {
        dismissDialog();
        if (!isFinishing()) {
            mDialog = CustomDialog.showAlert(this, title, contentText);
        }
    }

    @Override
    public void showAlertDialog(CharSequence title, CharSequence contentText, final BaseDialogFragment.OnDialogFragmentListener onDialogFragmentListener) {
        // The fragment-style listener is wrapped in two button listeners and is called without a
        // null check, so it must not be null.
        dismissDialog();
        if (!isFinishing()) {
            // The alert is no dialog fragment, so the listener is handed none.
            mDialog = CustomDialog.showAlertDialog(this, title, contentText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onDialogFragmentListener.onPositiveButtonClick(null);
                }
            }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onDialogFragmentListener.onNegativeButtonClick(null);
                }
            });
        }
    }

    @Override
    public void showToast(int redId) {
        if (mToast == null) {
            mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        mToast.setText(redId);

        mToast.show();
    }

    @Override
    public void showToast(CharSequence contentText) {
        if (mToast == null) {
            mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        mToast.setText(contentText);

        mToast.show();
    }

    /**
     * Forwards a touch that lands on the status bar to the bar itself, shifting x by the bar's
     * screen x offset and clamping it at 0 while y stays unchanged; for example, x 300 with the
     * bar at screen x 100 becomes 200. Returns true only when the bar handles the event.
     */
    protected boolean statusBarTouchEvent(MotionEvent event) {
        boolean result = false;

        int x = (int) event.getX();
        int y = (int) event.getY();

        if (ViewUtils.isViewContains(mStatusBar, x, y)) {
            int[] locations = new int[2];
            mStatusBar.getLocationOnScreen(locations);
            MotionEvent fixEvent = MotionEvent.obtain(event);
            fixEvent.setLocation(Math.max(0, x - locations[0]), y);
            if (mStatusBar.dispatchTouchEvent(fixEvent)) {
                result = true;
            }
        }

        return result;
    }

    protected void unregisterGlobalReceiver(@NonNull BroadcastReceiver receiver) {
        try {
            unregisterReceiver(receiver);
        } catch (Throwable t) {
            Logger.e("", t);
        }
    }

    /**
     * Override to update the left drawer items.
     */
    protected void updateDrawer() {

    }

    /**
     * Hook run on the main thread just before a stream service error toast is shown; it does
     * nothing here.
     */
    protected void updatePlayerState() {

    }

    ///////////////////////////////////////////////////////////////////////////
    // Update UI methods
    ///////////////////////////////////////////////////////////////////////////

    @UiThread
    protected void updateDrawerLeftDrawerItems(List<NavigationDrawerView.DRAWER_ITEM> items) {
        // A null list, or a null drawer fragment when no drawer items were created, leaves the
        // drawer unchanged.
        if (items != null) {
            if (mLeftDrawerFragment != null) {
                mLeftDrawerFragment.setItems(items);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Callbacks condition for Top, Bottom and Left drawer layouts.
    // Top and Bottom drawer uses SlidingUpPanelLayout.
    // Left drawer uses DrawerLayout.
    ///////////////////////////////////////////////////////////////////////////
    private Runnable mCancelRunnable = new Runnable() {
        // Posted by hidePanelDelayed and removed by cancelHidePanelDelayed; the drawer state is
        // checked again when the runnable runs, so a drawer closed by hand in the meantime is left
        // alone.
        @Override
        public void run() {
            // Only the left drawer is closed automatically.
            if (isLeftDrawerViewOpen()) {
                closeLeftDrawerView();
            }
        }
    };

    /**
     * Runs on the main looper. An error message carries its text in obj, lets the subclass refresh
     * player state and then shows a toast; a drawer message calls updateDrawer. Returning false
     * lets the Handler's own handleMessage run as well, and for a plain Handler that does nothing.
     */
    private class BaseHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            final Object value = msg.obj;
            switch (msg.what) {
                case HANDLER_MSG_SERVICE_EVENT_ERROR_MESSAGE: {
                    String message = (String) value;

                    updatePlayerState();

                    showToast(message);
                    break;
                }
                case HANDLER_MSG_UPDATE_DRAWER: {
                    updateDrawer();
                    break;
                }
            }
            return false;
        }
    }

    /**
     * Maps panel state changes to named callbacks and forwards them to the onTopPanel hooks;
     * expanding schedules auto-close and collapsing cancels it, while anchored and hidden states
     * do nothing.
     */
    private SlidingUpPanelLayout.PanelSlideListener mTopDrawerLayoutListener = new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            switch (newState) {
                case ANCHORED: onPanelAnchored(panel); break;
                case COLLAPSED: onPanelCollapsed(panel); break;
                case EXPANDED: onPanelExpanded(panel); break;
                case HIDDEN: onPanelHidden(panel); break;
            }
        }

        public void onPanelAnchored(View panel) {

        }

        public void onPanelCollapsed(View panel) {
            cancelHidePanelDelayed();
            onTopPanelCollapsed(mTopDrawerLayout, panel);
        }

        public void onPanelExpanded(View panel) {
            onTopPanelExpanded(mTopDrawerLayout, panel);
            hidePanelDelayed();
        }

        public void onPanelHidden(View panel) {

        }

        @Override
        public void onPanelSlide(View panel, float pos) {
            // Alpha rises over the first fifth of the slide and then stays at 1: pos 0.1 gives
            // 0.5, pos 0.2 gives 1.0 and pos 0.6 gives 1.0.
            if(pos == 0f){
                enableDisableView(mTopDrawerContainer, false);
            }
            if(pos == 1f){
                enableDisableView(mTopDrawerContainer, true);
            }
            float alpha = 1f;
            if(pos <= 0.2f){
                alpha = pos * 5f;
            }
            setAlphaIntoView(mTopDrawerContainer, alpha, alpha);
            onTopPanelSlide(mTopDrawerLayout, panel, pos);
        }
    };

    /**
     * Bottom panel counterpart of the top listener, with the same auto-close scheduling but no
     * alpha handling; slides go straight to onBottomPanelSlide.
     */
    private SlidingUpPanelLayout.PanelSlideListener mBottomDrawerLayoutListener = new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            switch (newState) {
                case ANCHORED: onPanelAnchored(panel); break;
                case COLLAPSED: onPanelCollapsed(panel); break;
                case EXPANDED: onPanelExpanded(panel); break;
                case HIDDEN: onPanelHidden(panel); break;
            }
        }

        public void onPanelAnchored(View panel) {

        }

        public void onPanelCollapsed(View panel) {
            cancelHidePanelDelayed();
            onBottomPanelCollapsed(mBottomDrawerLayout, panel);
        }

        public void onPanelExpanded(View panel) {
            onBottomPanelExpanded(mBottomDrawerLayout, panel);
            hidePanelDelayed();
        }

        public void onPanelHidden(View panel) {

        }

        @Override
        public void onPanelSlide(View panel, float pos) {
            onBottomPanelSlide(mBottomDrawerLayout, panel, pos);
        }
    };
}
