/*
 * Linear layout manager whose smooth scrolls run at a fixed speed per inch of screen. Each scroll
 * ends with the target snapped to the start or end, as last chosen by enableSnapToStart or
 * enableSnapToEnd, with start as the default. The inner scroller reads mSnapTo from the enclosing
 * manager whenever it is asked, so a change also reaches a scroll already running.
 */
package com.telvitor.recyclerview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public final class SmoothScrollerLayoutManager extends LinearLayoutManager {

    private int mSnapTo = LinearSmoothScroller.SNAP_TO_START;

    public SmoothScrollerLayoutManager(Context context) {
        super(context);
    }

    public SmoothScrollerLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public SmoothScrollerLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void enableSnapToEnd() {
        mSnapTo = LinearSmoothScroller.SNAP_TO_END;
    }

    public void enableSnapToStart() {
        mSnapTo = LinearSmoothScroller.SNAP_TO_START;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // Get a count of all item in the data set
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // A missing adapter counts as zero items, so the request is then ignored, as is any
        // position outside 0 to itemCount − 1.
        int itemCount = adapter != null ? adapter.getItemCount() : 0;

        if (position >= 0 && position < itemCount) {
            RecyclerView.SmoothScroller smoothScroller = new TopSnappedSmoothScroller(recyclerView.getContext());
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }

    private final class TopSnappedSmoothScroller extends LinearSmoothScroller {
        private static final float MILLISECONDS_PER_INCH = 50f;

        private TopSnappedSmoothScroller(Context context) {
            super(context);
        }

        /**
         * Scroll speed of MILLISECONDS_PER_INCH per inch of screen.
         */
        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // Gives milliseconds per pixel: at densityDpi 400, 50/400 = 0.125, so 1000 px take
            // about 125 ms.
            return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
        }

        /**
         * Delegates to the enclosing layout manager.
         */
        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            return SmoothScrollerLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

        /**
         * Snaps items to the start or end of the RecyclerView, as chosen by mSnapTo.
         */
        @Override
        protected int getVerticalSnapPreference() {
            // Only the vertical preference is overridden; horizontal scrolls keep
            // LinearSmoothScroller's default.
            return mSnapTo;
        }
    }
}
