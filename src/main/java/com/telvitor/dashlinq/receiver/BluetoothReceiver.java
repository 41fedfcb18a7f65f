/*
 * Handles system Bluetooth broadcasts and a few custom actions. ACL connect and disconnect events
 * and the custom actions save the connection state as an int under "bluetooth_state" in default
 * shared preferences. When a saved device reports connected through an adapter, A2DP or headset
 * event, checkDevice acts on its bond state, and a bonded device starts BTAutoRunActivity. When
 * the last device disconnects and it is a saved one, the app closes through SplashActivity. The
 * static mIsA2dpFirstStateConnected links the ACL and A2DP branches across separate broadcasts.
 */
package com.telvitor.dashlinq.receiver;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telvitor.aalinq.BTAutoRunActivity;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.helpers.BluetoothHelper;
import com.telvitor.dashlinq.ui.activity.SplashActivity;
import com.telvitor.dashlinq.utils.BluetoothAutoStartupHelper;
import com.telvitor.utils.Logger;
import com.telvitor.utils.Tools;
import com.telvitor.utils.ViewUtils;
import com.telvitor.webapi.GROMConnectPurchaseTask;

public class BluetoothReceiver extends BroadcastReceiver {

    public static final String TAG = "BluetoothReceiver";

    /**
     * Static because each broadcast may go to a new receiver instance. ACL_CONNECTED sets it and
     * an A2DP disconnect clears it, so an A2DP connect runs checkDevice only if an ACL connect was
     * seen since the last A2DP disconnect. The value is lost if the process dies.
     */
    private static boolean mIsA2dpFirstStateConnected;

    /**
     * Devices not in the saved list are ignored. A device that is not bonded or is still bonding
     * only gets a toast. A bonded device is registered with BluetoothAutoStartupHelper and starts
     * BTAutoRunActivity.
     */
    private static void checkDevice(Context context, BluetoothDevice device) {
        if (BluetoothHelper.isSavedBTDevice(context, device)) {
            switch (device.getBondState()) {
                case BluetoothDevice.BOND_NONE: {
                    String sMsg = context.getString(R.string.bluetooth_connected_not_bonded);
                    Logger.i(TAG, sMsg);
                    ViewUtils.showToast(context, sMsg);
                    break;
                }
                case BluetoothDevice.BOND_BONDING: {
                    String sMsg = context.getString(R.string.bluetooth_connected_bonding);
                    Logger.i(TAG, sMsg);
                    ViewUtils.showToast(context, sMsg);
                    break;
                }
                case BluetoothDevice.BOND_BONDED:
                    Tools.logVersion(context);
                    BluetoothAutoStartupHelper.getsInstance().onDeviceConnected(device);
                    Logger.i(TAG, "Bluetooth enabled");
                    Intent intentBTAutoRunActivity = new Intent(context, BTAutoRunActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                    // receiver Context, not from an Activity.
                    intentBTAutoRunActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intentBTAutoRunActivity);
                    break;
            }
        }
    }

    /**
     * Turns an adapter connection state into a name for logs. Unknown values fall back to the
     * number, so 7 gives "7".
     */
    public static String getBluetoothAdapterState(int state) {
        switch (state) {
            case BluetoothAdapter.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
            case BluetoothAdapter.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothAdapter.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothAdapter.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
            default:
                return String.valueOf(state);
        }
    }

    /**
     * Same mapping for A2DP and other profile state codes, used only in log text.
     */
    public static String getBluetoothA2dpState(int state) {
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothProfile.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
            default:
                return String.valueOf(state);
        }
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        if (Logger.DEBUG) {
            Logger.i(TAG, "onReceive: " + Logger.intentToString(intent));
        }

