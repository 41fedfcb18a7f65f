/*
 * Listens for a network status-code broadcast and turns each code except 404 into an alert shown
 * through the IDialog given at construction. Code 403 gets localized many-devices text that embeds
 * the stored login from the player preferences. Any other code gets a plain "Network" title and
 * the raw number.
 */
package com.telvitor.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;

import com.telvitor.core.R;
import com.telvitor.core.player.App;
import com.telvitor.core.player.ui.listeners.IDialog;
import com.telvitor.core.player.utils.PluginPreferences;
import com.telvitor.utils.Logger;

public class NetworkStateStatusCodeReceiver extends BroadcastReceiver {
    public static final String TAG = NetworkStateStatusCodeReceiver.class.getSimpleName();
    private final IDialog dialog;
    private final PluginPreferences mPluginPreferences;

    public NetworkStateStatusCodeReceiver(final IDialog dialog) {
        this.dialog = dialog;

        // The preferences are fetched from App.getPlayerManager() once, when the receiver is
        // built, and reused for every broadcast.
        mPluginPreferences = App.getPlayerManager().getPreferences();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The action must be non-empty and match exactly; every other intent is ignored.
        if (intent != null && !TextUtils.isEmpty(intent.getAction()) && intent.getAction().equals("com.telvitor.plugin.gmusic.api.interfaces.NetworkStatusCode")) {
            // A missing extra reads as 0, which falls to the default branch and shows "status code
            // 0".
            final int statusCode = intent.getIntExtra("statusCode", 0);
            if (Logger.DEBUG) {
                Logger.e(TAG, "status code = " + String.valueOf(statusCode));
            }
            // A 404 never produces a dialog, and without a dialog nothing is shown.
            if (dialog != null && statusCode != 404) {
                String title;
                String message;

                final Resources resources = dialog.getContext().getResources();
                switch (statusCode) {
                    default:
                        title = "Network";
                        message = "status code " + String.valueOf(statusCode);
                        break;
                    case 403:
                        title = dialog.getContext().getResources().getString(R.string.dialog_manyDevicesTitle);
                        // The message is message1, a space, the login, a space, then message2.
                        // With no saved login the default empty string leaves two spaces side by
                        // side.
                        message = resources.getString(R.string.dialog_manyDevicesMessage1) + " " + mPluginPreferences.getString("g_music_login", "") + " " + resources.getString(R.string.dialog_manyDevicesMessage2);
                }
                dialog.showAlertDialog(title, message);
            }
        }
    }
}
