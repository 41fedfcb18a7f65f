/*
 * Answers device-dependent layout questions for a VLine head unit by looking at Build.MODEL and,
 * for the wide variant, at the display width. isVLine detects the model family and caches it in
 * static fields; setVLine can override that result and release can reset it. getVLineVersion
 * classifies the model by substring, isLex9 adds a screen-width check, and the page, row and
 * column getters pick their numbers from these in a fixed order. All state is static, so every
 * caller in the process shares one answer.
 */
package com.telvitor.config;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.telvitor.utils.Logger;

import java.util.Locale;

public final class Config {

    public static final String VLINE_MODEL_NUMBER = "vline";
    public static final String VLINE_SYSTEM_UPDATE = "com.telvitor.vline.VLINE_SYSTEM_UPDATE";
    public static final int VLINE_FLAG_ACTIVITY_LAUNCH_DOCKED = 0x00000800;

    private static final int DEFAULT_ROWS_INTO_PAGE = 4;
    private static final int DEFAULT_COLUMNS_INTO_PAGE = 2;
    private static final int VLINE_LEX9_ROWS_INTO_PAGE = 5;
    private static final int VLINE_LEX9_COLUMNS_INTO_PAGE = 2;
    private static final int VLINE_LITE_ROWS_INTO_PAGE = 4;
    private static final int VLINE_LITE_COLUMNS_INTO_PAGE = 2;
    private static final int VLINE_LEX9_RESOLUTION_WIDTH = 1280;
    private static final int DEFAULT_PAGES = 2;
    private static final int VLINE_LITE_PAGES = 2;
    private static final int VLINE_LEX9_PAGES = 2;
    /**
     * Set by isVLine or setVLine, and only meaningful while mIsInit is true.
     */
    private static boolean mIsVLine = false;
    private static boolean mIsInit = false;
    /**
     * Once a width of 1280 pixels has been measured this stays true, because isLex9 only measures
     * again while it is false.
     */
    private static boolean mIsWideScreen = false;

    public static boolean isAllowedSidePanel() {
        return isVLine();
    }

    public static boolean isAllowedSidePanelIcons() {
        return isVLine();
    }

    public static int getColumnsIntoPage(Context context) {
        // Lex9 is tested before Lite, so a wide display takes priority over the Lite model check;
        // every other device, VLine or not, gets the defaults.
        if (isLex9(context)) {
            return VLINE_LEX9_COLUMNS_INTO_PAGE;
        } else if (isVLineLite()) {
            return VLINE_LITE_COLUMNS_INTO_PAGE;
        } else {
            return DEFAULT_COLUMNS_INTO_PAGE;
        }
    }

    public static int getItemsOnPage(Context context) {
        // On a Lex9 display, 2 columns times 5 rows gives 10 items per page; elsewhere 2 times 4
        // gives 8.
        return getColumnsIntoPage(context) * getRowsIntoPage(context);
    }

    public static int getPages(Context context) {
        if (isLex9(context)) {
            return VLINE_LEX9_PAGES;
        } else if (isVLineLite()) {
            return VLINE_LITE_PAGES;
        } else {
            return DEFAULT_PAGES;
        }
    }

    public static int getRowsIntoPage(Context context) {
        if (isLex9(context)) {
            return VLINE_LEX9_ROWS_INTO_PAGE;
        } else if (isVLineLite()) {
            return VLINE_LITE_ROWS_INTO_PAGE;
        } else {
            return DEFAULT_ROWS_INTO_PAGE;
        }
    }

    public static VLINE_VERSION getVLineVersion() {
        // The order matters because these are substring tests: "vline2 o" has to come before
        // "vline2", and "vline lite2" before "vline lite", or the longer model would land in the
        // shorter branch. "VLine Lite2" lowercases to "vline lite2", misses the first three tests
        // and returns VLITE2. Anything unmatched, including non-VLine devices, returns V1.
        if (Build.MODEL.toLowerCase(Locale.ENGLISH).contains("vline r2")) {
            return VLINE_VERSION.V1R2;
        } else if (Build.MODEL.toLowerCase(Locale.ENGLISH).contains("vline2 o")) {
            return VLINE_VERSION.V2_O;
        } else if (Build.MODEL.toLowerCase(Locale.ENGLISH).contains("vline2")) {
            return VLINE_VERSION.V2;
        } else if (Build.MODEL.toLowerCase(Locale.ENGLISH).contains("vline lite2")) {
            return VLINE_VERSION.VLITE2;
        } else if (Build.MODEL.toLowerCase(Locale.ENGLISH).contains("vline lite")) {
            return VLINE_VERSION.VLITE;
        } else {
            return VLINE_VERSION.V1;
        }
    }

    private static boolean isLex9(Context context) {
        if (isVLine()) {
            if (!mIsWideScreen) {
                // The real size covers the whole display; without a WindowManager, the system
                // resources' display metrics are used instead.
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) {
                    Display display = wm.getDefaultDisplay();
                    Point metrics = new Point();
                    display.getRealSize(metrics);
                    mIsWideScreen = (metrics.x == VLINE_LEX9_RESOLUTION_WIDTH);
                } else {
                    DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
                    mIsWideScreen = (displayMetrics.widthPixels == VLINE_LEX9_RESOLUTION_WIDTH);
                }
            }
            return mIsWideScreen;
        }
        return false;
    }

    public static boolean isVLine() {
        // Detection runs once, and later calls return the cached value until release clears
        // mIsInit. The English locale keeps the lowercasing independent of the device language.
        if (!mIsInit) {
            if (Logger.DEBUG)
                Logger.i("Config", "Model: " + Build.MODEL);
            mIsVLine = Build.MODEL.toLowerCase(Locale.ENGLISH).startsWith(VLINE_MODEL_NUMBER);
            mIsInit = true;
        }
        return mIsVLine;
    }

    public static boolean isVLineLite() {
        return (getVLineVersion() == VLINE_VERSION.VLITE || getVLineVersion() == VLINE_VERSION.VLITE2);
    }

    public static boolean isVLineLite1() {
        return getVLineVersion() == VLINE_VERSION.VLITE;
    }

    public static boolean isVLineLite2() {
        return getVLineVersion() == VLINE_VERSION.VLITE2;
    }

    public static boolean isWideScreenVLine(Context context) {
        return isLex9(context);
    }

    /**
     * The same as ScreenManager.lockOrientationLandscape, kept here so that the config layer needs
     * nothing of the app.
     */
    public static void lockOrientationLandscape(Activity activity) {
        try {
            // A change is requested only when the orientation differs; any failure is swallowed
            // and logged only in debug builds.
            if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } catch (Exception e) {
            if (Logger.DEBUG) {
                Logger.e("lockOrientationLandscape", e);
            }
        }
    }

    public static void release() {
        // Only the init flag is cleared: the next isVLine call reads the model again and
        // overwrites mIsVLine, while mIsWideScreen keeps its value.
        mIsInit = false;
    }

    public static void setVLine(boolean isVLine) {
        // Marking the flag as initialised stops isVLine from replacing this forced value with
        // model detection until release is called.
        mIsInit = true;
        mIsVLine = isVLine;
    }

    public enum VLINE_VERSION {
        V1, V1R2, V2, V2_O, VLITE, VLITE2
    }

}