        final String action = intent.getAction();
        // On ACL connect, a GROM device starts the purchase task. The state is saved and the A2DP
        // flag set even when the intent carries no device.
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                Logger.i(TAG, "Bluetooth ACTION_ACL_CONNECTED from: " + device.getName() + " : " + device.getAddress());
                if (BluetoothHelper.isGROMBluetoothDevice(device)) {
                    GROMConnectPurchaseTask.startTask(GROMConnectPurchaseTask.GROM_CONNECT.BT);
                }
            }
            mIsA2dpFirstStateConnected = true;
            // apply writes in the background. Readers in the same process see the new value at
            // once, but the write to disk may come later.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("bluetooth_state", BluetoothProfile.STATE_CONNECTED).apply();
            Log.d(TAG, "Save BT state: ACTION_ACL_CONNECTED: " + BluetoothProfile.STATE_CONNECTED);
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                BluetoothAutoStartupHelper bluetoothAutoStartupHelper = BluetoothAutoStartupHelper.getsInstance();
                bluetoothAutoStartupHelper.onDeviceDisconnected(device);
                // The count is read after onDeviceDisconnected, so it already leaves out this
                // device. The app closes only when no devices remain and the device leaving is a
                // saved one.
                int connectedCount = bluetoothAutoStartupHelper.getConnectedDevicesCount();
                if (connectedCount == 0 && context != null) {
                    if (BluetoothHelper.isSavedBTDevice(context, device)) {
                        SplashActivity.closeApp(context);
                    }
                }
            }
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("bluetooth_state", BluetoothProfile.STATE_DISCONNECTED).apply();
            Log.d(TAG, "Save BT state: ACTION_ACL_DISCONNECTED: " + BluetoothProfile.STATE_DISCONNECTED);
        } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                // A missing extra defaults to 0, which is STATE_DISCONNECTED, so nothing happens.
                // Only STATE_CONNECTED has an effect. The other cases are empty.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);
                Logger.i(TAG, "BluetoothAdapter state: " + getBluetoothAdapterState(state) + " from: " +  device.getName() + " : " + device.getAddress());
                switch (state) {
                    case BluetoothProfile.STATE_CONNECTED:
                        checkDevice(context, device);
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        break;
                    case BluetoothProfile.STATE_CONNECTING:
                        break;
                    case BluetoothProfile.STATE_DISCONNECTING:
                        break;
                }
            }
        } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            // A missing state extra also defaults to 0 and lands on STATE_DISCONNECTED, which
            // clears the flag.
            int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, 0);
            Logger.i(TAG, "Bluetooth A2DP state: " + getBluetoothA2dpState(state));
            switch (state) {
                case BluetoothA2dp.STATE_CONNECTED: {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null) {
                        // Without an ACL connect seen since the last A2DP disconnect, an A2DP
                        // connected event does not run checkDevice.
                        if (mIsA2dpFirstStateConnected) {
                            checkDevice(context, device);
                        }
                    }
                    break;
                }
                case BluetoothA2dp.STATE_DISCONNECTED: {
                    mIsA2dpFirstStateConnected = false;
                    break;
                }
                case BluetoothA2dp.STATE_CONNECTING:
                    break;
                case BluetoothA2dp.STATE_DISCONNECTING:
                    break;
            }
        } else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
            int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, 0);
            // The SCO audio state is only logged.
            Logger.i(TAG, "Bluetooth SCO state: " + state);

        } else if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                Logger.i(TAG, "Bluetooth ACTION_VENDOR_SPECIFIC_HEADSET_EVENT from: " + device.getName() + " : " + device.getAddress());
                // A vendor-specific headset event runs the same saved-device check, without
                // filtering on any state.
                checkDevice(context, device);
            }
        } else if ("com.telvitor.vlineservice.action.BT_CONNECTING".equals(action)) {
            // The custom connecting and connected actions save the matching profile state.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("bluetooth_state", BluetoothProfile.STATE_CONNECTING).apply();
            Log.d(TAG, "Save BT state: " + BluetoothProfile.STATE_CONNECTING);
        } else if ("com.telvitor.vlineservice.action.BT_CONNECTED".equals(action)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("bluetooth_state", BluetoothProfile.STATE_CONNECTED).apply();
            Log.d(TAG, "Save BT state: " + BluetoothProfile.STATE_CONNECTED);
        } else if ("com.telvitor.vlineservice.action.BT_DISCONNECTED".equals(action)) {

        } else if ("com.telvitor.vlineservice.action.BT_AUTOCONNECT_OFF".equals(action)) {
            // BT_DISCONNECTED above changes nothing, while turning auto-connect off saves
            // STATE_DISCONNECTED.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("bluetooth_state", BluetoothProfile.STATE_DISCONNECTED).apply();
            Log.d(TAG, "Save BT state: " + BluetoothProfile.STATE_DISCONNECTED);
        }
    }
}
