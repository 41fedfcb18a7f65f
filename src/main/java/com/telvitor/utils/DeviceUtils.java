/*
 * Reports the device name from the Bluetooth adapter's name, falling back to "unknown" when there
 * is no adapter, an error or a null name.
 */
package com.telvitor.utils;

import android.bluetooth.BluetoothAdapter;

/**
 * общий класс для информации о ОС и устройстве
 */
public class DeviceUtils {

	public static String getDeviceName() {
		String deviceName = null;
		try {
			BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
			deviceName = myDevice.getName();
		} catch (Exception e) {
		}
		if (deviceName == null) {
			deviceName = "unknown";
		}
		return deviceName;
	}
}
