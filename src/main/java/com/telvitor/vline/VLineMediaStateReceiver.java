/*
 * Listens for the media-state broadcast and stores, in the app's default shared preferences under
 * the key "plugin_is_active", whether the sender marked the plugin as active.
 */
package com.telvitor.vline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class VLineMediaStateReceiver extends BroadcastReceiver {
    private final static String TAG = "VLineMediaStateReceiver";
    private static final String ACTION_MEDIA_STATE = "vline.intent.action.MEDIA_STATE";
    private static final String EXTRA_IS_DASHLINQ  = "is_dashlinq";
    @Override
    public void onReceive(Context context, Intent intent) {
        if( ACTION_MEDIA_STATE.equals( intent.getAction() )) {
            // If the sender leaves out the is_dashlinq extra, the value defaults to true, so a
            // broadcast with no extras marks the plugin active.
            final boolean pluginIsActive = intent.getBooleanExtra( EXTRA_IS_DASHLINQ, true );
            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences( context );
            // apply() commits to memory at once and writes to disk in the background, so onReceive
            // returns without waiting for storage.
            sharedPreferences.edit().putBoolean( "plugin_is_active", pluginIsActive ).apply();
            Log.d( TAG, "save PLUGIN_IS_ACTIVE=" + pluginIsActive );
        }
    }
}
