/*
 * Keeps a draggable floating icon over other apps while the service runs, plus a hidden remove
 * target at the bottom of the screen. onCreate adds the icon window and the target's windows
 * through the WindowManager, and onTouch then drives everything. A press stops any snap animation
 * and records the start point. Moves drag the icon and show the target. A release opens the
 * launcher on a short tap, closes the app when released over the target, or otherwise snaps the
 * icon to the nearest side edge. The icon's position lives in mRootLayoutParams, is saved per
 * orientation in default shared preferences on each snap, and is reloaded by init.
 */
package com.telvitor.dashlinq.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.activity.SplashActivity;
import com.telvitor.utils.Logger;

/**
 * Show Floating launcher icon
 */
@SuppressLint("ClickableViewAccessibility")
public class LauncherIconService extends Service implements View.OnTouchListener, ViewManager {

    public static final String TAG = "LauncherIconService";

    /**
     * Vibration length in milliseconds, played once each time the dragged icon enters the remove
     * target.
     */
    public static final int VIBRATOR_DURATION = 150;

    /**
     * Owns both overlay windows; addView, removeView and updateViewLayout all forward to it, so it
     * must be set before any of them runs.
     */
    private WindowManager mWindowManager;
    private TrayIconView mTrayIconView;
    /**
     * Its constructor already adds its own container frame as a window, and onCreate adds the view
     * itself as a second window.
     */
    private TrayRemoveIconView mTrayRemoveIconView;
    private Vibrator mVibrator;

    public LauncherIconService() {

    }

    /**
     * Builds screen rectangles for both views from one reused position array. Rect.intersect is
     * true only for an overlap with positive area, so edges that merely touch do not count.
     */
    private static boolean isViewOverlapping(View view1, View view2) {
        int[] pos = new int[2];

        view1.getLocationOnScreen(pos);
        Rect r1 = new Rect(pos[0], pos[1], pos[0] + view1.getWidth(), pos[1] + view1.getHeight());

        view2.getLocationOnScreen(pos);
        Rect r2 = new Rect(pos[0], pos[1], pos[0] + view2.getWidth(), pos[1] + view2.getHeight());

        return r1.intersect(r2);
    }

    /**
     * Stops this service first, then asks the splash activity to close the rest of the app.
     */
    private void closeApp() {
        stopSelf();
        SplashActivity.closeApp(App.get());
    }

    /**
     * Implements ViewManager by forwarding to the window manager, so the nested views can place
     * and move windows through the service without holding the manager themselves.
     */
    @Override
    public void addView(View view, ViewGroup.LayoutParams params) {
        mWindowManager.addView(view, params);
    }

