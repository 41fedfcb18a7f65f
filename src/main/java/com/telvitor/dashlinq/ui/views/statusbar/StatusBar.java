/*
 * Builds a custom status-bar view that shows battery, Wi-Fi, Bluetooth, USB/SD media, play state,
 * a clock, a title or menu button, and a plugin icon. The constructors inflate the layout and look
 * up the child views. init(Activity) must come next: it stores the activity, draws a first
 * snapshot of every indicator, and registers broadcast receivers that keep those indicators
 * current. onResume starts a clock ticker aligned to minute boundaries and onPause stops it;
 * onDestroy unregisters the receivers, clears every handler callback and drops the activity.
 * Bluetooth state is written to default shared preferences by the receiver and read back by
 * checkBluetooth, and Config.isVLine() decides between battery handling and media/auto-connect
 * handling.
 */
package com.telvitor.dashlinq.ui.views.statusbar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.utils.PluginUtils;
import com.telvitor.utils.Logger;
import com.telvitor.utils.Utils;
import com.telvitor.utils.ViewUtils;
import com.telvitor.vline.VLineManager;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Every view field stays null until initView runs from a constructor, and every method that reads
 * mActivity needs init(Activity) to have been called first.
 */
public class StatusBar extends FrameLayout {

    public static final String TAG = "StatusBar";

    public static final String ACTION_VLINE_BT_CONNECTING = "com.telvitor.vlineservice.action.BT_CONNECTING";
    public static final String ACTION_VLINE_BT_CONNECTED = "com.telvitor.vlineservice.action.BT_CONNECTED";
    public static final String ACTION_VLINE_BT_DISCONNECTED = "com.telvitor.vlineservice.action.BT_DISCONNECTED";
    public static final String ACTION_VLINE_BT_AUTOCONNECT_ON = "com.telvitor.vlineservice.action.BT_AUTOCONNECT_ON";
    public static final String ACTION_VLINE_BT_AUTOCONNECT_OFF = "com.telvitor.vlineservice.action.BT_AUTOCONNECT_OFF";
    public static final String IS_ROTATION_LOCK_KEY = "rotation_lock";
    public static final String ROTATION_LOCK_VALUE = "rotation_lock_value";
    public static final String IS_BLUETOOTH_CONNECTED = "is_bluetooth_connected";

    /**
     * Preference key for the last Bluetooth state int written by mIntentReceiver, so
     * checkBluetooth can restore the matching icon when the bar is initialised again.
     */
    public static final String BLUETOOTH_STATE = "bluetooth_state";

    /**
     * Custom action that only mMediaReceiver listens for; each delivery makes the bar read the USB
     * and SD mount states again.
     */
    public static final String ACTION_STORAGE_STATE = "com.telvitor.statusbar.ACTION_STORAGE_STATE";
    /**
     * Fixed mount points that checkMedia queries, except on V2_O or Lite2 units, which use paths
     * stored under PROP_STORAGE_USB_PATH and PROP_STORAGE_SD_PATH.
     */
    public static final String VLINE_USB_STORAGE_PATH = "/mnt/usb_storage";
    public static final String VLINE_SD_STORAGE_PATH = "/mnt/external_sd";
    public static final String PROP_STORAGE_STATE = "storage_state";
    public static final String PROP_STORAGE_USB_PATH = "storage_usb_path";
    public static final String PROP_STORAGE_SD_PATH = "storage_sd_path";

    private AppCompatImageView mSDImage;
    private AppCompatImageView mUsbImage;
    private AppCompatImageView mBatteryImage;
    private AppCompatImageView mPlayingStatus;
    /**
     * Last charging flag and percent that were drawn, so changeBatteryState can skip broadcasts
     * that would not change the icon.
     */
    private boolean mBatteryCharging;
    private int mBatteryPercent;
    private ImageView mPluginIconView;
    private TextView mTitle;
    private AppCompatImageView mMenuButton;
    private TextView mClockTextView;
    private AppCompatImageView mBluetooth;
    private Activity mActivity;
    private AppCompatImageView mWifi;
    /**
     * Boxed so that null can mean no icon has been set yet; the first updatePlayStatus call
     * therefore always sets an image.
     */
    private Boolean mIsPlayingStatus = null;
    /**
     * Read once in initView; onPlayerOpened changes the background only when this is false.
     */
    private boolean mIsLandscape;
    /**
     * Bound to the main looper, so the ticker and the Wi-Fi poll run on the UI thread; onDestroy
     * clears everything posted here.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Each Bluetooth branch first saves the state it maps to under BLUETOOTH_STATE and then
     * updates the icon, so the saved value always matches the icon checkBluetooth would redraw.
     */
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Logger.d(TAG, "mIntentReceiver: " + action);

