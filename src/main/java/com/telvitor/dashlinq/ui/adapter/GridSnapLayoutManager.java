/*
 * Pages a horizontally scrolling RecyclerView grid and reports the current 1-based page to a
 * PageListener. attachToRecyclerView installs a private GridLayoutManager subclass, whose span
 * count is the row count and which redirects failed D-pad focus searches, together with a
 * GridSnapHelper that turns flings into block-aligned target positions. A shared scroll listener
 * drives two Handler paths: once the view has stayed idle for a short delay, it realigns to a page
 * start or, if already aligned, notifies the page; after enough horizontal travel, it recomputes
 * the page from the first fully visible item a second later. Page size and count come from Config
 * when Config.isVLine() is true and from fixed defaults otherwise, and the explicit scroll methods
 * set the page at once while cancelling any pending travel-based notification.
 */
package com.telvitor.dashlinq.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.telvitor.config.Config;
import com.telvitor.utils.Utils;

public class GridSnapLayoutManager {
    /**
     * Milliseconds the list must stay idle before mScrollRunnable checks alignment; while a scroll
     * is still running the check is re-posted at half this value, 75 ms.
     */
    private static final long CHECK_IDLE_SCROLL_DELAY = 150;
    /**
     * Milliseconds between reaching the travel threshold in onScrolled and recomputing the page
     * from the first fully visible item.
     */
    private static final long NOTIFY_POSITION_DELAY = 1000;
    /**
     * Default count columns in portrait
     */
    private static final int DEFAULT_COLUMN_PORTRAIT = 2;
    /**
     * Default count columns in landscape
     */
    private static final int DEFAULT_COLUMN_LANDSCAPE = 3;
    /**
     * Default count items in page
     */
    private static final int DEFAULT_ITEMS_IN_PAGE = 6;
    /**
     * Default count pages in case Vline is turned off
     */
    private static final int DEFAULT_PAGES = 3;
    /**
     * Used as the span count of the horizontal grid, so each column holds this many items, and
     * handed to the snap helper for its column arithmetic.
     */
    private final int mRows;
    private final int mColumns;
    /**
     * Pixels of horizontal travel, accumulated since the last scroll state change, that schedule a
     * delayed page check; derived in the constructor from half the display width through
     * Utils.dpToPix. When it is not positive, travel-based checks never run.
     */
    private final int mScrollOffsetForPageNotify;
    private GridSnapHelper mSnapHelper;
    private GridLayoutManager mGridLayoutManager;
    private PageListener mPageListener;
    /**
     * 1-based page number; getPagePosition converts it to the 0-based page position that the
     * scroll methods take.
     */
    private int mPage = 1;
    /**
     * Handler() binds to the looper of the constructing thread; this one only carries the idle
     * alignment check, so clearing it never drops a page notification queued on mPositionHandler.
     */
    private final Handler mScrollHandler = new Handler();
    /**
     * Carries only the delayed travel-based page check; explicit scrolls clear it so a stale check
     * cannot override the page they just set.
     */
    private final Handler mPositionHandler = new Handler();
    private RecyclerView mRecyclerView;
    /**
     * Cached item count per page; -1 until getCountOnPage first fills it.
     */
    private int mItemsOnPage = -1;

