/*
 * Wraps activity lifecycle checks, system UI visibility and activity starts so that their failures
 * are logged through Logger instead of thrown. The full-screen pair sets either the immersive
 * flags or the visible flag on the decor view, replacing whatever flags were set before, so
 * exiting undoes entering.
 */
package com.telvitor.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.View;

public class ActivityUtils {

    public static final String TAG = ActivityUtils.class.getSimpleName();

    /**
     * Immersive sticky: hides the status and navigation bars, and the layout stays as if they
     * were shown, so it does not jump when the user swipes them in.
     */
    private static final int FULL_SCREEN_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * False for a null activity and for one that is finishing or destroyed.
     */
    public static boolean isAliveActivity(Activity activity) {
        // Utils.isActivityFinishingOrDestroyed is only reached with a non-null activity.
        return activity != null && !Utils.isActivityFinishingOrDestroyed(activity);
    }

    public static void setActivityFullScreenMode(Activity activity) {
        if (activity != null) {
            // Catching Throwable covers a null window or decor view as well as platform errors;
            // each is logged with its message.
            try {
                activity.getWindow().getDecorView().setSystemUiVisibility(FULL_SCREEN_FLAGS);
            } catch (Throwable ex) {
                Logger.e(TAG, ex.getMessage(), ex);
            }
        }
    }

    public static void setExitActivityFromFullScreenMode(Activity activity) {
        if (activity != null) {
            try {
                // SYSTEM_UI_FLAG_VISIBLE is 0, so this clears every flag, the immersive and layout
                // ones alike.
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            } catch (Throwable ex) {
                Logger.e(TAG, ex.getMessage(), ex);
            }
        }
    }

    /**
     * Outside an activity the intent gets FLAG_ACTIVITY_NEW_TASK, which the platform requires
     * there. A missing target activity is logged, not thrown.
     */
    public static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            // The caller's intent is changed in place, so the flag stays on it if the intent is
            // reused.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.e(TAG, "No activity for " + intent, e);
        }
    }
}
