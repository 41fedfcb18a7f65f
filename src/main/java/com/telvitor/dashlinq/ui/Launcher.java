/*
 * Hosts the home screen, which has an apps grid fragment in the main container, a sliding player
 * panel, a left navigation drawer and a status bar. Category, category-item and search fragments
 * are pushed over the apps fragment on the back stack. A fragment lifecycle callback switches
 * mCurrentFragmentType, and that field then drives the drawer items, the menu-button visibility
 * and the side-panel choice. Media-state and stream-service events are posted as coalesced
 * messages to mUIHandler on the main looper, which updates PlayerControlView and the status bar.
 * Touches pass through dispatchTouchEvent in a fixed order: spinner, drawers, status bar,
 * registered fragment listeners, then a gesture detector that opens the player or switches
 * categories.
 */
package com.telvitor.dashlinq.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.telvitor.VLineKeyEvent;
import com.telvitor.aalinq.service.IPluginManager;
import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.config.Config;
import com.telvitor.core.player.Constants;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.bg.ControlButtonOnClickTask;
import com.telvitor.dashlinq.service.UploadFileService;
import com.telvitor.dashlinq.speechtotext.VoiceControlActivity;
import com.telvitor.dashlinq.tts.TextToSpeechManager;
import com.telvitor.dashlinq.tts.TtsHelper;
import com.telvitor.dashlinq.ui.activity.AboutActivity;
import com.telvitor.dashlinq.ui.activity.BaseStatusBarActivity;
import com.telvitor.dashlinq.ui.activity.OnDimContent;
import com.telvitor.dashlinq.ui.activity.SplashActivity;
import com.telvitor.dashlinq.ui.browse.model.IBaseCategoryDataModel;
import com.telvitor.dashlinq.ui.browse.model.IUICategory;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.ui.browse.model.IUISearchCategory;
import com.telvitor.dashlinq.ui.browse.model.impl.ModelManager;
import com.telvitor.dashlinq.ui.browse.model.impl.UIMediaPathUtils;
import com.telvitor.dashlinq.ui.browse.view.IBaseCategoryDataView;
import com.telvitor.dashlinq.ui.browse.view.impl.CategoryFragment;
import com.telvitor.dashlinq.ui.browse.view.impl.CategoryItemFragment;
import com.telvitor.dashlinq.ui.browse.view.impl.SearchFragment;
import com.telvitor.dashlinq.ui.customElements.CustomImageButton;
import com.telvitor.dashlinq.ui.customElements.equalizer.EqualizerActivity;
import com.telvitor.dashlinq.ui.dialogs.BaseDialogFragment;
import com.telvitor.dashlinq.ui.dialogs.RateAppDialog;
import com.telvitor.dashlinq.ui.dialogs.UpdateMessagesPluginDialogs;
import com.telvitor.dashlinq.ui.fragment.WidgetFragment;
import com.telvitor.dashlinq.ui.listeners.ILauncherActions;
import com.telvitor.dashlinq.ui.listeners.OnActivityControls;
import com.telvitor.dashlinq.ui.listeners.OnFragmentTouchListener;
import com.telvitor.dashlinq.ui.listeners.OnOverlayListener;
import com.telvitor.dashlinq.ui.preference.activity.AppPreferencesActivity;
import com.telvitor.dashlinq.ui.views.BrowseCategoryMenu;
import com.telvitor.dashlinq.ui.views.PlayerControlView;
import com.telvitor.dashlinq.ui.views.spinner.CustomSpinner;
import com.telvitor.dashlinq.ui.views.spinner.ICustomSpinner;
import com.telvitor.dashlinq.ui.views.spinner.ICustomSpinnerItem;
import com.telvitor.dashlinq.ui.views.spinner.ICustomSpinnerItemSelectedListener;
import com.telvitor.dashlinq.ui.views.spinner.ICustomSpinnerLifeCycleListener;
import com.telvitor.dashlinq.ui.views.statusbar.StatusBar;
import com.telvitor.dashlinq.utils.MediaUtils;
import com.telvitor.dashlinq.utils.PluginUtils;
import com.telvitor.dashlinq.utils.PluginsUtils;
import com.telvitor.dashlinq.utils.ScreenManager;
import com.telvitor.dashlinq.utils.SideButtonHelper;
import com.telvitor.dashlinq.utils.SidePanelHelper;
import com.telvitor.dashlinq.utils.SimpleFragmentLifecycleCallbacks;
import com.telvitor.dashlinq.utils.UICategoryItemUtils;
import com.telvitor.dashlinq.utils.UtilsOld;
import com.telvitor.dashlinq.utils.WeatherHelper;
import com.telvitor.dashlinq.utils.cover.GlideApp;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.drawer.NavigationDrawerView;
import com.telvitor.input.FocusHelper;
import com.telvitor.media.IMediaControl;
import com.telvitor.navi.NavigationUtil;
import com.telvitor.notificationservice.NotificationService;
import com.telvitor.notificationservice.NotificationServiceCtrl;
import com.telvitor.notificationservice.NotificationServiceUtils;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.utils.ActivityUtils;
import com.telvitor.utils.CastUtility;
import com.telvitor.utils.Logger;
import com.telvitor.utils.MarketUtils;
import com.telvitor.utils.PermissionsUtils;
import com.telvitor.utils.SwipeDetector;
import com.telvitor.utils.Utils;
import com.telvitor.utils.ViewUtils;
import com.telvitor.vline.VLineManager;
import com.telvitor.webapi.RegisterTask;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Besides being the activity, it is the callback target for the apps fragment, dialogs, the
 * drawer, the stream service, overlays and fragment touch registration, so most of its public
 * methods are entry points called from those components rather than from this class.
 */
