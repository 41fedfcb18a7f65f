/*
 * Base activity for the library screens. It hosts a sliding now-playing panel with track texts, a
 * seek bar, side and transport buttons, a floating play/pause button and a cover surface, and it
 * turns touches, keys and gestures into media control events. Service callbacks
 * (onMediaStateChanged, onEvent) and most internal triggers only post message ids to mUIHandler on
 * the main looper, which first drops any pending message with the same id and then redraws from
 * the MediaState it carries or reads afresh. refreshTheme, called from onCreate, inflates the
 * layout and binds every view, so it has to run before handler messages, panel callbacks or touch
 * routing reach those views. Panel visibility is driven by runnables on that same handler: a show
 * runner, an auto-hide runner and a 20 second timer that expands the player while music plays.
 */
package com.telvitor.dashlinq.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import com.google.android.material.tabs.TabLayout;
import android.support.v4.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.os.AsyncTask;
import androidx.core.view.MotionEventCompat;
import androidx.viewpager.widget.ViewPager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.telvitor.aalinq.service.IRouteManager;
import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.IStreamService.NotInitializedException;
import com.telvitor.aalinq.service.IStreamService.SERVICE_EVENT;
import com.telvitor.aalinq.service.IStreamService.StreamServiceException;
import com.telvitor.aalinq.service.IStreamService.UI_BUTTON;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.config.Config;
import com.telvitor.dashlinq.App;
import com.telvitor.core.player.Constants;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.bg.ControlButtonOnClickTask;
import com.telvitor.dashlinq.gesture.GesturePathView;
import com.telvitor.dashlinq.ui.IProgressIndicator;
import com.telvitor.dashlinq.ui.customElements.ActivitySwipeDetector;
import com.telvitor.dashlinq.ui.customElements.CustomFloatingActionButton;
import com.telvitor.dashlinq.ui.customElements.CustomImageButton;
import com.telvitor.dashlinq.ui.customElements.CustomTextViewScrolling;
import com.telvitor.dashlinq.ui.customElements.ProgressIndicatorView;
import com.telvitor.dashlinq.ui.customElements.SlidePanelView;
import com.telvitor.dashlinq.ui.customElements.cover.CustomGLSurfaceView;
import com.telvitor.dashlinq.ui.customElements.equalizer.EqualizerActivity;
import com.telvitor.dashlinq.ui.customElements.viewpager.SwipeAdapter;
import com.telvitor.dashlinq.ui.dialogs.ChooseControlButtonDialog;
import com.telvitor.dashlinq.ui.dialogs.CustomDialog;
import com.telvitor.dashlinq.ui.fragment.BaseFragment;
import com.telvitor.dashlinq.ui.preference.activity.AppPreferencesActivity;
import com.telvitor.dashlinq.utils.CategoryItemUtils;
import com.telvitor.dashlinq.utils.ControlTouch;
import com.telvitor.dashlinq.utils.MediaPathUtils;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.dashlinq.utils.RewindControl;
import com.telvitor.dashlinq.utils.SideButtonHelper;
import com.telvitor.dashlinq.utils.SideButtonHelper.SIDE_BUTTON;
import com.telvitor.dashlinq.utils.Target;
import com.telvitor.dashlinq.utils.TrackInfoHelper;
import com.telvitor.dashlinq.utils.UtilsOld;
import com.telvitor.dashlinq.utils.cover.CoverNotFoundException;
import com.telvitor.dashlinq.utils.cover.GlideApp;
import com.telvitor.dashlinq.utils.cover.search.UpdateAlbumCoverArt;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IMediaControl.MEDIA_CONTROL_EVENT;
import com.telvitor.media.IMediaControl.PLAYER_CONTROL_ERROR;
import com.telvitor.media.MediaPath;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.IPlugin.PLUGIN_PREFERENCES_TYPE;
import com.telvitor.plugin.PluginID;
import com.telvitor.utils.Logger;
import com.telvitor.utils.SwipeDetector;
import com.telvitor.utils.TimeUtils;
import com.telvitor.utils.Utils;
import com.telvitor.utils.ViewUtils;
import com.telvitor.webapi.RegisterTask;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import static com.telvitor.media.IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_CATEGORY_ITEM;
import static com.telvitor.media.IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK;
import static com.telvitor.media.IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE;
import static com.telvitor.media.IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY;
import static com.telvitor.media.IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PREV_CATEGORY_ITEM;
import static com.telvitor.media.IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PREV_TRACK;
import static com.telvitor.media.IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SEEK;
import static com.telvitor.media.IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK;
import static com.telvitor.media.IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI;
import static com.telvitor.media.IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PAUSE;
import static com.telvitor.media.IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY;
import static com.telvitor.media.IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;

/**
 * Code for providing base fragment functionality.
 */
public abstract class BaseFragmentActivity extends AbsToolBarActivity implements Constants, ActivitySwipeDetector.SwipeInterface, ChooseControlButtonDialog.IDialogFragment {
    public static final String TAG = BaseFragmentActivity.class.getSimpleName();
    /**
     * Log pattern for a state-change event and the playback state that came with it; used for
     * debug logging and for the warning on unhandled events.
     */
    public static final String EVENT_FORMAT = "EVENT: %s, playbackState: %s";
    /**
     * Bundle key for the sliding panel state, written in onSaveInstanceState and read back in
     * onCreate to rebuild the SlidePanelView in the same state.
     */
    public static final String SLIDE_PANEL_STATE = "slide_panel_state";
    /**
     * Bundle key for a track whose cover search was still running when the state was saved;
     * onCreate starts updateCover again for it.
     */
    public static final String EXTRA_KEY_SHOW_UPDATE_COVER_ITEM = "showUpdateCoverItem";

