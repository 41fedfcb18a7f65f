/*
 * Reacts to Bluetooth system broadcasts by logging each intent and then dispatching on its action.
 * An ACL connect from a device whose address begins with GROM_BT_MAC_PATTERN starts
 * GROMConnectPurchaseTask for a BT connection, and an ACL disconnect is passed to the
 * AALinQConnect singleton. Adapter connection changes that reach STATE_CONNECTED, and all
 * vendor-specific headset events, go through checkDevice. checkDevice acts only on addresses
 * stored in the "bluetooth_connections" preference history, and chooses by bond state between
 * notifying AALinQConnect plus launching BTAutoRunActivity and showing a toast. The two state-name
 * helpers serve logging only.
 */
package com.telvitor.connect;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.telvitor.aalinq.BTAutoRunActivity;
import com.telvitor.api.GROMConnectPurchaseTask;
import com.telvitor.core.R;
import com.telvitor.utils.Logger;
import com.telvitor.utils.Tools;

public class BluetoothReceiver extends BroadcastReceiver {
  public static final String TAG = BluetoothReceiver.class.getSimpleName();
  /**
   * Compared against BluetoothDevice.getAddress() with startsWith, so the match is case-sensitive
   * and covers the leading three address octets.
   */
  public static final String GROM_BT_MAC_PATTERN = "00:08:F4";

  /**
   * Every intent, whatever its action, is forwarded unchanged to onReceive2, which does all the
   * work.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    if (action.equals("android.bluetooth.adapter.action.DISCOVERY_FINISHED")) {
    }

    onReceive2(context, intent);
  }

  /**
   * Only the first matching action branch runs, and actions outside these six are logged and
   * otherwise ignored.
   */
  public void onReceive2(Context context, Intent intent) {
    Bundle extras = intent.getExtras();
    Logger.i(TAG, "onReceive: " + extras);

    String action = intent.getAction();
    Logger.i(TAG, "onReceive action: " + action);

    if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
      BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

      Logger.i(TAG, "Bluetooth ACTION_ACL_CONNECTED from: " + device.getName() + " : " + device
          .getAddress());
      // Only prefix-matching devices start the task; other connected devices are logged and left
      // alone.
      if (isGROMBluetoothDevice(device)) {
        GROMConnectPurchaseTask.startTask(GROMConnectPurchaseTask.GROM_CONNECT.BT);
      }

    } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
      BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

