/*
 * Helpers for the app's own services: a readable list of which of its services are running, for
 * logging, and promotion of a service to the foreground with an ongoing notification built from
 * the app's icon and label. The notification builder is obtained from
 * NotificationManagerUtils.createNotificationCompatBuilder, and every foreground call uses the
 * shared FOREGROUND_NOTIFICATION_ID.
 */
package com.telvitor.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import java.util.List;

public class ServiceUtils {

    /**
     * Id of the services' foreground notification; a later notification with the same id
     * replaces it.
     */
    public static final int FOREGROUND_NOTIFICATION_ID = 1;

    /**
     * For the log: the services of this app that are running, one per line.
     */
    public static String getServiceRunning(Context context) {
        StringBuilder sb = new StringBuilder("Running services:");
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            // Integer.MAX_VALUE asks for every entry. On newer Android releases only the caller's
            // own services come back, and the package filter below gives the same output either
            // way.
            List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
            if (services != null) {
                for (ActivityManager.RunningServiceInfo info : services) {
                    // Services of other apps are skipped; only the class name is printed, with a
                    // marker when the service runs in the foreground.
                    if (context.getPackageName().equals(info.service.getPackageName())) {
                        sb.append('\n').append(info.service.getClassName());
                        if (info.foreground) {
                            sb.append(" (foreground)");
                        }
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Puts the service in the foreground with a plain notification: the app name, the text, and
     * the intent started by a tap.
     */
    public static void startForegroundAndNotification(Service service, String text, PendingIntent contentIntent) {
        NotificationCompat.Builder builder = NotificationManagerUtils.createNotificationCompatBuilder(service);
        // The small icon is the application's icon resource, and the title is its label as loaded
        // through the package manager.
        builder.setSmallIcon(service.getApplicationInfo().icon);
        builder.setContentTitle(service.getApplicationInfo().loadLabel(service.getPackageManager()));
        builder.setContentText(text);
        builder.setContentIntent(contentIntent);
        // Ongoing keeps the user from swiping the notification away while the service runs.
        builder.setOngoing(true);
        Notification notification = builder.build();
        service.startForeground(FOREGROUND_NOTIFICATION_ID, notification);
    }
}
