/*
 * Sends a reply through whichever channel the reply info describes. SMS reply info goes to SmsUtil
 * with the stored number. Notification reply info fills every remote input of the stored action
 * with the same text and fires the action's PendingIntent. Any other type, including null, is
 * ignored without error.
 */
package com.telvitor.dashlinq.uiplugin.messages.util;

import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telvitor.dashlinq.uiplugin.messages.MessagesLogger;
import com.telvitor.dashlinq.uiplugin.messages.entity.MessageReplyInfo;
import com.telvitor.dashlinq.uiplugin.messages.entity.NotificationReplyInfo;
import com.telvitor.dashlinq.uiplugin.messages.entity.SmsReplyInfo;

public class ReplyHelper {
    private static final String TAG = ReplyHelper.class.getSimpleName();

    /**
     * Sends text as an SMS to the sender's number, or through the notification's reply action
     * (its remote inputs filled with the text).
     */
    public static void reply(Context context, MessageReplyInfo replyInfo, String text) {
        if (replyInfo instanceof SmsReplyInfo) {
            SmsUtil.sendSms(((SmsReplyInfo) replyInfo).getPhoneNumber(), text);
        } else if (replyInfo instanceof NotificationReplyInfo) {
            NotificationReplyInfo info = (NotificationReplyInfo) replyInfo;
            Intent intent = new Intent();
            // The results are built in a copy of the stored bundle, so the putCharSequence calls
            // below never change the bundle held by the reply info.
            Bundle results = info.getBundle() != null ? new Bundle(info.getBundle()) : new Bundle();
            for (RemoteInput remoteInput : info.getRemoteInputs()) {
                // Every remote input gets the same text under its own result key, so the replying
                // app finds the text whichever key it reads.
                results.putCharSequence(remoteInput.getResultKey(), text);
            }
            // addResultsToIntent places the results where the receiving app reads them with
            // RemoteInput.getResultsFromIntent.
            RemoteInput.addResultsToIntent(info.getRemoteInputs(), intent, results);
            try {
                // The intent is sent as a fill-in with request code 0. If it has been cancelled,
                // the failure is only logged and the caller is not told.
                info.getPendingIntent().send(context, 0, intent);
            } catch (PendingIntent.CanceledException e) {
                MessagesLogger.e(TAG, "reply failed: " + e.getMessage());
            }
        }
    }
}