            if (action == null) return;
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // The default of -1 matches no case below, so an intent without EXTRA_STATE is
                    // ignored; the turning-on and turning-off states are ignored the same way.
                    final int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    switch (bluetoothState) {
                        case BluetoothAdapter.STATE_OFF:
                            Logger.d(TAG, "mIntentReceiver: STATE_OFF");
                            // STATE_OFF is saved as well, but checkBluetooth hides the icon
                            // whenever the adapter is disabled, whatever value is stored.
                            PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putInt(BLUETOOTH_STATE, bluetoothState).apply();
                            ViewUtils.setVisibility(mBluetooth, View.GONE);
                            break;

                        case BluetoothAdapter.STATE_ON:
                            Logger.d(TAG, "mIntentReceiver: STATE_ON");
                            PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putInt(BLUETOOTH_STATE, bluetoothState).apply();
                            ViewUtils.setVisibility(mBluetooth, View.VISIBLE);
                            mBluetooth.setImageResource(R.drawable.ic_bluetooth_white_24dp);
                            break;

                        case BluetoothAdapter.STATE_CONNECTING:
                            Logger.d(TAG, "mIntentReceiver: STATE_CONNECTING");
                            PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putInt(BLUETOOTH_STATE, bluetoothState).apply();
                            ViewUtils.setVisibility(mBluetooth, View.VISIBLE);
                            mBluetooth.setImageResource(R.drawable.ic_bluetooth_searching_white_24dp);
                            break;

                        case BluetoothAdapter.STATE_CONNECTED:
                            Logger.d(TAG, "mIntentReceiver: STATE_CONNECTED");
                            PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putInt(BLUETOOTH_STATE, bluetoothState).apply();
                            ViewUtils.setVisibility(mBluetooth, View.VISIBLE);
                            mBluetooth.setImageResource(R.drawable.ic_bluetooth_connected_white_24dp);
                            break;
                    }
                    break;
                case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
                    // The A2DP profile constants share their values with
                    // BluetoothAdapter.STATE_CONNECTING and STATE_CONNECTED, so the saved value
                    // lands in the same checkBluetooth cases. Disconnecting or disconnected states
                    // match no case and leave the icon unchanged.
                    final int connectionState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
                    switch (connectionState) {
                        case BluetoothA2dp.STATE_CONNECTING:
                            Logger.d(TAG, "mIntentReceiver: STATE_CONNECTION_CONNECTING");
                            PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putInt(BLUETOOTH_STATE, connectionState).apply();
                            ViewUtils.setVisibility(mBluetooth, View.VISIBLE);
                            mBluetooth.setImageResource(R.drawable.ic_bluetooth_searching_white_24dp);
                            break;
                        case BluetoothA2dp.STATE_CONNECTED:
                            Logger.d(TAG, "mIntentReceiver: STATE_CONNECTION_CONNECTED");
                            PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putInt(BLUETOOTH_STATE, connectionState).apply();
                            ViewUtils.setVisibility(mBluetooth, View.VISIBLE);
                            mBluetooth.setImageResource(R.drawable.ic_bluetooth_connected_white_24dp);
                            break;
                    }
                    break;
                case ACTION_VLINE_BT_AUTOCONNECT_OFF:
                    Logger.d(TAG, "mIntentReceiver: ACTION_VLINE_BT_AUTOCONNECT_OFF");
                    // Turning auto-connect off drops the icon back to the plain enabled image and
                    // saves STATE_ON.
                    PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putInt(BLUETOOTH_STATE, BluetoothAdapter.STATE_ON).apply();
                    ViewUtils.setVisibility(mBluetooth, View.VISIBLE);
                    mBluetooth.setImageResource(R.drawable.ic_bluetooth_white_24dp);
                    break;
                // Any ACL link counts as connected here, whatever profile the device uses.
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    Logger.d(TAG, "mIntentReceiver: ACTION_ACL_CONNECTED");
                    PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putInt(BLUETOOTH_STATE, BluetoothAdapter.STATE_CONNECTED).apply();
                    ViewUtils.setVisibility(mBluetooth, View.VISIBLE);
                    mBluetooth.setImageResource(R.drawable.ic_bluetooth_connected_white_24dp);
                    break;
                // After a link drops, the adapter is treated as still on: the icon stays visible
                // and the plain image is restored.
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    Logger.d(TAG, "mIntentReceiver: ACTION_ACL_DISCONNECTED");
                    PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putInt(BLUETOOTH_STATE, BluetoothAdapter.STATE_ON).apply();
                    ViewUtils.setVisibility(mBluetooth, View.VISIBLE);
                    mBluetooth.setImageResource(R.drawable.ic_bluetooth_white_24dp);
                    break;

