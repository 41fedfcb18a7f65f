/*
 * Shared settings: service modes, the USB permission action, and the Bluetooth service UUID and
 * device names that ConnectionManager listens with and matches bonded devices against.
 */
package com.telvitor.connect;

final class Constants {
  public static final int SERVICE_MODE_SOFTWARE = 1;
  public static final int SERVICE_MODE_ADB = 2;
  public static final int SERVICE_MODE_ACCESSORY = 3;
  public static final int SERVICE_MODE_BLUETOOTH = 4;
  public static final int UNDEFINED = -1;
  public static final boolean DEBUG = true;

  public static final String ACTION_USB_PERMISSION = "com.grom.accessory.android.action.USB_PERMISSION";

  public static final String BLUETOOTH_ACCESSORY_UUID = "00001101-0000-1000-8000-00805F9B34FB";

  public static final String BLUETOOTH_ACCESSORY_NAME = "GROM-CAR";

  /**
   * Extra names accepted alongside BLUETOOTH_ACCESSORY_NAME.
   */
  public static final String[] BLUETOOTH_DEBUG_ACCESSORY_NAME = new String[]{
          "test-device-0"
  };
}
