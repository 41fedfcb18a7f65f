/*
 * Draws a stroked arc whose sweep is progress divided by max, times 360 degrees. setProgress
 * clamps into 0..max, and setMax clamps the current progress again; both lead to a redraw.
 */
package com.telvitor.dashlinq.ui.customElements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.telvitor.dashlinq.R;

/**
 * A ring around a cover that fills clockwise from the top as the progress (e.g. how much of a
 * track is cached) grows towards its maximum.
 */
public class CircleProgressBar extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private long mProgress;
    private long mMax = 100;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        // The stroke is 3 dp, converted to pixels through the screen density.
        mPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 3);
        mPaint.setColor(ContextCompat.getColor(context, R.color.circle_progress_color));
    }

    public void setProgress(long progress) {
        mProgress = Math.max(0, Math.min(progress, mMax));
        invalidate();
    }

    public void setMax(int max) {
        // A max of zero or less becomes 1, which keeps the division in onDraw away from zero.
        mMax = max > 0 ? max : 1;
        setProgress(mProgress);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by half the stroke keeps the whole ring inside the view; a stroke centred on
        // the edge would be half clipped.
        final float inset = mPaint.getStrokeWidth() / 2;
        mOval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // The arc starts at -90 degrees, the top, so progress 25 of 100 gives a 90 degree sweep
        // that ends at the right.
        canvas.drawArc(mOval, -90, 360f * mProgress / mMax, false, mPaint);
    }
}
