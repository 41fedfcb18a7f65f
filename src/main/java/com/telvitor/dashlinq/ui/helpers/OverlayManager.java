/*
 * Shows a draggable floating icon in its own system overlay window, with a remove target at the
 * bottom centre of the screen that appears while the icon is being dragged. OverlayManager is the
 * ViewManager for both inner views and passes their add, update and remove calls to the
 * WindowManager it fetches in showQuickReturnIcon; until that call, those three methods do
 * nothing. Its onTouch drives each gesture: down records the start point, move shows the target
 * and drags the icon, and up either calls SplashActivity.closeApp (released over the target),
 * calls SplashActivity.startLauncher (a tap), or snaps the icon to the nearer side edge.
 * TrayIconView keeps its window position in mRootLayoutParams and saves the snapped position per
 * orientation in the default SharedPreferences. It animates the snap with a Handler that reposts a
 * task every 30 ms.
 */
package com.telvitor.dashlinq.ui.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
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

import androidx.core.view.ViewCompat;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.activity.SplashActivity;
import com.telvitor.utils.Logger;

/**
 * Acts as the ViewManager handed to both inner views, so their windows are added, moved and
 * removed through the null-guarded methods below.
 */
public class OverlayManager implements View.OnTouchListener, ViewManager {

    private static final String TAG = "OverlayManager";

    /**
     * Vibration length in milliseconds, used once each time the icon first enters the remove
     * target.
     */
    private static final int VIBRATOR_DURATION = 150;

    private TrayIconView mTrayIconView;
    private TrayRemoveIconView mTrayRemoveIconView;
    private WindowManager mWindowManager;
    /**
     * Guards show and hide against running twice. It is set before any view is created and is not
     * the same as isShowingQuickReturnIcon(), which checks the real attach state.
     */
    private boolean mIsShowingQuickReturnIcon;
    private Vibrator mVibrator;

    /**
     * Builds each view's on-screen rectangle from getLocationOnScreen, reusing one array.
     * Rect.intersect uses strict comparisons, so rectangles that only share an edge, such as
     * (0,0,100,100) and (100,0,200,100), do not count as overlapping.
     */
    private static boolean isViewOverlapping(final View v1, final View v2) {
        final int[] location = new int[2];
        v1.getLocationOnScreen(location);
        final Rect rect1 = new Rect(location[0], location[1], location[0] + v1.getWidth(), location[1] + v1.getHeight());
        v2.getLocationOnScreen(location);
        final Rect rect2 = new Rect(location[0], location[1], location[0] + v2.getWidth(), location[1] + v2.getHeight());
        return rect1.intersect(rect2);
    }

    @Override
    public void addView(View view, ViewGroup.LayoutParams params) {
        // Before showQuickReturnIcon has set mWindowManager this does nothing, which also applies
        // to the view TrayRemoveIconView adds in its constructor.
        if (mWindowManager != null)
            mWindowManager.addView(view, params);
    }

    public void hideQuickReturnIcon() {
        if (!mIsShowingQuickReturnIcon)
            return;

        if (Logger.DEBUG) Logger.v(TAG, "hideQuickReturnIcon");

        // Cancels any pending snap frame first, so the Runnable does not update the layout of a
        // window that is being removed.
        if (mTrayIconView != null) {
            mTrayIconView.stopAnimationTask();
            mTrayIconView.setOnTouchListener(null);
            removeView(mTrayIconView);

            // The reference is kept if the removal was ignored and the view is still attached.
            if (!ViewCompat.isAttachedToWindow(mTrayIconView))
                mTrayIconView = null;
        }

        if (mTrayRemoveIconView != null) {
            // The parent FrameLayout is the window that TrayRemoveIconView's constructor added,
            // separate from the TrayRemoveIconView added in showQuickReturnIcon, so both are
            // removed.
            ViewGroup parentLayout = mTrayRemoveIconView.getParentView();
            if (parentLayout != null)
                removeView(parentLayout);
            removeView(mTrayRemoveIconView);
        }
        mIsShowingQuickReturnIcon = false;
    }

    public boolean isShowingQuickReturnIcon() {
        return mTrayIconView != null && ViewCompat.isAttachedToWindow(mTrayIconView) &&
                mTrayIconView.isShown();
    }

