/*
 * Drag handling lives in onTouch, and the constructor does not register it, so the caller must set
 * the view as its own OnTouchListener. A shared touch slop, set through setTouchSlop, decides when
 * a press becomes a drag.
 */
package com.telvitor.dashlinq.ui.customElements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * One-line text view whose text, when wider than the view, the user drags sideways to read it.
 * It is its own touch listener.
 */
public class CustomTextViewScrolling extends TextView implements View.OnTouchListener {

    /**
     * The slop is static, so all instances share it. It stays 0 until setTouchSlop runs, and then
     * any movement at all starts a drag.
     */
    private static int sTouchSlop;

    private float mDownX;
    private int mDownScrollX;
    private boolean mDragging;

    public CustomTextViewScrolling(Context context) {
        this(context, null);
    }

    public CustomTextViewScrolling(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setHorizontallyScrolling(true);
    }

    public static void setTouchSlop(int touchSlop) {
        sTouchSlop = touchSlop;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownScrollX = getScrollX();
                mDragging = false;
                // The down must be claimed, or the moves that follow would not arrive here.
                return true;
            case MotionEvent.ACTION_MOVE:
                // A positive dx means the finger moved left, which raises the scroll and brings
                // the later part of the text into view.
                final float dx = mDownX - event.getX();
                if (!mDragging && Math.abs(dx) > sTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    // The scroll range is the text's measured width minus the view width, or 0 if
                    // the text fits. For example, text 300 wide in a view 200 wide allows
                    // scrolling from 0 to 100.
                    final int maxScroll = (int) Math.max(0, getPaint().measureText(getText().toString()) - getWidth());
                    scrollTo((int) Math.min(maxScroll, Math.max(0, mDownScrollX + dx)), 0);
                }
                return true;
            default:
                return mDragging;
        }
    }
}
