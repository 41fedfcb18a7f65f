/*
 * Reads the Bluetooth adapter's name as a device label, with "unknown" as the fallback.
 */
package com.telvitor.connect;

import android.bluetooth.BluetoothAdapter;
import android.support.annotation.NonNull;

class BoardHandlerHelper {

    /**
     * Returns device name
     */
    @NonNull
    static String getDeviceName() {
        String deviceName = null;
        // Any exception, such as no default adapter, leaves deviceName null so the fallback
        // applies.
        try {
            deviceName = BluetoothAdapter.getDefaultAdapter().getName();
        } catch (Exception ex) {
        }
        return deviceName != null ? deviceName : "unknown";
    }
}
