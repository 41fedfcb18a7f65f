/*
 * Application subclass that owns app-wide services while the app runs: a screen wake lock tied to
 * charging, text-to-speech, analytics tracking, and per-activity orientation, full-screen and
 * keyguard settings. setAppRunning(true) creates the wake lock, registers the power receiver, and
 * starts TTS if it is not ready. setAppRunning(false) releases the wake lock, unregisters the
 * receiver and shuts TTS down. TTS is handed out only after its init callback succeeds. That
 * callback also picks a language and publishes the available TTS languages to default preferences.
 * onCreate sets the static instance and installs AppStateHelper as the app state store.
 */
package com.telvitor.dashlinq;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.multidex.MultiDex;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.telvitor.aalinq.player.AppUIModule;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.config.Config;
import com.telvitor.core.player.App;
import com.telvitor.core.player.Interface.IAppUIModule;
import com.telvitor.dashlinq.service.LauncherIconService;
import com.telvitor.dashlinq.service.LocationService;
import com.telvitor.dashlinq.service.NotificationServiceCtrl;
import com.telvitor.dashlinq.ui.AppPreferences;
import com.telvitor.dashlinq.utils.LifecycleHandler;
import com.telvitor.dashlinq.utils.WeatherHelper;
import com.telvitor.utils.Logger;
import com.telvitor.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DashlinqApp extends App {

    /**
     * Assigned in onCreate; getInstance returns null before that.
     */
    private static DashlinqApp instance;
    private AppUIModule mAppUIModule = new AppUIModule();
    /**
     * Written by the TTS init listener and by shutdownTextToSpeech, and read by getTextToSpeech
     * and setAppRunning. Volatile makes each write visible across threads.
     */
    private volatile boolean isTextToSpeechInit = false;
    private KeyguardManager mKeyguardManager;
    private TextToSpeech mTTS;
    private KeyguardManager.KeyguardLock mKeyguardLock;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Wall-clock milliseconds of the last utterance start or finish. It stays 0 until an utterance
     * runs and is exposed through getTTSLastUtteranceTime.
     */
    private long mTTSLastUtteranceTime = 0;
    /**
     * True when Build.MODEL contains one of four model strings. On those devices
     * configureActivityLockKeyGuard does not dismiss a secure keyguard.
     */
    private boolean mIsHTCOneM = Build.MODEL.contains("HTC One_M8") || Build.MODEL.contains("HTC One M9") || Build.MODEL.contains("HTC 10") || Build.MODEL.contains("HTC_M10");

    /**
     * Registered only in initWakeLock, after mWakeLock has been created, and unregistered when the
     * app stops.
     */
    private final BroadcastReceiver powerReceiver = new BroadcastReceiver() {

        // Acquires the wake lock on power connect and releases it on disconnect, but only while
        // the keep-screen-on preference is set. The release is wrapped because releasing a wake
        // lock that is not held throws.
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Intent.ACTION_POWER_CONNECTED:
                    if (AppPreferences.isKeepScreenOn())
                        mWakeLock.acquire();
                    break;
                case Intent.ACTION_POWER_DISCONNECTED:
                    if (AppPreferences.isKeepScreenOn() && mWakeLock != null) {
                        try {
                            mWakeLock.release();
                        } catch (Throwable ignore) {
                        }
                    }
                    break;
            }
        }

    };
    private TextToSpeech.OnInitListener speechInitListener = new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
            if (Logger.DEBUG)
                Logger.d("TTS", "init status= " + status);

            // On ERROR the ready flag stays false, so getTextToSpeech keeps returning null.
            if (status == TextToSpeech.ERROR) {
                if (Logger.DEBUG)
                    Logger.e(TAG, "TextToSpeech.OnInitListener.onInit status == TextToSpeech.ERROR");

            } else {

                isTextToSpeechInit = true;

                // The device locale is used when the engine supports it at least at language
                // level. Otherwise, or when setting it reports missing data or no support, English
                // is used.
                int isLanguageAvailableResult = mTTS.isLanguageAvailable(Locale.getDefault());

                if (isLanguageAvailableResult == TextToSpeech.LANG_COUNTRY_AVAILABLE
                        || isLanguageAvailableResult == TextToSpeech.LANG_AVAILABLE
                        || isLanguageAvailableResult == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
                    int setLanguageResult = mTTS.setLanguage(Locale.getDefault());
                    if (Logger.DEBUG)
                        Logger.d("TTS", "Default locale= " + Locale.getDefault() + ", set language result= " + setLanguageResult);
                    if (setLanguageResult == TextToSpeech.LANG_MISSING_DATA || setLanguageResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                        mTTS.setLanguage(Locale.ENGLISH);
                        if (Logger.DEBUG)
                            Logger.d("TTS", "setLanguage " + Locale.ENGLISH);
                    }
                } else {
                    mTTS.setLanguage(Locale.ENGLISH);
                    if (Logger.DEBUG)
                        Logger.d("TTS", "setLanguage " + Locale.ENGLISH);
                }

                // Both the start and the completion of an utterance refresh the timestamp; errors
                // leave it unchanged.
                mTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                        mTTSLastUtteranceTime = System.currentTimeMillis();
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        mTTSLastUtteranceTime = System.currentTimeMillis();
                    }

                    @Override
                    public void onError(String utteranceId) {
                    }
                });

                // Registers a raw-resource sound under the earcon name "dummy_sound" so speech
                // callers can play it by that name.
                mTTS.addEarcon("dummy_sound", getPackageName(), R.raw.tts_dummy_sound_0_6s);

                getAvailableTtsLang();
            }
        }
    };

    /**
     * Keeps locales whose toString has no underscore, such as "fr" but not "fr_CA", and tests each
     * against the engine. Only an exact LANG_AVAILABLE result counts. Two parallel
     * semicolon-joined strings of display names and locale codes are stored. Both start with the
     * literal "none", so with French and German available the codes read "none;fr;de".
     */
    private void getAvailableTtsLang() {
        Locale[] availableLocales = Locale.getAvailableLocales();

        List<Locale> list = new ArrayList<>();
        for (Locale locale : availableLocales) {
            if (!locale.toString().contains("_")) {
                list.add(locale);
            }
        }

        String languagesList = "none";
        String languagesKeys = "none";

        for (Locale availableLocale : list) {
            int langResult = mTTS.isLanguageAvailable(availableLocale);
            if (langResult == TextToSpeech.LANG_AVAILABLE) {
                languagesList += ";" + availableLocale.getDisplayLanguage();
                languagesKeys += ";" + availableLocale.toString();
            }
        }

        SharedPreferences.Editor spEditor = defSharedPref.edit();
        spEditor.putString("sms_alternative_lang_available", languagesList);
        spEditor.putString("sms_alternative_lang_valuses", languagesKeys);
        spEditor.apply();
    }

    public static synchronized DashlinqApp getInstance() {
        return instance;
    }

    private void initKeyguardLock() {
    }

    /**
     * Any previous engine is shut down first, which also clears the ready flag. The new engine
     * becomes usable only when speechInitListener reports success.
     */
    private void initTextToSpeech() {
        if (Logger.DEBUG)
            Logger.d("TTS", "init");

        if (mTTS != null)
            shutdownTextToSpeech();

        mTTS = new TextToSpeech(getApplicationContext(), speechInitListener);
    }

    /**
     * Called after the parent handles a disconnect. It asks LocationService to record the position
     * only when location permission is granted.
     */
    private void rememberCarPosition() {
        if (LocationService.hasLocationPermission(this)) {
            Intent rememberCarPositionIntent = new Intent(this, LocationService.class);
            rememberCarPositionIntent.putExtra("rememberCarPosition", true);
            startService(rememberCarPositionIntent);
        }
    }

    /**
     * Clears the ready flag even when no engine exists, so getTextToSpeech returns null
     * afterwards.
     */
    private void shutdownTextToSpeech() {
        if (mTTS != null) {
            mTTS.stop();
            mTTS.shutdown();
            mTTS = null;
            if (Logger.DEBUG)
                Logger.d("TTS", "stop and shutdown");
        }
        isTextToSpeechInit = false;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs here, in attachBaseContext, before onCreate.
        MultiDex.install(this);
    }

    /**
     * Mode 0 releases the lock, 1 follows the current charging state, and 2 always acquires it;
     * other values do nothing.
     */
    public void changeWakeLockMode(int mode) {
        switch (mode) {
            case 1: {

                // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED just returns
                // the last battery intent without subscribing.
                final Intent batteryStatus = registerReceiver(null,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (batteryStatus != null) {
                    int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    // EXTRA_PLUGGED is 0 on battery and a positive plug type when connected, so
                    // USB or wireless counts too, not only AC. The missing-extra default of -1
                    // counts as unplugged.
                    boolean acCharging = plugged > 0;
                    if (acCharging)
                        mWakeLock.acquire();
                    else if (mWakeLock != null) {
                        try {
                            mWakeLock.release();
                        } catch (Throwable ignore) {
                        }
                    }
                }
            }
            break;
            case 2:
                mWakeLock.acquire();
                break;

            case 0:
                if (mWakeLock != null) {
                    try {
                        mWakeLock.release();
                    } catch (Throwable ignore) {
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void configureActivityFullScreenMode(final Activity target) {
        super.configureActivityFullScreenMode(target);

        // System bars are changed only on KitKat and newer. The isFullScreen preference picks
        // hiding or showing them, and failures are logged rather than thrown.
        if (target != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            final View decorView = target.getWindow().getDecorView();
            final boolean fullScreen = AppPreferences.isFullScreen();
            try {
                if (fullScreen)
                    hideSystemUI(decorView);
                else
                    showSystemUI(decorView);
            } catch (final Throwable t) {
                Logger.e(TAG, t.getMessage(), t);
            }
        }
    }

    public void configureActivityLockKeyGuard(Activity activity) {
        configureActivityLockKeyGuard(activity, AppPreferences.isDisablePhoneLock());
    }

    public void configureActivityLockKeyGuard(Activity activity, boolean disablePhonelock) {
        Window window = activity.getWindow();

        if (disablePhonelock) {
            // The keyguard is dismissed unless the device matches the model check and its keyguard
            // is secure. mKeyguardManager comes from onCreate.
            if (!mIsHTCOneM || !mKeyguardManager.isKeyguardSecure())
                window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    public void enableKeyguard(boolean enabled) {
    }

    @Override
    public IAppUIModule getAppUIModule() {
        return mAppUIModule;
    }

    @Override
    public synchronized Tracker getDefaultTracker() {
        // The tracker is created lazily and once; synchronized lets concurrent callers share it.
        // In debug builds analytics is opted out and in dry-run, and its logger is set to verbose.
        if (mTracker == null) {
            mAnalytics = GoogleAnalytics.getInstance(this);
            mAnalytics.setAppOptOut(Logger.DEBUG);
            mAnalytics.setDryRun(Logger.DEBUG);
            if (Logger.DEBUG)
                mAnalytics.getLogger().setLogLevel(com.google.android.gms.analytics.Logger.LogLevel.VERBOSE);

            // Config picks which analytics XML resource configures the tracker.
            int xmlResId = Config.isVLine() ? R.xml.analytics_vline : R.xml.analytics_dashlinq;
            mTracker = mAnalytics.newTracker(xmlResId);
            mTracker.enableExceptionReporting(true);
            mTracker.enableAutoActivityTracking(true);
        }
        return mTracker;
    }

    @Override
    public long getTTSLastUtteranceTime() {
        return mTTSLastUtteranceTime;
    }

    @Override
    public TextToSpeech getTextToSpeech() {
        // Returns null until init succeeds and again after shutdown.
        return isTextToSpeechInit ? mTTS : null;
    }

    @Override
    public void hideTray() {
        super.hideTray();
        // Stops the launcher icon service in every case except a non-VLine build, with premium or
        // trial access, where this app is the default launcher.
        if (Config.isVLine() || !App.get().isPremiumOrTrial() || !AppPreferences.isDashLinQDefaultLauncher())
            stopService(new Intent(this, LauncherIconService.class));
    }

    /**
     * Runs on each setAppRunning(true). It creates a screen-bright wake lock and registers
     * powerReceiver, then applies mode 1 only for premium or trial users with keep-screen-on set.
     * In all other cases it applies mode 0, which releases the lock.
     */
    public void initWakeLock() {
        PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                "keep_screen_on");

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);

        registerReceiver(powerReceiver, filter);
        int wakeLockMode = (isPremiumOrTrial() ? AppPreferences.isKeepScreenOn() : false) ? 1 : 0;
        changeWakeLockMode(wakeLockMode);
    }

    @Override
    public void onActivityResume(Activity activity) {
        super.onActivityResume(activity);

        // While rotation lock is on, stored values 0, 1, 8 and 9 map to landscape, portrait,
        // reverse landscape and reverse portrait. Any other value, including the default -1,
        // unlocks the orientation.
        if (defSharedPref.getBoolean("rotation_lock", false)) {
            switch (defSharedPref.getInt("rotation_lock_value", -1)) {
                case 0:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case 1:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case 8:
                    activity.setRequestedOrientation(8 /* reverse landscape */);
                    break;
                case 9:
                    activity.setRequestedOrientation(9 /* reverse portrait */);
                    break;
                default:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }

    @Override
    public void onCloseApp() {
        // setAppRunning(false) runs first, so the wake lock, power receiver and TTS are released
        // before services disconnect and the parent closes the app.
        setAppRunning(false);
        hideTray();
        WeatherHelper.release();
        StreamServiceConnection.getInstance().safelyDisconnectTheService();
        NotificationServiceCtrl.get().safelyDisconnectTheService();
        super.onCloseApp();
    }

    @Override
    public void onCreate() {
        Logger.setLoggingEnabled(false);
        super.onCreate();

        mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        LifecycleHandler.init(this);
        // instance and mAppState are assigned only after super.onCreate returns. Code running
        // inside the parent's onCreate does not yet see this instance or this AppStateHelper.
        instance = this;
        mAppState = new AppStateHelper(this);
    }

    @Override
    public void onGromDisconect() {
        super.onGromDisconect();
        rememberCarPosition();
    }

    @Override
    public void setAppRunning(boolean value) {
        // Teardown order: re-enable the keyguard if a lock exists, release the wake lock,
        // unregister powerReceiver, then shut down TTS. The parent is notified last in both
        // directions.
        if (!value) {

            if (mKeyguardLock != null) {
                mKeyguardLock.reenableKeyguard();
            }

            changeWakeLockMode(0);
            Utils.unregisterReceiver(this, powerReceiver);
            shutdownTextToSpeech();
        } else {
            initWakeLock();
            initKeyguardLock();
            // TTS is re-created only while the ready flag is false, so an engine that finished
            // init survives repeated starts.
            if (!isTextToSpeechInit)
                initTextToSpeech();
        }
        super.setAppRunning(value);
    }

    @Override
    public void showTray() {
        super.showTray();

        boolean dashLinQDefaultLauncher = AppPreferences.isDashLinQDefaultLauncher();

        // Starts the launcher icon service only when the quick-return preference is set and the
        // app is not both premium-or-trial and the default launcher.
        if (!App.get().isPremiumOrTrial() || !dashLinQDefaultLauncher)
            if (AppPreferences.isShowQuickReturn()) {
                startService(new Intent(this, LauncherIconService.class));
            }
    }
}
