/*
 * Checks whether the com.android.vending package is installed. Also shows a yes/no dialog that, on
 * yes, starts the activity registered for a system update action, and can cancel itself after a
 * delay.
 */
package com.telvitor.dashlinq.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import com.telvitor.dashlinq.R;

public class GAppsUtils {

    /**
     * A successful lookup means installed. NameNotFoundException, the only exception caught, means
     * not installed.
     */
    public static boolean gappsInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo("com.android.vending", PackageManager.GET_META_DATA);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    public static void showGAppsNeedInstallDialog(final Activity activity, int delay) {
        // A finishing activity can no longer host a dialog, so nothing is built or shown.
        if (activity.isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.gapps_dialog_msg);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent("com.telvitor.vline.VLINE_SYSTEM_UPDATE");
                    // NEW_TASK lets the target start in its own task. If no activity handles the
                    // action, the tap does nothing and the dialog just closes.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // ignore
                }
            }
        });
        builder.setNegativeButton(R.string.no, null);

        final AlertDialog dialog = builder.create();

        // delay is in milliseconds, as postDelayed takes it. Zero or a negative value keeps the
        // dialog open until the user answers.
        if (delay > 0) {
            Runnable dialogHideHandler = new Runnable() {
                @Override
                public void run() {
                    if (dialog.isShowing()) {
                        dialog.cancel();
                        dialog.hide();
                    }
                }
            };
            // A Handler built with no arguments binds to the calling thread's looper, so this
            // method must run on a thread that has one, in practice the UI thread.
            new Handler().postDelayed(dialogHideHandler, delay);
        }

        // The timer is already posted here. If the user closes the dialog before it fires, the
        // isShowing check makes the timer do nothing.
        dialog.show();
    }
}