      AALinQConnect.getInstance().onBluetoothDeviceDisconnected(device);

    } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
      BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      // A missing extra falls back to 0, which equals STATE_DISCONNECTED, so such an intent never
      // reaches checkDevice.
      int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);

      Logger.i(TAG, "BluetoothAdapter state: " + getBluetoothAdapterState(state)
          + " from: " + device.getName() + " : " + device
          .getAddress());

      if (state == BluetoothAdapter.STATE_CONNECTED) {
        checkDevice(context, device);
      }

    } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
      int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, 0);

      // A2DP changes are logged only, with no action taken for any state.
      Logger.i(TAG, "Bluetooth A2DP state: " + getBluetoothA2dpState(state));

    } else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)) {

      BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
      Logger.i(TAG, "Bluetooth SCO state: " + state);
      switch (state) {
        default:
          break;
      }

    } else if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(action)) {

      BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      Logger.i(TAG, "Bluetooth ACTION_VENDOR_SPECIFIC_HEADSET_EVENT from: " + device.getName()
          + " : " + device.getAddress());

      // Runs regardless of any state in the event, so one device can pass through checkDevice
      // several times and relaunch BTAutoRunActivity each time.
      checkDevice(context, device);
    }
  }

  /**
   * Looks the device up in the saved connection history and does nothing at all for devices that
   * are not listed there.
   */
  private void checkDevice(Context context, BluetoothDevice device) {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    String connectionsHistory = sp.getString("bluetooth_connections", "");
    // The history is one string of addresses joined by " /-/ "; for example "11:22:33:44:55:66 /-/
    // AA:BB:CC:DD:EE:FF" splits into two entries.
    String[] btAddresses = connectionsHistory.split(" /-/ ");
    boolean foundInHistory = false;
    for (String address : btAddresses) {
      // An exact, case-sensitive string match against the device's address.
      if (address.equals(device.getAddress())) {
        foundInHistory = true;
        break;
      }
    }
    if (foundInHistory) {
      // Only a bonded device is handed to AALinQConnect and auto-starts the app; bonding or
      // unbonded devices just get a short toast.
      switch (device.getBondState()) {
        case BluetoothDevice.BOND_BONDED: {
          Tools.logVersion(context);
          AALinQConnect.getInstance()
              .onBluetoothDeviceConnected(device);
          Logger.i(TAG, "Bluetooth enabled");

          Intent autoStartAppIntent = new Intent(context, BTAutoRunActivity.class);
          // A receiver's context is not an Activity, so NEW_TASK is required for startActivity to
          // succeed.
          autoStartAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(autoStartAppIntent);
        }
        break;
        case BluetoothDevice.BOND_BONDING: {
          Logger.i(TAG, context.getString(R.string.bluetooth_connected_bonding));
          Toast.makeText(context, R.string.bluetooth_connected_bonding, Toast.LENGTH_SHORT).show();
        }
        break;
        case BluetoothDevice.BOND_NONE: {
          Logger.i(TAG, context.getString(R.string.bluetooth_connected_not_bonded));
          Toast.makeText(context, R.string.bluetooth_connected_not_bonded, Toast.LENGTH_SHORT)
              .show();
        }
        break;
        default:
          break;
      }
    }
  }

  /**
   * Returns true only for a non-null device whose address starts with GROM_BT_MAC_PATTERN; the
   * name is read only for the debug log.
   */
  private boolean isGROMBluetoothDevice(BluetoothDevice device) {
    if (device == null) {
      Logger.e("BT device is null");
      return false;
    }
    String name = device.getName();
    String address = device.getAddress();
    boolean result = false;
    if (address.startsWith(GROM_BT_MAC_PATTERN)) {
      result = true;
    }
    if (Logger.DEBUG) {
      Logger.d("check device",
          String.format("BT name: %s, address: %s, is GROM: %b", name, address, result));
    }

    return result;
  }

  /**
   * Maps the four A2DP connection states to their constant names; any other value comes back as
   * its decimal text, e.g. 7 gives "7".
   */
  public String getBluetoothA2dpState(int state) {
    String newStateStr;
    switch (state) {
      case BluetoothA2dp.STATE_DISCONNECTED:
        newStateStr = "STATE_DISCONNECTED";
        break;
      case BluetoothA2dp.STATE_CONNECTING:
        newStateStr = "STATE_CONNECTING";
        break;
      case BluetoothA2dp.STATE_CONNECTED:
        newStateStr = "STATE_CONNECTED";
        break;
      case BluetoothA2dp.STATE_DISCONNECTING:
        newStateStr = "STATE_DISCONNECTING";
        break;
      default:
        newStateStr = String.valueOf(state);
    }
    return newStateStr;
  }

  /**
   * Same mapping for adapter connection states, used in the ACTION_CONNECTION_STATE_CHANGED log
   * line.
   */
  public String getBluetoothAdapterState(int state) {
    String newStateStr;
    switch (state) {
      case BluetoothAdapter.STATE_DISCONNECTED:
        newStateStr = "STATE_DISCONNECTED";
        break;
      case BluetoothAdapter.STATE_CONNECTING:
        newStateStr = "STATE_CONNECTING";
        break;
      case BluetoothAdapter.STATE_CONNECTED:
        newStateStr = "STATE_CONNECTED";
        break;
      case BluetoothAdapter.STATE_DISCONNECTING:
        newStateStr = "STATE_DISCONNECTING";
        break;
      default:
        newStateStr = String.valueOf(state);
    }
    return newStateStr;
  }
}
