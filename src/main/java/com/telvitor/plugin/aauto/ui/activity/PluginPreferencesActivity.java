/*
 * Shows the AAuto settings screen: a hidden activation entry, microphone gain and volume sliders,
 * and a wireless list of Bluetooth devices that can be paired and connected. The activity only
 * supplies the fragment and a status bar title, and the fragment does the work. Lifecycle
 * callbacks drive the Bluetooth side: onStart registers a receiver and lists bonded devices,
 * onResume starts discovery, onPause cancels it and onStop unregisters. Taps on a device row start
 * bonding or connecting through VLineManager. The receiver turns bond and connection broadcasts
 * into row summaries, while the resumed, bonding and connecting flags decide whether discovery may
 * restart.
 */
package com.telvitor.plugin.aauto.ui.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SeekBarPreference;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.preference.activity.BasePreferenceActivity;
import com.telvitor.dashlinq.ui.preference.fragment.BasePluginPreferenceFragment;
import com.telvitor.dashlinq.ui.preference.fragment.BasePreferenceFragment;
import com.telvitor.dashlinq.ui.views.statusbar.StatusBar;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.plugin.PluginID;
import com.telvitor.vline.VLineBluetoothManager;
import com.telvitor.vline.VLineManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * Hosts PluginPreferenceFragment inside the shared preference activity frame and labels its status
 * bar.
 */
public class PluginPreferencesActivity extends BasePreferenceActivity {

    @Override
    protected BasePreferenceFragment instantiateFragment() {
        return new PluginPreferenceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mStatusBar comes from the base activity after super.onCreate, and the title is set only
        // when it exists.
        StatusBar statusBar = mStatusBar;
        if (statusBar != null) {
            statusBar.setTitle("AAuto Settings");
        }
    }

    /**
     * Holds all screen state. The fields are plain instance state touched from preference
     * callbacks, lifecycle callbacks, the broadcast receiver and the delayed handler task, all of
     * which run on the main thread.
     */
    public static final class PluginPreferenceFragment extends BasePluginPreferenceFragment {
        // number of taps on "activate_aauto" still needed before AAuto gets enabled
        private int clickCount = 10;
        /**
         * Cached copy of the manager's enabled flag, read once in onCreatePreferences and set to
         * true by the activation tap; later taps go by this copy.
         */
        private boolean aautoEnabled = false;

        private PreferenceCategory wirelessCategory = null;
        /**
         * Fixed when the fragment is constructed. When false, the wireless category is removed and
         * every Bluetooth step in the lifecycle callbacks and clicks is skipped.
         */
        private boolean wirelessSupported = !Config.isVLineLite1();

        /**
         * Snapshot taken in onStart. It decides whether a new device row starts with the paired
         * summary instead of not paired.
         */
        private Set<BluetoothDevice> bondedDevices;
        private BluetoothAdapter bluetoothAdapter;
        private PluginPreferences pref = new PluginPreferences(PluginID.AAUTO);
        /**
         * Every device given a row is added here once. Clicks on device rows map their key, the
         * address, back to a device through this list.
         */
        private ArrayList<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
        private BluetoothBroadcastReceiver bluetoothReceiver;
        /**
         * resumed, bonding and connecting together gate startBluetoothDiscovery, so discovery runs
         * only while the screen is in front and no pairing or connection attempt is under way.
         */
        private boolean resumed = false;
        private boolean bonding = false;
        private boolean connecting = false;
        /**
         * Used only to post the discovery restart 500 ms after a discovery run finishes.
         */
        private Handler handler = new Handler();

