/*
 * Static front end for one shared NavigationBarSettings, created on first use. getAppType sorts an
 * intent into media, navigation or other by substrings of its package. setup sets the buttons for
 * that type, the bar side from the locale country, and the visible and crop flags; it then
 * remembers the intent for that type and broadcasts. reset hides the bar and broadcasts, unless
 * the bar is already hidden or skipReset has asked to let one reset pass.
 */
package com.telvitor.navbar;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

public class NavigationBar {

    private static final String TAG = "DashLinQ.NavigationBar";

    private static NavigationBarSettings sNvs = null;
    private static boolean sSkipReset = false;

    private static Intent sLastNaviIntent = null;
    private static Intent sLastMediaIntent = null;
    private static Intent sLastOtherIntent = null;

    /**
     * Matching is case-sensitive and navigation wins: "org.example.maps" gives NAVY,
     * "org.example.musicbox" gives MEDIA, and a null intent or package gives OTHER.
     */
    public static int getAppType(Intent intent) {
        if (intent != null) {
            String pckg = intent.getPackage();
            if (pckg != null) {
                if (pckg.contains("maps") || pckg.contains("waze")) {
                    return NavigationBarSettings.APP_TYPE_NAVY;
                } else if (pckg.contains("RockVideoPlayer") ||
                        pckg.contains("media") ||
                        pckg.contains("music") ||
                        pckg.contains("video") ||
                        pckg.contains("radio")) {
                    return NavigationBarSettings.APP_TYPE_MEDIA;
                }
            }
        }
        return NavigationBarSettings.APP_TYPE_OTHER;
    }

    /**
     * Synchronized so that concurrent first calls do not build two instances.
     */
    private static synchronized NavigationBarSettings getInstance() {
        if (sNvs == null) {
            sNvs = new NavigationBarSettings();
        }
        return sNvs;
    }

    public static Intent getLastMediaIntent() {
        return sLastMediaIntent;
    }

    public static String getLastNavi() {
        // Set by applyAll or update only when the applied type is navigation.
        return getInstance().getLastNaviApp();
    }

    public static Intent getLastNaviIntent() {
        return sLastNaviIntent;
    }

    public static Intent getLastOtherIntent() {
        return sLastOtherIntent;
    }

    public static void reset(Context ctx) {
        // nothing to reset while the bar is hidden
        NavigationBarSettings nvs = getInstance();
        if (!nvs.getVisible())
            return;

        // One reset consumes the skip flag, but only a reset that finds the bar visible; a reset
        // while the bar is hidden leaves the flag set.
        if (sSkipReset) {
            sSkipReset = false;
            return;
        }

        // Clears the buttons and the visible and crop flags; app type, package and the side flag
        // stay as they were.
        nvs.resetAllBtns();
        nvs.setVisible(false);
        nvs.setFlagCropFullscreen(false);

        Log.d(TAG, "reset()");

        nvs.applyAll(ctx);
    }

    public static void setup(Context ctx, int appType, String pckg, Intent intent) {

        NavigationBarSettings nvs = getInstance();
        // Starting from no buttons keeps the previous app type's buttons from carrying over.
        nvs.resetAllBtns();

        nvs.setAppType(appType);
        nvs.setPackage(pckg);
        nvs.setVisible(true);
        Configuration cfg = ctx.getResources().getConfiguration();
        String sLocale = cfg.locale.getCountry();
        Log.d(TAG, "locale: " + sLocale);
        // getCountry gives an empty string when the locale has no country, which puts the bar on
        // the left.
        nvs.setAtRightSide(sLocale.equals("AU") || sLocale.equals("GB") || sLocale.equals("JP"));
        nvs.setFlagCropFullscreen(true);

        // An app type outside the three constants leaves no buttons set but still broadcasts with
        // the visible flag on.
        switch (appType) {
            case NavigationBarSettings.APP_TYPE_MEDIA:
                nvs.setBtnHome(true);
                nvs.setBtnNavigate(true);
                nvs.setBtnVoiceSearch(true);

                sLastMediaIntent = intent;

                break;

            case NavigationBarSettings.APP_TYPE_NAVY:
                nvs.setBtnHome(true);
                nvs.setBtnVoiceSearch(true);
                nvs.setBtnZoomIn(true);
                nvs.setBtnZoomOut(true);
                nvs.setBtnMediaPanel(true);
                nvs.setFlagCropFullscreen(true);

                sLastNaviIntent = intent;

                break;

            case NavigationBarSettings.APP_TYPE_OTHER:
                nvs.setBtnHome(true);
                nvs.setBtnNavigate(true);
                nvs.setBtnMediaPanel(true);

                sLastOtherIntent = intent;

                break;

        }

        Log.d(TAG, "setup()");

        nvs.applyAll(ctx);
    }

    public static void skipReset() {
        sSkipReset = true;
    }

}
