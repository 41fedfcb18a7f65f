/*
 * Records removable-media mount state in the default preferences under storage_state and relays
 * each accepted media event as an app-specific broadcast. Events pass only when the configuration
 * check holds and the data path matches none of the built-in storage prefixes.
 */
package com.telvitor.statusbar.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.telvitor.config.Config;
import com.telvitor.utils.Logger;

public class StorageStateReceiver extends BroadcastReceiver {
    public final static String TAG = "StatusBar.StorageStateReceiver";

    /**
     * Returns true only for a non-empty path containing one of three prefixes. A null or empty
     * path returns false, so such broadcasts are not filtered out.
     */
    private boolean isInternalStorage(final String path) {
        return !TextUtils.isEmpty(path) && (path.contains("/storage/") || path.contains("/mnt/internal_sd") || path.contains("/mnt/external_sd"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String dataString = intent.getDataString();
            if (Config.isVLine() && !isInternalStorage(dataString)) {
                final String action = intent.getAction();
                final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                Logger.d(TAG, "onReceive(): " + intent);
                switch (action) {
                    case Intent.ACTION_MEDIA_BAD_REMOVAL:
                    case Intent.ACTION_MEDIA_UNMOUNTED:
                    case Intent.ACTION_MEDIA_REMOVED:
                        // Bad removal, unmount and removal all map to unmounted.
                        editor.putString("storage_state",
                                "unmounted").apply();
                        break;
                    case Intent.ACTION_MEDIA_CHECKING:
                        editor.putString("storage_state",
                                "checking").apply();
                        break;
                    case Intent.ACTION_MEDIA_MOUNTED:
                        editor.putString("storage_state",
                                "mounted").apply();
                        break;
                }
                // The relay is sent for every accepted action, including ones the switch does not
                // store, and carries the original action in actionMedia.
                final Intent chargeIntent = new Intent("com.telvitor.statusbar.ACTION_STORAGE_STATE");
                chargeIntent.putExtra("actionMedia", action);
                context.sendBroadcast(chargeIntent);
            }
        }
    }
}