        @Override
        protected PluginPreferences getPref() {
            return pref;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, final String rootKey) {
            super.onCreatePreferences(savedInstanceState, rootKey);

            addPreferencesFromResource(R.xml.aauto_preference);

            final Preference activate = findPreference("activate_aauto");
            activate.setOnPreferenceClickListener(this);

            VLineManager vline = VLineManager.getInstance();
            // The countdown restarts at 10 each time the screen is built. When AAuto is already on
            // it becomes -1, so activation taps skip the countdown and only toggle auto startup.
            clickCount = 10;
            // A missing VLineManager is treated as disabled, which also leaves the sliders and
            // wireless category disabled below.
            aautoEnabled = (vline != null && vline.getVBaseManager().getAAutoEnabled());
            if (!aautoEnabled) {
                activate.setSummary(R.string.settings_aa_act_disabled);
            } else {
                clickCount = -1;
                if (vline.getVBaseManager().getAAutoAutoStartup()) {
                    activate.setSummary(R.string.settings_aa_act_auto);
                }
                else {
                    activate.setSummary(R.string.settings_aa_act_manual);
                }
            }

            // Range 0..63. The value is read from and written to the preferences manager with the
            // argument 2, and the listener returns true so the slider keeps the new value. The
            // enabled state is set only here, from aautoEnabled at creation time.
            SeekBarPreference sbMicGain = (SeekBarPreference) findPreference("aauto_mic_gain");
            if (sbMicGain != null) {
                sbMicGain.setMin(0);
                sbMicGain.setMax(63);
                if (vline != null) {
                    sbMicGain.setValue(vline.getPreferencesManager().getMicGain(2));
                    sbMicGain.setEnabled(aautoEnabled);
                    sbMicGain.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            vline.getPreferencesManager().setMicGain(2, (Integer)newValue);
                            return true;
                        }
                    });
                } else {
                    sbMicGain.setEnabled(false);
                }
            }
            // Same pattern as the mic gain slider, with range 0..100 and the audio volume getter
            // and setter for argument 2.
            SeekBarPreference sbVolume = (SeekBarPreference) findPreference("aauto_volume");
            if (sbVolume != null) {
                sbVolume.setMin(0);
                sbVolume.setMax(100);
                if (vline != null) {
                    sbVolume.setValue(vline.getPreferencesManager().getAudioVolume(2));
                    sbVolume.setEnabled(aautoEnabled);
                    sbVolume.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            vline.getPreferencesManager().setAudioVolume(2, (Integer)newValue);
                            return true;
                        }
                    });
                } else {
                    sbVolume.setEnabled(false);
                }
            }

            // The category must be looked up here because addPreferenceForDevice, called from
            // onStart, adds rows only once wirelessCategory is set.
            if (wirelessSupported) {
                wirelessCategory = (PreferenceCategory) findPreference("aa_wireless_category");
                if (wirelessCategory != null) {
                    wirelessCategory.setEnabled(aautoEnabled);
                    updateWirelessCategory();
                }
            } else {
                removePreference("aa_wireless_category");
            }
        }

        /**
         * Cancels discovery as soon as the screen leaves the foreground. Clearing resumed first
         * stops the delayed restart and broadcast handlers from starting it again.
         */
        @Override
        public void onPause() {
            super.onPause();
            if (wirelessSupported) {
                resumed = false;
                stopBluetoothDiscovery(getPrefContext());
            }
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Returns false for keys this fragment does not handle: a non-activation key when
            // wireless is unsupported, or a key that matches no known device address.
            boolean processed = true;
            String prefName = preference.getKey();
            if (prefName.equals("activate_aauto")) {
                // Counts taps down while positive. With the initial 10, taps one to ten bring it
                // to 0, and the eleventh tap reaches the else branch and enables AAuto. If
                // VLineManager is missing then, the count stays 0 and each later tap retries.
                if (clickCount > 0)
                    clickCount--;
                else {
                    VLineManager vline = VLineManager.getInstance();
                    if (!aautoEnabled && vline != null) {
                        vline.getVBaseManager().setAAutoEnabled(true);
                        clickCount = -1;
                        aautoEnabled = true;
                        showToast("AAuto is enabled");
                    }
                }
                // Runs on every activation tap once enabled, including the tap that just enabled
                // AAuto, so that tap also flips auto startup. Example: startup was false, so it
                // becomes true, autoconnect is enabled and the summary shows the auto text.
                VLineManager vline = VLineManager.getInstance();
                if (aautoEnabled && (vline != null)) {
                    boolean autoEnabled = vline.getVBaseManager().getAAutoAutoStartup();
                    vline.getVBaseManager().setAAutoAutoStartup(!autoEnabled);
                    vline.getBluetoothManager().waaEnableAutoconnect(!autoEnabled);
                    if (!autoEnabled) {
                        preference.setSummary(R.string.settings_aa_act_auto);
                    } else {
                        preference.setSummary(R.string.settings_aa_act_manual);
                    }
                } else {
                    preference.setSummary(R.string.settings_aa_act_disabled);
                }
            } else
            if (wirelessSupported) {
                // Device rows use the Bluetooth address as their key, so the key finds the device
                // in foundDevices. A device not bonded starts pairing and a bonded one starts
                // connecting.
                BluetoothDevice d = findDeviceByAddress(prefName);
                if (d != null) {
                    int bondState = d.getBondState();
                    Log.i("CarPlay:BT", "getBondState: "+bondState);
                    // A tap on a device that is still BOND_BONDING does nothing.
                    if (bondState == BluetoothDevice.BOND_NONE) {
                        beginBondingProcess(d, preference);
                    }
                    if (bondState == BluetoothDevice.BOND_BONDED) {
                        beginConnectingProcess(d, preference);
                    }
                } else
                    processed = false;
            } else
                processed = false;
            return processed;
        }

        @Override
        public void onResume() {
            super.onResume();
            if (wirelessSupported) {
                resumed = true;
                startBluetoothDiscovery(getPrefContext());
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        }

        @Override
        public void onStart() {
            super.onStart();
            if (wirelessSupported)
                registerBluetoothDiscoveryReceiver(getPrefContext());
        }

        @Override
        public void onStop() {
            super.onStop();
            if (wirelessSupported)
                unregisterBluetoothDiscoveryReceiver(getPrefContext());
            getPrefContext().sendBroadcast(new Intent("onclose_settings_action"));
        }

        /**
         * Only cancels an ongoing scan. The context parameter is not used.
         */
        private void stopBluetoothDiscovery(Context context) {
            Log.i("aauto:BT", "stopBluetoothDiscovery()");
            if (bluetoothAdapter != null) {
                bluetoothAdapter.cancelDiscovery();
            }
        }

        /**
         * The null check and reset let this run safely even if registration did not happen, and
         * keep a second call from unregistering the same receiver twice.
         */
        private void unregisterBluetoothDiscoveryReceiver(Context context) {
            Log.i("aauto:BT", "unregisterBluetoothDiscoveryReceiver()");
            if (bluetoothReceiver != null) {
                context.unregisterReceiver(bluetoothReceiver);
                bluetoothReceiver = null;
            }
        }

        private void startBluetoothDiscovery(Context context) {
            // Every path that may restart discovery goes through these checks: the delayed
            // restart, bond completion, disconnect and error broadcasts, and onResume. The adapter
            // must already be set, which onStart does before onResume runs.
            if (resumed && !bonding && !connecting) {
                int aaut_state = 0;
                VLineManager vline = VLineManager.getInstance();
                if (vline != null)
                    aaut_state = vline.getBluetoothManager().waaGetState(null);
                // With no VLineManager the state stays 0, so discovery still starts. Any state
                // other than 0 or 4 from waaGetState(null) keeps discovery off.
                if ((aaut_state == 0) || (aaut_state == 4))
                    bluetoothAdapter.startDiscovery();
                else
                    Log.d("aauto:BT", "startBluetoothDiscovery(): false - aauto state is: "+aaut_state);
            } else
                Log.i("aauto:BT", "startBluetoothDiscovery(): false - discovery disabled");
        }

        private void registerBluetoothDiscoveryReceiver(Context context) {
            Log.i("aauto:BT", "registerBluetoothDiscoveryReceiver()");
            // Re-reads the adapter and the bonded set on every start, so devices paired elsewhere
            // while the screen was stopped appear as rows.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                bondedDevices = bluetoothAdapter.getBondedDevices();
                fillBondedDevices();
            }
            // The receiver listens for platform discovery, adapter and bond events plus the AAuto
            // connection state broadcasts and one status action that onReceive does not handle.
            bluetoothReceiver = new BluetoothBroadcastReceiver();
            IntentFilter bf = new IntentFilter();
            bf.addAction(BluetoothDevice.ACTION_FOUND);
            bf.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            bf.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            bf.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            bf.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            bf.addAction("com.telvitor.vline.aauto.WAA_STATE_BT_CONNECTED");
            bf.addAction("com.telvitor.vline.aauto.WAA_STATE_CONNECTED");
            bf.addAction("com.telvitor.vline.aauto.WAA_STATE_DISCONNECTED");
            bf.addAction("com.telvitor.vline.aauto.WAA_STATE_CONNECTING");
            bf.addAction("com.telvitor.vline.aauto.WAA_STATE_ERROR");
            bf.addAction("com.telvitor.vline.intent.ON_CARPLAY_STATUS");
            context.registerReceiver(bluetoothReceiver, bf);
        }

        /**
         * Works as a toggle driven by the device's AAuto state. In state 0 or 4 it tries to
         * connect; in any other state the tap asks to disconnect instead.
         */
        private void beginConnectingProcess(BluetoothDevice device, Preference pref) {
            Log.i("aauto:BT", "beginConnectingProcess()");
            VLineManager vline = VLineManager.getInstance();
            if (vline != null) {
                int aaut_state = vline.getBluetoothManager().waaGetState(device.getAddress());
                if ((aaut_state == 0) || (aaut_state == 4)) {
                    int cpstate = vline.getBluetoothManager().wcpGetState(null);
                    // An active connection reported by wcpGetState is closed first, using the
                    // manager's own stored address, before the AAuto connection is attempted.
                    if ((cpstate == VLineBluetoothManager.WCPSTATE_BT_CONNECTED) || (cpstate == VLineBluetoothManager.WCPSTATE_CONNECTED)) {
                        vline.getBluetoothManager().wcpDisconnect(vline.getBluetoothManager().wcpGetDeviceAddress());
                    }
                    // connecting is set before discovery is cancelled, so a discovery-finished
                    // broadcast arriving now cannot restart the scan during the attempt.
                    connecting = true;
                    stopBluetoothDiscovery(getPrefContext());
                    Log.i("aauto:BT", "beginConnectingProcess: waaConnectToDevice()");
                    // The row summary is refreshed with fallback 1 on success or 4 on failure.
                    // updateDeviceState replaces that fallback with the manager's reported state
                    // whenever the manager is available.
                    if (vline.getBluetoothManager().waaConnectToDevice(device.getAddress()))
                        updateDeviceState(device.getAddress(), pref, 1);
                    else {
                        Log.i("aauto:BT", "waaConnectToDevice() failed");
                        updateDeviceState(device.getAddress(), pref, 4);
                    }
                } else {
                    Log.i("aauto:BT", "beginConnectingProcess: waaDisconnect(" + device.getAddress() + ")");
                    connecting = false;
                    vline.getBluetoothManager().waaDisconnect(device.getAddress());
                }
            } else {
                Log.e("aauto:BT", "beginConnectingProcess: Error: can't get VLineManager instance");
            }
        }

        /**
         * bonding is set before discovery is cancelled so that nothing restarts the scan while
         * pairing runs. The result arrives later as ACTION_BOND_STATE_CHANGED in the receiver.
         */
        private void beginBondingProcess(BluetoothDevice device, Preference pref) {
            bonding = true;
            stopBluetoothDiscovery(getPrefContext());
            Log.i("aauto:BT", "beginBondingProcess: createBond()");
            // createBond returns false when pairing cannot start. The row then shows the failure
            // text and bonding is cleared right away, because no bond broadcast will follow.
            if (!device.createBond()) {
                Log.i("aauto:BT", "createBond() failed");
                pref.setSummary(R.string.settings_cp_wireless_pair_failed);
                bonding = false;
            }
        }

        /**
         * Creates at most one row per address, since findPreference(address) is checked first. A
         * device without a name is titled with its address, and rows start with the not paired
         * summary.
         */
        private void addPreferenceForDevice(BluetoothDevice d) {
            if (wirelessCategory != null) {
                if (findPreference(d.getAddress()) == null) {
                    Preference pref = new Preference(getPrefContext());
                    pref.setLayoutResource(R.layout.carplay_pref_btdev_layout);

                    pref.setKey(d.getAddress());

                    String name = d.getName();
                    if (name == null)
                        name = d.getAddress();

                    pref.setTitle(name);
                    pref.setSummary(R.string.settings_cp_wireless_notpaired);

                    // Only devices in the onStart bonded snapshot get a state-based summary, with
                    // fallback 0. Devices found by scanning keep the not paired text until a
                    // broadcast updates them.
                    if (bondedDevices != null && bondedDevices.contains(d))
                        updateDeviceState(d.getAddress(), pref, 0);
                    pref.setOnPreferenceClickListener(this);

                    wirelessCategory.addPreference(pref);
                }
            }
        }

        /**
         * contains uses BluetoothDevice.equals, which compares addresses, so a device reported by
         * both the bonded list and repeated scans is added and shown once.
         */
        private void addFoundDevice(BluetoothDevice d) {
            if (!foundDevices.contains(d)) {
                foundDevices.add(d);
                addPreferenceForDevice(d);
            }
        }

        /**
         * vline_state is only a fallback. When VLineManager exists, the argument is overwritten by
         * waaGetState(address). Example: a call with 1 while the manager reports 3 shows the
         * connected text. Values outside 0..4 leave the summary unchanged.
         */
        private void updateDeviceState(String address, Preference p, int vline_state) {
            VLineManager vline = VLineManager.getInstance();
            if (vline != null) {
                vline_state = vline.getBluetoothManager().waaGetState(address);
            }

            switch (vline_state) {
                case 0:
                    p.setSummary(R.string.settings_cp_wireless_paired);
                    break;
                case 1:
                    p.setSummary(R.string.settings_cp_wireless_connecting);
                    break;
                case 2:
                    p.setSummary(R.string.settings_aa_wireless_connected);
                    break;
                case 3:
                    p.setSummary(R.string.settings_aa_wireless_connected_ok);
                    break;
                case 4:
                    p.setSummary(R.string.settings_cp_wireless_connecting_failed);
                    break;
            }
        }

        /**
         * The title is the same in all three branches, and only the summary follows the adapter
         * state. STATE_OFF and STATE_TURNING_OFF count as disabled, STATE_ON gets the normal
         * summary and STATE_TURNING_ON the turning-on summary.
         */
        private void updateWirelessCategory() {
            if (wirelessCategory != null) {
                BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
                boolean wirelessDisabled = false;
                int bluetoothState;
                bluetoothState = ba.getState();
                wirelessDisabled = (bluetoothState != BluetoothAdapter.STATE_ON) && (bluetoothState != BluetoothAdapter.STATE_TURNING_ON);

                if (wirelessDisabled) {
                    wirelessCategory.setTitle(R.string.settings_aa_wireless);
                    wirelessCategory.setSummary(R.string.settings_cp_wireless_disabled_sum);
                } else if (bluetoothState == BluetoothAdapter.STATE_ON) {
                    wirelessCategory.setTitle(R.string.settings_aa_wireless);
                    wirelessCategory.setSummary(R.string.settings_aa_wireless_sum);
                } else {
                    wirelessCategory.setTitle(R.string.settings_aa_wireless);
                    wirelessCategory.setSummary(R.string.settings_cp_wireless_turning_sum);
                }
            }
        }

        /**
         * Walks the bonded snapshot, logging each device's class and UUIDs, and hands the ones
         * that pass the class filter to addFoundDevice so they become clickable rows.
         */
        private void fillBondedDevices() {
            Log.d("aauto:BT", "fillBTDevicesWithBonded()");
            Iterator<BluetoothDevice> bit = bondedDevices.iterator();
            while(bit.hasNext()) {
                BluetoothDevice bd = bit.next();
                BluetoothClass bc = bd.getBluetoothClass();
                Log.d("aauto:BT", "bonded device: "+bd+" ("+bd.getName()+")");
                Log.d("aauto:BT", "bonded class: "+bc);
                ParcelUuid[] uuids = bd.getUuids();
                if (uuids != null) {
                    for (ParcelUuid u : uuids) {
                        Log.d("aauto:BT", "    bonded UUID: " + u.getUuid());
                    }
                }
                // A bonded device whose class is null is never listed, because the filter needs a
                // class to test.
                if (bc != null) {
                    // devices flagged as CarPlay are not listed
                    boolean cp = ((bc.hashCode() & 0x1000000) != 0);
                    Log.d("aauto:BT", "bonded isCarPlay: " + cp);
                    if (!cp)
                        addFoundDevice(bd);
                }
            }
        }

        /**
         * Linear search of foundDevices that returns the first device whose address equals the
         * key, or null when none matches.
         */
        private BluetoothDevice findDeviceByAddress(String address) {
            BluetoothDevice d = null;
            Iterator<BluetoothDevice> i = foundDevices.iterator();
            while (i.hasNext()) {
                BluetoothDevice td = i.next();
                if (td.getAddress().equals(address)) {
                    d = td;
                    break;
                }
            }
            return d;
        }

        /**
         * Turns platform and AAuto broadcasts into row summaries and flag changes. Device, and
         * from it the row, are taken from EXTRA_DEVICE whenever present, and handlers that need a
         * row skip the update when it is null.
         */
        private class BluetoothBroadcastReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("aauto:BT", "BL.onReceive(" + intent + ")");
                BluetoothDevice d = null;
                Preference pref = null;
                if (intent.hasExtra(BluetoothDevice.EXTRA_DEVICE)) {
                    d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    pref = findPreference(d.getAddress());
                }
                if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
                    BluetoothClass c = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
                    String n = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                    Log.d("aauto:BT", "device: " + d + " (" + d.getName() + ")");
                    Log.d("aauto:BT", "class: " + c);
                    ParcelUuid[] uuids = d.getUuids();
                    if (uuids != null) {
                        for (ParcelUuid u : uuids) {
                            Log.d("CarPlay:BT", "    UUID: " + u.getUuid());
                        }
                    }
                    // A found device is listed only when the broadcast carries both a class and a
                    // name, so nameless scan results are ignored even though rows can fall back to
                    // the address.
                    if (c != null && n != null) {
                        // devices flagged as CarPlay are not listed
                        boolean cp = ((c.hashCode() & 0x1000000) != 0);
                        Log.d("aauto:BT", "isCarPlay: " + cp);
                        if (!cp)
                            addFoundDevice(d);
                    }
                } else if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                    // nothing to do
                } else if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                    // Discovery runs in finite rounds. Restarting 500 ms after each round keeps
                    // scanning for as long as startBluetoothDiscovery's checks still pass.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startBluetoothDiscovery(getPrefContext());
                        }
                    }, 500);
                } else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    updateWirelessCategory();
                } else if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                    // Summaries change only for a pairing begun from this screen. A missing extra
                    // reads as BOND_NONE, which shows the failure text.
                    int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                    Log.d("aauto:BT", "bondState: " + bondState);
                    boolean pd = pref != null;
                    if (bonding & pd) {
                        if (bondState == BluetoothDevice.BOND_BONDING)
                            pref.setSummary(R.string.settings_cp_wireless_pairing);
                        else
                        if (bondState == BluetoothDevice.BOND_BONDED)
                            pref.setSummary(R.string.settings_cp_wireless_paired);
                        else
                            pref.setSummary(R.string.settings_cp_wireless_pair_failed);
                    }
                    // A finished pairing leads straight into a connection attempt on the same
                    // device.
                    if ((bondState == BluetoothDevice.BOND_BONDED) && bonding && pd) {
                        beginConnectingProcess(d, pref);
                    }
                    // Any final state ends the pairing phase. Example: after BOND_BONDED,
                    // beginConnectingProcess normally sets connecting first, so this restart call
                    // returns without scanning; after BOND_NONE, scanning resumes.
                    if (!(bondState == BluetoothDevice.BOND_BONDING)) {
                        bonding = false;
                        startBluetoothDiscovery(getPrefContext());
                    }
                } else if (intent.getAction().equals("com.telvitor.vline.aauto.WAA_STATE_BT_CONNECTED")) {
                    // Connection state broadcasts pass a fallback that matches their action, 2
                    // here, 1 for connecting, 0 for disconnected, 3 for connected and 4 for error,
                    // but the manager's own state wins when it is available.
                    if (pref != null)
                        updateDeviceState(d.getAddress(), pref, 2);
                } else if (intent.getAction().equals("com.telvitor.vline.aauto.WAA_STATE_CONNECTING")) {
                    if (pref != null)
                        updateDeviceState(d.getAddress(), pref, 1);
                    // A connection started outside this screen also blocks scanning, because
                    // connecting is set here as well.
                    connecting = true;
                    stopBluetoothDiscovery(getPrefContext());
                } else if (intent.getAction().equals("com.telvitor.vline.aauto.WAA_STATE_DISCONNECTED")) {
                    if (pref != null)
                        updateDeviceState(d.getAddress(), pref, 0);
                    // Disconnect and error both clear connecting and restart discovery. A
                    // successful connection does neither, so scanning stays off while connected.
                    connecting = false;
                    startBluetoothDiscovery(getPrefContext());
                } else if (intent.getAction().equals("com.telvitor.vline.aauto.WAA_STATE_CONNECTED")) {
                    if (pref != null)
                        updateDeviceState(d.getAddress(), pref, 3);
                } else if (intent.getAction().equals("com.telvitor.vline.aauto.WAA_STATE_ERROR")) {
                    if (pref != null)
                        updateDeviceState(d.getAddress(), pref, 4);
                    connecting = false;
                    startBluetoothDiscovery(getPrefContext());
                }
            }
        }
    }

}
