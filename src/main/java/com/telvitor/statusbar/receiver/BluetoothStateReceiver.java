/*
 * Mirrors Bluetooth link and adapter broadcasts into a single default-preferences boolean,
 * is_bluetooth_connected, for other code to read. Each handled event overwrites the flag, and
 * unhandled actions leave it untouched.
 */
package com.telvitor.statusbar.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BluetoothStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Each write uses apply(), which updates the in-memory preferences at once and saves them
        // to disk in the background.
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        switch (action) {
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                editor.putBoolean("is_bluetooth_connected", true).apply();
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                editor.putBoolean("is_bluetooth_connected", false).apply();
                break;
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // A missing state extra yields -1, which matches no case below, so the flag keeps
                // its previous value.
                int stateBT = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (stateBT) {
                    case BluetoothAdapter.STATE_CONNECTING:
                        editor.putBoolean("is_bluetooth_connected", false).apply();
                        break;
                    case BluetoothAdapter.STATE_CONNECTED:
                        editor.putBoolean("is_bluetooth_connected", true).apply();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        editor.putBoolean("is_bluetooth_connected", false).apply();
                        break;
                    // The adapter turning on records false on its own; only an ACL connected event
                    // or a connected state sets the flag to true.
                    case BluetoothAdapter.STATE_ON:
                        editor.putBoolean("is_bluetooth_connected", false).apply();
                        break;
                }
                break;
        }
    }
}
