/*
 * A ListView whose scrolling can be switched off at runtime while row taps keep working. With
 * scrolling disabled, dispatchTouchEvent swallows move events and cancels a press released over a
 * different row. With scrolling enabled, every event goes to ListView unchanged.
 */
package com.telvitor.drawer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public final class ScrollDisabledListView extends ListView {

    private boolean scrollDisabled = false;
    private int pressedPosition;

    public ScrollDisabledListView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public ScrollDisabledListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ScrollDisabledListView(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!scrollDisabled) {
            return super.dispatchTouchEvent(ev);
        }

        boolean handled = false;
        switch (ev.getActionMasked() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:  // 0
                // Remembers the row under the finger at touch-down so it can be compared on
                // release.
                pressedPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
                return super.dispatchTouchEvent(ev);

            case MotionEvent.ACTION_UP: // 1
                int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                // Releasing over another row clears the pressed highlight and consumes the event,
                // so no click happens.
                if(position != pressedPosition) {
                    setPressed(false);
                    invalidate();
                    return true;
                }
                return super.dispatchTouchEvent(ev);

            case MotionEvent.ACTION_MOVE: // 2
                // Move events are consumed before reaching ListView, so it cannot scroll; other
                // actions fall through to the default dispatch.
                handled = true;
                break;
        }

        return handled ? true : super.dispatchTouchEvent(ev);
    }

    public void setScrollDisabled(boolean scrollDisabled) {
        this.scrollDisabled = scrollDisabled;
    }
}
