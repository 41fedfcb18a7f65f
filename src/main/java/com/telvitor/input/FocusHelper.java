/*
 * Static focus flags: isFocusActive is true while focus is locked through setFocusLocked, or for
 * one second after onVlineKeyPressed when Config reports VLine. The makeFocusable and
 * setupFocusable methods make a view focusable and give it a selectable background if it has none.
 */
package com.telvitor.input;

import android.os.Handler;
import android.view.View;

import com.telvitor.config.Config;
import com.telvitor.utils.R;

public class FocusHelper {

    private static boolean focusLocked;
    /**
     * Volatile because the delayed runnable writes it on the handler's thread.
     */
    private static volatile boolean vlineKeyActive;

    public static boolean isFocusActive() {
        return isFocusLocked() || isVlineKeyActive();
    }

    private static boolean isFocusLocked() {
        return focusLocked;
    }

    public static void onVlineKeyPressed() {
        if (Config.isVLine()) {
            vlineKeyActive = true;
            // new Handler() binds to the calling thread's looper, so the caller needs one. Each
            // press posts its own reset 1000 ms later, so an earlier press's reset can clear the
            // flag less than a second after a later press.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    vlineKeyActive = false;
                }
            }, 1000);
        }
    }

    public static boolean isVlineKeyActive() {
        return vlineKeyActive;
    }

    public static void setFocusLocked(boolean focusLocked) {
        FocusHelper.focusLocked = focusLocked;
    }

    public static void makeFocusable(View view) {
        // Only a missing flag or a missing background is changed; an existing background is kept.
        if (!view.isFocusable())
            view.setFocusable(true);
        if (view.getBackground() == null)
            view.setBackgroundResource(R.drawable.key_selectable_drawable);
    }

    /**
     * Prepares a control for key navigation, as makeFocusable does.
     */
    public static void setupFocusable(View view) {
        makeFocusable(view);
    }

}
