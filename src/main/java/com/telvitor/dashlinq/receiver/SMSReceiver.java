/*
 * When an SMS broadcast arrives, the message is shown only if the app is running and the SMS
 * reader preference is on. A hardware connection or a Bluetooth route must be active, and the
 * phone must be idle. If all hold, the static helpers parse the message parts, look up the
 * sender's contact name and photo, and join the bodies. startSMSActivity then opens SMSActivity
 * with the result as an SMSInfo extra. Any other combination drops the message, logging a warning
 * only when the call state is not idle.
 */
package com.telvitor.dashlinq.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.entity.SMSInfo;
import com.telvitor.dashlinq.ui.SMSActivity;
import com.telvitor.utils.Logger;

public class SMSReceiver extends BroadcastReceiver
{
    /**
     * onReceive compares the action against this case-insensitively.
     */
    private final static String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    public static final String TAG = "SMSReceiver";

    public SMSReceiver()
    {
    }

    private static boolean isCallStateIdle(Context context)
    {
        // Ringing or an active call both count as not idle, and onReceive then drops the SMS with
        // a warning.
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony.getCallState() == TelephonyManager.CALL_STATE_IDLE;
    }

    @NonNull
    private static String getBodyText(SmsMessage[] smsMessages)
    {
        // A long SMS arrives as several parts, joined here in array order; parts "Hello " and
        // "world" give "Hello world".
        StringBuilder bodyText = new StringBuilder();
        for (SmsMessage element : smsMessages) {
            bodyText.append(element.getMessageBody());
        }
        return bodyText.toString();
    }

    /**
     * Looks up the contact by the first part's originating address. An SMSInfo is always returned,
     * with its name and photo left unset when the lookup fails.
     */
    private static SMSInfo getContactName(Context context, SmsMessage[] smsMessages)
    {
        SMSInfo smsInfo = new SMSInfo();
        try {
            String phoneNumber = smsMessages[0].getOriginatingAddress();
            Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            Cursor contacts = context.getContentResolver().query(contactUri,
                    new String[]{ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.PHOTO_URI}, null, null, null);

            if (contacts != null) {
                // moveToFirst's result is not checked; on an empty result the reads below throw,
                // those exceptions are swallowed, and both fields stay unset.
                try {
                    contacts.moveToFirst();
                    try {
                        smsInfo.setContactName(contacts.getString(contacts.getColumnIndex(ContactsContract.Data.DISPLAY_NAME)));
                    } catch (Exception ignore) {
                    }
                    // Each column is read in its own try, so a failed name read does not stop the
                    // photo read.
                    try {
                        smsInfo.setPhotoStringUri(contacts.getString(contacts.getColumnIndex(ContactsContract.Data.PHOTO_URI)));
                    } catch (Exception ignore) {
                    }
                } catch (Exception e) {
                    Logger.e(SMSReceiver.class.getSimpleName(), e.getMessage(), e);
                } finally {
                    // The cursor is closed in finally whether or not the reads threw.
                    contacts.close();
                }
            }
        } catch (Exception e) {
            Logger.e(SMSReceiver.class.getSimpleName(), e.getMessage(), e);
        }
        return smsInfo;
    }

    @Nullable
    private static SmsMessage[] getSmsMessage(Intent intent)
    {
        SmsMessage[] smsMessages = null;
        Bundle bundle = intent.getExtras();
        // From KitKat on, the platform helper decodes the intent. Older versions build messages
        // from the raw "pdus" extra, and return null when there is no bundle or no such extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            smsMessages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        } else if (bundle != null) {
            final Object[] pdusObj = (Object[]) bundle.get("pdus");
            if (pdusObj != null) {
                // Fill the messages array
                smsMessages = new SmsMessage[pdusObj.length];
                for (int i = 0; i < pdusObj.length; i++) {
                    smsMessages[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                }
            }
        }
        return smsMessages;
    }

    /**
     * Reports false when the stream service is not initialized.
     */
    private static boolean isHWConnection()
    {
        boolean result = false;
        try {
            result = StreamServiceConnection.getService().isHWConnection();
        } catch (IStreamService.NotInitializedException ignore) {
        }
        return result;
    }

    private static void startSMSActivity(Context context, SMSInfo smsInfo)
    {
        final Intent forwardIntent = new Intent(context, SMSActivity.class);
        // NEW_TASK is needed because a receiver's context is not an activity.
        forwardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        forwardIntent.putExtra("sms_info", smsInfo);
        context.startActivity(forwardIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final boolean isAppRunning = App.get().isAppRunning();
        // The SMS reader counts as enabled when the preference was never set.
        final boolean isEnableSMSReader = App.get().getPref().getBoolean("enable_sms_read_key", true);

        if (isAppRunning && isEnableSMSReader && intent != null && intent.getAction() != null) {
            final String action = intent.getAction();
            boolean isBluetoothRouteSelected = false;
            // If the route query fails, the flag stays false and only the hardware connection can
            // enable reading.
            try {
                isBluetoothRouteSelected = StreamServiceConnection.getService().getRouteManager().isAnyBluetoothRouteSelected();
            } catch (IStreamService.StreamServiceException e) {
                e.printStackTrace();
            }

            final boolean isConnectHwOrBt = isHWConnection() || isBluetoothRouteSelected;

            if (Logger.DEBUG) {
                Logger.e(TAG, "action: " + action + " isConnectHwOrBt: " + isConnectHwOrBt);
                Logger.printIntent(TAG, intent);
            }

            // Without a hardware or Bluetooth connection the message is dropped without a log.
            if (isConnectHwOrBt) {
                if (isCallStateIdle(context)) {
                    if (ACTION_SMS_RECEIVED.compareToIgnoreCase(action) == 0) {
                        // Any Throwable from parsing, lookup or launch is logged and not rethrown,
                        // so a bad message cannot crash the receiver.
                        try {
                            SmsMessage[] smsMessage = getSmsMessage(intent);
                            if (smsMessage != null) {
                                SMSInfo smsInfo = getContactName(context, smsMessage);
                                // The displayed number comes from the first part, while the body
                                // combines every part.
                                smsInfo.setContactPhoneNumber(smsMessage[0].getDisplayOriginatingAddress());
                                smsInfo.setSmsBody(getBodyText(smsMessage));
                                startSMSActivity(context, smsInfo);
                            }
                        } catch (Throwable throwable) {
                            Logger.e(SMSReceiver.class.getSimpleName(), throwable.getMessage(), throwable);
                        }
                    }
                } else {
                    Logger.w(TAG, "Phone state not Idle");
                }
            }
        }
    }

}
