/*
 * A ConstraintLayout that pairs a fast scroller with up and down arrow buttons for a RecyclerView.
 * attachToRecyclerView registers an adapter observer, and every data change posts a check of
 * whether the list can scroll either way. When it cannot, the whole view goes GONE and the
 * listener hears false; when it can, the view returns and the listener hears true. Arrow clicks
 * page the list by about one screen, smoothly for a SmoothScrollerLayoutManager and by a jump for
 * a plain LinearLayoutManager. Button paddings come from XML attributes, and the public config
 * methods toggle the buttons, the paddings and the vertical-line mode.
 */
package com.telvitor.dashlinq.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.dashlinq.R;
import com.telvitor.recyclerview.RecyclerFastScroller;
import com.telvitor.recyclerview.SmoothScrollerLayoutManager;
import com.telvitor.utils.Utils;
import com.telvitor.utils.ViewUtils;

public class RecyclerViewScroller extends ConstraintLayout {

    private RecyclerFastScroller mRecyclerFastScroller;
    private View mArrowUpButton;
    private View mArrowDownButton;

    private RecyclerView mAttachedRecyclerView;
    private IVisibleScrollListener mVisibleScrollListener;

    /**
     * Any change in item count or content can change whether the list overflows, so every callback
     * re-runs the same visibility check instead of looking at the range.
     */
    private RecyclerView.AdapterDataObserver mDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateViewsStateByScroll();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            updateViewsStateByScroll();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateViewsStateByScroll();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            updateViewsStateByScroll();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateViewsStateByScroll();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            updateViewsStateByScroll();
        }
    };

    /**
     * Built from code with no attribute set, so the arrow paddings stay at whatever the inflated
     * layout gives them.
     */
    public RecyclerViewScroller(Context context) {
        super(context);
        initView(context);
    }

    public RecyclerViewScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        readAttributes(attrs, 0);
    }

    public RecyclerViewScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
        readAttributes(attrs, defStyleAttr);
    }

    /**
     * Gives both arrows the same padding. applyScrollButtonsSideMargins calls it with zeros, which
     * clears the top and bottom paddings set by readAttributes.
     */
    private void addArrowButtonsPaddings(int left, int top, int right, int bottom) {
        mArrowUpButton.setPadding(left, top, right, bottom);
        mArrowDownButton.setPadding(left, top, right, bottom);
    }

    /**
     * The layout is inflated into this view. Later methods use the three fields without null
     * checks, so the layout must contain all three ids.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(com.telvitor.dashlinq.R.layout.recycler_view_scroller_layout, this);
        mRecyclerFastScroller = findViewById(com.telvitor.dashlinq.R.id.scroller);
        mArrowUpButton = findViewById(com.telvitor.dashlinq.R.id.arrowUpButton);
        mArrowDownButton = findViewById(com.telvitor.dashlinq.R.id.arrowDownButton);
    }

    /**
     * Styleable index 1 is read as left, 3 as top, 2 as right and 0 as bottom; each defaults to
     * dpToPix(context, 0). The values are copied out before recycle(). The fast scroller gets only
     * the side paddings, the up arrow also gets the top one, and the down arrow also gets the
     * bottom one.
     */
    private void readAttributes(AttributeSet attr, int defStyle) {
        final Context context = getContext();
        TypedArray a = context.obtainStyledAttributes(attr, com.telvitor.utils.R.styleable.RecyclerViewScroller, defStyle, defStyle);
        final int arrowButtonLeftPadding = a.getDimensionPixelSize(1, Utils.dpToPix(context, 0));
        final int arrowButtonTopPadding = a.getDimensionPixelSize(3, Utils.dpToPix(context, 0));
        final int arrowButtonRightPadding = a.getDimensionPixelSize(2, Utils.dpToPix(context, 0));
        final int arrowButtonBottomPadding = a.getDimensionPixelSize(0, Utils.dpToPix(context, 0));
        a.recycle();
        mRecyclerFastScroller.setPadding(arrowButtonLeftPadding, 0, arrowButtonRightPadding, 0);
        mArrowUpButton.setPadding(arrowButtonLeftPadding, arrowButtonTopPadding, arrowButtonRightPadding, 0);
        mArrowDownButton.setPadding(arrowButtonLeftPadding, 0, arrowButtonRightPadding, arrowButtonBottomPadding);
    }

    /**
     * Pages forward. It does nothing when no list is attached or when the layout manager is
     * neither type tested below.
     */
    private void scrollDown() {
        if (mAttachedRecyclerView != null) {
            RecyclerView.LayoutManager layoutManager = mAttachedRecyclerView.getLayoutManager();
            // Tested before LinearLayoutManager, so a manager that matches both takes this smooth
            // path. enableSnapToStart is called before the scroll begins.
            if (layoutManager instanceof SmoothScrollerLayoutManager) {
                SmoothScrollerLayoutManager linearLayoutManager = (SmoothScrollerLayoutManager) layoutManager;

                int position = linearLayoutManager.findLastVisibleItemPosition();
                linearLayoutManager.enableSnapToStart();
                mAttachedRecyclerView.smoothScrollToPosition(position);
            } else if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;

                int lastVisible = linearLayoutManager.findLastVisibleItemPosition();

                View firstVisibleView = layoutManager.findViewByPosition(lastVisible);
                int offset = 0;
                // An item counts as fully shown when its bottom is at or above the list height
                // minus the bottom padding.
                if (firstVisibleView != null && firstVisibleView.getBottom() <= mAttachedRecyclerView.getHeight() - mAttachedRecyclerView.getPaddingBottom()) {
                    // When the item is fully shown, a negative offset of its full height puts it
                    // just above the top edge. The next item then starts the page, e.g. a 60 px
                    // item gets offset -60. A partly shown item starts the page itself.
                    offset = -(firstVisibleView.getHeight());
                }

                linearLayoutManager.scrollToPositionWithOffset(lastVisible, offset);
            }
        }
    }

    /**
     * Pages backward, mirroring scrollDown: the smooth path targets the first visible item with
     * enableSnapToEnd.
     */
    private void scrollUp() {
        if (mAttachedRecyclerView != null) {
            RecyclerView.LayoutManager layoutManager = mAttachedRecyclerView.getLayoutManager();
            if (layoutManager instanceof SmoothScrollerLayoutManager) {
                SmoothScrollerLayoutManager linearLayoutManager = (SmoothScrollerLayoutManager) layoutManager;

                int position = linearLayoutManager.findFirstVisibleItemPosition();
                linearLayoutManager.enableSnapToEnd();
                mAttachedRecyclerView.smoothScrollToPosition(position);
            } else if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;

                int firstVisible = linearLayoutManager.findFirstVisibleItemPosition();
                if (firstVisible == 0) {
                    linearLayoutManager.scrollToPosition(firstVisible);
                } else {
                    // The target is one visible-count above the first visible item. For example,
                    // first 10 and last 15 give 10 - 5 = 5. First 3 and last 9 give -3, which is
                    // clamped to 0.
                    int lastVisible = linearLayoutManager.findLastVisibleItemPosition();
                    int difference = lastVisible - firstVisible;
                    int needShowItem = firstVisible - difference;
                    if (needShowItem >= 0) {
                        linearLayoutManager.scrollToPosition(needShowItem);
                    } else {
                        linearLayoutManager.scrollToPosition(0);
                    }
                }
            }
        }
    }

    private void setVline() {
        mRecyclerFastScroller.setVLine(true);
    }

    /**
     * The check is posted so it runs after pending layout, when canScrollVertically reflects the
     * new data. The field is checked again inside because attachToRecyclerView(null) may clear it
     * before the runnable runs. The listener is called on every run, even when visibility did not
     * change.
     */
    private void updateViewsStateByScroll() {
        if (mAttachedRecyclerView == null) {
            return;
        }

        mAttachedRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (mAttachedRecyclerView == null) {
                    return;
                }
                if (mAttachedRecyclerView.canScrollVertically(1) || mAttachedRecyclerView.canScrollVertically(-1)) {
                    if (getVisibility() != View.VISIBLE) {
                        // The fast scroller is told to show only on the switch from hidden to
                        // visible, not on each data change.
                        mRecyclerFastScroller.show(false);
                        setVisibility(View.VISIBLE);
                    }
                    if (mVisibleScrollListener != null) {
                        mVisibleScrollListener.onResult(true);
                    }
                } else {
                    if (getVisibility() != View.GONE) {
                        setVisibility(View.GONE);
                    }
                    if (mVisibleScrollListener != null) {
                        mVisibleScrollListener.onResult(false);
                    }
                }
            }
        });
    }

    /**
     * Pads this view by 6 dp left and right. removeSidePaddings clears it again.
     */
    public void addSidePaddings() {
        int sidePadding = Utils.dpToPix(getContext(), 6);
        setPadding(sidePadding, 0, sidePadding, 0);
    }

    /**
     * Sets equal left and right margins on both arrows and reassigns the params so layout picks
     * them up. It then zeroes the arrow paddings, replacing the attribute paddings with these
     * margins.
     */
    public void applyScrollButtonsSideMargins(int marginsDp) {
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mArrowUpButton.getLayoutParams();
        if (marginLayoutParams != null) {
            marginLayoutParams.leftMargin = marginsDp;
            marginLayoutParams.rightMargin = marginsDp;
            mArrowUpButton.setLayoutParams(marginLayoutParams);
        }
        marginLayoutParams = (ViewGroup.MarginLayoutParams) mArrowDownButton.getLayoutParams();
        if (marginLayoutParams != null) {
            marginLayoutParams.leftMargin = marginsDp;
            marginLayoutParams.rightMargin = marginsDp;
            mArrowDownButton.setLayoutParams(marginLayoutParams);
        }
        addArrowButtonsPaddings(0, 0, 0, 0);
    }

    /**
     * Re-attaching moves the observer from the old adapter to the new one. If the old list has no
     * adapter, or the observer was never registered, the unregister call throws and the exception
     * is swallowed.
     */
    public void attachToRecyclerView(RecyclerView recyclerViewList) {
        if (mAttachedRecyclerView != null) {
            try {
                mAttachedRecyclerView.getAdapter().unregisterAdapterDataObserver(mDataObserver);
            } catch (Exception e) {
            }
        }

        // Only an adapter present at this moment is observed; an adapter set on the list later
        // gets no observer. Passing null detaches, and the next posted check then stops early.
        if (recyclerViewList != null && recyclerViewList.getAdapter() != null) {
            recyclerViewList.getAdapter().registerAdapterDataObserver(mDataObserver);
        }

        mAttachedRecyclerView = recyclerViewList;
        mRecyclerFastScroller.attachRecyclerView(recyclerViewList);

        updateViewsStateByScroll();
    }

    /**
     * In vertical-line mode the buttons are shown with click handling, the fast scroller switches
     * to its VLine style, and 6 dp side padding is added. Otherwise only the buttons are hidden.
     */
    public void defaultConfigByVLine(boolean isVLine) {
        if (isVLine) {
            showButtons();
            setVline();
            addSidePaddings();
        } else {
            hideButtons();
        }
    }

    public void enableFocusForScrollButtons() {
        mArrowUpButton.setFocusable(true);
        mArrowDownButton.setFocusable(true);
        mArrowUpButton.setBackgroundResource(R.drawable.key_selectable_drawable);
        mArrowDownButton.setBackgroundResource(R.drawable.key_selectable_drawable);
    }

    public RecyclerFastScroller getFastScroller() {
        return mRecyclerFastScroller;
    }

    /**
     * Hides the buttons but leaves any click listeners set by showButtons in place.
     */
    public void hideButtons() {
        ViewUtils.setVisibility(mArrowUpButton, View.GONE);
        ViewUtils.setVisibility(mArrowDownButton, View.GONE);
    }

    public void removeSidePaddings() {
        setPadding(0, 0, 0, 0);
    }

    public void setHidingEnabled(boolean enabled) {
        mRecyclerFastScroller.setHidingEnabled(enabled);
    }

    public void setVisibleScrollListener(IVisibleScrollListener listener) {
        mVisibleScrollListener = listener;
    }

    /**
     * Each call makes a fresh listener that replaces the previous one on both buttons. Dispatch is
     * by view id, so the two arrows need distinct ids.
     */
    public void showButtons() {
        ViewUtils.setVisibility(mArrowUpButton, View.VISIBLE);
        ViewUtils.setVisibility(mArrowDownButton, View.VISIBLE);
        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == mArrowUpButton.getId()) {
                    scrollUp();
                } else if (v.getId() == mArrowDownButton.getId()) {
                    scrollDown();
                }
            }
        };
        mArrowUpButton.setOnClickListener(buttonListener);
        mArrowDownButton.setOnClickListener(buttonListener);
    }

    /**
     * onResult(true) means the attached list can scroll in at least one direction and this view is
     * visible.
     */
    interface IVisibleScrollListener {

        void onResult(boolean isVisible);
    }
}
