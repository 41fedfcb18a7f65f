/*
 * Builds one centred TextView tab per adapter page inside an inner TabStrip LinearLayout, which is
 * the scroll view's only child. A page-change listener and each tab's click listener keep the
 * pager and the strip in step: a swipe marks the tab as selected, and a click turns the pager.
 * TabStrip draws the indicator under the selected child, coloured by the optional TabColorizer or
 * white. setDistributeEvenly must be called before setViewPager, because tab widths are fixed when
 * the tabs are built.
 */
package com.telvitor.dashlinq.ui.customElements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A strip of tab titles above a ViewPager: one tab per page title, a line under the selected tab,
 * and a click on a tab turns to its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * Created in the constructor; all tabs live in it.
     */
    private final TabStrip mTabStrip;
    private TabColorizer mTabColorizer;
    private boolean mDistributeEvenly;
    private ViewPager mViewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to at least the scroll view's width, which is what
        // lets evenly weighted tabs share the full width.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabColorizer = tabColorizer;
        // The strip is invalidated rather than this view, because the strip is what draws the
        // indicator.
        mTabStrip.invalidate();
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        // Read only while tabs are created in setViewPager, so a change has no effect until the
        // pager is set again.
        mDistributeEvenly = distributeEvenly;
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs are removed first, so calling this again rebuilds the row, and a null pager
        // leaves the row empty.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager == null) {
            return;
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mTabStrip.setSelected(position);
            }
        });
        final PagerAdapter adapter = viewPager.getAdapter();
        // A pager without an adapter yields no tabs.
        final int count = adapter != null ? adapter.getCount() : 0;
        for (int i = 0; i < count; i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setText(adapter.getPageTitle(i));
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // 16 dp of horizontal padding, converted to pixels; the vertical padding is half of
            // that.
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            tab.setPadding(padding, padding / 2, padding, padding / 2);
            // Copied into a final local so each click listener captures its own index.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // When distributing evenly, width 0 with weight 1 splits the strip into equal parts;
            // otherwise each tab is as wide as its text plus padding.
            LinearLayout.LayoutParams params = mDistributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            mTabStrip.addView(tab, params);
        }
        // Marks the pager's current page right away, because onPageSelected fires only on later
        // changes.
        mTabStrip.setSelected(viewPager.getCurrentItem());
    }

    public View getTab(int index) {
        // Returns null for an index that has no tab.
        return mTabStrip.getChildAt(index);
    }

    public int getTabsCount() {
        return mTabStrip.getChildCount();
    }

    private final class TabStrip extends LinearLayout {
        private final Paint mIndicatorPaint = new Paint();
        private final int mIndicatorHeight;
        private int mSelected;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default; this turns it on so the indicator gets
            // drawn.
            setWillNotDraw(false);
            mIndicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
        }

        /**
         * Exactly the tab at position is marked as selected; an out-of-range position marks none,
         * and onDraw then draws no indicator.
         */
        void setSelected(int position) {
            mSelected = position;
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setSelected(i == position);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View selected = getChildAt(mSelected);
            // No child at mSelected, for example before any tabs exist, means no indicator is
            // drawn.
            if (selected == null) {
                return;
            }
            // The colour is opaque white unless a colorizer supplies one for this position.
            mIndicatorPaint.setColor(mTabColorizer != null ? mTabColorizer.getIndicatorColor(mSelected) : 0xFFFFFFFF);
            // A bar of indicator height spans the selected tab's left to right edge along the
            // bottom of the strip.
            canvas.drawRect(selected.getLeft(), getHeight() - mIndicatorHeight, selected.getRight(), getHeight(), mIndicatorPaint);
        }
    }
}
