/*
 * Watches foreground window changes through accessibility and starts or stops LauncherIconService
 * to match. Each window-state event compares the foreground package with this app's package and
 * with the current home activity's package. onServiceConnected limits delivery to that one event
 * type.
 */
package com.telvitor.dashlinq.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.ui.preference.activity.AppPreferencesActivity;
import com.telvitor.utils.Logger;

public class WindowChangeDetectingService extends AccessibilityService {
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Only window-state changes are handled, and events without a package name are ignored.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            if (event.getPackageName() == null) {
                return;
            }

            String currentPackageName = event.getPackageName().toString();
            if (Logger.DEBUG) Logger.e("current_app", "pkg= " + currentPackageName);

            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);

            // Resolves the activity handling the home intent to learn the current launcher
            // package.
            final ResolveInfo res = getPackageManager().resolveActivity(intent, 0);
            if (res.activityInfo != null) {
                String launcherPackage = res.activityInfo.packageName;
                if (Logger.DEBUG) Logger.e("current_launcher", launcherPackage);

                if (App.get().isAppRunning()) {
                    // && binds tighter than ||. So the icon stops whenever this app is in front.
                    // It also stops when the launcher or "android" is in front, unless this app is
                    // the default launcher. Every other case starts it.
                    if (currentPackageName.equals("com.telvitor.dashlinq")
                            || ("android".equals(launcherPackage) || launcherPackage.equals(currentPackageName)) && !AppPreferencesActivity.isDashLinQDefaultLauncher()) {
                        stopService(new Intent(this, LauncherIconService.class));
                    } else {
                        startService(new Intent(this, LauncherIconService.class));
                    }
                } else {
                    // While the app is not running, the icon is always stopped.
                    stopService(new Intent(this, LauncherIconService.class));
                }
            }
        }
    }

    @Override
    public void onInterrupt() {
        Logger.e("current_app", "onInterrupt");
    }

    /**
     * Configures the service in code for window-state events only, with generic feedback. On Jelly
     * Bean and later it also includes views not marked important for accessibility.
     */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        }
        setServiceInfo(info);
    }
}