    /**
     * Re-reads the screen size and the saved position for the new orientation through init. The
     * window layout is only pushed if the icon is on screen.
     */
    public void onConfigurationChanged(Context context, Configuration config) {
        if (Logger.DEBUG) Logger.v(TAG, "onConfigurationChanged");
        if (mTrayIconView != null) {
            mTrayIconView.init(context);
            mTrayIconView.setOnTouchListener(OverlayManager.this);
            if (mTrayIconView.isShown())
                updateViewLayout(mTrayIconView, mTrayIconView.getRootLayoutParams());
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        final int action = event.getActionMasked();

        // Raw coordinates are screen-based, so they stay steady while the icon's own window moves
        // under the finger.
        final int x = (int) event.getRawX();
        final int y = (int) event.getRawY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Stops a running snap animation so it does not pull the icon away while the
                // finger holds it, then records the start time and point.
                if (mTrayIconView != null) {
                    mTrayIconView.stopAnimationTask();
                    mTrayIconView.onTouch(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The remove target first appears on the first move of a drag, not on touch down.
                if (mTrayRemoveIconView != null && !mTrayRemoveIconView.isShow())
                    mTrayRemoveIconView.show();
                if (mTrayIconView != null) {
                    // mIsIntoRemoveIcon makes the vibration and the enlarging happen once on
                    // entry, not on every move event while the icon stays over the target.
                    if (isViewOverlapping(mTrayIconView.getTrayIcon(), mTrayRemoveIconView.getRemoveIconView())) {
                        if (!mTrayIconView.mIsIntoRemoveIcon) {
                            if (mVibrator != null && mVibrator.hasVibrator())
                                mVibrator.vibrate(VIBRATOR_DURATION);
                            mTrayIconView.moveToView();
                            mTrayRemoveIconView.doubleSize();
                        }
                    } else {
                        // Leaving the target clears the flag and shrinks it back, so a later
                        // release snaps normally.
                        mTrayIconView.mIsIntoRemoveIcon = false;
                        if (!mTrayRemoveIconView.isNormalSize())
                            mTrayRemoveIconView.normalSize();
                    }
                    // The icon keeps following the finger even while it is over the target.
                    mTrayIconView.move(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releasing over the remove target removes the overlay and closes the app, skipping
                // the click/snap handling below.
                if (mTrayIconView != null && mTrayIconView.mIsIntoRemoveIcon) {
                    hideQuickReturnIcon();
                    SplashActivity.closeApp(App.get());
                    break;
                }

                // A release counts as a tap only if it comes within 300 ms and 50 px on each axis
                // of touch down. Anything else snaps the icon to an edge.
                if (mTrayRemoveIconView != null && mTrayRemoveIconView.isShow())
                    mTrayRemoveIconView.hide();
                if (mTrayIconView.isClick(x, y)) {
                    SplashActivity.startLauncher(null);
                } else {
                    mTrayIconView.stopMove();
                }
                break;
            default:
                // Other actions, such as extra pointers, are left unconsumed.
                return false;
        }

        return true;
    }

    @Override
    public void removeView(View view) {
        // Views added but not yet laid out are removed too. An IllegalArgumentException from a
        // view not managed by this window manager is ignored.
        if (mWindowManager != null) {
            try {
                mWindowManager.removeView(view);
            } catch (IllegalArgumentException ignore) {
            }
        }
    }

    public void showQuickReturnIcon(Context context) {
        if (mIsShowingQuickReturnIcon)
            return;

        // Set before the views are built so a second call during setup returns at once.
        mIsShowingQuickReturnIcon = true;

        if (Logger.DEBUG) Logger.v(TAG, "showQuickReturnIcon");

        // mWindowManager must be assigned before TrayRemoveIconView is constructed, because that
        // constructor adds its parent window through this manager.
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        mTrayIconView = new TrayIconView(context, this);
        mTrayRemoveIconView = new TrayRemoveIconView(context, this);
        // init sets the window position from the saved preferences before the window is added with
        // those params.
        mTrayIconView.init(context);
        mTrayIconView.setOnTouchListener(this);
        addView(mTrayIconView, mTrayIconView.getRootLayoutParams());
        // Adds the remove view as a further window that uses the same params object as its parent
        // FrameLayout.
        addView(mTrayRemoveIconView, mTrayRemoveIconView.getRootLayoutParams());
    }

    @Override
    public void updateViewLayout(final View view, final ViewGroup.LayoutParams params) {
        if (mWindowManager != null)
            mWindowManager.updateViewLayout(view, params);
    }

    /**
     * Draws the remove target: a filled disc, a ring around it in PAINT_COLOR, and two crossing
     * diagonal lines.
     */
    private static class RemoveIconView extends View {
        private static final int STROKE_WIDTH = 4;
        private static final int BACKGROUND = 0x70000000;
        private static final int PAINT_COLOR = 0xFFFFFFFF;
        private int mRadius = 0;
        private Paint mDrawPaint;

        public RemoveIconView(Context context) {
            super(context);
            initView(context);
        }

        public RemoveIconView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            initView(context);
        }

        public RemoveIconView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initView(context);
        }

        private void initView(Context context) {
            setupPaint();
            // Half the dimension minus the stroke width, so the centred stroke stays inside the
            // view. For a 60 px dimension the radius is 30 - 4 = 26 and the ring's outer edge is
            // at 28.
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

        @Override
        protected void onDraw(Canvas canvas) {
            int centerH = getWidth() / 2;
            int centerV = getHeight() / 2;

            mDrawPaint.setColor(BACKGROUND);
            mDrawPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerH, centerV, mRadius, mDrawPaint);

            mDrawPaint.setColor(PAINT_COLOR);
            mDrawPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(centerH, centerV, mRadius, mDrawPaint);

            // The cross arms span a third of the radius either side of the centre. With a radius
            // of 26, halfLevel is 8, giving lines from (cx-8, cy-8) to (cx+8, cy+8) and from
            // (cx-8, cy+8) to (cx+8, cy-8).
            int halfLevel = mRadius / 3;
            float startDrawY = centerV - halfLevel;
            float endDrawY = centerV + halfLevel;

            canvas.drawLine(centerH - halfLevel, startDrawY, centerH + halfLevel, endDrawY, mDrawPaint);
            canvas.drawLine(centerH - halfLevel, endDrawY, centerH + halfLevel, startDrawY, mDrawPaint);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // Forces a square using the smaller measured side, so the circle is never clipped.
            int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
            setMeasuredDimension(size, size);
        }
    }


    /**
     * Holds the show and size state of the remove target. The drawn content lives in a
     * RelativeLayout inside a FrameLayout window that is added at construction.
     */
    private static class TrayRemoveIconView extends View {

        private final Context mCtx;
        private final WindowManager.LayoutParams mParams;
        private final RemoveIconView mRemoveIconView;
        private final ViewGroup mPopupLayout;
        private final ViewGroup mParentView;
        private boolean mIsShow = false;
        private boolean mIsNormalSize = true;

        public TrayRemoveIconView(Context context) {
            this(context, null);
        }

        public TrayRemoveIconView(Context context, ViewManager viewManagerListener) {
            super(context);
            mCtx = context;
            Resources res = mCtx.getResources();

            int layoutFlag = getLayoutType();
            // FLAG_NOT_TOUCHABLE lets touches pass through this window, so the drag stays with the
            // tray icon's window underneath.
            mParams = new WindowManager.LayoutParams(layoutFlag,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                    PixelFormat.TRANSLUCENT);

            mPopupLayout = new RelativeLayout(mCtx);

            mRemoveIconView = new RemoveIconView(mCtx);
            RelativeLayout.LayoutParams removeIconParams = new RelativeLayout.LayoutParams(
                    (int) res.getDimension(R.dimen.tray_remote_icon_size),
                    (int) res.getDimension(R.dimen.tray_remote_icon_size));

            removeIconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mPopupLayout.addView(mRemoveIconView, removeIconParams);
            mPopupLayout.setVisibility(GONE);

            // The window is twice the icon's width and as tall as the tray background, and it sits
            // at the bottom centre of the screen.
            mParams.width = (int) res.getDimension(R.dimen.tray_remote_icon_size) * 2;
            mParams.height = (int) res.getDimension(R.dimen.tray_icon_background_size);
            mParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
            mParentView = new FrameLayout(mCtx);
            // With a null listener, as from the one-argument constructor, the parent window is
            // never added.
            if (viewManagerListener != null) {
                viewManagerListener.addView(mParentView, mParams);
            }
            mParentView.addView(mPopupLayout);
            // The popup ends up INVISIBLE. show and hide switch it between VISIBLE and INVISIBLE.
            mPopupLayout.setVisibility(View.INVISIBLE);
        }

        /**
         * Before Android O this window uses TYPE_SYSTEM_OVERLAY, unlike the tray icon's
         * TYPE_PHONE.
         */
        private static int getLayoutType() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
            return WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        }

        /**
         * Only animates and changes the size flag while shown. The pivot is the absolute point 100
         * px from the left and 0 px from the top of the popup. fillAfter keeps the 1.5x scale
         * after the 100 ms run.
         */
        public void doubleSize() {
            if (isShow()) {
                ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 1.5f, 1f, 1.5f, 100, 0);
                scaleAnimation.setFillAfter(true);
                scaleAnimation.setDuration(100);

                mPopupLayout.startAnimation(scaleAnimation);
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
         * Starts the out animation from resources and clears the shown flag that onTouch checks.
         */
        public void hide() {
            final Animation animation = AnimationUtils.loadAnimation(mCtx, R.anim.tray_remove_icon_out);
            mPopupLayout.setVisibility(View.INVISIBLE);
            mPopupLayout.startAnimation(animation);
            mIsShow = false;
        }

        public boolean isNormalSize() {
            return mIsNormalSize;
        }

        public boolean isShow() {
            return mIsShow;
        }

        /**
         * Resets the flag even while hidden, so the next doubleSize call in a later drag enlarges
         * from normal size again.
         */
        public void normalSize() {
            if (isShow()) {
                ScaleAnimation scaleAnimation = new ScaleAnimation(1.5f, 1f, 1.5f, 1f, 100, 0);
                scaleAnimation.setFillAfter(true);
                scaleAnimation.setDuration(100);

                mPopupLayout.startAnimation(scaleAnimation);
            }
            mIsNormalSize = true;
        }

        public void show() {
            final Animation animation = AnimationUtils.loadAnimation(mCtx, R.anim.tray_remove_icon_in);
            mPopupLayout.setVisibility(View.VISIBLE);
            mPopupLayout.startAnimation(animation);
            mIsShow = true;
        }
    }

    /**
     * The draggable icon window. Its x and y in mRootLayoutParams are offsets from the top left,
     * because init sets START|TOP gravity.
     */
    private static class TrayIconView extends FrameLayout {

        /**
         * CLICK_TIME is in ms and TRAY_MIN_DRAG_DISTANCE in px. AREA_WITHOUT_TRAFFIC is the edge
         * margin in px. ANIMATION_FRAME_RATE is used as the delay in ms between snap frames.
         */
        public static final int CLICK_TIME = 300;
        public static final int TRAY_MIN_DRAG_DISTANCE = 50;
        public static final int AREA_WITHOUT_TRAFFIC = 10;
        public static final int ANIMATION_FRAME_RATE = 30;

        private SharedPreferences mPref;
        private Resources mRes;

        private WindowManager.LayoutParams mRootLayoutParams;

        private int mTouchStartX, mTouchStartY;
        private long mTouchStartTime;
        private int mPrevDragX, mPrevDragY;
        private int mScreenWidth;
        private int mScreenHeight;
        private ImageView mTrayIcon;
        private ImageView mTrayIconBackground;
        /**
         * True while the background is expanded at an edge. A drag into the middle band collapses
         * it, and the snap expands it again.
         */
        private boolean mIsPlaced = true;
        /**
         * Read and written directly by OverlayManager.onTouch. moveToView sets it on entry to the
         * target.
         */
        private boolean mIsIntoRemoveIcon = false;
        private int mDestX;
        private int mDestY;
        private Handler mAnimationHandler = new Handler();
        /**
         * Each frame keeps two thirds of the remaining distance to the destination, stopping once
         * both axes are under 2 px away. From x=300 to 0 it visits 200, 133, 88, 58, 38, 25, 16,
         * 10, 6, 4, 2, 1 and then sets x to 0.
         */
        private Runnable mAnimationTask = new Runnable() {
            @Override
            public void run() {
                shiftRootLayout();

                if (Math.abs(mRootLayoutParams.x - mDestX) < 2 &&
                        Math.abs(mRootLayoutParams.y - mDestY) < 2) {
                    mRootLayoutParams.x = mDestX;
                    mRootLayoutParams.y = mDestY;
                    if (isShown())
                        mViewManagerListener.updateViewLayout(TrayIconView.this, getRootLayoutParams());
                    stopAnimationTask();
                    // Only a collapsed icon is re-expanded. The background side is chosen again
                    // for the final position first.
                    if (!mIsPlaced) {
                        initLayoutParams();
                        startAnimationExpand();
                        mIsPlaced = true;
                    }
                } else {
                    mAnimationHandler.postDelayed(mAnimationTask, ANIMATION_FRAME_RATE);
                }
            }
        };

        private ViewManager mViewManagerListener;

        public TrayIconView(Context context) {
            super(context);
            initView(context);
        }

        public TrayIconView(Context context, ViewManager viewManagerListener) {
            super(context);
            mViewManagerListener = viewManagerListener;
            initView(context);
        }

        private static int getLayoutType() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
            return WindowManager.LayoutParams.TYPE_PHONE;
        }

        /**
         * On the left half of the screen the scale pivot is the background's right edge, otherwise
         * its left edge.
         */
        private float getPivotXValue() {
            return mRootLayoutParams.x < mScreenWidth / 2 ? 1f : 0f;
        }

        private void initView(Context context) {
            inflate(getContext(), R.layout.tray_icon_layout, this);
            mTrayIcon = (ImageView) findViewById(R.id.tray_icon);
            mTrayIconBackground = (ImageView) findViewById(R.id.tray_icon_background);
            mPref = PreferenceManager.getDefaultSharedPreferences(context);
            mRes = context.getResources();

            // Not focusable, so key input stays with other windows, but unlike the remove window
            // it receives touches.
            mRootLayoutParams = new WindowManager.LayoutParams(
                    (int) mRes.getDimension(R.dimen.tray_icon_base_size_x),
                    (int) mRes.getDimension(R.dimen.tray_icon_base_size_y),
                    getLayoutType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                    PixelFormat.TRANSLUCENT);
        }

        /**
         * True when x is more than 10 px from both side edges. With a 1080 px screen and a 150 px
         * wide view, that is x from 11 to 919.
         */
        private boolean isTraffic() {
            int maxXPos = mScreenWidth - getWidth() - AREA_WITHOUT_TRAFFIC;

            return mRootLayoutParams.x > AREA_WITHOUT_TRAFFIC &&
                    mRootLayoutParams.x < maxXPos;
        }

        public WindowManager.LayoutParams getRootLayoutParams() {
            return mRootLayoutParams;
        }

        public ImageView getTrayIcon() {
            return mTrayIcon;
        }

        public void init(Context context) {
            final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

            mScreenWidth = displayMetrics.widthPixels;
            mScreenHeight = displayMetrics.heightPixels;

            int iconSize = (int) mRes.getDimension(R.dimen.tray_icon_background_size);

            mRootLayoutParams.gravity = Gravity.START | Gravity.TOP;
            if (mRes.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Defaults to the right edge, vertically centred. Before the view is laid out
                // getWidth() is 0, so the default x equals the screen width.
                mRootLayoutParams.x = mPref.getInt("tray_icon_x_position_land", mScreenWidth - getWidth());
                mRootLayoutParams.y = mPref.getInt("tray_icon_y_position_land", mScreenHeight / 2 - iconSize / 2);
            } else {
                mRootLayoutParams.x = mPref.getInt("tray_icon_x_position", mScreenWidth - getWidth());
                mRootLayoutParams.y = mPref.getInt("tray_icon_y_position", mScreenHeight / 2 - iconSize / 2);
            }

            initLayoutParams();
        }

        /**
         * Puts the background on the START side when the window is on the right half and on END
         * otherwise. For example, x=900 on a 1080 px screen gives START.
         */
        public void initLayoutParams() {
            setLayoutParamsByGravity(mRootLayoutParams.x > mScreenWidth / 2 ? Gravity.START : Gravity.END);
        }

        /**
         * Compares against the point and time that onTouch recorded on ACTION_DOWN.
         */
        public boolean isClick(int x, int y) {
            int xDiff = Math.abs(mTouchStartX - x);
            int yDiff = Math.abs(mTouchStartY - y);

            long touchTime = System.currentTimeMillis() - mTouchStartTime;

            if (touchTime < CLICK_TIME && xDiff < TRAY_MIN_DRAG_DISTANCE &&
                    yDiff < TRAY_MIN_DRAG_DISTANCE) {
                return true;
            }

            return false;
        }

        /**
         * Ignores moves that still count as a tap, so small early wobbles do not shift the icon.
         * The first real move jumps by the whole distance from the down point.
         */
        public void move(int x, int y) {
            if (isClick(x, y))
                return;

            shiftRootLayoutX(x - mPrevDragX);
            shiftRootLayoutY(y - mPrevDragY);

            mPrevDragX = x;
            mPrevDragY = y;

            if (isShown())
                mViewManagerListener.updateViewLayout(this, getRootLayoutParams());

            // Collapses once per drag, when the icon first leaves the edge margins.
            if (mIsPlaced && isTraffic()) {
                startAnimationCollapse();
                mIsPlaced = false;
            }
        }

        public void moveToView() {
            mIsIntoRemoveIcon = true;
        }

        /**
         * Only ACTION_DOWN is handled here. The return value is not used by OverlayManager.
         */
        public boolean onTouch(MotionEvent event) {
            final int action = event.getActionMasked();

            final int x = (int) event.getRawX();
            final int y = (int) event.getRawY();

            switch (action) {

                case MotionEvent.ACTION_DOWN:
                    mTouchStartTime = System.currentTimeMillis();
                    mPrevDragX = x;
                    mTouchStartX = x;
                    mPrevDragY = y;
                    mTouchStartY = y;
                    return true;

            }

            return false;
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }

        /**
         * Sizes the background to tray_icon_background_size, vertically centred, on the given
         * horizontal side.
         */
        public void setLayoutParamsByGravity(int gravity) {
            int size = (int) getResources().getDimension(R.dimen.tray_icon_background_size);
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
            params.gravity = gravity | Gravity.CENTER_VERTICAL;
            mTrayIconBackground.setLayoutParams(params);
        }

        public void shiftRootLayout() {
            // Integer division truncates toward zero, so the remaining distance shrinks from
            // either side of the destination.
            mRootLayoutParams.x = (mRootLayoutParams.x - mDestX) * 2 / 3 + mDestX;
            mRootLayoutParams.y = (mRootLayoutParams.y - mDestY) * 2 / 3 + mDestY;

            if (isShown())
                mViewManagerListener.updateViewLayout(this, getRootLayoutParams());
        }

        /**
         * Fractional deltas are truncated when added to the int position.
         */
        public void shiftRootLayoutX(float deltaX) {
            mRootLayoutParams.x = (int) (mRootLayoutParams.x + deltaX);
        }

        public void shiftRootLayoutY(float deltaY) {
            mRootLayoutParams.y = (int) (mRootLayoutParams.y + deltaY);
        }

        public void startAnimationCollapse() {
            // fillAfter keeps the background at 38.5% scale until startAnimationExpand runs.
            float scale = 0.385F;
            final ScaleAnimation scaleAnimation = new ScaleAnimation(1f, scale, 1f, scale,
                    Animation.RELATIVE_TO_SELF, getPivotXValue(),
                    Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setFillAfter(true);
            scaleAnimation.setDuration(100);

            mTrayIconBackground.startAnimation(scaleAnimation);
        }

        public void startAnimationExpand() {
            float scale = 0.385F;
            final ScaleAnimation scaleAnimation = new ScaleAnimation(scale, 1f, scale, 1f,
                    Animation.RELATIVE_TO_SELF, getPivotXValue(),
                    Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setFillAfter(true);
            scaleAnimation.setDuration(100);

            mTrayIconBackground.startAnimation(scaleAnimation);
        }

        public void stopAnimationTask() {
            // Removes everything pending on this Handler, including a queued snap frame.
            mAnimationHandler.removeCallbacksAndMessages(null);
        }

        /**
         * Snaps to x=0 when left of the screen's middle, otherwise to the right edge, keeping y.
         * For example, with a 1080 px screen, a 150 px wide view and x=600, the destination is
         * 930.
         */
        public void stopMove() {
            int x = mRootLayoutParams.x;
            int maxX = mScreenWidth / 2;
            mDestX = x < maxX ? 0 : mScreenWidth - getWidth();
            mDestY = mRootLayoutParams.y;

            String xField, yField;
            final SharedPreferences.Editor editor = mPref.edit();

            if (mRes.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                xField = "tray_icon_x_position_land";
                yField = "tray_icon_y_position_land";
            } else {
                xField = "tray_icon_x_position";
                yField = "tray_icon_y_position";
            }

            // The destination, not the current position, is saved, so the next init places the
            // icon where this snap ends.
            editor.putInt(xField, mDestX);
            editor.putInt(yField, mDestY);
            editor.apply();

            // The first snap frame runs 30 ms later and then reposts itself until it arrives.
            mAnimationHandler.postDelayed(mAnimationTask, ANIMATION_FRAME_RATE);
        }
    }
}
