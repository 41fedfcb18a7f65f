/*
 * Acts as a home-screen entry that either opens this app's splash screen or passes control to
 * another home launcher, then always finishes. The static helper turns this activity's component
 * on or off as a home handler; turning it off depends on a stored USB accessory flag. When the app
 * is not both chosen and able to act as launcher, onCreate asks the package manager for
 * CATEGORY_HOME activities and removes this package. It then picks one and starts it, and may
 * start it a second time based on the top running tasks.
 */
package com.telvitor.dashlinq.ui;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.ui.activity.SplashActivity;
import com.telvitor.dashlinq.ui.preference.activity.AppPreferencesActivity;
import com.telvitor.dashlinq.utils.ScreenManager;
import com.telvitor.utils.Logger;

import java.util.List;

public class LauncherActivity extends BaseActivity {

    private static final String TAG = LauncherActivity.class.getSimpleName();

    /**
     * With enable true, the component is always enabled. With false, it is disabled only if
     * "usb_accessory_ever_connected" is not set in the default preferences. DONT_KILL_APP keeps
     * the app's process alive through either change.
     */
    public static void resetPreferredLauncherAndOpenChooser(Context context, boolean enable) {
        PackageManager packageManager = context.getPackageManager();
        ComponentName componentName = new ComponentName(context, LauncherActivity.class);

        if (enable) {
            packageManager.setComponentEnabledSetting(
                    componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        } else {
            boolean wasUsbAccessoryEverConnected =
                    PreferenceManager.getDefaultSharedPreferences(App.get()).getBoolean("usb_accessory_ever_connected", false);
            if (!wasUsbAccessoryEverConnected) {
                Logger.d(TAG, "USB accessory was never connected, reset launcher");
                packageManager.setComponentEnabledSetting(
                        componentName,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            } else {
                Logger.d(TAG, "USB accessory was ever connected, don't reset launcher");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean setAsHome = AppPreferencesActivity.isDashLinQDefaultLauncher();
        // This app opens its own splash screen only when it is set as the default launcher, is
        // running, and is premium or on trial; any false condition sends control to another
        // launcher.
        final boolean launchDashlinqLauncher =
                setAsHome && App.get().isAppRunning() && App.get().isPremiumOrTrial();
        Logger.d(TAG, "onCreate(): launchDashlinqLauncher: " + launchDashlinqLauncher + " setAsHome: " + setAsHome +
                " isAppRunning: " + App.get().isAppRunning() + " isPremiumOrTrial: " + App.get().isPremiumOrTrial());

        if (launchDashlinqLauncher) {
            Logger.d(TAG, "onCreate(): launch Dashlinq launcher");
            Intent launchDashlinqLauncher2 = new Intent(this, SplashActivity.class);
            startActivity(launchDashlinqLauncher2);
        } else {

            // This activity may itself be listed among the CATEGORY_HOME handlers,
            // so this app's package is excluded from the list of launchers.

            Intent findAllLaunchers = new Intent(Intent.ACTION_MAIN, null);
            findAllLaunchers.addCategory(Intent.CATEGORY_HOME);

            final List<ResolveInfo> foundLaunchers =
                    getPackageManager().queryIntentActivities(findAllLaunchers, 0);

            for (ResolveInfo info : foundLaunchers) {
                Logger.d(TAG, "Found launcher pkg: " + info.activityInfo.packageName);
            }

            // Only the last entry whose package equals this app's package is recorded and removed.
            int indexToRemove = -1;
            for (int i = 0; i < foundLaunchers.size(); i++) {
                if (foundLaunchers.get(i).activityInfo.packageName.equals(getPackageName())) {
                    indexToRemove = i;
                }
            }
            if (indexToRemove != -1) {
                foundLaunchers.remove(indexToRemove);
            }

            ResolveInfo info = null;

            // With one launcher left it is used directly. With several, the first whose package
            // name contains one of the listed fragments wins, or else the first in the list. With
            // none, info stays null and no launcher is started.
            if (foundLaunchers.size() == 1) {
                info = foundLaunchers.get(0);
            } else if (foundLaunchers.size() > 1) {
                for (ResolveInfo foundLauncher : foundLaunchers) {
                    if (foundLauncher.activityInfo.packageName.contains("com.google")
                        || foundLauncher.activityInfo.packageName.contains("com.lge")
                        || foundLauncher.activityInfo.packageName.contains("com.lenovo")
                        || foundLauncher.activityInfo.packageName.contains("htc.launcher")
                        || foundLauncher.activityInfo.packageName.contains("motorola.homescreen")
                        || foundLauncher.activityInfo.packageName.contains(
                            "com.sec.android.app.launcher")) {
                        info = foundLauncher;
                        break;
                    }
                }
                if (info == null) {
                    info = foundLaunchers.get(0);
                }
            }

            Logger.d(TAG, "onCreate(): launch launcher: " +
                         (info != null ? info.activityInfo.packageName : null));

            if (info != null) {
                // The component is built from the application's package and the activity name so
                // the intent goes to that exact activity.
                ComponentName componentName =
                        new ComponentName(info.activityInfo.applicationInfo.packageName,
                                          info.activityInfo.name);

                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_LAUNCHER);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                   Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startMain.setComponent(componentName);
                startActivity(startMain);

                // Start the chosen launcher once more when it shows up among the
                // top running tasks.

                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    // Only the two top tasks are read. If the top one belongs to another package
                    // it is compared with the chosen launcher, otherwise the second one is; on a
                    // match the launcher is started again. With fewer than two tasks nothing more
                    // happens.
                    List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(2);
                    if (taskInfo.size() > 1) {
                        if (!taskInfo.get(0).topActivity.getPackageName().equals(getPackageName())) {
                            if (taskInfo.get(0).topActivity.equals(componentName)) {
                                startActivity(startMain);
                            }
                        } else {
                            if (taskInfo.get(1).topActivity.equals(componentName)) {
                                startActivity(startMain);
                            }
                        }
                    }
                }
            }
        }

        // Every path ends here, so this activity never stays on the back stack after it hands off.
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Full-screen mode is applied again each time the window regains focus.
        if (hasFocus) {
            ScreenManager.configureActivityFullScreenMode(this);
        }
    }

}
