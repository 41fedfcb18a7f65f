/*
 * Receives a broadcast, takes the StatusBarNotification from the intent extra keyed by
 * NotificationService.KEY_NOTIFICATION, and passes it to the NotificationWorker given at
 * construction.
 */
package com.telvitor.dashlinq.uiplugin.messages.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.telvitor.dashlinq.uiplugin.messages.worker.NotificationWorker;
import com.telvitor.notificationservice.NotificationService;

/**
 * Hands each notification the notification listener re-sends locally to the notification worker.
 */
public class NotificationReceiver extends BroadcastReceiver {
    private final NotificationWorker mWorker;

    public NotificationReceiver(NotificationWorker worker) {
        mWorker = worker;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // When the extra is missing this is null, and onNotificationPosted returns at once on
        // null, so such a broadcast is dropped.
        StatusBarNotification notification = intent.getParcelableExtra(NotificationService.KEY_NOTIFICATION);
        mWorker.onNotificationPosted(notification);
    }
}
