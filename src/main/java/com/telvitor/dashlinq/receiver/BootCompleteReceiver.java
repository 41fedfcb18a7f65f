/*
 * On BOOT_COMPLETED, starts text-to-speech setup on the App instance. Other actions do nothing
 * beyond the debug log, which is written only when Logger.DEBUG is set.
 */
package com.telvitor.dashlinq.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvitor.dashlinq.App;
import com.telvitor.utils.Logger;

public class BootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Logger.DEBUG) {
            Logger.e("BootCompleteReceiver", "intent= " + Logger.intentToString(intent));
        }

        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            App.get().initTextToSpeech();
        }
    }

}