    /**
     * Binding is not supported: null is returned, and the call is logged only when Logger.DEBUG is
     * set.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        if (Logger.DEBUG) {
            Logger.m(TAG, "onBind: " + (intent != null ? intent.toString() : ""));
        }
        return null;
    }

    /**
     * A rotation changes the screen size and the saved position key, so init reloads both. The
     * window is moved only when the icon is shown, because updateViewLayout needs an attached
     * view.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mTrayIconView.init(this);
        mTrayIconView.setOnTouchListener(this);

        if (mTrayIconView.isShown()) {
            updateViewLayout(mTrayIconView, mTrayIconView.getRootLayoutParams());
        }
    }

    /**
     * Both views are created before any window is added. init must run before the first addView
     * because it fills in the position and gravity used by the icon's window params.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (Logger.DEBUG) {
            Logger.m(TAG, "onCreate");
        }

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        mTrayIconView = new TrayIconView(this);
        mTrayRemoveIconView = new TrayRemoveIconView(this);

        mTrayIconView.init(this);
        mTrayIconView.setOnTouchListener(this);

        addView(mTrayIconView, mTrayIconView.getRootLayoutParams());
        addView(mTrayRemoveIconView, mTrayRemoveIconView.getRootLayoutParams());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Logger.DEBUG) {
            Logger.m(TAG, "onDestroy");
        }

        // Pending snap frames are cancelled first so the animation task cannot update a window
        // after it is removed.
        mTrayIconView.stopAnimationTask();

        if (mTrayIconView != null) {
            removeView(mTrayIconView);
        }

        // The remove target has two windows, its container frame and the view itself, and both are
        // removed.
        if (mTrayRemoveIconView != null && mTrayRemoveIconView.getParentView() != null) {
            removeView(mTrayRemoveIconView.getParentView());
        }

        if (mTrayRemoveIconView != null) {
            removeView(mTrayRemoveIconView);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Raw coordinates are screen-based, so they stay stable while the icon window itself moves
        // under the finger.
        final int eventAction = event.getActionMasked();
        final int x = (int) event.getRawX();
        final int y = (int) event.getRawY();

        switch (eventAction) {
            case MotionEvent.ACTION_MOVE:
                // The remove target appears on the first move of a drag and only once, guarded by
                // its own shown flag.
                if (!mTrayRemoveIconView.isShow()) {
                    mTrayRemoveIconView.show();
                }
                // mIsIntoRemoveIcon limits the vibration and enlargement to the move that enters
                // the target, not every later move inside it.
                if (isViewOverlapping(mTrayIconView.getTrayIcon(), mTrayRemoveIconView.getRemoveIconView())) {
                    if (!mTrayIconView.mIsIntoRemoveIcon) {
                        if (mVibrator.hasVibrator()) {
                            mVibrator.vibrate(VIBRATOR_DURATION);
                        }
                        mTrayIconView.moveToView();
                        mTrayRemoveIconView.doubleSize();
                    }
                } else {
                    // Leaving the target clears the flag so a later re-entry vibrates again, and
                    // shrinks the target back if it was enlarged.
                    mTrayIconView.mIsIntoRemoveIcon = false;
                    if (!mTrayRemoveIconView.isNormalSize())
                        mTrayRemoveIconView.normalSize();
                }
                // Runs in both branches, so the icon keeps following the finger even over the
                // target.
                mTrayIconView.move(x, y);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releasing over the target closes the app. The steps below still run afterwards,
                // hiding the target and then either starting the launcher or snapping the icon.
                if (mTrayIconView.mIsIntoRemoveIcon) {
                    closeApp();
                }
                if (mTrayRemoveIconView.isShow()) {
                    mTrayRemoveIconView.hide();
                }
                // A release within 300 ms and under 50 px of the press on each axis counts as a
                // tap and opens the launcher. Anything else ends a drag and starts the edge snap.
                if (mTrayIconView.isClick(x, y)) {
                    SplashActivity.startLauncher(null);
                } else {
                    mTrayIconView.stopMove();
                }

                return true;
            // Pressing cancels a running snap so it does not fight the new drag, then records the
            // press time and point used by isClick and move.
            case MotionEvent.ACTION_DOWN:
                mTrayIconView.stopAnimationTask();
                mTrayIconView.onTouch(event);
                return true;
            default:
                // Other actions are not consumed.
                return false;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (Logger.DEBUG) {
            Logger.m(TAG, "onBind: " + (intent != null ? intent.toString() : ""));
        }
        return super.onUnbind(intent);
    }

    @Override
    public void removeView(View view) {
        mWindowManager.removeView(view);
    }

    @Override
    public void updateViewLayout(View view, ViewGroup.LayoutParams params) {
        mWindowManager.updateViewLayout(view, params);
    }

    /**
     * Content of the floating icon window. Its WindowManager.LayoutParams hold the live screen
     * position: drags shift it directly, and after release mAnimationTask eases it towards mDestX
     * and mDestY. The background image collapses while the icon is away from both side edges and
     * expands once it has snapped back.
     */
    public static class TrayIconView extends FrameLayout {

