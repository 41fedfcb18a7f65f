package com.telvitor.dashlinq.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.ads.AdActivity;
import com.telvitor.core.player.App;
import com.telvitor.dashlinq.DashlinqApp;
import com.telvitor.utils.Logger;

/**
 * Counts created, started and resumed activities to tell whether the app is closed, in the
 * background or in the foreground.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class LifecycleHandler implements Application.ActivityLifecycleCallbacks {
    public static final String TAG = "";
    public static final String format = "created= %d; started= %d; resumed= %d; foreground= %b; isForeground= %b; isBackground= %b";
    private static LifecycleHandler instance;
    private int created;
    private int started;
    private int resumed;
    private boolean foreground;

    private LifecycleHandler() {
    }

    /**
     * Returns null until init has run.
     */
    public static LifecycleHandler get() {
        return instance;
    }

    private String getStateForLogger() {
        return String.format(format, created, started, resumed, foreground, isForeground(), isBackground());
    }

    /**
     * Registers LifecycleHandler with the given application context.
     */
    public static synchronized void init(Application app) {
        // Registering only once keeps each lifecycle event from being counted twice.
        if (instance == null) {
            instance = new LifecycleHandler();
            app.registerActivityLifecycleCallbacks(instance);
        }
    }

    public int getCreated() {
        return created;
    }

    /**
     * Background means at least one activity still exists but none is started or resumed.
     */
    public boolean isBackground() {
        return !isCloseApp() && started == 0 && resumed == 0;
    }

    /**
     * Closed means no activity instance exists. Zero started activities alone does not mean
     * closed.
     */
    public boolean isCloseApp() {
        return created == 0;
    }

    public boolean isForeground() {
        return !isCloseApp() && started > 0;
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        ++created;
        // Ad activities skip full-screen and keyguard setup.
        if (!(activity instanceof AdActivity)) {
            App.get().configureActivityFullScreenMode(activity);
        }
        if (Logger.DEBUG)
            Logger.v(activity.getLocalClassName() + ".onActivityCreated()", " state app: " + getStateForLogger());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        --created;
        if (Logger.DEBUG)
            Logger.v(activity.getLocalClassName() + ".onActivityDestroyed()", " state app: " + getStateForLogger());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        --resumed;
        if (Logger.DEBUG)
            Logger.v(activity.getLocalClassName() + ".onActivityPaused()", " state app: " + getStateForLogger());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++resumed;
        if (!(activity instanceof AdActivity)) {
            App.get().onActivityResume(activity);
            App.get().configureActivityFullScreenMode(activity);
        }
        if (Logger.DEBUG)
            Logger.v(activity.getLocalClassName() + ".onActivityResumed()", " state app: " + getStateForLogger());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        if (Logger.DEBUG)
            Logger.v(activity.getLocalClassName() + ".onActivitySaveInstanceState()", " state app: " + getStateForLogger());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++started;
        foreground = true;

        if (!(activity instanceof AdActivity)) {
            DashlinqApp.getInstance().configureActivityLockKeyGuard(activity);
        }
        if (Logger.DEBUG)
            Logger.v(activity.getLocalClassName() + ".onActivityStarted()", " state app: " + getStateForLogger());
        // The tray is hidden only when the count goes from zero to one, not on every switch
        // between activities.
        if (started == 1) {
            App.get().hideTray();
        }

        if (App.get().getState().isNeedRestoreActivity(activity)) {
            App.get().getState().setCurrentActivity(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        --started;
        foreground = false;
        if (Logger.DEBUG)
            Logger.v(activity.getLocalClassName() + ".onActivityStopped()", " state app: " + getStateForLogger());
        if (started == 0) {
            // Show the tray only if no activity has been started again within the delay
            Handler handler = new Handler();
            // The count is checked again after the one-second delay because another activity may
            // start in between. For example, a stop at 0 ms and a start at 300 ms leave started at
            // 1, so the tray stays hidden. The Handler binds to the main looper, where lifecycle
            // callbacks run.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (started == 0) {
                        if (App.get().isAppRunning())
                            App.get().showTray();
                    }
                }
            }, 1000);
        }
    }
}
