/*
 * Listens for media broadcasts and, on V-Line configurations, keeps the latest storage state in
 * default shared preferences under "storage_state". It then rebroadcasts the media action as a
 * status-bar storage intent. Events whose data string matches the path fragments tested by
 * isInternalStorage are dropped before either step.
 */
package com.telvitor.dashlinq.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.telvitor.config.Config;
import com.telvitor.utils.Logger;

public class StorageStateReceiver extends BroadcastReceiver {
    public static final String TAG = "StatusBar.StorageStateReceiver";

    private static boolean isInternalStorage(String dataString) {
        return !TextUtils.isEmpty(dataString) && (dataString.contains("/storage/") || dataString.contains("/mnt/internal_sd") || dataString.contains("/mnt/external_sd"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null) return;

        final String dataString = intent.getDataString();

        // Only external storage events on V-Line devices are handled
        if(!Config.isVLine() || isInternalStorage(dataString)) {
            return;
        }

        final String action = intent.getAction();
        // The editor is created even when the action is null or unmatched. In that case nothing is
        // written, but the status broadcast below is still sent.
        SharedPreferences.Editor prefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        Logger.d(TAG, "onReceive(): " + intent);

        if (action != null) {
            switch (action) {
                case Intent.ACTION_MEDIA_MOUNTED:
                    prefEdit.putString("storage_state", "mounted").apply();
                    break;
                // Bad removal, unmount and removal all collapse to the same "unmounted" value, so
                // readers cannot tell them apart.
                case Intent.ACTION_MEDIA_BAD_REMOVAL:
                case Intent.ACTION_MEDIA_UNMOUNTED:
                case Intent.ACTION_MEDIA_REMOVED:
                    prefEdit.putString("storage_state", "unmounted").apply();
                    break;
                case Intent.ACTION_MEDIA_CHECKING:
                    prefEdit.putString("storage_state", "checking").apply();
                    break;
            }
        }

        // Sent for every intent that gets past the filter, including actions with no stored state.
        // The raw action string, which may be null, travels in the "actionMedia" extra.
        Intent statusIntent = new Intent("com.telvitor.statusbar.ACTION_STORAGE_STATE");
        statusIntent.putExtra("actionMedia", action);
        context.sendBroadcast(statusIntent);
    }
}
