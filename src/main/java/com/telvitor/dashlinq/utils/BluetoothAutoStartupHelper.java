/*
 * Keeps a record of connected Bluetooth devices, keyed by device address, in one lazily created
 * shared instance. Callers report connect and disconnect events and read back how many distinct
 * addresses are currently recorded.
 */
package com.telvitor.dashlinq.utils;

import android.bluetooth.BluetoothDevice;

import java.util.HashMap;

public final class BluetoothAutoStartupHelper {

    private final HashMap<String, BluetoothDevice> mConnectedBluetoothDevices = new HashMap<>(0);
    private static BluetoothAutoStartupHelper sInstance;

    private BluetoothAutoStartupHelper() {
    }

    public static BluetoothAutoStartupHelper getsInstance() {
        if (sInstance == null) {
            sInstance = new BluetoothAutoStartupHelper();
        }
        return sInstance;
    }

    public int getConnectedDevicesCount() {
        return mConnectedBluetoothDevices.size();
    }

    public void onDeviceConnected(BluetoothDevice device) {
        // Only the address key matters and the stored value is null, so a second connect from the
        // same address leaves the count unchanged.
        mConnectedBluetoothDevices.put(device.getAddress(), null);
    }

    public void onDeviceDisconnected(BluetoothDevice device) {
        mConnectedBluetoothDevices.remove(device.getAddress());
    }
}
