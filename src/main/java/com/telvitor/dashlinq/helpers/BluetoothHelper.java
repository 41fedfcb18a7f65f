/*
 * Static checks on a BluetoothDevice: whether its address begins with GROM_BT_MAC_PATTERN, and
 * whether its address is one of the devices saved in app preferences. Both return false for null
 * input instead of throwing.
 */
package com.telvitor.dashlinq.helpers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.telvitor.dashlinq.ui.preference.activity.AppPreferencesActivity;
import com.telvitor.utils.Logger;

public class BluetoothHelper {

    public static final String GROM_BT_MAC_PATTERN = "00:08:F4";

    /**
     * Check is device GROM Device
     *
     * @param device - Device
     * @return true if the address starts with 00:08:F4
     */
    public static boolean isGROMBluetoothDevice(BluetoothDevice device) {
        if (device == null) {
            Logger.e("BT device is null");
            return false;
        }

        // getName is read only for the debug log. The result depends on the address prefix alone.
        String btName = device.getName();
        String btAddress = device.getAddress();
        boolean isTelviTorDevice = btAddress.startsWith(GROM_BT_MAC_PATTERN);

        if (Logger.DEBUG) {
            Logger.d("check device", String.format("BT name: %s, address: %s, is GROM: %b", btName, btAddress, isTelviTorDevice));
        }
        return isTelviTorDevice;
    }

    public static boolean isSavedBTDevice(Context context, BluetoothDevice device) {
        if (context == null || device == null) {
            return false;
        }

        String[] btDevices = AppPreferencesActivity.getSavedBTDevices(context);
        // Each saved entry is compared to the device address as an exact string. An empty saved
        // list gives false.
        for (String btDevice : btDevices) {
            if (btDevice.equals(device.getAddress())) {
                return true;
            }
        }

        return false;
    }
}
