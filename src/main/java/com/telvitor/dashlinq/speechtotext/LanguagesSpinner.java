/*
 * Keeps one flag: performClick sets it, and the window regaining focus clears it, because the open
 * drop-down takes focus from the spinner's window.
 */
package com.telvitor.dashlinq.speechtotext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner that tells whether its drop-down is showing: opened by a click, closed when its window
 * gets the focus back.
 */
public class LanguagesSpinner extends Spinner {
    private boolean mDropDownShown;

    public LanguagesSpinner(Context context) {
        super(context);
    }

    public LanguagesSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LanguagesSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean performClick() {
        // Set before super, so the flag is already true while the popup opens.
        mDropDownShown = true;
        return super.performClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Losing focus leaves the flag unchanged; only regaining focus clears it.
        if (hasWindowFocus) {
            mDropDownShown = false;
        }
    }

    /**
     * True while the drop-down list is open.
     */
    public boolean isVisible() {
        return mDropDownShown;
    }
}