        /**
         * Margin in pixels from each side edge; while x lies within it, isTraffic is false and the
         * background stays expanded.
         */
        public static final int AREA_WITHOUT_TRAFFIC = 10;
        /**
         * Longest press-to-release time, in milliseconds, that isClick still counts as a tap.
         */
        public static final int CLICK_TIME = 300;
        /**
         * Pixel distance per axis below which the pointer counts as not yet dragged.
         */
        public static final int TRAY_MIN_DRAG_DISTANCE = 50;
        /**
         * Used as the delay in milliseconds between snap animation frames.
         */
        public static final int ANIMATION_FRAME_RATE = 30;

        /**
         * Last raw pointer position, used to turn each move into a delta.
         */
        private int mPrevDragX;
        private int mPrevDragY;
        /**
         * Press position and time, compared by isClick during moves and on release.
         */
        private int mTouchStartX;
        private int mTouchStartY;
        private long mTouchStartTime;

        private WindowManager.LayoutParams mRootLayoutParams;

        /**
         * Snap target set by stopMove; the animation task moves the window towards it.
         */
        int mDestX;
        int mDestY;
        /**
         * True while the icon rests at an edge with the background expanded. move clears it when
         * collapsing and the animation task sets it after expanding, so each collapse is paired
         * with one expand.
         */
        private boolean mIsPlaced = true;
        /**
         * Set by moveToView when the icon enters the remove target, read by the service on
         * release, and cleared by the service when the icon leaves.
         */
        private boolean mIsIntoRemoveIcon = false;

        private ImageView mTrayIcon;
        private ImageView mTrayIconBackground;

        private SharedPreferences mPref;
        private Resources mRes;

        private int mScreenWidth;
        private int mScreenHeight;
        /**
         * Only the constructor taking the service sets this.
         */
        private ViewManager mViewManagerListener;

        /**
         * Handler on the thread that creates the view, used only for snap frames.
         */
        private Handler mAnimationHandler = new Handler();
        private Runnable mAnimationTask = new Runnable() {
            @Override
            public void run() {
                shiftRootLayout();
                // Once both axes are within 1 px, the position is set exactly to the target rather
                // than left at the last rounded step.
                if (Math.abs(mRootLayoutParams.x - mDestX) < 2 && Math.abs(mRootLayoutParams.y - mDestY) < 2) {
                    mRootLayoutParams.x = mDestX;
                    mRootLayoutParams.y = mDestY;
                    if (isShown()) {
                        mViewManagerListener.updateViewLayout(TrayIconView.this, getRootLayoutParams());
                    }
                    stopAnimationTask();
                    // If the drag had collapsed the background, the side is chosen for the new
                    // edge and the background expands. This runs once per snap because the task
                    // has already stopped itself.
                    if (!mIsPlaced) {
                        initLayoutParams();
                        startAnimationExpand();
                        mIsPlaced = true;
                    }
                } else {
                    // Otherwise the task reposts itself for the next frame.
                    mAnimationHandler.postDelayed(mAnimationTask, ANIMATION_FRAME_RATE);
                }
            }
        };

        public TrayIconView(Context ctx) {
            super(ctx);
            initView(ctx);
        }

        public TrayIconView(LauncherIconService ctx) {
            super(ctx);
            this.mViewManagerListener = ctx;
            initView(ctx);
        }

        /**
         * Android O and later require TYPE_APPLICATION_OVERLAY for windows drawn over other apps;
         * older releases use TYPE_PHONE here.
         */
        private static int getLayoutType() {
            int layoutFlag;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutFlag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutFlag = WindowManager.LayoutParams.TYPE_PHONE;
            }
            return layoutFlag;
        }

        /**
         * The pivot is the right edge (1.0) when the icon is on the left half and the left edge
         * (0.0) otherwise. This matches the side where initLayoutParams places the background.
         */
        private float getPivotXValue() {
            return mRootLayoutParams.x < (mScreenWidth / 2) ? 1.0f : 0.0f;
        }

