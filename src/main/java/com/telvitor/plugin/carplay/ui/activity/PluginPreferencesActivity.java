/*
 * Builds a settings screen for a phone-projection feature: audio sliders, a hidden tap-to-enable
 * entry that also flips auto startup, and a list of nearby wireless devices that can be paired and
 * connected. onCreatePreferences reads stored values from VLineManager, wires each slider to write
 * changes back through the same manager, and removes unused entries. Between onStart and onStop a
 * broadcast receiver is registered; onResume starts Bluetooth discovery and onPause cancels it.
 * The fields resumed, bonding and connecting are shared by the lifecycle methods, the click
 * handler and the receiver, and together they decide whether a scan may start.
 */
package com.telvitor.plugin.carplay.ui.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SeekBarPreference;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.preference.activity.BasePreferenceActivity;
import com.telvitor.dashlinq.ui.preference.fragment.BasePluginPreferenceFragment;
import com.telvitor.dashlinq.ui.preference.fragment.BasePreferenceFragment;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.plugin.PluginID;
import com.telvitor.vline.VLineBluetoothManager;
import com.telvitor.vline.VLineManager;

import java.util.ArrayList;
import java.util.Set;

/**
 * Hosts PluginPreferenceFragment through the base preference activity and only adds a screen
 * title.
 */
public class PluginPreferencesActivity extends BasePreferenceActivity {

    /**
     * The base activity calls this to get the fragment it shows; each call returns a new instance.
     */
    @Override
    protected BasePreferenceFragment instantiateFragment() {
        return new PluginPreferenceFragment();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // mStatusBar comes from the base class and can be null, so the title is set only when it
        // exists.
        if (mStatusBar != null) {
            mStatusBar.setTitle("CarPlay Settings");
        }
    }

    /**
     * Holds the screen's state and reacts to clicks, lifecycle calls and Bluetooth or wcp
     * broadcasts; device entries are keyed by Bluetooth address.
     */
    public static final class PluginPreferenceFragment extends BasePluginPreferenceFragment {

        /**
         * Counts down on each click of activate_carplay. Starting from 10, ten clicks bring it to
         * 0 and the eleventh can turn the feature on; after that it is set to -1, so later clicks
         * still take the else branch but change nothing.
         */
        private int pendingTaps = 10;
        /**
         * Loaded from the base manager in onCreatePreferences; it decides whether the sliders and
         * the wireless category start enabled.
         */
        private boolean carPlayEnabled = true;
        private SeekBarPreference micGainPreference = null;
        private SeekBarPreference volumePreference = null;
        private SeekBarPreference aecDelayPreference = null;
        private CheckBoxPreference useAecPreference = null;
        private CheckBoxPreference nsModePreference = null;
        private CheckBoxPreference recordInputPreference = null;
        private SeekBarPreference systemNsPreference = null;
        private CheckBoxPreference useNsPreference = null;
        private BluetoothBroadcastReceiver discoveryReceiver;
        private PreferenceCategory wirelessCategory = null;
        /**
         * Fixed when the fragment is constructed; when false, every Bluetooth step in the
         * lifecycle methods is skipped and the wireless category is removed.
         */
        private boolean wirelessSupported = !Config.isVLineLite1();
        private BluetoothAdapter bluetoothAdapter;
        /**
         * Paired devices read in registerDiscoveryReceiver; null until then, and
         * fillBTDevicesWithBonded iterates it without a null check.
         */
        private Set<BluetoothDevice> bondedDevices;
        private PluginPreferences pluginPreferences = new PluginPreferences(PluginID.CARPLAY);
        /**
         * Devices currently listed, kept free of duplicates by addFoundDevice; clicks look devices
         * up here by address.
         */
        private ArrayList<BluetoothDevice> foundDevices = new ArrayList<>();
        /**
         * True only between onResume and onPause; startBluetoothDiscovery does nothing while it is
         * false.
         */
        private boolean resumed = false;
        /**
         * Set while a pairing started from this screen is in progress; it blocks discovery and
         * gates the bond-state handling in the receiver.
         */
        private boolean bonding = false;
        private boolean connecting = false;
        /**
         * Created with no looper argument, so it posts to the thread that constructs the fragment;
         * used for the delayed discovery restart.
         */
        private Handler handler = new Handler();


