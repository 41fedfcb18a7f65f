/*
 * Receives touch events, returning a boolean, after being registered through OnActivityControls.
 */
package com.telvitor.dashlinq.ui.listeners;

import android.view.MotionEvent;

public interface OnFragmentTouchListener {
    boolean onTouch(MotionEvent event);
}
