package com.telvitor;

/**
 * These are the constants, which are common to the DashLinq application.
 */
public interface Constant {

    /**
     * Format of an URL to an advertisement frame.
     * Should use a frame number as a parameter to the format method.
     */
    String ADS_URL_FRAME_PATTERN = "http://vendor.example/dashlinq/ad/frame%d.jpg";

    /**
     * Default advertisement link
     */
    String ADS_WIRELINQ_URL = "http://www.vendor.example/g.php?r=dT13aXJlbGlucSZzPWQ=";

    /**
     * A link to the home page
     */
    String HOME_PAGE_LINK = "http://www.vendor.example/g.php?r=dT0mcz1k";

    /**
     * A "learn more" link
     */
    String LEARN_MORE_LINK = "http://www.vendor.example/g.php?r=dT13aXJlbGlucSZzPWQ";

    /**
     * Key and action strings below are matched by their exact value, so a constant can be renamed
     * but its string cannot change without breaking senders and receivers.
     */
    String KEY_LOCALE = "key_locale";

    String SOURCE = "source";

    String KEY_RESULT = "key_result";

    /**
     * The key stored in the intent is "EXTRA_BROADCAST_VALUE", not the constant's name, so both
     * sides must use this constant.
     */
    String EXTRA_BROADCAST_ACTION = "EXTRA_BROADCAST_VALUE";

    String EXTRA_PLUGIN_PACKAGE = "EXTRA_PLUGIN_PACKAGE";

    String EXTRA_PLUGIN_NOPLAYER = "EXTRA_PLUGIN_NOPLAYER";

    String ACTION_START_BROADCAST = "com.telvitor.action.START_BROADCAST";

    String ACTION_START_PLUGIN = "com.telvitor.action.START_PLUGIN";

    String ACTION_PLUGIN_READY_STATUS_CHANGED = "com.telvitor.action.PLUGIN_READY_STATUS_CHANGED";

    String UPDATE_UI = "com.telvitor.action.UPDATE_UI";

    /**
     * One minute in milliseconds.
     */
    long MINUTE_MILLIS = 60000;

    String APP_GOOGLE_MAPS_PKG = "com.google.android.apps.maps";
    String APP_GOOGLE_MAPS_NAVIGATION_PARAMETERS = "google.navigation:mode=d&entry=fnls";
    /**
     * Same driving-mode navigation URI as above, with a "/?" path and free=1 added.
     */
    String APP_GOOGLE_MAPS_NAVIGATION_PARAMETERS_FOR_ENABLE_DRIVING_MODE = "google.navigation:/?free=1&mode=d&entry=fnls";

    String NEED_CHANGE_GMAPS_ON_DRIVING = "com.telvitor.dashlinq.need.change.maps.on.driving";
    String SHORTCUT_DRIVING_ACTIVITY = "com.google.android.apps.gmm.navigation.ui.freenav.shortcut.FreeNavCreateShortcutActivity";

    String KEY_NEED_CHANGE_ICON_INTO_LAUNCHER = "NEED_CHANGE_ICON_INTO_LAUNCHER";

    /**
     * Action names for navigation state broadcasts; the enabled flag and the app package travel
     * under the two extra keys below.
     */
    String NOTIFICATION_SERVICE_NAVIGATION_ACTION = "com.telvitor.dashlinq.NAVIGATION_ENABLED";
    String NOTIFICATION_SERVICE_NAVIGATION_REQUEST_STATE = "com.telvitor.dashlinq.REQUEST_NAVIGATION_STATE";
    String NOTIFICATION_SERVICE_NAVIGATION_ENABLED_KEY = "enabled";
    String NOTIFICATION_SERVICE_NAVIGATION_APP_PKG = "navigation.app.pkg";
}