        /**
         * Inflates the icon layout into this frame and builds window params at the base size from
         * resources. The flags show it over the lock screen without taking key focus. Position and
         * gravity are left for init.
         */
        private void initView(Context ctx) {
            inflate(getContext(), R.layout.tray_icon_layout, this);
            mTrayIcon = (ImageView) findViewById(R.id.tray_icon);
            mTrayIconBackground = (ImageView) findViewById(R.id.tray_icon_background);
            mPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            mRes = ctx.getResources();

            mRootLayoutParams = new WindowManager.LayoutParams((int) mRes.getDimension(R.dimen.tray_icon_base_size_x),
                    (int) mRes.getDimension(R.dimen.tray_icon_base_size_y),
                    getLayoutType(),
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }

        /**
         * Checks only x: it is true while the window's left edge is strictly more than 10 px
         * inside both sides, and the right limit subtracts the icon width. Example: with screen
         * 1080 and width 150, it is true for x 11 to 919.
         */
        private boolean isTraffic() {
            int screenWidthWithLauncherIcon = mScreenWidth - getWidth();
            return
                // horizontal moving check
                    (mRootLayoutParams.x > AREA_WITHOUT_TRAFFIC
                            && mRootLayoutParams.x < screenWidthWithLauncherIcon - AREA_WITHOUT_TRAFFIC);
        }

        public WindowManager.LayoutParams getRootLayoutParams() {
            return mRootLayoutParams;
        }

        public ImageView getTrayIcon() {
            return mTrayIcon;
        }

        /**
         * Reads the current display size, then restores the position saved by stopMove for this
         * orientation. Without a saved value it falls back to the right edge and vertical centre.
         * Example: with height 1920 and background size 120, y is 900.
         */
        public void init(Context ctx) {
            DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
            mScreenWidth = metrics.widthPixels;
            mScreenHeight = metrics.heightPixels;
            int width = (int) mRes.getDimension(R.dimen.tray_icon_background_size);

            mRootLayoutParams.gravity = Gravity.TOP | Gravity.START;
            if (mRes.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // getWidth() is 0 until the view is laid out, so on first creation with no saved
                // value the default x equals the full screen width.
                mRootLayoutParams.x = mPref.getInt("tray_icon_x_position_land", mScreenWidth - getWidth());
                mRootLayoutParams.y = mPref.getInt("tray_icon_y_position_land", mScreenHeight / 2 - width / 2);
            } else {
                mRootLayoutParams.x = mPref.getInt("tray_icon_x_position", mScreenWidth - getWidth());
                mRootLayoutParams.y = mPref.getInt("tray_icon_y_position", mScreenHeight / 2 - width / 2);
            }

            initLayoutParams();
        }

        /**
         * Puts the background at START when x is past the screen middle and at END otherwise.
         * Example: with width 1080, x 930 gives START and x 0 gives END.
         */
        public void initLayoutParams() {
            int param;
            param = (mRootLayoutParams.x > mScreenWidth / 2) ? Gravity.START : Gravity.END;
            setLayoutParamsByGravity(param);
        }

        /**
         * Example: a press at (500, 800) and a release at (530, 820) is a tap after 200 ms, but
         * not after 400 ms or at (560, 820).
         */
        public boolean isClick(int x, int y) {
            int dX = Math.abs(mTouchStartX - x);
            int dY = Math.abs(mTouchStartY - y);

            if ((System.currentTimeMillis() - mTouchStartTime) < CLICK_TIME
                    && (dX < TRAY_MIN_DRAG_DISTANCE)
                    && (dY < TRAY_MIN_DRAG_DISTANCE)) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Moves that still look like a tap are ignored, so mPrevDragX and mPrevDragY stay at the
         * press point and the first real move applies the whole offset from the press. Leaving the
         * edge margins then collapses the background once, marked by clearing mIsPlaced.
         */
        public void move(int x, int y) {

            if (isClick(x, y)) {
                return;
            }

            shiftRootLayoutX(x - mPrevDragX);
            shiftRootLayoutY(y - mPrevDragY);
            mPrevDragX = x;
            mPrevDragY = y;

            if (isShown()) {
                mViewManagerListener.updateViewLayout(this, getRootLayoutParams());
            }

            if (mIsPlaced && isTraffic()) {
                startAnimationCollapse();
                mIsPlaced = false;
            }
        }

        public void moveToView() {
            mIsIntoRemoveIcon = true;
        }

        /**
         * Handles only ACTION_DOWN, resetting both the press point and the previous drag point to
         * the current pointer.
         */
        public boolean onTouch(MotionEvent event) {
            final int eventAction = event.getActionMasked();
            final int x = (int) event.getRawX();
            final int y = (int) event.getRawY();

            switch (eventAction) {
                case MotionEvent.ACTION_DOWN:
                    mTouchStartTime = System.currentTimeMillis();
                    mTouchStartX = mPrevDragX = x;
                    mTouchStartY = mPrevDragY = y;
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Sizes the background image as a tray_icon_background_size square, centred vertically
         * against the given side of the frame.
         */
        public void setLayoutParamsByGravity(int align) {
            int width = (int) getResources().getDimension(R.dimen.tray_icon_background_size);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, width);
            params.gravity = Gravity.CENTER_VERTICAL;
            params.gravity |= align;
            mTrayIconBackground.setLayoutParams(params);
        }

        /**
         * Each call keeps two thirds of the remaining gap, and integer division truncates towards
         * zero from either side. Example for x 300 to target 0: 200, 133, 88, 58, 38, 25, 16, 10,
         * 6, 4, 2, 1, then the task snaps to 0.
         */
        public void shiftRootLayout() {
            mRootLayoutParams.x = ((mRootLayoutParams.x - mDestX) * 2 / 3 + mDestX);
            mRootLayoutParams.y = ((mRootLayoutParams.y - mDestY) * 2 / 3 + mDestY);
            if (isShown()) {
                mViewManagerListener.updateViewLayout(this, getRootLayoutParams());
            }
        }

        /**
         * The float sum is truncated back to int by the compound assignment.
         */
        public void shiftRootLayoutX(float dX) {
            mRootLayoutParams.x += dX;
        }

        public void shiftRootLayoutY(float dY) {
            mRootLayoutParams.y += dY;
        }

        /**
         * Shrinks the background to 0.385 of its size in 100 ms around the side pivot. Fill-after
         * keeps it shrunk until the expand animation replaces it.
         */
        public void startAnimationCollapse() {
            float variable = 0.385f;
            ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, variable, 1.0f, variable, Animation.RELATIVE_TO_SELF, getPivotXValue(), Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setFillAfter(true);
            scaleAnimation.setDuration(100);
            mTrayIconBackground.startAnimation(scaleAnimation);
        }

        /**
         * Reverses the collapse, from 0.385 back to full size, with the same pivot and duration.
         */
        public void startAnimationExpand() {
            float variable = 0.385f;
            ScaleAnimation scaleAnimation = new ScaleAnimation(variable, 1.0f, variable, 1.0f, Animation.RELATIVE_TO_SELF, getPivotXValue(), Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setFillAfter(true);
            scaleAnimation.setDuration(100);
            mTrayIconBackground.startAnimation(scaleAnimation);
        }

        /**
         * Removes every pending callback on the handler; the snap task is the only thing posted to
         * it.
         */
        public void stopAnimationTask() {
            mAnimationHandler.removeCallbacksAndMessages(null);
        }

        /**
         * Snaps horizontally only: the target x is 0 on the left half and screen width minus icon
         * width otherwise, while y stays where it was released. The target, not the current
         * position, is saved for this orientation, so init restores the snapped spot. Example:
         * with width 1080 and icon 150, a release at x 600 gives target 930.
         */
        public void stopMove() {
            int x_pos_result = mRootLayoutParams.x < mScreenWidth / 2 ? 0 : mScreenWidth - getWidth();
            mDestX = x_pos_result;
            mDestY = mRootLayoutParams.y;

            SharedPreferences.Editor editor = mPref.edit();
            String x_att;
            String y_att;
            if (mRes.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                x_att = "tray_icon_x_position_land";
                y_att = "tray_icon_y_position_land";
            } else {
                x_att = "tray_icon_x_position";
                y_att = "tray_icon_y_position";
            }
            editor.putInt(x_att, mDestX);
            editor.putInt(y_att, mDestY);
            editor.apply();

            mAnimationHandler.postDelayed(mAnimationTask, ANIMATION_FRAME_RATE);
        }
    }

    /**
     * Remove target at the bottom centre. The constructor builds a container frame window holding
     * a RelativeLayout with the cross icon. show, hide, doubleSize and normalSize animate only
     * that layout and track its state in mIsShow and mIsNormalSize.
     */
    public static class TrayRemoveIconView extends View {

        private final ViewGroup mPopupLayout;
        private final WindowManager.LayoutParams mParams;
        private final Context mCtx;
        private final ViewGroup mParentView;
        private final RemoveIconView mRemoveIconView;
        private boolean mIsShow = false;
        private boolean mIsNormalSize = true;

        public TrayRemoveIconView(Context ctx) {
            super(ctx);

            mCtx = ctx;

            Resources res = mCtx.getResources();
            int layoutFlag = getLayoutType();

            // The window is not touchable and not touch modal, so touches pass through to other
            // windows.
            mParams = new WindowManager.LayoutParams(
                    layoutFlag,
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);

            mPopupLayout = new RelativeLayout(mCtx);

            mRemoveIconView = new RemoveIconView(mCtx);
            RelativeLayout.LayoutParams paramsForDismiss = new RelativeLayout.LayoutParams(((int) res.getDimension(R.dimen.tray_remote_icon_size)),
                    ((int) res.getDimension(R.dimen.tray_remote_icon_size)));

            paramsForDismiss.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mPopupLayout.addView(mRemoveIconView, paramsForDismiss);
            mPopupLayout.setVisibility(GONE);

            // The window is two icon sizes wide and one tray background tall, anchored to the
            // bottom centre.
            mParams.width = ((int) res.getDimension(R.dimen.tray_remote_icon_size)) * 2;
            mParams.height = (int) res.getDimension(R.dimen.tray_icon_background_size);
            mParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            mParentView = new FrameLayout(mCtx);
            // The container window is added only when the context is the service, which supplies
            // addView.
            if (ctx instanceof LauncherIconService) {
                ((LauncherIconService) ctx).addView(mParentView, mParams);
            }

            mParentView.addView(mPopupLayout);
            // The popup starts invisible but still laid out, so show only has to make it visible.
            mPopupLayout.setVisibility(INVISIBLE);
        }

        /**
         * Same as the icon's type, except that releases before O use TYPE_SYSTEM_OVERLAY.
         */
        private static int getLayoutType() {
            int layoutFlag;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutFlag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutFlag = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            }
            return layoutFlag;
        }

        /**
         * Enlarges the popup to 1.5 times over 100 ms, pivoting at 100 px from its left edge and
         * at its top. It does nothing while hidden, so the size flag then stays normal.
         */
        public void doubleSize() {
            if (isShow()) {
                ScaleAnimation animation = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, 100.0f, 0);
                animation.setFillAfter(true);
                animation.setDuration(100);
                mPopupLayout.startAnimation(animation);
                mIsNormalSize = false;
            }
        }

        public ViewGroup getParentView() {
            return mParentView;
        }

        public View getRemoveIconView() {
            return mRemoveIconView;
        }

        public WindowManager.LayoutParams getRootLayoutParams() {
            return mParams;
        }

        /**
         * Marks the popup invisible and plays the out animation on it. mIsShow is cleared so the
         * next drag shows it again.
         */
        public void hide() {
            Animation in = AnimationUtils.loadAnimation(mCtx, R.anim.tray_remove_icon_out);

            mPopupLayout.setVisibility(INVISIBLE);
            mPopupLayout.startAnimation(in);

            mIsShow = false;
        }

        public boolean isNormalSize() {
            return mIsNormalSize;
        }

        public boolean isShow() {
            return mIsShow;
        }

        /**
         * The shrink plays only while the popup is shown, but the flag is reset either way.
         */
        public void normalSize() {
            if (isShow()) {
                ScaleAnimation animation = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, 100.0f, 0);
                animation.setFillAfter(true);
                animation.setDuration(100);
                mPopupLayout.startAnimation(animation);
            }
            mIsNormalSize = true;
        }

        public void show() {
            Animation in = AnimationUtils.loadAnimation(mCtx, R.anim.tray_remove_icon_in);

            mPopupLayout.setVisibility(VISIBLE);
            mPopupLayout.startAnimation(in);

            mIsShow = true;
        }
    }

