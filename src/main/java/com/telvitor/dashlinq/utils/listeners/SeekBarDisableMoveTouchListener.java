/*
 * Touch listener that, on a finger down, asks the view's parent to stop intercepting touch events,
 * a request that ViewGroup passes on up the chain of ancestors. On up or cancel it withdraws the
 * request again.
 */
package com.telvitor.dashlinq.utils.listeners;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * Set on a SeekBar so that dragging it moves only the thumb: while the finger is down the
 * parents may not intercept the gesture, so a horizontal drag is not taken as a swipe of the
 * player (next/previous) and does not move a sliding panel or pager. The SeekBar still handles
 * every event itself.
 */
public class SeekBarDisableMoveTouchListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ViewParent parent = v.getParent();
        if (parent != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    parent.requestDisallowInterceptTouchEvent(true);
                    break;
                // Clearing on cancel as well keeps the ancestors from staying blocked when the
                // gesture is taken away.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    parent.requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }
        // false leaves the event unconsumed, so the view's own touch handling still runs.
        return false;
    }
}
