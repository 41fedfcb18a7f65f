/*
 * Classifies a launched app by its package name and drives one shared NavigationBarSettings object
 * that shows, configures or hides an on-screen navigation bar. setup enables a set of buttons for
 * the app type, stores the launching intent for that type and applies the settings. reset hides
 * the bar again and, when given an Activity, toggles the hide-navigation flag 250 ms later. The
 * settings object and its Handler are created lazily together, and skipReset arms a one-shot flag
 * that makes the next reset do nothing.
 */
package com.telvitor.vline.navbar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.telvitor.config.Config;
import com.telvitor.utils.Logger;
import com.telvitor.vline.VLineManager;

public final class NavigationBar {

    private static final String TAG = "DashLinQ.NavigationBar";

    private static NavigationBarSettings sNvs;
    private static Handler sHandler;

    private static boolean sSkipReset;

    // App types: 0 = media, 1 = navigation, 2 = other
    public static int getAppType(Intent intent) {
        // A null intent or a null package stays APP_TYPE_OTHER. Matching is by case-sensitive
        // substring, with navigation tested first, so "com.example.maps.music" counts as
        // navigation and "com.example.musicbox" as media.
        int navAppType = NavigationBarSettings.APP_TYPE_OTHER;

        if (intent != null) {

            String packageName = intent.getPackage();

            if (Logger.DEBUG) {
                Logger.d(TAG, "Determine App type of package: " + ((packageName == null) ? "null" : packageName));
            }

            if (packageName != null) {
                if (packageName.contains("maps") || packageName.contains("com.tomtom.gplay.navapp") || packageName.contains("waze")) {
                    navAppType = NavigationBarSettings.APP_TYPE_NAVI;
                } else if (packageName.contains("RockVideoPlayer") || packageName.contains("media") || packageName.contains("music") ||
                        packageName.contains("video") || packageName.contains("radio")) {
                    navAppType = NavigationBarSettings.APP_TYPE_MEDIA;
                } else {
                    navAppType = NavigationBarSettings.APP_TYPE_OTHER;
                }
            } else {
                navAppType = NavigationBarSettings.APP_TYPE_OTHER;
            }
        }

        if (Logger.DEBUG) {
            Logger.d(TAG, "App type = " + navAppType);
        }

        return navAppType;
    }

    /**
     * Creates the settings and the Handler together on first use, so sHandler is set for any
     * caller that passed through here; new Handler() binds to the calling thread's Looper, so the
     * first call needs a thread that has one.
     */
    private static synchronized NavigationBarSettings getInstance() {
        if (sNvs == null) {
            sNvs = new NavigationBarSettings();
            sHandler = new Handler();
        }

        return sNvs;
    }

    /**
     * Null until setup has run with APP_TYPE_MEDIA; like the other two intent getters, it returns
     * the intent from the latest setup of that type.
     */
    public static Intent getLastMediaIntent() {
        return sLastMediaIntent;
    }

    public static String getLastNavi() {
        return getInstance().getLastNaviApp();
    }

    public static Intent getLastNaviIntent() {
        return sLastNaviIntent;
    }

    public static Intent getLastOtherIntent() {
        return sLastOtherIntent;
    }

    public static String getLastPackage() {
        return getInstance().getPackage();
    }

    public static int getLastType() {
        return getInstance().getAppType();
    }

    /**
     * The empty origin string only ends up in the reset log line.
     */
    public static void reset(Context context) {
        reset(context, "");
    }

    static private Intent sLastMediaIntent;
    static private Intent sLastNaviIntent;
    static private Intent sLastOtherIntent;

    /**
     * Flips only the hide-navigation bit and keeps every other visibility flag: with flagsBefore 0
     * the bit gets set, and with the bit present it gets cleared.
     */
    private static void sendRefreshSystemUI(Activity act) {
        final View decor = act.getWindow().getDecorView();

        final int flagsBefore = decor.getSystemUiVisibility();
        final int flagsAfter = ((flagsBefore & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0)
                ? flagsBefore & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : flagsBefore | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        Log.d(TAG, "sendRefreshSystemUI(); flagsBefore=" + flagsBefore + "; flagsAfter=" + flagsAfter);

        decor.setSystemUiVisibility(flagsAfter);
    }

    public static void setup(Context context, int appType, String packageName, Intent intent) {
        Log.d(TAG, "setup()");

        final NavigationBarSettings nvs = getInstance();
        // Button states are reset before any button is enabled, so each case below only turns
        // buttons on.
        nvs.resetAllBtns();
        nvs.setAppType(appType);
        nvs.setPackage(packageName);
        nvs.setVisible(true);

        Log.d(TAG, "locale: " + context.getResources().getConfiguration().locale.getCountry());

        boolean rightHD = false;

        // Right-hand drive is read from preferences only on VLine builds; elsewhere setAtRightSide
        // gets false.
        if (Config.isVLine()) {
            rightHD = VLineManager.getInstance().getPreferencesManager().getRightHandDrive();
        }

        nvs.setAtRightSide(rightHD);

        nvs.setFlagCropFullscreen(true);

        // An appType outside these three constants enables no button and stores no intent, but the
        // settings are still applied below.
        switch (appType) {
            case NavigationBarSettings.APP_TYPE_OTHER: {
                // Other app
                // Home, Back, Media, Up, Down
                nvs.setBtnHome(true);
                nvs.setBtnBack(true);
                nvs.setBtnMediaPanel(true);
                nvs.setBtnPageUp(true);
                nvs.setBtnPageDown(true);

                sLastOtherIntent = intent;

                Log.d(TAG, "APP_TYPE_OTHER");
            }
            break;
            case NavigationBarSettings.APP_TYPE_MEDIA: {
                // Media app
                // Home, Back, Voice, Up, Down
                nvs.setBtnHome(true);
                nvs.setBtnBack(true);
                nvs.setBtnVoiceSearch(true);
                nvs.setBtnPageUp(true);
                nvs.setBtnPageDown(true);

                sLastMediaIntent = intent;

                Log.d(TAG, "APP_TYPE_MEDIA");
            }
            break;

            case NavigationBarSettings.APP_TYPE_NAVI: {
                // Navigation app
                // Home, Voice, ZoomIn, ZoomOut, Media
                nvs.setBtnHome(true);
                nvs.setBtnVoiceSearch(true);
                nvs.setBtnZoomIn(true);
                nvs.setBtnZoomOut(true);
                nvs.setBtnMediaPanel(true);

                sLastNaviIntent = intent;

                Log.d(TAG, "APP_TYPE_NAVY");
            }
            break;
        }

        nvs.prepareToApply();
        nvs.applyAll(context);
    }

    /**
     * One-shot: only the next reset call is skipped, and that call clears the flag again.
     */
    public static void skipReset() {
        sSkipReset = true;
    }

    private static void reset(Context context, String from) {
        // getInstance runs before the skip check, so sHandler exists when postDelayed is reached
        // below.
        final NavigationBarSettings nvs = getInstance();

        if (sSkipReset) {
            sSkipReset = false;

            return;
        }

        nvs.setPackage("com.telvitor.dashlinq");
        nvs.setVisible(false);
        nvs.setFlagCropFullscreen(false);

        Log.d(TAG, "reset() " + from);

        nvs.prepareToApply();
        nvs.applyAll(context);

        // Only an Activity has a window to refresh; the posted Runnable holds the activity until
        // it runs 250 ms later on sHandler's thread.
        if (context instanceof Activity) {
            final Activity act = (Activity) context;

            sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendRefreshSystemUI(act);
                }
            }, 250);
        }
    }
}