public class Launcher extends BaseStatusBarActivity implements
        AppsFragment.OnAppsFragmentPageItemSelect, BaseDialogFragment.OnDialogFragmentRestoreState, OnDimContent, NavigationDrawerView.NavigationDrawerCallbacks,
        IStreamService.IStreamServiceCallback, OnOverlayListener, ILauncherActions, OnActivityControls {
    /**
     * Used both as the fragment tag and as the back-stack entry name in showFragment.
     * getTopFragmentIntoStack relies on that match to find a fragment from its back-stack entry.
     */
    public static final String FRAGMENT_TAG_PLUGIN_CONTENT = "pluginContentFragment";
    private static final String TAG = "Launcher";
    /**
     * Tag under which onCreate adds the AppsFragment. showFragment hides the fragment with this
     * tag whenever content is pushed over it.
     */
    private static final String FRAGMENT_CATEGORY_TAG = "LauncherFragment";
    /**
     * The key and mouse-scroll handlers look this tag up next to FRAGMENT_CATEGORY_TAG. The DPAD
     * handlers act only when both lookups return a fragment.
     */
    private static final String FRAGMENT_APPS_TAG = "apps";
    /**
     * Delay in milliseconds before mCancelRunnable closes the left drawer; hidePanelDelayed
     * schedules it on each open, key event or touch-up.
     */
    private static final long AUTO_HIDE_PANEL_DELAY = 10000;
    private static final String KEY_SAVE_STATE_PLAYER_DRAWER_STATE = "save_state_player_drawer_state";
    private static final String KEY_SAVE_STATE_NAVIGATION_DRAWER_CONTENT = "save_state_navigation_draver_content";
    /**
     * Message codes for mUIHandler. sendMessageToUIHandler removes any pending message with the
     * same code first, so at most one of each code waits in the queue.
     */
    private static final int HANDLER_MSG_SERVICE_EVENT_ROUTE_MANAGER_ROUTE_CHANGED = 18;
    private static final int HANDLER_MSG_CHECK_DEFAULT_ENGINE = 22;
    private static final int HANDLER_MSG_PLAYER_CLEAN_STATE = 23;
    private static final int HANDLER_MSG_STATUS_BAR_MENU_BUTTON_VISIBILITY = 21;
    static final int HANDLER_MSG_ON_MEDIA_STATE_CHANGED = 50;
    static final int HANDLER_MSG_ON_MEDIA_STATE_CHANGED_TRACK = 51;
    static final int HANDLER_MSG_ON_MEDIA_STATE_CHANGED_TRACK_STATE = 52;
    private static final int HANDLER_MSG_APPLY_DIM_STATE = 53;
    private static final int HANDLER_MSG_UPDATE_DRAWER = 0xFF02;
    /**
     * Bundle keys that carry origin, event and state from onMediaStateChanged to the UI handler;
     * the handler reads only the event and the state.
     */
    private static final String MEDIA_EVENT_KEY_ORIGIN = "MEDIA_EVENT_KEY_ORIGIN";
    private static final String MEDIA_EVENT_KEY_EVENT = "MEDIA_EVENT_KEY_EVENT";
    private static final String MEDIA_EVENT_KEY_STATE = "MEDIA_EVENT_KEY_STATE";
    /**
     * Base reset window in milliseconds for mIsHardwarePadClick. markFocusedClickState triples it
     * to 900 ms while the left drawer is open.
     */
    private static final long RESET_HARDWARE_CLICK_DELAY = 300;
    private static final long NOW_PLAYING_DELAY = 20000;
    /**
     * Broadcast action that triggers voice search; the receiver for it is registered only when
     * Config.isVLine() is true.
     */
    private static final String VOICE_SEARCH_INTENT = "com.telvitor.vline.navbar.intent.action.VOICE_SEARCH";
    /**
     * Set by the player controller when it opens playing-now content outside VLine mode.
     * onHomeClicked consumes it to expand the player instead of showing the widget, and
     * closePlayerView clears it.
     */
    private boolean mIsNeedOpenPlayer;
    /**
     * Set by onHomeClicked just before the back stack is popped, so showWidgetPlayer already picks
     * the plugin-icon widget while mCurrentFragmentType still says category. It is cleared when
     * AppsFragment starts again.
     */
    private boolean mIsPendingApplicationFragment;
    /**
     * True for a short window after a hardware pad click. checkForSelectableMode copies it into
     * FocusHelper's focus lock.
     */
    private boolean mIsHardwarePadClick;
    /**
     * Set by the next and previous long-click listeners and cleared on the following ACTION_UP in
     * onTouchForControlButton.
     */
    private boolean mLongClick = false;
    private ViewGroup mMainContentContainer;
    private SlidingUpPanelLayout mPlayerDrawerLayout;
    private PlayerControlView mPlayerControlView;
    private DrawerLayout mLeftDrawerLayout;
    /**
     * Runs the ad frame rotation; onPause and onDestroy clear all its callbacks.
     */
    private Handler mAdsHandler = new Handler();
    private NavigationDrawerView mLeftDrawerFragment;
    /**
     * Refreshed in onStart and on internet-status events. showCategoryList uses it to mark
     * online-only categories as enabled or disabled.
     */
    private boolean mInternetAvailable;
    private AppsFragment mAppsFragment;
    private TtsHelper mTtsHelper;

    private boolean mIsAdsKickStarter = false;
    /**
     * Registered for package removals in onCreate and unregistered in onDestroy.
     */
    private ApplicationBroadcastReceiver mApplicationBroadcastReceiver = new ApplicationBroadcastReceiver();
    private FrameLayout mRootLayout;
    private NavigationDrawerView.DRAWER_ITEM mDrawerItemClick;
    private IUICategory mCurrentCategory;
    /**
     * Which kind of content is in front. The fragment lifecycle callback sets it when AppsFragment
     * or a category fragment starts, and drawer items, widgets, gestures and the side panel all
     * branch on it.
     */
    private FRAGMENT_TYPE mCurrentFragmentType = FRAGMENT_TYPE.FRAGMENT_TYPE_APPLICATIONS;
    private boolean mIsOpenedWithRemoteCtrl;
    /**
     * Consulted in insertion order by dispatchTouchEvent, and the first listener that returns true
     * consumes the event. Being a list, it keeps duplicate registrations, and remove drops one
     * occurrence at a time.
     */
    private final ArrayList<OnFragmentTouchListener> mOnTouchListeners = new ArrayList<>(10);
    /**
     * Records whether the current gesture began inside the main content container. The fling
     * handler clears it once it acts, so one gesture triggers at most one panel or category
     * change.
     */
    private boolean mTouchOnContainer = false;
    private boolean mIsUpdateFragments;
    private GestureDetector mGestureDetector;
    private PlayerViewController mPlayerViewController = new PlayerViewController();
    private ICustomSpinner mCustomSpinner;
    private final Handler mCheckStateAppsHandler = new Handler();
    private final Handler mClearClickStateHandler = new Handler();
    /**
     * Ends the hardware-click window started by markFocusedClickState.
     */
    private Runnable mClickRunnable = new Runnable() {

        @Override
        public void run() {
            mIsHardwarePadClick = false;
        }
    };
    private View mAdView;
    /**
     * When the notification service connects, a broadcast asks for the media session to be
     * refreshed; disconnects are ignored.
     */
    private NotificationServiceCtrl.OnConnectListener mNotifListener = new NotificationServiceCtrl.OnConnectListener() {

        @Override
        public void onConnect(NotificationService notificationService) {
            final Intent intent = new Intent("telvitor.action.UPDATE_MEDIA_SESSION");
            sendBroadcast(intent);
        }

        @Override
        public void onDisconnect() {
        }
    };
    /**
     * Registered through LocalBroadcastManager in onCreate. It marks the app as not running before
     * finishing this activity.
     */
    private BroadcastReceiver mAppFinishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Logger.DEBUG) {
                Logger.d(TAG, "appFinishReceiver, need finish launcher activity");
            }
            App.get().setAppRunning(false);
            finish();
        }
    };
    private boolean mIsKeyboardVisible;
    /**
     * The dim states last applied by the UI handler. clearAllDim undoes exactly these and resets
     * the field to null.
     */
    private OnDimContent.DIM_STATE[] mDimState;
    /**
     * Forwards the voice-search broadcast to onVoiceClicked with request code 5000, but only when
     * SidePanelHelper agrees to continue and the action matches.
     */
    private BroadcastReceiver mVoiceSearchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (VOICE_SEARCH_INTENT.equals(intent.getAction()) && SidePanelHelper.continueWithVoiceSearch(Launcher.this)) {
                onVoiceClicked(5000, intent);
            }
        }
    };

    /**
     * Opens a new hardware-click window, first removing any reset already pending so that rapid
     * clicks extend the window. For example, with the drawer closed the flag resets 300 ms after
     * the last click, and with it open after 900 ms.
     */
    private void markFocusedClickState() {
        mIsHardwarePadClick = true;
        mClearClickStateHandler.removeCallbacksAndMessages(null);
        mClearClickStateHandler.postDelayed(mClickRunnable, isLeftDrawerViewOpen() ? RESET_HARDWARE_CLICK_DELAY * 3 : RESET_HARDWARE_CLICK_DELAY);
    }

    public enum FRAGMENT_TYPE {
        FRAGMENT_TYPE_APPLICATIONS, FRAGMENT_TYPE_CATEGORY_ITEM
    }

    /**
     * Toggles the left drawer. An open drawer is closed; a closed drawer opens only while the
     * player panel is fully collapsed. On VLine with the apps screen in front, the launcher items
     * are rebuilt first. The view argument is unused, so onPanelButtonClicked passes null.
     */
    private View.OnClickListener mMenuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (isLeftDrawerViewOpen()) {
                closeLeftDrawerView();
            } else if (isPlayerViewClosed()) {
                if(Config.isVLine()) {
                    switch (mCurrentFragmentType) {
                        case FRAGMENT_TYPE_APPLICATIONS:
                            updateDrawerLeftDrawerItems(onCreateLeftDrawerItemsByLauncher());
                            break;
                    }
                }
                openLeftDrawerView();
            }
        }
    };
    /**
     * Registered in onResume outside VLine and unregistered in onPause. Each broadcast re-runs
     * adsResume so the ad view follows the current ads preference.
     */
    private BroadcastReceiver mByReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adsResume();
        }
    };

    /**
     * Restores the menu icon only while the apps screen is in front, the activity is alive and the
     * status bar shows its menu button.
     */
    private final Runnable mFixMenuRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCurrentFragmentType == FRAGMENT_TYPE.FRAGMENT_TYPE_APPLICATIONS && !isDestroyed() && mStatusBar != null && mStatusBar.isMenuButtonVisible()) {
                AppCompatImageView menuButton = mStatusBar.getMenuButton();
                if (menuButton != null) {
                    menuButton.setImageResource(R.drawable.ic_menu_white_24dp);
                }
            }
        }
    };

    /**
     * Closes only the left drawer, even when hidePanelDelayed scheduled it because the player was
     * open.
     */
    private Runnable mCancelRunnable = new Runnable() {
        @Override
        public void run() {
            if (isLeftDrawerViewOpen()) {
                closeLeftDrawerView();
            }
        }
    };

    /**
     * Closes the left drawer first and otherwise the expanded player. It returns true when one of
     * them was closed, so back presses peel off overlays before content.
     */
    private boolean onBackPressedWithParent() {
        if (isLeftDrawerViewOpen()) {
            closeLeftDrawerView();
            return true;
        } else if (isPlayerViewOpened()) {
            closePlayerView();
            return true;
        }
        return false;
    }

    /**
     * Only onFling acts; the other callbacks return false, so the detector never consumes the down
     * event and children still get it. mSwipeDetector is used for horizontal tests and
     * mScrollDetector for vertical ones, each built with its own thresholds.
     */
    private final class LibraryGestureListener implements GestureDetector.OnGestureListener {
        private SwipeDetector mSwipeDetector = new SwipeDetector(100, 300);
        private SwipeDetector mScrollDetector = new SwipeDetector(175, 300);

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The first event of a fling can be null, so both events must be present before any
            // distance test runs.
            if (e1 != null && e2 != null) {
                if (mAppsFragment != null) {
                    // A drag inside the apps fragment disqualifies the gesture, so a fling that
                    // ends a drag never opens the player.
                    if (mAppsFragment.isMovingView()) {
                        mTouchOnContainer = false;
                    }
                }
                // On the apps screen with the player collapsed, a vertical fling toward the
                // panel's opening direction (down for a top panel, up for a bottom panel) expands
                // it. Any fling that also counts as a horizontal swipe is rejected.
                if (mCurrentFragmentType == FRAGMENT_TYPE.FRAGMENT_TYPE_APPLICATIONS && mTouchOnContainer && isPlayerViewClosed() && ((mScrollDetector.isSwipeDown(e1, e2, velocityY) && !isPlayerPanelSlidingUp()) || (mScrollDetector.isSwipeUp(e1, e2, velocityY) && isPlayerPanelSlidingUp())) && !mSwipeDetector.isSwipeRight(e1, e2, velocityX) && !mSwipeDetector.isSwipeLeft(e1, e2, velocityX)) {
                    mTouchOnContainer = false;
                    openPlayerView();
                    return true;
                } else if (mCurrentFragmentType == FRAGMENT_TYPE.FRAGMENT_TYPE_CATEGORY_ITEM && mTouchOnContainer && !mScrollDetector.isSwipeUp(e1, e2, velocityY) && !mScrollDetector.isSwipeDown(e1, e2, velocityY) && !isCategoryMenuVisible()) {
                    // Flings starting within 50 px of the left edge are ignored here.
                    if (e1.getX() > 50) {
                        // A right swipe moves to the previous category and a left swipe to the
                        // next one, wrapping at either end through showCategoryByDirection.
                        if (mSwipeDetector.isSwipeRight(e1, e2, velocityX)) {
                            mTouchOnContainer = false;
                            showPrevCategory();
                            return true;
                        } else if (mSwipeDetector.isSwipeLeft(e1, e2, velocityX)) {
                            mTouchOnContainer = false;
                            showNextCategory();
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Handles player-panel buttons. Most buttons run a ControlButtonOnClickTask on the thread
     * pool, and a newer click on the same button cancels that button's earlier task, so each
     * button has at most one live task.
     */
    private class PlayerViewController implements PlayerControlView.PlayerControlListener {
        private HashMap<IStreamService.UI_BUTTON, ControlButtonOnClickTask> mTasksMap = new HashMap<>();
        private ControlButtonOnClickTask mLeftControlButtonOnClickTask;
        private ControlButtonOnClickTask mRightControlButtonOnClickTask;

        @Override
        public void onClickActionButton(View buttonView, IStreamService.UI_BUTTON uiButton) {
            boolean isImplicitServiceCall;

            TrackCategoryItem item = getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mTrack;
            ControlButtonOnClickTask task = mTasksMap.get(uiButton);

            // Rewind, random, repeat and replay go straight to SideButtonHelper on the calling
            // thread; a service failure is logged and shown as a toast.
            isImplicitServiceCall = uiButton == IStreamService.UI_BUTTON.UI_BUTTON_REWIND
                    || uiButton == IStreamService.UI_BUTTON.UI_BUTTON_RANDOM
                    || uiButton == IStreamService.UI_BUTTON.UI_BUTTON_REPEAT
                    || uiButton == IStreamService.UI_BUTTON.UI_BUTTON_REPLAY;
            if (isImplicitServiceCall) {
                try {
                    SideButtonHelper.sendClickEvent(Launcher.this, item, null, uiButton);
                } catch (IStreamService.StreamServiceException e) {
                    Logger.e(TAG, e.getMessage(), e);
                    ViewUtils.showToast(getApplicationContext(), e.getMessage());
                }
            } else {
                // The button is disabled before its task starts, and the task is handed the button
                // itself.
                buttonView.setEnabled(false);
                if (task != null) {
                    task.cancel(true);
                }
                task = new ControlButtonOnClickTask(item, uiButton, (CustomImageButton) buttonView, Launcher.this);
                mTasksMap.put(uiButton, task);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        /**
         * Same flow as onClickActionButton for the two side buttons. The UI button comes from
         * SideButtonHelper, and the tasks are kept in one field per side instead of the map. Any
         * other side value returns without doing anything.
         */
        private void onClickSideButton(final View v, SideButtonHelper.SIDE_BUTTON side) {
            IMediaControl.MediaState mediaState = getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
            TrackCategoryItem item = mediaState.mTrack;

            IStreamService.UI_BUTTON button = SideButtonHelper.getSideUIButton(side);

            ControlButtonOnClickTask task = null;
            switch (side) {
                case SIDE_BUTTON_LEFT:
                    task = mLeftControlButtonOnClickTask;
                    break;
                case SIDE_BUTTON_RIGHT:
                    task = mRightControlButtonOnClickTask;
                    break;
                default:
                    return;
            }

            boolean isImplicitServiceCall;

            isImplicitServiceCall = button == IStreamService.UI_BUTTON.UI_BUTTON_REWIND
                    || button == IStreamService.UI_BUTTON.UI_BUTTON_RANDOM
                    || button == IStreamService.UI_BUTTON.UI_BUTTON_REPEAT
                    || button == IStreamService.UI_BUTTON.UI_BUTTON_REPLAY;
            if (isImplicitServiceCall) {
                try {
                    SideButtonHelper.sendClickEvent(Launcher.this, item, null, button);
                } catch (IStreamService.StreamServiceException e) {
                    Logger.e(TAG, e.getMessage(), e);
                    ViewUtils.showToast(getApplicationContext(), e.getMessage());
                }
            } else {
                v.setEnabled(false);
                if (task != null) {
                    task.cancel(true);
                }
                task = new ControlButtonOnClickTask(item, button, (CustomImageButton) v, Launcher.this);
                if (side == SideButtonHelper.SIDE_BUTTON.SIDE_BUTTON_LEFT) {
                    mLeftControlButtonOnClickTask = task;
                } else {
                    mRightControlButtonOnClickTask = task;
                }

                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        @Override
        public void onClickSideButtonLeft(View v) {
            onClickSideButton(v, SideButtonHelper.SIDE_BUTTON.SIDE_BUTTON_LEFT);
        }

        @Override
        public void onClickSideButtonRight(View v) {
            onClickSideButton(v, SideButtonHelper.SIDE_BUTTON.SIDE_BUTTON_RIGHT);
        }

        /**
         * Collapses the panel 100 ms later, but only if it is still expanded at that point, and
         * then restores the player widget.
         */
        private void closePlayerWithDelayed() {
            mPlayerDrawerLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isPlayerViewOpened()) {
                        mPlayerDrawerLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        showWidgetPlayer();
                    }
                }
            }, 100);
        }

        /**
         * With the remote-control plugin active, the plugin's own player UI is opened instead of a
         * content fragment. Otherwise the playing-now category is shown and the panel is collapsed
         * shortly after.
         */
        @Override
        public void onOpenPlayingNow() {
            if (isRemoteCtrl()) {
                openThirdPartyPlayer();
                return;
            }

            if (!Config.isVLine()) {
                mIsNeedOpenPlayer = true;
            }

            IUICategory playingNowCategory = ModelManager.getUICategoryPlayingNow();
            changeFragmentByCategory(playingNowCategory);

            closePlayerWithDelayed();
        }

        @Override
        public void onOpenCurrentPlayingCategoryItem() {
            if (isRemoteCtrl()) {
                openThirdPartyPlayer();
                return;
            }

            if (!Config.isVLine()) {
                mIsNeedOpenPlayer = true;
            }

            // Looks up the browse item that matches the current GUI media state. If the result is
            // neither a category nor a category item, the method returns and the player stays
            // open.
            IBaseCategoryDataModel item = UICategoryItemUtils.findItem(getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));

            if (item instanceof IUICategory) {
                changeFragmentByCategory((IUICategory) item);
            } else if (item instanceof IUICategoryItem) {
                changeFragmentByCategoryItem((IUICategoryItem) item);
            } else {
                return;
            }

            closePlayerWithDelayed();
        }

        @Override
        public void onOpenEqualizer() {
            if (!isFinishing()) {
                EqualizerActivity.startEqualizer(Launcher.this);
            }
        }

        @Override
        public void playerPrev() {
            Launcher.this.playerPrev();
        }

        @Override
        public void playerNext() {
            Launcher.this.playerNext();
        }

        /**
         * Forwards the seek position unchanged as a GUI-origin seek event.
         */
        @Override
        public void playerSeek(int position) {
            getMediaControl().onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SEEK, position);
        }

        @Override
        public void closePlayer() {
            closePlayerView();
        }
    }

    /**
     * Static because it needs only the static getMediaControl. The playing state maps to pause,
     * and every other playback state maps to play.
     */
    private static class PlayerControlPlayButtonListener extends PlayerControlView.Listener {


        @Override
        public void onClick(View v) {
            IMediaControl.MEDIA_CONTROL_EVENT event = getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mPlaybackState == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY ? IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE : IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY;
            getMediaControl().onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, event);
        }
    }

    /**
     * Runs on the main looper and applies queued UI work. Returning false lets
     * Handler.handleMessage run as well, which does nothing on this plain Handler.
     */
    private class UIHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_MSG_SERVICE_EVENT_ROUTE_MANAGER_ROUTE_CHANGED: {
                    mPlayerControlView.updateToggleRouteButton();
                }
                break;
                case HANDLER_MSG_CHECK_DEFAULT_ENGINE:
                    TextToSpeechManager.getInstance().checkDefaultEngine();
                    break;
                case HANDLER_MSG_PLAYER_CLEAN_STATE:
                    mPlayerControlView.clearState();
                    break;
                case HANDLER_MSG_STATUS_BAR_MENU_BUTTON_VISIBILITY: {
                    if (mStatusBar != null) {
                        // arg1 of 0 is a hide request. An expanded player also forces the button
                        // hidden, and a show request still needs
                        // isAllowDisplayStatusBarMenuByVline.
                        if (msg.arg1 == 0 || isPlayerViewOpened()) {
                            mStatusBar.hideMenuButton();
                        } else if (isAllowDisplayStatusBarMenuByVline()) {
                            mStatusBar.showMenuButton();
                        } else {
                            mStatusBar.hideMenuButton();
                        }
                    }
                }
                break;
                case HANDLER_MSG_ON_MEDIA_STATE_CHANGED:
                case HANDLER_MSG_ON_MEDIA_STATE_CHANGED_TRACK:
                case HANDLER_MSG_ON_MEDIA_STATE_CHANGED_TRACK_STATE: {
                    Bundle b = (Bundle) msg.obj;
                    // A message without a bundle is dropped; otherwise the event and state are
                    // unpacked and applied.
                    if (b == null) return false;
                    IMediaControl.MEDIA_STATE_CHANGED_EVENT event = (IMediaControl.MEDIA_STATE_CHANGED_EVENT) b.getSerializable(MEDIA_EVENT_KEY_EVENT);
                    IMediaControl.MediaState state = (IMediaControl.MediaState) b.getSerializable(MEDIA_EVENT_KEY_STATE);
                    onPlayStateUpdate(event, state);
                }
                break;
                case HANDLER_MSG_UPDATE_DRAWER:
                    updateDrawerLeftDrawerItems();
                    break;
                case HANDLER_MSG_APPLY_DIM_STATE:
                    // Dims each listed target through ViewUtils with a factor of 0.75 and then
                    // stores the array, so that clearAllDim later undoes the same targets.
                    DIM_STATE[] states = (DIM_STATE[]) msg.obj;
                    for (DIM_STATE state : states) {
                        switch (state) {
                            case STATUS_BAR:
                                if (mStatusBar != null) {
                                    ViewUtils.applyDimAndDisableClick(mStatusBar, 0.75f);
                                }
                                break;
                            case SYSTEM_PANEL:
                                Fragment fragment = WidgetFragment.getWidgetFragment(Launcher.this);
                                if (fragment != null) {
                                    View view = fragment.getView();
                                    if (view instanceof ViewGroup) {
                                        ViewUtils.applyDimAndDisableClick((ViewGroup) view, 0.75f);
                                    }
                                }
                                break;
                        }
                    }
                    mDimState = states;
                    break;
            }
            return false;
        }
    }

    /**
     * Turns off the needCheckDrawOverlay preference, so checkDrawOverlayPermission stops showing
     * its dialog on later starts.
     */
    private static class DisableDrawOverlayOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            App.get().getPref().edit().putBoolean("needCheckDrawOverlay", false).apply();
        }
    }

    /**
     * Asks the apps fragment to reload its adapter when a package is removed; all other actions
     * are only logged.
     */
    private class ApplicationBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Logger.DEBUG) {
                Logger.e("" + Logger.intentToString(intent));
            }
            if (mAppsFragment != null && (intent != null && (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())))) {
                mAppsFragment.needReloadAdapter();
            }
        }
    }

    /**
     * Set in onPostResume and cleared in onPause. Fragment restores and the voice flow check it
     * before touching fragments directly.
     */
    private boolean mIsResumed;
    /**
     * Set in onResume and cleared in onStop. fragmentManagerPopBackStackAllFragments does nothing
     * while it is false.
     */
    private boolean mIsRunning;

    /**
     * Bound to the main looper, so messages sent from any thread are handled on the UI thread.
     */
    private final Handler mUIHandler = new Handler(Looper.getMainLooper(), new UIHandlerCallback());

    /**
     * Opens a fresh task: FLAG_ACTIVITY_CLEAR_TASK together with NEW_TASK clears whatever task
     * held the launcher. The drawer's home item uses this path to return home.
     */
    public static void start(Context context, String source) {
        final Intent starter = new Intent(context, Launcher.class);
        starter.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        starter.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        starter.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        starter.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        starter.putExtra("source", source);
        context.startActivity(starter);
    }

    /**
     * Unlike the Context variant, this one keeps the existing task and finishes the calling
     * activity after starting the launcher.
     */
    public static void start(Activity activity, String source) {
        final Intent starter = new Intent(activity, Launcher.class);
        starter.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        starter.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        starter.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        starter.putExtra("source", source);
        activity.startActivity(starter);
        activity.finish();
    }

    /**
     * The boolean extra set here is read and removed by checkForLaunchPlugin, which then opens
     * playing-now.
     */
    public static void startForOpenCurrentPlugin(Activity activity, String source) {
        final Intent starter = new Intent(activity, Launcher.class);
        starter.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        starter.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        starter.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        starter.putExtra("source", source);
        starter.putExtra("com.telvitor.action.START_PLUGIN", true);
        activity.startActivity(starter);
        activity.finish();
    }

    /**
     * The extras set here are read by checkStartShortcutPlugin, which needs a non-empty plugin
     * package to launch anything.
     */
    public static void startForOpenCurrentShortcut(Activity activity, String pluginPackage, String pluginInfo) {
        final Intent starter = new Intent(activity, Launcher.class);
        starter.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        starter.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        starter.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        starter.putExtra("source", "shortcut");
        starter.putExtra("package_pl", pluginPackage);
        starter.putExtra("EXTRA_PLUGIN_INFO", pluginInfo);
        activity.startActivity(starter);
        activity.finish();
    }

    private static IMediaControl getMediaControl() {
        return StreamServiceConnection.get().getMediaControl();
    }

    private void sendMessageToUIHandler(int msg) {
        sendMessageToUIHandler(msg, null);
    }

    /**
     * Removes any pending message with this code before sending, so bursts coalesce: two route
     * changes queued before the handler runs produce one update.
     */
    private void sendMessageToUIHandler(int msg, Object obj) {
        mUIHandler.removeMessages(msg);
        Message message = mUIHandler.obtainMessage(msg, obj);
        message.sendToTarget();
    }

    private void sendUIEventToStreamService(NavigationDrawerView.DRAWER_ITEM item) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("EXTRA_ONCLICK_ITEM_TYPE", item);
        sendUIEventToStreamService(IStreamService.UI_EVENT.UI_EVENT_ONCLICK_ITEM, bundle);
    }

    /**
     * Pops any earlier content entry together with everything above it, hides the apps fragment,
     * and adds the new fragment with fades under FRAGMENT_TAG_PLUGIN_CONTENT on the back stack.
     * Content fragments therefore replace one another instead of piling up. Exceptions such as a
     * commit after state was saved are only logged.
     */
    private void showFragment(Fragment fragment) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.popBackStack(FRAGMENT_TAG_PLUGIN_CONTENT, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment launcherFragment = fragmentManager.findFragmentByTag(FRAGMENT_CATEGORY_TAG);
            transaction.hide(launcherFragment);
            transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out);
            transaction.add(R.id.mainContentContainer, fragment, FRAGMENT_TAG_PLUGIN_CONTENT);
            transaction.addToBackStack(FRAGMENT_TAG_PLUGIN_CONTENT);
            transaction.commit();
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Same pop, hide and add sequence as showFragment, but with a caller-chosen tag, no animations
     * and no exception guard.
     */
    private void showFragmentWithoutAnimation(Fragment fragment, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack(FRAGMENT_TAG_PLUGIN_CONTENT, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment launcherFragment = fragmentManager.findFragmentByTag(FRAGMENT_CATEGORY_TAG);
        transaction.hide(launcherFragment);
        transaction.add(R.id.mainContentContainer, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    private void updatePluginIcon() {
        mPlayerControlView.updatePluginIcon();
    }

    private void changeFragmentByCategory(IUICategory category) {
        changeFragmentByCategory(category, null);
    }

    /**
     * Does nothing while the remote-control plugin is active. A search category gets a
     * SearchFragment, with the extra parameter only when it is non-null; every other category gets
     * a CategoryFragment. The menu button is hidden right away because the disable path is not
     * delayed.
     */
    public void changeFragmentByCategory(IUICategory category, String param) {
        if (isRemoteCtrl()) {
            return;
        }

        mCurrentCategory = category;

        Fragment fragment;

        if (category.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SEARCH) {
            if (param != null) {
                fragment = SearchFragment.newInstance((IUISearchCategory) category, param);
            } else {
                fragment = SearchFragment.newInstance((IUISearchCategory) category);
            }
        } else {
            fragment = CategoryFragment.newInstance(category);
        }

        showFragment(fragment);
        setMenuButtonVisibility(false);
    }

    /**
     * The remembered category becomes the item's root category, so swipes and back navigation
     * continue from that category.
     */
    public void changeFragmentByCategoryItem(IUICategoryItem categoryItem) {
        if (isRemoteCtrl()) {
            return;
        }

        if (Logger.DEBUG)
            Logger.d(TAG, "addFragment by categoryItem: " + categoryItem.getType());

        Fragment fragment = CategoryItemFragment.newInstance(categoryItem, categoryItem.getDisplayType());
        mCurrentCategory = categoryItem.getRootCategory();
        showFragment(fragment);
        setMenuButtonVisibility(false);
    }

    private void closeLeftDrawerView() {
        if (mLeftDrawerFragment != null) {
            mLeftDrawerFragment.closeDrawer();
        }
    }

    private void openLeftDrawerView() {
        if (mLeftDrawerFragment != null) {
            mLeftDrawerFragment.openDrawer();
        }
    }

    private void cancelHidePanelDelayed() {
        mUIHandler.removeCallbacks(mCancelRunnable);
    }

    // Closes the open drawer after a period without interaction
    private void hidePanelDelayed() {
        cancelHidePanelDelayed();
        if (isLeftDrawerViewOpen() || isPlayerViewOpened()) {
            mUIHandler.postDelayed(mCancelRunnable, AUTO_HIDE_PANEL_DELAY);
        }
    }

    /**
     * Must run before initViews and initLeftDrawer, which dereference these fields.
     */
    private void findViewByIdAllViews() {
        mRootLayout = (FrameLayout) findViewById(R.id.rootLayout);
        mLeftDrawerLayout = (DrawerLayout) findViewById(R.id.leftDrawerLayout);
        mPlayerDrawerLayout = (SlidingUpPanelLayout) findViewById(R.id.topDrawerLayout);
        mPlayerControlView = (PlayerControlView) findViewById(R.id.playerControlView);
        mMainContentContainer = (ViewGroup) findViewById(R.id.mainContentContainer);
    }

    /**
     * From Android O on, the default focus highlight is turned off on the drawer and root layouts.
     * The next and previous buttons map a click to a track change and a long click to seeking,
     * with touch-up ending the seek.
     */
    private void initViews() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mLeftDrawerLayout.setDefaultFocusHighlightEnabled(false);
            mRootLayout.setDefaultFocusHighlightEnabled(false);
        }
        if (mPlayerDrawerLayout != null) {
            mPlayerDrawerLayout.addPanelSlideListener(mTopDrawerLayoutListener);
        }
        mPlayerControlView.setPlayerControlListener(mPlayerViewController);
        initStatusBar((StatusBar) findViewById(R.id.status_bar));
        if (mStatusBar != null && Config.isVLine()) {
            mStatusBar.hideMenuButton();
        }
        mPlayerControlView.setPlayButtonListener(new PlayerControlPlayButtonListener());
        mPlayerControlView.setNextButtonListener(new PlayerControlView.Listener() {
            @Override
            public void onClick(View v) {
                playerNext();
            }

            @Override
            public boolean onLongClick(View v) {
                playerFastForwrd();
                mLongClick = true;
                return true;
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onTouchForControlButton(event);
            }
        });
        mPlayerControlView.setPrevButtonListener(new PlayerControlView.Listener() {
            @Override
            public void onClick(View v) {
                playerPrev();
            }

            @Override
            public boolean onLongClick(View v) {
                playerRewind();
                mLongClick = true;
                return true;
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onTouchForControlButton(event);
            }
        });
    }

    /**
     * The drawer listener records the lock mode when the drawer opens and restores it when it
     * closes. For example, LOCKED_CLOSED becomes UNLOCKED while the drawer is open and returns to
     * LOCKED_CLOSED afterwards.
     */
    private void initLeftDrawer() {
        mLeftDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            // -1 means no lock mode has been recorded yet, so a close seen before any open leaves
            // the lock mode alone.
            private int mDrawerLockMode = -1;

            @Override
            public void onDrawerClosed(View drawerView) {
                if (mDrawerLockMode != -1) {
                    mLeftDrawerLayout.setDrawerLockMode(mDrawerLockMode);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // An opened drawer must stay swipeable while it is shown
                mDrawerLockMode = mLeftDrawerLayout.getDrawerLockMode(Gravity.START);
                if (mDrawerLockMode == DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
                    mLeftDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
            }
        });
        mLeftDrawerFragment = NavigationDrawerView.newInstance();
        mLeftDrawerFragment.setDrawerLayout(mLeftDrawerLayout);
        mLeftDrawerFragment.setItems(onCreateLeftDrawerItemsByLauncher());
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A drawer fragment restored from saved state is removed first, so only the new instance
        // remains under leftDrawerTag.
        Fragment oldDrawerFragment = fragmentManager.findFragmentByTag("leftDrawerTag");
        if (oldDrawerFragment != null) {
            FragmentTransaction removeTransaction = fragmentManager.beginTransaction();
            removeTransaction.remove(oldDrawerFragment);
            removeTransaction.commit();
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.leftDrawerContainer, mLeftDrawerFragment, "leftDrawerTag");
        transaction.commit();
    }

    /**
     * Creates the helper lazily. When initialize throws IllegalStateException the method returns
     * null without caching, so the next call tries again.
     */
    private TtsHelper getTtsHelper() {
        if (mTtsHelper != null) {
            return mTtsHelper;
        }
        TtsHelper helper = new TtsHelper();
        try {
            helper.initialize();
        } catch (IllegalStateException e) {
            return null;
        }
        mTtsHelper = helper;
        return helper;
    }

    /**
     * Picks launcher items for the apps screen and service-provided items for category content.
     */
    private void updateDrawerLeftDrawerItems() {
        switch (mCurrentFragmentType) {
            case FRAGMENT_TYPE_APPLICATIONS:
                updateDrawerLeftDrawerItems(onCreateLeftDrawerItemsByLauncher());
                break;
            case FRAGMENT_TYPE_CATEGORY_ITEM:
                updateDrawerLeftDrawerItems(onCreatePluginLeftDrawerItems());
                break;
            default:
                Logger.e(TAG, "updateDrawerLeftDrawerItems not suported");
                break;
        }
    }

    /**
     * A null or empty list leaves the drawer empty, hides the menu button and locks the drawer
     * closed. Otherwise the drawer is unlocked, and the delayed menu show is requested only when
     * side panels are not allowed.
     */
    private void updateDrawerLeftDrawerItems(final List<NavigationDrawerView.DRAWER_ITEM> drawerItems) {
        if (mLeftDrawerFragment != null) {
            if (drawerItems == null || drawerItems.size() <= 0) {
                mLeftDrawerFragment.setItems(new ArrayList<NavigationDrawerView.DRAWER_ITEM>());
                setMenuButtonVisibility(false);
                onNavigationDrawerSwipeEnable(false);
            } else {
                mLeftDrawerFragment.setItems(drawerItems);
                if (!Config.isAllowedSidePanel()) {
                    setMenuButtonVisibility();
                }
                onNavigationDrawerSwipeEnable(true);
            }
        }
    }

    /**
     * Outside VLine the items are settings, rate, about and exit. On VLine they are settings and
     * about, plus the send-logs item only while the log file exists at its fixed path.
     */
    private static List<NavigationDrawerView.DRAWER_ITEM> onCreateLeftDrawerItemsByLauncher() {
        List<NavigationDrawerView.DRAWER_ITEM> items = new ArrayList<>();
        items.add(NavigationDrawerView.DRAWER_ITEM.OPTIONS_APP_SETTINGS);
        if (!Config.isVLine()) {
            items.add(NavigationDrawerView.DRAWER_ITEM.OPTIONS_RATE_US);
        }
        items.add(NavigationDrawerView.DRAWER_ITEM.OPTIONS_ABOUT);
        if (!Config.isVLine()) {
            items.add(NavigationDrawerView.DRAWER_ITEM.OPTIONS_EXIT);
        } else {
            File sendFwLogs = new File("/sdcard/vbase_fw.log");
            if (sendFwLogs.exists()) {
                items.add(NavigationDrawerView.DRAWER_ITEM.OPTIONS_SEND_FW_LOGS);
            }
        }

        return items;
    }

    /**
     * Asks the stream service for the plugin's drawer items. A missing service or a service
     * exception yields null, so with side panels allowed the result can be null, which
     * updateDrawerLeftDrawerItems treats as empty.
     */
    private List<NavigationDrawerView.DRAWER_ITEM> onCreatePluginLeftDrawerItems() {
        List<NavigationDrawerView.DRAWER_ITEM> items;
        try {
            IStreamService service = getStreamService();
            items = service != null ? service.getDrawerItem(this) : null;
        } catch (IStreamService.StreamServiceException e) {
            e.printStackTrace();
            items = null;
        } finally {
            if (!Config.isAllowedSidePanel()) {
                List<NavigationDrawerView.DRAWER_ITEM> vlineItemList = new ArrayList<>();
                vlineItemList.add(0, NavigationDrawerView.DRAWER_ITEM.OPTIONS_HOME);
            }
        }
        // Without a side panel the home item goes on top of the drawer
        if (!Config.isAllowedSidePanel()) {
            // Without side panels the home item is placed at index 0, and a null list becomes a
            // one-item list.
            if (items == null) {
                items = new ArrayList<>();
            }
            items.add(0, NavigationDrawerView.DRAWER_ITEM.OPTIONS_HOME);
        }
        return items;
    }

    /**
     * Also drops the reference, which stops dispatchTouchEvent from routing touches to a hidden
     * spinner.
     */
    private void hideCategoryMenuIfNeed() {
        if (mCustomSpinner != null) {
            mCustomSpinner.hide();
            mCustomSpinner = null;
        }
    }

    public void onItemSelected() {
        SidePanelHelper.clearSelectionOnSidePanel(this);
    }

    /**
     * Acts on the item chosen in onNavigationDrawerItemClick only after the drawer has closed. On
     * the apps screen the actions are local. On category content, home restarts the launcher in a
     * new cleared task and returns, storage items save the media path, and every other item is
     * forwarded to the stream service.
     */
    @Override
    public void onNavigationDrawerClosed() {
        cancelHidePanelDelayed();
        if (mDrawerItemClick != null) {
            if (mCurrentFragmentType == FRAGMENT_TYPE.FRAGMENT_TYPE_APPLICATIONS) {
                checkForSelectableMode();
                switch (mDrawerItemClick) {
                    case OPTIONS_APP_SETTINGS:
                        startActivity(new Intent(this, AppPreferencesActivity.class));
                        break;
                    case OPTIONS_ABOUT:
                        startActivity(new Intent(this, AboutActivity.class));
                        break;
                    case OPTIONS_EXIT:
                        SplashActivity.closeApp(this);
                        break;
                    case OPTIONS_SEND_FW_LOGS:
                        File sendFwLogs = new File("/sdcard/vbase_fw.log");
                        if (sendFwLogs.exists() && sendFwLogs.canRead()) {
                            Logger.d(TAG, "Upload: " + sendFwLogs.getAbsolutePath());
                            IntentFilter uploadFSReceiverIntentFilter = new IntentFilter();
                            uploadFSReceiverIntentFilter.addAction("com.telvitor.intent.action.uploadFS");
                            // A receiver is registered for each upload and unregisters itself on
                            // the first result broadcast it gets.
                            registerReceiver(mUploadFileResReceiver, uploadFSReceiverIntentFilter);
                            UploadFileService.uploadFile(String.format("https://auth.vendor.example/logger.php?fw=%s", "LEX6"), sendFwLogs);
                        } else {
                            Logger.e(TAG, "Can't read: " + sendFwLogs.getAbsolutePath());
                        }
                        break;
                    case OPTIONS_RATE_US:
                        MarketUtils.openApplicationPageIntoMarket(this);
                        break;
                }
            } else if (mCurrentFragmentType == FRAGMENT_TYPE.FRAGMENT_TYPE_CATEGORY_ITEM) {
                switch (mDrawerItemClick) {
                    case OPTIONS_HOME:
                        start(getBaseContext(), null);
                        return;
                    case OPTIONS_STORAGE_LOCAL:
                    case OPTIONS_STORAGE_USB:
                        UIMediaPathUtils.saveUIMediaPath(mCurrentCategory);
                        break;
                }
                sendUIEventToStreamService(mDrawerItemClick);
            }
        }
    }

    @Override
    public void onNavigationDrawerItemClick(int position, NavigationDrawerView.DRAWER_ITEM item) {
        // Only records the choice; onNavigationDrawerClosed carries it out once the drawer has
        // finished closing.
        mDrawerItemClick = item;
    }

    @Override
    protected void updateSidePanel() {
    }

    @Override
    public void onNavigationDrawerOpened() {
        // Clearing the previous choice means that closing the drawer without picking anything
        // triggers nothing.
        mDrawerItemClick = null;
        hidePanelDelayed();
    }

    @Override
    public void onNavigationDrawerSwipeEnable(boolean enable) {
        if (enable) {
            mLeftDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            mLeftDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Treats the gap between the root view height and the visible frame bottom, converted by
     * Utils.pxToDp, as keyboard height, and anything above 150 dp counts as visible. For example,
     * a 240 dp gap flips the state to visible and a 100 dp gap does not. Only changes of state
     * trigger work.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mKeyboardVisibilityListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            if (mRootLayout == null) {
                return;
            }
            Rect r = new Rect();
            mRootLayout.getWindowVisibleDisplayFrame(r);
            int heightDiff = mRootLayout.getRootView().getHeight() - r.bottom;
            heightDiff = Utils.pxToDp(heightDiff);
            boolean isKeyboardVisible = heightDiff > 150;
            if (isKeyboardVisible != mIsKeyboardVisible) { // keyboard visibility changed
                if (Logger.DEBUG) {
                    Logger.d(TAG, "Keyboard visibility changed = " + isKeyboardVisible);
                }
                mIsKeyboardVisible = isKeyboardVisible;
                if (mIsKeyboardVisible) {
                    removeCallbackShowPlayer();
                } else {
                    scheduleShowPlayer();
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // DPAD right moves focus into whichever of the two apps fragments is visible. DPAD down
        // and up scroll that fragment by one page (+1 or -1). These keys are consumed only when
        // both tagged fragments exist; otherwise they fall through to super.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            FragmentManager fm = getSupportFragmentManager();
            AppsFragment fragment = (AppsFragment) fm.findFragmentByTag(FRAGMENT_CATEGORY_TAG);
            AppsFragment fapps = (AppsFragment) fm.findFragmentByTag(FRAGMENT_APPS_TAG);
            if (fragment != null && fapps != null) {
                if (fragment.isVisible()) {
                    fragment.requestFocus();
                } else {
                    fapps.requestFocus();
                }
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // DPAD left is always consumed so it never reaches the default focus search.
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            FragmentManager fm = getSupportFragmentManager();
            AppsFragment fragment = (AppsFragment) fm.findFragmentByTag(FRAGMENT_CATEGORY_TAG);
            AppsFragment fapps = (AppsFragment) fm.findFragmentByTag(FRAGMENT_APPS_TAG);

            if (fragment != null && fapps != null) {
                if (fragment.isVisible()) {
                    fragment.scrollPage(1);
                } else {
                    fapps.scrollPage(1);
                }
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            FragmentManager fm = getSupportFragmentManager();
            AppsFragment fragment = (AppsFragment) fm.findFragmentByTag(FRAGMENT_CATEGORY_TAG);
            AppsFragment fapps = (AppsFragment) fm.findFragmentByTag(FRAGMENT_APPS_TAG);

            if (fragment != null && fapps != null) {
                if (fragment.isVisible()) {
                    fragment.scrollPage(-1);
                } else {
                    fapps.scrollPage(-1);
                }
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first dismisses the category menu. On VLine, a visible AppsFragment in the
            // content container then decides, and its result is returned without calling super.
            if (isCategoryMenuVisible()) {
                hideCategoryMenu();
                return true;
            }

            if (Config.isVLine()) {
                FragmentManager fm = getSupportFragmentManager();
                Fragment f = fm.findFragmentById(R.id.mainContentContainer);
                if (f instanceof AppsFragment && f.getUserVisibleHint()) {
                    return ((AppsFragment) f).onBackPressed();
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_SCROLL) {

            FragmentManager fm = getSupportFragmentManager();
            AppsFragment fragment = (AppsFragment) fm.findFragmentByTag(FRAGMENT_CATEGORY_TAG);
            AppsFragment fapps = (AppsFragment) fm.findFragmentByTag(FRAGMENT_APPS_TAG);
            // A negative vertical scroll maps to -1 and anything else, including zero, to +1.
            // Every scroll event is consumed, even when neither fragment has focus.
            final int direction = event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0f ? -1 : 1;
            if (fragment != null && fragment.isVisible() && fragment.hasFocus()) {
                fragment.onMouseScroll(direction);
            } else if (fapps != null && fapps.isVisible() && fapps.hasFocus()) {
                fapps.onMouseScroll(direction);
            }
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Returns true when drawer handling consumed the event. Down cancels the auto-close, and up or
     * cancel restarts it. A touch released outside an open drawer closes the drawer.
     */
    private boolean drawersTouchEvent(MotionEvent ev) {
        try {
            final int action = ev.getActionMasked();
            final int x = (int) ev.getX();
            final int y = (int) ev.getY();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    cancelHidePanelDelayed();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    hidePanelDelayed();
                    if (isNeedCloseLeftDrawerView(x, y)) {
                        closeLeftDrawerView();
                        ev.setAction(MotionEvent.ACTION_CANCEL);
                        // The event is turned into a cancel so views under the finger drop the
                        // pending click. Calling Launcher.super bypasses this class's own
                        // dispatchTouchEvent, which would otherwise route the event back here.
                        Launcher.super.dispatchTouchEvent(ev);
                        return true;
                    }
                    break;
            }

            // With the drawer closed, normal dispatch continues in dispatchTouchEvent.
            if (!isLeftDrawerViewOpen()) {
                return false;
            }

            // Handle drawers layout
            if (ViewUtils.isViewContains(mPlayerControlView, x, y)) { // in top drawer event must be handled only by left drawer
                // Over the player panel, only the part of the touch inside the drawer view reaches
                // the drawer, and the rest is swallowed.
                if (ViewUtils.isViewContains(getLeftDrawerView(), x, y)) {
                    mLeftDrawerLayout.dispatchTouchEvent(ev);
                }
                return true;
            }

            super.dispatchTouchEvent(ev);
            return true;
        } catch (Throwable ee) {
            // Any failure while routing is treated as consumed, so the event is dropped rather
            // than passed on.
            return true;
        }
    }

    /**
     * Outside VLine the menu is always allowed. On VLine it is allowed only while category content
     * is in front and the apps fragment is not visible.
     */
    private boolean isAllowDisplayStatusBarMenuByVline() {
        return !Config.isVLine() || (mCurrentFragmentType != FRAGMENT_TYPE.FRAGMENT_TYPE_APPLICATIONS && !isFragmentVisible(mAppsFragment));
    }

    private void setMenuButtonVisibility() {
        setMenuButtonVisibility(true);
    }

    /**
     * Showing is delayed by 300 ms while hiding happens at once, and both first remove the pending
     * request. For example, a show followed by a hide within 300 ms leaves the button hidden.
     */
    private void setMenuButtonVisibility(boolean enable) {
        mUIHandler.removeMessages(HANDLER_MSG_STATUS_BAR_MENU_BUTTON_VISIBILITY);

        if (enable) {
            Message msg = mUIHandler.obtainMessage(HANDLER_MSG_STATUS_BAR_MENU_BUTTON_VISIBILITY, 1, 0);
            mUIHandler.sendMessageDelayed(msg, 300);
        } else {
            mUIHandler.obtainMessage(HANDLER_MSG_STATUS_BAR_MENU_BUTTON_VISIBILITY, 0, 0).sendToTarget();
        }
    }

    /**
     * Feeds a copy of the event to the status bar, with x shifted by the bar's screen position and
     * clamped at 0 while y stays unchanged. The event counts as consumed only if the bar handled
     * it.
     */
    private boolean statusBarTouchEvent(MotionEvent ev) {
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();
        if (ViewUtils.isViewContains(mStatusBar, x, y)) {
            final int[] loc = new int[2];
            mStatusBar.getLocationOnScreen(loc);
            ev = MotionEvent.obtain(ev);
            ev.setLocation(Math.max(0, x - loc[0]), y);
            if (mStatusBar.dispatchTouchEvent(ev)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 1) For the correct work of the child views
     * 2) The top/left/right drawers
     * 3) The status bar
     *
     * @return boolean
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // An open spinner gets first claim on every touch so it can dismiss or select.
        if (mCustomSpinner != null && mCustomSpinner.dispatchTouchEvent(ev)) {
            return true;
        }
        if (drawersTouchEvent(ev)) {
            return true;
        }
        if (statusBarTouchEvent(ev)) {
            return true;
        }

        // Custom listeners
        for (OnFragmentTouchListener touchListener : mOnTouchListeners) {
            // Registered fragment listeners come next, and the first one that returns true ends
            // dispatch.
            if (touchListener != null && touchListener.onTouch(ev)) {
                return true;
            }
        }
        final int action = ev.getActionMasked();
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();

        switch (action) {
            case MotionEvent.ACTION_UP:
                if (hasWindowFocus()) {
                    scheduleShowPlayer();
                }
                break;

            case MotionEvent.ACTION_DOWN:
                if (!isPlayerViewOpened()) {
                    // Recorded on each down while the player is not expanded; the fling handler
                    // requires it.
                    mTouchOnContainer = ViewUtils.isViewContains(mMainContentContainer, x, y);
                }
                break;
        }

        // When the gesture detector acted on a fling, children receive a cancel instead of the raw
        // event, so no click fires at the end of the swipe.
        if (mGestureDetector.onTouchEvent(ev)) {
            ev.setAction(MotionEvent.ACTION_CANCEL);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The expanded handling is replayed so the status bar and side panel match again after the
        // new intent.
        if (isPlayerViewOpened()) {
            mTopDrawerLayoutListener.onPanelExpanded(mPlayerControlView);
        }

        checkOpenedWithRemoteCtrl(intent);
        // Remote-control launches from the widget stop here; onResume then pops the content and
        // opens the player.
        if (mIsOpenedWithRemoteCtrl) {
            return;
        }
        if (checkForLaunchPlugin(intent)) {
            return;
        } else if (checkStartShortcutPlugin(intent)) {
            return;
        }

        // On VLine the hardware selection state is reset. If the apps screen is in front its list
        // selection is cleared; otherwise all content is popped to return home.
        if (Config.isVLine()) {
            AppsFragment.resetLastClickedPosition();
            FocusHelper.setFocusLocked(false);
            if (mCurrentFragmentType == FRAGMENT_TYPE.FRAGMENT_TYPE_APPLICATIONS && isFragmentVisible(mAppsFragment)) {
                if (mAppsFragment != null) {
                    mAppsFragment.clearSelectionFromList();
                }
            } else {
                fragmentManagerPopBackStackAllFragments();
            }
        }
    }

    /**
     * If the panel is not fully collapsed, only closePlayerView runs, and that acts only on an
     * expanded panel. Otherwise the pending flag decides between expanding the player and showing
     * the plugin-icon widget, and all content is popped.
     */
    private void onHomeClicked() {
        AppsFragment.resetLastClickedPosition();
        FocusHelper.setFocusLocked(false);
        // Check top drawer state
        if (!isPlayerViewClosed()) {
            closePlayerView();
            return;
        }

        if (!isFinishing()) {
            if (mIsNeedOpenPlayer) {
                mIsNeedOpenPlayer = false;
                openPlayerView();
            } else {
                mIsPendingApplicationFragment = true;
                showWidgetPlayer();
            }
            fragmentManagerPopBackStackAllFragments();
        }
    }

    @Override
    public void onBackPressed() {
        // On VLine, dismissing the category menu ends the back press; elsewhere handling
        // continues.
        if (isCategoryMenuVisible()) {
            hideCategoryMenuIfNeed();
            if (Config.isVLine()) {
                return;
            }
        }
        if (onBackPressedWithParent()) {
            return;
        }
        // A visible AppsFragment gets the next chance to consume back.
        Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.mainContentContainer);
        if (contentFragment instanceof AppsFragment && ((AppsFragment) contentFragment).onBackPressed()) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment pluginFragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG_PLUGIN_CONTENT);
        if (pluginFragment instanceof CategoryItemFragment && pluginFragment.isVisible()) {
            CategoryItemFragment categoryItemFragment = (CategoryItemFragment) pluginFragment;
            // When only one content entry is on the stack, back moves to the item's parent, or to
            // the root category for a top-level item, through showFragment instead of popping to
            // the apps screen.
            if (fragmentManager.getBackStackEntryCount() == 1) {
                IUICategoryItem categoryItem = categoryItemFragment.getCategoryItem();
                if (categoryItem != null) {
                    IUICategoryItem parent = categoryItem.getParent();
                    if (parent == null) {
                        changeFragmentByCategory(categoryItem.getRootCategory());
                        return;
                    }
                    changeFragmentByCategoryItem(parent);
                    return;
                }
            }
        }
        if (onBackPressedWithParent()) {
            return;
        }
        // Next the declared parent activity is tried, and only then the default back behaviour.
        if (navigateUp()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Returns null when the drawer fragment is missing or has no view yet.
     */
    private View getLeftDrawerView() {
        return mLeftDrawerFragment != null ? mLeftDrawerFragment.getView() : null;
    }

    private boolean isNeedCloseLeftDrawerView(int x, int y) {
        return isLeftDrawerViewOpen() && !ViewUtils.isViewContains(getLeftDrawerView(), x, y);
    }

    private boolean isLeftDrawerViewOpen() {
        return mLeftDrawerFragment != null && mLeftDrawerFragment.isDrawerOpen();
    }

    /**
     * True only for EXPANDED, so anchored, dragging or hidden states count as neither opened nor
     * closed.
     */
    private boolean isPlayerViewOpened() {
        return mPlayerDrawerLayout != null && mPlayerDrawerLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED;
    }

    /**
     * Whether the player panel opens upwards (panel at the bottom). A collapsed panel that opens
     * upwards lies below the top edge; one that opens downwards lies above it.
     */
    private boolean isPlayerPanelSlidingUp() {
        return mPlayerDrawerLayout != null && mPlayerDrawerLayout.getChildCount() > 1 && mPlayerDrawerLayout.getChildAt(1).getTop() > 0;
    }

    /**
     * True only for COLLAPSED, so a panel in mid-drag blocks both opening and swipe handling.
     */
    private boolean isPlayerViewClosed() {
        return mPlayerDrawerLayout != null && mPlayerDrawerLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED;
    }

    /**
     * Builds a category popup with the given category first. Each entry is paired with an enabled
     * flag that is true when the internet is available or the category works offline. A null
     * category shows nothing, and any list scroll in progress is stopped first.
     */
    public void showCategoryList(View container, IUICategory category, final ICustomSpinnerLifeCycleListener viewLifeCycleListener) {
        if (category == null) {
            return;
        }
        stopRecyclerViewScrollIntoAllFragments();
        IMediaControl.MediaState mediaState = getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
        IUICategory[] uiCategories = ModelManager.makeFirst(ModelManager.getCategories(), category);
        @SuppressWarnings("unchecked") final Pair<IUICategory, Boolean>[] models = new Pair[uiCategories.length];

        for (int i = 0; i < uiCategories.length; ++i) {
            models[i] = new Pair<>(uiCategories[i], mInternetAvailable || ModelManager.isOfflineCategory(uiCategories[i].getType()));
        }

        BrowseCategoryMenu popupWindow = new BrowseCategoryMenu(models, mediaState, category);
        popupWindow.setLifeCycleListener(new ICustomSpinnerLifeCycleListener() {
            @Override
            public void onStart() {
                if (viewLifeCycleListener != null) {
                    viewLifeCycleListener.onStart();
                }
                // While the popup shows, the side panel is dimmed. The menu button is hidden on
                // VLine, blanked in landscape, and hidden in portrait with the drawer locked.
                applyDim(new DIM_STATE[]{DIM_STATE.SYSTEM_PANEL});
                if (mStatusBar != null) {
                    AppCompatImageView menu = mStatusBar.getMenuButton();
                    if (Config.isVLine()) {
                        menu.setVisibility(View.INVISIBLE);
                        return;
                    }
                    if (Utils.isLandscape(getApplicationContext())) {
                        menu.setImageResource(android.R.color.transparent);
                    } else {
                        menu.setVisibility(View.INVISIBLE);
                        onNavigationDrawerSwipeEnable(false);
                    }
                }
            }

            @Override
            public void onStop() {
                if (viewLifeCycleListener != null) {
                    viewLifeCycleListener.onStop();
                }
                clearAllDim();
                // The menu is restored only when the drawer has items, mirroring onStart: hidden
                // on VLine, the icon put back in landscape, and the button shown with the drawer
                // unlocked in portrait.
                if (mStatusBar != null && !isEmptyLeftDrawer()) {
                    AppCompatImageView menu = mStatusBar.getMenuButton();
                    if (Config.isVLine()) {
                        menu.setVisibility(View.INVISIBLE);
                        return;
                    }
                    if (Utils.isLandscape(getApplicationContext())) {
                        menu.setImageResource(R.drawable.ic_menu_white_24dp);
                    } else {
                        menu.setVisibility(View.VISIBLE);
                        onNavigationDrawerSwipeEnable(true);
                    }
                }
            }
        });
        popupWindow.showAtLocation(mMainContentContainer, container);
        popupWindow.setOnItemSelectedListener(new BrowseCategoryMenu.OnItemSelectedListener() {
            @Override
            public void onItemSelected(IUICategory category) {
                // Picking a category opens the item last visited in it for the current plugin
                // instance, whether that is a category or an item.
                IBaseCategoryDataModel item = UIMediaPathUtils.getLastCategoryItem(PluginUtils.getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID), category);
                if (item instanceof IUICategory) {
                    changeFragmentByCategory((IUICategory) item);
                } else if (item instanceof IUICategoryItem) {
                    changeFragmentByCategoryItem((IUICategoryItem) item);
                }
            }
        });

        mCustomSpinner = popupWindow;
    }

    private boolean isFragmentVisible(Fragment fragment) {
        return fragment != null && fragment.isVisible() && fragment.getUserVisibleHint();
    }

    private boolean isEmptyLeftDrawer() {
        return mLeftDrawerFragment != null && mLeftDrawerFragment.getItems().size() == 0;
    }

    public boolean isCategoryMenuVisible() {
        return mCustomSpinner != null && mCustomSpinner.isShowing();
    }

    public void hideCategoryMenu() {
        hideCategoryMenuIfNeed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // SearchFragment.REQUEST_ACTION_SEARCH is the voice search started by openSearchFragmentAndStartSearchVoice.
        // Its result goes to a search fragment, which is opened first if it is not already on top.
        if (resultCode == RESULT_OK && requestCode == SearchFragment.REQUEST_ACTION_SEARCH) {
            // The search fragment is created and the pending transactions are executed at once, so
            // the lookup below already sees it.
            try {
                if (!(getTopFragmentIntoStack() instanceof  SearchFragment) ) {
                    changeFragmentByCategory(ModelManager.getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SEARCH), "ACTION_OPEN_VOICE_CONTROL_ACTIVITY");
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    if (fragmentManager != null)
                        fragmentManager .executePendingTransactions();
                }

                Fragment fragment = getTopFragmentIntoStack();
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            } catch (IBaseCategoryDataModel.UICategoryException e) {
                e.printStackTrace();
            }
        }
        // Results are also forwarded to the apps fragment and to the notification helper.
        if (mAppsFragment != null) {
            mAppsFragment.onActivityResult(requestCode, resultCode, data);
        }
        NotificationServiceUtils.onActivityResult(this, requestCode, resultCode, data);
        if (Build.VERSION.SDK_INT >= 23) {
            switch (requestCode) {
                // From Android 23 on, returning from the overlay settings screen disables further
                // overlay checks, whatever the result.
                case AppPreferencesActivity.REQUEST_CODE_FOR_DWAW_OVERLAY:
                    App.get().getPref().edit().putBoolean("needCheckDrawOverlay", false).apply();
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] requestedPermissions, int[] grantResults) {
        // Starts from the app's current permission map and overwrites it with the results just
        // returned.
        App.unlockScreenOrientation(this);
        HashMap<String, Integer> permissions = PermissionsUtils.getPermissions(this);
        for (int i = 0; i < requestedPermissions.length; i++) {
            permissions.put(requestedPermissions[i], grantResults[i]);
        }
        switch (requestCode) {
            case VoiceControlActivity.REQUEST_CODE_ASK_RECORD_AUDIO_PERMISSIONS_FOR_ACTION_SEARCH:
                break;
            case Constants.REQUEST_CODE_ASK_PERMISSIONS:
                // A location grant refreshes the weather. A denial with no rationale to show,
                // meaning the user refused permanently, shows a toast.
                if (PermissionsUtils.isGranted(permissions, "android.permission.ACCESS_FINE_LOCATION")) {
                    WeatherHelper.getInstance(this).updateWeather();
                }
                if (!PermissionsUtils.isGranted(permissions, "android.permission.ACCESS_FINE_LOCATION")
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_FINE_LOCATION")) {
                    ViewUtils.showToast(this, R.string.location_access_denied);
                }
                for (int i = 0; i < requestedPermissions.length; i++) {
                    // A granted accounts permission re-runs the registration check.
                    if ("android.permission.GET_ACCOUNTS".equals(requestedPermissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        checkDashlinqAPI();
                    }
                }
                break;
            // This request code only forwards the merged permission map to the service and
            // returns. The other cases send the same update after the switch.
            case 1281:
                sendPermissionChangedIntoService(permissions);
                return;
            default:
                super.onRequestPermissionsResult(requestCode, requestedPermissions, grantResults);
                break;
        }
        sendPermissionChangedIntoService(permissions);
    }

    @Override
    public void registerFragmentTouchListener(OnFragmentTouchListener touchListener) {
        mOnTouchListeners.add(touchListener);
    }

    @Override
    public void unregisterFragmentTouchListener(OnFragmentTouchListener touchListener) {
        mOnTouchListeners.remove(touchListener);
    }

    private void openSearchFragmentAndStartSearchVoice() {
        VoiceControlActivity.start(new VoiceControlActivity.Builder(this, VoiceControlActivity.VoiceAction.SEARCH).startForResult(SearchFragment.REQUEST_ACTION_SEARCH));
    }

    /**
     * Returns false when the service or the plugin manager throws.
     */
    public static boolean startPlugin(Intent intent) {
        try {
            IPluginManager manager = StreamServiceConnection.getService().getPluginManager();
            return manager.startPlugin(intent);
        } catch (IStreamService.StreamServiceException e) {
            e.printStackTrace();
        } catch (IPluginManager.PluginNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static Intent getIntentForPlayerPlugin(Context context, String pluginPackage) {
        try {
            return StreamServiceConnection.getService().getIntentByCurrentPlugin(context, pluginPackage);
        } catch (IStreamService.StreamServiceException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An intent whose EXTRA_BROADCAST_VALUE extra equals its own key is sent as a broadcast; any
     * other intent starts an activity. A null intent means the plugin has no player UI.
     */
    private void openThirdPartyPlayer() {
        try {
            Intent intent = StreamServiceConnection.getService().getIntentByCurrentPlugin(this,
                    PluginID.REMOTECTRL.mPackage);
            if (intent != null) {
                String extra_broadcast_value = intent.getStringExtra("EXTRA_BROADCAST_VALUE");
                if ("EXTRA_BROADCAST_VALUE".equals(extra_broadcast_value)) {
                    sendBroadcast(intent);
                } else {
                    startActivity(intent);
                }
            } else {
                Logger.d(TAG, "This plugin without Player UI");
            }
        } catch (IStreamService.StreamServiceException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles three kinds of app intent. START_PLUGIN starts a plugin and then shows its UI or
     * broadcast. START_BROADCAST sends the action named by an extra. Anything else starts an
     * activity, but only if one resolves.
     */
    @Override
    public void onAppSelect(Intent appIntent, String pluginPackage) {
        checkForSelectableMode();
        String action = appIntent.getAction();
        if ("com.telvitor.action.START_PLUGIN".equals(action)) {
            // The detached event is sent before starting, and the attached event only when the
            // plugin has an activity-style player UI.
            sendUIEventToStreamService(IStreamService.UI_EVENT.UI_EVENT_CONTENT_ACTIVITY_DETACHED);
            if (pluginPackage != null && startPlugin(appIntent)) {
                Intent intentForPlayerPlugin = getIntentForPlayerPlugin(this, pluginPackage);
                if (intentForPlayerPlugin != null) {
                    String extra_broadcast_value = intentForPlayerPlugin.getStringExtra("EXTRA_BROADCAST_VALUE");
                    if ("EXTRA_BROADCAST_VALUE".equals(extra_broadcast_value)) {
                        sendBroadcast(intentForPlayerPlugin);
                    } else {
                        sendUIEventToStreamService(IStreamService.UI_EVENT.UI_EVENT_CONTENT_ACTIVITY_ATTACHED);
                        // The plugin's last category opens at once when resumed, and otherwise
                        // after onPostResume.
                        pendingRestoreFragmentByCurrentPlugin();
                        showWidgetHome();
                    }
                } else {
                    Logger.d(TAG, "Start plugin without Player UI");
                }
            } else {
                String msgNotFound = getString(R.string.error_app_not_found);
                ViewUtils.showToast(this, msgNotFound);
                Logger.e(msgNotFound);
            }
        } else if ("com.telvitor.action.START_BROADCAST".equals(action)) {
            String extra_broadcast_value = appIntent.getStringExtra("EXTRA_BROADCAST_VALUE");
            Intent broadcastIntent = new Intent(extra_broadcast_value);
            sendBroadcast(broadcastIntent);
        } else {
            if (Intent.ACTION_CALL_PRIVILEGED.equals(action)) {
                // Privileged calls are downgraded to a plain call before resolving.
                appIntent.setAction(Intent.ACTION_CALL);
            }
            // Check for Intent start action
            if (getPackageManager().queryIntentActivities(appIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                // Navigation intents recognised by NavigationUtil get their parameters adjusted
                // before launch.
                if (NavigationUtil.isGoogleMaps(appIntent)) {
                    NavigationUtil.updateParametersForGoogleMaps(appIntent);
                }
                try {
                    // Start failures become toasts: an unresolvable target or a null error shows
                    // app-not-found, and a security error shows permission-denied.
                    startActivity(appIntent);
                } catch (ActivityNotFoundException | NullPointerException e) {
                    int errorResId = R.string.error_app_not_found;
                    ViewUtils.showToast(this, errorResId);
                } catch (SecurityException e) {
                    int errorResId = R.string.error_permission_denial;
                    ViewUtils.showToast(this, errorResId);
                }
            } else {
                String msgNotFound = getString(R.string.error_app_not_found);
                ViewUtils.showToast(this, msgNotFound);
                Logger.e(msgNotFound);
            }
        }
    }

    /**
     * Returns false when no parent activity is declared. The stack is rebuilt with
     * TaskStackBuilder when NavUtils requires it or this activity is the task root; otherwise the
     * app navigates up within the task.
     */
    @Override
    public boolean navigateUp() {
        Intent parent = NavUtils.getParentActivityIntent(this);
        if (parent == null) {
            return false;
        }

        if (NavUtils.shouldUpRecreateTask(this, parent) || isTaskRoot()) {
            if (Logger.DEBUG) {
                Logger.v(TAG, "Recreate back stack");
            }
            TaskStackBuilder builder = TaskStackBuilder.create(this);
            builder.addNextIntent(parent);
            builder.startActivities();
        } else {
            NavUtils.navigateUpTo(this, parent);
        }
        return true;
    }

    public void checkForSelectableMode() {
        // Hardware pad click processing (if no touch event selection mode must be hide)
        FocusHelper.setFocusLocked(mIsHardwarePadClick);
        // Once focus is inactive, the remembered click position is reset too.
        if (!FocusHelper.isFocusActive()) {
            AppsFragment.resetLastClickedPosition();
        }
    }

    /**
     * Only when side panels are not allowed. The fourth widget slot shows the player widget while
     * category content is in front and no home return is pending, and the plugin icon otherwise.
     */
    public void showWidgetPlayer() {
        if (!Config.isAllowedSidePanel()) {
            WidgetFragment widgetFragment = WidgetFragment.getWidgetFragment(this);
            if (widgetFragment != null) {
                WidgetFragment.WIDGET widgets = mCurrentFragmentType != FRAGMENT_TYPE.FRAGMENT_TYPE_APPLICATIONS && !mIsPendingApplicationFragment ? WidgetFragment.WIDGET.WIDGET_PLAYER : WidgetFragment.WIDGET.WIDGET_PLUGIN_ICON;
                widgetFragment.setWidget(WidgetFragment.WIDGETS_COUNT.WIDGET_FOURTH, widgets);
            }
        }
    }

    /**
     * The fourth slot shows home, used while the player is expanded or after a plugin UI opens.
     */
    private void showWidgetHome() {
        if (!Config.isAllowedSidePanel()) {
            WidgetFragment widgetFragment = WidgetFragment.getWidgetFragment(this);
            if (widgetFragment != null) {
                widgetFragment.setWidget(WidgetFragment.WIDGETS_COUNT.WIDGET_FOURTH, WidgetFragment.WIDGET.WIDGET_HOME);
            }
        }
    }

    /**
     * Saves the apps pick position, the current category when present, whether the player is
     * expanded, and the drawer items.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (mAppsFragment != null) {
            outState.putInt("currentPickPosition", mAppsFragment.getCurrentPickPosition());
        }
        if (mCurrentCategory != null) {
            outState.putSerializable("currentCategory", mCurrentCategory);
        }
        outState.putBoolean(KEY_SAVE_STATE_PLAYER_DRAWER_STATE, isPlayerViewOpened());
        outState.putSerializable(KEY_SAVE_STATE_NAVIGATION_DRAWER_CONTENT, mLeftDrawerFragment.getItems());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState.getBoolean(KEY_SAVE_STATE_PLAYER_DRAWER_STATE)) {
            openPlayerView();
        }
        if (mAppsFragment != null) {
            mAppsFragment.setCurrentPickPosition(savedInstanceState.getInt("currentPickPosition"));
        }
        // The category may come back as null when none was saved.
        mCurrentCategory = (IUICategory) savedInstanceState.getSerializable("currentCategory");
        List<NavigationDrawerView.DRAWER_ITEM> list = CastUtility.castList(savedInstanceState.getSerializable(KEY_SAVE_STATE_NAVIGATION_DRAWER_CONTENT), NavigationDrawerView.DRAWER_ITEM.class);
        mLeftDrawerFragment.setItems(list);
        restoreTopViewContent(savedInstanceState);
    }

    /**
     * If the player cannot be opened (VLine, or already expanded), the non-VLine path goes home
     * instead, so a second tap collapses the player.
     */
    private void playerClick() {
        fragmentManagerPopBackStackAllFragments();
        if (!openPlayerView() && !Config.isVLine()) {
            onHomeClicked();
        }
    }

    /**
     * Never expands on VLine. It returns true only when it actually changed the panel to EXPANDED.
     */
    private boolean openPlayerView() {
        hideCategoryMenuIfNeed();
        if (!Config.isVLine() && mPlayerDrawerLayout != null && !isPlayerViewOpened()) {
            mPlayerDrawerLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            showWidgetHome();
            return true;
        }

        return false;
    }

    private void closePlayerView() {
        if (isPlayerViewOpened()) {
            mIsNeedOpenPlayer = false;
            mPlayerDrawerLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            showWidgetPlayer();
        }
    }

    private void showNextCategory() {
        showCategoryByDirection(true);
    }

    private void showPrevCategory() {
        showCategoryByDirection(false);
    }

    /**
     * Moves through the category list with wrap-around. For example, with 5 categories, next from
     * index 4 gives 5 % 5 = 0, and previous from 0 gives -1, which becomes 4. An unknown current
     * category starts at index 0.
     */
    private void showCategoryByDirection(boolean next) {
        IUICategory[] categories = ModelManager.getCategories();
        if (categories.length > 0) {
            int current = ModelManager.getCategoryIndex(categories, mCurrentCategory);
            if (current < 0) {
                changeFragmentByCategory(categories[0]);
            } else {
                if (next) {
                    current = current + 1;
                } else {
                    current = current - 1;
                }
                if (current < 0) {
                    //means going backward in the loop
                    current = categories.length - 1;
                }

                changeFragmentByCategory(categories[current % categories.length]);
            }
        } else {
            Logger.e(TAG, "categories is empty");
        }
    }

    /**
     * Shows a toast for the upload result, then unregisters itself after any broadcast, even one
     * with another action.
     */
    private BroadcastReceiver mUploadFileResReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getAction().equals("com.telvitor.intent.action.uploadFS")) {
                    String message;
                    if (intent.getStringExtra("result").equals("done")) {
                        message = "Log files successfully uploaded!";
                    } else {
                        message = "Error uploading file";
                    }
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            }
            unregisterReceiver(mUploadFileResReceiver);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On VLine, the orientation is locked and the launcher side panel applied before
        // super.onCreate.
        if (Config.isVLine()) {
            ScreenManager.lockOrientationLandscape(this);
            SidePanelHelper.applyLauncherSidePanel(this);
            SidePanelHelper.clearSelectionOnSidePanel(this);
        }

        super.onCreate(savedInstanceState);

        // The right-hand layout is used only on VLine when the preference manager's
        // getRightHandDrive returns true.
        if (Config.isVLine() ? VLineManager.getInstance().getPreferencesManager().getRightHandDrive() : false) {
            setContentView(R.layout.launcher_activity_right_layout);
        } else {
            setContentView(R.layout.launcher_activity_layout);
        }

        WidgetFragment.checkWidgetFragment(this);

        findViewByIdAllViews();
        initViews();
        initLeftDrawer();
        initNotificationService();

        boolean isTopDrawerOpen = false;

        if (mStatusBar != null) {
            if (!Config.isVLine()) {
                mStatusBar.setMenuClickListener(mMenuClickListener);
            } else {
                mStatusBar.hideArrowBackIcon();
                mStatusBar.hideTitle();
            }
        }

        // After recreation the saved state decides whether the player is open. On a fresh start
        // the app state decides, and the panel is expanded to match.
        if (savedInstanceState != null) {
            isTopDrawerOpen = savedInstanceState.getBoolean(KEY_SAVE_STATE_PLAYER_DRAWER_STATE);
        } else {
            isTopDrawerOpen = App.get().getState().isTopDrawerViewOpened(this);

            if (isTopDrawerOpen) {
                openPlayerView();
            }
        }

        // The player view starts fully visible or fully transparent to match the panel state.
        float restoreAlpha = isTopDrawerOpen ? 1.0f : 0.0f;
        ViewUtils.setAlphaIntoView(mPlayerControlView, restoreAlpha, restoreAlpha);

        VoiceCommandInterceptActivity.setEnabled(this, true);

        mIsAdsKickStarter = getResources().getBoolean(R.bool.isAdsKickStarter);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.registerFragmentLifecycleCallbacks(mFragmentLifecycleCallbacks, false);

        // AppsFragment is added only on a fresh start. After recreation the FragmentManager
        // restores it and it is found again by tag.
        if (savedInstanceState == null) {
            mAppsFragment = AppsFragment.newInstance();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.mainContentContainer, mAppsFragment, FRAGMENT_CATEGORY_TAG);
            fragmentTransaction.commit();
        } else {
            mAppsFragment = (AppsFragment) fragmentManager.findFragmentByTag(FRAGMENT_CATEGORY_TAG);
        }

        mCurrentFragmentType = FRAGMENT_TYPE.FRAGMENT_TYPE_APPLICATIONS;

        NotificationServiceUtils.checkNotificationListenerPermission(this);

        checkDrawOverlayPermission();
        checkDashlinqAPI();
        restoreTopViewContent(savedInstanceState);
        checkPermissions();

        IntentFilter appFinishFilter = new IntentFilter();
        appFinishFilter.addAction("com.telvitor.aalinq.player.utils.FINISH_APPLICATION");
        LocalBroadcastManager.getInstance(this).registerReceiver(mAppFinishReceiver, appFinishFilter);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        registerReceiver(mApplicationBroadcastReceiver, filter);

        LibraryGestureListener gestureListener = new LibraryGestureListener();
        mGestureDetector = new GestureDetector(this, gestureListener);

        checkOpenedWithRemoteCtrl(getIntent());
        if (!Config.isVLine()) {
            UpdateMessagesPluginDialogs.showUpdateMessagesPluginDialogIfNeed(this);
        }

        // A plugin-launch extra takes priority; only without it is a shortcut launch considered.
        if (!checkForLaunchPlugin(getIntent())) {
            checkStartShortcutPlugin(getIntent());
        }

        if (Config.isVLine()) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(VOICE_SEARCH_INTENT);
            registerReceiver(mVoiceSearchReceiver, intentFilter);
        }
    }

    private void checkPermissions() {
        HashMap<String, Integer> permissions = PermissionsUtils.getPermissions(this);
        // If any one permission is missing, every permission from PermissionsUtils is requested in
        // a single REQUEST_CODE_ASK_PERMISSIONS request. Orientation stays locked until onRequestPermissionsResult unlocks
        // it.
        for (String permission : permissions.keySet()) {
            if (permissions.get(permission) != PackageManager.PERMISSION_GRANTED) {
                Set<String> keySet = permissions.keySet();
                ActivityCompat.requestPermissions(this, keySet.toArray(new String[keySet.size()]), Constants.REQUEST_CODE_ASK_PERMISSIONS);
                App.lockScreenOrientationForLockedPhone(this);
                return;
            }
        }
    }


    /**
     * Maps the saved or stored player state to a header alpha of 1 or 0.
     */
    private void restoreTopViewContent(Bundle savedInstanceState) {
        boolean isTopDrawerOpen = savedInstanceState != null ? savedInstanceState.getBoolean(KEY_SAVE_STATE_PLAYER_DRAWER_STATE) : App.get().getState().isTopDrawerViewOpened(this);
        float headerAlpha = isTopDrawerOpen ? 1.0f : 0.0f;
        changeStateTopViewContent(headerAlpha);
    }

    /**
     * Starts the registration task only outside VLine and only when RegisterTask reports that a
     * check is needed.
     */
    private void checkDashlinqAPI() {
        if (!Config.isVLine() && RegisterTask.isNeedCheckDashlinqAPI()) {
            RegisterTask registerTask = new RegisterTask(this, null);
            registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onDestroy() {
        // Pending UI and ad callbacks are removed first so none runs against a destroyed activity.
        mUIHandler.removeCallbacksAndMessages(null);
        mAdsHandler.removeCallbacksAndMessages(null);
        if (Config.isVLine()) {
            // Guarded by the same VLine check as the registration in onCreate.
            unregisterReceiver(mVoiceSearchReceiver);
        }

        unregisterReceiver(mApplicationBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAppFinishReceiver);

        if (mAdView != null) {
            mAdView.destroyDrawingCache();
        }
        if (mTtsHelper != null) {
            mTtsHelper.cancel();
            mTtsHelper.restoreControl();
        }
        mPlayerControlView.onDestroy();

        VoiceCommandInterceptActivity.setEnabled(this, false);
        NotificationServiceCtrl.get().clearObservers();
        super.onDestroy();
    }

    private void initNotificationService() {
        NotificationServiceCtrl controller = NotificationServiceCtrl.get();
        // The observer is added before connecting, so a connection that completes at once still
        // reaches mNotifListener.
        controller.addConnectObserver(mNotifListener);
        controller.safelyConnectTheServiceIfNotConnected();
    }

    /**
     * Tracks which content fragment started and updates the screen state from it.
     */
    private FragmentManager.FragmentLifecycleCallbacks mFragmentLifecycleCallbacks = new SimpleFragmentLifecycleCallbacks() {
        @Override
        public void onFragmentStarted(FragmentManager fm, Fragment fragment) {
            super.onFragmentStarted(fm, fragment);
            Class clazz = fragment.getClass();
            if (clazz.equals(AppsFragment.class)) {
                // On VLine with focus active, the click state and selection mode are reset 300 ms
                // after the apps screen returns, provided the apps screen is still in front then.
                if (Config.isVLine() && FocusHelper.isFocusActive()) {
                    mCheckStateAppsHandler.removeCallbacksAndMessages(null);
                    mCheckStateAppsHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mCurrentFragmentType == FRAGMENT_TYPE.FRAGMENT_TYPE_APPLICATIONS) {
                                mIsHardwarePadClick = false;
                                checkForSelectableMode();
                            }
                        }
                    }, RESET_HARDWARE_CLICK_DELAY);
                }

                if (Utils.isLandscape(Launcher.this)) {
                    setMenuButtonVisibility();
                }

                hideCategoryMenu();
                // Back on the apps screen: the category menu is closed, the pending-home flag
                // cleared, and the drawer and side panel rebuilt.
                mCurrentFragmentType = FRAGMENT_TYPE.FRAGMENT_TYPE_APPLICATIONS;
                mIsPendingApplicationFragment = false;
                updateDrawerLeftDrawerItems();
                updateLauncherVlineSidePanel(isPlayerViewOpened());
            } else if (clazz.equals(CategoryFragment.class) || clazz.equals(CategoryItemFragment.class) || clazz.equals(SearchFragment.class)) {
                // Category, item and search fragments all count as category content. The menu
                // button is hidden when side panels are allowed and shown otherwise.
                mCurrentFragmentType = FRAGMENT_TYPE.FRAGMENT_TYPE_CATEGORY_ITEM;

                if (Config.isAllowedSidePanel()) {
                    setMenuButtonVisibility(false);
                } else {
                    setMenuButtonVisibility();
                }

                updateDrawerLeftDrawerItems();
                updateLauncherVlineSidePanel(isPlayerViewOpened());
            }
        }
    };

    /**
     * Fragment transactions wait until the activity is resumed; otherwise the restore is deferred
     * to onPostResume.
     */
    private void pendingRestoreFragmentByCurrentPlugin() {
        if (mIsResumed) {
            openLastCategoryFragmentByCurrentPlugin();
        } else {
            mIsUpdateFragments = true;
        }
    }

    /**
     * Opens the last category or item remembered for the current plugin instance; any other result
     * opens nothing.
     */
    private void openLastCategoryFragmentByCurrentPlugin() {
        IBaseCategoryDataModel categoryDataModel = UIMediaPathUtils.getLastCategoryItem(PluginUtils.getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID));
        if (categoryDataModel instanceof IUICategory) {
            changeFragmentByCategory((IUICategory) categoryDataModel);
        } else if (categoryDataModel instanceof IUICategoryItem) {
            changeFragmentByCategoryItem((IUICategoryItem) categoryDataModel);
        }
    }

    @Override
    protected boolean onVLineKeyEvent(VLineKeyEvent event) {
        // Any VLine key restarts the auto-close timer and is consumed.
        hidePanelDelayed();
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The internet flag is refreshed only when the service is bound; otherwise the apps views
        // are refreshed without service data.
        IStreamService service = getStreamService();
        if (service != null) {
            mInternetAvailable = service.isInternetAvailable();
        }
        updatePluginIcon();
        App.get().setAppRunning(true);
        if (Config.isVLine()) {
            AppPreferencesActivity.initPrefForVLine(this);
        } else {
            showWidgetPlayer();
        }
        // An expanded player replays its expanded handling and refreshes the status bar icon and
        // title.
        if (isPlayerViewOpened()) {
            mTopDrawerLayoutListener.onPanelExpanded(mPlayerControlView);
            if (mStatusBar != null) {
                mStatusBar.updatePluginIcon();
                mStatusBar.updateVlinePluginTitle();
            }
        }
        if (service != null) {
            updateUIAfterStreamServiceConnect();
        } else {
            if (mAppsFragment != null) {
                mAppsFragment.refreshViews();
            }
        }
    }

    @Override
    protected void onStreamServiceConnect(IStreamService streamService) {
        super.onStreamServiceConnect(streamService);
        updateUIAfterStreamServiceConnect();
        if (mAppsFragment != null) {
            mAppsFragment.refreshViews();
        }
    }

    @Override
    protected void onStreamServiceDisconnect() {
        super.onStreamServiceDisconnect();
        if (mAppsFragment != null && !isFinishing()) {
            mAppsFragment.refreshViews();
        }
    }

    @Override
    protected void updatePlayerState() {
        onPlayStateUpdate(null, getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));
    }

    private void updateUIAfterStreamServiceConnect() {
        onPlayStateUpdate(null, getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));
        updatePluginIcon();
    }

    /**
     * Acts only outside VLine while the apps screen is in front. Pending menu-visibility messages
     * are removed so they cannot override the state, and any non-zero alpha counts as player
     * opened.
     */
    private void changeStateTopViewContent(float headerAlpha) {
        if (!Config.isVLine() && mStatusBar != null) {
            if (mCurrentFragmentType == FRAGMENT_TYPE.FRAGMENT_TYPE_APPLICATIONS) {
                mUIHandler.removeMessages(HANDLER_MSG_STATUS_BAR_MENU_BUTTON_VISIBILITY);
                mStatusBar.onPlayerOpened(headerAlpha != 0.0f);
            }
        }
    }

    private void playerStop() {
    }

    private final TopDrawerLayoutListener mTopDrawerLayoutListener = new TopDrawerLayoutListener();

    /**
     * Follows the player panel: slide offsets fade the player in, and the expanded and collapsed
     * states (slidinguppanel 3.4 reports them through onPanelStateChanged) switch the screen over.
     */
    private class TopDrawerLayoutListener implements SlidingUpPanelLayout.PanelSlideListener {
        /**
         * Stores the last mapped offset. mSkipResumeGLSurfaceView marks that the slide already
         * resumed the GL surface, so onPanelExpanded does not resume it again.
         */
        private float mSlideOffset = 0.0f;
        private boolean mSkipResumeGLSurfaceView = false;

        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            // The first movement away from 0 resumes the GL surface early.
            if (mSlideOffset == 0.0f && slideOffset > 0.0f) {
                mPlayerControlView.onResumeGLSurfaceView();
                mSkipResumeGLSurfaceView = true;
            }

            if (mStatusBar != null) {
                // At 0 the status bar icon and title are hidden; at 1 they are fully restored. In
                // between, the icon alpha is a quarter of the offset, for example 0.125 at 0.5.
                if (slideOffset == 0.0f) {
                    mStatusBar.hidePluginIcon();
                    mStatusBar.hideTitle();
                } else if (slideOffset == 1.0f) {
                    mStatusBar.updatePluginIcon();
                    mStatusBar.updateVlinePluginTitle();
                } else {
                    mStatusBar.updatePluginIconAlpha(slideOffset * 0.25f);
                    mStatusBar.updateVlinePluginTitle();
                }
            }
            // The first 20% of travel is stretched over the full fade. For example, an offset of
            // 0.1 gives alpha 0.5, and 0.5 gives 1.0.
            if (slideOffset <= 0.2f) {
                slideOffset *= 5;
            } else {
                slideOffset = 1.0f;
            }
            ViewUtils.setAlphaIntoView(mPlayerControlView, slideOffset, slideOffset);
            changeStateTopViewContent(slideOffset);
            mSlideOffset = slideOffset;
        }

        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                onPanelExpanded(panel);
            } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                onPanelCollapsed(panel);
            }
        }

        /**
         * Locks the drawer, saves the open state, and schedules the auto-close.
         */
        void onPanelExpanded(View panel) {
            if (mSkipResumeGLSurfaceView) {
                mSkipResumeGLSurfaceView = false;
            } else {
                mPlayerControlView.onResumeGLSurfaceViewWithPostDelayed();
            }
            onNavigationDrawerSwipeEnable(false);
            App.get().getState().setTopDrawerViewState(Launcher.this, true);
            changeStateTopViewContent(1.0f);
            hidePanelDelayed();
            updateLauncherVlineSidePanel(true);
        }

        void onPanelCollapsed(View panel) {
            // Only the apps screen unlocks the drawer and restores the player widget when the
            // panel collapses.
            if ((mCurrentFragmentType == FRAGMENT_TYPE.FRAGMENT_TYPE_APPLICATIONS)) {
                onNavigationDrawerSwipeEnable(true);
                showWidgetPlayer();
            }
            cancelHidePanelDelayed();
            App.get().getState().setTopDrawerViewState(Launcher.this, false);
            mPlayerControlView.onPause();
            changeStateTopViewContent(0.0f);
            updateLauncherVlineSidePanel(false);
        }
    }

    /**
     * Acts only when side panels are allowed. The player panel shows while the player is up, and
     * the launcher panel on the apps screen. On category content, an empty drawer selects the
     * default panel and the plugin panel is used otherwise.
     */
    private void updateLauncherVlineSidePanel(boolean isPlayerShowing) {
        if (Config.isAllowedSidePanel()) {
            if (isPlayerShowing) {
                SidePanelHelper.applyPlayerSidePanel(this);
            } else {
                if (mCurrentFragmentType == FRAGMENT_TYPE.FRAGMENT_TYPE_APPLICATIONS || isFragmentVisible(mAppsFragment)) {
                    SidePanelHelper.applyLauncherSidePanel(this);
                } else {
                    if (mCurrentFragmentType == FRAGMENT_TYPE.FRAGMENT_TYPE_CATEGORY_ITEM && mLeftDrawerFragment != null && !mLeftDrawerFragment.hasItems()) {
                        SidePanelHelper.applyDefaultSidePanel(Launcher.this);
                    } else {
                        SidePanelHelper.applyPluginSidePanel(this);
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        NotificationServiceCtrl.get().connectNotificationService();
        sendBroadcast(new Intent("dashlinq.action.UPDATE_NAVIGATION_WIDGET"));

        hidePanelDelayed();
        sendMessageToUIHandler(HANDLER_MSG_CHECK_DEFAULT_ENGINE);

        if (!Config.isVLine()) {
            // The ads receiver is registered here and unregistered in onPause, which keeps the two
            // calls paired.
            LocalBroadcastManager.getInstance(this).registerReceiver(mByReceiver, new IntentFilter("com.telvitor.dashlinq.inapps.BY_FINISHED"));
            adsResume();
        }

        if (!Config.isVLine()) {
            RateAppDialog.showDialogIfNeed(this);
        }

        if (mPlayerControlView != null) {
            mPlayerControlView.refreshUI();
            mPlayerControlView.updateToggleRouteButton();
        }

        scheduleShowPlayer();
        attachKeyboardListener();
        mIsRunning = true;
        // A remote-control widget launch is handled once: content is popped, the player opened,
        // and the flag cleared.
        if (mIsOpenedWithRemoteCtrl) {
            mIsOpenedWithRemoteCtrl = false;
            fragmentManagerPopBackStackAllFragments();
            openPlayerView();
            updateLauncherVlineSidePanel(true);
        } else {
            updateLauncherVlineSidePanel(isPlayerViewOpened());
        }
    }

    @Override
    protected void onStop() {
        cancelHidePanelDelayed();
        mIsRunning = false;
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            scheduleShowPlayer();
        } else {
            removeCallbackShowPlayer();
        }
    }

    private void attachKeyboardListener() {
        if (mRootLayout != null) {
            // Detaching first keeps a single keyboard listener across repeated resumes.
            detachKeyboardListener();
            mRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardVisibilityListener);
        }
    }

    private void detachKeyboardListener() {
        if (mRootLayout != null) {
            Utils.removeOnGlobalLayoutListenerForTheView(mRootLayout, mKeyboardVisibilityListener);
        }
    }

    /**
     * Captures the entry count before popping, because the pops are queued rather than applied at
     * once. It does nothing while finishing or after onStop.
     */
    private void fragmentManagerPopBackStackAllFragments() {
        if (!isFinishing() && mIsRunning) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            final int count = fragmentManager.getBackStackEntryCount();
            for (int i = 0; i < count; i++) {
                fragmentManager.popBackStack();
            }
        }
    }

    private boolean checkForLaunchPlugin(Intent intent) {
        boolean isStartPlugin = intent.getBooleanExtra("com.telvitor.action.START_PLUGIN", false);
        if (isStartPlugin) {
            if (!isRemoteCtrl()) {
                // The extra is removed so the same intent does not open playing-now again. With
                // the remote-control plugin active, the extra is kept and false is returned.
                intent.removeExtra("com.telvitor.action.START_PLUGIN");
                mPlayerViewController.onOpenPlayingNow();
                return true;
            }
        }
        return false;
    }

    private void checkOpenedWithRemoteCtrl(Intent intent) {
        if (intent != null && isRemoteCtrl()) {
            // Updated only while the remote-control plugin is active, and true only for launches
            // whose source is the widget.
            mIsOpenedWithRemoteCtrl = "widget".equals(intent.getStringExtra("source"));
        }
    }

    private static boolean isRemoteCtrl() {
        return StreamServiceConnection.get().getPlugin() == PluginID.REMOTECTRL;
    }

    private boolean checkStartShortcutPlugin(Intent intent) {
        String source = intent.getStringExtra("source");
        // The source extra is removed so the shortcut runs once. The activity finishes whether or
        // not a plugin package was given.
        if ("shortcut".equals(source)) {
            intent.removeExtra("source");
            String packagePl = intent.getStringExtra("package_pl");
            String pluginInfo = intent.getStringExtra("EXTRA_PLUGIN_INFO");
            if (TextUtils.isEmpty(packagePl)) {
                final String msgError = "Missing plugin info for start";
                ViewUtils.showToast(this, msgError);
                finish();
            } else {
                launchPlugin(packagePl, pluginInfo);
                finish();
            }
            return true;
        }
        return false;
    }

    /**
     * The optional plugin info is copied into the plugin's start intent, which then goes through
     * onAppSelect like a tapped app.
     */
    private void launchPlugin(String pluginPackage, String pluginInfo) {
        Intent startIntent = PluginsUtils.getPluginStartIntent(pluginPackage);
        if (pluginInfo != null) {
            startIntent.putExtra("EXTRA_PLUGIN_INFO", pluginInfo);
        }
        onAppSelect(startIntent, pluginPackage);
    }

    private void checkDrawOverlayPermission() {
        // Runs only from Android M on while not finishing, and only until the user dismisses or
        // returns from the settings prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isFinishing()) {
            return;
        }
        boolean allowCheck = App.get().getPref().getBoolean("needCheckDrawOverlay", true);
        if (!allowCheck) return;

        // The dialog appears only when the show_quick_return preference is on and overlay drawing
        // is not yet allowed. It cannot be cancelled, so the user must choose a button.
        if (App.get().getPref().getBoolean("show_quick_return", false) && !Settings.canDrawOverlays(this)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(R.string.draw_overlay_permission_req_dialog_message);
            dialog.setPositiveButton(R.string.notif_permission_req_dialog_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try {
                            Intent intentPermission = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intentPermission, AppPreferencesActivity.REQUEST_CODE_FOR_DWAW_OVERLAY);
                        } catch (ActivityNotFoundException e) {
                            ViewUtils.showToast(Launcher.this, R.string.open_settings_failed_overlay);
                        }
                    }
                }
            });
            dialog.setNegativeButton(R.string.notif_permission_req_dialog_cancel, new DisableDrawOverlayOnClickListener());
            dialog.setCancelable(false);
            dialog.create().show();
        }
    }

    /**
     * Never runs on VLine. The ad view is looked up only when ads are wanted and no registration
     * task is running. When ads are turned off the view is hidden and the reference dropped;
     * otherwise it is shown and, for kick-starter builds, starts rotating frames.
     */
    private void adsResume() {
        if (Config.isVLine()) {
            return;
        }

        if (mAdView == null && AppPreferencesActivity.needShowAds(this)) {
            if (!RegisterTask.isRunningTask()) {
                mAdView = findViewById(R.id.adView);
            }
        }

        if (mAdView == null) {
            return;
        }

        if (!AppPreferencesActivity.needShowAds(this)) {
            if (mAdView.getVisibility() == View.VISIBLE) {
                mAdView.setVisibility(View.GONE);
            }
            mAdView.destroyDrawingCache();
            mAdView = null;
            return;
        }

        if (mAdView.getVisibility() != View.VISIBLE) {
            mAdView.setVisibility(View.VISIBLE);
        }

        if (mIsAdsKickStarter) {
            mAdView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Tapping the rotating ad opens a fixed link in the browser.
                    UtilsOld.openURLIntoBrowser(Launcher.this, "http://www.vendor.example/g.php?r=dT13aXJlbGlucSZzPWQ=");
                }
            });
            startAdsKickStarter();
        }
    }

    private void startAdsKickStarter() {
        if (mAdView != null) {
            adsKickStarterLoadFrame(1);
        }
    }

    /**
     * Loads frame 1 to 4 and shows each one before moving to the next. Frames 1 and 2 stay for
     * 2500 ms, frame 3 for 3000 ms and frame 4 for 4000 ms, then the cycle restarts at 1. A failed
     * load clears the background and schedules no further frame.
     */
    private void adsKickStarterLoadFrame(final int frameIndex) {
        String frameUrl = String.format(Locale.US, "http://vendor.example/ad/frame%d.jpg", frameIndex);
        final int time = frameIndex < 3 ? 2500 : frameIndex * 1000;
        final SimpleTarget<Drawable> frameTarget = new SimpleTarget<Drawable>() {
            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                if (mAdView != null) {
                    mAdView.setBackgroundColor(ContextCompat.getColor(getBaseContext(), android.R.color.transparent));
                }
            }

            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                if (mAdView != null) {
                    mAdView.setBackground(resource);
                    mAdsHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final int nextFrame = frameIndex < 4 ? frameIndex + 1 : 1;
                            adsKickStarterLoadFrame(nextFrame);
                        }
                    }, time);
                }
            }
        };
        Resources resources = getResources();
        int w = resources.getDimensionPixelSize(R.dimen.ads_size_width);
        int h = resources.getDimensionPixelSize(R.dimen.ads_size_height);
        // The frame is loaded at the ad dimensions from resources.
        GlideApp.with(this)
                .asDrawable()
                .load(frameUrl)
                .override(w, h)
                .into(frameTarget);
    }

    @Override
    public void applyDim(OnDimContent.DIM_STATE[] states) {
        // Posted through the handler, so dimming runs on the main thread and a newer request
        // replaces one that is still pending.
        sendMessageToUIHandler(HANDLER_MSG_APPLY_DIM_STATE, states);
    }

    /**
     * Undoes only the targets recorded in mDimState; with nothing recorded it does nothing.
     */
    @Override
    public void clearAllDim() {
        if (mDimState != null) {
            for (DIM_STATE state : mDimState) {
                switch (state) {
                    case STATUS_BAR:
                        if (mStatusBar != null) {
                            ViewUtils.clearDimAndEnableClick(mStatusBar);
                        }
                        break;
                    case SYSTEM_PANEL:
                        Fragment fragment = WidgetFragment.getWidgetFragment(this);
                        View view = fragment != null ? fragment.getView() : null;
                        if (view instanceof ViewGroup) {
                            ViewUtils.clearDimAndEnableClick((ViewGroup) view);
                        }
                        break;
                }
            }
            mDimState = null;
        }
    }

    @Override
    public void onEvent(IStreamService.SERVICE_EVENT event, Bundle bundle) {
        switch (event) {
            // An account change clears the player state, restores the plugin's last category, and
            // then falls through to refresh the drawer like mount events.
            case SERVICE_EVENT_PLUGIN_STATE_ACCOUNT_CHANGED:
                sendMessageToUIHandler(HANDLER_MSG_PLAYER_CLEAN_STATE);
                pendingRestoreFragmentByCurrentPlugin();
            case SERVICE_EVENT_EXTERNAL_MEDIA_MOUNT:
            case SERVICE_EVENT_EXTERNAL_MEDIA_UN_MOUNT: {
                sendMessageToUIHandler(HANDLER_MSG_UPDATE_DRAWER);
            }
            break;

            case SERVICE_EVENT_PLUGIN_STATE_ACTIVATE: {
                onPlayStateUpdate(null, getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));
                updatePluginIcon();
            }
            break;

            case SERVICE_EVENT_INTERNET_STATUS_CHANGED:
                if (bundle != null) {
                    // A missing extra counts as offline.
                    mInternetAvailable = bundle.getBoolean("com.telvitor.StreamService.extra.INTERNET", false);
                }
                break;
            case SERVICE_EVENT_ROUTE_MANAGER_ROUTE_CHANGED:
                sendMessageToUIHandler(HANDLER_MSG_SERVICE_EVENT_ROUTE_MANAGER_ROUTE_CHANGED);
                break;

            case SERVICE_EVENT_SCREEN_OFF:
            case SERVICE_EVENT_SCREEN_ON: {
                updatePluginIcon();
                // Screen on or off refreshes the plugin icon, refreshes the side panel while
                // resumed, and fixes the title after the next layout pass.
                if (mIsResumed) {
                    updateLauncherVlineSidePanel(isPlayerViewOpened());
                }

                if (mStatusBar != null) {
                    mStatusBar.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mStatusBar != null) {
                                if (isPlayerViewOpened()) {
                                    mStatusBar.updateVlinePluginTitle();
                                } else {
                                    mStatusBar.hideTitle();
                                }
                            }
                        }
                    });
                }
                super.onEvent(event, bundle);
            }
            // falls through to refresh the play state
            case SERVICE_EVENT_UPDATE_UI: {
                // The play state is refreshed in mode form from the current GUI state.
                onPlayStateUpdate(IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_MODE, getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));
            }
            break;

            default:
                super.onEvent(event, bundle);
                break;
        }
    }

    @Override
    protected void onPause() {
        // Cleared first so a restore arriving during the pause is deferred.
        mIsResumed = false;
        removeCallbackShowPlayer();
        detachKeyboardListener();
        if (!Config.isVLine()) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mByReceiver);
        }
        mAdsHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // A restore deferred by pendingRestoreFragmentByCurrentPlugin runs here, after the
        // activity is fully resumed.
        mIsResumed = true;

        if (mIsUpdateFragments) {
            mIsUpdateFragments = false;
            openLastCategoryFragmentByCurrentPlugin();
        }
    }

    @Override
    public void onMediaStateChanged(IMediaControl.MEDIA_CONTROL_ORIGIN origin, IMediaControl.MEDIA_STATE_CHANGED_EVENT event, IMediaControl.MediaState state) {
        super.onMediaStateChanged(origin, event, state);
        if (Logger.DEBUG) {
            Logger.d(TAG, "IMediaControlCallback.onEvent: " + event);
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable(MEDIA_EVENT_KEY_ORIGIN, origin);
        bundle.putSerializable(MEDIA_EVENT_KEY_EVENT, event);
        bundle.putSerializable(MEDIA_EVENT_KEY_STATE, state);
        int what;
        // Events are sorted into three message codes, and a pending message of the same code is
        // replaced. For example, two track-state events queued before the handler runs deliver
        // only the second, while a track change queued between them is kept.
        if (event == IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_ALL || event == IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_FINISHED || event == IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK) {
            what = HANDLER_MSG_ON_MEDIA_STATE_CHANGED_TRACK;
        } else if (event == IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE) {
            what = HANDLER_MSG_ON_MEDIA_STATE_CHANGED_TRACK_STATE;
        } else {
            what = HANDLER_MSG_ON_MEDIA_STATE_CHANGED;
        }
        mUIHandler.removeMessages(what);
        mUIHandler.obtainMessage(what, bundle).sendToTarget();
    }

    private void onPlayStateUpdate(IMediaControl.MEDIA_STATE_CHANGED_EVENT event, IMediaControl.MediaState mediaState) {
        // A null event means a full refresh, and a null state is replaced by the current GUI
        // state.
        if (event == null) {
            event = IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_ALL;
        }
        if (mediaState == null) {
            mediaState = getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
        }
        boolean isPlay = MediaUtils.isPlay(mediaState);
        // Only track-state events update the status bar's play indicator.
        if (event == IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE) {
            if (mStatusBar != null) {
                mStatusBar.setPlayStatus(true, isPlay);
            }
        }
        mPlayerControlView.updateState(event, mediaState);
    }

    private void playerPrev() {
        // The player view is told which event was sent before it is sent.
        mPlayerControlView.setPrevMediaControlEvent(IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PREV_TRACK);
        getMediaControl().onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PREV_TRACK);
    }

    private void playerRewind() {

    }

    private void playerFastForwrd() {
    }

    private boolean onTouchForControlButton(MotionEvent event) {
        // Returns false so the button's own click and long-click handling still run.
        if (mLongClick && event.getAction() == MotionEvent.ACTION_UP) {
            playerStopSeek();
            mLongClick = false;
        }
        return false;
    }

    private void playerNext() {
        mPlayerControlView.setPrevMediaControlEvent(IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK);
        getMediaControl().onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK);
    }

    private void playerStopSeek() {
    }

    @Override
    public boolean showOverlay(View overlayView) {
        // Adds or removes the overlay on the root layout; false means the layout or the view was
        // missing.
        if (mRootLayout != null && overlayView != null) {
            mRootLayout.addView(overlayView);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean hideOverlay(View overlayView) {
        if (mRootLayout != null && overlayView != null) {
            mRootLayout.removeView(overlayView);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onRestoreState(BaseDialogFragment dialogFragment, Bundle extra) {
    }

    /**
     * Stops scrolling in every visible category view before the popup covers it.
     */
    private void stopRecyclerViewScrollIntoAllFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments == null) {
            return;
        }

        for (Fragment f : fragments) {
            if (f != null && f.isVisible() && f instanceof IBaseCategoryDataView) {
                ((IBaseCategoryDataView) f).stopRecyclerViewScroll();
            }
        }
    }

    private void onVoiceClicked(int requestCode, Intent intent) {
        if (isFinishing()) {
            return;
        }

        Logger.i(TAG, "Voice button: " + mIsResumed);

        // While resumed, the apps screen offers an action dialog and category content starts voice
        // search.
        if (mIsResumed) {
            switch (mCurrentFragmentType) {
                case FRAGMENT_TYPE_APPLICATIONS:
                    showSelectActionDialog(requestCode);
                    break;
                case FRAGMENT_TYPE_CATEGORY_ITEM:
                    openSearchFragmentAndStartSearchVoice();
                    break;
            }
        } else {
            VoiceControlActivity.VoiceAction voiceAction = VoiceControlActivity.VoiceAction.NAVIGATE;
            Bundle bundle = new Bundle();

            if (intent != null) {
                String requestPackage = intent.getStringExtra("AppPackage");
                // When paused, a navigation voice action starts instead. A requesting package is
                // passed on only when it is not this app and contains one of the listed
                // navigation-app substrings.
                if (requestPackage != null &&
                        !requestPackage.equals("com.telvitor.dashlinq") &&
                        (requestPackage.contains("maps") || requestPackage.contains("com.tomtom.gplay.navapp") || requestPackage.contains("waze"))) {
                    bundle.putString("request_package", requestPackage);
                }
            }

            VoiceControlActivity.Builder builder = new VoiceControlActivity.Builder(this, voiceAction).bundle(bundle);
            VoiceControlActivity.start(builder);
        }
    }

    private Fragment getTopFragmentIntoStack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looks up the top entry by name, which matches the fragment tag for entries added by
        // showFragment. An empty stack gives null.
        final int count = fragmentManager.getBackStackEntryCount() - 1;
        if (count < 0) {
            return null;
        }
        FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(count);
        return fragmentManager.findFragmentByTag(backStackEntry.getName());
    }

    private void scheduleShowPlayer() {
    }

    private void removeCallbackShowPlayer() {
        mUIHandler.removeCallbacks(mShowPlayerRunnable);
    }

    /**
     * Opens the player through the widget-click path only when the panel is collapsed, no keyboard
     * is shown and playback is in the playing state.
     */
    private final Runnable mShowPlayerRunnable = new Runnable() {
        @Override
        public void run() {
            final IMediaControl.MediaState state = getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
            if (isPlayerViewClosed() && !mIsKeyboardVisible && state.mPlaybackState == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY) {
                onWidgetPlayerClick();
            }
        }
    };

    @Override
    public void onPanelButtonClicked(int button) {
        switch (button) {
            case SidePanelHelper.BUTTON_PLUGIN:
                playerClick();
                break;
            case SidePanelHelper.BUTTON_MICROPHONE:
                onVoiceClicked(0, null);
                break;
            case SidePanelHelper.BUTTON_HOME:
                onHomeClicked();
                break;
            case SidePanelHelper.BUTTON_SETTINGS:
                // Settings opens the drawer through the menu listener, but only when the drawer
                // has items.
                if (mLeftDrawerFragment != null && mLeftDrawerFragment.hasItems()) {
                    mMenuClickListener.onClick(null);
                }
                break;
            case SidePanelHelper.BUTTON_PLAYER:
                // While the apps fragment is visible the media panel starts without animation;
                // elsewhere the base class handles it.
                if (isFragmentVisible(mAppsFragment)) {
                    MediaPanel.startPanelIgnoreAnimation(this, true);
                } else {
                    super.onPanelButtonClicked(button);
                }
                break;
            default:
                super.onPanelButtonClicked(button);
                break;
        }
    }

    @Override
    public void onReceiveUpdatePanelEvent() {
        updateLauncherVlineSidePanel(isPlayerViewOpened());
    }

    @Override
    public void onWidgetHomeClick() {
        onHomeClicked();
    }

    @Override
    public void onWidgetNavigationClick() {
        NavigationUtil.startNavigationActivity(this);
    }

    @Override
    public void onWidgetPlayerClick() {
        playerClick();
    }

    @Override
    public void onWidgetVoiceActionClick() {
        onVoiceClicked(0, null);
    }

    @Override
    public void onWidgetWeatherClick() {
        if (!isFinishing()) {
            ActivityUtils.startActivity(this, new Intent(this, WeatherActivity.class));
        }
    }

    @Override
    public void showMenuButtonIntoStatusBar() {
        // Shows or hides the button by the same VLine rule as the UI handler, but without the
        // delay.
        if (mStatusBar != null) {
            if (isAllowDisplayStatusBarMenuByVline()) {
                mStatusBar.showMenuButton();
            } else {
                mStatusBar.hideMenuButton();
            }
        }
    }

    @Override
    public void setTitleIntoStatusBar(CharSequence title) {
        if (mStatusBar != null) {
            mStatusBar.setTitle(title);
            // On VLine a cleared title on the apps screen also hides the menu button.
            if (title == null && !isAllowDisplayStatusBarMenuByVline()) {
                mStatusBar.hideMenuButton();
            }
        }
    }

    @Override
    public void showCustomSpinner(View container, ICustomSpinnerItem[] items, final ICustomSpinnerItemSelectedListener itemSelectedListener) {
        // Any open spinner is hidden before it is replaced. While the new one shows, both the side
        // panel and the status bar are dimmed.
        if (mCustomSpinner != null) {
            mCustomSpinner.hide();
        }
        mCustomSpinner = new CustomSpinner(mMainContentContainer, container, items);

        mCustomSpinner.setLifeCycleListener(new ICustomSpinnerLifeCycleListener() {
            @Override
            public void onStart() {
                applyDim(new DIM_STATE[]{DIM_STATE.SYSTEM_PANEL, DIM_STATE.STATUS_BAR});
            }

            @Override
            public void onStop() {
                clearAllDim();
            }
        });
        mCustomSpinner.setOnItemSelectedListener(itemSelectedListener);
        mCustomSpinner.show();
    }
}
