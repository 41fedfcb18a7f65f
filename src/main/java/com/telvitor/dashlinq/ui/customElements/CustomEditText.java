/*
 * Sees keys before the input method consumes them. When Back is released, it reports to the
 * listener set through setListener, and the key then still goes through the default handling.
 */
package com.telvitor.dashlinq.ui.customElements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An edit field that tells its listener when the soft keyboard is closed with Back, so the screen
 * can go full screen again.
 */
public class CustomEditText extends AppCompatEditText {

    public interface ICustomEditTextListener {
        void onHideKeyboard();
    }

    private ICustomEditTextListener mListener;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(ICustomEditTextListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only ACTION_UP counts, so one Back press notifies once rather than on both down and up.
        // When no listener is set, nothing is reported.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mListener != null) {
            mListener.onHideKeyboard();
        }
        // The event is not consumed here; super decides as usual.
        return super.onKeyPreIme(keyCode, event);
    }
}
