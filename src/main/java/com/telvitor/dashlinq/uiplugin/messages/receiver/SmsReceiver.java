/*
 * Passes the whole, unparsed intent to the SmsWorker given at construction, which parses it and
 * decides whether a message is built.
 */
package com.telvitor.dashlinq.uiplugin.messages.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvitor.dashlinq.uiplugin.messages.worker.SmsWorker;

/**
 * Hands each SMS_RECEIVED broadcast to the SMS worker.
 */
public class SmsReceiver extends BroadcastReceiver {
    private final SmsWorker mWorker;

    public SmsReceiver(SmsWorker worker) {
        mWorker = worker;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mWorker.onSmsReceived(intent);
    }
}
