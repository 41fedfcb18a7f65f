/*
 * Reacts to incoming SMS only while the app is running and either a hardware connection exists or
 * a Bluetooth route is selected. It decodes the message parts from the broadcast, looks up the
 * sender in contacts for a display name and photo URI, joins the parts into one body and opens
 * SMSActivity with the result as an SMSInfo extra. Any failure along that chain is logged, and the
 * message is then not shown.
 */
package com.telvitor.receiver;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.telvitor.connect.AALinQConnect;
import com.telvitor.core.player.App;
import com.telvitor.core.player.routes.RouteManager;
import com.telvitor.dashlinq.entity.SMSInfo;
import com.telvitor.dashlinq.ui.SMSActivity;
import com.telvitor.utils.Logger;

public class SMSReceiver extends BroadcastReceiver {

    private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        final boolean isAppRunning = App.get().isAppRunning();

        // The running state was read before the null checks but is acted on only here, so a
        // broadcast that arrives while the app is not running is dropped without logging.
        if (intent == null || intent.getAction() == null || !isAppRunning)
            return;

        String action = intent.getAction();
        final boolean isConnectHwOrBt = AALinQConnect.getInstance().getHWConnection() != null
                || RouteManager.getInstance().isAnyBluetoothRouteSelected();

        if (Logger.DEBUG) {
            Logger.e("SMSReceiver", "action: " + action + " isConnectHwOrBt: " + isConnectHwOrBt);
            Logger.printIntent("SMSReceiver", intent);
        }

        // The action is compared case-insensitively with the SMS_RECEIVED constant. The connection
        // state is computed for every broadcast so the debug log can report it.
        if (isConnectHwOrBt && (ACTION.compareToIgnoreCase(action) == 0)) {
            try {

                SmsMessage[] message = getSmsMessage(intent);
                if (message != null) {
                    SMSInfo info = getContactName(context, message);
                    // getContactName always returns an SMSInfo, even when the lookup fails, so
                    // only the name and photo can be missing. An empty array would make message[0]
                    // throw, and the catch below would log it.
                    info.setContactPhoneNumber(message[0].getDisplayOriginatingAddress());
                    info.setSmsBody(getBodyText(message));
                    startSMSActivity(context, info);
                }

            } catch (Throwable e) {
                Logger.e(SMSReceiver.class.getSimpleName(), e.getMessage(), e);
            }
        }
    }

    private void startSMSActivity(Context context, SMSInfo info) {
        Intent startIntent = new Intent(context, SMSActivity.class);
        // A receiver's context is not an activity, so the activity must be started in a new task.
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startIntent.putExtra("sms_info", info);

        context.startActivity(startIntent);
    }

    private String getBodyText(SmsMessage[] messages) {
        final StringBuilder bodyText = new StringBuilder();
        // Parts are appended in array order with no separator, which rebuilds a long message that
        // arrived split across several PDUs.
        for (SmsMessage message : messages) {
            bodyText.append(message.getMessageBody());
        }
        return bodyText.toString();
    }

    private SMSInfo getContactName(final Context context, final SmsMessage[] messages) {
        SMSInfo info = new SMSInfo();
        try {
            final String phoneNumber = messages[0].getOriginatingAddress();
            // The sender's number is URI-encoded and appended to the PhoneLookup filter URI, which
            // queries the contacts that match that number.
            final Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            final String[] projection = new String[]{
                    ContactsContract.Data.DISPLAY_NAME,
                    ContactsContract.Contacts.PHOTO_URI
            };

            final Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

            if (cursor != null) {
                try {
                    // Only the first matching row is used. Each column is read in its own try, so
                    // a missing name column, where getColumnIndex gives -1 and getString throws,
                    // still lets the photo URI be read.
                    if (cursor.moveToFirst()) {
                        try {
                            info.setContactName(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME)));
                        } catch (Exception e) {
                            // Ignore
                        }
                        try {
                            info.setPhotoStringUri(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI)));
                        } catch (Exception e) {
                            // Ignore
                        }
                    }
                } catch (Exception e) {
                    Logger.e(SMSReceiver.class.getSimpleName(), e.getMessage(), e);
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Logger.e(SMSReceiver.class.getSimpleName(), e.getMessage(), e);
        }

        return info;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private SmsMessage[] getSmsMessage(Intent intent) {
        SmsMessage[] message = null;
        final Bundle bundle = intent.getExtras();
        // From KitKat on, the platform helper decodes the parts. Older versions read the raw
        // "pdus" array from the extras and decode each byte array in turn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            message = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        } else if (bundle != null) {
            final Object[] pdus = (Object[]) bundle.get("pdus");
            message = new SmsMessage[pdus.length];
            for (int i = 0; i < pdus.length; i++) {
                message[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
            }
        }
        // The result is null when running below KitKat with no extras, which the caller checks
        // before using it.
        return message;
    }
}
