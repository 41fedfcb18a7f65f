/*
 * Hosts the app's settings screen and offers static readers for stored settings that other code
 * queries. The outer activity builds the nested fragment and hands it an optional key to scroll
 * to, taken from the launching intent. The fragment inflates the preference XML, wires listeners,
 * then removes entries based on whether Config reports a VLine build and whether Logger.DEBUG is
 * on. While resumed, it listens for shared-preference changes and turns each one into a side
 * effect: a summary refresh, widget broadcasts, wake-lock or keyguard reconfiguration, or a call
 * into VLineManager. Bluetooth device pickers store the chosen addresses as one string joined by a
 * fixed separator, which getSavedBTDevices splits back apart.
 */
package com.telvitor.dashlinq.ui.preference.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;

import com.telvitor.aalinq.service.IRouteManager;
import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.config.Config;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.AppsFragment;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.dashlinq.ui.LauncherActivity;
import com.telvitor.dashlinq.ui.activity.SplashActivity;
import com.telvitor.dashlinq.ui.dialogs.BluetoothSelectDevicesDialogFragment;
import com.telvitor.dashlinq.ui.dialogs.EnableBluetoothDialogFragment;
import com.telvitor.dashlinq.ui.preference.fragment.BasePreferenceFragment;
import com.telvitor.dashlinq.utils.AppPreferences;
import com.telvitor.dashlinq.utils.ScreenManager;
import com.telvitor.dashlinq.utils.StreamServiceUtils;
import com.telvitor.navi.NavigationUtil;
import com.telvitor.utils.FileUtils;
import com.telvitor.utils.Logger;
import com.telvitor.utils.ViewUtils;
import com.telvitor.vline.VLineManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public class AppPreferencesActivity extends BasePreferenceActivity {

    public static final String TAG = AppPreferencesActivity.class.getSimpleName();

    public static final String PREF_DEBUG_CATEGORY_AUDIO_ROUT_KEY = "pref_debug_category_audio_rout_key";

    public static final String PREF_DEBUG_CATEGORY_CLEAN_ATTRIBUTE_WIRELINQ_KEY = "pref_debug_category_clean_attribute_wirelinq_key";

    public static final String PREF_DEBUG_COPY_MEDIADB = "pref_debug_copy_mediadb";

    private static final String DISABLE_PHONE_LOCK = "disable_lock";

    private static final String KEEP_SCREEN_ON_KEY = "keep_screen_on";

    private static final String FULL_SCREEN_KEY = "full_screen";

    private static final String AS_HOME_KEY = "set_as_home";

    public static final String GROM_CONNECT_KEY = "grom_connect";

    public static final String SPEED_SYSTEM_KEY = "speed_metric_system";

    public static final String TEMPERATURE_SYSTEM_KEY = "temperature";

    public static final String THEME_KEY = "theme";

    public static final String DISABLE_USB_STREAMING_KEY = "disable_usb_streaming";

    public static final String LAST_LOCATION_KEY = "last_weather_location";

    public static final String LAST_LOCATION_LAT = "last_weather_location_lat";

    public static final String LAST_LOCATION_LONG = "last_weather_location_long";

    public static final String IS_AUTO_LOCATION_KEY = "is_auto_location";

    public static final boolean IS_AUTO_LOCATION_DEFAULT_VALUE = true;

    public static final String BLUETOOTH_CONNECTIONS_KEY = "bluetooth_connections";
    /**
     * Precompiled form of the same separator as BLUETOOTH_ADDRESS_SPLIT_CHAR, so reading and
     * writing the device list stay in step; the separator has no regex metacharacters, so it
     * matches literally.
     */
    private static final Pattern DEVICES_SPLIT = Pattern.compile(" /-/ ");
    private static final String BLUETOOTH_ADDRESS_SPLIT_CHAR = " /-/ ";
    /**
     * Request code for the overlay-permission settings screen; onActivityResult checks it to learn
     * whether the user came back without granting permission.
     */
    public static final int REQUEST_CODE_FOR_DWAW_OVERLAY = 257;
    public static final String VLINE_USE_MEDIA_SCANNER_KEY = "use_media_scanner";
    public static final String VLINE_RIGHT_HAND_DRIVE_KEY = "right_hand_drive";
    public static final String VLINE_USE_SLEEP_SCHEDULER_KEY = "use_sleep_scheduler";
    public static final String VLINE_A2DP_DISCONNECT_KEY = "vline_a2dp_disconnect";
    /**
     * Global broadcast sent from onBackPressed after the right-hand-drive option was changed on
     * this screen.
     */
    public static final String DRIVE_SIDE_SETTINGS_CHANGED = "com.telvitor.dashlinq.drive_side_changed";
    public static final String SHOW_QUICK_RETURN_KEY = "show_quick_return";
    /**
     * Local broadcast sent whenever the phone-lock setting is applied, both from initPrefForVLine
     * and from the change listener.
     */
    public static final String ACTION_LOCK_SETTINGS_CHANGED = "com.telvitor.dashlinq.ui.lock_settings_changed";
    public static final String VLINE_MIC_GAIN_KEY = "vline_mic_gain";
    public static final String VLINE_ENABLE_FACTORY_CC = "enable_factory_cc";

    /**
     * Modes passed to App.changeWakeLockMode; this class only ever chooses POWERED when
     * keep-screen-on is in effect and DEFAULT otherwise.
     */
    public static final int KEEP_SCREEN_ON_MODE_DEFAULT = 0;
    public static final int KEEP_SCREEN_ON_MODE_POWERED = 1;
    public static final int KEEP_SCREEN_ON_MODE_ALWAYS = 2;

    public static final String TRAY_ICON_X_POSITION = "tray_icon_x_position";
    public static final String TRAY_ICON_Y_POSITION = "tray_icon_y_position";
    public static final String TRAY_ICON_X_POSITION_LAND = "tray_icon_x_position_land";
    public static final String TRAY_ICON_Y_POSITION_LAND = "tray_icon_y_position_land";

    /**
     * Intent extra set by start() and read by instantiateFragment to pick the preference to scroll
     * to.
     */
    private static final String PREFERENCE_SCROLL_KEY = "pref_scr_key";

    /**
     * Store used by the static getters below; it comes from AppPreferences rather than from a
     * Context passed in, so these getters can be called without one.
     */
    private static SharedPreferences getDefPref() {
        return AppPreferences.getAppPref(App.get());
    }

    /**
     * Returns the saved Bluetooth addresses, or an empty array for a null context or an unset or
     * empty value. Trailing empty strings are dropped by split, so the stored form "A /-/ B /-/ "
     * yields ["A", "B"].
     */
    public static String[] getSavedBTDevices(Context context) {
        if (context == null)
            return new String[0];

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String str = pref.getString(BLUETOOTH_CONNECTIONS_KEY, "");
        if (TextUtils.isEmpty(str))
            return new String[0];

        return DEVICES_SPLIT.split(str);
    }


    public static boolean isKeepScreenOn() {
        // On a VLine build the screen is treated as always kept on, whatever the stored flag says.
        return Config.isVLine() || getDefPref().getBoolean(KEEP_SCREEN_ON_KEY, false);
    }

    public static boolean isCelsiusTemperature() {
        return getDefPref().getBoolean(TEMPERATURE_SYSTEM_KEY, false);
    }

    public static boolean isDisablePhoneLock() {
        // Always returns true; the stored DISABLE_PHONE_LOCK value is not consulted here.
        return true;
    }

    public static boolean isShowQuickReturn() {
        // The quick-return icon is shown only when all three hold: this is not a VLine build,
        // overlay permission is granted on Android M and later, and the stored flag is true.
        // Without the permission check the stored flag alone could report true while drawing over
        // other apps is not allowed.
        if (Config.isVLine())
            return false;
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        &&
                        !Settings.canDrawOverlays(App.get()))
            return false;
        else
            return getDefPref().getBoolean(SHOW_QUICK_RETURN_KEY, false);
    }

    public static boolean isDashLinQDefaultLauncher() {
        return Config.isVLine();
    }

    /**
     * Ads are shown only to users who are neither premium nor on trial and who have also granted
     * contacts permission.
     */
    public static boolean needShowAds(Context context) {
        return !App.get().isPremiumOrTrial() && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens the settings screen; preferenceKey may be null, in which case the fragment does not
     * scroll.
     */
    public static void start(Activity activity, String preferenceKey) {
        Intent preference = new Intent(activity, AppPreferencesActivity.class);
        preference.putExtra(PREFERENCE_SCROLL_KEY, preferenceKey);
        activity.startActivity(preference);
    }

    /**
     * Applies the same effects the change listener runs one at a time for KEEP_SCREEN_ON_KEY,
     * DISABLE_PHONE_LOCK and FULL_SCREEN_KEY. This lets a VLine start-up reach the configured
     * state without this screen being opened.
     */
    public static void initPrefForVLine(Activity activity) {
        App.get().changeWakeLockMode(isKeepScreenOn() ? AppPreferencesActivity.KEEP_SCREEN_ON_MODE_POWERED : AppPreferencesActivity.KEEP_SCREEN_ON_MODE_DEFAULT);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(ACTION_LOCK_SETTINGS_CHANGED));
        App.get().configureActivityLockKeyGuard(activity);
        ScreenManager.configureActivityFullScreenMode(activity);
    }

    @Override
    protected BasePreferenceFragment instantiateFragment() {
        // The scroll key is copied into the fragment before it is attached; onResume consumes it
        // once.
        AppPreferenceFragment fragment = new AppPreferenceFragment();
        fragment.preferenceKeyToScroll = getIntent().getStringExtra(PREFERENCE_SCROLL_KEY);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mStatusBar comes from the base activity and may be absent, hence the null check before
        // setting the title.
        if (mStatusBar != null) {
            mStatusBar.setTitle(getTitle());
        }
    }

    /**
     * Settings fragment that acts as click listener, shared-preference listener and callback
     * target for both Bluetooth dialogs. It keeps a reference to the USB-streaming entry so the
     * entry can be removed and later re-added.
     */
    public static final class AppPreferenceFragment extends BasePreferenceFragment implements
            SharedPreferences.OnSharedPreferenceChangeListener,
            Preference.OnPreferenceClickListener,
            EnableBluetoothDialogFragment.EnableBluetoothDialogListener,
            BluetoothSelectDevicesDialogFragment.BluetoothSelectDevicesDialogListener {

        /**
         * Held after setPref so updateHideUsbStreaming can put the entry back after removing it;
         * once removed, findPreference would no longer find it.
         */
        private Preference mUsbStreamingPreference;
        /**
         * Consumed and cleared on the first onResume, so returning to the screen later does not
         * scroll again.
         */
        private String preferenceKeyToScroll;
        /**
         * Null when the device has no Bluetooth adapter; checkBluetoothEnabled then refuses every
         * Bluetooth action.
         */
        BluetoothAdapter mBluetoothAdapter;
        /**
         * Counts taps on the speed-units entry; reaching 10 triggers an app restart and resets the
         * count to 0.
         */
        private int mAdvancedPrefClickCount = 0;
        /**
         * Set once the right-hand-drive checkbox changes; onBackPressed then restarts the launcher
         * instead of the normal back handling.
         */
        private boolean mRhdIsDirty = false;

        private void addPreference(Preference preference) {
            getPreferenceScreen().addPreference(preference);
        }

        /**
         * non-dashlinq : checbox near enable drawing over
         */
        private void disableQuickReturnIcon() {
            // Unchecking persists false, which reaches onSharedPreferenceChanged with false, so
            // the overlay-settings screen is not opened again.
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(SHOW_QUICK_RETURN_KEY);
            if(pref != null)
                pref.setChecked(false);
        }
        private void removeStartUpPreferences() {
            removePreference(BLUETOOTH_CONNECTIONS_KEY);
            removePreference(GROM_CONNECT_KEY);
        }

        private void removeCarIntegrationPreferences() {
            removePreference(DISABLE_USB_STREAMING_KEY);
        }

        private void removeDebugCategoryPreferences() {
            removePreference(PREF_DEBUG_CATEGORY_AUDIO_ROUT_KEY);
            removePreference(PREF_DEBUG_CATEGORY_CLEAN_ATTRIBUTE_WIRELINQ_KEY);
            removePreference(PREF_DEBUG_COPY_MEDIADB);
        }

        private void removeVLineCategoryPreferences() {
            removePreference(VLINE_USE_MEDIA_SCANNER_KEY);
            removePreference(VLINE_RIGHT_HAND_DRIVE_KEY);
            removePreference(VLINE_A2DP_DISCONNECT_KEY);
            removePreference(VLINE_MIC_GAIN_KEY);
            removePreference(VLINE_ENABLE_FACTORY_CC);
        }

        /**
         * Missing keys are ignored, so each remove helper may run even when an entry was already
         * removed or never inflated.
         */
        private void removePreference(String key) {
            Preference preference = findPreference(key);
            if (preference != null)
                getPreferenceScreen().removePreference(preference);
        }

        /**
         * Hides start-up, car-integration, debug, launcher, screen and theme entries on VLine
         * builds. These behaviours are either fixed there (see isKeepScreenOn and
         * isDashLinQDefaultLauncher) or not offered.
         */
        private void removePreferenceForVLine() {
            removeStartUpPreferences();
            removeCarIntegrationPreferences();
            removeDebugCategoryPreferences();
            removePreference(AS_HOME_KEY);
            removePreference(KEEP_SCREEN_ON_KEY);
            removePreference(DISABLE_PHONE_LOCK);
            removePreference(SHOW_QUICK_RETURN_KEY);
            removePreference(FULL_SCREEN_KEY);
            removePreference(VLINE_USE_SLEEP_SCHEDULER_KEY);
            removePreference(VLINE_A2DP_DISCONNECT_KEY);
            removePreference(THEME_KEY);
        }

        /**
         * Binds summaries, listeners and current values to the inflated entries, then removes what
         * does not apply to this build. Listeners are attached before the removal step, so every
         * findPreference here must run while all entries are still present.
         */
        private void setPref() {
            SharedPreferences pref = getPreferenceScreen().getSharedPreferences();

            Preference preference = findPreference(SPEED_SYSTEM_KEY);
            // The summary reflects the stored flag: true shows the metric label, false or unset
            // shows imperial.
            preference.setSummary(pref.getBoolean(SPEED_SYSTEM_KEY, false) ?
                    R.string.pref_speed_metric_value : R.string.pref_speed_imperial_value);
            preference.setOnPreferenceClickListener(this);

            preference = findPreference(TEMPERATURE_SYSTEM_KEY);
            preference.setSummary(AppPreferencesActivity.isCelsiusTemperature() ? R.string.degree_c_big : R.string.degree_f_big);

            findPreference(AS_HOME_KEY).setOnPreferenceClickListener(this);
            findPreference(KEEP_SCREEN_ON_KEY).setOnPreferenceClickListener(this);

            preference = findPreference("key_navigation_default");
            ((ListPreference) preference).setEntries(NavigationUtil.getNavigationAppsTitle());
            ((ListPreference) preference).setEntryValues(NavigationUtil.getNavigationValue());
            preference.setSummary(NavigationUtil.getDefaultNavigation(getActivity()).getTitle());
            preference.setOnPreferenceClickListener(this);

            preference = findPreference(VLINE_USE_SLEEP_SCHEDULER_KEY);
            if (preference != null) {
                Boolean useScheduler = pref.getBoolean(VLINE_USE_SLEEP_SCHEDULER_KEY, false);
                preference.setSummary(R.string.pref_use_scheduler_summary);
                preference.setOnPreferenceClickListener(this);
            }

            preference = findPreference(VLINE_USE_MEDIA_SCANNER_KEY);
            preference.setSummary(R.string.pref_use_mscanner_summary);
            preference.setOnPreferenceClickListener(this);

            VLineManager vlManager = VLineManager.getInstance();
            // The checkbox mirrors VLineManager's stored drive side rather than only this screen's
            // store. A change writes straight through to VLineManager and marks the screen dirty
            // for onBackPressed.
            CheckBoxPreference rightHandDrive = (CheckBoxPreference) findPreference(VLINE_RIGHT_HAND_DRIVE_KEY);
            if (vlManager != null) {
                rightHandDrive.setChecked(vlManager.getPreferencesManager().getRightHandDrive());
                rightHandDrive.setEnabled(true);
                rightHandDrive.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        mRhdIsDirty = true;
                        vlManager.getPreferencesManager().setRightHandDrive((Boolean) newValue);
                        return true;
                    }
                });
            } else
                rightHandDrive.setEnabled(false);

            preference = findPreference(VLINE_A2DP_DISCONNECT_KEY);
            preference.setSummary(R.string.pref_vline_a2dp_disconnect_summary);
            preference.setOnPreferenceClickListener(this);

            // The A2DP auto-disconnect option is hidden for the V2_O VLine version.
            if (Config.getVLineVersion() == Config.VLINE_VERSION.V2_O) {
                preference.setVisible(false);
            }

            SeekBarPreference seekbar = (SeekBarPreference) findPreference(VLINE_MIC_GAIN_KEY);
            if (seekbar != null) {
                // The slider covers gains 0 to 63, and the current value comes from VLineManager
                // channel 0; each change is written back to that same channel.
                seekbar.setMin(0);
                seekbar.setMax(62 + 1);

                if (vlManager != null) {
                    int gain = vlManager.getPreferencesManager().getMicGain(0);
                    seekbar.setValue(gain);
                    seekbar.setEnabled(true);
                    seekbar.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            vlManager.getPreferencesManager().setMicGain(0, (Integer) newValue);
                            return true;
                        }
                    });
                } else
                    seekbar.setEnabled(false);
            }

            preference = findPreference(VLINE_ENABLE_FACTORY_CC);
            // The factory climate-control checkbox is shown only when all hold: a VLine build, a
            // live VLineManager, and a manager that says the option is needed. Its checked state
            // is loaded from the manager.
            if (Config.isVLine() && vlManager != null && vlManager.getPreferencesManager().isNeedToShowClimateControlOption()) {
                boolean isEnabled = vlManager.getPreferencesManager().getFactoryClimateDisplay();
                ((CheckBoxPreference) preference).setChecked(isEnabled);
                preference.setOnPreferenceClickListener(this);
                preference.setVisible(true);
            } else {
                preference.setVisible(false);
            }

            removePreference("pref_stt_engine");
            removePreference(THEME_KEY);

            Spanned link = Html.fromHtml("<a href=\"http://vendor.example/store/index.html\">Vendor</a> " + getString(R.string.pref_grom_connect_2));
            Preference gromConnect = findPreference(GROM_CONNECT_KEY);
            // The title is HTML rendered into a Spanned, so part of it shows as a link.
            gromConnect.setTitle(link);

            findPreference(BLUETOOTH_CONNECTIONS_KEY).setOnPreferenceClickListener(this);
            findPreference("bluetooth_tethering").setOnPreferenceClickListener(this);
            removePreference("bluetooth_tethering");

            mUsbStreamingPreference = findPreference(DISABLE_USB_STREAMING_KEY);
            // Called once here to set the initial visibility; onResume and the hide_usb_streaming
            // change run it again.
            checkHideUsbStreaming();

            // Non-VLine builds drop the VLine category and launcher entries, and uncheck quick
            // return when overlay permission is missing on Android M and later.
            if (Config.isVLine()) {
                removePreferenceForVLine();
            } else {
                removePreference(AS_HOME_KEY);
                removePreference(DISABLE_PHONE_LOCK);
                removeVLineCategoryPreferences();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getActivity()))
                    disableQuickReturnIcon();
                removePreference(GROM_CONNECT_KEY);
                removePreference(FULL_SCREEN_KEY);
            }

            // Debug entries get listeners only in debug builds and are removed otherwise. The
            // audio-route title starts as the stream service's current route name, and a service
            // failure leaves the title as inflated.
            if (Logger.DEBUG) {
                Preference prefAudioRout = findPreference(PREF_DEBUG_CATEGORY_AUDIO_ROUT_KEY);
                if (prefAudioRout != null) {
                    prefAudioRout.setOnPreferenceClickListener(this);
                    try {
                        prefAudioRout.setTitle(StreamServiceConnection.getService().getRouteManager().getCurrentRoute().name());
                    } catch (IStreamService.StreamServiceException e) {
                        e.printStackTrace();
                    }

                    Preference prefCleanWirelinqAttribute = findPreference(PREF_DEBUG_CATEGORY_CLEAN_ATTRIBUTE_WIRELINQ_KEY);
                    prefCleanWirelinqAttribute.setOnPreferenceClickListener(this);
                    findPreference(PREF_DEBUG_COPY_MEDIADB).setOnPreferenceClickListener(this);
                }
            } else {
                removeDebugCategoryPreferences();
            }
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {

            // Dispatches on the clicked key; only the media-db copy failure path returns true, and
            // every other path returns false.
            if (preference.getKey().equals(BLUETOOTH_CONNECTIONS_KEY)) {
                if (checkBluetoothEnabled())
                    showBluetoothSelectDevicesDialog(preference, null);
            } else if (preference.getKey().equals("bluetooth_tethering")) {
                if (checkBluetoothEnabled()) {
                    ParcelUuid[] ids = new ParcelUuid[1];
                    // Restricts the picker to bonded devices that report this one service UUID;
                    // the plain connections picker passes null and lists every bonded device.
                    ids[0] = ParcelUuid.fromString("00001116-0000-1000-8000-00805F9B34FB");
                    showBluetoothSelectDevicesDialog(preference, ids);
                }
            } else if (preference.getKey().equals(SPEED_SYSTEM_KEY)) {
                clickOnSpeedItem();
            } else if (preference.getKey().equals(PREF_DEBUG_CATEGORY_AUDIO_ROUT_KEY)) {
                try {
                    IRouteManager routeManager = StreamServiceConnection.getService().getRouteManager();
                    // Toggles the route and then reads it back, so the title shows the route
                    // actually in effect after the toggle.
                    routeManager.toggleRoute();

                    preference.setTitle(routeManager.getCurrentRoute().name());
                } catch (IStreamService.StreamServiceException e) {
                    e.printStackTrace();
                }
            } else if (preference.getKey().equals(PREF_DEBUG_CATEGORY_CLEAN_ATTRIBUTE_WIRELINQ_KEY)) {
                // Writes today's date, formatted day/month/year, to two date keys and sets the
                // show-ad flag, in the default store.
                String currentDateString = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor.putString("lastRun", currentDateString);
                editor.putString("lastShowWirelinqAd_date", currentDateString);
                editor.putBoolean("needShowWirelinqAd", true);
                editor.apply();
                showToast(R.string.pref_debug_clean_attribute_wirelinq_title);
            } else if (preference.getKey().equals(PREF_DEBUG_COPY_MEDIADB)) {
                try {
                    File mediaDbDir = new File(FileUtils.getAppDirectory(App.get()), "media-db");
                    File[] mediaDbDirFiles = mediaDbDir.listFiles();
                    // Fails early, before any folder is created, when the media-db directory is
                    // missing or has no files; listFiles also returns null when the path is not a
                    // directory.
                    if (!mediaDbDir.exists() || mediaDbDirFiles == null || mediaDbDirFiles.length == 0)
                        throw new IOException("Mediadb dir doesn't exists or empty");

                    // Folder suffix is month_day_hour_minute_second with a 12-hour clock (hh), so
                    // copies made at different times usually get different folders.
                    String currentDateAsString = new SimpleDateFormat("MM_dd_hh_mm_ss", Locale.US).format(new Date());

                    File downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    File newRoot = new File(downloadsDirectory, "mediadb_" + currentDateAsString);

                    final File destinationDir = FileUtils.createFolderIfNotExists(newRoot);

                    // The copy runs on its own thread so the click returns at once; the result
                    // text is shown when the copy finishes.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String toastMessage;
                            try {
                                FileUtils.copyDirectory(mediaDbDir, destinationDir);
                                toastMessage = "Copied!";
                            } catch (IOException e) {
                                toastMessage = "Not copied: " + e.getMessage();
                            }

                            ViewUtils.showToast(getPrefContext(), toastMessage);
                        }
                    }).start();
                } catch (IOException ex) {
                    ViewUtils.showToast(getPrefContext(), "Exception: " + ex.getMessage());
                    return true;
                }
            }
            return false;
        }

        private void clickOnSpeedItem() {
            // Devices whose model name starts with "vline" ignore the tap counter entirely.
            if (Build.MODEL.startsWith("vline"))
                return;

            mAdvancedPrefClickCount++;
            if (mAdvancedPrefClickCount == 10) {
                mAdvancedPrefClickCount = 0;
                // The tenth tap restarts the app; the flag passed is the inverse of the current
                // VLine state.
                SplashActivity.restartApplication(getActivity(), !Config.isVLine());
            }
        }

        private boolean checkBluetoothEnabled() {
            if (mBluetoothAdapter == null)
                return false;

            // A disabled adapter shows the enable dialog; its positive button is handled by
            // onEnableBluetoothDialogClickPositiveButton, and the original action is not retried.
            if (!mBluetoothAdapter.isEnabled()) {
                EnableBluetoothDialogFragment.show(this);
                return false;
            }

            return true;
        }

        /**
         * Builds the picker list from bonded devices, optionally filtered by UUID, and pre-selects
         * any whose address appears in the string stored under the preference's key. The dialog
         * result returns to onBluetoothSelectDevicesDialogClickPositiveButton with that same key.
         */
        private void showBluetoothSelectDevicesDialog(Preference preference, ParcelUuid[] devidesIds) {
            Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
            String devices = getPreferenceScreen().getSharedPreferences().getString(preference.getKey(), "");
            // An unset value splits to a single empty string, and a stored trailing separator
            // leaves no empty tail.
            String[] savedDevices = devices.split(BLUETOOTH_ADDRESS_SPLIT_CHAR);

            List<BluetoothSelectDevicesDialogFragment.BTDevice> items = new ArrayList<>();
            for (BluetoothDevice device : bondedDevices) {
                if (devidesIds == null || containsAnyUuid(device.getUuids(), devidesIds)) {
                    BluetoothSelectDevicesDialogFragment.BTDevice btDevice =
                            new BluetoothSelectDevicesDialogFragment.BTDevice(
                                    device.getName(),
                                    device.getAddress(),
                                    false);
                    // Matching is exact and case-sensitive against the address string that was
                    // saved earlier.
                    for (String savedDevice : savedDevices) {
                        if (savedDevice.equals(device.getAddress())) {
                            btDevice.setSelected(true);
                            break;
                        }
                    }
                    items.add(btDevice);
                }
            }

            BluetoothSelectDevicesDialogFragment.show(
                    this,
                    preference.getTitle().toString(),
                    preference.getKey(),
                    items.toArray(new BluetoothSelectDevicesDialogFragment.BTDevice[items.size()]));
        }


        /**
         * True as soon as any filter UUID is in sources; an empty filters array gives false.
         * sources must be non-null, because it is wrapped by Arrays.asList.
         */
        public static boolean containsAnyUuid(ParcelUuid[] sources, ParcelUuid[] filters) {
            Set<ParcelUuid> sets = new HashSet<>(Arrays.asList(sources));
            for (ParcelUuid filter : filters) {
                if (sets.contains(filter)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // The mode is set before inflating, so the store the screen opens uses it; setPref
            // must follow inflation because it looks entries up by key.
            getPreferenceManager().setSharedPreferencesMode(Context.MODE_APPEND);
            addPreferencesFromResource(R.xml.preference);
            setPref();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Both the screen's store and the default store are listened to, so a change in either
            // reaches onSharedPreferenceChanged; onPause removes both, limiting callbacks to the
            // resumed period.
            if (getPreferenceScreen() != null && getPreferenceScreen().getSharedPreferences() != null) {
                checkHideUsbStreaming();
                getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                pref.registerOnSharedPreferenceChangeListener(this);
                // Scrolling happens here rather than at creation so the list exists; clearing the
                // key makes it a one-time jump.
                if (preferenceKeyToScroll != null) {
                    scrollToPreference(preferenceKeyToScroll);
                    preferenceKeyToScroll = null;
                }
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            if (getPreferenceScreen() != null && getPreferenceScreen().getSharedPreferences() != null) {
                getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                pref.unregisterOnSharedPreferenceChangeListener(this);
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Activity activity = getActivity();
            // Changes can arrive while detached; without an activity there is nothing to update,
            // so the change is ignored.
            if (activity == null)
                return;

            switch (key) {
                // This key has no entry on screen, so it is handled before findPreference and
                // returns early.
                case "hide_usb_streaming":
                    checkHideUsbStreaming();
                    return;
            }

            Preference preference = findPreference(key);

            switch (key) {
                case SPEED_SYSTEM_KEY:
                    preference.setSummary(sharedPreferences.getBoolean(key, false) ?
                            R.string.pref_speed_metric_value : R.string.pref_speed_imperial_value);
                    break;
                case TEMPERATURE_SYSTEM_KEY:
                    preference.setSummary(sharedPreferences.getBoolean(key, false) ?
                            R.string.degree_c_big : R.string.degree_f_big);
                    // After a unit change, both weather widgets are told to redraw with the new
                    // unit.
                    activity.sendBroadcast(new Intent("com.telvitor.dashlinq.action.UPDATE_WEATHER_TIME_WIDGET"));
                    activity.sendBroadcast(new Intent("com.telvitor.dashlinq.action.UPDATE_WEATHER_SMALL_WIDGET"));
                    break;
                case THEME_KEY:
                    // The stored value is a numeric string used as an index into the theme
                    // entries; for example "1" selects the second entry, and an unset value falls
                    // back to "0".
                    preference.setSummary(getResources().getStringArray(R.array.pref_theme_entries)[Integer.parseInt(sharedPreferences.getString(key, "0"))]);
                    break;
                case "key_navigation_default":
                    // Saves the selected index through NavigationUtil first, so the summary then
                    // shows the newly chosen app, and the navigation widget is told to refresh.
                    NavigationUtil.saveDefaultNavigation(Integer.parseInt(sharedPreferences.getString(key, "0")));
                    preference.setSummary(NavigationUtil.getDefaultNavigation(activity).getTitle());
                    activity.sendBroadcast(new Intent("dashlinq.action.UPDATE_NAVIGATION_WIDGET"));
                    break;
                case "pref_stt_engine":
                    preference.setSummary(sharedPreferences.getString(key, ""));
                    break;
                case AS_HOME_KEY:
                    // Passes the new flag so LauncherActivity can reset the preferred home app and
                    // open the chooser.
                    LauncherActivity.resetPreferredLauncherAndOpenChooser(activity, sharedPreferences.getBoolean(key, false));
                    break;
                case KEEP_SCREEN_ON_KEY:
                    App.get().changeWakeLockMode(sharedPreferences.getBoolean(key, false) ? AppPreferencesActivity.KEEP_SCREEN_ON_MODE_POWERED : AppPreferencesActivity.KEEP_SCREEN_ON_MODE_DEFAULT);
                    break;
                case DISABLE_PHONE_LOCK:
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(ACTION_LOCK_SETTINGS_CHANGED));
                    App.get().configureActivityLockKeyGuard(activity);
                    break;
                case FULL_SCREEN_KEY:
                    ScreenManager.configureActivityFullScreenMode(activity);
                    break;
                case SHOW_QUICK_RETURN_KEY:
                    // The overlay-settings screen opens only when the box was just turned on, the
                    // device runs Android M or later, and permission is still missing; the outcome
                    // is checked in onActivityResult.
                    if (sharedPreferences.getBoolean(key, false)  //if go to true
                            &&
                            // on marshmallow always need allow
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            &&
                            !Settings.canDrawOverlays(activity)) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
                            startActivityForResult(intent, REQUEST_CODE_FOR_DWAW_OVERLAY);
                        } catch (ActivityNotFoundException exc) {
                            showToast(R.string.open_settings_failed_overlay);
                        }
                    }
                    break;
                case VLINE_A2DP_DISCONNECT_KEY:
                    // Each VLine option below is forwarded only on VLine builds with a live
                    // manager; otherwise the stored value changes with no further effect.
                    if (Config.isVLine()) {
                        boolean disconnect = sharedPreferences.getBoolean(key, false);
                        VLineManager vlManager = VLineManager.getInstance();
                        if (vlManager != null) {
                            vlManager.getBluetoothManager().a2dpsinkSetAutoDisconnect(disconnect);
                        }
                    }
                    break;
                case VLINE_USE_MEDIA_SCANNER_KEY:
                    if (Config.isVLine()) {
                        boolean useMediaScanner = sharedPreferences.getBoolean(key, false);
                        VLineManager vlManager = VLineManager.getInstance();
                        if (vlManager != null) {
                            vlManager.getPreferencesManager().setUseSystemMediaScanner(useMediaScanner);
                        }
                    }
                    break;
                case VLINE_USE_SLEEP_SCHEDULER_KEY:
                    if (Config.isVLine()) {
                        boolean useSleepScheduler = sharedPreferences.getBoolean(key, false);
                        VLineManager vlManager = VLineManager.getInstance();
                        if (vlManager != null) {
                            vlManager.getVBaseManager().setUseSleepScheduler(useSleepScheduler);
                        }
                    }
                    break;
                case VLINE_ENABLE_FACTORY_CC:
                    if (Config.isVLine()) {
                        // Defaults to true, unlike the other flags here, and writes to the manager
                        // only when the value actually differs from what it already holds.
                        boolean enable = sharedPreferences.getBoolean(key, true);
                        VLineManager vlManager = VLineManager.getInstance();
                        if (vlManager != null) {
                            if (vlManager.getPreferencesManager().getFactoryClimateDisplay() != enable) {
                                vlManager.getPreferencesManager().setFactoryClimateDisplay(enable);
                            }
                        }
                    }
            }
        }

        private void checkHideUsbStreaming() {
            // Hides the USB-streaming entry when the stream service denies changing it or the hide
            // flag is set in the app store; otherwise it is shown.
            updateHideUsbStreaming(StreamServiceUtils.isDeniedUsbStreamingDisabledChange()
                    || getDefPref().getBoolean("hide_usb_streaming", false)
            );
        }

        private void updateHideUsbStreaming(boolean disabled) {
            // Has no effect on VLine builds, where removePreferenceForVLine already dropped the
            // entry.
            if (!Config.isVLine()) {
                if (disabled)
                    removePreference(DISABLE_USB_STREAMING_KEY);
                else if (mUsbStreamingPreference != null)
                    addPreference(mUsbStreamingPreference);
            }
        }

        @Override
        public void onEnableBluetoothDialogClickPositiveButton() {
            // Opens system Bluetooth settings only if some activity resolves the intent; otherwise
            // a toast explains it could not be opened.
            int RESULT_CODE_START_ACTIVITY_BLUETOOTH_SETTINGS = 1101;
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            boolean canStart = intent.resolveActivity(getActivity().getPackageManager()) != null;
            if (canStart)
                startActivityForResult(intent, RESULT_CODE_START_ACTIVITY_BLUETOOTH_SETTINGS);
            else
                showToast(R.string.bluetooth_settings_not_fount);
        }

        @Override
        public void onBluetoothSelectDevicesDialogClickPositiveButton(String key, Set<String> selectedDevices) {
            // Every address is followed by the separator, so {A, B} is stored as "A /-/ B /-/ ",
            // and an empty selection is stored as an empty string; the readers split this back
            // into addresses.
            StringBuilder result = new StringBuilder();
            for (String item : selectedDevices) {
                result.append(item);
                result.append(BLUETOOTH_ADDRESS_SPLIT_CHAR);
            }

            getPreferenceScreen().getSharedPreferences().edit().putString(key, result.toString()).apply();

            // For the tethering picker, the selected addresses are also handed to VLineManager for
            // automatic connection.
            if (key.equals("bluetooth_tethering")) {
                VLineManager vm = VLineManager.getInstance();
                if (vm != null) {
                    String[] addresses = selectedDevices.toArray(new String[selectedDevices.size()]);
                    vm.getBluetoothManager().panSetNAPAutoconnect(addresses);
                }
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Returning from overlay settings without permission unchecks quick return, so the
            // stored flag matches what isShowQuickReturn can actually allow.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    &&
                    requestCode == REQUEST_CODE_FOR_DWAW_OVERLAY
                    &&
                    !Settings.canDrawOverlays(getActivity())
                    )
            {
                disableQuickReturnIcon();
            }
        }
        @Override
        public boolean onBackPressed() {
            // Returning true consumes the back press, so after a drive-side change the launcher is
            // restarted instead of the screen just closing.
            if (mRhdIsDirty) {
                // Drive side changed: restart the launcher and notify listeners
                AppsFragment.resetLastClickedPosition();
                Launcher.start(getPrefContext(), null);

                Intent i = new Intent();
                i.setAction(DRIVE_SIDE_SETTINGS_CHANGED);
                App.get().sendBroadcast(i);
                return true;
            }
            return super.onBackPressed();
        }



    }
}