    private final RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        private int mOffsetScroll;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Any state change cancels the pending idle check, including a self re-post, and
            // resets the travel counter, so the check only runs after the list reaches IDLE and
            // stays there for the delay.
            mScrollHandler.removeCallbacksAndMessages(null);
            mOffsetScroll = 0;
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                mScrollHandler.postDelayed(mScrollRunnable, CHECK_IDLE_SCROLL_DELAY);
            }
        }

        @Override
        public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
            // Only horizontal travel counts, in either direction, since the grid scrolls
            // horizontally.
            mOffsetScroll += Math.abs(dx);
            // For example, with a threshold of 540 px, the counter resets after 540 px of travel
            // and any earlier pending check is cancelled, so during one long drag only the last
            // scheduled check runs.
            if (mOffsetScroll >= mScrollOffsetForPageNotify && mScrollOffsetForPageNotify > 0) {
                mOffsetScroll = 0;
                mPositionHandler.removeCallbacksAndMessages(null);
                mPositionHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Context context = getContext();
                        if (context != null && mGridLayoutManager != null) {
                            final int position = mGridLayoutManager.findFirstCompletelyVisibleItemPosition();
                            int page = 1;
                            // Position 0 and NO_POSITION (-1, nothing fully visible) both leave
                            // the page at 1.
                            if (position > 0) {
                                final int countPerPage = getCountOnPage(context);
                                // Worked example with 6 items per page: position 11 gives 12 / 6 +
                                // 1 = 3.
                                page = (position + 1) / countPerPage + 1;
                            }
                            // The counter is reset again only when the page actually changed.
                            if (tryNotifyPage(page)) {
                                mOffsetScroll = 0;
                            }
                        }
                    }
                }, NOTIFY_POSITION_DELAY);
            }

        }
    };


    private final Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls until the scroll state is idle, for instance while a snap or smooth scroll
            // started by this runnable is still moving.
            if (mSnapHelper != null && mSnapHelper.mRecyclerView != null && mSnapHelper.mRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                mScrollHandler.removeCallbacksAndMessages(null);
                mScrollHandler.postDelayed(mScrollRunnable, CHECK_IDLE_SCROLL_DELAY / 2);
                return;
            }

            final Context context = getContext();
            int page = 1;
            final GridLayoutManager gridLayoutManager = mGridLayoutManager;
            if (gridLayoutManager != null && context != null) {
                final int countPerPage = getCountOnPage(context);
                final int position = gridLayoutManager.findFirstCompletelyVisibleItemPosition();
                // Also covers NO_POSITION, which occurs on an empty list or when no item is fully
                // visible, by returning to the first page.
                if (position <= 0) {
                    scrollToPagePosition(0);
                    return;
                }
                page = (position + 1) / countPerPage + 1;
                // Offset of the first fully visible item inside its page; 0 means the list is
                // aligned to a page start.
                final int index = position % countPerPage;
                if (index != 0) {
                    // With 6 items per page, position 9 gives index 3, which is at least half a
                    // page, so the list moves forward; note scrollRight steps from the stored
                    // mPage, not from the page computed here.
                    if (index >= countPerPage / 2) {
                        scrollRight();
                    } else {
                        // Position 8 gives page 9 / 6 + 1 = 2 and index 2, so the list snaps back
                        // to page position 1, item 6.
                        scrollToPagePosition(page - 1);
                    }
                    return;
                }
            }
            // Reached only when the list is aligned or when no grid or context exists, in which
            // case page 1 is reported.
            tryNotifyPage(page);
        }
    };

    /**
     * Counts are read once here and stored in final fields, so orientation or Config changes after
     * construction do not reach them.
     */
    public GridSnapLayoutManager(Context context) {
        mScrollOffsetForPageNotify = Utils.dpToPix(context, Utils.getDisplayWidth(context) / 2);
        mColumns = getColumnCount(context);
        mRows = getRowCount(context);
    }

    /**
     * Returns null when nothing is attached; every caller then skips its work.
     */
    private Context getContext() {
        if (mRecyclerView != null) {
            return mRecyclerView.getContext();
        }

        if (mSnapHelper != null && mSnapHelper.mRecyclerView != null) {
            return mSnapHelper.mRecyclerView.getContext();
        }

        return null;
    }

    /**
     * Caches the first positive value, so later Config changes are not picked up by this instance.
     */
    private int getCountOnPage(Context context) {
        if (mItemsOnPage <= 0) {
            mItemsOnPage = getItemsOnPage(context);
        }
        return mItemsOnPage;
    }

    static int getColumnCount(Context context) {
        if (Config.isVLine()) {
            return Config.getRowsIntoPage(context);
        }

        return Utils.isLandscape(context) ? DEFAULT_COLUMN_LANDSCAPE : DEFAULT_COLUMN_PORTRAIT;
    }


    static int getRowCount(Context context) {
        if (Config.isVLine()) {
            return Config.getColumnsIntoPage(context);
        }
        // Without VLine getItemsOnPage is always 6, giving 6 / 3 = 2 rows in landscape and 6 / 2 =
        // 3 rows in portrait.
        return Utils.isLandscape(context) ? getItemsOnPage(context) / DEFAULT_COLUMN_LANDSCAPE : getItemsOnPage(context) / DEFAULT_COLUMN_PORTRAIT;
    }

    public static int getItemsOnPage(Context context) {
        if (Config.isVLine()) {
            return Config.getItemsOnPage(context);
        }
        return DEFAULT_ITEMS_IN_PAGE;
    }

    public static int getPagesCount(Context context) {
        if (Config.isVLine()) {
            return Config.getPages(context);
        }
        return DEFAULT_PAGES;
    }

    /**
     * mPage is updated even with no listener set; the listener only hears about real changes, and
     * the return value tells callers whether one happened.
     */
    private boolean tryNotifyPage(int page) {
        if (page != mPage) {
            mPage = page;
            if (mPageListener != null) {
                mPageListener.onPageChanged(page);
            }
            return true;
        }
        return false;
    }

    /**
     * Converts a 0-based page position into the 1-based page number kept in mPage.
     */
    private void updatePageByPosition(int position) {
        final int page = (position + 1);
        tryNotifyPage(page);
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (mGridLayoutManager != null) {
            // Detaching first drops the old grid and snap helper references and removes the scroll
            // listener from the view the previous helper held.
            detachFromRecyclerView(recyclerView);
        }
        if (recyclerView != null) {
            // Horizontal grid with mRows spans, so items fill each column top to bottom before
            // moving to the next column.
            mGridLayoutManager = new GridLayoutManager(recyclerView.getContext(), mRows, GridLayoutManager.HORIZONTAL, false);
            // The snap helper may fling at most as many blocks as there are items on a page, 6 by
            // default.
            mSnapHelper = new GridSnapHelper(getCountOnPage(recyclerView.getContext()), mRows);
            recyclerView.setHasFixedSize(true);
            // The layout manager must be set before the snap helper attaches, since GridSnapHelper
            // reads and casts it during attach.
            recyclerView.setLayoutManager(mGridLayoutManager);
            // SnapHelper.attachToRecyclerView throws IllegalStateException if the view already has
            // an OnFlingListener, so any existing one is cleared first.
            recyclerView.setOnFlingListener(null);
            mSnapHelper.attachToRecyclerView(recyclerView);
            recyclerView.addOnScrollListener(mOnScrollListener);
        }
        // Stored even when null, which makes getContext fall back to the snap helper's view.
        mRecyclerView = recyclerView;
    }

    public void detachFromRecyclerView(RecyclerView recyclerView) {
        // With the grid and snap helper gone, the scroll methods return early and the posted
        // runnables skip their page work.
        mGridLayoutManager = null;
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(mOnScrollListener);
        }

        if (mSnapHelper != null) {
            if (mSnapHelper.mRecyclerView != null) {
                mSnapHelper.mRecyclerView.removeOnScrollListener(mOnScrollListener);
            }
            mSnapHelper = null;
        }
        // Keeps the passed view, so getContext can still resolve a context after detaching.
        mRecyclerView = recyclerView;
    }

    /**
     * Takes a 0-based page position and jumps without animation; out-of-range positions or a
     * detached state are ignored silently.
     */
    public void fastScrollToPagePosition(int position) {
        final Context context = getContext();
        if (context == null || position >= getPagesCount(context) || position < 0 || mGridLayoutManager == null || mSnapHelper == null) {
            return;
        }
        // For example, page position 2 with 6 items per page targets item 12.
        final int scrollToPosition = getCountOnPage(context) * position;
        // If the adapter holds no item at that index, nothing scrolls and the page stays
        // unchanged.
        if (mGridLayoutManager.getItemCount() > scrollToPosition) {
            if (mSnapHelper.mRecyclerView != null) {
                mSnapHelper.mRecyclerView.scrollToPosition(scrollToPosition);
            } else {
                mGridLayoutManager.scrollToPosition(scrollToPosition);
            }
            mPositionHandler.removeCallbacksAndMessages(null);
            // The page is reported immediately rather than waiting for the idle check.
            updatePageByPosition(position);
        }

    }

    public int getPage() {
        return mPage;
    }

    public int getPagePosition(){
        return mPage - 1;
    }

    /**
     * Returns [-1, -1] when not attached; when attached, either entry can still be NO_POSITION.
     */
    public int[] obtainVisibleItemPositions() {
        if (mGridLayoutManager != null) {
            return new int[]{
                    mGridLayoutManager.findFirstCompletelyVisibleItemPosition(),
                    mGridLayoutManager.findLastCompletelyVisibleItemPosition()
            };
        }
        return new int[]{-1, -1};
    }

    /**
     * Steps from the stored page, not the live scroll position; on page 1 this asks for position
     * -1, which scrollToPagePosition ignores.
     */
    public void scrollLeft() {
        scrollToPagePosition(getPagePosition() - 1);
    }

    public void scrollRight() {
        scrollToPagePosition(getPagePosition() + 1);
    }

    /**
     * Animated counterpart of fastScrollToPagePosition, taking the same 0-based page position and
     * applying the same range and attachment checks.
     */
    public void scrollToPagePosition(int position) {
        final Context context = getContext();
        if (context == null || position >= getPagesCount(context) || position < 0 || mGridLayoutManager == null || mSnapHelper == null) {
            return;
        }

        int scrollToPosition = getCountOnPage(context) * position;
        // On VLine Lite the last page scrolls to the last item of all pages.
        if (Config.isVLineLite() && (position + 1) == getPagesCount(context)) {
            // With 6 items per page and 3 pages, page position 2 targets item 6 * 3 - 1 = 17
            // instead of 12.
            scrollToPosition = getCountOnPage(context) * getPagesCount(context) - 1;
        }

        // In the VLine Lite last-page case this requires every item of all pages to exist, 18 in
        // the example above.
        if (mGridLayoutManager.getItemCount() > scrollToPosition) {
            if (mSnapHelper.mRecyclerView != null) {
                // The smooth scroll ends in an idle state, which runs mScrollRunnable and may
                // realign the list if it stopped off a page start.
                mSnapHelper.mRecyclerView.smoothScrollToPosition(scrollToPosition);
            } else {
                mGridLayoutManager.scrollToPosition(scrollToPosition);
            }
            mPositionHandler.removeCallbacksAndMessages(null);
            // The page is reported as soon as the scroll starts, before the animation finishes.
            updatePageByPosition(position);
        }

    }

    public void setPageListener(PageListener pageListener) {
        this.mPageListener = pageListener;
    }

    public interface PageListener {
        /**
         * Receives the 1-based page number from tryNotifyPage, and only when it differs from the
         * previous one.
         */
        void onPageChanged(int position);
    }

    /**
     * Grid used for the paged list; it only adds extra handling for D-pad focus searches that the
     * base layout manager cannot resolve.
     */
    private static class GridLayoutManager extends androidx.recyclerview.widget.GridLayoutManager {

        public GridLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
        }

        public GridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
        }

        public GridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        public View onFocusSearchFailed(View focused, int direction, RecyclerView.Recycler recycler, RecyclerView.State state) {

            // The base implementation is tried first; the fallbacks below run only when it finds
            // no view.
            View view = super.onFocusSearchFailed(focused, direction, recycler, state);
            if (view == null) {
                if (focused == null) {
                    Log.e("onFocusSearchFailed", "focused is null");
                } else {
                    // In this horizontal grid neighbours in one column differ by 1 position; a
                    // step of 2 moves one column when the grid has two rows.
                    int position = getPosition(focused);
                    switch (direction) {
                        case View.FOCUS_DOWN:
                            position += 1;
                            break;
                        case View.FOCUS_LEFT:
                            position -= 2;
                            break;
                        case View.FOCUS_RIGHT:
                            position += 2;
                            break;
                        case View.FOCUS_UP:
                            position -= 1;
                            break;
                    }
                    // Null when the offset position is not laid out, including positions before 0
                    // or past the last item.
                    view = findViewByPosition(position);

                    // Retries the base search in a rotated direction: down becomes right, left
                    // becomes up, right becomes down, up becomes left.
                    if (view == null) {
                        switch (direction) {
                            case View.FOCUS_DOWN:
                                view = super.onFocusSearchFailed(focused, View.FOCUS_RIGHT, recycler, state);
                                break;
                            case View.FOCUS_LEFT:
                                view = super.onFocusSearchFailed(focused, View.FOCUS_UP, recycler, state);
                                break;
                            case View.FOCUS_RIGHT:
                                view = super.onFocusSearchFailed(focused, View.FOCUS_DOWN, recycler, state);
                                break;
                            case View.FOCUS_UP:
                                view = super.onFocusSearchFailed(focused, View.FOCUS_LEFT, recycler, state);
                                break;
                        }
                    }

                    if (view == null) {
                        // The same position is looked up again because the retried base search may
                        // have laid out more children.
                        final View nextViewByPosition = findViewByPosition(position);
                        if (nextViewByPosition != null) {
                            view = nextViewByPosition;
                        }
                    }

                    if (view != null) {
                        // Focus is moved here, and the view is also returned to the caller.
                        view.requestFocus(direction);
                    }
                }
            }
            return view;
        }
    }

    /**
     * A {@link SnapHelper} implementation that snaps to blocks of items.
     *
     * @see SnapHelper
     */
    private static class GridSnapHelper extends SnapHelper {

        /**
         * Used by createScroller; at 320 dpi the speed is 100 / 320 / 2 = 0.15625 ms per pixel.
         */
        private static final float MILLISECONDS_PER_INCH = 100f;

        /**
         * Cubic ease-out, f(t) = (t - 1)^3 + 1: f(0) = 0, f(0.5) = 0.875, f(1) = 1, so motion
         * starts fast and slows to a stop.
         */
        private final static Interpolator sInterpolator = new Interpolator() {
            @Override
            public float getInterpolation(float input) {
                float shifted = input - 1.0f;
                return shifted * shifted * shifted + 1;
            }
        };

        private LayoutDirectionHelper mLayoutDirectionHelper;
        private OrientationHelper mOrientationHelper;
        /**
         * First visible position seen by the previous calcTargetPosition, refreshed after a post;
         * comparing against it tells whether the list moved backward.
         */
        private int mPriorFirstPosition = RecyclerView.NO_POSITION;
        /**
         * Items per snapping block: span count times the number of whole items fitting the view,
         * e.g. 2 * (1080 / 360) = 6. It stays 0 until a child has been measured, and the rounding
         * helpers take a modulo by it, so they need it set first.
         */
        private int mBlockSize;
        private int mItemDimension;
        /**
         * True when the latest onScrolled had a negative dx; read by calcTargetPosition to choose
         * the snap direction.
         */
        private boolean mIsReverse;
        private Scroller mScroller;
        private int mRowCount;
        /**
         * Also read by the outer class to scroll, obtain a context and remove its listener.
         */
        private RecyclerView mRecyclerView;

        /**
         * <p> The maximum number of block sizes to move per fling. Setting this to 1
         * has  similar behavior to ViewPager - only flings to neighbor blocks. </p>
         */
        private final int mMaxFlingBlocks;

        /**
         * <p> Stores the derived max positions to scroll from mMaxFlingBlocks </p>
         */
        private int mMaxPositionsToMove;

        /**
         * @param maxFlingBlocks The maximum number of block sizes to fling, set this to 1 for
         *                       {@link SnapHelper} to always snap to an adjacent block of items.
         * @param rows           number of rows in the grid
         */
        GridSnapHelper(int maxFlingBlocks, int rows) {
            mMaxFlingBlocks = maxFlingBlocks;
            mRowCount = rows;
        }

        @Override
        public void attachToRecyclerView(RecyclerView recyclerView) {
            // The view and helpers are set up before the super call because the base attach
            // immediately snaps the current views, calling findSnapView and calcTargetPosition,
            // which need them.
            mRecyclerView = recyclerView;
            if (recyclerView != null) {

                // The view must already use a GridLayoutManager; any other layout manager fails
                // this cast.
                final androidx.recyclerview.widget.GridLayoutManager layoutManager =
                        (androidx.recyclerview.widget.GridLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager.canScrollHorizontally()) {
                    mOrientationHelper = OrientationHelper.createHorizontalHelper(layoutManager);
                    // RTL is honoured only for horizontal scrolling; vertical layouts always use
                    // LTR.
                    mLayoutDirectionHelper = new LayoutDirectionHelper(ViewCompat.getLayoutDirection(mRecyclerView));
                } else if (layoutManager.canScrollVertically()) {
                    mOrientationHelper = OrientationHelper.createVerticalHelper(layoutManager);
                    mLayoutDirectionHelper = new LayoutDirectionHelper(View.LAYOUT_DIRECTION_LTR);
                } else {
                    throw new IllegalStateException("RecyclerView must be scrollable");
                }
                // This Scroller never moves the view; findTargetSnapPosition only uses it to
                // simulate a fling and read its final distance.
                mScroller = new Scroller(mRecyclerView.getContext(), sInterpolator);
                // May leave the dimension at 0 when no child is laid out yet; later calls retry.
                initItemDimensionIfNeeded(layoutManager);

                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        // Records the sign of the latest horizontal movement, so the reverse check
                        // reflects the last scroll callback.
                        mIsReverse = dx < 0;
                    }
                });
            }
            super.attachToRecyclerView(recyclerView);
        }

        @Override
        public int[] calculateDistanceToFinalSnap(
                RecyclerView.LayoutManager layoutManager, View targetView) {
            // Both axes use getScrollToAlignView, which measures along whichever axis
            // mOrientationHelper was built for; for an LTR target whose decorated start is 240 px,
            // the view scrolls 240 px to bring it to the leading edge.
            int[] out = new int[2];
            if (layoutManager.canScrollHorizontally()) {
                out[0] = mLayoutDirectionHelper.getScrollToAlignView(targetView);
            }
            if (layoutManager.canScrollVertically()) {
                out[1] = mLayoutDirectionHelper.getScrollToAlignView(targetView);
            }
            return out;
        }

        @Override
        protected LinearSmoothScroller createSnapScroller(
                RecyclerView.LayoutManager layoutManager) {
            // When no context can be found this returns null, and SnapHelper then does not handle
            // the fling.
            if (mRecyclerView != null) {
                return createScroller(mRecyclerView.getContext());
            }
            View child = layoutManager.getChildAt(0);
            if (child != null) {
                return createScroller(child.getContext());
            }
            return null;
        }

        @Override
        public View findSnapView(RecyclerView.LayoutManager layoutManager) {
            // calcTargetPosition may itself scroll the view and return NO_POSITION, in which case
            // no view is snapped on this pass.
            int targetPosition = calcTargetPosition((LinearLayoutManager) layoutManager);
            return targetPosition == RecyclerView.NO_POSITION ? null : layoutManager
                    .findViewByPosition(targetPosition);
        }

        @Override
        public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX,
                                          int velocityY) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            initItemDimensionIfNeeded(layoutManager);
            // Simulates the fling from 0 with unbounded limits, so getFinalX or getFinalY is the
            // distance the fling would travel.
            mScroller.fling(0, 0, velocityX, velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE,
                    Integer.MIN_VALUE, Integer.MAX_VALUE);
            // Horizontal velocity takes priority; a fling with no velocity on either axis gives
            // NO_POSITION.
            if (velocityX != 0) {
                return mLayoutDirectionHelper.getPositionsToMove(
                        linearLayoutManager, mScroller.getFinalX(), mItemDimension);
            }
            if (velocityY != 0) {
                return mLayoutDirectionHelper.getPositionsToMove(
                        linearLayoutManager, mScroller.getFinalY(), mItemDimension);
            }
            return RecyclerView.NO_POSITION;
        }

        private int roundUpToBlockSize(int position) {
            // Block of 6: 4 rounds to roundDown(9) = 6, 6 stays roundDown(11) = 6, and 0 stays 0.
            return roundDownToBlockSize(position + mBlockSize - 1);
        }

        private int roundDownToBlockSize(int position) {
            // Block of 6: 13 becomes 13 - 1 = 12.
            return position - (position % mBlockSize);
        }

        private void initItemDimensionIfNeeded(RecyclerView.LayoutManager layoutManager) {
            // Runs its measurement only once: after a non-zero dimension is stored, later size
            // changes are not reflected.
            if (mItemDimension != 0 || mRecyclerView == null) {
                return;
            }
            View child = layoutManager.getChildAt(0);
            if (child == null) {
                return;
            }
            if (layoutManager.canScrollHorizontally()) {
                mItemDimension = child.getWidth();
                mBlockSize = getSpanCount(layoutManager)
                        * (mRecyclerView.getWidth() / mItemDimension);
            } else if (layoutManager.canScrollVertically()) {
                mItemDimension = child.getHeight();
                mBlockSize = getSpanCount(layoutManager)
                        * (mRecyclerView.getHeight() / mItemDimension);
            }
            // With a block of 6 and a fling limit of 6 blocks, a fling moves at most 36 positions.
            mMaxPositionsToMove = mBlockSize * mMaxFlingBlocks;
        }

        private static int getSpanCount(RecyclerView.LayoutManager layoutManager) {
            // Divide by span count for grid like layout
            int spanCount = 1;
            if (layoutManager instanceof androidx.recyclerview.widget.GridLayoutManager) {
                spanCount = ((androidx.recyclerview.widget.GridLayoutManager) layoutManager)
                        .getSpanCount();
            }
            return spanCount;
        }

        private int calcTargetPosition(LinearLayoutManager layoutManager) {
            int firstVisibleChild = layoutManager.findFirstVisibleItemPosition();
            if (firstVisibleChild == RecyclerView.NO_POSITION) {
                return RecyclerView.NO_POSITION;
            }

            initItemDimensionIfNeeded(layoutManager);
            int snapPosition;

            // First visible position unchanged or increased, so the list is treated as moving
            // forward or standing still.
            if (firstVisibleChild >= mPriorFirstPosition) {
                snapPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                // A fully visible item at a block start is already aligned and becomes the snap
                // target.
                if (snapPosition != RecyclerView.NO_POSITION
                        && (snapPosition % mBlockSize) == 0) {
                    // Do nothing. Using first fully visible view's position
                } else {
                    if (!mIsReverse) {
                        // Start of the next block: first visible 4 with block 6 gives 10, rounded
                        // down to 6.
                        snapPosition = firstVisibleChild + mBlockSize;
                        snapPosition = roundDownToBlockSize(snapPosition);
                    } else {
                        // Start of the current block, e.g. first visible 4 gives 0; if that item
                        // is not laid out, the view is scrolled there directly and NO_POSITION
                        // tells SnapHelper not to snap on this pass.
                        snapPosition = roundDownToBlockSize(firstVisibleChild);
                        if (layoutManager.findViewByPosition(snapPosition) == null) {
                            if (mRecyclerView != null) {
                                int[] scrollDistance = mLayoutDirectionHelper
                                        .calculateDistanceToScroll(layoutManager, snapPosition);
                                mRecyclerView.scrollBy(scrollDistance[0], scrollDistance[1]);
                            }
                            snapPosition = RecyclerView.NO_POSITION;
                        }
                    }
                }
            } else {
                // Moving backward: target the start of the block holding the first visible item,
                // smooth-scrolling with the ease-out interpolator when that item is not laid out.
                snapPosition = roundDownToBlockSize(firstVisibleChild);
                if (layoutManager.findViewByPosition(snapPosition) == null) {
                    if (mRecyclerView != null) {
                        int[] scrollDistance = mLayoutDirectionHelper
                                .calculateDistanceToScroll(layoutManager, snapPosition);
                        mRecyclerView.smoothScrollBy(scrollDistance[0], scrollDistance[1], sInterpolator);
                    }
                    snapPosition = RecyclerView.NO_POSITION;
                }
            }

            // Stored now for the next call, then refreshed after pending layout and scrolling have
            // been applied.
            mPriorFirstPosition = firstVisibleChild;
            if (mRecyclerView != null) {
                final LinearLayoutManager manager = layoutManager;
                mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        mPriorFirstPosition = manager.findFirstVisibleItemPosition();
                    }
                });
            }
            return snapPosition;
        }

        public int getMaxFlingBlocks() {
            return mMaxFlingBlocks;
        }

        private static LinearSmoothScroller createScroller(Context context) {
            return new LinearSmoothScroller(context) {
                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    // Dividing by 2 halves the time per pixel, so snaps run twice as fast as 100
                    // ms per inch would give.
                    return MILLISECONDS_PER_INCH / displayMetrics.densityDpi / 2;
                }
            };
        }

        /**
         * Non-static, so it reads the helper's mOrientationHelper, mItemDimension, mRowCount and
         * mRecyclerView directly.
         */
        private final class LayoutDirectionHelper {

            // Is the layout an RTL one?
            private final boolean mIsRTL;

            private LayoutDirectionHelper(int direction) {
                mIsRTL = direction == View.LAYOUT_DIRECTION_RTL;
            }

            /**
             * Returns a zero distance unless the target is at or before the first visible item.
             */
            int[] calculateDistanceToScroll(LinearLayoutManager layoutManager, int positionFirst) {
                int[] out = new int[2];
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                if (layoutManager.canScrollHorizontally() && positionFirst <= firstVisibleItemPosition) {
                    // Calculate distance to scroll
                    if (mIsRTL) {
                        View lastVisibleChild = layoutManager.findViewByPosition(
                                layoutManager.findLastVisibleItemPosition());
                        // In RTL the leading edge is the decorated end of the last visible child,
                        // so the column distance is added instead of subtracted.
                        out[0] = mOrientationHelper.getDecoratedEnd(lastVisibleChild)
                                + (firstVisibleItemPosition - positionFirst) / mRowCount * mItemDimension;
                    } else {
                        View firstVisibleChild = layoutManager.findViewByPosition(firstVisibleItemPosition);
                        // LTR example: first visible 10, target 6, 2 rows, item width 360: (10 -
                        // 6) / 2 = 2 columns, 720 px; with the first child starting at -100 px the
                        // result is -820, scrolling 820 px back.
                        out[0] = mOrientationHelper.getDecoratedStart(firstVisibleChild)
                                - (firstVisibleItemPosition - positionFirst) / mRowCount * mItemDimension;
                    }
                }
                if (layoutManager.canScrollVertically() && positionFirst <= firstVisibleItemPosition) {
                    // Vertical distance multiplies the full position difference by the item
                    // height, without dividing by the row count.
                    out[1] = layoutManager.findViewByPosition(firstVisibleItemPosition).getTop()
                            - (firstVisibleItemPosition - positionFirst) * mItemDimension;
                }
                return out;
            }

            int getPositionsToMove(LinearLayoutManager layoutManager, int flingVelocity,
                                   int itemDimension) {
                // Example: fling distance 1500 px with 360 px items gives 1500 / 360 = 4, rounded
                // up to a block of 6.
                int positionsToMove =
                        roundUpToBlockSize(Math.abs(flingVelocity) / itemDimension);

                if (positionsToMove < mBlockSize) {
                    // Force a minimum of one block size to ensure that it always moves to adjacent blocks
                    positionsToMove = mBlockSize;
                } else if (positionsToMove > mMaxPositionsToMove) {
                    // Clamp to a max number of positions it can fling to.
                    positionsToMove = mMaxPositionsToMove;
                }

                if (flingVelocity < 0) {
                    // Negative fling distances move toward lower positions; RTL then flips the
                    // sign again below.
                    positionsToMove *= -1;
                }

                if (mIsRTL) {
                    positionsToMove *= -1;
                }

                int targetPos;
                // LTR forward fling counts from the first visible block and a backward fling from
                // the last: first visible 8 gives 6 + 6 = 12, while last visible 15 gives 12 - 6 =
                // 6.
                if (mLayoutDirectionHelper.isDirectionToBottom(flingVelocity < 0)) {
                    targetPos = roundDownToBlockSize(layoutManager.findFirstVisibleItemPosition());
                } else {
                    targetPos = roundDownToBlockSize(layoutManager.findLastVisibleItemPosition());
                }
                return targetPos + positionsToMove;
            }

            int getScrollToAlignView(View targetView) {
                // LTR aligns the target's decorated start to 0; RTL aligns its decorated end to
                // the view width, e.g. end 1000 in a 1080 px view gives -80.
                return mIsRTL
                        ? mOrientationHelper.getDecoratedEnd(targetView)
                        - (mRecyclerView != null ? mRecyclerView.getWidth() : 0)
                        : mOrientationHelper.getDecoratedStart(targetView);
            }

            /**
             * @param reverseLayout {@code true} if the fling goes in the negative direction
             * @return in RTL mode {@code reverseLayout}, otherwise its negation; when {@code true}
             * the target is counted from the first visible item, else from the last one
             */
            boolean isDirectionToBottom(boolean reverseLayout) {
                return mIsRTL == reverseLayout;
            }
        }
    }
}
