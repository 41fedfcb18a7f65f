/*
 * Tells whether the phone is free of calls by asking the TelephonyManager system service for the
 * current call state on each call.
 */
package com.telvitor.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class PhoneUtil {

    /**
     * True when no call is ringing or in progress.
     */
    public static boolean isCallStateIdle(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony.getCallState() == TelephonyManager.CALL_STATE_IDLE;
    }
}
