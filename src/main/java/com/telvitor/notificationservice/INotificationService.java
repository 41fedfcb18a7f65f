/*
 * Joins the KitKat remote-controller client callbacks with a setter that chooses the single
 * external listener receiving them.
 */
package com.telvitor.notificationservice;

import android.annotation.TargetApi;
import android.media.RemoteController;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.KITKAT)
public interface INotificationService extends RemoteController.OnClientUpdateListener {
    void setClientUpdateListener(RemoteController.OnClientUpdateListener l);
}
