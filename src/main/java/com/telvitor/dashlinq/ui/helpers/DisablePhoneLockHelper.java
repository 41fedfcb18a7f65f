/*
 * Detects a touch on an input while the keyguard is locked and shows a short hint for it. It keeps
 * at most one hint toast on screen by cancelling the last one before showing a new one.
 */
package com.telvitor.dashlinq.ui.helpers;

import android.app.KeyguardManager;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.telvitor.utils.ViewUtils;

/**
 * Typing is refused while the phone is locked: this tells whether a touch on an input needs the
 * "phone is locked" hint and shows that hint one toast at a time.
 */
public class DisablePhoneLockHelper {

    private Toast mToast;

    public static boolean isPhoneLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing keyguard service counts as unlocked.
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }

    /**
     * True when the phone is locked and the touch lands on the input view.
     */
    public boolean needShowToast(Context context, View input, MotionEvent event) {
        // The null checks come first, so isPhoneLocked is never called with a null context.
        return context != null && input != null && isPhoneLocked(context) && ViewUtils.isViewContains(input, event);
    }

    public void showToast(Context context, int textId) {
        // Cancelling the previous toast first stops repeated touches from queueing hints one after
        // another.
        release();
        mToast = Toast.makeText(context, textId, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * Cancels the hint on screen, if any. Calling it again does nothing, because the field is
     * cleared.
     */
    public void release() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }
}
