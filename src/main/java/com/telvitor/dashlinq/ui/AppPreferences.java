/*
 * Builds and runs the app's settings screen. onCreate inflates the preference XML, and setPref
 * fills in summaries, list entries and click handlers, then removes entries that do not apply;
 * Config.isVLine() builds lose a larger set. While the screen is resumed, it listens for stored
 * preference changes and passes each one to the rest of the app (wake lock, keyguard, navigation,
 * overlay permission) while refreshing the matching summary, and a local broadcast refreshes the
 * premium entry. Clicks open Bluetooth device pickers that store the chosen addresses as joined
 * text, open an information screen, or start a purchase flow whose MarketClass instance lives in
 * market until an outcome destroys it. Static helpers let other code read derived settings such as
 * quick-return visibility and keep-screen-on.
 */
package com.telvitor.dashlinq.ui;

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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;

import com.telvitor.config.Config;
import com.telvitor.core.player.App;
import com.telvitor.core.player.ui.activity.AppCompatPreferenceActivity;
import com.telvitor.core.player.ui.activity.SplashActivity;
import com.telvitor.dashlinq.DashlinqApp;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.inapps.MarketClass;
import com.telvitor.dashlinq.speechtotext.IControlEngine;
import com.telvitor.dashlinq.speechtotext.VoiceControlActivity;
import com.telvitor.dashlinq.ui.customElements.AppCompatPreference.ListPreference;
import com.telvitor.navi.NavigationUtil;
import com.telvitor.vline.VLineManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The activity is its own listener for both stored preference changes and preference clicks, so
 * onSharedPreferenceChanged and onPreferenceClick each dispatch on the preference key.
 */
