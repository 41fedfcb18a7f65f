/*
 * Adds a "vline" mode to the fast scroller, in which both arrow buttons become non-clickable,
 * background-free images tinted by whether the list can still scroll toward them. setVLine
 * switches dimensions, colors and arrow buttons between the two modes. createArrowButton keeps the
 * arrow images in vline mode, and checkArrow retints them after each layout and each mode change.
 * disableScrollArrowButton drops those references, so checkArrow does nothing until new arrows
 * exist.
 */
package com.telvitor.recyclerview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.telvitor.utils.R;
import com.telvitor.utils.Utils;

public class IndicatorRecyclerFastScroller extends RecyclerFastScroller {

    /**
     * Scale applied to the bar width of vline arrows before the padding is added; for example, 40
     * px becomes 30.6 px plus the padding.
     */
    private static final float HEIGHT_MULTIPLY = 0.765f;
    private final ColorFilter mDisabledColorFilter;
    private final ColorFilter mEnabledColorFilter;
    private ImageView mTopImageView;
    private ImageView mBottomImageView;
    private int mHeightPadding;
    private boolean mIsVline;

    public IndicatorRecyclerFastScroller(Context context) {
        this(context, null);
    }

    public IndicatorRecyclerFastScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorRecyclerFastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Built once and reused so checkArrow can compare the current filter with equals; SRC_ATOP
        // paints the color only over the drawable's opaque pixels.
        mDisabledColorFilter = new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.recyclerDisabledArrowColor), PorterDuff.Mode.SRC_ATOP);
        mEnabledColorFilter = new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.recyclerEnabledArrowColor), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * canScrollVertically(-1) tests for content above and (1) for content below. A filter is
     * replaced only when the image holds a different one, so layouts with unchanged scroll state
     * leave both images untouched.
     */
    private void checkArrow() {
        if (mTopImageView == null || mBottomImageView == null || mRecyclerView == null) {
            return;
        }
        if (mRecyclerView.canScrollVertically(-1)) {

            if (!mEnabledColorFilter.equals(mTopImageView.getColorFilter())) {
                mTopImageView.setColorFilter(mEnabledColorFilter);
            }
        } else {
            if (!mDisabledColorFilter.equals(mTopImageView.getColorFilter())) {
                mTopImageView.setColorFilter(mDisabledColorFilter);
            }
        }
        if (mRecyclerView.canScrollVertically(1)) {
            if (!mEnabledColorFilter.equals(mBottomImageView.getColorFilter())) {
                mBottomImageView.setColorFilter(mEnabledColorFilter);
            }
        } else {
            if (!mDisabledColorFilter.equals(mBottomImageView.getColorFilter())) {
                mBottomImageView.setColorFilter(mDisabledColorFilter);
            }
        }
    }

    /**
     * Computed lazily and cached, with 0 meaning not yet computed.
     */
    private int getHeightPadding() {
        if (mHeightPadding == 0)
            mHeightPadding = Utils.dpToPix(getContext(), 5);
        return mHeightPadding;
    }

    @Override
    protected View createArrowButton(float touchTargetWidth, float scrollBarWidth, int paddingStart, boolean scrollUp) {
        float _scrollBarWidth = mIsVline ? scrollBarWidth * HEIGHT_MULTIPLY + getHeightPadding() : scrollBarWidth;
        View arrow = super.createArrowButton(touchTargetWidth, _scrollBarWidth, paddingStart, scrollUp);

        if (mIsVline && arrow instanceof ImageView) {
            ImageView imageView = (ImageView) arrow;
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // The extra padding goes below the up arrow's image and above the down arrow's.
            if (scrollUp) {
                mTopImageView = imageView;
                imageView.setPaddingRelative(imageView.getPaddingStart(), imageView.getPaddingTop(),
                        imageView.getPaddingEnd(), imageView.getPaddingBottom() + getHeightPadding());
            } else {
                mBottomImageView = imageView;
                imageView.setPaddingRelative(imageView.getPaddingStart(), imageView.getPaddingTop() + getHeightPadding(),
                        imageView.getPaddingEnd(), imageView.getPaddingBottom());
            }
            arrow.setClickable(false);
            arrow.setBackground(null);
        }

        return arrow;
    }

    @Override
    void disableScrollArrowButton() {
        super.disableScrollArrowButton();
        mTopImageView = null;
        mBottomImageView = null;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Scroll state can change with any layout, so the arrows are retinted here.
        super.onLayout(changed, l, t, r, b);
        checkArrow();
    }

    @Override
    public void setVLine(boolean vLine) {
        mIsVline = vLine;

        final Context context = getContext();
        final Resources resources = context.getResources();
        int touchWidth;
        int barColor;
        int handleColor;
        int handlePressedColor;

        final int handleWidthRes;
        if (mIsVline) {
            handleWidthRes = R.dimen.recycler_fast_scroller_handle_width_vline;
            touchWidth = resources.getDimensionPixelSize(R.dimen.recycler_fast_scroller_touch_target_width_vline);
            setArrowButtonSize(touchWidth);
            enableScrollArrowButton();

            barColor = RecyclerFastScrollerUtils.resolveColor(context, R.attr.colorControlNormal);
            handleColor = RecyclerFastScrollerUtils.resolveColor(context, R.attr.colorControlNormal);
            handlePressedColor = RecyclerFastScrollerUtils.resolveColor(context, R.attr.colorAccent);
        } else {
            disableScrollArrowButton();
            handleWidthRes = R.dimen.recycler_fast_scroller_handle_width;
            touchWidth = resources.getDimensionPixelSize(R.dimen.recycler_fast_scroller_touch_target_width);
            barColor = ContextCompat.getColor(context, R.color.recyclerFastScrollerBarColor);
            handleColor = ContextCompat.getColor(context, R.color.recyclerFastScrollerHandleNormalColor);
            handlePressedColor = ContextCompat.getColor(context, R.color.recyclerFastScrollerHandlePressedColor);
        }
        setHandleWidth(!mIsVline ? resources.getDimensionPixelSize(handleWidthRes) : touchWidth);
        setTouchTargetWidth(touchWidth);
        setBarColor(barColor);
        setHandleNormalColor(handleColor);
        setHandlePressedColor(handlePressedColor);
        checkArrow();
    }
}
