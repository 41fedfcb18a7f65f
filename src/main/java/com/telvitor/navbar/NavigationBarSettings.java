/*
 * Holds the navigation bar state as a button bitmask, a flag bitmask, a package name and an app
 * type, all inside a NavBarSet. Each getter tests one bit, and each setter sets or clears one bit
 * and leaves the rest of the mask untouched. applyAll sends the whole state as extras of an
 * ACTION_NAVBAR_UPDATE broadcast, and update reads the same extras back from such an intent, so a
 * receiving instance mirrors the sender. Both record the package as the last navigation app
 * whenever the type is APP_TYPE_NAVY.
 */
package com.telvitor.navbar;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NavigationBarSettings {
    private static final String TAG = "NavBarSettings";

    public static final String ACTION_BTN_HOME = "com.telvitor.intent.action.BTN_HOME";
    public static final String ACTION_LASTNAVI = "com.telvitor.intent.action.LASTNAVI";
    public static final String ACTION_MEDIAPANEL = "com.telvitor.intent.action.MEDIAPANEL";

    public static final String ACTION_NAVBAR_UPDATE = "com.telvitor.navbar.action.UPDATE";
    /**
     * App type values carried in the broadcast; NavigationBar.getAppType returns these.
     */
    public static final int APP_TYPE_MEDIA = 0;
    public static final int APP_TYPE_NAVY = 1;
    public static final int APP_TYPE_OTHER = 2;
    private static final String EXTRA_APP_TYPE = "EXTRA_APP_TYPE";
    private static final String EXTRA_BUTTONS_MASK = "EXTRA_BUTTONS_MASK";
    private static final String EXTRA_FLAGS_MASK = "EXTRA_FLAGS_MASK";
    /**
     * The extras keys are used only through these constants in applyAll and update, so sender and
     * receiver agree on them.
     */
    private static final String EXTRA_PACKAGE = "EXTRA_PACKAGE_MASK";
    /**
     * 24577 is 16384 + 8192 + 1: the navigate, media panel and home bits.
     */
    private static final int BTNS_DEFAULT = 24577;
    /**
     * 2 is FLAG_VISIBLE alone: visible, left side, no crop.
     */
    private static final int FLAGS_DEFAULT = 2;
    /**
     * Each button takes one distinct bit from 0 to 14. Bit 8 is sub volume, bit 9 power, bit 11
     * rotation and bit 12 menu, so the order of declarations here is not the bit order.
     */
    private static final int BTN_HOME_MASK = 1;
    private static final int BTN_BACK_MASK = 1 << 1;
    private static final int BTN_RECENT_MASK = 1 << 2;
    private static final int BTN_ZOOM_IN_MASK = 1 << 3;
    private static final int BTN_ZOOM_OUT_MASK = 1 << 4;
    private static final int BTN_VOICE_SEARCH_MASK = 1 << 5;
    private static final int BTN_HIDE_BAR_MASK = 1 << 6;
    private static final int BTN_SCREENSHOT_MASK = 1 << 7;
    private static final int BTN_POWER_MASK = 1 << 9;
    private static final int BTN_SUB_VOLUME_MASK = 1 << 8;
    private static final int BTN_ADD_VOLUME_MASK = 1 << 10;
    private static final int BTN_MENU_MASK = 1 << 12;
    private static final int BTN_ROTATION_MASK = 1 << 11;
    private static final int BTN_MEDIA_PANEL_MASK = 1 << 13;
    private static final int BTN_NAVIGATE_MASK = 1 << 14;
    /**
     * Flag bits live in a separate mask: bit 0 right side, bit 1 visible, bit 2 crop fullscreen.
     */
    private static final int FLAG_ATRIGHT = 1;
    private static final int FLAG_VISIBLE = 1 << 1;
    private static final int FLAG_CROP_FULLSCREEN = 1 << 2;
    /**
     * Empty until a state with the navigation type is applied or received.
     */
    private String mLastNaviApp = "";
    /**
     * Only ever true; nothing in this class assigns it.
     */
    private boolean mHasCustomNavigationBar = true;
    private NavBarSet mNavBarProperties;

    public NavigationBarSettings() {
        mNavBarProperties = new NavBarSet();
    }

    public void applyAll(Context ctx) {
        // Carries the current masks, package and type; update on the receiving side parses exactly
        // these extras.
        Intent i = new Intent(ACTION_NAVBAR_UPDATE);
        i.putExtra(EXTRA_BUTTONS_MASK, mNavBarProperties.nButtonsMask);
        i.putExtra(EXTRA_FLAGS_MASK, mNavBarProperties.nFlagsMask);
        i.putExtra(EXTRA_PACKAGE, mNavBarProperties.sPackage);
        i.putExtra(EXTRA_APP_TYPE, mNavBarProperties.nType);
        ctx.sendBroadcast(i);
        // The last navigation app is recorded only here and in update, not in setPackage, so it
        // changes only once a state is applied.
        if (mNavBarProperties.nType == APP_TYPE_NAVY) {
            mLastNaviApp = mNavBarProperties.sPackage;
        }
        Log.d(TAG, "applyAll: sendBroadcast(intent). context: " + ctx + "; intent:" + i);
    }

    public int getAppType() {
        return mNavBarProperties.nType;
    }

    public boolean getAtRightSide() {
        return (mNavBarProperties.nFlagsMask & FLAG_ATRIGHT) == FLAG_ATRIGHT;
    }

    public boolean getBtnAddVolume() {
        return (mNavBarProperties.nButtonsMask & BTN_ADD_VOLUME_MASK) == BTN_ADD_VOLUME_MASK;
    }

    public boolean getBtnBack() {
        return (mNavBarProperties.nButtonsMask & BTN_BACK_MASK) == BTN_BACK_MASK;
    }

    public boolean getBtnHideBar() {
        return (mNavBarProperties.nButtonsMask & BTN_HIDE_BAR_MASK) == BTN_HIDE_BAR_MASK;
    }

    public boolean getBtnHome() {
        return (mNavBarProperties.nButtonsMask & BTN_HOME_MASK) == BTN_HOME_MASK;
    }

    public boolean getBtnMediaPanel() {
        return (mNavBarProperties.nButtonsMask & BTN_MEDIA_PANEL_MASK) == BTN_MEDIA_PANEL_MASK;
    }

    public boolean getBtnMenu() {
        return (mNavBarProperties.nButtonsMask & BTN_MENU_MASK) == BTN_MENU_MASK;
    }

    public boolean getBtnNavigate() {
        return (mNavBarProperties.nButtonsMask & BTN_NAVIGATE_MASK) == BTN_NAVIGATE_MASK;
    }

    public boolean getBtnPower() {
        return (mNavBarProperties.nButtonsMask & BTN_POWER_MASK) == BTN_POWER_MASK;
    }

    public boolean getBtnRecents() {
        return (mNavBarProperties.nButtonsMask & BTN_RECENT_MASK) == BTN_RECENT_MASK;
    }

    public boolean getBtnRotation() {
        return (mNavBarProperties.nButtonsMask & BTN_ROTATION_MASK) == BTN_ROTATION_MASK;
    }

    public boolean getBtnScreenshot() {
        return (mNavBarProperties.nButtonsMask & BTN_SCREENSHOT_MASK) == BTN_SCREENSHOT_MASK;
    }

    public boolean getBtnSubVolume() {
        return (mNavBarProperties.nButtonsMask & BTN_SUB_VOLUME_MASK) == BTN_SUB_VOLUME_MASK;
    }

    public boolean getBtnVoiceSearch() {
        return (mNavBarProperties.nButtonsMask & BTN_VOICE_SEARCH_MASK) == BTN_VOICE_SEARCH_MASK;
    }

    public boolean getBtnZoomIn() {
        return (mNavBarProperties.nButtonsMask & BTN_ZOOM_IN_MASK) == BTN_ZOOM_IN_MASK;
    }

    public boolean getBtnZoomOut() {
        return (mNavBarProperties.nButtonsMask & BTN_ZOOM_OUT_MASK) == BTN_ZOOM_OUT_MASK;
    }

    public boolean getCropFullscreen() {
        return (mNavBarProperties.nFlagsMask & FLAG_CROP_FULLSCREEN) == FLAG_CROP_FULLSCREEN;
    }

    /**
     * Buttons fill the low 32 bits and flags the high 32. The cast must come before the shift,
     * because Java shifts an int by only the low five bits of the count, so an int shifted by 32
     * is not shifted at all. With the defaults, 2 << 32 is 8589934592, and adding 24577 gives
     * 8589959169.
     */
    public long getFullState() {
        return mNavBarProperties.nButtonsMask | ((long) mNavBarProperties.nFlagsMask << 32);
    }

    public boolean getHasCustomNavigationBar() {
        return mHasCustomNavigationBar;
    }

    public String getLastNaviApp() {
        return mLastNaviApp;
    }

    public String getPackage() {
        return mNavBarProperties.sPackage;
    }

    public boolean getVisible() {
        return (mNavBarProperties.nFlagsMask & FLAG_VISIBLE) == FLAG_VISIBLE;
    }

    /**
     * Sets the button mask to 0, not to BTNS_DEFAULT; flags, package and type are kept.
     */
    public void resetAllBtns() {
        mNavBarProperties.nButtonsMask = 0;
    }

    public void setAppType(int type) {
        mNavBarProperties.nType = type;
    }

    public void setAtRightSide(boolean right) {
        int nFlags = mNavBarProperties.nFlagsMask;
        // Example: flags 2 with right true become 3, and with right false 3 goes back to 2.
        mNavBarProperties.nFlagsMask = right ? nFlags | FLAG_ATRIGHT : nFlags & ~FLAG_ATRIGHT;
    }

    /**
     * Every button setter follows this pattern: OR the bit in to enable and AND with its
     * complement to disable, so repeating a call with the same value changes nothing.
     */
    public void setBtnAddVolume(boolean enabled) {
        int buttons = mNavBarProperties.nButtonsMask;
        mNavBarProperties.nButtonsMask = enabled ? buttons | BTN_ADD_VOLUME_MASK : buttons & ~BTN_ADD_VOLUME_MASK;
    }

    public void setBtnBack(boolean enabled) {
        int buttons = mNavBarProperties.nButtonsMask;
        mNavBarProperties.nButtonsMask = enabled ? buttons | BTN_BACK_MASK : buttons & ~BTN_BACK_MASK;
    }

    public void setBtnHideBar(boolean enabled) {
        int buttons = mNavBarProperties.nButtonsMask;
        mNavBarProperties.nButtonsMask = enabled ? buttons | BTN_HIDE_BAR_MASK : buttons & ~BTN_HIDE_BAR_MASK;
    }

    public void setBtnHome(boolean enabled) {
        int buttons = mNavBarProperties.nButtonsMask;
        mNavBarProperties.nButtonsMask = enabled ? buttons | BTN_HOME_MASK : buttons & ~BTN_HOME_MASK;
    }

    public void setBtnMediaPanel(boolean enabled) {
        int buttons = mNavBarProperties.nButtonsMask;
        mNavBarProperties.nButtonsMask = enabled ? buttons | BTN_MEDIA_PANEL_MASK : buttons & ~BTN_MEDIA_PANEL_MASK;
    }

    public void setBtnMenu(boolean enabled) {
        int buttons = mNavBarProperties.nButtonsMask;
        mNavBarProperties.nButtonsMask = enabled ? buttons | BTN_MENU_MASK : buttons & ~BTN_MENU_MASK;
    }

    public void setBtnNavigate(boolean enabled) {
        int buttons = mNavBarProperties.nButtonsMask;
        mNavBarProperties.nButtonsMask = enabled ? buttons | BTN_NAVIGATE_MASK : buttons & ~BTN_NAVIGATE_MASK;
    }

    public void setBtnPower(boolean enabled) {
        int buttons = mNavBarProperties.nButtonsMask;
        mNavBarProperties.nButtonsMask = enabled ? buttons | BTN_POWER_MASK : buttons & ~BTN_POWER_MASK;
    }

    public void setBtnRecents(boolean enabled) {
        int buttons = mNavBarProperties.nButtonsMask;
        mNavBarProperties.nButtonsMask = enabled ? buttons | BTN_RECENT_MASK : buttons & ~BTN_RECENT_MASK;
    }

    public void setBtnRotation(boolean enabled) {
        int buttons = mNavBarProperties.nButtonsMask;
        mNavBarProperties.nButtonsMask = enabled ? buttons | BTN_ROTATION_MASK : buttons & ~BTN_ROTATION_MASK;
    }

    public void setBtnScreenshot(boolean enabled) {
        int buttons = mNavBarProperties.nButtonsMask;
        mNavBarProperties.nButtonsMask = enabled ? buttons | BTN_SCREENSHOT_MASK : buttons & ~BTN_SCREENSHOT_MASK;
    }

    public void setBtnSubVolume(boolean enabled) {
        int buttons = mNavBarProperties.nButtonsMask;
        mNavBarProperties.nButtonsMask = enabled ? buttons | BTN_SUB_VOLUME_MASK : buttons & ~BTN_SUB_VOLUME_MASK;
    }

    public void setBtnVoiceSearch(boolean enabled) {
        int buttons = mNavBarProperties.nButtonsMask;
        mNavBarProperties.nButtonsMask = enabled ? buttons | BTN_VOICE_SEARCH_MASK : buttons & ~BTN_VOICE_SEARCH_MASK;
    }

    public void setBtnZoomIn(boolean enabled) {
        int buttons = mNavBarProperties.nButtonsMask;
        mNavBarProperties.nButtonsMask = enabled ? buttons | BTN_ZOOM_IN_MASK : buttons & ~BTN_ZOOM_IN_MASK;
    }

    public void setBtnZoomOut(boolean enabled) {
        int buttons = mNavBarProperties.nButtonsMask;
        mNavBarProperties.nButtonsMask = enabled ? buttons | BTN_ZOOM_OUT_MASK : buttons & ~BTN_ZOOM_OUT_MASK;
    }

    public void setFlagCropFullscreen(boolean enabled) {
        int nFlags = mNavBarProperties.nFlagsMask;
        mNavBarProperties.nFlagsMask = enabled ? nFlags | FLAG_CROP_FULLSCREEN : nFlags & ~FLAG_CROP_FULLSCREEN;
    }


    public void setPackage(String pckg) {
        // Null becomes an empty string, so a package set here is never null in the broadcast.
        if (pckg == null) {
            pckg = "";
        }
        mNavBarProperties.sPackage = pckg;
    }

    public void setVisible(boolean enabled) {
        int nFlags = mNavBarProperties.nFlagsMask;
        mNavBarProperties.nFlagsMask = enabled ? nFlags | FLAG_VISIBLE : nFlags & ~FLAG_VISIBLE;
    }

    /**
     * Intents with any other action are ignored, and a matching intent replaces the whole state at
     * once rather than merging into it.
     */
    public void update(Intent intent) {
        Log.d(TAG, "update(intent). intent:" + intent);
        if (ACTION_NAVBAR_UPDATE.equals(intent.getAction())) {
            // Missing extras fall back to the defaults, so an update intent with no extras
            // restores the starting masks and type. The package becomes null in that case, because
            // getStringExtra returns null when the key is absent.
            mNavBarProperties.nButtonsMask = intent.getIntExtra(EXTRA_BUTTONS_MASK, BTNS_DEFAULT);
            mNavBarProperties.nFlagsMask = intent.getIntExtra(EXTRA_FLAGS_MASK, FLAGS_DEFAULT);
            mNavBarProperties.sPackage = intent.getStringExtra(EXTRA_PACKAGE);
            mNavBarProperties.nType = intent.getIntExtra(EXTRA_APP_TYPE, APP_TYPE_OTHER);

            // Same rule as in applyAll, so sender and receiver track the same last navigation app.
            if (mNavBarProperties.nType == APP_TYPE_NAVY) {
                mLastNaviApp = mNavBarProperties.sPackage;
            }

        }
    }

    /**
     * Non-static inner class, so each instance belongs to its NavigationBarSettings. Buttons,
     * flags and type start at the same defaults that update uses for missing extras.
     */
    private class NavBarSet {
        public int nButtonsMask;
        public int nFlagsMask;
        public String sPackage;
        public int nType;

        public NavBarSet() {
            this.nButtonsMask = BTNS_DEFAULT;
            this.nFlagsMask = FLAGS_DEFAULT;
            this.sPackage = "";
            this.nType = APP_TYPE_OTHER;
        }
    }
}