public class AppPreferences extends AppCompatPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
    public static final String LAST_LOCATION_KEY = "last_weather_location";
    public static final String LAST_LOCATION_LAT = "last_weather_location_lat";
    public static final String LAST_LOCATION_LONG = "last_weather_location_long";
    public static final String TAG = AppPreferences.class.getSimpleName();
    public static final String GROM_CONNECT_KEY = "grom_connect";
    public static final String SMS_ALTERNATIVE_LANGUAGE_KEY = "sms_alternative_language";
    public static final String SMS_ALTERNATIVE_LANGUAGES_AVAILABLE_KEY = "sms_alternative_lang_available";
    public static final String SMS_ALTERNATIVE_LANGUAGES_VALUES_KEY = "sms_alternative_lang_valuses";
    public static final String THEME_KEY = "theme";
    public static final String ACTION_LOCK_SETTINGS_CHANGED = "com.telvitor.dashlinq.ui.lock_settings_changed";
    public static final String DISABLE_PHONE_LOCK_PASS = "disable_lock_pass";
    public static final String CAR_INTEGRATION_KEY = "car_integration";
    public static final String BLUETOOTH_CONNECTIONS_KEY = "bluetooth_connections";
    public static final String SPEED_SYSTEM_KEY = "speed_metric_system";
    public static final String TEMPERATURE_SYSTEM_KEY = "temperature";
    public static final String IS_AUTO_LOCATION_KEY = "is_auto_location";
    public static final String PREMIUM_PURCHASE_KEY = "premium_purchase";
    public static final String ADS_CATEGORY_KEY = "ads_category_key";
    public static final String NETWORK_CATEGORY_KEY = "network_category_key";
    public static final String CATEGORY_STARTUP_KEY = "category_startup_key";
    public static final String NO_PLAYER_NOTIFICATION_PERMISSION = "player_notification_permission";
    public static final String ADVANCED_CATEGORY_KEY = "advanced_category_key";
    /**
     * Every saved address is followed by this text, and stored lists are split on it when read
     * back, so changing it would stop earlier stored lists from splitting into separate addresses.
     */
    public static final String BLUETOOTH_ADDRESS_SPLIT_CHAR = " /-/ ";
    public static final String TRAY_ICON_Y_POSITION = "tray_icon_y_position";

    public static final String TRAY_ICON_X_POSITION = "tray_icon_x_position";
    public static final String TRAY_ICON_Y_POSITION_LAND = "tray_icon_y_position_land";
    public static final String TRAY_ICON_X_POSITION_LAND = "tray_icon_x_position_land";
    public static final String SHOW_QUICK_RETURN_KEY = "show_quick_return";
    /**
     * Wake-lock modes passed to DashlinqApp.changeWakeLockMode; this class itself only ever picks
     * DEFAULT or POWERED.
     */
    public static final int KEEP_SCREEN_ON_MODE_DEFAULT = 0;
    public static final int KEEP_SCREEN_ON_MODE_POWERED = 1;
    public static final int KEEP_SCREEN_ON_MODE_ALWAYS = 2;
    public static final String CATEGORY_CAR_INTEGRATION_KEY = "category_car_integration_key";
    private static final String AS_HOME_KEY = "set_as_home";
    private static final String FULL_SCREEN_KEY = "full_screen";
    private static final String KEEP_SCREEN_ON_KEY = "keep_screen_on";
    private static final String DISABLE_PHONE_LOCK = "disable_lock";
    private static final int REQUEST_CODE_ENABLE_ADMIN = 1240;
    public static final boolean IS_AUTO_LOCATION_DEFAULT_VALUE = true;

    /**
     * Request code for the system overlay-permission screen; onActivityResult matches it to untick
     * quick return when permission was not granted.
     */
    public static final int REQUEST_CODE_FOR_DWAW_OVERLAY = 257;
    /**
     * Obtained in onCreate and may be null on devices without Bluetooth; checkBluetoothEnabled
     * returns false in that case, so the picker dialog never runs with a null adapter.
     */
    BluetoothAdapter mBluetoothAdapter;
    private ProgressDialog mProgress;
    /**
     * Billing helper for the purchase attempt in progress; null when none is running, and
     * destroyed and cleared on error, on decline and in both buy-listener callbacks.
     */
    private MarketClass market;
    /**
     * The premium purchase entry; setPref assigns it before checkPremiumFeatures is first called
     * from setPref or onResume.
     */
    private Preference byPreference;
    /**
     * Tap counter for clickOnSpeedItem; it belongs to the activity instance, so it starts again
     * from zero whenever the screen is recreated.
     */
    private int advancedPrefClickCount = 0;

    /**
     * Answered only by the build configuration, with no stored preference involved.
     */
    public static boolean isDashLinQDefaultLauncher() {
        return Config.isVLine();
    }

    /**
     * Ads are needed only when the app is neither premium nor in a trial.
     */
    public static boolean needShowAds() {
        return !App.get().isPremiumOrTrial();
    }

    /**
     * Returns true without reading the stored DISABLE_PHONE_LOCK value.
     */
    public static boolean isDisablePhoneLock() {
        return true;
    }

    /**
     * Returns true without reading the stored FULL_SCREEN_KEY value.
     */
    public static boolean isFullScreen() {
        return true;
    }

    /**
     * Show or hide quick return icon
     */
    public static boolean isShowQuickReturn() {
        // Checks run in order: VLine builds never show the icon; on Android 6.0 and later, missing
        // overlay permission hides it even when the stored flag is on; otherwise the stored flag
        // decides, defaulting to off.
        if (Config.isVLine()) {
            return false;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(App.get())) {
                    return false;
                }
            }
            return getDefPref().getBoolean(SHOW_QUICK_RETURN_KEY, false);
        }
    }

    public static boolean isKeepScreenOn() {
        // VLine builds keep the screen on whatever is stored; otherwise the stored flag decides,
        // defaulting to false.
        return Config.isVLine() || getDefPref().getBoolean(KEEP_SCREEN_ON_KEY, false);
    }

    /**
     * Applies the screen-related settings to some other activity: the wake-lock mode from
     * isKeepScreenOn, then a local lock-settings broadcast followed by keyguard setup, then
     * full-screen mode. Because isKeepScreenOn is true on VLine, the mode chosen there is always
     * POWERED.
     */
    public static void initPrefForVLine(Activity activity) {

        DashlinqApp.getInstance().changeWakeLockMode(isKeepScreenOn() ? KEEP_SCREEN_ON_MODE_POWERED : KEEP_SCREEN_ON_MODE_DEFAULT);

        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(ACTION_LOCK_SETTINGS_CHANGED));
        DashlinqApp.getInstance().configureActivityLockKeyGuard(activity);

        App.get().configureActivityFullScreenMode(activity);
    }

    /**
     * The default preference file of the application context, which every static helper here
     * reads.
     */
    private static SharedPreferences getDefPref() {
        return PreferenceManager.getDefaultSharedPreferences(App.get());
    }

    @Override
    protected boolean isMustFragmentContent() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result carrying request code 110101 is forwarded to the billing helper only while a
        // purchase attempt holds one.
        if (requestCode == 110101 && market != null) {
            market.onActivityResult(requestCode, resultCode, data);
        }
        // Permission may still be missing after the user returns from the overlay settings screen;
        // unticking the checkbox then keeps the stored flag consistent with isShowQuickReturn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestCode == REQUEST_CODE_FOR_DWAW_OVERLAY) {
                if (!Settings.canDrawOverlays(this)) {
                    disableQuickReturnIcon();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // setPref has to follow addPreferencesFromResource, since every findPreference call in it
        // expects the inflated entries to exist.
        getPreferenceManager().setSharedPreferencesMode(MODE_APPEND);
        addPreferencesFromResource(R.xml.preference);
        mStatusBar.setTitle(getTitle());

        setPref();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume: the purchase-finished receiver and the change listener are attached
        // only while the screen is in the foreground, so this screen does not react to changes
        // made while it is paused.
        LocalBroadcastManager.getInstance(AppPreferences.this).unregisterReceiver(byReceiver);
        if (getPreferenceScreen() != null && getPreferenceScreen().getSharedPreferences() != null)
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Both Bluetooth entries pass through checkBluetoothEnabled first, so a picker opens only
        // with an enabled adapter; the tethering entry also limits the list to devices reporting
        // the given service UUID.
        if (preference.getKey().equals(BLUETOOTH_CONNECTIONS_KEY)) {
            if (checkBluetoothEnabled()) showBluetoothSelectDevicesDialog(preference, null);
        } else if (preference.getKey().equals("bluetooth_tethering")) {
            if (checkBluetoothEnabled())
                showBluetoothSelectDevicesDialog(preference, new ParcelUuid[]{ParcelUuid.fromString("00001116-0000-1000-8000-00805F9B34FB")});
        } else if (preference.getKey().equals(CAR_INTEGRATION_KEY)) {
            // The static flag is set before the activity starts so that InformationActivity can
            // tell it was opened from settings.
            InformationActivity.isStartFromSettings = true;
            Intent intent = new Intent(AppPreferences.this, InformationActivity.class);
            startActivity(intent);
        } else if (preference.getKey().equals(PREMIUM_PURCHASE_KEY)) {
            // Starts a fresh billing helper behind a spinner the user cannot dismiss; its init
            // callback hides the spinner and then shows either the buy dialog or the error dialog.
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
            // The speed tap also feeds the hidden tap counter, which is separate from the stored
            // speed value.
            clickOnSpeedItem();
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Status may have changed while the screen was paused, so the premium entry is refreshed
        // right after the receiver is attached.
        LocalBroadcastManager.getInstance(AppPreferences.this).registerReceiver(byReceiver, new IntentFilter("com.telvitor.dashlinq.inapps.BY_FINISHED"));
        checkPremiumFeatures();
        if (getPreferenceScreen() != null && getPreferenceScreen().getSharedPreferences() != null)
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference ownPref = findPreference(key);
        // Each case refreshes the matching entry's summary, passes the new value on to the rest of
        // the app, or does both.
        switch (key) {
            case THEME_KEY:
                String[] themeNames = getResources().getStringArray(R.array.pref_theme_entries);
                // The theme is stored as a string index into the entries array; for example, "2"
                // selects themeNames[2].
                ownPref.setSummary(themeNames[Integer.parseInt(sharedPreferences.getString(key, "0"))]);
                break;
            case SPEED_SYSTEM_KEY:
                ownPref.setSummary((sharedPreferences.getBoolean(key, false) ? R.string.pref_speed_metric_value : R.string.pref_speed_imperial_value));
                break;
            case TEMPERATURE_SYSTEM_KEY:
                ownPref.setSummary((sharedPreferences.getBoolean(key, false) ? R.string.degree_c_big : R.string.degree_f_big));
                break;
            case KEEP_SCREEN_ON_KEY:
                // Checked maps to POWERED and unchecked to DEFAULT.
                int wakeLockMode = sharedPreferences.getBoolean(key, false) ? KEEP_SCREEN_ON_MODE_POWERED : KEEP_SCREEN_ON_MODE_DEFAULT;
                DashlinqApp.getInstance().changeWakeLockMode(wakeLockMode);
                break;
            case "day_night":
                String[] dayNightNames = getResources().getStringArray(R.array.pref_day_night_entries);
                String sDayNightValue = sharedPreferences.getString(key, "0");
                ownPref.setSummary(dayNightNames[Integer.parseInt(sDayNightValue)]);
                // A day/night change also sends the sticky-icon update broadcast, just as a
                // sticky-icon change does.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.telvitor.dashlinq.ui.sticky_icon_update"));
                break;
            case "sticky_icon":
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.telvitor.dashlinq.ui.sticky_icon_update"));
                String[] stickyIconNames = getResources().getStringArray(R.array.pref_sticky_icon_entries);
                String sStickyIconValue = sharedPreferences.getString(key, "0");
                ownPref.setSummary(stickyIconNames[Integer.parseInt(sStickyIconValue)]);
                break;
            case AS_HOME_KEY:
                // Passes the new set-as-home flag along with the request to reset the preferred
                // launcher and open the chooser.
                LauncherActivity.resetPreferredLauncherAndOpenChooser(this, sharedPreferences.getBoolean(key, false));
                break;
            case "key_navigation_default":
                // The stored string is a navigation app number that NavigationUtil saves as the
                // default. The summary is then read back from NavigationUtil, and a global (not
                // local) broadcast tells the navigation widget to update.
                int apps = Integer.parseInt(sharedPreferences.getString(key, "0"));
                NavigationUtil.saveDefaultNavigation(apps);
                ownPref.setSummary(NavigationUtil.getDefaultNavigation().title);

                Intent intentNavi = new Intent("dashlinq.action.UPDATE_NAVIGATION_WIDGET");
                sendBroadcast(intentNavi);
                break;
            case "pref_stt_engine":
                int engine = Integer.parseInt(sharedPreferences.getString(key, "0"));
                CharSequence stt[] = VoiceControlActivity.getSupportSpeechEngineTitle();
                // Clamps an index that is out of range: with three engine titles, a stored "5"
                // gives 3 <= 5, so the summary shows stt[0].
                if (stt.length <= engine) engine = 0;
                ownPref.setSummary(stt[engine]);
                break;
            case DISABLE_PHONE_LOCK:
                // Broadcasts the lock-settings change to local receivers, then reconfigures this
                // activity's own keyguard.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_LOCK_SETTINGS_CHANGED));
                DashlinqApp.getInstance().configureActivityLockKeyGuard(this);
                break;
            case SMS_ALTERNATIVE_LANGUAGE_KEY:
                // Available names and their values are parallel ';'-separated lists. For example,
                // values "en;de" with names "English;German" and a selection of "de" set the
                // summary to "German".
                String sAvailableLanguages = sharedPreferences.getString(SMS_ALTERNATIVE_LANGUAGES_AVAILABLE_KEY, "none");
                String sValuesLanguages = sharedPreferences.getString(SMS_ALTERNATIVE_LANGUAGES_VALUES_KEY, "none");
                String[] available = sAvailableLanguages.split(";");
                String[] values = sValuesLanguages.split(";");
                ListPreference langPref = (ListPreference) findPreference(SMS_ALTERNATIVE_LANGUAGE_KEY);
                String selectedLangValue = sharedPreferences.getString(key, "none");

                // If no value matches the selection, the summary is left as it was.
                for (int i = 0; i < values.length; ++i) {
                    if (values[i].equals(selectedLangValue)) {
                        langPref.setSummary(available[i]);
                        break;
                    }
                }
                break;
            case FULL_SCREEN_KEY:
                App.get().configureActivityFullScreenMode(this);
                break;
            // Accepted here with no action.
            case "disable_usb_streaming":
                break;
            case SHOW_QUICK_RETURN_KEY:
                // Turning the flag on without overlay permission sends the user to the system
                // permission screen, and onActivityResult handles what comes back. Turning it off,
                // or running below Android 6.0, needs no extra step.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean val = sharedPreferences.getBoolean(key, false);
                    if (val) {
                        if (!Settings.canDrawOverlays(this)) {
                            Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                            startActivityForResult(myIntent, REQUEST_CODE_FOR_DWAW_OVERLAY);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Fires only between onResume and onPause, when a purchase-finished local broadcast arrives.
     */
    private BroadcastReceiver byReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkPremiumFeatures();
        }
    };

    /**
     * Three states, in priority order. Premium disables the entry with the advanced title. A trial
     * disables it with a title that includes the remaining trial days. Otherwise the entry gets
     * the unlock title and opens the purchase flow when tapped.
     */
    private void checkPremiumFeatures() {
        if (App.get().isPremium()) {
            byPreference.setTitle(R.string.pref_advanced_features_advanced);
            byPreference.setEnabled(false);
        } else if (App.get().isPremiumOrTrial()) {
            String trialTitle = getString(R.string.pref_advanced_functionality_trial);
            // If formatting fails, the unformatted title is kept rather than letting the exception
            // escape.
            try {
                trialTitle = String.format(trialTitle, App.get().getTrialDays());
            } catch (Throwable ignored) {
            }
            byPreference.setTitle(trialTitle);
            byPreference.setEnabled(false);
        } else {
            byPreference.setTitle(R.string.pref_unlock_advanced_features);
            byPreference.setOnPreferenceClickListener(this);
        }
    }

    private void setPref() {
        // Runs during onCreate, before onResume registers the change listener, so values written
        // here, such as the STT value index, never reach onSharedPreferenceChanged; summaries are
        // therefore set directly.
        @SuppressWarnings("deprecation") final SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();

        Preference speedPref = findPreference(SPEED_SYSTEM_KEY);
        // Uses the same value-to-text mapping as onSharedPreferenceChanged, so the first summary
        // matches later updates.
        speedPref.setSummary((sharedPreferences.getBoolean(SPEED_SYSTEM_KEY, false) ? R.string.pref_speed_metric_value : R.string.pref_speed_imperial_value));

        speedPref.setOnPreferenceClickListener(this);

        Preference temperaturePref = findPreference(TEMPERATURE_SYSTEM_KEY);
        temperaturePref.setSummary((sharedPreferences.getBoolean(TEMPERATURE_SYSTEM_KEY, false) ? R.string.degree_c_big : R.string.degree_f_big));
        Preference asHomePref = findPreference(AS_HOME_KEY);
        asHomePref.setOnPreferenceClickListener(this);

        Preference keepScreenOnPref = findPreference(KEEP_SCREEN_ON_KEY);
        keepScreenOnPref.setOnPreferenceClickListener(this);

        Preference stickyIconPref = findPreference("sticky_icon");
        String[] stickyIconNames = getResources().getStringArray(R.array.pref_sticky_icon_entries);
        String sStickyIconValue = sharedPreferences.getString("sticky_icon", "0");
        // The sticky icon is stored as a string index into its entries array, defaulting to "0".
        stickyIconPref.setSummary(stickyIconNames[Integer.parseInt(sStickyIconValue)]);
        stickyIconPref.setOnPreferenceClickListener(this);

        Preference navContrPref = findPreference("key_navigation_default");
        ListPreference listPreferences = (ListPreference) navContrPref;
        // Entries and values come from NavigationUtil at run time rather than from the XML.
        listPreferences.setEntries(NavigationUtil.getNavigationAppsTitle());
        listPreferences.setEntryValues(NavigationUtil.getNavigationValue());
        navContrPref.setSummary(NavigationUtil.getDefaultNavigation().title);
        navContrPref.setOnPreferenceClickListener(this);

        Preference sttPref = findPreference("pref_stt_engine");
        ListPreference listPreferencesSTT = (ListPreference) sttPref;
        IControlEngine.ENGINE digitalEngine = VoiceControlActivity.getDefaultSpeechEngine();
        listPreferencesSTT.setEntries(VoiceControlActivity.getSupportSpeechEngineTitle());
        listPreferencesSTT.setEntryValues(VoiceControlActivity.getSupportSpeechEngineValue());
        // The index passed is the enum's ordinal, so the supported values must be listed in enum
        // order for the right item to be selected; the summary shows the enum name, not a display
        // title.
        listPreferencesSTT.setValueIndex(digitalEngine.ordinal());
        sttPref.setSummary(digitalEngine.name());
        sttPref.setOnPreferenceClickListener(this);

        // Theme, SMS alternative language and the network category are removed on every build,
        // before the branch on VLine.
        removePreference("advanced_category_key", "theme");

        // The connect entry's title is an HTML link followed by localized text.
        Spanned setupCall = Html.fromHtml("<a href=\"http://shop.example/store/index.html\">Acme</a> " + getString(R.string.pref_grom_connect_2));
        findPreference(GROM_CONNECT_KEY).setTitle(setupCall);
        findPreference(BLUETOOTH_CONNECTIONS_KEY).setOnPreferenceClickListener(this);
        Preference tetheringConnectionPref = findPreference("bluetooth_tethering");
        tetheringConnectionPref.setOnPreferenceClickListener(this);
        findPreference(CAR_INTEGRATION_KEY).setOnPreferenceClickListener(this);

        removePreference("advanced_category_key", SMS_ALTERNATIVE_LANGUAGE_KEY);
        // Assigned before either checkPremiumFeatures call can use it.
        byPreference = findPreference(PREMIUM_PURCHASE_KEY);

        removePreferenceCategory(NETWORK_CATEGORY_KEY);

        // VLine builds drop whole categories and most advanced entries. Other builds drop the
        // launcher, lock, connect and full-screen entries, untick quick return when overlay
        // permission is missing, and refresh the premium entry.
        if (Config.isVLine()) {
            removePreferenceForVLine();
        } else {
            removePreference("advanced_category_key", AS_HOME_KEY);
            removePreference("advanced_category_key", DISABLE_PHONE_LOCK);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    disableQuickReturnIcon();
                }
            }

            removePreference(CATEGORY_STARTUP_KEY, GROM_CONNECT_KEY);

            removePreference(ADVANCED_CATEGORY_KEY, FULL_SCREEN_KEY);
            checkPremiumFeatures();
        }
    }

    @SuppressWarnings("deprecation")
    protected void removePreference(String category, String key) {
        // Does nothing when either the category or the key cannot be found, so removing an entry a
        // second time, as removePreferenceForVLine does after setPref, has no effect.
        PreferenceCategory pf = (PreferenceCategory) findPreference(category);
        if (pf != null) {
            Preference preference = findPreference(key);
            if (preference != null) {
                pf.removePreference(preference);
            }
        }
    }

    @SuppressWarnings("deprecation")
    protected void removePreferenceCategory(String key) {
        // Removes a top-level category, along with its children, from the screen; a key that is
        // not found is ignored.
        Preference preferenceCategory = findPreference(key);
        if (preferenceCategory != null) getPreferenceScreen().removePreference(preferenceCategory);
    }

    private void removePreferenceForVLine() {
        //Remove categories

        removePreferenceCategory(CATEGORY_STARTUP_KEY);
        removePreferenceCategory(ADS_CATEGORY_KEY);
        removePreferenceCategory(CATEGORY_CAR_INTEGRATION_KEY);

        //Remove concrete preferences
        removePreference(ADVANCED_CATEGORY_KEY, AS_HOME_KEY);
        // Several of these keys were already removed earlier in setPref, which removePreference
        // tolerates.
        removePreference(ADVANCED_CATEGORY_KEY, KEEP_SCREEN_ON_KEY);
        removePreference(ADVANCED_CATEGORY_KEY, DISABLE_PHONE_LOCK);
        removePreference(ADVANCED_CATEGORY_KEY, SHOW_QUICK_RETURN_KEY);
        removePreference(ADVANCED_CATEGORY_KEY, FULL_SCREEN_KEY);
        removePreference(ADVANCED_CATEGORY_KEY, "sticky_icon");
        removePreference(ADVANCED_CATEGORY_KEY, THEME_KEY);
        removePreference(ADVANCED_CATEGORY_KEY, SMS_ALTERNATIVE_LANGUAGE_KEY);
        removePreference(ADVANCED_CATEGORY_KEY, "key_navigation_default");
    }

    private boolean checkBluetoothEnabled() {
        // Returns true only when an adapter exists and is enabled. When it is disabled, a dialog
        // offers the system Bluetooth settings and false is returned. With no adapter at all,
        // false is returned without any dialog.
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(R.string.enable_bluetooth_dialog_title)
                        .setMessage(R.string.enable_bluetooth_dialog_message)
                        .setPositiveButton(R.string.enable_bluetooth_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the system Bluetooth settings rather than turning the
                                // adapter on directly.
                                startActivityForResult(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), 1101);
                            }
                        })
                        .setNegativeButton(R.string.enable_bluetooth_cancel, null);
                alertDialog.show();
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any UUID in uuidFor also appears in uuidTo. uuidTo is copied into a hash set so
     * each lookup is constant time; uuidFor is iterated directly and must not be null.
     */
    public static boolean containsAnyUuid(ParcelUuid[] uuidTo, ParcelUuid[] uuidFor) {
        // A device may not have reported its UUIDs yet
        if (uuidTo == null) {
            return false;
        }
        Set<ParcelUuid> set = new HashSet<>(Arrays.asList(uuidTo));
        for (ParcelUuid uuid : uuidFor) {
            if (set.contains(uuid)) {
                return true;
            }
        }
        return false;
    }


    private void showBluetoothSelectDevicesDialog(final Preference preferenceForBluetooth, final ParcelUuid[] filterUuids) {
        // Only bonded devices are offered.
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        final SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        // The stored value lists each address followed by the separator; for example, "A /-/ B /-/
        // " splits into [A, B], because split drops trailing empty strings.
        String[] saveAddresses = sharedPreferences.getString(preferenceForBluetooth.getKey(), "").split(BLUETOOTH_ADDRESS_SPLIT_CHAR);
        final Set<String> resultAddresses = new HashSet<>();
        final List<String> names = new ArrayList<>();
        final List<String> adresses = new ArrayList<>();
        // Sized for every bonded device; only the first names.size() slots correspond to listed
        // entries.
        final boolean[] activeAdresses = new boolean[pairedDevices.size()];
        int position = 0;
        for (BluetoothDevice device : pairedDevices) {
            // Filtered devices are skipped before position advances, so names, adresses and the
            // checked flags share indexes and a dialog index maps straight to an address.
            if (filterUuids != null && !containsAnyUuid(device.getUuids(), filterUuids)) continue;
            names.add(device.getName());
            adresses.add(device.getAddress());
            activeAdresses[position] = false;
            for (String inAddress : saveAddresses) {
                if (inAddress.equals(device.getAddress())) {
                    activeAdresses[position] = true;
                    // The working selection starts from saved addresses that are still listed, so
                    // saved addresses of devices no longer bonded or filtered out are dropped when
                    // OK is pressed.
                    resultAddresses.add(device.getAddress());
                    break;
                }
            }
            position++;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(preferenceForBluetooth.getTitle());

        // With nothing to list, only a message with an OK button is shown, and nothing is written.
        if (names.size() == 0) {
            builder.setMessage(R.string.no_suitable_devices)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
        } else {
            builder.setMultiChoiceItems(names.toArray(new CharSequence[names.size()]), activeAdresses, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // Each toggle updates the working set at once, but nothing is stored until OK
                    // is pressed.
                    if (isChecked) {
                        resultAddresses.add(adresses.get(which));
                    } else {
                        resultAddresses.remove(adresses.get(which));
                    }
                }
            });
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // Rebuilds the stored text from the working set, each address followed by the
                    // separator, in hash-set order; Cancel leaves the stored value untouched.
                    String result = "";
                    for (String val : resultAddresses) {
                        result += val;
                        result += BLUETOOTH_ADDRESS_SPLIT_CHAR;
                    }
                    sharedPreferences.edit().putString(preferenceForBluetooth.getKey(), result).apply();
                    // For tethering, the selected addresses are also passed to the VLine Bluetooth
                    // manager, but only when a VLineManager instance exists.
                    if (preferenceForBluetooth.getKey().equals("bluetooth_tethering")) {
                        if (VLineManager.getInstance() != null)
                            VLineManager.getInstance().getBluetoothManager().panSetNAPAutoconnect(resultAddresses.toArray(new String[resultAddresses.size()]));
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        builder.show();
    }

    /**
     * Both outcomes end the purchase attempt by destroying and clearing market; a successful buy
     * first refreshes the premium entry.
     */
    private MarketClass.OnBuyListener onBuyListener = new MarketClass.OnBuyListener() {
        @Override
        public void buy(String state) {
            checkPremiumFeatures();
            market.onDestroy();
            market = null;
        }

        @Override
        public void cancel(String state) {
            market.onDestroy();
            market = null;
        }
    };


    /**
     * On devices whose model name does not start with "vline", taps one to nine only increment the
     * counter. The tenth tap resets it and restarts the app through SplashActivity, passing the
     * inverse of Config.isVLine().
     */
    private void clickOnSpeedItem() {
        // unlock advanced settings
        final String MODEL_VLINE_PREFIX = "vline";
        if (!Build.MODEL.startsWith(MODEL_VLINE_PREFIX)) {
            advancedPrefClickCount++;
            if (advancedPrefClickCount == 10) {
                advancedPrefClickCount = 0;
                SplashActivity.restartApplication(this, !Config.isVLine());
            }
        }
    }

    /**
     * Shown when the billing helper fails to initialize; this ends the attempt so the next tap
     * creates a new helper.
     */
    private void showErrorDialog() {
        (new android.app.AlertDialog.Builder(this)).setMessage(R.string.by_error_dialog).setPositiveButton(R.string.ok, null).create().show();
        if (market != null) market.onDestroy();
        market = null;
    }

    /**
     * Confirming starts the purchase only if the helper is still ready; otherwise the tap does
     * nothing and market is kept. Declining destroys the helper.
     */
    private void showByDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this).setMessage(R.string.by_dialog_message).setTitle(R.string.by_dialog_title).setPositiveButton(R.string.by_dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (market != null && market.isIabHelperReady()) {
                    market.buy(AppPreferences.this, "premium_features", onBuyListener);
                }
            }
        }).setNegativeButton(R.string.by_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (market != null) market.onDestroy();
                market = null;
            }
        });
        android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    private void showProgressDialog() {
        // A new spinner is built only when none is showing, so repeated taps during setup do not
        // stack dialogs. The user cannot cancel it, which leaves hideProgressDialog as the only
        // way to close it.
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
        // Dismisses the latest spinner but keeps the reference; showProgressDialog replaces it
        // next time because it is no longer showing.
        if (mProgress != null) mProgress.dismiss();
    }

    /**
     * Unticking the checkbox also stores false under SHOW_QUICK_RETURN_KEY; nothing happens if the
     * entry was removed, as it is on VLine builds.
     */
    private void disableQuickReturnIcon() {
        CheckBoxPreference pref = (CheckBoxPreference)  findPreference(AppPreferences.SHOW_QUICK_RETURN_KEY);
        if (pref != null) pref.setChecked(false);
    }
}