    /**
     * Ids for mUIHandler's msg.what. Each id must stay distinct, because sendMessageToUIHandler
     * removes any pending message with the same id before sending, so two kinds sharing an id
     * would cancel each other.
     */
    private static final int HANDLER_MSG_QUIT = 1;
    private static final int HANDLER_MSG_ALBUM_ART_DECODED = 2;
    private static final int HANDLER_MSG_MOVE_NEXT = 3;
    private static final int HANDLER_MSG_MOVE_PREV = 4;
    private static final int HANDLER_MSG_UPDATE_TRACK_INFO = 5;
    private static final int HANDLER_MSG_UPDATE_TRACK_POSITION = 6;
    private static final int HANDLER_MSG_UPDATE_PAUSE_BUTTON = 7;
    private static final int HANDLER_MSG_UPDATE_SIDE_CONTROL_BUTTONS_STATE = 8;
    private static final int HANDLER_MSG_SERVICE_EVENT_PLUGIN_STATE_ACTIVATE = 16;
    private static final int HANDLER_MSG_SERVICE_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_FINISHED = 17;
    private static final int HANDLER_MSG_SERVICE_EVENT_ROUTE_MANAGER_ROUTE_CHANGED = 18;
    private static final int HANDLER_MSG_SURFACE_RENDERABLE = 19;
    private static final int HANDLER_MSG_SURFACE_COVER_DIRECTION_LEFT = 20;
    private static final int HANDLER_MSG_SURFACE_COVER_DIRECTION_RIGHT = 21;
    /**
     * Taken from the connection singleton when the instance is built, before onCreate's check that
     * the service exists, so the connection object must already be able to return a database here.
     */
    @NonNull
    protected final IMediaDB mMediaDB = StreamServiceConnection.get().getMediaDB();
    /**
     * Every GUI read of playback state and every command in this class goes through this object,
     * always with the GUI origin.
     */
    @NonNull
    protected final IMediaControl mMediaControl = StreamServiceConnection.get().getMediaControl();
    /**
     * A separate handler for the ad frame loop, so onPause, onDestroy and onResumeAds can clear
     * every ad callback with removeCallbacksAndMessages(null) without touching mUIHandler's
     * messages. The no-argument constructor binds it to the looper of the thread that builds the
     * activity.
     */
    private final Handler mAdsHandler = new Handler();
    public SwipeAdapter mSwipeAdapter;
    public ViewPager mViewPager;
    public TabLayout mTabLayout;
    /**
     * Shared by the seek bar listener, the DPAD keys and the repeat listeners of the prev/next
     * buttons; it holds the last seek event time and a pending seek position, where -1 means no
     * position is pending.
     */
    @NonNull
    private final RewindControl mRewindControl = new RewindControl();
    /**
     * Set true by ShowPanelRunner and false by DismissExPanelRunner after it hides something;
     * while false, uiUpdateBottomPanel keeps the sliding panel hidden.
     */
    public boolean mIsPanelsVisible;
    /**
     * Read on ACTION_MOVE in dispatchTouchEvent: when this, mIsAllowScrollOnList and "gesture
     * started on the tab layout" are all false, the move goes straight to the superclass.
     */
    public boolean mIsAllowScrollOnTab;
    /**
     * This flag allows scrolling the list of fragment.
     */
    public boolean mIsAllowScrollOnList;
    private ProgressIndicatorView mLoadIndicator;
    private CustomTextViewScrolling mArtistName;
    private CustomTextViewScrolling mAlbumName;
    private CustomTextViewScrolling mTrackName;
    private TextView mNowPlayingTitleView;
    private TextView mNowPlayingArtistView;
    private CustomImageButton mPauseButton;
    private CustomImageButton mLeftControlButton;
    private ControlButtonOnClickTask mLeftControlButtonOnClickTask;
    private CustomImageButton mRightControlButton;
    private ControlButtonOnClickTask mRightControlButtonOnClickTask;
    private ChooseControlButtonDialog mChooseControlButtonDialog;
    public GestureDetector mGestureDetector;
    public CustomFloatingActionButton mFloatingPauseActionButton;
    private SeekBar mProgress;
    private TextView mCurrentTime;
    private TextView mTotalTime;
    private TextView mStatusText;
    public BaseFragment mCurrentFragment;
    private CustomImageButton mPrevTrackButton;
    private CustomImageButton mNextTrackButton;
    private ViewGroup mContainer;
    /**
     * Last waiting and caching values applied to the seek bar. clearWaiting zeroes both on track
     * changes; the caching value is in the same units as the track duration, not a percentage.
     */
    private int mWaitingProgress;
    private int mCachingProgress;
    /**
     * Copy of the playback state from the latest onMediaStateChanged call, used only for the log
     * lines there.
     */
    private IMediaControl.MEDIA_PLAYBACK_STATE mPlaybackState;
    private View mAdView;
    private View mAdViewPlayer;
    private View mAdViewPlayerForLandscape;
    /**
     * Down position of the current gesture, recorded on ACTION_DOWN so ACTION_UP can require that
     * the gesture both started and ended over the seek area or a scrolling text view.
     */
    private int mTouchDownX;
    private int mTouchDownY;
    /**
     * Read from a boolean resource in onCreate; when true, ad views cycle through downloaded
     * frames and open a fixed web page when clicked.
     */
    private boolean mIsAdsKickStarter = false;
    /**
     * True while the user drags the seek bar; uiUpdateTrackPosition then skips all updates so
     * incoming positions do not move the thumb under the finger. It is cleared on every
     * ACTION_DOWN and when tracking stops.
     */
    private boolean mFromTouch = false;
    public SlidingUpPanelLayout mLayout;
    private SlidePanelView mSlidePanel = null;
    protected RelativeLayout mContinent = null;
    /**
     * These three helpers are created in onCreate before refreshTheme runs, because refreshTheme
     * hands views to mControlTouch and the panel code posts the two runners.
     */
    private ShowPanelRunner mShowPanelRunner = null;
    private DismissExPanelRunner mDismissExPanelRunner = null;
    private ControlTouch mControlTouch = null;
    /**
     * This flag allows autohide panels at a specified time.
     */
    public boolean mIsAutoHidePanelsEnable;
    /**
     * Swipe detector that receives the touches routed to the cover surface while the player is
     * expanded; released when a tap lands on the seek area or on scrolling text.
     */
    private ActivitySwipeDetector mUDSwipe;
    /**
     * True when the configuration reports DPAD navigation; gates useDpadMusicControl so arrow keys
     * seek only on such devices.
     */
    private boolean mDeviceHasDpad;
    private GesturePathView mGesturePathView;
    /**
     * Swipe-to-go-back switch, loaded from the "lib_side_swipe" preference (default true) in
     * onStart; mIsRightSwipe is set just before onSwipeRight calls onBackPressed.
     */
    protected boolean mIsSwipeEnable = false;
    protected boolean mIsRightSwipe = false;
    /**
     * Kept up to date by mKeyboardVisibilityListener; while true, the delayed now-playing expand
     * is cancelled and mShowNowPlayingRunner refuses to expand.
     */
    private boolean mIsKeyboardVisible = false;
    /**
     * Some layouts lack this view; inViewInBounds returns false for null, so the portrait
     * seek-area test then relies on the other two layouts.
     */
    @Nullable
    private FrameLayout mTimeInfoLayout;
    /**
     * Released and cleared in onDestroy when set.
     */
    private PowerManager.WakeLock mWakeLock;
    private LinearLayout mDescLayout;
    private RelativeLayout mStatusLayout;
    /**
     * Track whose cover search is in progress. It is saved into the instance state so a recreated
     * activity restarts the search, and it is cleared when the search finishes or cannot start.
     */
    private TrackCategoryItem mShowUpdateCoverTrack = null;
    private CustomGLSurfaceView mCoverArtSurface;
    /**
     * Decided on ACTION_DOWN while the player is expanded; while true, each event of the gesture
     * is also handed to mControlTouch and mUDSwipe. ACTION_UP clears it, and so does a tap on the
     * seek area or scrolling text.
     */
    private boolean mIsThrowToSurfaceView = false;
    private View mRootLayout;
    /**
     * Seek bar listener: a drag records the chosen position in mRewindControl, and only the final
     * value is sent as one seek when tracking stops.
     */
    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(
                @NonNull SeekBar bar, int progress, boolean fromuser) {

            // Programmatic setProgress calls from uiUpdateTrackPosition arrive with fromuser false
            // and are ignored here.
            if (fromuser) {
                long now = SystemClock.elapsedRealtime();
                // Throttle: a change within 20 ms of the last accepted one is dropped. Example:
                // last accepted at 1000 ms, changes at 1015 ms (ignored) and 1021 ms (accepted,
                // becomes the new reference).
                if (now - mRewindControl.getLastSeekEventTime() > 20l) {
                    mRewindControl.setLastSeekEventTime(now);
                    mRewindControl.setPositionOverride(progress);

                    // Outside a touch drag the value only triggers a pause-button refresh, and the
                    // pending position is reset at once, so no seek is sent from this path.
                    if (!mFromTouch) {
                        sendMessageToUIHandler(HANDLER_MSG_UPDATE_PAUSE_BUTTON);
                        mRewindControl.setPositionOverride(-1L);
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // Zeroing the time lets the first change of a new drag always pass the 20 ms throttle.
            mRewindControl.setLastSeekEventTime(0L);
            mFromTouch = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {

            // -1 means no position was chosen during the drag, so no seek is sent; the long is
            // narrowed to int for the event.
            long newPos = mRewindControl.getPositionOverride();
            if (newPos != -1l)
                mMediaControl.onEvent(MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_SEEK, (int) newPos);
            mRewindControl.setPositionOverride(-1l);
            mFromTouch = false;
        }
    };

    /**
     * Reused buffers for inViewInBounds so no objects are allocated per touch event; they are
     * shared state, so inViewInBounds must only run on the UI thread.
     */
    private Rect mOutRect = new Rect();
    private int[] mLocation = new int[2];
    /**
     * Registered on the local broadcast manager in onResume and unregistered in onPause, both only
     * when Config.isVLine() is false; any receipt re-runs onResumeAds so ad views follow the
     * current ad preference.
     */
    private final BroadcastReceiver mByReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onResumeAds();
        }
    };
    /**
     * Attached to ad views only when mIsAdsKickStarter is true, by initAdView.
     */
    private View.OnClickListener mAdsKickStarterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UtilsOld.openURLIntoBrowser(BaseFragmentActivity.this, "http://www.vendor.example/g.php?r=dT13aXJlbGlucSZzPWQ=");
        }
    };
    /**
     * Shared click handler of the left and right side buttons; the clicked view's id selects the
     * side, and any other view is ignored.
     */
    private View.OnClickListener mControlButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The track is read at click time and may be null; it is passed on unchanged to the
            // helper or task.
            TrackCategoryItem track = mMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mTrack;
            SIDE_BUTTON side;
            UI_BUTTON uiButton;
            ControlButtonOnClickTask task;

            if (v.getId() == mLeftControlButton.getId()) {
                side = SIDE_BUTTON.SIDE_BUTTON_LEFT;
                uiButton = SideButtonHelper.getButton(track, SIDE_BUTTON.SIDE_BUTTON_LEFT);
                task = mLeftControlButtonOnClickTask;
            } else if (v.getId() == mRightControlButton.getId()) {
                side = SIDE_BUTTON.SIDE_BUTTON_RIGHT;
                uiButton = SideButtonHelper.getButton(track, SIDE_BUTTON.SIDE_BUTTON_RIGHT);
                task = mRightControlButtonOnClickTask;
            } else {
                return;
            }

            // Random and repeat are sent at once on this thread. Any other button disables the
            // view and runs a ControlButtonOnClickTask in the background, first cancelling the
            // previous task of the same side so at most one task per side stays active.
            if (uiButton != UI_BUTTON.UI_BUTTON_RANDOM && uiButton != UI_BUTTON.UI_BUTTON_REPEAT) {
                v.setEnabled(false);
                if (task != null) {
                    task.cancel(true);
                }

                ControlButtonOnClickTask newTask = new ControlButtonOnClickTask(track, uiButton, (CustomImageButton) v,
                        BaseFragmentActivity.this);
                if (side == SIDE_BUTTON.SIDE_BUTTON_LEFT) {
                    mLeftControlButtonOnClickTask = newTask;
                } else {
                    mRightControlButtonOnClickTask = newTask;
                }
                // The thread pool executor lets a left and a right task run side by side instead
                // of queueing on AsyncTask's default serial executor.
                newTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                try {
                    SideButtonHelper.sendClickEvent(BaseFragmentActivity.this, track, null, uiButton);
                } catch (StreamServiceException e) {
                    Logger.e(TAG, e.getMessage(), e);
                    App.get().showToast(e.getMessage());
                }
            }
        }
    };
    /**
     * Receives short and long taps on the cover surface from mControlTouch.
     */
    private ControlTouch.OnClickSurfaceListener mClickSurfaceListener = new ControlTouch.OnClickSurfaceListener() {
        // Builds an intent for CategoryActivity that lists all tracks along the playing category
        // path in list display. Returns null when the current state has no category or no path
        // items.
        @Nullable
        private Intent getIntentForStartCategoryActivity() {
            Intent intent = null;
            IMediaControl.MediaState state = mMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);

            Category category = state.mCategory;
            CategoryItem[] categoryItems = state.mPathCategoryItem;

            if (category != null && categoryItems != null) {
                MediaPath mediaPath = new MediaPath(category.getType(), categoryItems);

                String startedFrom = BaseFragmentActivity.this.getClass().getCanonicalName();

                intent = new Intent(BaseFragmentActivity.this, CategoryActivity.class);
                intent.putExtra("mediaData", mediaPath);
                intent.putExtra("categoryType", category.getType());
                intent.putExtra("showAllTracksWithCategoryItem", true);
                intent.putExtra("startedfrom", startedFrom);
                intent.putExtra("fragmentDisplayType", Category.DISPLAY_TYPE.DISPLAY_TYPE_LIST);
            }

            return intent;
        }

        @Override
        public void onLongClick() {
            IMediaControl.MediaState state = mMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
            final TrackCategoryItem track = state.mTrack;

            if (track != null) {
                updateCover(track);
            }
        }

        @Override
        public void onShortClick() {
            // Short taps do nothing for the A2DPSINK, AOAP and APPLE_IAP plugins; refreshTheme
            // also turns off panel touch for those three.
            if (StreamServiceConnection.get().getPlugin() != PluginID.A2DPSINK &&
                    StreamServiceConnection.get().getPlugin() != PluginID.AOAP && StreamServiceConnection.get().getPlugin() != PluginID.APPLE_IAP) {
                BaseFragmentActivity activity = BaseFragmentActivity.this;
                Intent intent = getIntentForStartCategoryActivity();

                if (intent != null) {
                    // From a CategoryActivity the current screen is finished and replaced, so
                    // category screens do not stack; from any other screen the category screen is
                    // started for a result.
                    if (activity instanceof CategoryActivity) {
                        activity.finish();
                        activity.startActivity(intent);
                        if (Logger.DEBUG)
                            Logger.v(TAG, "startActivity -> \n" + Logger.intentToString(intent));
                    } else {
                        activity.startActivityForResult(intent, START_ACTIVITY_WITH_MAIN_ACTIVITY);
                        if (Logger.DEBUG)
                            Logger.v(TAG, "startActivityForResult -> \n" + Logger.intentToString(intent));
                    }
                } else {
                    // Reached when the playing state has no category or no path, see
                    // getIntentForStartCategoryActivity.
                    showToast("Intent is null");
                }
            }
        }
    };
    /**
     * Cache target for a cover file. When the file is written it shows the success toast, drops
     * the surface's old textures so the new cover is drawn, and broadcasts the widget/notification
     * update action that mUpdateUIIntentReceiver also listens for.
     */
    private Target mTarget = new Target() {
        @Override
        public int customHashCode() {
            return 285212675;
        }

        @Override
        public void onFileCacheCreated(@NonNull CategoryItem item, @NonNull File file) {
            super.onFileCacheCreated(item, file);
            showToast(R.string.toast_cover_art_success);
            mCoverArtSurface.disposeTextures();
            mCoverArtSurface.setRenderable(true);

            Intent intent = new Intent("com.telvitor.aalinq.update.widget.and.notification");
            sendBroadcast(intent);
        }
    };
    /**
     * Registered in onStart and unregistered in onStop. It remembers the last category, item and
     * track it saw, so fragment lists are refreshed only when one of them changes.
     */
    private BroadcastReceiver mUpdateUIIntentReceiver = new BroadcastReceiver() {
        private Category mCategory;
        private CategoryItem mCategoryItem;
        private TrackCategoryItem mCurrentTrack;

        // True only when all three remembered values are non-null and match the state. So the
        // first broadcast after creation, and every broadcast while no track plays, count as a
        // change. Example: remembered album X, track 5; state album X, track 5 gives true, and
        // only the bottom panel is refreshed.
        private boolean equalsMediaState(IMediaControl.MediaState state) {
            return mCategory != null && state.mCategory != null
                    && mCategory.getType() == state.mCategory.getType()
                    && mCategoryItem != null && mCategoryItem.itemEquals(state.mCategoryItem)
                    && mCurrentTrack != null && mCurrentTrack.itemEquals(state.mTrack);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An intent without an action is ignored.
            if (TextUtils.isEmpty(action)) {
                return;
            }

            if (action.equals("com.telvitor.aalinq.update.widget.and.notification")) {
                IMediaControl.MediaState mediaState = mMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);

                // Refresh the lists only when the playing category item or track has changed
                if (!equalsMediaState(mediaState)) {
                    // Remember the new state before refreshing, so the next identical broadcast is
                    // recognised as unchanged.
                    mCategory = mediaState.mCategory;
                    mCategoryItem = mediaState.mCategoryItem;
                    mCurrentTrack = mediaState.mTrack;

                    // A MainActivity sends message id 4 to every fragment of its pager; other
                    // screens refresh only mCurrentFragment.
                    if (BaseFragmentActivity.this instanceof MainActivity) {
                        sendMessageToAllFragments(4);
                    } else if (mCurrentFragment != null) {
                        mCurrentFragment.refreshUI();
                    }
                }
                // The bottom panel is refreshed on every update broadcast, changed or not.
                uiUpdateBottomPanel();
            } else if (action.equals("com.telvitor.aalinq.musicservicecommand.togglepause")) {
                uiUpdateBottomPanel();
                sendMessageToUIHandler(HANDLER_MSG_UPDATE_PAUSE_BUTTON);
                if (Logger.DEBUG)
                    Logger.d(TAG, "[Receiver - TOGGLEPAUSE_ACTION] update play button");
            }
        }
    };
    /**
     * Three rows of ten values compared against the pressed keyCode by seekMethod1 (all thirty)
     * and seekMethod2 (first row only). The values are all different, so a key matches at most one
     * entry.
     */
    private final int[][] mKeyboard = {
            {45, 51, 33, 46, 48, 53, 49, 37, 43, 44},
            {29, 47, 32, 34, 35, 36, 38, 39, 40, 67},
            {54, 52, 31, 50, 30, 42, 41, 55, 56, 66}
    };
    /**
     * Chooses the lookup in onKeyDown: 0 uses seekMethod1, anything else seekMethod2. refreshTheme
     * sets it to 1 and KEYCODE_SLASH flips it between 0 and 1.
     */
    private int mSeekMethod;
    /**
     * The cover surface may call this from another thread, so the indicator is changed on the UI
     * thread, and only while the view exists and the activity is not finishing.
     */
    private IProgressIndicator mProgressIndicatorListener = new IProgressIndicator() {
        @Override
        public void onProgressIndicator(boolean isVisible) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mLoadIndicator != null && !isFinishing()) {
                        mLoadIndicator.setLoadCaverState(isVisible);
                    }
                }
            });
        }
    };
    /**
     * Tracks the sliding panel: on every state change and slide step it tells the registered
     * bottom-panel listeners, and on collapse or expand it swaps toolbars, menus, the floating
     * button and the time blinking.
     */
    private SlidingUpPanelLayout.PanelSlideListener mPanelSlideListener = new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            // States without a case here, such as DRAGGING, call no handler.
            switch (newState) {
                case ANCHORED: onPanelAnchored(panel); break;
                case COLLAPSED: onPanelCollapsed(panel); break;
                case EXPANDED: onPanelExpanded(panel); break;
                case HIDDEN: onPanelHidden(panel); break;
            }
        }

        // Offset from the previous slide callback, used to detect the slide direction and whether
        // the panel just left a resting position.
        private float mSlideOffset = 0.0f;

        // Passes the layout's current state, not the new state argument, to every listener; null
        // entries are skipped.
        private void notifyStateChanged() {
            for (OnBottomPanelStateChangedListener listener : mBottomPanelStateChangedListeners) {
                if (listener != null) {
                    listener.onStateChanged(mLayout.getPanelState());
                }
            }
        }

        public void onPanelAnchored(View panel) {
            if (Logger.DEBUG) Logger.d(SlidingUpPanelLayout.PanelSlideListener.class.getSimpleName(), "onPanelAnchored");
            notifyStateChanged();
        }

        // After a collapse the floating button returns, the panels are shown at once, the root
        // toolbar becomes the action bar again, and the menu is rebuilt so onPrepareOptionsMenu
        // removes the player items.
        public void onPanelCollapsed(View panel) {
            if (Logger.DEBUG) Logger.d(SlidingUpPanelLayout.PanelSlideListener.class.getSimpleName(), "onPanelCollapsed");

            notifyStateChanged();
            mFloatingPauseActionButton.setVisibility(View.VISIBLE, true);
            scheduleShowPanels(true);
            if (mRootToolbar != null) {
                setToolbarIntoSupportActionBar(mRootToolbar);
            }
            invalidateOptionsMenu();
            updateDrawer();
            onResumeAds();
            uiUpdateBlinkTimeView(false);

            App.get().getState().setOpenedPlayerState(false);
        }

        // After an expand the floating button hides, the player toolbar becomes the action bar,
        // the menu is rebuilt with the player items, and the current time blinks while nothing is
        // playing.
        public void onPanelExpanded(View panel) {
            if (Logger.DEBUG) Logger.d(SlidingUpPanelLayout.PanelSlideListener.class
                    .getSimpleName(), "onPanelExpanded");

            notifyStateChanged();
            mFloatingPauseActionButton.setVisibility(View.INVISIBLE, false);
            if (mSlidePanel.getPlayerToolbar() != null) {
                setToolbarIntoSupportActionBar(mSlidePanel.getPlayerToolbar());
            }
            invalidateOptionsMenu();
            updateDrawer();
            onResumeAds();

            boolean isPlaying = mMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI)
                    .mPlaybackState == MEDIA_PLAYBACK_PLAY;
            uiUpdateBlinkTimeView(!isPlaying);

            App.get().getState().setOpenedPlayerState(true);
        }

        // A hidden panel notifies listeners and hides the floating button; toolbars and menus keep
        // their current state.
        public void onPanelHidden(View panel) {
            if (Logger.DEBUG)
                Logger.d(SlidingUpPanelLayout.PanelSlideListener.class
                        .getSimpleName(), "onPanelHidden");

            notifyStateChanged();
            mFloatingPauseActionButton.setVisibility(View.INVISIBLE, false);
        }

        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            notifyStateChanged();
            // An old offset of exactly 0 or 1 means the panel just started moving from a resting
            // position, so track info and a forced position update run once; forcing fills both
            // the floating button progress and the full seek bar.
            if (mSlideOffset == 0f || mSlideOffset == 1f) {
                // Update the info
                IMediaControl.MediaState state = mMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);

                uiUpdateTrackInfo(state);
                uiUpdateTrackPosition(state, true);
            }
            if (mSlidePanel != null) {
                // Moving down marks the panel COLLAPSED; moving up marks it EXPANDED only from 0.5
                // on. Example: 0.3 to 0.4 changes nothing, 0.4 to 0.6 gives EXPANDED, 0.6 to 0.55
                // gives COLLAPSED.
                if (slideOffset < mSlideOffset) {
                    mSlidePanel.setSlidePanelType(SlidingUpPanelLayout.PanelState.COLLAPSED);
                } else if (slideOffset >= 0.5f) {
                    mSlidePanel.setSlidePanelType(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
            }

            // Any offset above 0 hides the floating button; it comes back in onPanelCollapsed.
            if (slideOffset > 0) {
                mFloatingPauseActionButton.setVisibility(View.INVISIBLE, false);
            }
            mSlideOffset = slideOffset;
        }
    };
    /**
     * Callback delayed start of the visualization "Now playing".
     */
    private final Runnable mShowNowPlayingRunner = new Runnable() {
        @Override
        public void run() {
            IMediaControl.MediaState state = mMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
            // Checked when the timer fires, not when it was set, so a pause or a keyboard opened
            // in between blocks the expand.
            if (state.mPlaybackState == MEDIA_PLAYBACK_PLAY && !mIsKeyboardVisible) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        }
    };
    /**
     * Bound to the main looper, so service callbacks from any thread can post here and the views
     * are only changed on the UI thread.
     */
    private final Handler mUIHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Object obj = msg.obj;

            switch (msg.what) {
                // Non-cancelable error dialog; its button has an empty listener, so pressing it
                // just dismisses the dialog.
                case HANDLER_MSG_QUIT:
                    new AlertDialog.Builder(BaseFragmentActivity.this)
                            .setTitle(R.string.service_start_error_title)
                            .setMessage(R.string.service_start_error_msg)
                            .setPositiveButton(R.string.service_start_error_button,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                        }
                                    })
                            .setCancelable(false)
                            .show();

                    break;
                case HANDLER_MSG_ALBUM_ART_DECODED:
                    Logger.d(TAG, "@@@ HANDLER: COVER ART DECODED");
                    break;
                // Next and previous go through the handler; the caller sets the cover slide
                // direction before posting.
                case HANDLER_MSG_MOVE_NEXT:
                    StreamServiceConnection.get().getMediaControl().onEvent(MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_NEXT_TRACK);
                    Logger.d(TAG, "@@@ HANDLER: MOVE NEXT");
                    break;
                case HANDLER_MSG_MOVE_PREV:
                    StreamServiceConnection.get().getMediaControl().onEvent(MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_PREV_TRACK);
                    Logger.d(TAG, "@@@ HANDLER: MOVE PREV");
                    break;
                case HANDLER_MSG_UPDATE_TRACK_INFO:
                    IMediaControl.MediaState mediaState = (IMediaControl.MediaState) obj;
                    // Messages sent without a state, as from refreshTheme, fall back to a fresh
                    // GUI state.
                    if (mediaState == null) {
                        mediaState = mMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
                    }
                    uiUpdateTrackInfo(mediaState);
                    uiUpdateTrackPosition(mediaState, false);
                    break;
                case HANDLER_MSG_UPDATE_PAUSE_BUTTON:
                    IMediaControl.MediaState state = mMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
                    boolean isPlaying = state.mPlaybackState == MEDIA_PLAYBACK_PLAY;
                    uiUpdatePauseButton(isPlaying);
                    uiUpdateBlinkTimeView(!isPlaying);

                    break;
                case HANDLER_MSG_UPDATE_TRACK_POSITION:
                    uiUpdateTrackPosition((IMediaControl.MediaState) obj, false);
                    break;
                case HANDLER_MSG_UPDATE_SIDE_CONTROL_BUTTONS_STATE:
                    IMediaControl.MediaState state2 = (IMediaControl.MediaState) obj;
                    uiUpdateSideControlButtons(state2);
                    uiUpdateSideControlButtonsState(state2);
                    break;
                // With the REMOTECTRL plugin active this screen gives way to the launcher started
                // through SplashActivity.
                case HANDLER_MSG_SERVICE_EVENT_PLUGIN_STATE_ACTIVATE:
                    if (StreamServiceConnection.get().getPlugin() == PluginID.REMOTECTRL) {
                        SplashActivity.startLauncher(BaseFragmentActivity.this);
                        BaseFragmentActivity.this.finish();
                    }
                    break;
                case HANDLER_MSG_SERVICE_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_FINISHED:
                    onFinishScan();
                    uiUpdateBottomPanel();
                    break;
                case HANDLER_MSG_SERVICE_EVENT_ROUTE_MANAGER_ROUTE_CHANGED:
                    updateToggleRouteButton();
                    break;
                // Re-enables drawing on the cover surface after a track change or a full state
                // change.
                case HANDLER_MSG_SURFACE_RENDERABLE:
                    mCoverArtSurface.setRenderable(true);

                    break;
                case HANDLER_MSG_SURFACE_COVER_DIRECTION_LEFT:
                    mCoverArtSurface.setDirection(true);
                    break;
                case HANDLER_MSG_SURFACE_COVER_DIRECTION_RIGHT:
                    mCoverArtSurface.setDirection(false);
                    break;
                default:
                    Logger.e(TAG, "msg not supported, msg= " + msg.toString());
                    break;
            }

            // Every message that carried a MediaState also hands it to the current fragment;
            // messages without one forward nothing.
            if (obj instanceof IMediaControl.MediaState) {
                if (mCurrentFragment != null) {
                    mCurrentFragment.setMediaState((IMediaControl.MediaState) obj);
                }
            }

            // Returning false lets Handler also call its own handleMessage, which does nothing for
            // a plain Handler.
            return false;
        }
    });
    /**
     * Delay in milliseconds (20 s) before mShowNowPlayingRunner may expand the player.
     */
    public static final long NOW_PLAYING_DELAY = 20000;
    /**
     * Set when onPrepareOptionsMenu inflates the player menu; while null, updateToggleRouteButton
     * changes nothing.
     */
    @Nullable
    private MenuItem mToggleRouteMenuItem;
    /**
     * Listeners told about every bottom panel state change; the list is cleared in onDestroy.
     */
    private List<OnBottomPanelStateChangedListener> mBottomPanelStateChangedListeners = new ArrayList<>();

    /**
     * Text counts as scrolling when its measured width exceeds the view width. Example: view 300
     * px wide, text measured at 420 px gives true. A null view gives false; before layout the
     * width is 0, so any non-empty text counts.
     */
    private static boolean isTextScrolling(TextView tv) {
        boolean retValue = false;

        if (tv != null) {
            String curText = tv.getText().toString();
            float tvSize = tv.getPaint().measureText(curText);

            if (tvSize > tv.getWidth()) {
                retValue = true;
            }
        }

        return retValue;
    }

    /**
     * Never returns null: if the service throws, or hands back null, a new global
     * PluginPreferences is built with a null first argument, even when another type was asked for.
     */
    protected static PluginPreferences getPluginPreferences(
            IPlugin.PLUGIN_PREFERENCES_TYPE type) {
        PluginPreferences pp = null;
        try {
            pp = StreamServiceConnection.getService().getPluginPreferences(type);
        } catch (StreamServiceException e) {
            Logger.e(TAG, e.getMessage(), e);
        }

        if (pp == null) {
            Logger.e("Create default PluginPreferences");
            pp = new PluginPreferences(null,
                    IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL);
        }
        return pp;
    }

    /**
     * Hides the view only if it is visible, but always drops its drawing cache; null is ignored.
     */
    private static void hideAdView(View view) {
        if (view != null) {
            if (view.getVisibility() == View.VISIBLE) {
                view.setVisibility(View.GONE);
            }
            view.destroyDrawingCache();
        }
    }

    /**
     * The new listener is called at once with the current state so it starts in step; mLayout must
     * already be bound by refreshTheme. Adding the same listener twice makes it fire twice per
     * change.
     */
    public void addBottomPanelStateChangedListener(@NonNull OnBottomPanelStateChangedListener listener) {
        mBottomPanelStateChangedListeners.add(listener);
        listener.onStateChanged(mLayout.getPanelState());
    }

    /**
     * In landscape only the status layout counts as the seek area; in portrait the description,
     * status and time-info layouts all do.
     */
    private boolean isSeekBarTouchView(int touchedX, int touchedY) {
        if (Utils.isLandscape(BaseFragmentActivity.this)) {
            return inViewInBounds(mStatusLayout, touchedX, touchedY);
        } else {
            return (inViewInBounds(mDescLayout, touchedX, touchedY)
                    || inViewInBounds(mStatusLayout, touchedX, touchedY)
                    || inViewInBounds(mTimeInfoLayout, touchedX, touchedY));
        }
    }

    /**
     * Loads ad frame 1 to 4 with Glide and, once it is shown, schedules the next frame on
     * mAdsHandler, wrapping from 4 back to 1. Frames 1 and 2 stay 2500 ms, frame 3 stays 3000 ms
     * and frame 4 4000 ms, 12 s per cycle. A failed load clears the background and schedules
     * nothing, which ends the loop.
     */
    private void adsKickStarterLoadFrame(final View view, @IntRange(from = 1, to = 4) final int frame) {
        String src = String.format(Locale.US, "http://vendor.example/app/ad/frame%d.jpg", frame);
        final int duration = frame < 3 ? 2500 : frame * 1000;

        SimpleTarget target = new SimpleTarget<Drawable>() {
            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                view.setBackgroundColor(ContextCompat.getColor(getBaseContext(), android.R.color.transparent));
            }

            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                view.setBackground(resource);
                mAdsHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int nextFrame = (frame < 4) ? frame + 1 : 1;
                        adsKickStarterLoadFrame(view, nextFrame);
                    }
                }, duration);
            }
        };

        // The image is fetched at the ad size from resources, so each frame is scaled to the ad
        // box.
        GlideApp.with(this)
                .asDrawable()
                .load(src)
                .override(
                        getResources().getDimensionPixelSize(R.dimen.ads_size_width),
                        getResources().getDimensionPixelSize(R.dimen.ads_size_height)
                )
                .into(target);
    }

    /**
     * Cancels a pending show or hide runner.
     */
    protected void cleanPanelsHandler() {
        mUIHandler.removeCallbacks(mShowPanelRunner);
        mUIHandler.removeCallbacks(mDismissExPanelRunner);
    }

    private void doPauseResume() {
        // The button flips at once, based on its selected state, before the command is sent; the
        // real state arrives later through the handler.
        uiUpdatePauseButton(!mPauseButton.isSelected());
        setDoPauseResume();
    }

    /**
     * Maps a recognised gesture id to an action name and runs it. The preference key is
     * "gesture_key" plus the id, and each id has its own default name; ids without a case do
     * nothing. Example: GESTURE_SWIPE_LEFT with no stored preference yields "gestures_swipe_left",
     * which skips to the next track.
     */
    @Override
    public void recognizeGesture(View v, int gestureMaskId) {
        String keyPreference = "gesture_key" + gestureMaskId;

        PluginPreferences preferences = getPluginPreferences(
                PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL);
        String defaultGesture;

        // Each recognized gesture id has its own default action
        switch (gestureMaskId) {
            case GESTURE_SWIPE_DOWN:
                defaultGesture = "gestures_swipe_down";
                callActionForGesture(preferences.getString(keyPreference,
                        defaultGesture));
                break;
            case GESTURE_SWIPE_LEFT:
                defaultGesture = "gestures_swipe_left";
                callActionForGesture(preferences.getString(keyPreference,
                        defaultGesture));
                break;
            case GESTURE_SWIPE_RIGHT:
                defaultGesture = "gestures_swipe_right";
                callActionForGesture(preferences.getString(keyPreference,
                        defaultGesture));
                break;
            case GESTURE_SWIPE_UP:
                defaultGesture = "gestures_swipe_up";
                callActionForGesture(preferences.getString(keyPreference,
                        defaultGesture));
                break;
            case GESTURE_LETTER_V:
                defaultGesture = "gestures_swipe_v";
                callActionForGesture(preferences.getString(keyPreference,
                        defaultGesture));
                break;
            case GESTURE_LETTER_Z:
                defaultGesture = "gestures_swipe_z";
                callActionForGesture(preferences.getString(keyPreference,
                        defaultGesture));
                break;
            case GESTURE_MULTI_SWIPE_DOWN:
                defaultGesture = "gestures_two_swipe_down";
                callActionForGesture(preferences.getString(keyPreference,
                        defaultGesture));
                break;
            case GESTURE_MULTI_SWIPE_UP:
                defaultGesture = "gestures_two_swipe_up";
                callActionForGesture(preferences.getString(keyPreference,
                        defaultGesture));
                break;
            case GESTURE_MULTI_TAP:
                defaultGesture = "gestures_two_tap";
                callActionForGesture(preferences.getString(keyPreference,
                        defaultGesture));
                break;
            case GESTURE_ARROW_LEFT:
                defaultGesture = "gestures_swipe_back";
                callActionForGesture(preferences.getString(keyPreference,
                        defaultGesture));
                break;
            case GESTURE_MULTI_SWIPE_LEFT:
                defaultGesture = "gestures_two_swipe_left";
                callActionForGesture(preferences.getString(keyPreference,
                        defaultGesture));
                break;
            case GESTURE_MULTI_SWIPE_RIGHT:
                defaultGesture = "gestures_two_swipe_right";
                callActionForGesture(preferences.getString(keyPreference,
                        defaultGesture));
                break;
            default:
                break;
        }

    }

    /**
     * Converts the view's drawing rect, which is in view-local coordinates, to screen coordinates
     * by offsetting it with the view's screen location, then tests the point. A null view gives
     * false.
     */
    private boolean inViewInBounds(View view, int x, int y) {
        boolean result = false;

        if (view != null) {
            view.getDrawingRect(mOutRect);
            view.getLocationOnScreen(mLocation);
            mOutRect.offset(mLocation[0], mLocation[1]);
            result = mOutRect.contains(x, y);
        }

        return result;
    }

    /**
     * Runs the action stored for a gesture. The cover direction is set before next/previous is
     * requested so the slide animation matches; the four two-finger swipe names are accepted but
     * do nothing, as do unknown names.
     */
    private void callActionForGesture(String gestureName) {
        Logger.d(TAG, "Action for gesture: " + gestureName);

        switch (gestureName) {
            case "gestures_swipe_up":
                mCoverArtSurface.setDirection(true);
                mMediaControl.onEvent(MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_NEXT_CATEGORY_ITEM);
                break;
            case "gestures_swipe_down":
                openTopDrawerView();
                break;
            case "gestures_swipe_left":
                mCoverArtSurface.setDirection(true);
                sendMessageToUIHandler(HANDLER_MSG_MOVE_NEXT);
                break;
            case "gestures_swipe_right":
                mCoverArtSurface.setDirection(false);
                sendMessageToUIHandler(HANDLER_MSG_MOVE_PREV);
                break;
            case "gestures_two_swipe_right":
                break;
            case "gestures_two_swipe_left":
                break;
            case "gestures_two_swipe_down":
                break;
            case "gestures_two_swipe_up":
                break;
            case "gestures_swipe_back":
                onBackPressed();
                break;
            case "gestures_swipe_z":
                try {
                    IMediaControl.MediaState state = mMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
                    SideButtonHelper.sendClickEvent(this, state.mTrack, null, UI_BUTTON.UI_BUTTON_RANDOM);
                } catch (StreamServiceException e) {
                    Logger.e(TAG, e.getMessage(), e);
                    App.get().showToast(e.getMessage());
                }
                break;
            case "gestures_swipe_v":
                mCoverArtSurface.setDirection(false);
                mMediaControl.onEvent(MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_PREV_CATEGORY_ITEM);
                break;
            case "gestures_two_tap":
                CustomDialog.showTrackInfoDialog(this);
                break;
            default:
                break;
        }
    }

    /**
     * The tab layout is looked up each time, so screens without one are left alone.
     */
    @Override
    public void collapseTopContentView() {
        super.collapseTopContentView();
        View tabLayout = findViewById(R.id.tab_layout);
        if (tabLayout != null) {
            tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Touch routing: drawer and status bar handling from the superclass come first, then the
     * gesture detector sees the event, then the routing depends on whether the top drawer or the
     * player is expanded, and otherwise the current fragment and panel scheduling get it.
     */
    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent event) {
        boolean retValue;

        // An event consumed by a drawer or the status bar is not dispatched further, not even to
        // the superclass dispatch.
        if (drawersTouchEvent(event)) {
            retValue = true;
        } else if (statusBarTouchEvent(event)) {
            retValue = true;
        } else {
            // The detector sees every remaining event; its return value is ignored, and its
            // callbacks act on their own.
            mGestureDetector.onTouchEvent(event);
            int action = MotionEventCompat.getActionMasked(event);
            int touchedX = (int) event.getX();
            int touchedY = (int) event.getY();

            // A new gesture starts: remember where it began and clear any leftover seek-drag flag.
            if (action == MotionEvent.ACTION_DOWN) {
                mTouchDownX = touchedX;
                mTouchDownY = touchedY;
                mFromTouch = false;
            }

            // With the top drawer open, touches outside its container are swallowed (true without
            // dispatch) and touches inside are dispatched normally.
            if (getTopDrawerLayout().getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                boolean isContent = ViewUtils.isViewContains(getTopDrawerContainer(), touchedX, touchedY);
                boolean dispatchToView = !isContent || super.dispatchTouchEvent(event);

                return dispatchToView;
            } else if (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                boolean isInPlayerToolbar = (mSlidePanel.getPlayerToolbar() != null && inViewInBounds(mSlidePanel.getPlayerToolbar(), touchedX, touchedY));
                boolean isLeftDrawerOpen = isLeftDrawerViewOpen();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // The cover surface takes a gesture only if it starts while the left
                        // drawer is closed and outside the player toolbar.
                        mIsThrowToSurfaceView = !isLeftDrawerOpen && !isInPlayerToolbar;
                        break;
                    default:
                        break;
                }

                // Both the down and the up point must lie in the seek area for the gesture to
                // count as a seek tap.
                if (action == MotionEvent.ACTION_UP && !isLeftDrawerOpen) {
                    boolean isSeekBar = isSeekBarTouchView(touchedX, touchedY) && isSeekBarTouchView(mTouchDownX, mTouchDownY);
                    if (isSeekBar) {
                        int deltaX = Math.abs(mTouchDownX - touchedX);

                        // Less than 50 px of horizontal travel counts as a tap: the event is moved
                        // to the vertical middle of the progress bar and handed to it, so a tap
                        // anywhere along that row seeks to the tapped x. Longer moves are not
                        // forwarded, but the surface handling is still released.
                        if (deltaX < 50) {
                            int viewYLocationOnScreen = Utils.getViewYLocationOnScreen(mProgress);
                            event.setLocation(touchedX, viewYLocationOnScreen + (mProgress.getHeight() / 2));
                            mProgress.dispatchTouchEvent(event);
                        }
                        mIsThrowToSurfaceView = false;
                        mControlTouch.release();
                        mUDSwipe.release();
                    }

                    // In landscape, a gesture that starts and ends on a scrolling text view also
                    // releases the surface handling, so scrolling text is not taken as a cover
                    // swipe.
                    boolean isScrollingText = isScrollingTextView(touchedX, touchedY) && isScrollingTextView(mTouchDownX, mTouchDownY);

                    if (Utils.isLandscape(this) && isScrollingText) {
                        mIsThrowToSurfaceView = false;
                        mControlTouch.release();
                        mUDSwipe.release();
                    }
                }

                // Forwarded on top of, not instead of, the normal dispatch below.
                if (mIsThrowToSurfaceView) {
                    mControlTouch.dispatchTouchEvent(event);
                    mUDSwipe.onTouch(null, event);

                    if (action == MotionEvent.ACTION_UP) {
                        mIsThrowToSurfaceView = false;
                    }
                }

                // Expanded-player events always go on through normal dispatch as well.
                return super.dispatchTouchEvent(event);
            } else if (mCurrentFragment != null && mCurrentFragment.dispatchTouchEvent(event)) {
                return true;
            } else {
                if (mLayout.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED) {
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            // On down, list scrolling is allowed only if the touch starts inside
                            // the pager, or inside the fragment container when there is no pager.
                            if (mViewPager != null) {
                                mIsAllowScrollOnList = Utils.isPointInView(mViewPager, event);
                            } else if (mContinent != null) {
                                mIsAllowScrollOnList = Utils.isPointInView(mContinent, event);
                            }

                            // A touch inside the fragment root, leaving out the vertical scrollbar
                            // width, hides the panels and shows the fast-scroll letters.
                            if (mCurrentFragment != null && mCurrentFragment.getRootView() != null) {
                                boolean inBounds = Utils.isPointInView(mCurrentFragment.getRootView(), event, mCurrentFragment.getRootView().getVerticalScrollbarWidth());
                                if (inBounds) {
                                    scheduleHidePanels();
                                    mCurrentFragment.showFastScrollLetterView();
                                }
                            }
                            break;

                        case MotionEvent.ACTION_MOVE:
                            // Moves with no scrolling allowed that did not start on the tab layout
                            // go straight to the superclass without the error guard below.
                            if (!mIsAllowScrollOnTab && !mIsAllowScrollOnList && !ViewUtils.isViewContains(mTabLayout, mTouchDownX, mTouchDownY)) {
                                return super.dispatchTouchEvent(event);
                            }
                            break;

                        // On release inside the fragment the panels are hidden and, if they are
                        // not visible, set to come back in 5 s. Elsewhere the 20 s now-playing
                        // timer restarts and the panels are set to come back as well.
                        case MotionEvent.ACTION_UP:
                            if (mCurrentFragment != null && mCurrentFragment.getRootView() != null) {
                                boolean inBounds = Utils.isPointInView(mCurrentFragment.getRootView(), event, mCurrentFragment.getRootView().getVerticalScrollbarWidth());
                                if (inBounds) {
                                    scheduleHidePanels();

                                    if (!mIsPanelsVisible) {
                                        scheduleShowPanels(false);
                                    }
                                } else {
                                    scheduleNowPlayingStart();
                                    if (!mIsPanelsVisible) {
                                        scheduleShowPanels(false);
                                    }
                                }
                            } else {
                                scheduleNowPlayingStart();
                                if (!mIsPanelsVisible) {
                                    scheduleShowPanels(false);
                                }
                            }
                            break;
                    }
                }

                // If a child throws during dispatch, the same event is resent as ACTION_CANCEL so
                // the children can reset; a second failure is not caught.
                try {
                    return super.dispatchTouchEvent(event);
                } catch (Throwable e) {
                    event.setAction(MotionEvent.ACTION_CANCEL);

                    return super.dispatchTouchEvent(event);
                }
            }
        }
        return retValue;
    }

    /**
     * A visible chooser is left as is; a hidden one is dismissed and replaced. The new dialog gets
     * both side listeners through setDialogInstance before it is shown.
     */
    private void showChooseControlButtonDialog(@NonNull SIDE_BUTTON side, @NonNull TrackCategoryItem track) {
        if (mChooseControlButtonDialog != null) {
            if (mChooseControlButtonDialog.isVisible()) {
                return;
            }
            mChooseControlButtonDialog.dismiss();
        }

        mChooseControlButtonDialog = ChooseControlButtonDialog.newInstance(side, track);
        setDialogInstance(mChooseControlButtonDialog);

        mChooseControlButtonDialog.show(getSupportFragmentManager(), "ChooseControlButtonDialog");
    }

    @Override
    public void expandTopContentView() {
        super.expandTopContentView();
        View tabLayout = findViewById(R.id.tab_layout);
        if (tabLayout != null) {
            tabLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts a track-info refresh with a freshly read state; also used by onCreate and after a
     * database sync.
     */
    public void onFinishScan() {
        sendMessageToUIHandler(HANDLER_MSG_UPDATE_TRACK_INFO,
                mMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));
    }

    protected boolean isPlaying() {
        return mMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mPlaybackState == MEDIA_PLAYBACK_PLAY;
    }

    @Override
    public boolean isShowPanels() {
        return mIsPanelsVisible;
    }

    /**
     * True when the point lies on the album, track or artist text and that view's text is too wide
     * to fit.
     */
    private boolean isScrollingTextView(int touchedX, int touchedY) {
        return (Utils.isPointInView(mAlbumName, touchedX, touchedY) && isTextScrolling(mAlbumName))
                || (Utils.isPointInView(mTrackName, touchedX, touchedY) && isTextScrolling(mTrackName))
                || (Utils.isPointInView(mArtistName, touchedX, touchedY) && isTextScrolling(mArtistName));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Asks for a 32-bit RGBA window surface.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onBackPressed() {
        // Any state other than COLLAPSED, including HIDDEN, is collapsed first when a track
        // exists; otherwise the screen finishes. The superclass back handling is never called
        // here.
        if (mLayout != null
                && mLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED
                && mMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mTrack != null) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without a running service nothing is built: the error is shown, the activity finishes
        // and onCreate returns before any view exists.
        try {
            // check service
            StreamServiceConnection.getService();
        } catch (NotInitializedException e) {
            Logger.e(e.getMessage());
            showToast(e.getMessage());
            finish();
            return;
        }

        if (Logger.DEBUG) Logger.v(TAG, "onCreate @ " + savedInstanceState);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Must exist before refreshTheme, which passes the text views and cover surface to it.
        mControlTouch = new ControlTouch(mClickSurfaceListener);
        mShowPanelRunner = new ShowPanelRunner();

        LibraryGestureListener listener = new LibraryGestureListener();
        mGestureDetector = new GestureDetector(this, listener);
        mGestureDetector.setOnDoubleTapListener(listener);

        mDismissExPanelRunner = new DismissExPanelRunner();
        mIsAdsKickStarter = getResources().getBoolean(R.bool.isAdsKickStarter);

        // Inflates and binds the views; mLayout is used right below, so the order cannot change.
        refreshTheme();

        // On recreation the saved panel state is reused and a cover search that was running when
        // state was saved is started again.
        if (savedInstanceState != null) {
            SlidingUpPanelLayout.PanelState panelState = (SlidingUpPanelLayout.PanelState) savedInstanceState.getSerializable(SLIDE_PANEL_STATE);
            mSlidePanel = new SlidePanelView(this, panelState);

            if (savedInstanceState.containsKey(EXTRA_KEY_SHOW_UPDATE_COVER_ITEM)) {
                TrackCategoryItem track = (TrackCategoryItem) savedInstanceState.getSerializable(EXTRA_KEY_SHOW_UPDATE_COVER_ITEM);
                updateCover(track);
            }

        } else {
            SlidingUpPanelLayout.PanelState panelState = SlidingUpPanelLayout.PanelState.COLLAPSED;
            String source = getIntent().getStringExtra("source");

            // The player opens expanded for the A2DPSINK, AOAP and APPLE_IAP plugins, or when the
            // start intent's "source" extra carries the player-opened value.
            if (StreamServiceConnection.get().getPlugin() == PluginID.A2DPSINK ||
                    StreamServiceConnection.get().getPlugin() == PluginID.AOAP || StreamServiceConnection.get().getPlugin() == PluginID.APPLE_IAP
                    || (source != null && source.equals("com.telvitor.player.opened"))) {
                panelState = SlidingUpPanelLayout.PanelState.EXPANDED;
            }
            mSlidePanel = new SlidePanelView(this, panelState);
            if (panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        }

        // Fills the track info once; the refresh runs on the handler after onCreate returns.
        onFinishScan();

        // Records the current orientation so onStart can tell whether it changed since the last
        // stop.
        PluginPreferences pp = getPluginPreferences(PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL);
        Configuration configuration = getResources().getConfiguration();
        pp.applyInt("prev_orientation", configuration.orientation);
    }

    /**
     * Always shows the menu; player items are added or removed in onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Teardown: any failure while releasing the wake lock or unbinding drawables is logged and not
     * rethrown, so the ad and listener cleanup below always runs.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (mWakeLock != null) {
                mWakeLock.release();
                mWakeLock = null;
            }

            Utils.unbindDrawables(mContainer);
            Utils.unbindDrawables(mPauseButton);
            Utils.unbindDrawables(mLeftControlButton);
            Utils.unbindDrawables(mRightControlButton);
            Utils.unbindDrawables(mPrevTrackButton);
            Utils.unbindDrawables(mNextTrackButton);
        } catch (Throwable e) {
            Logger.e(TAG, "onDestroy: " + e.toString(), e);
            e.printStackTrace();
        }
        // Stops any pending ad frame load so no callback reaches a destroyed activity.
        mAdsHandler.removeCallbacksAndMessages(null);
        if (mAdView != null) {
            mAdView.destroyDrawingCache();
        }

        if (mAdViewPlayer != null) {
            mAdViewPlayer.destroyDrawingCache();
        }

        if (mAdViewPlayerForLandscape != null) {
            mAdViewPlayerForLandscape.destroyDrawingCache();
        }

        mBottomPanelStateChangedListeners.clear();
        if (Logger.DEBUG)
            Logger.v(TAG, "onDestroy");
    }

    /**
     * May be called off the main thread, so it only posts handler ids; other service events need
     * nothing here beyond the superclass.
     */
    @Override
    public void onEvent(@NonNull SERVICE_EVENT event, @Nullable Bundle bundle) {
        super.onEvent(event, bundle);
        switch (event) {
            case SERVICE_EVENT_PLUGIN_STATE_ACTIVATE:
                sendMessageToUIHandler(HANDLER_MSG_SERVICE_EVENT_PLUGIN_STATE_ACTIVATE);
                break;
            case SERVICE_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_FINISHED:
                sendMessageToUIHandler(HANDLER_MSG_SERVICE_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_FINISHED);
                break;
            case SERVICE_EVENT_ROUTE_MANAGER_ROUTE_CHANGED:
                sendMessageToUIHandler(HANDLER_MSG_SERVICE_EVENT_ROUTE_MANAGER_ROUTE_CHANGED);
                break;
        }
    }

    /**
     * Key handling: a key found in the lookup table only refreshes the pause button and is
     * consumed. Otherwise space and DPAD center toggle playback, DPAD left/right scan
     * backward/forward while a transport button has focus, S toggles random, slash switches the
     * lookup, and everything else goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int repeatCount = event.getRepeatCount();
        boolean retValue = false;

        if (mSeekMethod == 0) {
            retValue = seekMethod1(keyCode);
        } else {
            retValue = seekMethod2(keyCode);
        }

        if (!retValue) {
            retValue = true;

            switch (keyCode) {
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    doPauseResume();
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (useDpadMusicControl()) {
                        if (!mPrevTrackButton.hasFocus()) {
                            mPrevTrackButton.requestFocus();
                        }
                        // The prev button takes focus so the arrow keeps driving it; the scan gets
                        // the repeat count and how long the key has been held, for example 1200 ms
                        // for eventTime 6200 and downTime 5000.
                        mRewindControl.scanBackward(mMediaControl, repeatCount, event.getEventTime() - event.getDownTime());
                    } else {
                        retValue = super.onKeyDown(keyCode, event);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (useDpadMusicControl()) {
                        if (!mNextTrackButton.hasFocus()) {
                            mNextTrackButton.requestFocus();
                        }
                        mRewindControl.scanForward(mMediaControl, repeatCount, event.getEventTime() - event.getDownTime());
                    } else {
                        retValue = super.onKeyDown(keyCode, event);
                    }
                    break;
                case KeyEvent.KEYCODE_S:
                    try {
                        IMediaControl.MediaState state = mMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
                        SideButtonHelper.sendClickEvent(BaseFragmentActivity.this, state.mTrack, null, UI_BUTTON.UI_BUTTON_RANDOM);
                    } catch (StreamServiceException e) {
                        Logger.e(TAG, e.getMessage(), e);
                        App.get().showToast(e.getMessage());
                    }
                    break;
                case KeyEvent.KEYCODE_SLASH:
                    // Flips 0 to 1 and 1 to 0.
                    mSeekMethod = 1 - mSeekMethod;
                    break;
                default:
                    retValue = super.onKeyDown(keyCode, event);
                    break;
            }
        }

        return retValue;
    }

    /**
     * Releasing a DPAD arrow that was scanning clears the pending seek position; other keys go to
     * the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        boolean retValue = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (useDpadMusicControl()) {
                    mRewindControl.setPositionOverride(-1l);
                } else {
                    retValue = super.onKeyUp(keyCode, event);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (useDpadMusicControl()) {
                    mRewindControl.setPositionOverride(-1l);
                } else {
                    retValue = super.onKeyUp(keyCode, event);
                }
                break;
            default:
                retValue = super.onKeyUp(keyCode, event);
                break;
        }

        return retValue;
    }

    /**
     * Called with each state change, possibly off the main thread, so it only posts handler
     * messages. Because a new message replaces a pending one with the same id, a burst of position
     * updates is drawn once with the latest state.
     */
    @Override
    public void onMediaStateChanged(@NonNull IMediaControl.MEDIA_CONTROL_ORIGIN origin, @NonNull IMediaControl.MEDIA_STATE_CHANGED_EVENT event, @NonNull IMediaControl.MediaState state) {
        mPlaybackState = state.mPlaybackState;

        if (Logger.DEBUG && event != IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_POSITION) {
            Logger.d(TAG, String.format(EVENT_FORMAT, event, mPlaybackState));
        }

        switch (event) {
            // A change of playback state also refreshes the track info on stop; the pause button
            // is refreshed for every state.
            case MEDIA_STATE_CHANGED_TRACK_STATE: {
                clearWaiting();
                switch (mPlaybackState) {
                    case MEDIA_PLAYBACK_STOP:
                        sendMessageToUIHandler(HANDLER_MSG_UPDATE_TRACK_INFO, state);
                        break;
                }
                sendMessageToUIHandler(HANDLER_MSG_UPDATE_PAUSE_BUTTON);
            }
            break;
            case MEDIA_STATE_CHANGED_TRACK: {
                clearWaiting();

                // Next slides the cover left and previous right; other causes of a track change
                // keep the last direction.
                if (state.mControlEvent == MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK) {
                    sendMessageToUIHandler(HANDLER_MSG_SURFACE_COVER_DIRECTION_LEFT);
                } else if (state.mControlEvent == MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PREV_TRACK) {
                    sendMessageToUIHandler(HANDLER_MSG_SURFACE_COVER_DIRECTION_RIGHT);
                }

                sendMessageToUIHandler(HANDLER_MSG_UPDATE_TRACK_INFO, state);
                sendMessageToUIHandler(HANDLER_MSG_UPDATE_PAUSE_BUTTON);
                sendMessageToUIHandler(HANDLER_MSG_UPDATE_SIDE_CONTROL_BUTTONS_STATE, state);
                sendMessageToUIHandler(HANDLER_MSG_SURFACE_RENDERABLE);
            }
            break;
            case MEDIA_STATE_CHANGED_FINISHED: {
                clearWaiting();
                sendMessageToUIHandler(HANDLER_MSG_SURFACE_COVER_DIRECTION_LEFT);
            }
            break;
            // Position updates are the most frequent event and touch only the position views.
            case MEDIA_STATE_CHANGED_POSITION:
                sendMessageToUIHandler(HANDLER_MSG_UPDATE_TRACK_POSITION, state);
                break;
            case MEDIA_STATE_CHANGED_MODE:
                sendMessageToUIHandler(HANDLER_MSG_UPDATE_SIDE_CONTROL_BUTTONS_STATE, state);
                break;
            case MEDIA_STATE_CHANGED_ALL:
                sendMessageToUIHandler(HANDLER_MSG_UPDATE_TRACK_INFO, state);
                sendMessageToUIHandler(HANDLER_MSG_UPDATE_SIDE_CONTROL_BUTTONS_STATE, state);
                sendMessageToUIHandler(HANDLER_MSG_SURFACE_RENDERABLE);
                break;
            default:
                Logger.w(TAG, String.format(EVENT_FORMAT, event, mPlaybackState));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (Logger.DEBUG) Logger.d(TAG, "onNewIntent intent= " + intent);
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retValue = false;

        switch (item.getItemId()) {
            case R.id.action_toggle_route:
                try {
                    // The new route comes back as a route-changed service event, which updates the
                    // menu icon; retValue stays false here, so the superclass also sees the item.
                    StreamServiceConnection.getService().getRouteManager().
                            toggleRoute();
                } catch (StreamServiceException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.action_aqualizer:
                Intent intent = new Intent(this, EqualizerActivity.class);
                startActivity(intent);
                retValue = true;
                break;
            default:
                break;
        }
        // Items not handled here, or not consumed, go to the superclass.
        return retValue || super.onOptionsItemSelected(item);
    }

    /**
     * Mirrors onResume: the ad receiver and ad loop stop, the GL surface pauses, the now-playing
     * timer is cancelled and the keyboard listener is removed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (!Config.isVLine()) {
            LocalBroadcastManager.getInstance(BaseFragmentActivity.this).unregisterReceiver(mByReceiver);
        }

        mAdsHandler.removeCallbacksAndMessages(null);
        mCoverArtSurface.onPause();
        removeCallbackShowNowPlayingRunner();
        detachKeyboardListener();
    }

    /**
     * The player menu is inflated once per expanded period: the equalizer item's presence shows it
     * is already there. When not expanded, the equalizer and route items are removed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            if (menu.findItem(R.id.action_aqualizer) == null) {
                getMenuInflater().inflate(R.menu.menu_player, menu);

                mToggleRouteMenuItem = menu.findItem(R.id.action_toggle_route);
                updateToggleRouteButton();
            }
        } else {
            if (menu.findItem(R.id.action_aqualizer) != null) {
                menu.removeItem(R.id.action_aqualizer);
            }

            if (menu.findItem(R.id.action_toggle_route) != null) {
                menu.removeItem(R.id.action_toggle_route);
            }
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The surface resumes 10 ms later through a new main-thread handler, after the rest of
        // onResume has run.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mCoverArtSurface.onResume();
            }
        }, 10);
        sendMessageToUIHandler(HANDLER_MSG_UPDATE_PAUSE_BUTTON);
        // Each resume restarts the 20 s timer that may expand the player.
        scheduleNowPlayingStart();
        attachKeyboardListener();
        uiUpdateBottomPanel();
        updateToggleRouteButton();

        if (!Config.isVLine()) {
            LocalBroadcastManager.getInstance(BaseFragmentActivity.this)
                    .registerReceiver(mByReceiver, new IntentFilter("com.telvitor.dashlinq.inapps.BY_FINISHED"));
            onResumeAds();
        }

        // Tells the app-wide state whether the player is open, as the panel callbacks also do.
        boolean isOpenedPlayer = mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED;
        App.get().getState().setOpenedPlayerState(isOpenedPlayer);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored before super so the saved bundle carries the panel state and any pending cover
        // search.
        outState.putSerializable(SLIDE_PANEL_STATE, mLayout.getPanelState());
        if (mShowUpdateCoverTrack != null) {
            outState.putSerializable(EXTRA_KEY_SHOW_UPDATE_COVER_ITEM, mShowUpdateCoverTrack);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Registers the update receiver, then either hands over to the launcher for REMOTECTRL or
     * loads swipe and orientation settings and redraws the track info and side buttons.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter ui_filter = new IntentFilter();
        ui_filter.addAction("com.telvitor.aalinq.update.widget.and.notification");
        ui_filter.addAction("com.telvitor.aalinq.musicservicecommand.togglepause");
        registerGlobalReceiver(mUpdateUIIntentReceiver, ui_filter);

        if (StreamServiceConnection.get().getPlugin() == PluginID.REMOTECTRL) {
            SplashActivity.startLauncher(this);
            finish();
        } else {
            mIsSwipeEnable = getPluginPreferences(PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL).getBoolean("lib_side_swipe", true);

            // Flags an orientation change since the last stop. Example: stored portrait, now
            // landscape sets "media_player_orientation_changed" to true; onStop resets it and
            // stores the current orientation.
            int prevOrientation = getPluginPreferences(PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL).getInt("prev_orientation", Configuration.ORIENTATION_PORTRAIT);
            if (getResources().getConfiguration().orientation != prevOrientation) {
                getPluginPreferences(PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL).applyBoolean("media_player_orientation_changed", true);
            }
            IMediaControl.MediaState mediaState = mMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
            sendMessageToUIHandler(HANDLER_MSG_UPDATE_TRACK_INFO, mediaState);
            uiUpdateSideControlButtons(mediaState);
            uiUpdateSideControlButtonsState(mediaState);
        }
    }

    @Override
    public void onStop() {
        // Clears the change flag and records the orientation so the next onStart compares against
        // this one.
        getPluginPreferences(PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL).applyBoolean("media_player_orientation_changed", false);
        unregisterGlobalReceiver(mUpdateUIIntentReceiver);

        Configuration configuration = getResources().getConfiguration();
        getPluginPreferences(PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL).applyInt("prev_orientation", configuration.orientation);
        super.onStop();
    }

    /**
     * Plays the item a MediaPath points to and returns the control result. An invalid path gives
     * CATEGORY_NOT_FOUND. Without a service connection it registers a listener that repeats this
     * call with the same path once connected, starts the connection and returns NO_SERVICE at
     * once; the repeated call's result is discarded.
     */
    public PLAYER_CONTROL_ERROR playCategoryItem(@NonNull final MediaPath mediaPath) {
        PLAYER_CONTROL_ERROR mediaControlError;

        if (!mediaPath.isValid()) {
            mediaControlError = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_CATEGORY_NOT_FOUND;
        } else {
            StreamServiceConnection si = StreamServiceConnection.get();

            if (!si.isConnectedToService()) {
                si.addConnectListener(new StreamServiceConnection.OnConnectListener() {
                    @Override
                    public void onConnect(IStreamService service) {
                        playCategoryItem(mediaPath);
                    }
                });
                si.connectStreamPlayerService();
                mediaControlError = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_SERVICE;
            } else {
                IMediaControl.MediaState mediaState = mMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);

                if (Logger.DEBUG)
                    Logger.i(TAG, CategoryItemUtils.toString(mediaState) + "\n" + mediaPath.toString());

                mediaControlError = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
                // The track is set only when the requested path or track differs from what is
                // playing, so asking again for the current track keeps its position.
                if (!MediaPathUtils.equalsMediaPath(mediaPath, mediaState) || !MediaPathUtils.equalsTrack(mediaPath, mMediaDB, mediaState)) {
                    int trackIndex = mediaPath.getTrackIndex();
                    CategoryItem mediaObject = MediaPathUtils.getLastItem(mediaPath, mMediaDB);
                    int requestPosition = 0;

                    // Resume a playlist from its saved position when the same track is requested
                    if (mediaObject != null && mediaObject.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS
                            && trackIndex == mediaObject.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_TRACK_LISTENED_INDEX)) {
                        // A playlist resumes from its saved time when the requested index equals
                        // its saved last index. Example: saved index 3 at 95000, request index 3
                        // starts at 95000; request index 4 starts at 0.
                        requestPosition = (int) mediaObject.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED);
                    }

                    mediaControlError = mMediaControl.onEvent(MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_SET_TRACK, mediaPath.getRootCategoryType(), mediaPath.getPathItems(), mediaPath.getTrackIndex(), requestPosition);
                }

                // The playback state is the one read before the track was set; play is sent only
                // if nothing was playing and no error came back.
                IMediaControl.MEDIA_PLAYBACK_STATE playbackState = mediaState.mPlaybackState;
                if (playbackState != MEDIA_PLAYBACK_PLAY
                        && mediaControlError == PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR) {
                    mMediaControl.onEvent(MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_PLAY);
                }
                // Read again so the posted refresh shows the new track.
                mediaState = mMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
                if (mediaState.mTrack != null) {
                    sendMessageToUIHandler(HANDLER_MSG_UPDATE_TRACK_INFO, mediaState);
                } else {
                    Logger.w(TAG, "Track not selected");
                }
            }
        }

        return mediaControlError;
    }

    public void removeBottomPanelStateChangedListener(@NonNull OnBottomPanelStateChangedListener listener) {
        mBottomPanelStateChangedListeners.remove(listener);
    }

    /**
     * Removes a pending hide and posts it again to run on the next loop; DismissExPanelRunner acts
     * only while auto-hide is on.
     */
    public synchronized void scheduleHidePanels() {
        mUIHandler.removeCallbacks(mDismissExPanelRunner);
        mUIHandler.post(mDismissExPanelRunner);
    }

    /**
     * The wrapper runs on the UI thread so the pending show runner is replaced there. Forced shows
     * run at once; others wait 5000 ms, and each new call pushes the show 5 s further out, so
     * steady scrolling keeps the panels away.
     */
    public synchronized void scheduleShowPanels(final boolean isForce) {
        if (mUIHandler != null) {

            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    mUIHandler.removeCallbacks(mShowPanelRunner);

                    int delay = (isForce) ? 0 : 5000;
                    mUIHandler.postDelayed(mShowPanelRunner, delay);
                }
            });
        }
    }

    /**
     * Sends the message id to every fragment the pager adapter has created; positions without a
     * fragment are skipped.
     */
    public void sendMessageToAllFragments(int msg) {
        if (mSwipeAdapter != null && mSwipeAdapter instanceof SwipeAdapter) {
            SwipeAdapter swipeAdapter = mSwipeAdapter;
            for (int i = 0; i < swipeAdapter.getCount(); i++) {
                BaseFragment fragment = swipeAdapter.getFragmentByPosition(i);

                if (fragment != null) {
                    fragment.sendMessageToHandler(msg);
                }
            }
        }
    }

    /**
     * Any pending show or hide is cancelled; false then hides right away, while true only cancels.
     */
    @Override
    public void setPanelsVisibility(boolean isShow) {
        cleanPanelsHandler();

        if (!isShow) {
            scheduleHidePanels();
        }
    }

    /**
     * Redraws the pause button and the time blinking from the current playback state.
     */
    @Override
    protected void updatePlayerState() {
        boolean isPlaying = isPlaying();
        uiUpdatePauseButton(isPlaying);
        uiUpdateBlinkTimeView(!isPlaying);
    }

    @Override
    public void updatePath(ArrayList<Point> mAddPoints,
                           ArrayList<Point> mRemovePoints, boolean mInit) {

        mGesturePathView.updatePath(mAddPoints, mRemovePoints, mInit);

    }

    public void uiUpdateFloatingPauseButton(boolean isPlaying) {
        mFloatingPauseActionButton.setImageResource(isPlaying ?
                R.drawable.ic_button_puse :
                R.drawable.ic_button_play);
    }

    /**
     * Update bottom panel of the main layout, which showing information (current track & playback controls)
     */
    @UiThread
    protected void uiUpdateBottomPanel() {
        // The panel is hidden when there is no track, the track id is -1 or the panels are hidden;
        // otherwise a hidden panel comes back collapsed, never expanded, and the texts and
        // floating button icon are refreshed.
        IMediaControl.MediaState mediaState = mMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);

        TrackCategoryItem track = mediaState.mTrack;

        if (track == null || track.getID() == -1 || !mIsPanelsVisible) {
            if (mLayout != null && mLayout.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }
            mFloatingPauseActionButton.setVisibility(View.INVISIBLE, false);
        } else {
            if (mLayout != null && mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                mFloatingPauseActionButton.setVisibility(View.VISIBLE, false);
            }

            uiUpdateNowPlayingTrackInfo(track);
            uiUpdateFloatingPauseButton((mediaState.mPlaybackState == MEDIA_PLAYBACK_PLAY));
        }
    }

    /**
     * Writes title and artist into the collapsed panel; a null track changes nothing.
     */
    public void uiUpdateNowPlayingTrackInfo(@Nullable TrackCategoryItem track) {
        if (track != null) {

            if (mNowPlayingTitleView != null) {
                mNowPlayingTitleView.setText(TrackInfoHelper.getTrackAndAlbumName(track));
            }

            if (mNowPlayingArtistView != null) {

                // When the artist view is GONE (refreshTheme does this in landscape) the artist is
                // appended to the title after a space; since the title was just set, it is
                // appended only once.
                if (mNowPlayingArtistView.getVisibility() != View.GONE) {
                    String artistName = track.getArtistName();
                    if (!artistName.equals(mNowPlayingArtistView.getText())) {
                        mNowPlayingArtistView.setText(artistName);
                    }
                } else {
                    if (mNowPlayingTitleView != null) {
                        mNowPlayingTitleView.setText(mNowPlayingTitleView.getText().toString() + " " + track.getArtistName());
                    }
                }
            }
        }
    }

    /**
     * Sets the icon of both the floating button and the panel pause button.
     */
    @UiThread
    public void uiUpdatePauseButton(boolean isPlaying) {
        uiUpdateFloatingPauseButton(isPlaying);
        mPauseButton.setImageResource(isPlaying ? R.drawable.new_puse
                : R.drawable.new_play);
    }

    /**
     * Icons are chosen per side for the current track; a null state passes a null track to the
     * helper.
     */
    public void uiUpdateSideControlButtons(@Nullable IMediaControl.MediaState state) {
        TrackCategoryItem track = (state != null) ? state.mTrack : null;
        Drawable leftIcon = ContextCompat.getDrawable(this, SideButtonHelper.getButtonIcon(track, SIDE_BUTTON.SIDE_BUTTON_LEFT));
        Drawable rightIcon = ContextCompat.getDrawable(this, SideButtonHelper.getButtonIcon(track, SIDE_BUTTON.SIDE_BUTTON_RIGHT));

        mLeftControlButton.setImageDrawable(leftIcon);
        mRightControlButton.setImageDrawable(rightIcon);
    }

    /**
     * Sets each side button's checked state and tag from the media state.
     */
    public void uiUpdateSideControlButtonsState(@Nullable IMediaControl.MediaState state) {
        boolean isSelectedLeft = SideButtonHelper.isSelectedButton(SIDE_BUTTON.SIDE_BUTTON_LEFT, state);
        boolean isSelectedRight = SideButtonHelper.isSelectedButton(SIDE_BUTTON.SIDE_BUTTON_RIGHT, state);

        String leftTag = SideButtonHelper.getTagByButton(this, SIDE_BUTTON.SIDE_BUTTON_LEFT, isSelectedLeft);
        String rightTag = SideButtonHelper.getTagByButton(this, SIDE_BUTTON.SIDE_BUTTON_RIGHT, isSelectedRight);

        mLeftControlButton.setChecked(isSelectedLeft);
        mLeftControlButton.setTag(leftTag);

        mRightControlButton.setChecked(isSelectedRight);
        mRightControlButton.setTag(rightTag);
    }

    /**
     * Writes track, album, artist, position counter and total time into the expanded player; a
     * null track only logs. Texts are written only when they differ, so unchanged views are not
     * touched.
     */
    public void uiUpdateTrackInfo(@NonNull IMediaControl.MediaState state) {
        if (state.mTrack == null) {
            Logger.w(TAG, "uiUpdateTrackInfo, track is null");
        } else {
            uiUpdateSideControlButtonsState(state);
            uiUpdateNowPlayingTrackInfo(state.mTrack);

            // Landscape with an album view shows title and album separately; otherwise the track
            // view gets the combined track and album text.
            if (Utils.isLandscape(BaseFragmentActivity.this) && mAlbumName != null) {
                String trackTitle = state.mTrack.getTitle();
                if (!trackTitle.equals(mTrackName.getText())) {
                    mTrackName.setText(trackTitle);
                }

                String albumName = state.mTrack.getAlbumName();
                if (!albumName.equals(mAlbumName.getText())) {
                    mAlbumName.setText(albumName);
                }
            } else {
                mTrackName.setText(TrackInfoHelper.getTrackAndAlbumName(state.mTrack));
            }

            String artistName = state.mTrack.getArtistName();
            if (!artistName.equals(mArtistName.getText())) {
                mArtistName.setText(artistName);
            }

            // Status Text
            IMediaControl.MediaState mediaState = mMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
            // The counter is 1-based, while the count comes from the database and stays 0 if the
            // database throws. The counter uses a fresh state, while the texts above use the
            // passed one.
            int trackIndex = mediaState.mTrackIndex + 1;
            int tracksCount = 0;

            if (mediaState.mCategoryItem != null) {
                try {
                    tracksCount = mediaState.mCategoryItem.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL);
                } catch (MediaDBException e) {
                    // The count is not known yet: it shows as 0.
                }
            }

            // A negative index after next shows the last position, after previous the first, and
            // otherwise 0. Examples with 12 tracks: index 4 gives "5/12"; index -1 after next
            // gives "12/12".
            if (mediaState.mTrackIndex < 0) {
                if (mediaState.mControlEvent == MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK) {
                    trackIndex = tracksCount;
                } else if (mediaState.mControlEvent == MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PREV_TRACK) {
                    trackIndex = 1;
                }
            }

            String status_info = String.format(Locale.US, "%d/%d", trackIndex, tracksCount);

            if (!status_info.equals(mStatusText.getText())) {
                mStatusText.setText(status_info);
            }

            // Total Time
            String totalTime = TimeUtils.makeTimeString(this, state.mTrack.getDuration()).toString();
            if (!totalTime.equals(mTotalTime.getText())) {
                mTotalTime.setText(totalTime);
            }
        }
    }

    @UiThread
    public void uiUpdateTrackPosition(@NonNull IMediaControl.MediaState state, boolean isForceUow) {
        // Nothing is updated while the user drags the seek bar.
        if (!mFromTouch) {
            long position = 0;
            int duration = 0;

            if (state.mTrack != null) {
                position = state.mTrackPlaybackPosition;
                duration = state.mTrack.getDuration();
            }

            // Caching is converted into duration units, with integer division first. Example:
            // duration 250000 and 40 percent gives 250000/100*40 = 100000.
            int newCachingProgress = duration / 100 * state.mCachingProgress;
            if (mCachingProgress != newCachingProgress) {
                // Only a visible fragment hears about changed caching, and it gets the raw
                // percentage.
                if (mCurrentFragment != null && mCurrentFragment.getUserVisibleHint()) {
                    mCurrentFragment.changeCachingProgress(state.mTrack, state.mCachingProgress);
                }
            }

            // The floating button's ring is fed while collapsed or when forced; the full seek bar,
            // times and indicators only while expanded or when forced.
            if (isForceUow || mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                mFloatingPauseActionButton.setProgress((int) position, duration);
            }

            if (isForceUow || mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                mProgress.setMax(duration);
                mProgress.setProgress((int) position);

                // Current Time
                String timeString = TimeUtils.makeTimeString(this, position).toString();
                if (!timeString.equals(mCurrentTime.getText())) {
                    mCurrentTime.setText(timeString);
                }

                mWaitingProgress = state.mWaitingProgress;
                updateWaitingIndicator(state.mIsWaiting, state.mWaitingProgress, state.mWaitingMessage);

                // The new caching value is stored and shown as the seek bar's secondary progress
                // only in this branch.
                if (mCachingProgress != newCachingProgress) {
                    mCachingProgress = newCachingProgress;
                    updateCachingIndicator(mCachingProgress);
                }

                // Total Time
                String totalTime = TimeUtils.makeTimeString(this, duration).toString();
                if (!totalTime.equals(mTotalTime.getText())) {
                    mTotalTime.setText(totalTime);
                }
            }
        }
    }

    /**
     * The current time blinks only while the player is expanded and blinking is asked for; every
     * other case clears the animation. A fresh animation is loaded each time.
     */
    @UiThread
    public void uiUpdateBlinkTimeView(boolean isBlinking) {
        if (mLayout.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED) {
            mCurrentTime.clearAnimation();
        } else {
            if (isBlinking) {
                mCurrentTime.clearAnimation();
                Animation anim = AnimationUtils.loadAnimation(App.get(), R.anim.blink);

                if (anim != null) {
                    mCurrentTime.startAnimation(anim);
                }
            } else {
                mCurrentTime.clearAnimation();
            }
        }
    }

    /**
     * The route menu item is visible only with more than one available route and a current route
     * of USB or Bluetooth, each with its own icon. Any other current route, or a service error
     * that leaves routes null, hides it.
     */
    @UiThread
    protected void updateToggleRouteButton() {
        EnumSet<IRouteManager.ROUTE> routes = null;
        IRouteManager.ROUTE current = IRouteManager.ROUTE.ROUTE_NONE;

        try {
            routes = StreamServiceConnection.getService().getRouteManager().
                    getAvailableRoutes();
            current = StreamServiceConnection.getService().getRouteManager().
                    getCurrentRoute();
        } catch (StreamServiceException e) {
            e.printStackTrace();
        }

        if (routes != null && routes.size() > 1) {

            if (mToggleRouteMenuItem != null) {

                mToggleRouteMenuItem.setVisible(true);
                if (current == IRouteManager.ROUTE.ROUTE_USB) {
                    mToggleRouteMenuItem.setIcon(R.drawable.ic_route_usb);
                } else if (current == IRouteManager.ROUTE.ROUTE_BLUETOOTH) {
                    mToggleRouteMenuItem.setIcon(R.drawable.ic_route_bluetooth);
                } else {
                    mToggleRouteMenuItem.setVisible(false);
                    Logger.d(TAG,
                            "Both USB and Bluetooth routes are present, but none is selected!");
                }
            }
        } else {
            if (mToggleRouteMenuItem != null) {
                mToggleRouteMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Only the waiting flag is applied, on the UI thread, and only while the indicator exists and
     * the activity is not finishing.
     */
    private void updateWaitingIndicator(final boolean isWaiting, final int waitingProgress, final String waitingMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLoadIndicator != null && !isFinishing()) {
                    mLoadIndicator.setLoadSongState(isWaiting);
                }
            }
        });
    }

    private void updateCachingIndicator(int progress) {
        mProgress.setSecondaryProgress(progress);
    }

    /**
     * Starts a cover search for a track without a cover; a track that has one, or whose cover
     * lookup throws, is left alone.
     */
    private void updateCover(TrackCategoryItem track) {
        try {
            if (track.getCover() != null) {
                return;
            }
        } catch (MediaDBException e) {
            return;
        }

        try {
            // Recorded first so a state save during the search carries the track.
            mShowUpdateCoverTrack = track;
            // The finish callback clears the pending track; on success it redraws the cover,
            // broadcasts the widget/notification update and refreshes the current fragment's data.
            new UpdateAlbumCoverArt(this, track, new UpdateAlbumCoverArt.FinishListener() {
                @Override
                public void onFinish(boolean isSuccess) {
                    mShowUpdateCoverTrack = null;

                    if (isSuccess) {
                        showToast(R.string.toast_cover_art_success);
                        mCoverArtSurface.disposeTextures();
                        mCoverArtSurface.setRenderable(true);
                        sendBroadcast(new Intent("com.telvitor.aalinq.update.widget.and.notification"));

                        if (mCurrentFragment != null) {
                            mCurrentFragment.notifyDataSetChanged();
                        }
                    }
                }
            });
        } catch (CoverNotFoundException e) {
            // Thrown when no search can start; the pending track is cleared and the user is told.
            mShowUpdateCoverTrack = null;
            showToast(R.string.coverartupdate_no_urls);
        }
    }

    /**
     * Inflates the main layout and binds all views, then syncs them with the current media state,
     * lets the superclass bind its part, positions the floating button after layout and sets the
     * click listeners last. It needs mControlTouch, created in onCreate, and it resets mSeekMethod
     * to 1 on each call.
     */
    @Override
    protected void refreshTheme() {
        setContentView(R.layout.main_activity_layout);
        mContinent = findViewById(R.id.fragment_container);
        mRootLayout = findViewById(R.id.rootLayout);

        mLayout = findViewById(R.id.sliding_layout);

        mCurrentTime = findViewById(R.id.currenttime);
        mTotalTime = findViewById(R.id.totaltime);
        mStatusText = findViewById(R.id.status_text);
        mProgress = findViewById(R.id.progress_bar);
        mDescLayout = findViewById(R.id.desc_layout);
        mStatusLayout = findViewById(R.id.status_layout);
        mTimeInfoLayout = findViewById(R.id.time_info_layout);

        mNowPlayingTitleView = findViewById(R.id.slide_panel_now_playing_title);
        mNowPlayingArtistView = findViewById(R.id.slide_panel_now_playing_artist);
        // In landscape the artist line is removed, so uiUpdateNowPlayingTrackInfo appends the
        // artist to the title.
        if (Utils.isLandscape(this)) {
            mNowPlayingArtistView.setVisibility(View.GONE);
        }
        mArtistName = findViewById(R.id.textViewScrollingIdArtistName);
        mAlbumName = findViewById(R.id.textViewScrollingIdTrackAlbumName);
        mTrackName = findViewById(R.id.textViewScrollingIdTrackName);
        mFloatingPauseActionButton = findViewById(R.id.fabButton);
        mPauseButton = findViewById(R.id.pause);
        mLeftControlButton = findViewById(R.id.shuffle);
        mRightControlButton = findViewById(R.id.repeat);
        mPrevTrackButton = findViewById(R.id.prev_control);
        mNextTrackButton = findViewById(R.id.next_control);
        mCoverArtSurface = findViewById(R.id.cover_surface);
        mCoverArtSurface.setProgressIndicatorListener(mProgressIndicatorListener);

        mLoadIndicator = findViewById(R.id.indicatorLayout);
        mLayout.addPanelSlideListener(mPanelSlideListener);

        // Panel touch is off for the A2DPSINK, AOAP and APPLE_IAP plugins, so the panel can only
        // change state from code there.
        mLayout.setTouchEnabled(StreamServiceConnection.get().getPlugin() != PluginID.A2DPSINK &&
                StreamServiceConnection.get().getPlugin() != PluginID.AOAP && StreamServiceConnection.get().getPlugin() != PluginID.APPLE_IAP);

        mProgress.setOnSeekBarChangeListener(mSeekListener);
        int color_artist = ContextCompat.getColor(this, R.color.playing_now_artist);

        mArtistName.setTextColor(color_artist);
        // Each scrolling text view is its own touch listener.
        mArtistName.setOnTouchListener(mArtistName);

        if (mAlbumName != null) {
            int color_album = ContextCompat.getColor(this, R.color.playing_now_album);
            mAlbumName.setTextColor(color_album);
            mAlbumName.setOnTouchListener(mAlbumName);
        }

        int color_track = ContextCompat.getColor(this, R.color.playing_now_track);
        mTrackName.setTextColor(color_track);
        mTrackName.setOnTouchListener(mTrackName);
        mPauseButton.requestFocus();
        mLeftControlButton.setChangeColorFilter(true);
        mRightControlButton.setChangeColorFilter(true);
        // A static setting shared by all scrolling text views.
        CustomTextViewScrolling.setTouchSlop(ViewConfiguration.get(this).getScaledTouchSlop());

        IMediaControl.MediaState mediaState = mMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
        boolean isPlaying = mediaState.mPlaybackState == MEDIA_PLAYBACK_PLAY;
        uiUpdatePauseButton(isPlaying);
        uiUpdateBlinkTimeView(!isPlaying);
        mSeekMethod = 1;

        mContainer = findViewById(R.id.bg_body);
        mDeviceHasDpad = (getResources().getConfiguration().navigation == Configuration.NAVIGATION_DPAD);
        mUDSwipe = new ActivitySwipeDetector(this);
        mGesturePathView = findViewById(R.id.gesture_path);
        mControlTouch.setScrollTextView(mArtistName, mAlbumName, mTrackName);
        mControlTouch.setCoverSurface(mCoverArtSurface);

        clearWaiting();

        updateWaitingIndicator(false, mWaitingProgress, "");
        updateCachingIndicator(mCachingProgress);
        // Sent without a state; the handler reads a fresh one.
        sendMessageToUIHandler(HANDLER_MSG_UPDATE_TRACK_INFO);
        uiUpdateSideControlButtonsState(mediaState);
        uiUpdateTrackPosition(mediaState, true);

        // The superclass refresh runs after this class's views are bound.
        super.refreshTheme();

        initFloatingPauseButton();

        // attachKeyboardListener detaches first, so the second call from onResume does not
        // register the listener twice.
        attachKeyboardListener();

        setOnClickListeners();
    }

    /**
     * Wires the pause, side, previous, next and floating buttons.
     */
    private void setOnClickListeners() {
        mPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPauseResume();
            }
        });

        mLeftControlButton.setOnClickListener(mControlButtonOnClickListener);
        mLeftControlButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                IMediaControl.MediaState state = mMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
                TrackCategoryItem track = state.mTrack;

                if (track != null) {
                    showChooseControlButtonDialog(SIDE_BUTTON.SIDE_BUTTON_LEFT, track);
                } else {
                    showToast(getString(R.string.track_is_empty));
                }
                // Returning false leaves the long press unconsumed, so the view's normal release
                // handling still applies.
                return false;
            }
        });

        mRightControlButton.setOnClickListener(mControlButtonOnClickListener);
        mRightControlButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                IMediaControl.MediaState state = mMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
                TrackCategoryItem track = state.mTrack;

                if (track != null) {
                    showChooseControlButtonDialog(SIDE_BUTTON.SIDE_BUTTON_RIGHT, track);
                } else {
                    showToast(getString(R.string.track_is_empty));
                }
                return false;
            }
        });

        mPrevTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessageToUIHandler(HANDLER_MSG_MOVE_PREV);
            }
        });

        // Holding previous scans backward through mRewindControl with the repeat count and hold
        // time; the listener is registered with a value of 260.
        mPrevTrackButton.setRepeatListener(new CustomImageButton.RepeatListener() {
            @Override
            public void onRepeat(View view, long duration, int repeatCount) {
                mRewindControl.scanBackward(mMediaControl, repeatCount, duration);
            }
        }, 260l);

        mNextTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessageToUIHandler(HANDLER_MSG_MOVE_NEXT);
            }
        });

        mNextTrackButton.setRepeatListener(new CustomImageButton.RepeatListener() {
            @Override
            public void onRepeat(View view, long duration, int repeatCount) {
                mRewindControl.scanForward(mMediaControl, repeatCount, duration);

            }
        }, 260l);

        // The floating button sends pause or play from the current state and, unlike
        // doPauseResume, leaves its icon to the state change; nothing happens without a track.
        mFloatingPauseActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IMediaControl.MediaState mediaState = mMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
                TrackCategoryItem track = mediaState.mTrack;

                if (track != null) {
                    if (mediaState.mPlaybackState == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY) {
                        mMediaControl.onEvent(MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_PAUSE);
                    } else {
                        mMediaControl.onEvent(MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_PLAY);
                    }
                }
            }
        });
    }

    /**
     * Also part of the dialog's interface, so a dialog can hand itself back. Both side listeners
     * store the chosen button and redraw the side icons and checked states.
     */
    @Override
    public void setDialogInstance(ChooseControlButtonDialog chooseControlButtonDialog) {
        mChooseControlButtonDialog = chooseControlButtonDialog;

        if (mChooseControlButtonDialog != null) {
            mChooseControlButtonDialog.setOnclickListener(SIDE_BUTTON.SIDE_BUTTON_LEFT, new ChooseControlButtonDialog.OnClickListener() {
                @Override
                public void onClick(UI_BUTTON uiButton) {
                    SideButtonHelper.setButton(SIDE_BUTTON.SIDE_BUTTON_LEFT, uiButton);
                    IMediaControl.MediaState mediaState = mMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
                    uiUpdateSideControlButtons(mediaState);
                    uiUpdateSideControlButtonsState(mediaState);
                }
            });

            mChooseControlButtonDialog.setOnclickListener(SIDE_BUTTON.SIDE_BUTTON_RIGHT, new ChooseControlButtonDialog.OnClickListener() {
                @Override
                public void onClick(UI_BUTTON uiButton) {
                    SideButtonHelper.setButton(SIDE_BUTTON.SIDE_BUTTON_RIGHT, uiButton);
                    IMediaControl.MediaState mediaState = mMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
                    uiUpdateSideControlButtons(mediaState);
                    uiUpdateSideControlButtonsState(mediaState);
                }
            });
        }
    }

    /**
     * Removes any pending message with this id before sending, so a burst collapses into one.
     * Example: three position updates queued before the handler runs leave only the last.
     */
    private void sendMessageToUIHandler(int msgId) {
        mUIHandler.removeMessages(msgId);
        mUIHandler.sendMessage(mUIHandler.obtainMessage(msgId));
    }

    /**
     * Same as above, with the MediaState or other object carried in msg.obj.
     */
    private void sendMessageToUIHandler(int msgId, Object obj) {
        mUIHandler.removeMessages(msgId);
        mUIHandler.sendMessage(mUIHandler.obtainMessage(msgId, obj));
    }

    /**
     * Called on track changes so the next position update reapplies caching from zero.
     */
    private void clearWaiting() {
        mCachingProgress = 0;
        mWaitingProgress = 0;
    }

    /**
     * A one-shot layout listener, removed on its first call, that places the floating button once
     * sizes are known.
     */
    private void initFloatingPauseButton() {
        ViewTreeObserver.OnGlobalLayoutListener cl = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Utils.removeOnGlobalLayoutListenerForTheView(mRootLayout, this);

                View slidePanel = findViewById(R.id.slide_panel_layout);
                int slidePanelHeight = (slidePanel != null) ? slidePanel.getMeasuredHeight() : 0;
                int progressBarHeight = mFloatingPauseActionButton.getCircleProgressBar().getMeasuredHeight();

                RelativeLayout.LayoutParams fabLayoutParams = (RelativeLayout.LayoutParams) mFloatingPauseActionButton.getLayoutParams();
                // Puts the button's ring centre on the panel's top edge. Example: panel 120 px,
                // ring 56 px gives a bottom margin of 120 - 28 = 92.
                fabLayoutParams.bottomMargin = slidePanelHeight - (progressBarHeight / 2);

                // In landscape with ads shown, the button sits left of the player ad; otherwise it
                // uses the margin from resources.
                if (Utils.isLandscape(BaseFragmentActivity.this) && AppPreferencesActivity.needShowAds(BaseFragmentActivity.this)
                        && mAdViewPlayer != null) {
                    fabLayoutParams.rightMargin = mAdViewPlayer.getMeasuredWidth();
                } else {
                    fabLayoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.floating_pause_action_button_margin_right);
                }
                mFloatingPauseActionButton.setLayoutParams(fabLayoutParams);
            }
        };

        mRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(cl);
    }

    /**
     * Checks only the first row of the table; a match posts a pause-button refresh and consumes
     * the key.
     */
    private boolean seekMethod2(int keyCode) {
        boolean retValue = false;

        for (int idx = 0; idx < mKeyboard[0].length; idx++) {
            if (mKeyboard[0][idx] == keyCode) {
                sendMessageToUIHandler(HANDLER_MSG_UPDATE_PAUSE_BUTTON);
                retValue = true;
                break;
            }
        }

        return retValue;
    }

    /**
     * Checks all thirty entries, the outer loop over the ten columns and the inner over the three
     * rows. The break leaves only the inner loop, but the values are all different, so at most one
     * message is posted.
     */
    private boolean seekMethod1(int keyCode) {
        boolean retValue = false;

        for (int row = 0; row < mKeyboard[0].length; row++) {
            for (int col = 0; col < mKeyboard.length; col++) {

                if (mKeyboard[col][row] == keyCode) {
                    sendMessageToUIHandler(HANDLER_MSG_UPDATE_PAUSE_BUTTON);
                    retValue = true;
                    break;
                }
            }
        }
        return retValue;
    }

    /**
     * DPAD arrows seek only on DPAD devices and only while a transport button has focus.
     */
    private boolean useDpadMusicControl() {
        return mDeviceHasDpad && (mPrevTrackButton.isFocused()
                || mNextTrackButton.isFocused() || mPauseButton.isFocused());
    }

    /**
     * Play is paused; pause and stop are played; any other state is left alone.
     */
    private void setDoPauseResume() {
        IMediaControl.MediaState mediaState = mMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);

        if (mediaState.mPlaybackState == MEDIA_PLAYBACK_PLAY) {
            mMediaControl.onEvent(MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_PAUSE);
        } else if (mediaState.mPlaybackState == MEDIA_PLAYBACK_PAUSE
                || mediaState.mPlaybackState == MEDIA_PLAYBACK_STOP) {
            mMediaControl.onEvent(MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_PLAY);
        }
    }

    /**
     * Detaching first keeps at most one registration, since both refreshTheme and onResume call
     * this.
     */
    private void attachKeyboardListener() {
        if (mRootLayout != null) {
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
     * Treats a visible-frame gap of over 150 dp at the bottom as an open keyboard and acts only on
     * changes: opening cancels the now-playing timer, closing restarts it.
     */
    ViewTreeObserver.OnGlobalLayoutListener mKeyboardVisibilityListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {

            if (mRootLayout != null) {
                boolean isVisible = false;
                final Rect r = new Rect();
                mRootLayout.getWindowVisibleDisplayFrame(r);
                // Example: root 1920 px tall, visible bottom at 1100 gives 820 px, which at
                // density 3 is about 273 dp, so the keyboard counts as visible.
                final int heightDiff = mRootLayout.getRootView().getHeight() - r.bottom;
                // if more than 150 dp, its probably a keyboard...
                if (Utils.pxToDp(heightDiff) > 150) {
                    isVisible = true;
                }

                if (isVisible != mIsKeyboardVisible) {
                    Logger.d(TAG, "Keyboard visibility changed = " + isVisible);
                    mIsKeyboardVisible = isVisible;

                    if (mIsKeyboardVisible) {
                        removeCallbackShowNowPlayingRunner();
                    } else {
                        scheduleNowPlayingStart();
                    }
                }
            }
        }
    };

    /**
     * Shows or removes ad views to match the ad preference and orientation, first stopping any
     * running frame loop. Config.isVLine() skips ads entirely, and nothing new is shown while
     * RegisterTask is running.
     */
    private void onResumeAds() {
        mAdsHandler.removeCallbacksAndMessages(null);
        if (Config.isVLine()) {
            return;
        }

        if (AppPreferencesActivity.needShowAds(this) && !RegisterTask.isRunningTask()) {

            // Landscape uses the two player ad views, portrait the main ad view; a view already
            // bound only restarts its frame loop.
            if (Utils.isLandscape(this)) {

                if (mAdViewPlayerForLandscape == null) {
                    mAdViewPlayerForLandscape = initAdView(R.id.adViewPlayer);
                } else {
                    if (mIsAdsKickStarter) {
                        startAdsKickStarter(mAdViewPlayerForLandscape);
                    }
                }

                if (mAdViewPlayer == null) {
                    mAdViewPlayer = initAdView(R.id.adViewIntoMiniPlayer);
                } else {
                    if (mIsAdsKickStarter) {
                        startAdsKickStarter(mAdViewPlayer);
                    }
                }
            } else {

                if (mAdView == null) {
                    mAdView = initAdView(R.id.adView);
                } else {
                    if (mIsAdsKickStarter) {
                        startAdsKickStarter(mAdView);
                    }
                }
            }
        }

        // When ads are no longer wanted and the views for this orientation exist, all three are
        // hidden and their references cleared, so a later call binds them again.
        if (mAdView != null && (!Utils.isLandscape(this) || (mAdViewPlayer != null && mAdViewPlayerForLandscape != null))) {
            if (!AppPreferencesActivity.needShowAds(this)) {
                hideAdView(mAdView);
                hideAdView(mAdViewPlayer);
                hideAdView(mAdViewPlayerForLandscape);

                mAdView = null;
                mAdViewPlayer = null;
                mAdViewPlayerForLandscape = null;
            }
        }
    }

    /**
     * Makes the view visible and, in kick-starter mode, adds the click handler and starts frame 1.
     * A missing view returns null, and the next onResumeAds tries again.
     */
    private View initAdView(int resId) {
        View adView = findViewById(resId);

        if (adView != null) {
            adView.setVisibility(View.VISIBLE);

            if (mIsAdsKickStarter) {
                adView.setOnClickListener(mAdsKickStarterClickListener);
                startAdsKickStarter(adView);
            }
        }

        return adView;
    }

    private void startAdsKickStarter(View adView) {
        if (adView != null) {
            adsKickStarterLoadFrame(adView, 1);
        }
    }

    /**
     * Goes back on a right swipe only when swiping is enabled and the left drawer is neither open
     * nor opening.
     */
    private void onSwipeRight() {
        if (mIsSwipeEnable && !isLeftDrawerViewOpen() && !isLeftDrawerViewOpening()) {
            mIsRightSwipe = true;
            onBackPressed();
        }
    }

    private void removeCallbackShowNowPlayingRunner() {
        mUIHandler.removeCallbacks(mShowNowPlayingRunner);
    }

    /**
     * Restarts the timer, so the player expands 20 s after the last call if music is then playing.
     */
    private void scheduleNowPlayingStart() {
        mUIHandler.removeCallbacks(mShowNowPlayingRunner);
        mUIHandler.postDelayed(mShowNowPlayingRunner, NOW_PLAYING_DELAY);
    }

    /**
     * Told the panel state once when added and again on every change.
     */
    public interface OnBottomPanelStateChangedListener {
        void onStateChanged(SlidingUpPanelLayout.PanelState mPanelState);
    }

    /**
     * Gesture callbacks for the library screens: back on a right swipe in folder or station lists,
     * panel hiding and showing while a list scrolls, and opening or closing the top drawer.
     */
    private final class LibraryGestureListener implements
            GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
        /**
         * Two detectors with different thresholds: one for the right swipe that goes back, one for
         * vertical list flings.
         */
        private SwipeDetector mSwipeDetector = new SwipeDetector(200, 300);
        private SwipeDetector mScrollDetector = new SwipeDetector(175, 25);

        /**
         * A right swipe must pass the detector and keep the line between start and end within -10
         * to 10 of horizontal; missing events give false.
         */
        private boolean isRightSwipe(MotionEvent e1, MotionEvent e2, float velocityX) {
            if (e1 != null && e2 != null) {
                double angleLine = Utils.getAngleLine(e1.getX(), e1.getY(), e2.getX(), e2.getY());

                return mSwipeDetector.isSwipeRight(e1, e2, velocityX)
                        && angleLine >= -10
                        && angleLine <= 10;
            }

            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        /**
         * Returning false does not stop the detector from passing on later events of the gesture.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        /**
         * With the player not expanded, a right swipe in a folders or stations fragment goes back.
         * Otherwise a vertical fling in a scrollable list hides the panels; a downward fling
         * starting on the tab layout opens the top drawer when it is closed.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            boolean retValue = true;

            if (mLayout != null && mLayout.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED &&
                    mCurrentFragment != null && mCurrentFragment.getFragmentType() != null) {
                IMediaDB.CATEGORY_TYPE fragmentType = mCurrentFragment.getFragmentType();

                if ((fragmentType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS ||
                        fragmentType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS)
                        && isRightSwipe(e1, e2, velocityX)) {
                    onSwipeRight();
                    return retValue;
                }
            }

            if (mIsAllowScrollOnList && (mScrollDetector.isSwipeUp(e1, e2, velocityY) ||
                    mScrollDetector.isSwipeDown(e1, e2, velocityY))) {
                scheduleHidePanels();
            } else {
                if (e1 != null && Utils.isPointInView(mTabLayout, e1)
                        && mScrollDetector.isSwipeDown(e1, e2, velocityY)
                        && !isTopDrawerViewOpen()) {
                    openTopDrawerView();
                }
                retValue = false;
            }

            return retValue;
        }

        /**
         * A long press is handled like a single tap release, so it can also close the top drawer.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            onSingleTapUp(e);
        }

        /**
         * Scrolling a list pushes the panel show 5 s further out and reports the event as handled.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            boolean isScrollEvent = false;

            if (mIsAllowScrollOnList) {
                scheduleShowPanels(false);
                isScrollEvent = true;
            }

            return isScrollEvent;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        /**
         * A confirmed tap on the status bar view from the superclass opens the top drawer.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            int x = (int) e.getX();
            int y = (int) e.getY();

            boolean isSingleTapConfirmed = false;

            final View statusBar = mStatusBar;
            boolean isStatusBar = ViewUtils.isViewContains(statusBar, x, y);

            if (isStatusBar) {
                openTopDrawerView();
                isSingleTapConfirmed = true;
            }
            return isSingleTapConfirmed;
        }

        /**
         * A tap outside the open top drawer's content collapses it.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            int x = (int) e.getX();
            int y = (int) e.getY();

            boolean retValue = false;
            boolean isTopDrawerExpanded = getTopDrawerLayout().getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED;
            boolean isContent = ViewUtils.isViewContains(getTopDrawerContainer(), x, y);

            if (isTopDrawerExpanded && !isContent) {
                getTopDrawerLayout().setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                retValue = true;
            }

            return retValue;
        }
    }

    /**
     * This runner is responsible for displaying Panels
     */
    private class ShowPanelRunner implements Runnable, Constants {
        /**
         * Shows the tabs except in a CategoryActivity, brings a hidden panel back as collapsed
         * when a track exists, and marks the panels visible.
         */
        @Override
        public void run() {

            if (mTabLayout != null && mTabLayout.getVisibility() != View.VISIBLE) {
                if (!(BaseFragmentActivity.this instanceof CategoryActivity)) {
                    mTabLayout.setVisibility(View.VISIBLE);
                }
            }

            IMediaControl.MediaState state = mMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);

            if (state.mTrack != null &&
                    mLayout != null && mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {

                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }

            mIsPanelsVisible = true;
        }
    }

    /**
     * This runner is responsible for hiding the Panels
     */
    private class DismissExPanelRunner implements Runnable, Constants {
        /**
         * Runs only with auto-hide on. It hides the panel, the floating button and the tabs, and
         * if anything was hidden it schedules the show 5 s later and marks the panels hidden.
         * Errors are caught and printed so a posted runner never crashes the handler.
         */
        @Override
        public void run() {
            try {
                if (mIsAutoHidePanelsEnable) {
                    boolean isAnimated = false;

                    if (mLayout != null && mLayout.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN) {
                        mFloatingPauseActionButton.setVisibility(View.INVISIBLE, false);
                        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                        isAnimated = true;
                    }

                    if (mTabLayout != null && mTabLayout.getVisibility() == View.VISIBLE) {
                        mTabLayout.setVisibility(View.GONE);
                        isAnimated = true;
                    }

                    if (isAnimated) {
                        scheduleShowPanels(false);
                        mIsPanelsVisible = false;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
