/*
 * Blank focusable view drawn with the widget_frame background and used as an empty-cell
 * placeholder. It declines scroll events and arrow keys and always reports that it is not in touch
 * mode.
 */
package com.telvitor.dashlinq.ui.customElements;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.telvitor.dashlinq.R;

public class InvisibleButton extends View {
    public InvisibleButton(Context context) {
        super(context);
        setBackgroundDrawable(getResources().getDrawable(R.drawable.widget_frame));
        setFocusable(true);
    }

    /**
     * Returning false lets requestFocus succeed while the device is in touch mode, since the view
     * is focusable but not focusable in touch mode.
     */
    @Override
    public boolean isInTouchMode() {
        return false;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_SCROLL) return false;
        else return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
            return false;
        else return super.onKeyDown(keyCode, event);
    }
}
