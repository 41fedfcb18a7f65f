/*
 * Builds a vertical column of an up arrow, a stretching spacer and a down arrow, and scrolls the
 * attached NestedScrollView by one visible page per click in the arrow's direction.
 * attachScrollView must be called before clicks have any effect; until then they are ignored.
 * defaultConfigByVLine only switches the arrows between shown and gone.
 * enableFocusForScrollButtons makes both arrows reachable by key focus.
 */
package com.telvitor.dashlinq.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import com.telvitor.dashlinq.R;
import com.telvitor.utils.ViewUtils;

/**
 * Page up / page down buttons beside a NestedScrollView, for head units driven by keys (V-Line);
 * elsewhere the buttons stay hidden. Counterpart of RecyclerViewScroller for plain scroll views.
 */
public class ScrollViewScroller extends LinearLayout {

    private final ImageView mArrowUpButton;
    private final ImageView mArrowDownButton;
    /**
     * Set only by attachScrollView; while null, the click listener returns without scrolling.
     */
    private NestedScrollView mScrollView;

    public ScrollViewScroller(Context context) {
        this(context, null);
    }

    public ScrollViewScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mArrowUpButton = addButton(context, R.drawable.ic_scroll_arrow_up);
        View space = new View(context);
        // Height 0 with weight 1 makes the spacer take all leftover height, which pushes the down
        // arrow to the bottom edge and keeps the up arrow at the top.
        addView(space, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        mArrowDownButton = addButton(context, R.drawable.ic_scroll_arrow_down);
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mScrollView == null) {
                    return;
                }
                // One page is the visible height of the scroll view.
                int page = mScrollView.getHeight();
                // One listener serves both arrows and tells them apart by the clicked view's
                // identity. For example, with a scroll view 480 px high, up scrolls by -480 and
                // down scrolls by +480.
                mScrollView.smoothScrollBy(0, v == mArrowUpButton ? -page : page);
            }
        };
        mArrowUpButton.setOnClickListener(listener);
        mArrowDownButton.setOnClickListener(listener);
    }

    private ImageView addButton(Context context, int icon) {
        ImageView button = new ImageView(context);
        button.setImageResource(icon);
        button.setScaleType(ImageView.ScaleType.CENTER);
        // The same width dimension is used for both width and height, so every arrow is a square
        // of that size.
        LayoutParams params = new LayoutParams(getResources().getDimensionPixelSize(R.dimen.arrow_scroll_bar_button_width),
                getResources().getDimensionPixelSize(R.dimen.arrow_scroll_bar_button_width));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        addView(button, params);
        return button;
    }

    public void attachScrollView(NestedScrollView scrollView) {
        mScrollView = scrollView;
    }

    /**
     * The buttons are shown on V-Line only.
     */
    public void defaultConfigByVLine(boolean isVLine) {
        // GONE, unlike INVISIBLE, also frees the arrows' space in the layout.
        ViewUtils.setVisibility(mArrowUpButton, isVLine ? VISIBLE : GONE);
        ViewUtils.setVisibility(mArrowDownButton, isVLine ? VISIBLE : GONE);
    }

    public void enableFocusForScrollButtons() {
        mArrowUpButton.setFocusable(true);
        mArrowDownButton.setFocusable(true);
        // The key-selectable background is set at the same time as focusability, so the highlight
        // drawable is only present on arrows that can take focus.
        mArrowUpButton.setBackgroundResource(R.drawable.key_selectable_drawable);
        mArrowDownButton.setBackgroundResource(R.drawable.key_selectable_drawable);
    }
}
