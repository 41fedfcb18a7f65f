/*
 * Dialog around a CustomListView that turns mouse-wheel movement into d-pad key presses.
 * setContentView(int, int) must run before setAdapter or setOnItemClickListener, because it looks
 * up the list view they use.
 */
package com.telvitor.dashlinq.ui.customElements;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SimpleAdapter;

public class ListDialog extends Dialog {
    /**
     * Null until setContentView(int, int) runs.
     */
    CustomListView listView;

    public ListDialog(Context context) {
        super(context);
    }

    @Override
    public boolean onGenericMotionEvent(@NonNull MotionEvent event) {
        // A negative vertical axis value sends two up presses and any other value sends two down
        // presses, so each wheel event moves the list selection two rows.
        if (event.getAction() == MotionEvent.ACTION_SCROLL) {
            if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f) {
                // Instrumentation.sendKeyDownUpSync blocks until the event is handled and cannot
                // be called from the main thread, so each injection runs on a new thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Instrumentation instrumentation = new Instrumentation();
                        instrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_DPAD_UP);
                        instrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_DPAD_UP);
                    }
                }).start();
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Instrumentation instrumentation = new Instrumentation();
                        instrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_DPAD_DOWN);
                        instrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_DPAD_DOWN);
                    }
                }).start();
            }
        }
        // Every generic motion event is consumed, non-scroll ones included, so none reach the base
        // Dialog handling.
        return true;
    }

    public void setAdapter(BaseAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public void setAdapter(SimpleAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public void setContentView(int layoutResID, int listViewId) {
        super.setContentView(layoutResID);
        listView = (CustomListView) findViewById(listViewId);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }
}