        @Override
        protected PluginPreferences getPref() {
            return pluginPreferences;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            super.onCreatePreferences(savedInstanceState, rootKey);

            // Entries must be inflated before any findPreference or removePreference call below
            // can find them.
            addPreferencesFromResource(R.xml.carplay_preference);

            Preference activate_carplay = findPreference("activate_carplay");
            activate_carplay.setOnPreferenceClickListener(this);
            VLineManager vlineManager = VLineManager.getInstance();
            carPlayEnabled = vlineManager.getVBaseManager().getCarPlayEnabled();

            // The summary shows whether auto startup is on; onPreferenceClick keeps it in step
            // with each toggle.
            if (vlineManager.getVBaseManager().getCarPlayAutoStartup()) {
                activate_carplay.setSummary(R.string.settings_cp_act_auto);
            } else {
                activate_carplay.setSummary(R.string.settings_cp_act_manual);
            }


            // --- CarPlay Preferences -----------------------------------------------------------

            // Mic gain
            micGainPreference = (SeekBarPreference) findPreference("carplay_mic_gain");
            if (micGainPreference != null) {
                // Range 0 to 63; the argument 1 is passed to every get and set call on the
                // preferences manager in this method.
                micGainPreference.setMin(0);
                micGainPreference.setMax(63);
                if (vlineManager != null){
                    int initMicGain = vlineManager.getPreferencesManager().getMicGain(1);
                    micGainPreference.setValue(initMicGain);
                    micGainPreference.setEnabled(carPlayEnabled);
                    // Each slider move is written straight to the preferences manager; returning
                    // true lets the slider keep the new value.
                    micGainPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            vlineManager.getPreferencesManager().setMicGain(1, (int) newValue);
                            return true;
                        }
                    });
                } else {
                    micGainPreference.setEnabled(false);
                }
            }

            // Volume
            volumePreference = (SeekBarPreference) findPreference("carplay_volume");
            if (volumePreference != null) {
                volumePreference.setMin(0);
                // Range 0 to 100, loaded and saved the same way as mic gain.
                volumePreference.setMax(100);
                if (vlineManager != null){
                    int initVolumeGain = vlineManager.getPreferencesManager().getAudioVolume(1);
                    volumePreference.setValue(initVolumeGain);
                    volumePreference.setEnabled(carPlayEnabled);
                    volumePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            vlineManager.getPreferencesManager().setAudioVolume(1, (int) newValue);
                            return true;
                        }
                    });
                } else {
                    volumePreference.setEnabled(false);
                }
            }

            // Entries removed here and below are never shown, so their fields stay null and the
            // null checks in onPreferenceClick skip them.
            removePreference("carplay_use_aec");


            // AEC delay
            aecDelayPreference = (SeekBarPreference) findPreference("carplay_aec_delay");
            if (aecDelayPreference != null) {
                aecDelayPreference.setMin(0);
                // This 0 to 500 range is replaced right after by a band chosen from the stored
                // value.
                aecDelayPreference.setMax(500);
                if (vlineManager != null) {
                int initAecDelay = vlineManager.getPreferencesManager().getAECDelay(1);
                // The stored delay picks the band: 150 gives a range of 0 to 200, 350 gives 201 to
                // 500, so the slider can only move within the band the stored value falls in.
                if (initAecDelay <= 200) {
                    aecDelayPreference.setMin(0);
                    aecDelayPreference.setMax(200);
                } else {
                    aecDelayPreference.setMin(201);
                    aecDelayPreference.setMax(500);
                }
                aecDelayPreference.setValue(initAecDelay);
                // With useAecPreference unset, this condition reduces to carPlayEnabled.
                aecDelayPreference.setEnabled(carPlayEnabled && (useAecPreference == null || vlineManager == null || useAecPreference.isChecked()));
                aecDelayPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        vlineManager.getPreferencesManager().setAECDelay(1, (int) newValue);
                        return true;
                    }
                });
                } else {
                    aecDelayPreference.setEnabled(false);
                }
            }

            removePreference("carplay_system_ns");
            removePreference("carplay_use_ns");
            removePreference("carplay_ns_mode");
            removePreference("carplay_record_input");

            // Only when supported is the category kept; its title and summary follow the adapter
            // state.
            if (wirelessSupported) {
                wirelessCategory = (PreferenceCategory) findPreference("carplay_wireless_category");
                if (wirelessCategory != null) {
                    wirelessCategory.setEnabled(carPlayEnabled);
                    updateWirelessCategory();
                }
            } else {
                removePreference("carplay_wireless_category");
            }
        }

        @Override
        public void onPause() {
            super.onPause();

            // resumed is cleared before cancelling, so a restart posted by the receiver finds it
            // false and does not scan again.
            if (wirelessSupported) {
                resumed = false;
                stopBluetoothDiscovery(getPrefContext());
            }
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Returns true when the click was handled here, false for keys this fragment does not
            // know.
            String preferenceKey = preference.getKey();
            // call the corresponding actions
            boolean processed = true;
            if (preferenceKey.equals("activate_carplay")) {
                processed = true;
                // CarPlay gets enabled only after enough taps on this item
                if (pendingTaps > 0) {
                    pendingTaps -= 1;
                } else {
                    VLineManager vlineManager = VLineManager.getInstance();
                    // Enabling happens once: after it, carPlayEnabled stays true and this block is
                    // skipped.
                    if (!carPlayEnabled && vlineManager != null) {
                        vlineManager.getVBaseManager().setCarPlayEnabled(true);
                        pendingTaps = -1;
                        carPlayEnabled = true;
                        // Enables each preference that still exists; fields for removed or absent
                        // entries are null and skipped.
                        if (volumePreference != null) volumePreference.setEnabled(carPlayEnabled);
                        if (micGainPreference != null) micGainPreference.setEnabled(carPlayEnabled);
                        if (useAecPreference != null) useAecPreference.setEnabled(carPlayEnabled);
                        if (aecDelayPreference != null) aecDelayPreference.setEnabled(carPlayEnabled);
                        if (nsModePreference != null) nsModePreference.setEnabled(carPlayEnabled);
                        if (recordInputPreference != null) recordInputPreference.setEnabled(carPlayEnabled);
                        if (systemNsPreference != null) systemNsPreference.setEnabled(carPlayEnabled);
                        if (useNsPreference != null) useNsPreference.setEnabled(carPlayEnabled);
                        if (wirelessCategory != null) wirelessCategory.setEnabled(carPlayEnabled);
                        showToast("CarPlay is enabled");
                    }
                }
                // Runs on every click of this item, including the counting ones, so each tap flips
                // auto startup and wireless auto-connect together and updates the summary; ten
                // taps leave the setting as it was.
                VLineManager vlineManager = VLineManager.getInstance();
                if (vlineManager != null) {
                    boolean activation = vlineManager.getVBaseManager().getCarPlayAutoStartup();
                    vlineManager.getVBaseManager().setCarPlayAutoStartup(!activation);
                    vlineManager.getBluetoothManager().wcpEnableAutoconnect(!activation);
                    if (!activation) {
                        preference.setSummary(R.string.settings_cp_act_auto);
                    } else {
                        preference.setSummary(R.string.settings_cp_act_manual);
                    }
                }
            } else if (!preferenceKey.equals("carplay_wireless_category") && wirelessSupported) {
                BluetoothDevice device = findFoundDevice(preferenceKey);
                if (device != null) {
                    int bondState = device.getBondState();
                    Log.i("CarPlay:BT", "getBondState: " + bondState);
                    // BOND_NONE starts pairing, BOND_BONDED starts connecting, and BOND_BONDING
                    // does nothing but still counts as handled.
                    if (bondState == BluetoothDevice.BOND_NONE) {
                        beginBondingProcess(device, preference);
                    }
                    if (bondState == BluetoothDevice.BOND_BONDED) {
                        beginConnectingProcess(device, preference);
                    }
                    return true;
                }
                // A key with no matching listed device is reported as not handled.
                processed = false;
            } else {
                processed = false;
            }
            return processed;
        }

        @Override
        public void onResume() {
            super.onResume();

            if (wirelessSupported) {
                // resumed must be set before the call, since startBluetoothDiscovery checks it.
                resumed = true;
                startBluetoothDiscovery(getPrefContext());
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // Registering at start also fills the list with paired devices before onResume begins
            // a scan.
            if (wirelessSupported) {
                registerDiscoveryReceiver(getPrefContext());
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            if (wirelessSupported) {
                unregisterDiscoveryReceiver(getPrefContext());
            }

            // Sent on every stop, whether or not wireless is supported.
            getPrefContext().sendBroadcast(new Intent("onclose_settings_action"));
        }

        @Override
        public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        }

        /**
         * Acts as a toggle: an active wcp link to the device is dropped, otherwise a new
         * connection is started.
         */
        private void beginConnectingProcess(BluetoothDevice device, Preference preference) {
            Log.i("CarPlay:BT", "beginConnectingProcess()");
            VLineManager vlineManager = VLineManager.getInstance();
            if (vlineManager != null) {
                int connState = vlineManager.getBluetoothManager().wcpGetState(device.getAddress());
                // anything but disconnected (0) or error (4) means a connection is active
                if (connState != VLineBluetoothManager.WCPSTATE_DISCONNECTED && connState != VLineBluetoothManager.WCPSTATE_ERROR) {
                    Log.i("CarPlay:BT", "beginConnectingProcess: wcpDisconnect(" + device.getAddress() + ")");
                    // Clearing connecting here lets scanning resume once the disconnect broadcast
                    // arrives.
                    connecting = false;
                    vlineManager.getBluetoothManager().wcpDisconnect(device.getAddress());
                } else {
                    // If Android Auto is connected, disconnect it first.
                    int androidAutoState = vlineManager.getBluetoothManager().waaGetState(null);
                    if (androidAutoState == 2 || androidAutoState == 3) {
                        vlineManager.getBluetoothManager().waaDisconnect(vlineManager.getBluetoothManager().waaGetDeviceAddress());
                    }

                    // Setting connecting and cancelling the scan first keeps discovery off until a
                    // disconnected or error broadcast clears the flag.
                    connecting = true;
                    stopBluetoothDiscovery(getPrefContext());
                    Log.i("CarPlay:BT", "beginConnectingProcess: wcpConnectToDevice()");
                    // The state passed in is only a fallback; updateConnectionSummary reads the
                    // live state from the manager when one exists.
                    if (vlineManager.getBluetoothManager().wcpConnectToDevice(device.getAddress())) {
                        updateConnectionSummary(device.getAddress(), preference, VLineBluetoothManager.WCPSTATE_CONNECTING);
                    } else {
                        Log.i("CarPlay:BT", "wcpConnectToDevice() failed");
                        updateConnectionSummary(device.getAddress(), preference, VLineBluetoothManager.WCPSTATE_ERROR);
                    }
                }
            } else {
                Log.e("CarPlay:BT", "beginConnectingProcess: Error: can't get VLineManager instance");
            }
        }

        /**
         * The result arrives later as ACTION_BOND_STATE_CHANGED, handled in the receiver while
         * bonding is true.
         */
        private void beginBondingProcess(BluetoothDevice device, Preference preference) {
            bonding = true;
            stopBluetoothDiscovery(getPrefContext());
            Log.i("CarPlay:BT", "beginBondingProcess: createBond()");
            // createBond returns false when pairing cannot start; the flag is reset so the
            // receiver ignores bond events for this attempt.
            if (!device.createBond()) {
                Log.i("CarPlay:BT", "createBond() failed");
                preference.setSummary(R.string.settings_cp_wireless_pair_failed);
                bonding = false;
            }
        }

        private void addBtDevicePreference(BluetoothDevice device) {
            // An entry whose key equals the address already exists when this device was listed
            // before, so nothing is added twice.
            if (wirelessCategory != null && findPreference(device.getAddress()) == null) {
                Preference carDevice = new Preference(getPrefContext());
                carDevice.setLayoutResource(R.layout.carplay_pref_btdev_layout);
                carDevice.setKey(device.getAddress());
                String name = device.getName();
                // Falls back to the address when the device reports no name.
                carDevice.setTitle(name != null ? name : device.getAddress());
                carDevice.setSummary(R.string.settings_cp_wireless_notpaired);
                // Paired devices show their live wcp state instead of the not-paired text.
                if (bondedDevices != null) {
                    if (bondedDevices.contains(device)) {
                        updateConnectionSummary(device.getAddress(), carDevice, VLineBluetoothManager.WCPSTATE_DISCONNECTED);
                    }
                }
                carDevice.setOnPreferenceClickListener(this);
                wirelessCategory.addPreference(carDevice);
            }
        }

        private void addFoundDevice(BluetoothDevice device) {
            // Uses List.contains, so BluetoothDevice equality decides duplicates.
            if (!foundDevices.contains(device)) {
                foundDevices.add(device);
                addBtDevicePreference(device);
            }
        }

        // The current CarPlay state, if available, takes precedence over defaultState
        private void updateConnectionSummary(String deviceAddress, Preference preference, int defaultState) {
            // The passed state matters only when no manager exists; otherwise it is replaced by
            // wcpGetState. For example, a caller passing ERROR while the manager reports
            // CONNECTING gets the connecting summary.
            VLineManager vlineManager = VLineManager.getInstance();
            if (vlineManager != null) {
                defaultState = vlineManager.getBluetoothManager().wcpGetState(deviceAddress);
            }
            // A state not among these five cases leaves the existing summary unchanged.
            switch (defaultState) {
                case VLineBluetoothManager.WCPSTATE_DISCONNECTED:
                    preference.setSummary(R.string.settings_cp_wireless_paired);
                    break;
                case VLineBluetoothManager.WCPSTATE_CONNECTING:
                    preference.setSummary(R.string.settings_cp_wireless_connecting);
                    break;
                case VLineBluetoothManager.WCPSTATE_BT_CONNECTED:
                    preference.setSummary(R.string.settings_cp_wireless_connected);
                    break;
                case VLineBluetoothManager.WCPSTATE_CONNECTED:
                    preference.setSummary(R.string.settings_cp_wireless_connected_ok);
                    break;
                case VLineBluetoothManager.WCPSTATE_ERROR:
                    preference.setSummary(R.string.settings_cp_wireless_connecting_failed);
                    break;
            }
        }

        /**
         * Reads the adapter again on each call, so it reflects the state when ACTION_STATE_CHANGED
         * arrives.
         */
        private void updateWirelessCategory() {
            if (wirelessCategory != null) {
                BluetoothManager manager = getPrefContext().getSystemService(BluetoothManager.class);
                BluetoothAdapter adapter = manager.getAdapter();
                int state = adapter.getState();
                // Any state other than on or turning on, such as off or turning off, counts as
                // disabled; turning on gets its own summary.
                boolean disabled = (state != BluetoothAdapter.STATE_ON && state != BluetoothAdapter.STATE_TURNING_ON);
                if (disabled) {
                    wirelessCategory.setTitle(R.string.settings_cp_wireless);
                    wirelessCategory.setSummary(R.string.settings_cp_wireless_disabled_sum);
                } else if (state == BluetoothAdapter.STATE_ON) {
                    wirelessCategory.setTitle(R.string.settings_cp_wireless);
                    wirelessCategory.setSummary(R.string.settings_cp_wireless_sum);
                } else {
                    wirelessCategory.setTitle(R.string.settings_cp_wireless);
                    wirelessCategory.setSummary(R.string.settings_cp_wireless_turning_sum);
                }
            }
        }

        /**
         * Lists paired devices that pass the class bit test, logging each one's class and UUIDs;
         * needs bondedDevices to be set first.
         */
        private void fillBTDevicesWithBonded() {
            Log.d("CarPlay:BT", "fillBTDevicesWithBonded()");
            for (BluetoothDevice bonded : bondedDevices) {
                BluetoothClass bluetoothClass = bonded.getBluetoothClass();
                Log.d("CarPlay:BT", "bonded device: " + bonded + " (" + bonded.getName() + ")");
                Log.d("CarPlay:BT", "bonded class: " + bluetoothClass);
                // UUIDs are only logged here; they play no part in the decision.
                ParcelUuid[] uuids = bonded.getUuids();
                if (uuids != null) {
                    for (ParcelUuid uuid : uuids) {
                        Log.d("CarPlay:BT", "    bonded UUID: " + uuid.getUuid());
                    }
                }
                if (bluetoothClass != null) {
                    // the 0x1000000 bit of the device class marks a CarPlay device
                    boolean isCarPlay = (bluetoothClass.hashCode() & 0x1000000) != 0;
                    Log.d("CarPlay:BT", "bonded isCarPlay: " + isCarPlay);
                    if (isCarPlay) {
                        addFoundDevice(bonded);
                    }
                }
            }
        }

        /**
         * Linear search by address string; returns the first match or null.
         */
        private BluetoothDevice findFoundDevice(String address) {
            for (BluetoothDevice device : foundDevices) {
                if (device.getAddress().equals(address)) {
                    return device;
                }
            }
            return null;
        }

        /**
         * Safe to call before the adapter is known; it then does nothing.
         */
        private void stopBluetoothDiscovery(Context context) {
            Log.i("CarPlay:BT", "stopBluetoothDiscovery()");
            if (bluetoothAdapter != null) {
                bluetoothAdapter.cancelDiscovery();
            }
        }

        /**
         * The field is nulled after unregistering, so a second call does nothing.
         */
        private void unregisterDiscoveryReceiver(Context context) {
            Log.i("CarPlay:BT", "unregisterBluetoothDiscoveryReceiver()");
            if (discoveryReceiver != null) {
                context.unregisterReceiver(discoveryReceiver);
                discoveryReceiver = null;
            }
        }

        /**
         * Scans only while the screen is resumed and no pairing or connection from this screen is
         * pending.
         */
        private void startBluetoothDiscovery(Context context) {
            if (resumed && !bonding && !connecting) {
                VLineManager vlineManager = VLineManager.getInstance();
                // Stays 0 when no manager exists, which the check below treats as disconnected, so
                // scanning is allowed.
                int carplaystate = 0;
                if (vlineManager != null) {
                    carplaystate = vlineManager.getBluetoothManager().wcpGetState(null);
                }
                // discover only while CarPlay is disconnected (0) or failed (4)
                if (carplaystate == VLineBluetoothManager.WCPSTATE_DISCONNECTED || carplaystate == VLineBluetoothManager.WCPSTATE_ERROR) {
                    bluetoothAdapter.startDiscovery();
                } else {
                    Log.d("CarPlay:BT", "startBluetoothDiscovery(): false - CarPlay state is: " + carplaystate);
                }
            } else {
                Log.i("CarPlay:BT", "startBluetoothDiscovery(): false - discovery disabled");
            }
        }

        /**
         * Fetches the adapter and paired devices before registering, so bonded entries appear
         * before any ACTION_FOUND.
         */
        private void registerDiscoveryReceiver(Context context) {
            Log.i("CarPlay:BT", "registerBluetoothDiscoveryReceiver()");
            BluetoothManager manager = context.getSystemService(BluetoothManager.class);
            bluetoothAdapter = manager.getAdapter();
            if (bluetoothAdapter != null) {
                bondedDevices = bluetoothAdapter.getBondedDevices();
                fillBTDevicesWithBonded();
            }

            // Listens for standard Bluetooth discovery, adapter and bond events plus the wcp state
            // broadcasts that drive the device summaries.
            discoveryReceiver = new BluetoothBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction("com.telvitor.vline.carplay.WCP_STATE_BT_CONNECTED");
            filter.addAction("com.telvitor.vline.carplay.WCP_STATE_CONNECTED");
            filter.addAction("com.telvitor.vline.carplay.WCP_STATE_DISCONNECTED");
            filter.addAction("com.telvitor.vline.carplay.WCP_STATE_CONNECTING");
            filter.addAction("com.telvitor.vline.carplay.WCP_STATE_ERROR");
            filter.addAction("com.telvitor.vline.intent.ON_CARPLAY_STATUS");
            context.registerReceiver(discoveryReceiver, filter);
        }

        private class BluetoothBroadcastReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("CarPlay:BT", "BL.onReceive(" + intent + ")");
                Preference preference = null;
                BluetoothDevice device = null;

                // For actions without a device extra, device and preference stay null.
                if (intent.hasExtra(BluetoothDevice.EXTRA_DEVICE)) {
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // preference is null when the device is not listed yet.
                    preference = findPreference(device.getAddress());
                }

                if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
                    BluetoothClass bluetoothClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
                    String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                    Log.d("CarPlay:BT", "device: " + device + " (" + device.getName() + ")");
                    Log.d("CarPlay:BT", "class: " + bluetoothClass);
                    ParcelUuid[] uuids = device.getUuids();
                    if (uuids != null) {
                        for (ParcelUuid uuid : uuids) {
                            Log.d("CarPlay:BT", "    UUID: " + uuid.getUuid());
                        }
                    }
                    // Devices found without a class or a name are ignored, even if they would pass
                    // the bit test.
                    if (bluetoothClass != null && name != null) {
                        boolean isCarPlay = (bluetoothClass.hashCode() & 0x1000000) != 0;
                        Log.d("CarPlay:BT", "isCarPlay: " + isCarPlay);
                        if (isCarPlay) {
                            addFoundDevice(device);
                        }
                    }
                } else if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                    // nothing to do
                } else if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                    // restart discovery after a short delay
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs 500 ms after discovery ends; startBluetoothDiscovery rechecks
                            // resumed, bonding and connecting at that time, so a pause in the
                            // meantime ends the scan loop.
                            startBluetoothDiscovery(getPrefContext());
                        }
                    }, 500);
                } else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // Refreshes the category summary for the new adapter state.
                    updateWirelessCategory();
                } else if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                    // A missing extra is read as BOND_NONE, which lands in the pair-failed branch.
                    int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                    Log.d("CarPlay:BT", "bondState: " + bondState);

                    // Summaries change only for listed devices and only during a pairing started
                    // from this screen.
                    if (!(preference == null) & bonding) {
                        if (bondState == BluetoothDevice.BOND_BONDING) {
                            preference.setSummary(R.string.settings_cp_wireless_pairing);
                        } else if (bondState == BluetoothDevice.BOND_BONDED) {
                            preference.setSummary(R.string.settings_cp_wireless_paired);
                        } else {
                            preference.setSummary(R.string.settings_cp_wireless_pair_failed);
                        }

                    }
                    // A finished pairing moves straight on to connecting.
                    if (bondState == BluetoothDevice.BOND_BONDED & bonding) {
                        beginConnectingProcess(device, preference);
                    }
                    // Any final bond state clears bonding and tries to scan again. After
                    // BOND_BONDED, beginConnectingProcess above has usually set connecting, so
                    // this call only logs and no scan starts.
                    if (!(bondState == BluetoothDevice.BOND_BONDING)) {
                        bonding = false;
                        startBluetoothDiscovery(getPrefContext());
                    }
                } else {
                    // Each wcp broadcast updates the device summary, using the live state where a
                    // manager exists.
                    if (intent.getAction().equals("com.telvitor.vline.carplay.WCP_STATE_BT_CONNECTED")) {
                        if (preference != null) {
                            updateConnectionSummary(device.getAddress(), preference, VLineBluetoothManager.WCPSTATE_BT_CONNECTED);
                        }
                    } else if (intent.getAction().equals("com.telvitor.vline.carplay.WCP_STATE_CONNECTING")) {
                        if (preference != null) {
                            updateConnectionSummary(device.getAddress(), preference, VLineBluetoothManager.WCPSTATE_CONNECTING);
                        }
                        // Connection attempts from anywhere pause scanning, not only those started
                        // from this screen.
                        connecting = true;
                        stopBluetoothDiscovery(getPrefContext());
                    } else if (intent.getAction().equals("com.telvitor.vline.carplay.WCP_STATE_DISCONNECTED")) {
                        if (preference != null) {
                            updateConnectionSummary(device.getAddress(), preference, VLineBluetoothManager.WCPSTATE_DISCONNECTED);
                        }
                        // Disconnected and error both clear connecting and resume scanning if the
                        // screen is still resumed.
                        connecting = false;
                        startBluetoothDiscovery(getPrefContext());
                    } else if (intent.getAction().equals("com.telvitor.vline.carplay.WCP_STATE_CONNECTED")) {
                        if (preference != null) {
                            updateConnectionSummary(device.getAddress(), preference, VLineBluetoothManager.WCPSTATE_CONNECTED);
                        }
                    } else if (intent.getAction().equals("com.telvitor.vline.carplay.WCP_STATE_ERROR")) {
                        if (preference != null) {
                            updateConnectionSummary(device.getAddress(), preference, VLineBluetoothManager.WCPSTATE_ERROR);
                        }
                        connecting = false;
                        startBluetoothDiscovery(getPrefContext());
                    }
                }
            }
        }
    }
}
