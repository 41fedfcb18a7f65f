/*
 * Keeps a boolean "is_bluetooth_connected" in default shared preferences, updated from adapter
 * state and ACL broadcasts. It is written separately from the int "bluetooth_state" key that
 * BluetoothReceiver keeps, and neither receiver reads the other's key.
 */
package com.telvitor.dashlinq.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

@Deprecated
public class BluetoothStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A null action must return here, because a switch on a null String throws
        // NullPointerException.
        if (action == null) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        switch (action) {
            case BluetoothAdapter.ACTION_STATE_CHANGED: {
                // The -1 default matches no case, so a missing extra writes nothing. Only
                // STATE_CONNECTED sets true and the other listed states set false. States not
                // listed leave the stored value as it was.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                    case BluetoothAdapter.STATE_OFF:
                        editor.putBoolean("is_bluetooth_connected", false).apply();
                        break;
                    case BluetoothAdapter.STATE_CONNECTING:
                        editor.putBoolean("is_bluetooth_connected", false).apply();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        editor.putBoolean("is_bluetooth_connected", false).apply();
                        break;
                    case BluetoothAdapter.STATE_CONNECTED:
                        editor.putBoolean("is_bluetooth_connected", true).apply();
                        break;
                }
                break;
            }
            // ACL events for any device overwrite the same flag, so the most recent connect or
            // disconnect decides the value.
            case BluetoothDevice.ACTION_ACL_CONNECTED: {
                editor.putBoolean("is_bluetooth_connected", true).apply();
                break;
            }
            case BluetoothDevice.ACTION_ACL_DISCONNECTED: {
                editor.putBoolean("is_bluetooth_connected", false).apply();
                break;
            }
        }
    }
}
