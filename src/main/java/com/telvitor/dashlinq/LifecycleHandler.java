/*
 * Tracks the app's activity lifecycle with three counters that the system callbacks raise and
 * lower, and derives closed, background and foreground state from them. It also keeps a weak
 * reference to the activity most recently started or resumed. get() creates the single instance
 * and registers it, so only lifecycle events after that first call are counted. Activities other
 * than the ad activity get full-screen, keyguard and resume handling from App. The first start
 * hides the tray, and the last stop shows it again one second later if no activity has started and
 * the app is still running.
 */
package com.telvitor.dashlinq;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.telvitor.utils.Logger;

import java.lang.ref.WeakReference;

/**
 * Counts created, started and resumed activities to tell whether the app is closed, in the
 * background or in the foreground, and remembers the activity last started or resumed.
 */
public class LifecycleHandler implements Application.ActivityLifecycleCallbacks {
    public static final String TAG = LifecycleHandler.class.getSimpleName();
    /**
     * The six placeholders match, in order, the arguments passed by getStateForLogger().
     */
    public static final String format = "created= %d; started= %d; resumed= %d; foreground= %b; isForeground= %b; isBackground= %b";
    // Ad activities skip full-screen and keyguard setup (compared by name: the ads library is not
    // part of the build).
    private static final String AD_ACTIVITY = "com.google.android.gms.ads.AdActivity";
    /**
     * Created and registered only inside the synchronized get(), so the callbacks are registered
     * at most once.
     */
    private static LifecycleHandler instance;
    private int created;
    private int started;
    private int resumed;
    /**
     * Set on every start and cleared on every stop, so with two started activities one stop clears
     * it while started is still 1. Only the log output reads it; isForeground() uses started
     * instead.
     */
    private boolean foreground;
    /**
     * Held weakly so the handler does not keep a finished activity in memory. It starts empty, so
     * getActiveActivity() returns null before any start.
     */
    private WeakReference<Activity> mActiveActivity = new WeakReference<>(null);

    private LifecycleHandler() {
    }

    /**
     * Registers the handler with the application on the first call.
     */
    public static synchronized LifecycleHandler get(Context context) {
        if (instance == null) {
            instance = new LifecycleHandler();
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    private String getStateForLogger() {
        return String.format(format, created, started, resumed, foreground, isForeground(), isBackground());
    }

    private static boolean isAdActivity(Activity activity) {
        return AD_ACTIVITY.equals(activity.getClass().getName());
    }

    /**
     * The activity last started or resumed, or null when it has been destroyed.
     */
    public Activity getActiveActivity() {
        return mActiveActivity.get();
    }

    public int countCreated() {
        return created;
    }

    public boolean isBackground() {
        // Example: created=1, started=0, resumed=0 gives background; created=0 gives closed, which
        // counts as neither background nor foreground.
        return !isCloseApp() && started == 0 && resumed == 0;
    }

    public boolean isCloseApp() {
        return created == 0;
    }

    public boolean isForeground() {
        // Any started activity is enough: a started but paused activity, such as one under a
        // dialog, still counts as foreground.
        return !isCloseApp() && started > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        ++created;
        if (!isAdActivity(activity)) {
            App.configureActivityFullScreenMode(activity);
        }
        if (Logger.DEBUG)
            Logger.v(activity.getLocalClassName() + ".onActivityCreated()", " state app: " + getStateForLogger());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        --created;
        // Compared by identity, so the reference is cleared only when the current activity is
        // destroyed. If another activity has already replaced it, the reference is kept.
        if (mActiveActivity.get() == activity) {
            mActiveActivity = new WeakReference<>(null);
        }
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
        mActiveActivity = new WeakReference<>(activity);
        if (!isAdActivity(activity)) {
            App.get().onActivityResume(activity);
            App.configureActivityFullScreenMode(activity);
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
        mActiveActivity = new WeakReference<>(activity);

        if (!isAdActivity(activity)) {
            App.get().configureActivityLockKeyGuard(activity);
        }
        if (Logger.DEBUG)
            Logger.v(activity.getLocalClassName() + ".onActivityStarted()", " state app: " + getStateForLogger());
        // A count of exactly 1 means the app went from no started activity to one, so the tray is
        // hidden once per return to the front rather than on every start.
        if (started == 1) {
            App.get().hideTray();
        }

        // App's state decides whether this activity is the one to remember for restoring.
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
        // Only the stop that brings the count to zero schedules the tray; stops that leave another
        // activity started do nothing.
        if (started == 0) {
            // The count is checked again after the one-second delay because another activity may
            // start in between; the tray shows only if none has.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs on the thread that created the Handler, the same one that delivers the
                    // lifecycle callbacks, so it reads the counter without extra locking.
                    if (started == 0) {
                        if (App.get().isAppRunning())
                            App.get().showTray();
                    }
                }
            }, 1000);
        }
    }
}
