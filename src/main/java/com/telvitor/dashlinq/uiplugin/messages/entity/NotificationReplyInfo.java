/*
 * Notification-based reply details: the extras bundle, the notification action, its remote inputs
 * and the pending intent, all fixed at construction and exposed through getters only. As a
 * MessageReplyInfo it can be attached to a NewMessage or a MessageTts in place of the SMS variant.
 */
package com.telvitor.dashlinq.uiplugin.messages.entity;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.os.Bundle;

public class NotificationReplyInfo extends MessageReplyInfo {
    private PendingIntent mPendingIntent;
    private Bundle mBundle;
    private RemoteInput[] mRemoteInputs;
    private Notification.Action mAction;

    public NotificationReplyInfo(Bundle bundle, Notification.Action action, RemoteInput[] remoteInputs, PendingIntent pendingIntent) {
        mBundle = bundle;
        mAction = action;
        mRemoteInputs = remoteInputs;
        mPendingIntent = pendingIntent;
    }

    public Notification.Action getAction() {
        return mAction;
    }

    public Bundle getBundle() {
        return mBundle;
    }

    public PendingIntent getPendingIntent() {
        return mPendingIntent;
    }

    public RemoteInput[] getRemoteInputs() {
        return mRemoteInputs;
    }
}
