/*
 * Sends intents through LocalBroadcastManager, so they reach only receivers registered with it in
 * this process; the String overload wraps the action in a bare Intent.
 */
package com.telvitor.dashlinq.uiplugin.messages.util;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class CommonUtil {

    public static void sendLocalBroadcast(Context context, String action) {
        sendLocalBroadcast(context, new Intent(action));
    }

    public static void sendLocalBroadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
