/*
 * Reads incoming SMS broadcasts into SmsInfo and sends plain text messages. parseSms collects the
 * PDU parts of one broadcast, takes the sender from the first part and joins the bodies of all
 * parts in order, so a multipart message arrives as one text.
 */
package com.telvitor.dashlinq.uiplugin.messages.util;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.telvitor.dashlinq.uiplugin.messages.entity.SmsInfo;

public class SmsUtil {

    @Nullable
    private static SmsMessage[] getSmsMessage(final Intent intent) {
        SmsMessage[] messages = null;
        Bundle extras = intent.getExtras();

        int sdk = Build.VERSION.SDK_INT;

        // From KitKat on, the platform helper decodes the intent. Earlier releases read the raw
        // "pdus" extra, and null is returned when there are no extras or no PDUs.
        if (sdk >= Build.VERSION_CODES.KITKAT) {
            messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        } else if (extras != null) {
            Object[] pdus = (Object[]) extras.get("pdus");
            if (pdus != null && pdus.length != 0) {
                messages = new SmsMessage[pdus.length];

                for (int i = 0; i < pdus.length; i++) {
                    messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                }
            }
        }

        return messages;
    }

    @NonNull
    private static String getText(final SmsMessage[] messages) {
        StringBuilder builder = new StringBuilder();

        for (SmsMessage sms : messages) {
            // Parts are appended with no separator because they are segments of one message.
            builder.append(sms.getMessageBody());
        }

        return builder.toString();
    }

    public static SmsInfo parseSms(final Intent intent) {
        SmsMessage[] messages = getSmsMessage(intent);
        if (messages == null) {
            return null;
        }

        return new SmsInfo(messages[0].getDisplayOriginatingAddress(), getText(messages));
    }

    public static void sendSms(@NonNull final String phoneNumber, @NonNull final String message) {
        SmsManager sms = SmsManager.getDefault();
        // Passing null for the service center and for both PendingIntents uses the default center
        // and gives no sent or delivery callbacks.
        sms.sendTextMessage(phoneNumber, null, message, null, null);
    }
}