                // This action is only registered on non-VLine builds, and changeBatteryState also
                // returns at once on VLine.
                case Intent.ACTION_BATTERY_CHANGED:
                    changeBatteryState(intent);
                    break;

                // Both Wi-Fi actions rebuild the whole icon from the current connectivity state
                // instead of reading the intent extras.
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    setWifiStatus(context);
                    break;

                case LocationManager.PROVIDERS_CHANGED_ACTION:
                    break;
            }
        }

    };
    /**
     * Registered in init only on VLine builds. The API level check matches initStatusBar, because
     * Environment.getExternalStorageState(File) first appeared in Lollipop.
     */
    private final BroadcastReceiver mMediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            final String action = intent.getAction();
            Logger.d(TAG, "onReceive(): " + intent);
            if (action == null) return;
            switch (action) {
                case ACTION_STORAGE_STATE:
                    if (Config.isVLine() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        checkMedia();
                    }
                    break;
            }

        }
    };
    /**
     * Polls Wi-Fi every 30 seconds in addition to the broadcasts. The finally block schedules the
     * next run even when updateWifiStatus throws, so only removeCallbacks ends the chain.
     */
    private Runnable mUpdateWifiStatusRunnable = new Runnable() {
        private static final int UPDATE_INTERVAL = 30 * 1000;

        @Override
        public void run() {
            try {
                updateWifiStatus();
            } finally {
                mHandler.postDelayed(mUpdateWifiStatusRunnable, UPDATE_INTERVAL);
            }
        }
    };
    /**
     * Redraws the clock and then schedules itself for the next whole minute since the epoch, so
     * the displayed minute changes close to the real rollover.
     */
    private final Runnable mTicker = new Runnable() {
        public void run() {
            onTimeChanged();
            long now = System.currentTimeMillis();
            long nextMinute = now + (1000 * 60); // std min interval
            // Example: now = 125,000 ms gives nextMinute = 185,000; 185,000 - (185,000 % 60,000) =
            // 180,000, so the delay is 55,000 ms.
            long delay = nextMinute - (nextMinute % (1000 * 60)) - now;
            mHandler.postDelayed(mTicker, delay);
        }
    };

    /**
     * All three constructors hand off to initView, which inflates the layout and binds the child
     * views.
     */
    public StatusBar(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public StatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public StatusBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    /**
     * Pads values 0 to 9 with a leading zero: 7 becomes "07" and 12 stays "12".
     */
    private static void appendTwoDigits(StringBuilder b, int n) {
        if (n < 10) {
            b.append('0');
        }
        b.append(n);
    }

    /**
     * Computes a percent and a charging flag from a battery intent, then picks one of eight icon
     * buckets. VLine builds return at once, so the battery image keeps its layout state there.
     */
    private void changeBatteryState(Intent batteryStatus) {
        if (Config.isVLine()) {
            return;
        }

        if (batteryStatus == null) {
            return;
        }
        // A missing extra defaults to 0, which makes the percent 0 and selects the empty icon.
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int levelMax = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 0);

        // EXTRA_PLUGGED is nonzero for any power source (AC, USB or wireless), so usbCharge is
        // true for all of them.
        boolean usbCharge = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) > 0;
        // Example: scale 100 and level 57 give 100 * 0.01 * 57 = 57.0, truncated to 57.
        int percent = (int) (levelMax * 0.01 * level);

        // The cached fields start at false and 0, so a first reading of 0% while unplugged returns
        // here without drawing anything.
        if (mBatteryCharging == usbCharge && mBatteryPercent == percent) {
            return;
        }

        mBatteryCharging = usbCharge;
        mBatteryPercent = percent;

        if (Logger.DEBUG) {
            Logger.v(TAG, "battery levelMax= " + levelMax + " level= " + level + " percent= " + percent);
        }

        // Buckets: 0-9 shows 0, 10-29 shows 20, 30-49 shows 30, 50-59 shows 50, 60-79 shows 60,
        // 80-89 shows 80, 90-99 shows 90, and 100 or more shows full. For example, 57 falls in the
        // 50 bucket.
        int image = -1;
        if (percent < 10) {
            image = usbCharge ? R.drawable.ic_battery_charging_0_white_24dp : R.drawable.ic_battery_0_white_24dp;
        } else if (percent < 30) {
            image = usbCharge ? R.drawable.ic_battery_charging_20_white_24dp : R.drawable.ic_battery_20_white_24dp;
        } else if (percent < 50) {
            image = usbCharge ? R.drawable.ic_battery_charging_30_white_24dp : R.drawable.ic_battery_30_white_24dp;
        } else if (percent < 60) {
            image = usbCharge ? R.drawable.ic_battery_charging_50_white_24dp : R.drawable.ic_battery_50_white_24dp;
        } else if (percent < 80) {
            image = usbCharge ? R.drawable.ic_battery_charging_60_white_24dp : R.drawable.ic_battery_60_white_24dp;
        } else if (percent < 90) {
            image = usbCharge ? R.drawable.ic_battery_charging_80_white_24dp : R.drawable.ic_battery_80_white_24dp;
        } else if (percent < 100) {
            image = usbCharge ? R.drawable.ic_battery_charging_90_white_24dp : R.drawable.ic_battery_90_white_24dp;
        } else {
            image = usbCharge ? R.drawable.ic_battery_charging_full_white_24dp : R.drawable.ic_battery_full_white_24dp;
        }

        ViewUtils.setVisibility(mBatteryImage, VISIBLE);
        mBatteryImage.setImageResource(image);
    }

    /**
     * Passing a null receiver returns the current sticky battery intent without registering
     * anything; the result may be null, which changeBatteryState accepts.
     */
    private void checkBattery() {
        if (Config.isVLine()) {
            return;
        }
        if (mActivity != null) {
            Intent batteryStatus = mActivity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            changeBatteryState(batteryStatus);
        }
    }

    /**
     * Visibility follows whether the adapter exists and is enabled; the image is then chosen from
     * the state that mIntentReceiver last saved.
     */
    private void checkBluetooth() {
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            ViewUtils.setVisibility(mBluetooth, View.GONE);
        } else if (mBluetoothAdapter.isEnabled()) {
            ViewUtils.setVisibility(mBluetooth, View.VISIBLE);

            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
            // 0 means nothing has been saved yet and is drawn like STATE_ON. A saved value that
            // matches no case, such as STATE_OFF, keeps the current image.
            int bluetoothState = defaultSharedPreferences.getInt(BLUETOOTH_STATE, 0);

            switch (bluetoothState) {
                case 0:
                case BluetoothAdapter.STATE_ON:
                    mBluetooth.setImageResource(R.drawable.ic_bluetooth_white_24dp);
                    break;

                case BluetoothAdapter.STATE_CONNECTING:
                    mBluetooth.setImageResource(R.drawable.ic_bluetooth_searching_white_24dp);
                    break;

                case BluetoothAdapter.STATE_CONNECTED:
                    mBluetooth.setImageResource(R.drawable.ic_bluetooth_connected_white_24dp);
                    break;
            }
        } else {
            ViewUtils.setVisibility(mBluetooth, View.GONE);
        }
    }

    /**
     * Reads the mount state of the USB and SD locations and maps each one to icon and visibility.
     * It does nothing on non-VLine builds.
     */
    private void checkMedia() {
        if (!Config.isVLine()) {
            return;
        }

        String stateUSB = Environment.getExternalStorageState(new File(VLINE_USB_STORAGE_PATH));
        String stateSD = Environment.getExternalStorageState(new File(VLINE_SD_STORAGE_PATH));

        // On these two unit variants, the paths read from preferences replace the fixed mount
        // points before any state is compared.
        if (Config.getVLineVersion() == Config.VLINE_VERSION.V2_O || Config.isVLineLite2()) {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
            final String usbPath = defaultSharedPreferences.getString(PROP_STORAGE_USB_PATH, "");
            final String sdPath = defaultSharedPreferences.getString(PROP_STORAGE_SD_PATH, "");

            Logger.d(TAG, "checkMedia(): usbPath=" + usbPath + "; sdPath=" + sdPath);

            stateUSB = Environment.getExternalStorageState(new File(usbPath));
            stateSD = Environment.getExternalStorageState(new File(sdPath));
        }

        if (Logger.DEBUG) {
            Logger.d(TAG, "checkMedia(): stateUSB=" + stateUSB + "; stateSD=" + stateSD);
        }

        // USB: mounted shows the USB icon, checking shows the checking icon, and any other state
        // hides it. Visibility is changed only when it differs.
        if (Environment.MEDIA_MOUNTED.equals(stateUSB)) {
            mUsbImage.setImageResource(R.drawable.ic_media_usb);
            if (mUsbImage.getVisibility() != View.VISIBLE) {
                ViewUtils.setVisibility(mUsbImage, View.VISIBLE);
            }
        } else if (Environment.MEDIA_CHECKING.equals(stateUSB)) {
            mUsbImage.setImageResource(R.drawable.ic_media_checking);
            if (mUsbImage.getVisibility() != View.VISIBLE) {
                ViewUtils.setVisibility(mUsbImage, View.VISIBLE);
            }
        } else {
            if (mUsbImage.getVisibility() != View.GONE) {
                ViewUtils.setVisibility(mUsbImage, View.GONE);
            }
        }

        // SD uses the mounted icon for both the mounted and the checking states.
        if (Environment.MEDIA_MOUNTED.equals(stateSD)) {
            mSDImage.setImageResource(R.drawable.ic_media_mounted);
            if (mSDImage.getVisibility() != View.VISIBLE) {
                mSDImage.setVisibility(View.VISIBLE);
            }
        } else if (Environment.MEDIA_CHECKING.equals(stateSD)) {
            mSDImage.setImageResource(R.drawable.ic_media_mounted);
            if (mSDImage.getVisibility() != View.VISIBLE) {
                mSDImage.setVisibility(View.VISIBLE);
            }
        } else {
            if (mSDImage.getVisibility() != View.GONE) {
                mSDImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Removing any pending poll before posting a new one keeps a repeated call from starting a
     * second, parallel 30-second chain.
     */
    private void checkWifi() {
        setWifiStatus(mActivity);
        stopUpdateWifiStatus();
        mHandler.postDelayed(mUpdateWifiStatusRunnable, 30 * 1000);
    }

    /**
     * Formats the time as 24-hour HH:mm in the default time zone; for example, 9:05 pm becomes
     * "21:05".
     */
    private static String getDate(long date) {
        TimeZone mTimeZone = TimeZone.getDefault();
        GregorianCalendar m_calendar = new GregorianCalendar(mTimeZone, Locale.US);
        m_calendar.setTimeInMillis(date);

        StringBuilder b = new StringBuilder();

        appendTwoDigits(b, m_calendar.get(Calendar.HOUR_OF_DAY));
        b.append(':');
        appendTwoDigits(b, m_calendar.get(Calendar.MINUTE));

        return b.toString();
    }

    /**
     * get time (h:mm AM/PM)
     */
    private static String getDateShort(long date) {
        // Calendar.HOUR runs from 0 to 11. Below, 0 is shown as 12 and the hour is not padded, so
        // 00:07 gives "12:07 AM" and 13:30 gives "1:30 PM".
        TimeZone mTimeZone = TimeZone.getDefault();
        GregorianCalendar m_calendar = new GregorianCalendar(mTimeZone, Locale.US);
        m_calendar.setTimeInMillis(date);

        StringBuilder b = new StringBuilder();

        int hour = m_calendar.get(Calendar.HOUR);

        b.append(hour == 0 ? 12 : hour);
        b.append(':');
        appendTwoDigits(b, m_calendar.get(Calendar.MINUTE));
        b.append(" ").append(m_calendar.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");

        return b.toString();
    }

    /**
     * Draws the first state of every indicator. init calls it before registering receivers, so
     * later changes arrive by broadcast.
     */
    private void initStatusBar() {
        checkBattery();
        checkWifi();
        checkBluetooth();
        if (Config.isVLine() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            checkMedia();
        }
    }

    @SuppressLint("RestrictedApi")
    private void initView(Context context, AttributeSet attrs, int defStyle) {
        // Inflates the layout with this view as the parent, which makes the child ids below
        // resolvable through findViewById.
        inflate(context, R.layout.application_status_bar_layout, this);

        mMenuButton = findViewById(R.id.menuIcon);

        // The short circuit keeps VLineManager from being touched on non-VLine builds.
        boolean isRightHandDriveChecked = Config.isVLine() && VLineManager.getInstance().getPreferencesManager().getRightHandDrive();

        // With right-hand drive, the left menu icon is hidden and the field points at the
        // right-hand icon, so every later menu-button call acts on the right-hand one.
        if (isRightHandDriveChecked) {
            AppCompatImageView mMenuIconRight = findViewById(R.id.menuIconRight);

            mMenuButton.setVisibility(View.GONE);

            mMenuButton = mMenuIconRight;
        }

        mPlayingStatus = findViewById(R.id.playingStatus);
        mBatteryImage = findViewById(R.id.battery_image);
        mUsbImage = findViewById(R.id.usb_image);
        mSDImage = findViewById(R.id.sd_image);
        mBluetooth = findViewById(R.id.bluetooth);
        mWifi = findViewById(R.id.wifi);
        mPluginIconView = findViewById(R.id.pluginIconView);
        mTitle = findViewById(R.id.title);
        mClockTextView = findViewById(R.id.rightClockView);

        mIsLandscape = Utils.isLandscape(context);
        // Starts with the plugin icon hidden and fully opaque; updatePluginIcon shows it later.
        hidePluginIcon();
    }

    private void onTimeChanged() {
        updateTime();
    }

    /**
     * Hides the icon when there is no context, no ConnectivityManager, no Wi-Fi NetworkInfo, or no
     * connection. Otherwise it picks a bar count from the RSSI, with a lock variant while the
     * network is still connecting.
     */
    private void setWifiStatus(Context context) {
        if (mWifi == null) {
            return;
        }
        if (context == null) {
            ViewUtils.setVisibility(mWifi, View.GONE);
            return;
        }
        final Context appContext = context.getApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            ViewUtils.setVisibility(mWifi, View.GONE);
            return;
        }

        NetworkInfo networkInfo;
        try {
            networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo == null) {
                ViewUtils.setVisibility(mWifi, View.GONE);
                return;
            }
        } catch (Exception e) {
            // If the lookup throws, the method returns and leaves the icon exactly as it was,
            // instead of hiding it.
            return;
        }
        final boolean connected = networkInfo.isConnected();
        final boolean connectedOrConnecting = networkInfo.isConnectedOrConnecting();
        // isConnectedOrConnecting is also true when connected, so the icon is hidden only when
        // Wi-Fi is neither connected nor connecting.
        if (!connected && !connectedOrConnecting) {
            ViewUtils.setVisibility(mWifi, View.GONE);
            return;
        }

        int wifiLevel = 0;
        WifiManager wifiManager;
        WifiInfo wifiInfo;

        wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null) {
            try {
                wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    // With 5 levels, calculateSignalLevel returns 0 to 4. A missing manager or
                    // info, or an exception, leaves the level at 0 and so shows the 0-bar icon.
                    final int numberOfLevels = 5;
                    wifiLevel = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), numberOfLevels);
                }
            } catch (Exception err) {
                wifiLevel = 0;
            }
        }

        int icon;

        // Level 0 always shows the 0-bar icon. Levels 1 to 4 use plain bars when connected and
        // lock bars while only connecting; for example, level 3 while connecting shows the 3-bar
        // lock icon.
        switch (wifiLevel) {
            case 0:
                icon = R.drawable.ic_signal_wifi_0_bar_white_24dp;
                break;
            case 1:
                if (connected) {
                    icon = R.drawable.ic_signal_wifi_1_bar_white_24dp;
                } else {
                    icon = R.drawable.ic_signal_wifi_1_bar_lock_white_24dp;
                }
                break;
            case 2:
                if (connected) {
                    icon = R.drawable.ic_signal_wifi_2_bar_white_24dp;
                } else {
                    icon = R.drawable.ic_signal_wifi_2_bar_lock_white_24dp;
                }
                break;
            case 3:
                if (connected) {
                    icon = R.drawable.ic_signal_wifi_3_bar_white_24dp;
                } else {
                    icon = R.drawable.ic_signal_wifi_3_bar_lock_white_24dp;
                }
                break;
            case 4:
                if (connected) {
                    icon = R.drawable.ic_signal_wifi_4_bar_white_24dp;
                } else {
                    icon = R.drawable.ic_signal_wifi_4_bar_lock_white_24dp;
                }
                break;
            default:
                icon = -1;
                break;
        }
        if (icon != -1) {
            ViewUtils.setVisibility(mWifi, View.VISIBLE);
            mWifi.setImageResource(icon);
        } else {
            ViewUtils.setVisibility(mWifi, View.GONE);
        }
    }

    private void stopUpdateWifiStatus() {
        mHandler.removeCallbacks(mUpdateWifiStatusRunnable);
    }

    /**
     * Skips the update when there is no clock view or activity, or when the activity is finishing.
     * The format follows the system 12/24-hour setting.
     */
    private void updateTime() {
        if (mClockTextView != null && mActivity != null && !mActivity.isFinishing()) {
            if (DateFormat.is24HourFormat(mActivity)) {
                String date = getDate(new Date().getTime());
                mClockTextView.setText(date);
            } else {
                String date = getDateShort(new Date().getTime());
                mClockTextView.setText(date);
            }
        }
    }

    /**
     * mActivity is checked again inside the posted body because onDestroy can clear it after the
     * post. Called from mHandler on the main thread, runOnUiThread runs the body immediately.
     */
    private void updateWifiStatus() {
        Activity activity = mActivity;
        if (activity == null) {
            stopUpdateWifiStatus();
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mActivity == null) {
                    stopUpdateWifiStatus();
                    return;
                }
                setWifiStatus(mActivity);
            }
        });

    }

    /**
     * Puts the arrow as the title's left compound drawable at its intrinsic size.
     */
    public void displayBackArrowIcon() {
        mTitle.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(getContext(),
                R.drawable.ic_keyboard_arrow_left_white_24dp), null, null, null);
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Returns the smallest on-screen x among the visible status icons. The clock and title are not
     * included. Returns Integer.MAX_VALUE when none of the icons is visible; for example, visible
     * icons at x 900 and 840 give 840.
     */
    public int getClosedIconX() {
        int x = Integer.MAX_VALUE;

        int[] location = new int[2];

        if (mPlayingStatus != null && mPlayingStatus.getVisibility() == View.VISIBLE) {
            mPlayingStatus.getLocationOnScreen(location);
            if (location[0] < x) {
                x = location[0];
            }
        }

        if (mBatteryImage != null && mBatteryImage.getVisibility() == View.VISIBLE) {
            mBatteryImage.getLocationOnScreen(location);
            if (location[0] < x) {
                x = location[0];
            }
        }

        if (mUsbImage != null && mUsbImage.getVisibility() == View.VISIBLE) {
            mUsbImage.getLocationOnScreen(location);
            if (location[0] < x) {
                x = location[0];
            }
        }

        if (mSDImage != null && mSDImage.getVisibility() == View.VISIBLE) {
            mSDImage.getLocationOnScreen(location);
            if (location[0] < x) {
                x = location[0];
            }
        }

        if (mBluetooth != null && mBluetooth.getVisibility() == View.VISIBLE) {
            mBluetooth.getLocationOnScreen(location);
            if (location[0] < x) {
                x = location[0];
            }
        }

        if (mWifi != null && mWifi.getVisibility() == View.VISIBLE) {
            mWifi.getLocationOnScreen(location);
            if (location[0] < x) {
                x = location[0];
            }
        }

        return x;

    }

    public AppCompatImageView getMenuButton() {
        return mMenuButton;
    }

    public void hideArrowBackIcon() {
        // Passing null for every side removes the arrow set by displayBackArrowIcon.
        mTitle.setCompoundDrawables(null, null, null, null);
    }

    public void hideMenuButton() {
        ViewUtils.setVisibility(mMenuButton, View.GONE);
    }

    /**
     * Resets alpha before hiding, so a later updatePluginIcon does not show a faded icon.
     */
    public void hidePluginIcon() {
        updatePluginIconAlpha(1f);
        ViewUtils.setVisibility(mPluginIconView, View.GONE);

    }

    public void hideTitle() {
        ViewUtils.setVisibility(mTitle, View.GONE);
    }

    /**
     * Must be called once with the host activity before the clock, Wi-Fi polling or receivers can
     * work. Each registerReceiver here is paired with an unregisterReceiver in onDestroy under the
     * same VLine condition.
     */
    public void init(Activity activity) {
        mActivity = activity;
        initStatusBar();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        // Battery updates are only wanted off VLine; VLine listens for the auto-connect-off action
        // in their place.
        if (!Config.isVLine()) {
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        } else {
            filter.addAction(ACTION_VLINE_BT_AUTOCONNECT_OFF);
        }

        // Registering for sticky actions such as ACTION_BATTERY_CHANGED makes the system deliver
        // the current sticky intent right away.
        mActivity.registerReceiver(mIntentReceiver, filter);

        if (Config.isVLine()) {
            IntentFilter filterUSBAdb = new IntentFilter();
            filterUSBAdb.addAction(ACTION_STORAGE_STATE);
            mActivity.registerReceiver(mMediaReceiver, filterUSBAdb);
        }

        Logger.d(TAG, "register Receivers");

    }

    public boolean isMenuButtonVisible() {
        return mMenuButton.getVisibility() == VISIBLE;
    }

    public void madePluginIconFocusable() {
        mPluginIconView.setFocusable(true);
        mPluginIconView.setBackgroundResource(R.drawable.key_selectable_drawable);
    }

    public void madeTitleFocusable() {
        mTitle.setFocusable(true);
        mTitle.setBackgroundResource(R.drawable.key_selectable_drawable);
    }

    /**
     * Clears every pending runnable, including the ticker and the Wi-Fi poll, and unregisters
     * under the same VLine test that init used. The null check makes a call without a prior init
     * harmless, and nulling mActivity stops further clock updates.
     */
    public void onDestroy() {
        stopUpdateWifiStatus();
        mHandler.removeCallbacksAndMessages(null);
        if (mActivity != null) {
            mActivity.unregisterReceiver(mIntentReceiver);
            if (Config.isVLine()) {
                mActivity.unregisterReceiver(mMediaReceiver);
            }
            mActivity = null;
        }
    }

    public void onPause() {
        // Only the clock stops here; the Wi-Fi poll keeps running until onDestroy.
        mHandler.removeCallbacks(mTicker);
    }

    /**
     * The menu button is hidden while the player is open. In portrait, the bar also becomes
     * transparent and gets its normal background color back when the player closes.
     */
    public void onPlayerOpened(boolean open) {
        if (mMenuButton != null) {
            ViewUtils.setVisibility(mMenuButton, open ? View.GONE : View.VISIBLE);
        }
        if (!mIsLandscape) {
            if (open) {
                setBackgroundResource(android.R.color.transparent);
            } else {
                setBackgroundResource(R.color.application_status_bar_background_color);
            }
        }
    }

    public void onResume() {
        // Runs the ticker synchronously, which draws the clock at once and schedules the next
        // minute-aligned update.
        mTicker.run();
    }

    /**
     * Setting a listener also shows the menu button, which hides the title.
     */
    public void setMenuClickListener(OnClickListener listener) {
        showMenuButton();
        mMenuButton.setOnClickListener(listener);
    }

    /**
     * The icon is set before visibility changes, so the view never appears with a stale image.
     */
    public void setPlayStatus(boolean enable, boolean status) {
        updatePlayStatus(status);
        ViewUtils.setVisibility(mPlayingStatus, enable ? View.VISIBLE : View.GONE);
    }

    /**
     * A null title clears the text and shows the menu button instead of the title.
     */
    public void setTitle(CharSequence title) {
        mTitle.setText(title);
        if (title != null) {
            showTitle();
        } else {
            showMenuButton();
        }
    }

    public void setTitleClickListener(OnClickListener listener) {
        mTitle.setOnClickListener(listener);
        displayBackArrowIcon();
    }

    public void showMenuButton() {
        ViewUtils.setVisibility(mTitle, View.GONE);
        ViewUtils.setVisibility(mMenuButton, View.VISIBLE);
    }

    public void showTitle() {
        ViewUtils.setVisibility(mTitle, View.VISIBLE);
        ViewUtils.setVisibility(mMenuButton, View.GONE);
    }

    /**
     * The null check runs first, because comparing the Boolean with a primitive unboxes it. true
     * shows the play arrow and false shows the pause icon.
     */
    public void updatePlayStatus(boolean playStatus) {
        if (mIsPlayingStatus == null || mIsPlayingStatus != playStatus) {
            mIsPlayingStatus = playStatus;
            mPlayingStatus.setImageResource(playStatus ? R.drawable.ic_play_arrow_white_24dp : R.drawable.ic_pause_status_bar);
        }
    }

    /**
     * Only acts on VLine. A call from another thread reposts itself with View.post and repeats the
     * same checks on the main thread before showing the current plugin's icon at full opacity.
     */
    public void updatePluginIcon() {
        if (mPluginIconView == null || !Config.isVLine()) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(new Runnable() {
                @Override
                public void run() {
                    updatePluginIcon();
                }
            });
        } else {
            updatePluginIconAlpha(1f);
            ViewUtils.setVisibility(mPluginIconView, View.VISIBLE);
            PluginUtils.setCurrentPluginIcon(mPluginIconView);
        }
    }

    public void updatePluginIconAlpha(float alpha) {
        if (mPluginIconView != null) {
            mPluginIconView.setAlpha(alpha);
        }
    }

    /**
     * Unlike updatePluginIcon, this only refreshes an icon that is already visible and never makes
     * it visible.
     */
    public void updateVisiblePluginIcon() {
        if (mPluginIconView == null || !Config.isVLine()) {
            return;
        }
        if (mPluginIconView.getVisibility() != View.VISIBLE) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(new Runnable() {
                @Override
                public void run() {
                    updateVisiblePluginIcon();
                }
            });
        } else {
            PluginUtils.setCurrentPluginIcon(mPluginIconView);
        }

    }

    /**
     * Only acts on VLine. The text is replaced only when it differs from the plugin name, and
     * showTitle always runs, which also hides the menu button.
     */
    public void updateVlinePluginTitle() {
        if (!Config.isVLine()) {
            return;
        }
        final String pluginName = PluginUtils.getPluginName();
        final CharSequence title = mTitle.getText();
        if (title == null || !title.equals(pluginName)) {
            mTitle.setText(pluginName);
        }

        showTitle();
    }
}
