/*
 * Turns a stock SeekBar upright by swapping width and height in the measure and size callbacks and
 * rotating the canvas in onDraw, then maps touch y directly to progress. Progress runs from 0 to
 * STEPS upwards, and getValue and setValue convert it to the gain, so progress 0 is the bottom
 * (value 1) and STEPS is the top (value -1). Every change made from code also runs onSizeChanged
 * again, so the superclass lays out the thumb again for the new progress.
 */
package com.telvitor.dashlinq.ui.customElements.verticalseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright (progress grows upwards) whose position is an equalizer gain in
 * [-1, 1] measured like the y axis: the top is -1 (the most boost, as EqualizerHelper maps it and
 * the built-in presets are written), the middle 0, the bottom 1.
 */
public class VerticalSeekBar extends SeekBar {

    /**
     * 200 steps across a span of 2 give a resolution of 0.01 per step.
     */
    private static final int STEPS = 200;

    /**
     * Kept here too, because onTouchEvent bypasses SeekBar's own handling and has to call the
     * start and stop callbacks itself.
     */
    private OnSeekBarChangeListener mListener;

    public VerticalSeekBar(Context context) {
        super(context);
        setMax(STEPS);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(STEPS);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setMax(STEPS);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mListener = listener;
        super.setOnSeekBarChangeListener(listener);
    }

    public float getValue() {
        // Progress 0 gives 1, 100 gives 0, and 200 gives -1.
        return 1f - getProgress() * 2f / getMax();
    }

    public void setValue(float value) {
        // Gains outside [-1, 1] are clamped. For example, 0.5 gives round(0.5 * 200 / 2) = 50.
        final float clamped = Math.max(-1f, Math.min(1f, value));
        setProgress(Math.round((1f - clamped) * getMax() / 2f));
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    /**
     * Moves the thumb to a y inside the bar (EqualizerDrawingView's points, which cover the bars):
     * the top edge gives -1, the bottom edge 1.
     */
    public void setValueByYCoordinate(int y) {
        final int height = getHeight();
        if (height <= 0) {
            return;
        }
        // y is measured from the top, so y = 0 gives progress STEPS (value -1) and y = height
        // gives 0 (value 1). For example, height 400 and y 100 give fraction 0.75, progress 150
        // and value -0.5.
        final float fraction = 1f - (float) y / height;
        setProgress(Math.round(Math.max(0f, Math.min(1f, fraction)) * getMax()));
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The arguments are swapped so the superclass lays out its track along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with the specs swapped, then swaps the result back, so a bar that measures wide
        // ends up tall.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating by -90 and shifting by -height maps the horizontal drawing onto the upright
        // view, with its left end at the bottom.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled bar ignores touches and does not consume them.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                // fall through: the press already moves the thumb
            case MotionEvent.ACTION_MOVE:
                // The thumb follows the finger's y on both down and move.
                setProgressFromTouch(event.getY());
                break;
            case MotionEvent.ACTION_UP:
                setProgressFromTouch(event.getY());
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                break;
            // Cancel ends tracking without moving the thumb.
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                break;
        }
        // Every event reaching here is consumed, so SeekBar's own touch handling never runs.
        return true;
    }

    private void setProgressFromTouch(float y) {
        final int height = getHeight();
        if (height <= 0) {
            return;
        }
        // Uses the same mapping as setValueByYCoordinate, but with a float y. Touches above or
        // below the bar clamp to the ends.
        final float fraction = 1f - y / height;
        setProgress(Math.round(Math.max(0f, Math.min(1f, fraction)) * getMax()));
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
