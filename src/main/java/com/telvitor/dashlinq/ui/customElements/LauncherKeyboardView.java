/*
 * KeyboardView whose two overrides only delegate to the base class, so generic motion events and
 * focus requests behave exactly as in KeyboardView itself.
 */
package com.telvitor.dashlinq.ui.customElements;

import android.content.Context;
import android.graphics.Rect;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LauncherKeyboardView extends KeyboardView {
    public LauncherKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return super.requestFocus(direction, previouslyFocusedRect);
    }
}
