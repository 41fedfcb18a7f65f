/*
 * Listens for a network status-code broadcast and turns the code into an alert through the
 * supplied IDialog: 403 gets the localized many-devices title and message, 404 produces nothing,
 * and any other code gets a generic "Network" dialog that shows the number.
 */
package com.telvitor.dashlinq.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.listeners.IDialog;
import com.telvitor.utils.Logger;

public class NetworkStateStatusCodeReceiver extends BroadcastReceiver {

    public static final String TAG = NetworkStateStatusCodeReceiver.class.getSimpleName();

    private final IDialog mDialog;

    public NetworkStateStatusCodeReceiver(IDialog dialog) {
        mDialog = dialog;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null intents and null or empty actions are ignored.
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            if (intent.getAction().equals("com.telvitor.plugin.gmusic.api.interfaces.NetworkStatusCode")) {
                // A missing extra defaults to 0, which is not 404, so it still yields a dialog
                // reading "status code 0".
                int statusCode = intent.getIntExtra("statusCode", 0);
                if (Logger.DEBUG) {
                    Logger.e(TAG, "status code = " + String.valueOf(statusCode));
                }

                // A 404 never raises a dialog, and with no IDialog nothing is shown for any code.
                if (mDialog != null && statusCode != 404) {
                    final Resources resources = App.get().getResources();
                    final String title;
                    final String message;
                    if (statusCode == 403) {
                        title = resources.getString(R.string.dialog_manyDevicesTitle);
                        // The message is two localized strings joined by a single space.
                        message = resources.getString(R.string.dialog_manyDevicesMessage1) + " " + resources.getString(R.string.dialog_manyDevicesMessage2);
                    } else {
                        title = "Network";
                        message = "status code " + String.valueOf(statusCode);
                    }
                    mDialog.showAlertDialog(title, message);
                }
            }
        }
    }

}
