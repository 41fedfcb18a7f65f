/*
 * Creates the app's single notification channel and hands out builders bound to its id. On Android
 * O and later the channel must be created before notifications built this way can show.
 */
package com.telvitor.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

/**
 * The app posts all its notifications (the services' foreground notifications) on one channel.
 */
public class NotificationManagerUtils {

    public static final String MAIN_CHANNEL_ID = "main_channel";

    /**
     * Low importance: the notification is shown without sound. Creating an existing channel
     * again only updates its name.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    public static void createMainNotificationChannel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService may return null; in that case no channel is created and nothing is
        // reported.
        if (manager != null) {
            NotificationChannel channel = new NotificationChannel(MAIN_CHANNEL_ID,
                    context.getString(R.string.notification_channel_main_name), NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
        }
    }

    public static NotificationCompat.Builder createNotificationCompatBuilder(Context context) {
        // Every builder uses MAIN_CHANNEL_ID, which has to match the id the channel was created
        // with.
        return new NotificationCompat.Builder(context, MAIN_CHANNEL_ID);
    }
}
