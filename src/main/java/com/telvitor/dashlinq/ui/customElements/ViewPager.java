/*
 * ViewPager that takes over a touch gesture once the finger has moved more than a fixed horizontal
 * distance, even when the base class would not yet intercept.
 */
package com.telvitor.dashlinq.ui.customElements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPager extends android.support.v4.view.ViewPager {
    /**
     * Compared against raw MotionEvent x coordinates, so it is measured in pixels.
     */
    private static final int minSwipeDistance = 30;

    private float mTouchX;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = super.onInterceptTouchEvent(ev);
        float curX = ev.getX();

        int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Records where the gesture started; each move is measured from this point.
                mTouchX = curX;
                break;
            case MotionEvent.ACTION_MOVE:
                // Horizontal distance from the down point: down at x = 100 and move to x = 135
                // gives 35 > 30, so the pager intercepts.
                float transY = Math.abs(curX - mTouchX);
                if (transY > minSwipeDistance) {
                    intercept = true;
                }
                break;
        }
        return intercept;
    }
}
