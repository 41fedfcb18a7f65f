/*
 * Builds and runs the app's settings screen. onCreate loads the preference XML, and setPref fills
 * in summaries, attaches click listeners and removes categories based on Config.isVLine() and
 * Logger.DEBUG. Clicks go through onPreferenceClick, which opens Bluetooth device pickers, starts
 * the premium purchase flow through MarketClass, or runs debug actions. Value changes go through
 * onSharedPreferenceChanged, which refreshes summaries and passes the new value on to App,
 * NavigationUtil or VLineManager. The change listener and the purchase-finished receiver are
 * registered in onResume and removed in onPause, so they only act while the screen is in the
 * foreground.
 */
package com.telvitor.dashlinq.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.telvitor.aalinq.service.IRouteManager;
import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.config.Config;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.inapps.MarketClass;
import com.telvitor.dashlinq.ui.LauncherActivity;
import com.telvitor.dashlinq.ui.customElements.AppCompatPreference.ListPreference;
import com.telvitor.navi.NavigationUtil;
import com.telvitor.utils.Logger;
import com.telvitor.vline.VLineManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AppPreferencesActivity extends AppCompatPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
    public final static String TAG = AppPreferencesActivity.class.getSimpleName();

    // 	pref key
    public static final String TRAY_ICON_X_POSITION = "tray_icon_x_position";
    public static final String TRAY_ICON_Y_POSITION = "tray_icon_y_position";
    public static final String TRAY_ICON_X_POSITION_LAND = "tray_icon_x_position_land";
    public static final String TRAY_ICON_Y_POSITION_LAND = "tray_icon_y_position_land";

    public static final String CATEGORY_STARTUP_KEY = "category_startup_key";
    public static final String IS_AUTO_LOCATION_KEY = "is_auto_location";
    public static final String CATEGORY_VLINE_SPECIFICS = "category_vline_key";
    public static final String CATEGORY_CAR_INTEGRATION_KEY = "category_car_integration_key";
    public static final String ADVANCED_CATEGORY_KEY = "advanced_category_key";
    /**
     * The stored value is a string of device addresses, each followed by
     * BLUETOOTH_ADDRESS_SPLIT_CHAR. showBluetoothSelectDevicesDialog writes it; the
     * bluetooth_tethering key is stored the same way.
     */
    public static final String BLUETOOTH_CONNECTIONS_KEY = "bluetooth_connections";
    public static final String CAR_INTEGRATION_KEY = "car_integration";
    public static final String GROM_CONNECT_KEY = "grom_connect";
    public static final String THEME_KEY = "theme";
    public static final String LAST_LOCATION_LAT = "last_weather_location_lat";
    public static final String LAST_LOCATION_LONG = "last_weather_location_long";
    public static final String LAST_LOCATION_KEY = "last_weather_location";
    public static final String TEMPERATURE_SYSTEM_KEY = "temperature";
    public static final String SPEED_SYSTEM_KEY = "speed_metric_system";
    /**
     * The preference with this key is held in mByPreference, and checkPremiumFeatures changes its
     * title, enabled state and click listener.
     */
    public static final String PREMIUM_PURCHASE_KEY = "premium_purchase";
    public static final String SHOW_QUICK_RETURN_KEY = "show_quick_return";
    public static final String NETWORK_CATEGORY_KEY = "network_category_key";
    public static final String ADS_CATEGORY_KEY = "ads_category_key";
    public static final String PREF_DEBUG_CATEGORY_KEY = "pref_debug_category_key";
    public static final String PREF_DEBUG_CATEGORY_AUDIO_ROUT_KEY = "pref_debug_category_audio_rout_key";
    public static final String PREF_DEBUG_CATEGORY_CLEAN_ATTRIBUTE_WIRELINQ_KEY = "pref_debug_category_clean_attribute_wirelinq_key";
    public static final String ENABLE_SMS_READ_KEY = "enable_sms_read_key";
    public static final String VLINE_A2DP_DISCONNECT_KEY = "vline_a2dp_disconnect";
    public static final String VLINE_USE_SLEEP_SCHEDULER_KEY = "use_sleep_scheduler";
    public static final String VLINE_USE_MEDIA_SCANNER_KEY = "use_media_scanner";

    private static final String AS_HOME_KEY = "set_as_home";
    private static final String KEEP_SCREEN_ON_KEY = "keep_screen_on";
    private static final String DISABLE_PHONE_LOCK = "disable_lock";
    private static final String FULL_SCREEN_KEY = "full_screen";
    /**
     * The summary for this list is found by matching the chosen value against the
     * semicolon-separated VALUES list, then taking the entry at the same index from the AVAILABLE
     * list.
     */
    public static final String SMS_ALTERNATIVE_LANGUAGE_KEY = "sms_alternative_language";
    public static final String SMS_ALTERNATIVE_LANGUAGES_AVAILABLE_KEY = "sms_alternative_lang_available";
    public static final String SMS_ALTERNATIVE_LANGUAGES_VALUES_KEY = "sms_alternative_lang_valuses";

    /**
     * Counts clicks on the speed item. clickOnSpeedItem resets it to zero on the tenth click and
     * restarts the application. It lives in the activity instance, so it starts again at zero
     * whenever the screen is recreated.
     */
    private int mAdvancedPrefClickCount = 0;
    /**
     * Null on devices without a Bluetooth adapter. checkBluetoothEnabled returns false in that
     * case, so the device picker is only opened with a non-null adapter.
     */
    BluetoothAdapter mBluetoothAdapter;

    /**
     * Each saved address is followed by this separator, including the last one, so two devices are
     * stored as "A /-/ B /-/ ". String.split drops the trailing empty piece, and an empty stored
     * string splits to a single empty string that matches no address.
     */
    public final static String BLUETOOTH_ADDRESS_SPLIT_CHAR = " /-/ ";
    /**
     * Passed to startActivityForResult when overlay permission is requested. onActivityResult
     * checks it to uncheck the quick-return icon if the permission is still missing.
     */
    public final static int REQUEST_CODE_FOR_DWAW_OVERLAY = 257;
    /**
     * Spinner shown while a new MarketClass initialises. It is replaced only when no dialog is
     * currently showing.
     */
    private ProgressDialog mProgress;
    /**
     * Assigned in setPref. checkPremiumFeatures uses it without a null check, so setPref must run
     * before that method or before the receiver fires.
     */
    private Preference mByPreference;
    /**
     * Created on a purchase click. It is destroyed and set back to null after a purchase, a
     * cancel, the negative button or an initialisation error.
     */
    private MarketClass market;

    // BroadcastReceiver
    private BroadcastReceiver mByReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes the purchase preference when the purchase flow broadcasts that it has
            // finished. The receiver is only registered between onResume and onPause.
            checkPremiumFeatures();
        }
    };

    /**
     * Sent through LocalBroadcastManager when disable_lock changes and from initPrefForVLine,
     * alongside a call to App.configureActivityLockKeyGuard.
     */
    public final static String ACTION_LOCK_SETTINGS_CHANGED = "com.telvitor.dashlinq.ui.lock_settings_changed";
    public final static boolean IS_AUTO_LOCATION_DEFAULT_VALUE = true;

    /**
     * Wake-lock modes passed to App.changeWakeLockMode. The keep_screen_on checkbox maps true to
     * POWERED and false to DEFAULT.
     */
    public final static int KEEP_SCREEN_ON_MODE_DEFAULT = 0;
    public final static int KEEP_SCREEN_ON_MODE_POWERED = 1;
    public final static int KEEP_SCREEN_ON_MODE_ALWAYS = 2;

    @Override
    protected boolean isMustFragmentContent() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The purchase result is forwarded only when a MarketClass instance exists and the request
        // code is 110101.
        if (requestCode == 110101 && market != null) {
            market.onActivityResult(requestCode, resultCode, data);
        }
        // Settings.canDrawOverlays exists only from API 23. Below that there is no runtime overlay
        // grant to check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If the user comes back from overlay settings without granting the permission, the
            // quick-return checkbox is unchecked so the stored value matches what the app can
            // actually show.
            if (requestCode == REQUEST_CODE_FOR_DWAW_OVERLAY && !Settings.canDrawOverlays(this)) {
                disableQuickReturnIcon();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // bluetooth
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // The shared preferences mode is set before addPreferencesFromResource, so it is in place
        // when the XML preferences read their stored values.
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_APPEND);

        addPreferencesFromResource(R.xml.preference);

        mStatusBar.setTitle(getTitle());
        // setPref needs the inflated hierarchy, because findPreference returns null for every key
        // before addPreferencesFromResource has run.
        setPref();

        if (Config.isVLine()) {
            // enable arrows
            initViewsForVLine();
        }
    }

    /**
     * Shows up and down buttons that page the list by three rows. It is called only when
     * Config.isVLine() holds, and it relies on the layout having both button ids; otherwise
     * findViewById returns null.
     */
    private void initViewsForVLine() {
        FrameLayout buttonUp = (FrameLayout) findViewById(R.id.arrowUpButton);
        FrameLayout buttonDown = (FrameLayout) findViewById(R.id.arrowDownButton);
        buttonUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListView list = getListView();
                if (list != null) {
                    // Paging up moves the first visible row back by three and clamps at zero. For
                    // example, first visible 2 gives -1, so row 0 is selected.
                    int position = list.getFirstVisiblePosition() - 3;
                    list.setSelection((position >= 0) ? position : 0);
                } else {
                    Logger.w("ListView is empty");
                }
            }
        });
        buttonDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListView list = getListView();
                if (list != null) {
                    int position = list.getFirstVisiblePosition() + 3;
                    // Paging down clamps to the last row. For example, with 10 rows and first
                    // visible 8, 11 is not below 10, so row 9 is selected.
                    list.setSelection((position < list.getCount()) ? position : list.getCount() - 1);
                } else {
                    Logger.w("ListView is empty");
                }
            }
        });

        buttonUp.setVisibility(View.VISIBLE);
        buttonDown.setVisibility(View.VISIBLE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the registrations made in onResume, so neither the receiver nor the change
        // listener fires while the screen is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mByReceiver);
        if (getPreferenceScreen() != null && getPreferenceScreen().getSharedPreferences() != null) {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Dispatches on the preference key. It always returns false, which tells the framework the
        // click was not consumed, so default handling such as toggling a checkbox or opening a
        // list still runs.
        if (preference.getKey().equals(BLUETOOTH_CONNECTIONS_KEY)) {
            // When Bluetooth is off, checkBluetoothEnabled shows its own dialog and returns false,
            // so the picker opens only with an enabled adapter.
            if (checkBluetoothEnabled()) {
                // A null UUID filter lists every bonded device.
                showBluetoothSelectDevicesDialog(preference, null);
            }
        } else if (preference.getKey().equals("bluetooth_tethering")) {
            if (checkBluetoothEnabled()) {
                // For tethering, only bonded devices whose cached UUIDs contain this service UUID
                // are listed; containsAnyUuid does the matching.
                showBluetoothSelectDevicesDialog(preference, new ParcelUuid[]{ParcelUuid.fromString("00001116-0000-1000-8000-00805F9B34FB")});
            }
        } else if (preference.getKey().equals(CAR_INTEGRATION_KEY)) {
            // The static flag is set before startActivity, so it already holds when
            // WirelinqAdActivity is created.
            WirelinqAdActivity.isStartFromSettings = true;
            startActivity(new Intent(this, WirelinqAdActivity.class));
        } else if (preference.getKey().equals(PREMIUM_PURCHASE_KEY)) {
            // A progress spinner stays up until MarketClass reports through marketReady. That
            // callback then opens either the purchase dialog or the error dialog.
            if (market == null || market.isIabHelperReady()) {
                showProgressDialog();
                market = new MarketClass(this, new MarketClass.OnInitListener() {
                    @Override
                    public void marketReady(boolean ready) {
                        hideProgressDialog();
                        if (ready) {
                            showByDialog();
                        } else {
                            showErrorDialog();
                        }
                    }
                });
            }
        } else if (preference.getKey().equals(SPEED_SYSTEM_KEY)) {
            clickOnSpeedItem();
        } else if (preference.getKey().equals(PREF_DEBUG_CATEGORY_AUDIO_ROUT_KEY)) {
            try {
                // getService or the route calls may throw StreamServiceException. The exception is
                // printed and the title is left unchanged.
                IRouteManager routeManager = StreamServiceConnection.getService().getRouteManager();
                routeManager.toggleRoute();
                // After toggling, the title shows the name of the route that is now current.
                preference.setTitle(routeManager.getCurrentRoute().name());
            } catch (IStreamService.StreamServiceException e) {
                e.printStackTrace();
            }
        } else if (preference.getKey().equals(PREF_DEBUG_CATEGORY_CLEAN_ATTRIBUTE_WIRELINQ_KEY)) {
            // The date is formatted with Locale.US so its digits and layout do not depend on the
            // device locale.
            String currentDate = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
            // These keys are written to the default shared preferences, not through the preference
            // screen.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("lastRun", currentDate);
            editor.putString("lastShowWirelinqAd_date", currentDate);
            editor.putBoolean("needShowWirelinqAd", true);
            editor.apply();
            showToast(R.string.pref_debug_clean_attribute_wirelinq_title);
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mByReceiver,
                new IntentFilter("com.telvitor.dashlinq.inapps.BY_FINISHED"));
        checkPremiumFeatures();
        if (getPreferenceScreen() != null && getPreferenceScreen().getSharedPreferences() != null) {
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String s) {
        // findPreference returns null for keys with no preference on the screen. The cases that
        // call setSummary need their preference to still be present.
        Preference pref;

        pref = findPreference(s);
        switch (s) {
            case SPEED_SYSTEM_KEY:
                // true means metric and false means imperial, matching the summary set in setPref.
                pref.setSummary(sharedPreferences.getBoolean(s, false) ? R.string.pref_speed_metric_value : R.string.pref_speed_imperial_value);
                break;
            case TEMPERATURE_SYSTEM_KEY:
                // true shows Celsius and false shows Fahrenheit, the same rule as
                // isCelsiusTemperature.
                pref.setSummary(sharedPreferences.getBoolean(s, false) ? R.string.degree_c_big : R.string.degree_f_big);
                App app = App.get();
                // Sent as a global broadcast through the application context, not through
                // LocalBroadcastManager.
                app.sendBroadcast(new Intent("com.telvitor.dashlinq.UPDATE_TIME_WEATHER_WIDGET"));
                break;
            case KEEP_SCREEN_ON_KEY:
                App.get().changeWakeLockMode(sharedPreferences.getBoolean(s, false) ? KEEP_SCREEN_ON_MODE_POWERED : KEEP_SCREEN_ON_MODE_DEFAULT);
                break;
            case "day_night":
                // The stored value is a string index into the entries array; for example, "2"
                // selects the third entry. A non-numeric value throws NumberFormatException.
                pref.setSummary(getResources().getStringArray(R.array.pref_day_night_entries)[Integer.parseInt(sharedPreferences.getString(s, "0"))]);
                // Sends the same local action as the sticky_icon case, so both settings trigger
                // one refresh path.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.telvitor.dashlinq.ui.sticky_icon_update"));
                break;
            case THEME_KEY:
                pref.setSummary(getResources().getStringArray(R.array.pref_theme_entries)[Integer.parseInt(sharedPreferences.getString(s, "0"))]);
                break;
            case "sticky_icon":
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.telvitor.dashlinq.ui.sticky_icon_update"));
                String[] arr = getResources().getStringArray(R.array.pref_sticky_icon_entries);
                pref.setSummary(arr[Integer.parseInt(sharedPreferences.getString(s, "0"))]);
                break;
            case "key_navigation_default":
                // The index is saved through NavigationUtil and the summary is read back from
                // getDefaultNavigation, so the summary shows what NavigationUtil actually kept.
                int index = Integer.parseInt(sharedPreferences.getString(s, "0"));
                NavigationUtil.saveDefaultNavigation(index);
                pref.setSummary(NavigationUtil.getDefaultNavigation().getTitle());
                // Sent as a global broadcast, unlike the local ones used for the sticky icon and
                // lock settings.
                sendBroadcast(new Intent("dashlinq.action.UPDATE_NAVIGATION_WIDGET"));
                break;
            case "pref_stt_engine":
                pref.setSummary(sharedPreferences.getString(s, ""));
                break;
            case AS_HOME_KEY:
                // Passes the new checkbox value so the launcher chooser is opened for enabling or
                // disabling.
                LauncherActivity.resetPreferredLauncherAndOpenChooser(this, sharedPreferences.getBoolean(s, false));
                break;
            case DISABLE_PHONE_LOCK:
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_LOCK_SETTINGS_CHANGED));
                App.get().configureActivityLockKeyGuard(this);
                break;
            case SMS_ALTERNATIVE_LANGUAGE_KEY:
                // Both lists are semicolon-separated and aligned by position. For example,
                // available "English;German", values "en;de" and stored "de" stop the loop at i =
                // 1, so the summary becomes "German". With no match the summary is left unchanged.
                String avList = sharedPreferences.getString(SMS_ALTERNATIVE_LANGUAGES_AVAILABLE_KEY, "none");
                String avValuesList = sharedPreferences.getString(SMS_ALTERNATIVE_LANGUAGES_VALUES_KEY, "none");
                String[] arrAv = avList.split(";");
                String[] arrAvValues = avValuesList.split(";");
                ListPreference listPreference = (ListPreference) findPreference(SMS_ALTERNATIVE_LANGUAGE_KEY);
                String value = sharedPreferences.getString(s, "none");
                int i = 0;
                for (String listValue : arrAvValues) {
                    if (listValue.equals(value)) {
                        listPreference.setSummary(arrAv[i]);
                        break;
                    }
                    i++;
                }
                break;
            case FULL_SCREEN_KEY:
                App.configureActivityFullScreenMode(this);
                break;
            case SHOW_QUICK_RETURN_KEY:
                // Acts only when the option is turned on. On API 23 and later without overlay
                // permission, it opens the system overlay screen for this package, and
                // onActivityResult handles the return.
                if (sharedPreferences.getBoolean(s, false)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(this)) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, REQUEST_CODE_FOR_DWAW_OVERLAY);
                        }
                    }
                }
                break;
            case VLINE_USE_SLEEP_SCHEDULER_KEY:
                // Applied only on VLine builds and only when a VLineManager instance exists;
                // otherwise only the stored value changes. The next two cases follow the same
                // rule.
                if (Config.isVLine()) {
                    boolean useSleepScheduler = sharedPreferences.getBoolean(s, false);
                    final VLineManager manager = VLineManager.getInstance();
                    if (manager != null) {
                        manager.getVBaseManager().setUseSleepScheduler(useSleepScheduler);
                    }
                }
                break;
            case VLINE_USE_MEDIA_SCANNER_KEY:
                if (Config.isVLine()) {
                    boolean useMediaScanner = sharedPreferences.getBoolean(s, false);
                    final VLineManager manager = VLineManager.getInstance();
                    if (manager != null) {
                        manager.getPreferencesManager().setUseSystemMediaScanner(useMediaScanner);
                    }
                }
                break;
            case VLINE_A2DP_DISCONNECT_KEY:
                if (Config.isVLine()) {
                    boolean a2dpDisconnect = sharedPreferences.getBoolean(s, false);
                    final VLineManager manager = VLineManager.getInstance();
                    if (manager != null) {
                        manager.getBluetoothManager().a2dpsinkSetAutoDisconnect(a2dpDisconnect);
                    }
                }
                break;
        }
    }

    /**
     * Remove preference from category
     */
    protected void removePreference(String sKey, String sPreference) {
        // Both lookups are by key, and a missing category or child is ignored, so calling it again
        // for a key already removed does nothing.
        PreferenceCategory category = (PreferenceCategory) findPreference(sKey);
        if (category != null) {
            Preference removePreference = findPreference(sPreference);
            if (removePreference != null) {
                category.removePreference(removePreference);
            }
        }
    }

    /**
     * Remove preference category
     */
    protected void removePreferenceCategory(String sKey) {
        // Removes from the root screen, which only affects top-level entries such as categories.
        Preference categoryPref = findPreference(sKey);
        if (categoryPref != null) {
            getPreferenceScreen().removePreference(categoryPref);
        }
    }

    private void disableQuickReturnIcon() {
        // setChecked(false) also stores false under the same key.
        CheckBoxPreference quickIcon = (CheckBoxPreference) findPreference(SHOW_QUICK_RETURN_KEY);
        if (quickIcon != null)
            quickIcon.setChecked(false);
    }

    /**
     * Builds a multi-choice list of bonded devices, optionally filtered by UUID. Devices saved
     * under the preference key are pre-checked, and on OK the checked addresses are written back
     * under that key.
     */
    private void showBluetoothSelectDevicesDialog(final Preference preference, final ParcelUuid[] uuids) {
        // bluetooth
        Set<BluetoothDevice> bluetoothDevices = mBluetoothAdapter.getBondedDevices();
        final SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();

        String[] saveDevicesAddresses = sharedPreferences.getString(preference.getKey(), "").split(BLUETOOTH_ADDRESS_SPLIT_CHAR);
        // Starts with only those saved addresses that still belong to a listed device. Addresses
        // of devices no longer bonded or filtered out are therefore left out on the next save.
        final Set<String> listDevicesAddresses = new HashSet<>();
        final List<String> list = new ArrayList<>();
        final List<String> listAddresses = new ArrayList<>();
        // Sized to all bonded devices, but i counts only listed rows, so check[i] lines up with
        // list and listAddresses. Any extra trailing entries stay false.
        boolean[] check = new boolean[bluetoothDevices.size()];
        int i = 0;
        for (BluetoothDevice device : bluetoothDevices) {
            if (uuids == null || containsAnyUuid(device.getUuids(), uuids)) {
                list.add(device.getName());
                listAddresses.add(device.getAddress());
                check[i] = false;
                for (String oldDevice : saveDevicesAddresses) {
                    if (oldDevice.equals(device.getAddress())) {
                        check[i] = true;
                        listDevicesAddresses.add(device.getAddress());
                        break;
                    }
                }
                i++;
            }
        }

        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(preference.getTitle());
        // With no matching devices, only a message and an OK button are shown, and nothing is
        // saved.
        if (list.size() == 0) {
            builder.setMessage(R.string.no_suitable_devices)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
        } else {
            // The index which maps to listAddresses, so toggling a row adds or removes that
            // device's address from the set.
            builder.setMultiChoiceItems(list.toArray(new CharSequence[list.size()]), check, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    if (isChecked) {
                        listDevicesAddresses.add(listAddresses.get(which));
                    } else {
                        listDevicesAddresses.remove(listAddresses.get(which));
                    }
                }
            })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Order follows the HashSet iteration, not the list order. With
                            // nothing checked the saved string is empty.
                            String save = "";
                            for (String device : listDevicesAddresses) {
                                save += device;
                                save += BLUETOOTH_ADDRESS_SPLIT_CHAR;
                            }
                            sharedPreferences.edit().putString(preference.getKey(), save).apply();
                            // Tethering selections are also passed to the VLine Bluetooth manager
                            // for PAN auto-connect when an instance exists.
                            if (preference.getKey().equals("bluetooth_tethering")) {
                                if (VLineManager.getInstance() != null) {
                                    VLineManager.getInstance().getBluetoothManager().panSetNAPAutoconnect(listDevicesAddresses.toArray(new String[listDevicesAddresses.size()]));
                                }
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null);
        }
        builder.show();
    }

    /**
     * Returns true only when an adapter exists and is enabled. A disabled adapter shows a dialog
     * offering Bluetooth settings and returns false; a missing adapter returns false with no
     * dialog.
     */
    private boolean checkBluetoothEnabled() {
        boolean result = false;
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        AppPreferencesActivity.this);

                // set title
                alertDialogBuilder.setTitle(R.string.enable_bluetooth_dialog_title);

                // set dialog message
                alertDialogBuilder
                        .setMessage(R.string.enable_bluetooth_dialog_message)
                        .setPositiveButton(R.string.enable_bluetooth_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                                        // resolveActivity confirms that some activity handles the
                                        // settings action before starting it; otherwise a toast is
                                        // shown.
                                        if (intent.resolveActivity(getPackageManager()) != null) {
                                            startActivityForResult(intent, 1101);
                                        } else {
                                            Toast.makeText(getApplicationContext(), R.string.bluetooth_settings_not_fount, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.enable_bluetooth_cancel, null);

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            } else {
                result = true;
            }

        }
        return result;
    }

    /**
     * Fills summaries and listeners from stored values, then removes entries that do not apply.
     * The preferences looked up here are used without null checks, so their keys must exist in the
     * XML.
     */
    private void setPref() {
        Preference pref;
        SharedPreferences sharedPreference = getPreferenceScreen().getSharedPreferences();

        pref = findPreference(SPEED_SYSTEM_KEY);
        pref.setSummary(sharedPreference.getBoolean(SPEED_SYSTEM_KEY, false)
                ? R.string.pref_speed_metric_value : R.string.pref_speed_imperial_value);
        pref.setOnPreferenceClickListener(this);

        pref = findPreference(TEMPERATURE_SYSTEM_KEY);
        // Reads the default shared preferences through isCelsiusTemperature, so an unset value
        // shows Fahrenheit.
        pref.setSummary(isCelsiusTemperature() ? R.string.degree_c_big : R.string.degree_f_big);

        pref = findPreference(AS_HOME_KEY);
        pref.setOnPreferenceClickListener(this);

        pref = findPreference(KEEP_SCREEN_ON_KEY);
        pref.setOnPreferenceClickListener(this);

        pref = findPreference("sticky_icon");
        String[] arr = getResources().getStringArray(R.array.pref_sticky_icon_entries);
        // Same index lookup as in onSharedPreferenceChanged, with "0" as the default selecting the
        // first entry.
        pref.setSummary(arr[Integer.parseInt(sharedPreference.getString("sticky_icon", "0"))]);
        pref.setOnPreferenceClickListener(this);

        // Entries and values come from NavigationUtil before the summary is set, so the list
        // matches the navigation apps it reports.
        pref = findPreference("key_navigation_default");
        ((ListPreference) pref).setEntries(NavigationUtil.getNavigationAppsTitle());
        ((ListPreference) pref).setEntryValues(NavigationUtil.getNavigationValue());
        pref.setSummary(NavigationUtil.getDefaultNavigation().getTitle());
        pref.setOnPreferenceClickListener(this);

        pref = findPreference(VLINE_USE_SLEEP_SCHEDULER_KEY);
        boolean useScheduler = sharedPreference.getBoolean(VLINE_USE_SLEEP_SCHEDULER_KEY, false);
        pref.setSummary(R.string.pref_use_scheduler_summary);
        pref.setOnPreferenceClickListener(this);


        pref = findPreference(VLINE_USE_MEDIA_SCANNER_KEY);
        pref.setSummary(R.string.pref_use_mscanner_summary);
        pref.setOnPreferenceClickListener(this);

        pref = findPreference(VLINE_A2DP_DISCONNECT_KEY);
        pref.setSummary(R.string.pref_vline_a2dp_disconnect_summary);
        pref.setOnPreferenceClickListener(this);

        // These two entries are removed on every build, so later lookups of their keys return
        // null.
        removePreference(ADVANCED_CATEGORY_KEY, "pref_stt_engine");
        removePreference(ADVANCED_CATEGORY_KEY, THEME_KEY);
        String groupName = "<a href=\"http://store.example/store/index.html\">Acme</a> ";
        // The HTML fragment is placed before a string resource and rendered through Html.fromHtml,
        // so the markup becomes a span in the title.
        Spanned text = Html.fromHtml(groupName + getString(R.string.pref_grom_connect_2));
        pref = findPreference(GROM_CONNECT_KEY);
        pref.setTitle(text);

        Preference bltPref = findPreference(BLUETOOTH_CONNECTIONS_KEY);
        bltPref.setOnPreferenceClickListener(this);
        bltPref = findPreference("bluetooth_tethering");
        bltPref.setOnPreferenceClickListener(this);

        Preference carIntPref = findPreference(CAR_INTEGRATION_KEY);
        carIntPref.setOnPreferenceClickListener(this);

        removePreference(ADVANCED_CATEGORY_KEY, SMS_ALTERNATIVE_LANGUAGE_KEY);

        // Must be assigned before checkPremiumFeatures is called below and in onResume.
        mByPreference = findPreference(PREMIUM_PURCHASE_KEY);

        // The network category is removed on every build.
        removePreferenceCategory(NETWORK_CATEGORY_KEY);

        if (Config.isVLine()) {
            removePreferenceForVLine();
        } else {
            removePreference(ADVANCED_CATEGORY_KEY, AS_HOME_KEY);
            removePreference(ADVANCED_CATEGORY_KEY, DISABLE_PHONE_LOCK);
            removePreferenceCategory(CATEGORY_VLINE_SPECIFICS);
            // On API 23 and later without overlay permission, the quick-return checkbox is
            // unchecked so the stored value matches the missing permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    disableQuickReturnIcon();
                }
            }

            removePreference(CATEGORY_STARTUP_KEY, GROM_CONNECT_KEY);
            removePreference(ADVANCED_CATEGORY_KEY, FULL_SCREEN_KEY);
            checkPremiumFeatures();
        }
        // Debug builds keep the debug category and wire its two items; other builds remove the
        // whole category.
        if (Logger.DEBUG) {
            pref = findPreference(PREF_DEBUG_CATEGORY_AUDIO_ROUT_KEY);
            pref.setOnPreferenceClickListener(this);
            try {
                // Shows the current audio route as the title. A StreamServiceException is printed
                // and leaves the XML title in place.
                pref.setTitle(StreamServiceConnection.getService().getRouteManager().getCurrentRoute().name());
            } catch (IStreamService.StreamServiceException e) {
                e.printStackTrace();
            }
            pref = findPreference(PREF_DEBUG_CATEGORY_CLEAN_ATTRIBUTE_WIRELINQ_KEY);
            pref.setOnPreferenceClickListener(this);
        } else {
            removePreferenceCategory(PREF_DEBUG_CATEGORY_KEY);
        }
    }

    /**
     * Three states. Premium and trial both disable the item with a matching title; only the free
     * state attaches the click listener that starts a purchase.
     */
    private void checkPremiumFeatures() {
        if (App.get().isPremium()) {
            mByPreference.setTitle(R.string.pref_advanced_features_advanced);
            mByPreference.setEnabled(false);
        } else if (App.get().isPremiumOrTrial()) {
            String trialString = getString(R.string.pref_advanced_functionality_trial);
            try {
                // Puts the remaining trial days into the resource text. Any failure keeps the
                // unformatted text.
                trialString = String.format(trialString, App.get().getTrialDays());
            } catch (Throwable e) {
            }
            mByPreference.setTitle(trialString);
            mByPreference.setEnabled(false);
        } else {
            mByPreference.setTitle(R.string.pref_unlock_advanced_features);
            mByPreference.setOnPreferenceClickListener(this);
        }
    }

    /**
     * Returns true when at least one of someParcelUuids appears in uuids. For example, a device
     * reporting {A, B} matched against {B} gives true, and against an empty array gives false.
     */
    public static boolean containsAnyUuid(ParcelUuid[] uuids, ParcelUuid[] someParcelUuids) {
        // devices without cached UUIDs report null
        if (uuids == null) {
            return false;
        }
        // A HashSet makes each lookup constant time instead of scanning the device's array for
        // every wanted UUID.
        Set<ParcelUuid> uuidSet = new HashSet<>(Arrays.asList(uuids));
        for (ParcelUuid someUuid : someParcelUuids) {
            if (uuidSet.contains(someUuid))
                return true;
        }
        return false;
    }

    private void showByDialog() {
        // Skipped while the activity is finishing, since showing a dialog then would fail.
        if (!isFinishing()) {
            new android.app.AlertDialog.Builder(this)
                    .setMessage(R.string.by_dialog_message)
                    .setTitle(R.string.by_dialog_title)
                    .setPositiveButton(R.string.by_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The purchase starts only if the market instance still exists and
                            // reports ready.
                            if (market != null && market.isIabHelperReady()) {
                                market.buy(AppPreferencesActivity.this, "premium_features", new MarketClass.OnBuyListener() {
                                    @Override
                                    public void buy(String order) {
                                        // On success the title is refreshed before the market
                                        // instance is released, and the same happens on cancel.
                                        checkPremiumFeatures();
                                        market.onDestroy();
                                        market = null;
                                    }

                                    @Override
                                    public void cancel(String error) {
                                        market.onDestroy();
                                        market = null;
                                    }
                                });
                            }
                        }
                    })
                    .setNegativeButton(R.string.by_dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismissing without buying releases the market, so the next click
                            // creates a fresh MarketClass.
                            if (market != null) {
                                market.onDestroy();
                            }
                            market = null;
                        }
                    })
                    .create()
                    .show();
        }
    }

    private void showProgressDialog() {
        // A new spinner is created only when none is showing. It cannot be cancelled, so the user
        // waits for marketReady.
        if (mProgress == null || !mProgress.isShowing()) {
            mProgress = new ProgressDialog(this);
            mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgress.setMessage("connecting");
            mProgress.setCancelable(false);
            mProgress.setCanceledOnTouchOutside(false);
            mProgress.show();
        }
    }

    private void hideProgressDialog() {
        if (mProgress != null) {
            mProgress.dismiss();
        }
    }

    private void showErrorDialog() {
        // Shows the error and releases the market, unless the activity is finishing.
        if (!isFinishing()) {
            new android.app.AlertDialog.Builder(this)
                    .setMessage(R.string.by_error_dialog)
                    .setPositiveButton(R.string.ok, null)
                    .create()
                    .show();
            if (market != null) {
                market.onDestroy();
            }
            market = null;
        }
    }

    /**
     * Reads the default shared preferences. An unset value means Fahrenheit.
     */
    public static boolean isCelsiusTemperature() {
        return getDefPref().getBoolean(TEMPERATURE_SYSTEM_KEY, false);
    }

    public static boolean isFullScreen() {
        return true;
    }

    public static boolean isDashLinQDefaultLauncher() {
        return Config.isVLine();
    }

    /**
     * On VLine builds the screen is always kept on, whatever the stored preference says.
     */
    public static boolean isKeepScreenOn() {
        return Config.isVLine() || getDefPref().getBoolean(KEEP_SCREEN_ON_KEY, false);
    }

    public static boolean isDisablePhoneLock() {
        return true;
    }

    /**
     * All three must hold: not a VLine build, overlay drawing allowed (always true below API 23),
     * and the option checked.
     */
    public static boolean isShowQuickReturn() {
        return !Config.isVLine() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.canDrawOverlays(App.get())) && getDefPref().getBoolean(SHOW_QUICK_RETURN_KEY, false);
    }

    private static SharedPreferences getDefPref() {
        return PreferenceManager.getDefaultSharedPreferences(App.get());
    }

    private void clickOnSpeedItem() {
        // Clicks are counted only when the device model does not start with "vline". The tenth
        // click resets the count and restarts the app, passing !Config.isVLine() to
        // SplashActivity.
        if (!Build.MODEL.startsWith("vline")) {
            mAdvancedPrefClickCount++;
            if (mAdvancedPrefClickCount == 10) {
                mAdvancedPrefClickCount = 0;
                SplashActivity.restartApplication(this, !Config.isVLine());
            }
        }
    }

    private void showToast(@StringRes int string) {
        Toast.makeText(this, getString(string), Toast.LENGTH_SHORT).show();
    }

    /**
     * On VLine builds, startup, ads and car-integration categories are removed along with these
     * advanced items.
     */
    private void removePreferenceForVLine() {
        removePreferenceCategory(CATEGORY_STARTUP_KEY);
        removePreferenceCategory(ADS_CATEGORY_KEY);

        removePreferenceCategory(CATEGORY_CAR_INTEGRATION_KEY);
        removePreference(ADVANCED_CATEGORY_KEY, AS_HOME_KEY);
        removePreference(ADVANCED_CATEGORY_KEY, KEEP_SCREEN_ON_KEY);
        removePreference(ADVANCED_CATEGORY_KEY, DISABLE_PHONE_LOCK);
        removePreference(ADVANCED_CATEGORY_KEY, SHOW_QUICK_RETURN_KEY);
        removePreference(ADVANCED_CATEGORY_KEY, FULL_SCREEN_KEY);
        removePreference(ADVANCED_CATEGORY_KEY, "sticky_icon");
        removePreference(ADVANCED_CATEGORY_KEY, THEME_KEY);
        removePreference(ADVANCED_CATEGORY_KEY, SMS_ALTERNATIVE_LANGUAGE_KEY);
    }

    /**
     * Applies the stored wake-lock, lock and full-screen settings without opening this screen. It
     * uses the same calls as the matching cases in onSharedPreferenceChanged.
     */
    public static void initPrefForVLine(Activity activity) {
        App.get().changeWakeLockMode(AppPreferencesActivity.isKeepScreenOn() ? AppPreferencesActivity.KEEP_SCREEN_ON_MODE_POWERED : AppPreferencesActivity.KEEP_SCREEN_ON_MODE_DEFAULT);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(ACTION_LOCK_SETTINGS_CHANGED));
        App.get().configureActivityLockKeyGuard(activity);
        App.configureActivityFullScreenMode(activity);
    }

    public static boolean needShowAds(Context context) {
        // Ads are shown only for users who are neither premium nor on trial and who have granted
        // READ_CONTACTS.
        return !App.get().isPremiumOrTrial()
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }
}
