/*
 * Draws a scroll bar beside a RecyclerView and keeps its handle in step with the list: the scroll
 * listener and onLayout call updateHandle, which sizes the handle by extent over range and places
 * it by offset over the scrollable part. Dragging the handle runs the same ratio backwards in
 * scrollToHandleY. show and postHide share the mHide runnable, so every show or release restarts
 * the hide delay. Until attachRecyclerView is called, the handle keeps zero height.
 */
package com.telvitor.recyclerview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.utils.R;

/**
 * Fast scroller for a RecyclerView: a bar with a draggable handle sized and placed by the list's
 * scroll extent and offset, and (in vline mode) arrow buttons above and below that scroll by a
 * page. With hiding enabled it slides out of view a while after the list stops scrolling.
 */
public class RecyclerFastScroller extends FrameLayout {

    /**
     * How long the scroller stays visible after the last scroll or handle release before mHide
     * runs.
     */
    private static final int HIDE_DELAY_MS = 1500;
    /**
     * The smallest handle height in dp, converted with the screen density in getHandleHeight so
     * that a long list still leaves a handle to grab.
     */
    private static final int MIN_HANDLE_HEIGHT_DP = 48;

    protected RecyclerView mRecyclerView;
    private final View mBar;
    private final View mHandle;
    private View mArrowUp;
    private View mArrowDown;
    /**
     * The height of each arrow button; it starts at the touch target width, so the arrows are
     * square unless setArrowButtonSize changes it.
     */
    private int mArrowButtonSize;
    private int mTouchTargetWidth;
    private int mHandleWidth;
    private int mHandleNormalColor;
    private int mHandlePressedColor;
    private boolean mHidingEnabled = true;
    private View.OnTouchListener mOnHandleTouchListener;
    /**
     * Where in the handle the finger went down, kept so that the handle's top doesn't jump to the
     * finger when dragging starts.
     */
    private float mHandleTouchOffset;

    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            // A held handle is never hidden; its release posts mHide again.
            if (!mHandle.isPressed()) {
                animate().translationX(getWidth()).setDuration(200).start();
            }
        }
    };

    private final RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // RecyclerView also calls this with dx and dy of 0 after a layout changes the visible
            // range; the handle then follows without the bar being shown.
            updateHandle();
            if (dy != 0) {
                show(true);
            }
        }
    };

    public RecyclerFastScroller(Context context) {
        this(context, null);
    }

    public RecyclerFastScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerFastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchTargetWidth = getResources().getDimensionPixelSize(R.dimen.recycler_fast_scroller_touch_target_width);
        mHandleWidth = getResources().getDimensionPixelSize(R.dimen.recycler_fast_scroller_handle_width);
        mArrowButtonSize = mTouchTargetWidth;
        mHandleNormalColor = ContextCompat.getColor(context, R.color.recyclerFastScrollerHandleNormalColor);
        mHandlePressedColor = ContextCompat.getColor(context, R.color.recyclerFastScrollerHandlePressedColor);

        mBar = new View(context);
        mBar.setBackgroundColor(ContextCompat.getColor(context, R.color.recyclerFastScrollerBarColor));
        mHandle = new View(context);
        mHandle.setBackgroundColor(mHandleNormalColor);
        // The bar and handle share the end edge and width; the handle starts with zero height
        // until updateHandle sizes it.
        addView(mBar, new LayoutParams(mHandleWidth, LayoutParams.MATCH_PARENT, Gravity.END));
        addView(mHandle, new LayoutParams(mHandleWidth, 0, Gravity.END | Gravity.TOP));

        mHandle.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The outside listener only observes: its return value is ignored and the handling
                // below goes on.
                if (mOnHandleTouchListener != null) {
                    mOnHandleTouchListener.onTouch(v, event);
                }
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        mHandle.setPressed(true);
                        mHandle.setBackgroundColor(mHandlePressedColor);
                        mHandleTouchOffset = event.getY();
                        removeCallbacks(mHide);
                        // Claiming the down event is what brings the moves and the release to this
                        // listener.
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Screen y minus the bar's screen top gives y within the bar, and
                        // subtracting the grab offset gives the handle's new top: finger at 530,
                        // bar top 100 and offset 30 give 400.
                        scrollToHandleY(event.getRawY() - getRawTop() - mHandleTouchOffset);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mHandle.setPressed(false);
                        mHandle.setBackgroundColor(mHandleNormalColor);
                        // The hide delay starts only on release, since ACTION_DOWN cancelled it.
                        postHide();
                        return true;
                }
                return false;
            }
        });
    }

    private float getRawTop() {
        int[] location = new int[2];
        // In screen coordinates, to match getRawY in the move handling; the bar's top margin is
        // included, so arrows above it are accounted for.
        mBar.getLocationOnScreen(location);
        return location[1];
    }

    public void attachRecyclerView(RecyclerView recyclerView) {
        if (mRecyclerView != null) {
            mRecyclerView.removeOnScrollListener(mOnScrollListener);
        }
        mRecyclerView = recyclerView;
        mRecyclerView.addOnScrollListener(mOnScrollListener);
        updateHandle();
    }

    /**
     * Slides the scroller into view and, with hiding enabled, hides it again after a delay.
     */
    public void show(boolean animate) {
        removeCallbacks(mHide);
        if (animate) {
            animate().translationX(0).setDuration(200).start();
        } else {
            animate().cancel();
            setTranslationX(0);
        }
        postHide();
    }

    private void postHide() {
        removeCallbacks(mHide);
        if (mHidingEnabled) {
            postDelayed(mHide, HIDE_DELAY_MS);
        }
    }

    public void setHidingEnabled(boolean hidingEnabled) {
        mHidingEnabled = hidingEnabled;
        if (hidingEnabled) {
            postHide();
        } else {
            removeCallbacks(mHide);
            // show(false) puts the bar back at once; its postHide does nothing now that hiding is
            // off.
            show(false);
        }
    }

    public void setOnHandleTouchListener(View.OnTouchListener listener) {
        mOnHandleTouchListener = listener;
    }

    /**
     * In vline mode the arrow buttons are shown.
     */
    public void setVLine(boolean vLine) {
        if (vLine) {
            enableScrollArrowButton();
        } else {
            disableScrollArrowButton();
        }
    }

    public void setHandleWidth(int width) {
        mHandleWidth = width;
        // Both widths change together so the handle stays exactly over the bar; onMeasure also
        // uses the new width.
        mHandle.getLayoutParams().width = width;
        mBar.getLayoutParams().width = width;
        requestLayout();
    }

    public void setTouchTargetWidth(int width) {
        mTouchTargetWidth = width;
        // Only the measured width follows; arrow buttons already created keep their old width
        // until setVLine(true) rebuilds them.
        requestLayout();
    }

    public void setBarColor(int color) {
        mBar.setBackgroundColor(color);
    }

    public void setHandleNormalColor(int color) {
        mHandleNormalColor = color;
        if (!mHandle.isPressed()) {
            mHandle.setBackgroundColor(color);
        }
    }

    public void setHandlePressedColor(int color) {
        mHandlePressedColor = color;
        if (mHandle.isPressed()) {
            mHandle.setBackgroundColor(color);
        }
    }

    void setArrowButtonSize(int size) {
        mArrowButtonSize = size;
    }

    /**
     * An arrow button mTouchTargetWidth wide and scrollBarWidth high that scrolls the list by its
     * height up or down.
     */
    protected View createArrowButton(float touchTargetWidth, float scrollBarWidth, int paddingStart, final boolean scrollUp) {
        ImageView arrow = new ImageView(getContext());
        arrow.setImageResource(R.drawable.ic_arrow_down_scroll_bar);
        // One down-arrow image serves both buttons; turning it 180 degrees makes the up arrow.
        arrow.setRotation(scrollUp ? 180 : 0);
        arrow.setPaddingRelative(paddingStart, 0, 0, 0);
        arrow.setBackground(new ColorDrawable(0));
        arrow.setLayoutParams(new LayoutParams((int) touchTargetWidth, (int) scrollBarWidth,
                Gravity.END | (scrollUp ? Gravity.TOP : Gravity.BOTTOM)));
        arrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRecyclerView != null) {
                    // A page is the list's own height: on an 800 px list each click scrolls 800
                    // px, smoothly.
                    int page = mRecyclerView.getHeight();
                    mRecyclerView.smoothScrollBy(0, scrollUp ? -page : page);
                }
            }
        });
        return arrow;
    }

    void enableScrollArrowButton() {
        disableScrollArrowButton();
        mArrowUp = createArrowButton(mTouchTargetWidth, mArrowButtonSize, 0, true);
        mArrowDown = createArrowButton(mTouchTargetWidth, mArrowButtonSize, 0, false);
        addView(mArrowUp);
        addView(mArrowDown);
        int arrowHeight = mArrowUp.getLayoutParams().height;
        // The bar and handle start below the up arrow, and the bar ends above the down arrow.
        setBarMargins(arrowHeight, mArrowDown.getLayoutParams().height);
    }

    void disableScrollArrowButton() {
        if (mArrowUp != null) {
            removeView(mArrowUp);
            removeView(mArrowDown);
            mArrowUp = null;
            mArrowDown = null;
        }
        setBarMargins(0, 0);
    }

    private void setBarMargins(int top, int bottom) {
        LayoutParams lp = (LayoutParams) mBar.getLayoutParams();
        lp.topMargin = top;
        lp.bottomMargin = bottom;
        ((LayoutParams) mHandle.getLayoutParams()).topMargin = top;
        requestLayout();
        updateHandle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An exact width, the wider of touch target and handle plus horizontal padding; the height
        // request is passed through unchanged.
        int width = Math.max(mTouchTargetWidth, mHandleWidth) + getPaddingLeft() + getPaddingRight();
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The bar's height is known only after layout, so the handle is recomputed here.
        updateHandle();
    }

    private int getBarHeight() {
        return mBar.getHeight();
    }

    private int getHandleHeight() {
        if (mRecyclerView == null) {
            return 0;
        }
        int range = mRecyclerView.computeVerticalScrollRange();
        int barHeight = getBarHeight();
        // A list that reports no range fills the whole bar with the handle.
        if (range <= 0) {
            return barHeight;
        }
        int minHeight = (int) (MIN_HANDLE_HEIGHT_DP * getResources().getDisplayMetrics().density);
        // Extent over range scales the bar: bar 1000, extent 1000 and range 5000 give 200; at
        // density 2 the floor is 96 px, and the result never exceeds the bar.
        int height = (int) ((float) barHeight * mRecyclerView.computeVerticalScrollExtent() / range);
        return Math.min(barHeight, Math.max(minHeight, height));
    }

    /**
     * Moves and sizes the handle to match the list's scroll position.
     */
    private void updateHandle() {
        if (mRecyclerView == null) {
            return;
        }
        int handleHeight = getHandleHeight();
        LayoutParams lp = (LayoutParams) mHandle.getLayoutParams();
        // Assigned only when the height changed, since setLayoutParams requests a layout on every
        // call.
        if (lp.height != handleHeight) {
            lp.height = handleHeight;
            mHandle.setLayoutParams(lp);
        }
        int scrollable = mRecyclerView.computeVerticalScrollRange() - mRecyclerView.computeVerticalScrollExtent();
        int track = getBarHeight() - handleHeight;
        // Offset over scrollable, times the free track: range 5000, extent 1000 and offset 1000
        // give 0.25; a bar of 1000 less a handle of 200 leaves 800, so the handle moves 200 down.
        float fraction = scrollable > 0 ? (float) mRecyclerView.computeVerticalScrollOffset() / scrollable : 0f;
        mHandle.setTranslationY(track > 0 ? fraction * track : 0);
    }

    /**
     * Scrolls the list so that the handle's top lands at y (relative to the bar).
     */
    private void scrollToHandleY(float y) {
        if (mRecyclerView == null) {
            return;
        }
        int track = getBarHeight() - getHandleHeight();
        if (track <= 0) {
            return;
        }
        // Clamped so that dragging past either end stops at the list's first or last position.
        float fraction = Math.max(0f, Math.min(1f, y / track));
        int scrollable = mRecyclerView.computeVerticalScrollRange() - mRecyclerView.computeVerticalScrollExtent();
        int target = (int) (fraction * scrollable);
        // scrollBy takes a difference: y 400 on an 800 track is 0.5, so with 4000 scrollable the
        // target is 2000, and from offset 1000 the list scrolls by 1000.
        mRecyclerView.scrollBy(0, target - mRecyclerView.computeVerticalScrollOffset());
    }
}