    /**
     * Draws the remove mark: a filled disc, an outline circle and a cross, all centred and sized
     * from tray_remote_icon_size.
     */
    public static class RemoveIconView extends View {
        private static final int PAINT_COLOR = 0xFFFFFFFF;
        private static final int BACKGROUND = 0x70000000;
        /**
         * Stroke width in pixels for the outline and cross; it is also subtracted from the radius.
         */
        private static final int STROKE_WIDTH = 4;

        private int mRadius;

        private Paint mDrawPaint;

        public RemoveIconView(Context context) {
            super(context);
            initView(context);
        }

        public RemoveIconView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initView(context);
        }

        public RemoveIconView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            initView(context);
        }

        /**
         * Radius is half the icon size less the stroke width, which keeps the outline inside the
         * view. Example: a size of 64 px gives radius 28.
         */
        private void initView(Context context) {
            setupPaint();
            mRadius = context.getResources().getDimensionPixelSize(R.dimen.tray_remote_icon_size) / 2;
            mRadius -= STROKE_WIDTH;
        }

        private void setupPaint() {
            mDrawPaint = new Paint();
            mDrawPaint.setAntiAlias(true);
            mDrawPaint.setStrokeWidth(STROKE_WIDTH);
            mDrawPaint.setStrokeJoin(Paint.Join.ROUND);
            mDrawPaint.setStrokeCap(Paint.Cap.ROUND);
        }

        /**
         * One paint switches from fill to stroke between passes, so the order matters: the disc
         * comes first, then the outline and cross on top. The cross arms reach a third of the
         * radius from the centre, 9 px for radius 28.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            int width, height;
            width = getWidth() / 2;
            height = getHeight() / 2;
            mDrawPaint.setColor(BACKGROUND);
            mDrawPaint.setStyle(Paint.Style.FILL);

            canvas.drawCircle(width, height, mRadius, mDrawPaint);

            mDrawPaint.setColor(PAINT_COLOR);
            mDrawPaint.setStyle(Paint.Style.STROKE);

            canvas.drawCircle(width, height, mRadius, mDrawPaint);

            int offset = mRadius / 3;
            canvas.drawLine(width - offset, height - offset, width + offset, height + offset, mDrawPaint);
            canvas.drawLine(width - offset, height + offset, width + offset, height - offset, mDrawPaint);
        }

        /**
         * Forces a square from the smaller measured side, so the circle fits in both directions.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int d = Math.min(getMeasuredWidth(), getMeasuredHeight());
            setMeasuredDimension(d, d);
        }
    }
}
