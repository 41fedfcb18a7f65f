/*
 * Custom FrameLayout that inflates a status bar with a clock, icons for battery, Wi‑Fi, GPS,
 * Bluetooth, USB storage and play state, a title and up to three left-side buttons. The host
 * constructs it and then calls init with its Activity, which reads the current system state once
 * and registers receivers that keep the icons current. onResume and onPause start and stop a clock
 * ticker aligned to the minute, and onDestroy unregisters the receivers, clears handler callbacks
 * and drops the Activity. The second left button can serve as a quick toggle for rotation lock,
 * brightness or day/night mode, chosen by a preference; its click listeners write settings or
 * preferences and send a local broadcast, and the receiver set up by showStickyIcon then redraws
 * the button. Config.isVLine() splits the behaviour: that variant skips the battery icon, shows
 * USB storage state, hides the navigation button and always treats rotation as locked.
 */
package com.telvitor.statusbar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvitor.config.Config;
import com.telvitor.utils.BitmapUtils;
import com.telvitor.utils.Logger;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("deprecation")
public class StatusBar extends FrameLayout {
    /**
     * Local broadcast sent by each sticky click listener; the receiver registered in
     * showStickyIcon answers it by calling initStickyIcon to redraw the second left button.
     */
    public static final String ACTION_STICKY_ICON_UPDATE = "com.telvitor.dashlinq.ui.sticky_icon_update";
    /**
     * Sticky icon modes, read from PREFERENCES_KEY_STYCKY_ICON as a decimal string; initStickyIcon
     * treats any unparsable or unknown value as STICKY_DEFAULT, which hides the button.
     */
    public static final int STICKY_DEFAULT = 0;
    public static final int STICKY_SCREEN_RORARION = 1;
    public static final int STICKY_BRIGHTNES = 2;
    public static final int STICKY_DAY_NIGHT = 3;
    /**
     * Boolean preference flipped by the rotation click listener; ROTATION_LOCK_VALUE holds the
     * ActivityInfo orientation recorded at the moment of locking.
     */
    public static final String IS_ROTATION_LOCK_KEY = "rotation_lock";
    public static final String ROTATION_LOCK_VALUE = "rotation_lock_value";
    public static final String PREFERENCES_KEY_STYCKY_ICON = "sticky_icon";
    /**
     * Ключ для хранения значений дневного-ночного режима плеера.
     */
    public static final String PREFERENCES_KEY_DAY_NIGHT_MODE = "day_night";
    /**
     * Day/night modes, stored as decimal strings under PREFERENCES_KEY_DAY_NIGHT_MODE. The sticky
     * click cycles them OFF → AUTO → ON → OFF.
     */
    public static final int DAY_NIGHT_MODE_OFF = 0;
    public static final int DAY_NIGHT_MODE_ON = 1;
    public static final int DAY_NIGHT_MODE_AUTO = 2;
    public static final String TAG = "StatusBar";
    /**
     * Custom action that mMediaReceiver listens for; it is registered only on the VLine variant
     * and prompts a re-read of the USB storage state.
     */
    public static final String ACTION_STORAGE_STATE = "com.telvitor.statusbar.ACTION_STORAGE_STATE";
    /**
     * Preference flag read by checkBluetooth; when true, the connected Bluetooth icon is shown
     * instead of the plain one.
     */
    public static final String IS_BLUETOOTH_CONNECTED = "is_bluetooth_connected";
    /**
     * Mount point whose state checkMedia queries through
     * Environment.getExternalStorageState(File).
     */
    public static final String VLINE_USB_STORAGE_PATH = "/mnt/usb_storage";
    public static final String PROP_STORAGE_STATE = "storage_state";
    protected ImageView mBatteryImage;
    protected ImageView mUsbImage;
    protected ImageView mBluetooth;
    protected ImageView mGps;
    protected ImageView mWifi;
    protected ImageView mLeftButtonFirst;
    protected ImageView mLeftButtonSecond;
    protected ImageView mLeftButtonThird;
    protected TextView mTitle;
    /**
     * Default shared preferences of the view's context, loaded in initView. They hold the sticky
     * mode, the rotation lock and the day/night mode.
     */
    protected SharedPreferences mPref;
    protected LinearLayout mTitleLayout;
    protected TextView mClockTextView;
    protected ImageView mStatusBarPlayerIconView;
    private Activity mActivity;
    /**
     * Set by showStickyIcon so that onDestroy unregisters mStickyIconUpdateReceiver only if it was
     * registered.
     */
    private boolean mIsStickyIconShown = false;
    private BroadcastReceiver mStickyIconUpdateReceiver;
    private ImageView mPlayingStatus;
    /**
     * Last play state drawn by setPlayStatus; it starts false, so the icon is replaced only when
     * the state differs from this value.
     */
    private boolean mIsPlayingStatus = false;
    /**
     * Receives ACTION_STORAGE_STATE and re-checks USB media. It is registered only when
     * Config.isVLine() is true, and onDestroy applies the same condition when unregistering.
     */
    private final BroadcastReceiver mMediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                final String action = intent.getAction();
                Logger.d(TAG, "onReceive(): " + intent);
                switch (action) {
                    case ACTION_STORAGE_STATE:
                        // checkMedia relies on the File overload of getExternalStorageState, which
                        // needs API 21, so the call is gated on LOLLIPOP as well as the variant.
                        if (Config.isVLine() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            checkMedia();
                        }
                        break;
                }
            }
        }
    };
    /**
     * Main receiver registered in init. It updates the Bluetooth, GPS, Wi‑Fi and battery icons and
     * shows or hides the navigation button according to each broadcast action.
     */
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The application context is used for the system service lookups below, so those
            // lookups do not depend on the receiving context.
            final Context appContext = context.getApplicationContext();
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // Unknown states, and the -1 default when the extra is missing, fall through
                    // the switch and leave the icon as it is.
                    final int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    switch (btState) {
                        case BluetoothAdapter.STATE_ON:
                            mBluetooth.setVisibility(VISIBLE);
                            mBluetooth.setImageResource(R.drawable.ic_bluetooth);
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            mBluetooth.setVisibility(GONE);
                            break;
                        case BluetoothAdapter.STATE_CONNECTING:
                            mBluetooth.setVisibility(VISIBLE);
                            mBluetooth.setImageResource(R.drawable.ic_bluetooth_searching_1);
                            break;
                        case BluetoothAdapter.STATE_CONNECTED:
                            mBluetooth.setVisibility(VISIBLE);
                            mBluetooth.setImageResource(R.drawable.ic_bluetooth_connected);
                            break;
                    }
                    break;
                // ACL events concern a single remote device; a disconnect goes back to the plain
                // icon but keeps it visible, because the adapter itself is still on.
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    mBluetooth.setVisibility(VISIBLE);
                    mBluetooth.setImageResource(R.drawable.ic_bluetooth);
                    break;
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    mBluetooth.setVisibility(VISIBLE);
                    mBluetooth.setImageResource(R.drawable.ic_bluetooth_connected);
                    break;
                case LocationManager.PROVIDERS_CHANGED_ACTION:
                    checkGPS(appContext);
                    break;
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    // Same decision as checkWifi: connected shows a bar icon, connecting shows an
                    // animation, otherwise the icon is hidden. Unlike checkWifi, this path does
                    // not reschedule the 30-second poll.
                    final ConnectivityManager connManager =
                            (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                    final NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    final boolean isConnected = wifi != null && wifi.isConnected();
                    final boolean isConnectedOrConnecting = wifi != null && wifi.isConnectedOrConnecting();
                    if (isConnected) {
                        final WifiManager wm = ((WifiManager) appContext.getSystemService(Context.WIFI_SERVICE));
                        final WifiInfo wifiInfo = wm.getConnectionInfo();
                        // calculateSignalLevel with 4 levels gives 0 to 3, and each value maps to
                        // one drawable; for example, an RSSI in the strongest band gives 3 and
                        // selects ic_wifi_3.
                        final int wifiLevel = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 4);
                        mWifi.setVisibility(VISIBLE);
                        switch (wifiLevel) {
                            case 0:
                                mWifi.setBackgroundResource(R.drawable.ic_wifi);
                                break;
                            case 1:
                                mWifi.setBackgroundResource(R.drawable.ic_wifi_1);
                                break;
                            case 2:
                                mWifi.setBackgroundResource(R.drawable.ic_wifi_2);
                                break;
                            case 3:
                                mWifi.setBackgroundResource(R.drawable.ic_wifi_3);
                                break;
                            default:
                                break;
                        }
                    } else if (isConnectedOrConnecting) {
                        // The connecting drawable is set as a background and then cast to
                        // AnimationDrawable and started, so that resource must remain an
                        // animation-list or the cast throws.
                        mWifi.setVisibility(VISIBLE);
                        mWifi.setBackgroundResource(R.drawable.ic_wifi_connecting);
                        ((AnimationDrawable) mWifi.getBackground()).start();
                    } else {
                        mWifi.setVisibility(GONE);
                    }
                    break;
                case Intent.ACTION_BATTERY_CHANGED:
                    changeBatteryState(intent);
                    break;
                // Another component sends this broadcast to announce whether a navigation app is
                // available; "navigation.app.pkg" names the package the third left button should
                // launch.
                case "com.telvitor.dashlinq.NAVIGATION_ENABLED":
                    final Boolean isEnabled = intent.getBooleanExtra("enabled", false);
                    final String appPkg = intent.getStringExtra("navigation.app.pkg");
                    final View.OnClickListener onClickListener;
                    if (isEnabled) {
                        onClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The launch intent is resolved at click time, so a package
                                // uninstalled after the broadcast yields null and the click does
                                // nothing.
                                final Intent emptyIntent = mActivity.getPackageManager().getLaunchIntentForPackage(appPkg);
                                if (emptyIntent != null) {
                                    int appType = com.telvitor.vline.navbar.NavigationBar.getAppType(emptyIntent);
                                    com.telvitor.vline.navbar.NavigationBar.setup(mActivity, appType, appPkg, emptyIntent);
                                    mActivity.startActivity(emptyIntent);
                                }
                            }
                        };
                    } else {
                        // With no listener the button is hidden just below by
                        // setNavigationIconVisible(false), but its image is still set.
                        onClickListener = null;
                    }
                    setLeftButtonThird(R.drawable.ic_navigation_white_24dp, onClickListener);
                    setNavigationIconVisible(isEnabled);
                    break;
            }
        }
    };
    /**
     * Bound to the main looper, so the ticker and the Wi‑Fi poll run on the UI thread and may
     * touch views directly.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only through setClockVisibility; onResume and onPause check it to decide whether the
     * ticker runs.
     */
    private CLOCK_STATE mClockState = CLOCK_STATE.INVISIBLE;
    /**
     * Periodic Wi‑Fi signal refresh. The finally block reposts it every 30 seconds even when
     * updateWifiStatus throws, and checkWifi removes any pending copy before posting, so only one
     * stays queued.
     */
    private Runnable mUpdateWifiStatusRunnable = new Runnable() {
        private static final int UPDATE_INTERVAL = 30 * 1000;//30 sec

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
     * Cycles the day/night preference OFF → AUTO → ON → OFF, then broadcasts so that
     * initStickyIcon redraws the icon from the new value. Values outside the three modes leave the
     * preference unchanged.
     */
    protected View.OnClickListener mStickyDayNightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The mode is stored as a string (for example "2" for AUTO) and parsed here; a missing
            // key counts as OFF.
            int previous = Integer.parseInt(mPref.getString(PREFERENCES_KEY_DAY_NIGHT_MODE, "0"));
            SharedPreferences.Editor editor = mPref.edit();
            switch (previous) {
                case DAY_NIGHT_MODE_OFF:
                    editor.putString(PREFERENCES_KEY_DAY_NIGHT_MODE, String.valueOf(DAY_NIGHT_MODE_AUTO)).apply();
                    break;
                case DAY_NIGHT_MODE_ON:
                    editor.putString(PREFERENCES_KEY_DAY_NIGHT_MODE, String.valueOf(DAY_NIGHT_MODE_OFF)).apply();
                    break;
                case DAY_NIGHT_MODE_AUTO:
                    editor.putString(PREFERENCES_KEY_DAY_NIGHT_MODE, String.valueOf(DAY_NIGHT_MODE_ON)).apply();
                    break;
            }
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(ACTION_STICKY_ICON_UPDATE));
        }
    };
    /**
     * Cycles the system brightness: automatic → manual 60 → 128 → 190 → 255 → automatic. It needs
     * write-settings permission; without it a dialog offers the permission screen and nothing
     * changes.
     */
    protected View.OnClickListener mStickyBrightnessClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (checkSystemWritePermission()) {
                try {
                    final ContentResolver resolver = getActivity().getContentResolver();
                    int iconRes;
                    // The automatic icon is the fallback. It stays selected only in the last
                    // branch, where a manual brightness above 190 switches back to automatic mode.
                    iconRes = R.drawable.ic_brightness_auto;
                    boolean isAuto = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE) ==
                            Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
                    // Leaving automatic mode needs two writes: switch to manual, then set a low
                    // starting level of 60.
                    if (isAuto) {
                        iconRes = R.drawable.ic_brightness_low;
                        Settings.System.putInt(resolver,
                                Settings.System.SCREEN_BRIGHTNESS_MODE,
                                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 60);
                    } else {
                        final int brightness = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
                        int newBrightness;
                        // Example: a manual brightness of 100 fails the first test (≤60) and
                        // passes the second (≤128), so it becomes 190 with the high icon; 200
                        // passes no test and turns automatic mode back on.
                        if (brightness <= 60) {
                            iconRes = R.drawable.ic_brightness_medium;
                            newBrightness = 128;
                        } else if (brightness <= 128) {
                            iconRes = R.drawable.ic_brightness_high;
                            newBrightness = 190;
                        } else if (brightness <= 190) {
                            iconRes = R.drawable.ic_brightness_full;
                            newBrightness = 255;
                        } else {
                            newBrightness = -1;
                            isAuto = true;
                        }
                        if (isAuto) {
                            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                        } else {
                            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, newBrightness);
                        }
                    }
                    // The icon is set directly for immediate feedback; the broadcast then lets
                    // initStickyIcon recompute it from the stored setting through
                    // setStickyBrightnessIcon.
                    mLeftButtonSecond.setImageResource(iconRes);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(ACTION_STICKY_ICON_UPDATE));
                } catch (Settings.SettingNotFoundException ignored) {
                }
            }
        }
    };
    /**
     * Toggles the rotation lock preference on non-VLine builds only; VLine always counts as locked
     * in initStickyIcon, so a click there does nothing.
     */
    protected View.OnClickListener mStickyScreenRotationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!Config.isVLine()) {
                // The negation makes this the new state: true means the click is locking.
                boolean isRotationLocked = !(mPref.getBoolean(IS_ROTATION_LOCK_KEY, false));
                SharedPreferences.Editor editor = mPref.edit();
                editor.putBoolean(IS_ROTATION_LOCK_KEY, isRotationLocked);
                // On locking, the current display rotation is mapped to a fixed orientation and
                // stored. For example, ROTATION_90 is stored as SCREEN_ORIENTATION_LANDSCAPE.
                // Unlocking leaves the old value stored, but initStickyIcon ignores it while
                // unlocked.
                if (isRotationLocked) {
                    WindowManager windowService = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                    int rotation = -1;
                    switch (windowService.getDefaultDisplay().getRotation()) {
                        case Surface.ROTATION_0:
                            rotation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            break;
                        case Surface.ROTATION_90:
                            rotation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            break;
                        case Surface.ROTATION_180:
                            rotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                            break;
                        case Surface.ROTATION_270:
                            rotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                            break;
                    }
                    // An unmatched rotation stores -1, which initStickyIcon turns into
                    // SCREEN_ORIENTATION_UNSPECIFIED.
                    editor.putInt(ROTATION_LOCK_VALUE, rotation);
                }
                // The orientation itself is applied only when initStickyIcon runs from the
                // broadcast below, which needs showStickyIcon to have registered the receiver.
                editor.apply();
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(ACTION_STICKY_ICON_UPDATE));
            }
        }
    };
    /**
     * Redraws the clock and reposts itself so the next run lands on the next whole minute. onPause
     * and onDestroy remove it from the handler.
     */
    private final Runnable mTicker = new Runnable() {
        public void run() {
            onTimeChanged();
            // update once a minute
            final long now = System.currentTimeMillis();
            // The delay is the time left in the current minute: if now % 60000 is 45000, next -
            // now is 15000 ms.
            final long next = now + (60000 - now % 60000);
            mHandler.postDelayed(mTicker, next - now);
        }
    };

    /**
     * Each constructor only inflates the layout and binds the child views; nothing reads system
     * state until init supplies an Activity.
     */
    public StatusBar(Context context) {
        super(context);
        initView();
    }

    public StatusBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public StatusBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Pads 0 to 9 with a leading zero; for example 7 appends "07". Values of 10 or more are
     * appended as they are.
     */
    private static void appendTwoDigits(StringBuilder sb, int n) {
        if (n < 10) {
            sb.append('0');
        }
        sb.append(n);
    }

    /**
     * Formats the time as 24-hour "HH:mm" in the default time zone; for example, 9:05 in the
     * evening gives "21:05".
     */
    private static String getDate(long time) {
        TimeZone tz = TimeZone.getDefault();
        // Locale.US keeps the calendar fields fixed; the digits are appended from ints, so the
        // output does not depend on the device locale.
        final Calendar calendar = new GregorianCalendar(tz, Locale.US);
        calendar.setTimeInMillis(time);
        StringBuilder result = new StringBuilder();
        // 24 hours
        final int hour0to23 = calendar.get(Calendar.HOUR_OF_DAY);
        appendTwoDigits(result, hour0to23);
        result.append(':');
        final int minute = calendar.get(Calendar.MINUTE);
        appendTwoDigits(result, minute);
        return result.toString();
    }

    /**
     * Formats the time as 12-hour "h:mmAM" or "h:mmPM" with no space and no hour padding; for
     * example, 14:06 gives "2:06PM".
     */
    private static String getDateShort(long time) {
        TimeZone tz = TimeZone.getDefault();
        final Calendar calendar = new GregorianCalendar(tz, Locale.US);
        calendar.setTimeInMillis(time);
        StringBuilder result = new StringBuilder();
        // 12 hours
        int hour1to12 = calendar.get(Calendar.HOUR);
        // Calendar.HOUR runs from 0 to 11, so 0 is shown as 12; for example, 00:05 gives
        // "12:05AM".
        if (hour1to12 == 0) {
            hour1to12 = 12;
        }
        result.append(hour1to12);
        result.append(':');
        final int minute = calendar.get(Calendar.MINUTE);
        appendTwoDigits(result, minute);
        final int amPm = calendar.get(Calendar.AM_PM);
        // AM_PM is 0 for AM and 1 for PM. updateTime later searches for these exact suffixes to
        // shrink them.
        result.append(amPm == 0 ? "AM" : "PM");
        return result.toString();
    }

    /**
     * Draws the battery icon with its fill cut to the charge level: the part above the level is
     * semi-transparent and the part below is opaque. It is skipped on VLine and when the intent is
     * null.
     */
    private void changeBatteryState(@Nullable Intent batteryChangedIntent) {
        if (!Config.isVLine() && (batteryChangedIntent != null)) {
            // Missing extras read as 0 for the level and the scale and as -1 for the plug type, so
            // a missing plug extra counts as not charging.
            int level = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int levelMax = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            int chargePlug = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            boolean plugged = (chargePlug > 0);
            // With the usual scale of 100, a level of 50 gives 100 * 0.01 * 50 = 50. A missing
            // scale (0) gives 0 whatever the level.
            int percent = (int) (levelMax * 0.01 * level);
            if (Logger.DEBUG) {
                Logger.v(TAG, "battery levelMax= " + levelMax + " level= " + level + " percent= " + percent);
            }
            int batteryImageResource = plugged ? R.drawable.ic_battery_charging_full_white_24dp : R.drawable.ic_battery_full_white_24dp;
            Drawable batteryDrawable = ContextCompat.getDrawable(getContext(), batteryImageResource);
            Bitmap battery = BitmapUtils.drawableToBitmap(batteryDrawable);
            int width = battery.getWidth();
            int height = battery.getHeight();
            // Row where the opaque part starts: for height 48 and 50 percent, 48 - 24 = 24, so
            // rows 24 to 47 are fully drawn.
            int deltaY = (int) (height - height * 0.01 * percent);
            Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas batteryCanvas = new Canvas(resultBitmap);
// Создание маски, с помощью которой будет происходить обрезка заряда батареи.
            Paint paint;
            // Solid black mask used as the shader of the clearing paints below.
            Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mask.eraseColor(Color.BLACK);
/* Делаем целочисленный битмап, создаем холст, добавляем подложку и "старую" батарею в прозрачности.*/
            Bitmap bitmapLayer0 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Layer 0 holds the whole icon at alpha 130, and then the rows from deltaY down are
            // cleared, so only the part above the charge level remains faded.
            Canvas l0Canvas = new Canvas(bitmapLayer0);
            paint = new Paint();
            paint.setAlpha(130);
            l0Canvas.drawBitmap(battery, 0, 0, paint);
            paint.setAlpha(255);
// Обрезваем старую батарею.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            paint.setShader(new BitmapShader(mask, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            // CLEAR removes pixels in the rectangle regardless of the paint colour, leaving
            // transparency from deltaY to the bottom.
            l0Canvas.drawRect(0, deltaY, width, height, paint);
// Делаем слой, рисуем в нем "старую" батарею а потом обрезаем ее.
            Bitmap bitmapLayer1 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas l1Canvas = new Canvas(bitmapLayer1);
            paint = new Paint();
            l1Canvas.drawBitmap(battery, 0, 0, null);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            paint.setShader(new BitmapShader(mask, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            // Layer 1 holds the full-opacity icon with rows 0 to deltaY cleared, so it keeps only
            // the charged part.
            l1Canvas.drawRect(0, 0, width, deltaY, paint);
// Поверх все рисуем.
            batteryCanvas.drawBitmap(bitmapLayer0, 0, 0, null);
            batteryCanvas.drawBitmap(bitmapLayer1, 0, 0, null);
            mBatteryImage.setImageBitmap(resultBitmap);
            // The icon is hidden until the first valid battery intent arrives, so the first call
            // reveals it.
            if (mBatteryImage.getVisibility() != VISIBLE) {
                mBatteryImage.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Passing a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
     * registering anything, so the icon can be drawn before any broadcast arrives.
     */
    private void checkBattery() {
        if (!Config.isVLine()) {
            final Intent batteryStatus = mActivity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            changeBatteryState(batteryStatus);
        }
    }

    /**
     * Sets the initial Bluetooth icon: hidden with no adapter or with the radio off, plain or
     * connected when enabled, and searching when discovering.
     */
    private void checkBluetooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            mBluetooth.setVisibility(GONE);
        } else if (bluetoothAdapter.isEnabled()) {
            mBluetooth.setVisibility(VISIBLE);
            mBluetooth.setImageResource(R.drawable.ic_bluetooth);
            // The adapter state alone does not show whether a device is connected, so a stored
            // preference flag chooses the connected icon.
            boolean isBluetoothConnected = PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean(IS_BLUETOOTH_CONNECTED, false);
            if (isBluetoothConnected) {
                mBluetooth.setImageResource(R.drawable.ic_bluetooth_connected);
            }
        } else if (bluetoothAdapter.isDiscovering()) {
            // This branch is reached only when the adapter reports not enabled but discovering.
            mBluetooth.setVisibility(VISIBLE);
            mBluetooth.setImageResource(R.drawable.ic_bluetooth_searching_1);
        } else {
            mBluetooth.setVisibility(GONE);
        }
    }

    /**
     * Shows the GPS icon exactly when the GPS provider is enabled. It is called from initStatusBar
     * and on every PROVIDERS_CHANGED_ACTION.
     */
    private void checkGPS(Context context) {
        final LocationManager alm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        setGpsIconVisibility(alm.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    /**
     * Maps the storage state of the USB mount point to an icon: mounted or checking show their own
     * drawable, and every other state hides the icon.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void checkMedia() {
        String externalStorageState;
        File file = new File(VLINE_USB_STORAGE_PATH);
        externalStorageState = Environment.getExternalStorageState(file);
        Logger.d(TAG, "checkMedia(): state=" + externalStorageState);
        // The states are compared with the Environment constants through equals, so a null state
        // falls into the hide branch.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            mUsbImage.setImageResource(R.drawable.ic_media_mounted);
            if (mUsbImage.getVisibility() != VISIBLE) {
                mUsbImage.setVisibility(VISIBLE);
            }
        } else if (Environment.MEDIA_CHECKING.equals(externalStorageState)) {
            mUsbImage.setImageResource(R.drawable.ic_media_checking);
            if (mUsbImage.getVisibility() != VISIBLE) {
                mUsbImage.setVisibility(VISIBLE);
            }
        } else {
            if (mUsbImage.getVisibility() != GONE) {
                mUsbImage.setVisibility(GONE);
            }
        }
    }

    // Return true if the calling app can write to system settings, false otherwise
    private boolean checkSystemWritePermission() {
        // Before API 23 the permission is granted at install time, so it counts as available; from
        // 23 on it is checked at run time and, if missing, the request dialog is shown and false
        // is returned so the caller changes nothing.
        final boolean retVal;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            retVal = true;
        } else {
            retVal = Settings.System.canWrite(getActivity());
            if (Logger.DEBUG) Logger.d(TAG, "Can Write Settings: " + retVal);
            if (!retVal) {
                showDialogPermissionRequest();
            }
        }
        return retVal;
    }

    /**
     * Draws the initial Wi‑Fi icon the same way mIntentReceiver does and then (re)starts the
     * 30-second signal poll.
     */
    private void checkWifi() {
        final ConnectivityManager connManager =
                (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        final boolean isConnected = wifi != null && wifi.isConnected();
        final boolean isConnectedOrConnecting = wifi != null && wifi.isConnectedOrConnecting();
        if (isConnected) {
            final WifiManager wm = ((WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
            final WifiInfo wifiInfo = wm.getConnectionInfo();
            final int wifiLevel = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 4);
            mWifi.setVisibility(VISIBLE);
            switch (wifiLevel) {
                case 0:
                    mWifi.setBackgroundResource(R.drawable.ic_wifi);
                    break;
                case 1:
                    mWifi.setBackgroundResource(R.drawable.ic_wifi_1);
                    break;
                case 2:
                    mWifi.setBackgroundResource(R.drawable.ic_wifi_2);
                    break;
                case 3:
                    mWifi.setBackgroundResource(R.drawable.ic_wifi_3);
                    break;
                default:
                    break;
            }
        } else if (isConnectedOrConnecting) {
            mWifi.setVisibility(VISIBLE);
            mWifi.setBackgroundResource(R.drawable.ic_wifi_connecting);
            ((AnimationDrawable) mWifi.getBackground()).start();
        } else {
            mWifi.setVisibility(GONE);
        }
        // Removing pending callbacks first keeps only one poll queued when checkWifi runs again.
        stopUpdateWifiStatus();
        mHandler.postDelayed(mUpdateWifiStatusRunnable, 30 * 1000);
    }

    /**
     * Reads the current state of each indicator once; the receivers registered in init keep them
     * current afterwards. mActivity must already be set.
     */
    private void initStatusBar() {
        checkBattery();
        checkWifi();
        checkGPS(mActivity);
        checkBluetooth();
        // USB media state is shown only on VLine and only on API 21 or later, as in
        // mMediaReceiver.
        if (Config.isVLine() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            checkMedia();
        }
    }

    /**
     * Rebuilds the second left button from the sticky mode preference: its icon, its click
     * listener and, for rotation mode, the Activity's requested orientation. It runs from
     * showStickyIcon and after each ACTION_STICKY_ICON_UPDATE.
     */
    private void initStickyIcon() {
        int pref;
        // The preference is a string such as "1"; unparsable text falls back to 0, which hides the
        // button.
        final String s = mPref.getString(StatusBar.PREFERENCES_KEY_STYCKY_ICON, "0");
        try {
            pref = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            pref = 0;
        }
        // По умолчанию иконка не видна
        int stickyViewVisibility = GONE;
        switch (pref) {
            case STICKY_SCREEN_RORARION:
                stickyViewVisibility = VISIBLE;
                // VLine always takes the locked path, whatever the stored flag.
                boolean rotationLock = Config.isVLine() || mPref.getBoolean(StatusBar.IS_ROTATION_LOCK_KEY, false);
                if (rotationLock) {
                    mLeftButtonSecond.setImageResource(R.drawable.ic_screen_lock_rotation);
                    // Only the four fixed orientations stored by the rotation listener are
                    // applied; -1 or any other value releases the lock with UNSPECIFIED.
                    final int rotation = mPref.getInt(StatusBar.ROTATION_LOCK_VALUE, -1);
                    switch (rotation) {
                        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                            getActivity().setRequestedOrientation(rotation);
                            break;
                        default:
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                            break;
                    }
                } else {
                    mLeftButtonSecond.setImageResource(R.drawable.ic_screen);
                    // When unlocked, the sensor decides the orientation, overriding any
                    // orientation requested earlier.
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                mLeftButtonSecond.setOnClickListener(mStickyScreenRotationClickListener);
                break;
            case STICKY_BRIGHTNES:
                stickyViewVisibility = VISIBLE;
                try {
                    setStickyBrightnessIcon();
                    mLeftButtonSecond.setOnClickListener(mStickyBrightnessClickListener);
                } catch (Settings.SettingNotFoundException e) {
                    // the icon stays visible without a click listener
                }
                break;
            case STICKY_DAY_NIGHT:
                stickyViewVisibility = VISIBLE;
                setStickyDayNightIcon();
                mLeftButtonSecond.setOnClickListener(mStickyDayNightClickListener);
                break;
            case STICKY_DEFAULT:
            default:
                break;
        }

        // The visibility is written only when it changes; the default case leaves the old listener
        // attached but hides the button.
        if (mLeftButtonSecond.getVisibility() != stickyViewVisibility) {
            mLeftButtonSecond.setVisibility(stickyViewVisibility);
        }
    }

    /**
     * Opens the system screen where the user can grant write-settings permission to this package;
     * nothing happens if no Activity is attached.
     */
    @TargetApi(23)
    private void openAndroidPermissionsMenu() {
        final Activity activity = getActivity();
        if (activity != null) {
            // The "package:" URI points the settings screen at this app instead of the full list.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        }
    }

    private void setGpsIconVisibility(boolean visible) {
        if (visible) {
            mGps.setVisibility(VISIBLE);
            mGps.setBackgroundResource(R.drawable.ic_location);
        } else {
            mGps.setVisibility(GONE);
        }
    }

    /**
     * Non-cancelable dialog: "Yes" opens the permission screen, and "No" closes it with no further
     * action. The brightness click must be repeated after the permission is granted.
     */
    private void showDialogPermissionRequest() {
        Activity activity = getActivity();
        new AlertDialog.Builder(activity)
                .setMessage(R.string.write_settings_permission_req_dialog_message)
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openAndroidPermissionsMenu();
                    }
                })
                .setNegativeButton(R.string.No, null)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Only the Wi‑Fi poll is removed here; the clock ticker is handled separately in onPause and
     * onDestroy.
     */
    private void stopUpdateWifiStatus() {
        mHandler.removeCallbacks(mUpdateWifiStatusRunnable);
    }

    /**
     * Inflates status_bar_layout into this view and caches the child views. The clock view is not
     * bound here; setClockVisibility selects one of two clock views later.
     */
    private void initView() {
        Logger.d(TAG, "initView");
        inflate(getContext(), R.layout.status_bar_layout, this);
        mPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        mPlayingStatus = (ImageView) findViewById(R.id.playingStatus);
        mBatteryImage = (ImageView) findViewById(R.id.battery_image);
        mUsbImage = (ImageView) findViewById(R.id.usb_image);
        mBluetooth = (ImageView) findViewById(R.id.bluetooth);
        mGps = (ImageView) findViewById(R.id.gps);
        mWifi = (ImageView) findViewById(R.id.wifi);
        mLeftButtonFirst = (ImageView) findViewById(R.id.leftButtonFirst);
        mTitle = (TextView) findViewById(R.id.title);
        mLeftButtonSecond = (ImageView) findViewById(R.id.leftButtonSecond);
        mLeftButtonThird = (ImageView) findViewById(R.id.leftButtonThird);
        mTitleLayout = (LinearLayout) findViewById(R.id.titleLayout);
        mStatusBarPlayerIconView = (ImageView) findViewById(R.id.statusBarPlayerIconView);
    }

    /**
     * Called by mTicker once a minute and when onResume runs it right away.
     */
    private void onTimeChanged() {
        updateTime();
    }

    /**
     * Writes the time into whichever clock view setClockVisibility selected; nothing happens until
     * one is selected.
     */
    private void updateTime() {
        if (mClockTextView != null) {
            // The system 12/24-hour setting is read on every tick, so a change takes effect at the
            // next minute or on resume.
            boolean is24Format = DateFormat.is24HourFormat(mActivity);
            if (is24Format) {
                String time = getDate(new Date().getTime());
                mClockTextView.setText(time);
            } else {
                //2:06PM
                String time = getDateShort(new Date().getTime());
                // The AM/PM suffix is found by searching the formatted text, for example index 4
                // in "2:06PM".
                int index = time.indexOf("AM");
                if (index < 0) {
                    index = time.indexOf("PM");
                }
                final SpannableString span = new SpannableString(time);
                // Only the centred clock shrinks the suffix to half size; the right-hand clock
                // shows it at full size.
                if (mClockState == CLOCK_STATE.VISIBLE_CENTER) {
                    final int length = time.length();
                    span.setSpan(new RelativeSizeSpan(0.5f), index, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                mClockTextView.setText(span);
            }
        }
    }

    /**
     * Refreshes the signal-strength icon while Wi‑Fi stays connected. It never hides the icon;
     * hiding happens in mIntentReceiver and checkWifi.
     */
    private void updateWifiStatus() {
        if (mActivity == null) {
            stopUpdateWifiStatus();
        } else {
            // Posting through runOnUiThread means the view is updated on the UI thread, and
            // mActivity is checked again inside because onDestroy may clear it before the posted
            // code runs.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mActivity == null) {
                        stopUpdateWifiStatus();
                    } else {
                        final ConnectivityManager connManager =
                                (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                        final NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        final boolean isConnected = wifi != null && wifi.isConnected();
                        if (isConnected) {
                            final WifiManager wm = ((WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
                            final WifiInfo wifiInfo = wm.getConnectionInfo();
                            final int wifiLevel = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 4);
                            mWifi.setVisibility(VISIBLE);
                            switch (wifiLevel) {
                                case 0:
                                    mWifi.setBackgroundResource(R.drawable.ic_wifi);
                                    break;
                                case 1:
                                    mWifi.setBackgroundResource(R.drawable.ic_wifi_1);
                                    break;
                                case 2:
                                    mWifi.setBackgroundResource(R.drawable.ic_wifi_2);
                                    break;
                                case 3:
                                    mWifi.setBackgroundResource(R.drawable.ic_wifi_3);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Resizes the bar to the VLine height: this view gets new MATCH_PARENT × height params, and
     * the inner root layout's existing params get the same height.
     */
    public void changeHeightForVline() {
        int statusBarHeight = getResources().getDimensionPixelSize(R.dimen.vline_status_bar_height);

        ViewGroup.LayoutParams layoutParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
        this.setLayoutParams(layoutParams);

        View rootLayout = findViewById(R.id.rootLayout);
        FrameLayout.LayoutParams rootLayoutLp =
                (FrameLayout.LayoutParams) rootLayout.getLayoutParams();
        // The root layout's params object is changed in place; layout params that have not been
        // set yet are skipped.
        if (rootLayoutLp != null) {
            rootLayoutLp.height = statusBarHeight;
        }
    }

    /**
     * The Activity passed to init, or null before init and after onDestroy.
     */
    public Activity getActivity() {
        return mActivity;
    }

    public View getLeftButton() {
        return mLeftButtonFirst;
    }

    public ImageView getPlayerIconView() {
        return mStatusBarPlayerIconView;
    }

    public CharSequence getTitle() {
        return mTitle.getText();
    }

    /**
     * Must be called once after construction and before showStickyIcon, onResume or onDestroy,
     * because those use mActivity. It draws the initial icon state and registers the receivers
     * that onDestroy later unregisters.
     */
    public void init(Activity activity) {
        mActivity = activity;
        initStatusBar();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        intentFilter.addAction("com.telvitor.dashlinq.NAVIGATION_ENABLED");
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Battery updates are requested only off VLine, matching the checks inside checkBattery
        // and changeBatteryState.
        if (!Config.isVLine()) {
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        }
        // The receivers are registered on the Activity, so onDestroy must be called before the
        // Activity is destroyed.
        mActivity.registerReceiver(mIntentReceiver, intentFilter);
        if (Config.isVLine()) {
            IntentFilter usbFilter = new IntentFilter();
            usbFilter.addAction(ACTION_STORAGE_STATE);
            mActivity.registerReceiver(mMediaReceiver, usbFilter);
        }
        Logger.d(TAG, "register Receivers");
    }

    /**
     * Releases everything init and showStickyIcon acquired. It requires init to have run, because
     * mActivity is dereferenced, and it must not be called twice.
     */
    public void onDestroy() {
        if (mIsStickyIconShown) {
            LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mStickyIconUpdateReceiver);
        }
        stopUpdateWifiStatus();
        // Passing null clears every callback and message on the handler, including mTicker and the
        // Wi‑Fi poll.
        mHandler.removeCallbacksAndMessages(null);
        mActivity.unregisterReceiver(mIntentReceiver);
        if (Config.isVLine()) {
            mActivity.unregisterReceiver(mMediaReceiver);
        }
        // Clearing the reference makes any pending updateWifiStatus work find null and skip the
        // update.
        mActivity = null;
    }

    /**
     * Stops the clock ticker only when a clock is selected, mirroring onResume.
     */
    public void onPause() {
        if (mClockState != CLOCK_STATE.INVISIBLE) {
            mHandler.removeCallbacks(mTicker);
        }
    }

    /**
     * Starts the clock: run() draws the current time at once and schedules the next minute
     * boundary. setClockVisibility must be called first, or no clock is shown.
     */
    public void onResume() {
        if (mClockState != CLOCK_STATE.INVISIBLE) {
            // tick immediately
            mTicker.run();
            // setClockVisibility hides the previous clock view but never shows the new one; it
            // becomes visible here.
            if (mClockTextView.getVisibility() != VISIBLE) {
                mClockTextView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Selects which clock view updateTime writes to. INVISIBLE keeps the previous view reference
     * but only hides it, and every case ends with mClockState matching the requested state. The
     * ticker is not started or stopped here; that happens in onResume and onPause.
     */
    public void setClockVisibility(CLOCK_STATE visibility) {
        if (mClockTextView != null) {
            mClockTextView.setVisibility(GONE);
        }
        switch (visibility) {
            case VISIBLE_CENTER:
                mClockTextView = (TextView) findViewById(R.id.clockView);
                break;
            case VISIBLE_RIGHT:
                mClockTextView = (TextView) findViewById(R.id.rightClockView);
                break;
        }
        if (mClockTextView != null) {
            mClockState = visibility;
        } else {
            mClockState = CLOCK_STATE.INVISIBLE;
        }
    }

    /**
     * Sets the first button's image and reveals it; the click target is set separately by one of
     * the two listener setters.
     */
    public void setLeftButtonFirst(@DrawableRes int resId) {
        mLeftButtonFirst.setImageResource(resId);
        mLeftButtonFirst.setVisibility(VISIBLE);
    }

    /**
     * Makes only the first button clickable and disables the title area, the opposite of
     * setLeftButtonFirstWithTitleOnClickListener.
     */
    public void setLeftButtonFirstOnClickListener(OnClickListener listener) {
        mLeftButtonFirst.setOnClickListener(listener);

        mTitleLayout.setOnClickListener(null);
        mTitleLayout.setClickable(false);
        mTitleLayout.setEnabled(false);
    }

    /**
     * Makes the title area, rather than the first button, the click target. The button is made
     * non-clickable explicitly because clearing its listener does not reset clickability.
     */
    public void setLeftButtonFirstWithTitleOnClickListener(OnClickListener listener) {
        mLeftButtonFirst.setOnClickListener(null);
        mLeftButtonFirst.setClickable(false);

        mTitleLayout.setOnClickListener(listener);
        mTitleLayout.setEnabled(true);
    }

    public void setLeftButtonSecond(@DrawableRes int resId) {
        mLeftButtonSecond.setImageResource(resId);
        mLeftButtonSecond.setVisibility(VISIBLE);
    }

    /**
     * A null listener removes the click action but still shows the button.
     */
    public void setLeftButtonSecond(@DrawableRes int resId, @Nullable View.OnClickListener clickListener) {
        mLeftButtonSecond.setImageResource(resId);
        mLeftButtonSecond.setOnClickListener(clickListener);
        mLeftButtonSecond.setVisibility(VISIBLE);
    }

    public void setLeftButtonThird(@DrawableRes int resId) {
        mLeftButtonThird.setImageResource(resId);
        mLeftButtonThird.setVisibility(VISIBLE);
    }

    /**
     * mIntentReceiver uses this overload for the navigation button; setNavigationIconVisible may
     * hide it again right afterwards.
     */
    public void setLeftButtonThird(@DrawableRes int resId, @Nullable View.OnClickListener clickListener) {
        mLeftButtonThird.setImageResource(resId);
        mLeftButtonThird.setOnClickListener(clickListener);
        mLeftButtonThird.setVisibility(VISIBLE);
    }

    /**
     * Show or hide navigation icon.
     */
    public void setNavigationIconVisible(boolean isEnabled) {
        // On VLine the third button is always hidden, whatever the argument.
        if (Config.isVLine()) {
            mLeftButtonThird.setVisibility(GONE);
        } else {
            mLeftButtonThird.setVisibility(isEnabled ? VISIBLE : GONE);
        }
    }

    /**
     * Shows or hides the play-state icon and swaps its image only when the playing flag changes.
     * The first call with isPlaying false therefore keeps the layout's default image.
     */
    public void setPlayStatus(boolean enabled, boolean isPlaying) {
        if (mIsPlayingStatus != isPlaying) {
            mIsPlayingStatus = isPlaying;
            mPlayingStatus.setImageResource(isPlaying ? R.drawable.ic_play_20dp : R.drawable.ic_pause_20dp);
        }
        int visibility = enabled ? VISIBLE : GONE;
        mPlayingStatus.setVisibility(visibility);
    }

    /**
     * A null drawable is ignored and the previous image stays.
     */
    public void setPlayerIconImageDrawable(@Nullable Drawable drawable) {
        if (drawable != null) {
            mStatusBarPlayerIconView.setImageDrawable(drawable);
        }
    }

    public void setPlayerIconImageResource(@DrawableRes int res) {
        setPlayerIconImageDrawable(ContextCompat.getDrawable(getContext(), res));
    }

    /**
     * Chooses the brightness icon from the current system setting. Thresholds: below 128 low,
     * below 190 medium, below 240 high, otherwise full; the values 60, 128, 190 and 255 written by
     * the click listener give the low, medium, high and full icons.
     */
    protected void setStickyBrightnessIcon() throws Settings.SettingNotFoundException {
        int iconRes;
        boolean isAuto = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) ==
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        if (isAuto) {
            iconRes = R.drawable.ic_brightness_auto;
        } else {
            final int brightness = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            if (brightness < 128) {
                iconRes = R.drawable.ic_brightness_low;
            } else if (brightness < 190) {
                iconRes = R.drawable.ic_brightness_medium;
            } else if (brightness < 240) {
                iconRes = R.drawable.ic_brightness_high;
            } else {
                iconRes = R.drawable.ic_brightness_full;
            }
        }
        mLeftButtonSecond.setImageResource(iconRes);
    }

    /**
     * Maps the stored day/night mode to its icon: OFF uses the night drawable, ON the day drawable
     * and AUTO the automatic one. Unknown values leave the current image.
     */
    protected void setStickyDayNightIcon() {
        final int dnMode = Integer.parseInt(mPref.getString(StatusBar.PREFERENCES_KEY_DAY_NIGHT_MODE, "0"));
        switch (dnMode) {
            case DAY_NIGHT_MODE_OFF:
                mLeftButtonSecond.setImageResource(R.drawable.ic_day_night_night);
                break;
            case DAY_NIGHT_MODE_ON:
                mLeftButtonSecond.setImageResource(R.drawable.ic_day_night_day);
                break;
            case DAY_NIGHT_MODE_AUTO:
                mLeftButtonSecond.setImageResource(R.drawable.ic_day_night_automatic);
                break;
        }
    }

    /**
     * A null title hides the text view; an empty string keeps it visible.
     */
    public void setTitle(@Nullable CharSequence title) {
        mTitle.setText(title);
        mTitle.setVisibility(title != null ? VISIBLE : GONE);
    }

    /**
     * Turns the second left button into the sticky toggle and registers a local receiver that
     * redraws it on each ACTION_STICKY_ICON_UPDATE. It needs init first for mActivity; each call
     * creates and registers a new receiver object, and onDestroy unregisters only the last one.
     */
    public void showStickyIcon() {
        mIsStickyIconShown = true;
        initStickyIcon();
        mStickyIconUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Logger.DEBUG) {
                    Logger.d(TAG, "onReceive\n" + Logger.intentToString(intent));
                }
                initStickyIcon();
            }
        };
        // LocalBroadcastManager keeps these broadcasts within the app process; the click listeners
        // send them through the same instance.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mStickyIconUpdateReceiver, new IntentFilter(ACTION_STICKY_ICON_UPDATE));
    }

    /**
     * Clock placement selected by setClockVisibility: none, the centred view or the right-hand
     * view.
     */
    public enum CLOCK_STATE {
        INVISIBLE, VISIBLE_CENTER, VISIBLE_RIGHT
    }
}
