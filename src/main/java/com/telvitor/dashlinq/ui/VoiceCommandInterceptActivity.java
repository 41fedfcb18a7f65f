/*
 * Activity that, when started, shows SelectActionDialog and finishes straight away. It also
 * provides a static helper that enables its component through PackageManager. A helper that
 * redirects its own starting intent to another activity is included too. Whenever its window
 * regains focus, it reapplies full-screen mode.
 */
package com.telvitor.dashlinq.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.telvitor.dashlinq.speechtotext.SelectActionDialog;
import com.telvitor.dashlinq.utils.ScreenManager;
import com.telvitor.utils.Logger;

import java.util.Locale;

public class VoiceCommandInterceptActivity extends BaseActivity {

    public static final String ACTION_VOICE_COMMAND = "com.telvitor.dashlinq.ACTION_VOICE_COMMAND";

    /**
     * Logs the package and class of a resolved activity, formatted with Locale.US so the output
     * does not depend on the device locale.
     */
    private static void printResolveInfo(ResolveInfo ri) {
        ActivityInfo activityInfo = ri.activityInfo;
        String packageName = activityInfo.applicationInfo.packageName;
        String name = activityInfo.name;
        Logger.d("RI", String.format(Locale.US, "%s/%s", packageName, name));
    }

    /**
     * Only a true argument issues a call. DONT_KILL_APP keeps the running app process alive while
     * the component state changes.
     */
    public static void setEnabled(Context ctx, boolean enable) {
        PackageManager pm = ctx.getPackageManager();
        ComponentName componentName = new ComponentName(ctx, VoiceCommandInterceptActivity.class);
        if (enable) {
            pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Reuses the intent that started this activity and redirects it to the given component, so its
     * action, data and extras pass through unchanged. It returns false for null info, or when the
     * start throws SecurityException, which is logged.
     */
    private boolean startActivityByActivityInfo(ActivityInfo activityInfo) {
        if (activityInfo != null) {
            try {
                ComponentName componentName = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                Intent startIntent = getIntent();
                startIntent.setComponent(componentName);
                startActivity(startIntent);
                return true;
            } catch (SecurityException e) {
                Logger.e("VOICE_COMMAND", e.getMessage());
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity finishes right after showing the dialog, so it does not stay on top once
        // its work is handed off.
        SelectActionDialog.show(VoiceCommandInterceptActivity.this, 0);
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies full-screen configuration each time the window gets focus back, for example
        // after a dialog or the system bars had taken it.
        if (hasFocus) {
            ScreenManager.configureActivityFullScreenMode(this);
        }
    }
}
