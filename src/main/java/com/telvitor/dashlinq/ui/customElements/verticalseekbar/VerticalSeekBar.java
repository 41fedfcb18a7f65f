package com.telvitor.dashlinq.ui.customElements.verticalseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright (minimum at the bottom) whose position is an equalizer gain in
 * [-1, 1]; the middle of the bar is 0.
 */
public class VerticalSeekBar extends SeekBar {

    private static final int STEPS = 200;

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
        return getProgress() * 2f / getMax() - 1f;
    }

    public void setValue(float value) {
        final float clamped = Math.max(-1f, Math.min(1f, value));
        setProgress(Math.round((clamped + 1f) * getMax() / 2f));
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    /**
     * Moves the thumb to a point on the screen: the top edge of the bar is the maximum, the bottom
     * edge the minimum.
     */
    public void setValueByYCoordinate(int y) {
        final int[] location = new int[2];
        getLocationOnScreen(location);
        final int height = getHeight();
        if (height <= 0) {
            return;
        }
        final float fraction = 1f - (float) (y - location[1]) / height;
        setProgress(Math.round(Math.max(0f, Math.min(1f, fraction)) * getMax()));
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                // fall through: the press already moves the thumb
            case MotionEvent.ACTION_MOVE:
                setProgressFromTouch(event.getY());
                break;
            case MotionEvent.ACTION_UP:
                setProgressFromTouch(event.getY());
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }

    private void setProgressFromTouch(float y) {
        final int height = getHeight();
        if (height <= 0) {
            return;
        }
        final float fraction = 1f - y / height;
        setProgress(Math.round(Math.max(0f, Math.min(1f, fraction)) * getMax()));
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
