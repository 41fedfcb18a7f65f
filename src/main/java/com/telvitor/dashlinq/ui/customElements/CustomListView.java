/*
 * ListView that reports mouse-wheel scroll events as unhandled instead of scrolling, and passes
 * every other generic motion event to the base ListView.
 */
package com.telvitor.dashlinq.ui.customElements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class CustomListView extends ListView {
    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_SCROLL) return false;
        else return super.onGenericMotionEvent(event);
    }
}
