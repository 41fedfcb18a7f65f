/*
 * Checks whether the user has enabled this app's notification listener and, if not, asks through a
 * dialog that opens the system listener settings. checkNotificationListenerPermission decides
 * whether to show the dialog, using the secure setting and a stored refusal flag. The Cancel
 * button sets that flag, and a granted permission clears it. When the settings screen returns,
 * onActivityResult reads the setting again and announces the result through a local broadcast.
 */
package com.telvitor.notificationservice;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvitor.dashlinq.R;

public class NotificationServiceUtils {
    public static final String ACTION_NOTIFICATION_LISTENER_PERMISSION_CHANGED = "ACTION_NOTIFICATION_LISTENER_PERMISSION_CHANGED";
    public static final String NOTIFICATION_LISTENER_PERMISSION_STATUS = "NOTIFICATION_LISTENER_PERMISSION_STATUS";

    private static final String NO_PLAYER_NOTIFICATION_PERMISSION = "player_notification_permission";
    /**
     * The request code links the settings screen's return to onActivityResult, so the hosting
     * activity must pass its results on to that method.
     */
    private static final int REQUEST_NOTIFICATION_LISTENER_PERMISSION = 28412;

    public static void checkNotificationListenerPermission(Activity activity) {
        checkNotificationListenerPermission(activity, false);
    }

    /**
     * Stores the refusal flag in the default shared preferences; apply writes it asynchronously.
     */
    private static void denyNotificationListenerPermission(Context context, boolean deny) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(NO_PLAYER_NOTIFICATION_PERMISSION, deny).apply();
    }

    private static boolean isNotificationListenerPermissionDenied(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(NO_PLAYER_NOTIFICATION_PERMISSION, false);
    }

    /**
     * The secure setting is a colon-separated list of component names. A match needs one entry
     * that contains both this app's package name and the service class name, so an entry like
     * pkg/com.telvitor.notificationservice.NotificationService matches when pkg is this app's
     * package. A null setting returns false.
     */
    public static boolean isNotificationListenerPermissionGranted(Context context) {
        final String rawSetting = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (rawSetting != null) {
            final String pkgName = context.getPackageName();
            String serviceName = NotificationService.class.getCanonicalName();
            // if the canonical name returned null
            if (serviceName == null) {
                serviceName = NotificationService.class.getSimpleName();
            }
            final String[] enabledComponents = rawSetting.split(":");
            for (String component : enabledComponents) {
                if (component.contains(pkgName) && component.contains(serviceName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true only for this request code, so callers know the result was handled here.
     * resultCode and data are not read, because the status comes from reading the secure setting
     * again.
     */
    public static boolean onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_NOTIFICATION_LISTENER_PERMISSION) {
            final boolean enabled = isNotificationListenerPermissionGranted(activity);
            final Intent intent = new Intent(ACTION_NOTIFICATION_LISTENER_PERMISSION_CHANGED);
            intent.putExtra(NOTIFICATION_LISTENER_PERMISSION_STATUS, enabled);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            return true;
        }
        return false;
    }

    /**
     * Nothing happens below KitKat. A granted permission clears the refusal flag, so a later
     * revocation prompts again. A stored refusal suppresses the dialog unless force is true.
     */
    public static void checkNotificationListenerPermission(Activity activity, boolean force) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;
        if (isNotificationListenerPermissionGranted(activity)) {
            denyNotificationListenerPermission(activity, false);
            return;
        }
        if (isNotificationListenerPermissionDenied(activity) && !force) {
            return;
        }

        final androidx.appcompat.app.AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.notif_permission_req_dialog_message);
        builder.setPositiveButton(R.string.notif_permission_req_dialog_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
                    public void onClick(DialogInterface dialog, int id) {
                        // The activity may have finished while the dialog was showing, and in that
                        // case the settings screen is not started.
                        if (activity.isFinishing()) {
                            return;
                        }
                        // Any exception, such as ActivityNotFoundException when no screen handles
                        // the settings action, is printed and swallowed, so the dialog simply
                        // closes.
                        try {
                            activity.startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS),
                                    REQUEST_NOTIFICATION_LISTENER_PERMISSION);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // nothing to do if action is not supported
                        }
                    }
                });
        builder.setNegativeButton(R.string.notif_permission_req_dialog_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The refusal is stored through the application context, so later
                        // non-forced checks skip the dialog.
                        denyNotificationListenerPermission(activity.getApplicationContext(), true);
                    }
                });

        // Because the dialog cannot be cancelled, it closes only through one of its two buttons,
        // and the refusal flag is set only by an explicit Cancel.
        builder.setCancelable(false);
        final Dialog alertDialog = builder.create();
        // Showing a dialog on a finishing activity can throw WindowManager.BadTokenException, so
        // the dialog is built but not shown in that case.
        if (!activity.isFinishing()) {
            alertDialog.show();
        }
    }
}
