/*
 * Draws evenly spaced dots centred in the view, one per page, with the current dot filled and the
 * others stroked as rings. setPagesCount sets how many dots there are and keeps the current index
 * inside the new range, onPageChanged moves the filled dot, and both lead to a redraw that onDraw
 * turns into circles.
 */
package com.telvitor.dashlinq.ui.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.telvitor.dashlinq.R;

/**
 * A row of dots, one per page of the app grid, centred in the view; the current page's dot is
 * filled, the others are drawn as rings.
 */
public class SimpleCirclePageIndicator extends View {

    private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintCurrent = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mPagesCount;
    private int mCurrentPage;
    private float mRadius;

    public SimpleCirclePageIndicator(Context context) {
        this(context, null);
    }

    public SimpleCirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = getResources().getDimension(R.dimen.page_indicator_radius);
        mPaintPage.setStyle(Paint.Style.STROKE);
        // The ring's stroke is a third of the radius, so it scales with the dot size.
        mPaintPage.setStrokeWidth(mRadius / 3);
        mPaintPage.setColor(ContextCompat.getColor(context, R.color.page_indicator_color));
        mPaintCurrent.setStyle(Paint.Style.FILL);
        mPaintCurrent.setColor(ContextCompat.getColor(context, R.color.page_indicator_current_color));
    }

    public void setPagesCount(int count) {
        mPagesCount = count;
        // Shrinking below the current page moves the selection to the last page, for example count
        // 3 with current 5 gives 2, and count 0 gives 0.
        if (mCurrentPage >= count) {
            mCurrentPage = Math.max(0, count - 1);
        }
        invalidate();
    }

    public void onPageChanged(int page) {
        // Out-of-range pages are ignored, and repeating the current page skips the redraw.
        if (page >= 0 && page < mPagesCount && page != mCurrentPage) {
            mCurrentPage = page;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A single page needs no indicator.
        if (mPagesCount < 2) {
            return;
        }
        // Centres are four radii apart, which leaves a gap of two radii between neighbouring dots.
        final float step = mRadius * 4;
        final float cy = getHeight() / 2f;
        // The first centre is placed so the whole row is centred: width 200, radius 5 and 3 pages
        // give a step of 20, a span of 40 between the outer centres, and a start at 80.
        float cx = (getWidth() - step * (mPagesCount - 1)) / 2f;
        for (int i = 0; i < mPagesCount; i++, cx += step) {
            canvas.drawCircle(cx, cy, mRadius, i == mCurrentPage ? mPaintCurrent : mPaintPage);
        }
    }
}
