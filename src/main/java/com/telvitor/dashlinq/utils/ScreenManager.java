/*
 * Manages screen behaviour for activities. It holds a screen-bright wake lock driven by a
 * keep-screen-on mode and by power connect and disconnect broadcasts. It also controls the
 * keyguard-dismiss window flag, applies the saved rotation lock, and shows or hides the system
 * bars. When Config is not VLine it also disables five widget provider components. The
 * PowerManager, KeyguardManager and SharedPreferences handles are obtained lazily on first need
 * and cached in fields. initWakeLock registers the power receiver and applies the initial mode;
 * unregisterPowerReceiver undoes the registration.
 */
package com.telvitor.dashlinq.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.ui.preference.activity.AppPreferencesActivity;
import com.telvitor.utils.Logger;
import com.telvitor.utils.Utils;
import com.telvitor.vline.widgets.A2DPWidgetProvider;
import com.telvitor.vline.widgets.AirPlayWidgetProvider;
import com.telvitor.vline.widgets.AvInWidgetProvider;
import com.telvitor.vline.widgets.CarPlayWidgetProvider;
import com.telvitor.vline.widgets.HdmiWidgetProvider;

public class ScreenManager {

    /**
     * Evaluated from Build.MODEL substrings. When set together with a secure keyguard, it stops
     * the keyguard-dismiss flag from being added.
     */
    private final boolean mIsHTCOneM = Build.MODEL.contains("HTC One_M8") || Build.MODEL.contains("HTC One M9") || Build.MODEL.contains("HTC 10") || Build.MODEL.contains("HTC_M10");
    private SharedPreferences mSharedPreferences;
    private PowerManager.WakeLock mWakeLock;
    private KeyguardManager mKeyguardManager;
    /**
     * Only has an effect after initWakeLock has created the lock and registered this receiver.
     * Connecting power takes the lock and disconnecting drops it, in both cases only while the
     * keep-screen-on preference is on.
     */
    @SuppressLint("WakelockTimeout")
    private final BroadcastReceiver mPowerReceiver = new BroadcastReceiver() {
        @SuppressLint("WakelockTimeout")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case Intent.ACTION_POWER_CONNECTED:
                        if (mWakeLock != null && AppPreferencesActivity.isKeepScreenOn()) {
                            mWakeLock.acquire();
                        }
                        break;
                    case Intent.ACTION_POWER_DISCONNECTED:
                        if (AppPreferencesActivity.isKeepScreenOn() && mWakeLock != null) {
                            // WakeLock.release throws if the lock is not held, for example when a
                            // disconnect arrives with no matching acquire, so any failure is
                            // swallowed.
                            try {
                                mWakeLock.release();
                            } catch (Throwable ignored) {
                            }
                        }
                        break;
                }
            }
        }
    };

    public static void applyScreenOrientation(Activity activity, int orientation) {
        try {
            // Requests the orientation only when it differs from the current request. Failures are
            // logged in debug builds only.
            if (activity.getRequestedOrientation() != orientation) {
                activity.setRequestedOrientation(orientation);
            }
        } catch (Exception e) {
            if (Logger.DEBUG) {
                Logger.e("applyScreenOrientation", e);
            }
        }
    }

    private void checkKeyguard(Context context) {
        if (mKeyguardManager == null) {
            mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        }
    }

    public static void checkVLineWidgets(Context context) {
        // Only ever disables these components. In a VLine configuration nothing is changed, so
        // components disabled earlier stay disabled. DONT_KILL_APP keeps the running process alive
        // across the change.
        if (!Config.isVLine()) {
            PackageManager pm = context.getPackageManager();
            pm.setComponentEnabledSetting(new ComponentName(context, A2DPWidgetProvider.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(context, AirPlayWidgetProvider.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(context, AvInWidgetProvider.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(context, CarPlayWidgetProvider.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(context, HdmiWidgetProvider.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

    private void checkWakeLock(Context context) {
        // Created once and reused. It stays null if no PowerManager is available, and callers
        // return early in that case.
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, ":keep_screen_on");
            }
        }
    }

    public static void configureActivityFullScreenMode(final Activity activity) {
        // A null activity or a VLine configuration leaves the window untouched. Any failure in
        // reaching the decor view is logged rather than thrown.
        if (activity != null && !Config.isVLine()) {
            try {
                View decorView = activity.getWindow().getDecorView();
                hideSystemUI(decorView);
            } catch (Throwable ex) {
                Logger.e(ex.getMessage(), ex);
            }
        }
    }

    protected static void hideSystemUI(View decorView) {
        if (Config.isVLine()) {
            return;
        }

        // Hides the status and navigation bars in sticky immersive mode, so swiped-in bars hide
        // again on their own. The layout flags lay content out as if the bars were absent, so the
        // view doesn't jump when they appear.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void lockOrientationLandscape(Activity activity) {
        applyScreenOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    protected static void showSystemUI(View decorView) {
        if (decorView != null) {
            // SYSTEM_UI_FLAG_VISIBLE is 0, so this clears every flag that hideSystemUI set.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    @SuppressLint("WakelockTimeout")
    public void changeWakeLockMode(Context context, int wakeLockMode) {
        checkWakeLock(context);
        // Without a PowerManager there is no lock, and any mode request is ignored.
        if (mWakeLock == null) {
            return;
        }

        switch (wakeLockMode) {
            /**
             * Drop out WakeLock
             */
            case AppPreferencesActivity.KEEP_SCREEN_ON_MODE_DEFAULT:
                try {
                    mWakeLock.release();
                } catch (Throwable ignored) {
                }
                break;
            /**
             * WakeLock during charging
             */
            case AppPreferencesActivity.KEEP_SCREEN_ON_MODE_POWERED:
                // Passing a null receiver returns the last sticky battery intent without
                // registering anything. A null result leaves the lock as it is.
                Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (batteryStatus != null) {
                    // EXTRA_PLUGGED is 0 on battery, and the -1 default covers a missing extra, so
                    // both count as not charging.
                    boolean isCharging = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) > 0;
                    if (isCharging) {
                        // The isHeld check stops a second acquire from stacking on a lock that is
                        // already held.
                        if (!mWakeLock.isHeld()) {
                            mWakeLock.acquire();
                        }
                    } else {
                        try {
                            mWakeLock.release();
                        } catch (Throwable ignored) {
                        }
                    }
                }
                break;
            // Acquires without an isHeld check. Mode values that match no case change nothing.
            case AppPreferencesActivity.KEEP_SCREEN_ON_MODE_ALWAYS:
                mWakeLock.acquire();
                break;
        }
    }

    public void checkActivityLock(Activity activity) {
        if (mSharedPreferences == null) {
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        }

        // With the lock off, or never saved, the requested orientation is left alone.
        if (mSharedPreferences.getBoolean("rotation_lock", false)) {
            // A missing or unrecognised value, including the -1 default, falls to UNSPECIFIED,
            // which lets the system pick the orientation.
            switch (mSharedPreferences.getInt("rotation_lock_value", -1)) {
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                default:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    break;
            }
        }
    }

    public void configureActivityLockKeyGuard(Activity activity, boolean isOnResume) {
        checkKeyguard(activity);

        // If no keyguard service is available, the window flags are left unchanged.
        if (mKeyguardManager == null) {
            return;
        }

        final Window window = activity.getWindow();

        if (isOnResume) {
            // On resume the flag is added unless this is one of the matched models and the
            // keyguard is secure. On pause it is always cleared, so the flag doesn't outlive the
            // visible activity.
            if (!mIsHTCOneM || !mKeyguardManager.isKeyguardSecure()) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            }
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    public void initWakeLock(Context context, boolean isKeepScreenOn) {
        checkWakeLock(context);
        if (mWakeLock == null) {
            return;
        }

        final IntentFilter powerFilter = new IntentFilter();
        powerFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        powerFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // Registered on the application context so the registration doesn't depend on the calling
        // activity's lifetime.
        Utils.registerReceiver(context.getApplicationContext(), mPowerReceiver, powerFilter);

        // Only the POWERED or DEFAULT mode is applied here; ALWAYS is reachable only through a
        // direct changeWakeLockMode call.
        changeWakeLockMode(context, isKeepScreenOn ? AppPreferencesActivity.KEEP_SCREEN_ON_MODE_POWERED : AppPreferencesActivity.KEEP_SCREEN_ON_MODE_DEFAULT);
    }

    /**
     * Undoes initWakeLock's registration, so power changes no longer take the lock.
     */
    public void unregisterPowerReceiver(Context context) {
        Utils.unregisterReceiver(context.getApplicationContext(), mPowerReceiver);
    }

    public boolean isPhoneLocked(Context context) {
        checkKeyguard(context);
        // Reports false when no keyguard service is available.
        return mKeyguardManager != null && mKeyguardManager.inKeyguardRestrictedInputMode();
    }
}
