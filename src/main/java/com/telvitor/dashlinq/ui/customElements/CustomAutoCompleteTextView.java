/*
 * An AutoCompleteTextView that rejects generic scroll events by returning false without handling
 * them, and passes every other generic motion event to the standard handling.
 */
package com.telvitor.dashlinq.ui.customElements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

public class CustomAutoCompleteTextView extends AutoCompleteTextView {

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Scroll events stop here and are reported as not handled.
        if (event.getAction() == MotionEvent.ACTION_SCROLL) {
            return false;
        }
        return super.onGenericMotionEvent(event);
    }
}
