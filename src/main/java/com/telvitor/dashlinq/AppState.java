/*
 * Backs IAppState with one SharedPreferences object opened in the constructor. Every getter reads
 * a key with a default and logs the result; every setter logs and applies a single-key edit. The
 * current screen is stored as a class name and loaded back by reflection, and the top drawer state
 * uses one key per activity class. isNeedRestoreActivity uses no storage at all, and key names
 * other than the drawer prefix come from IAppState.
 */
package com.telvitor.dashlinq;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.telvitor.dashlinq.ui.CitySettingActivity;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.dashlinq.ui.WeatherActivity;
import com.telvitor.dashlinq.ui.activity.AboutActivity;
import com.telvitor.utils.Logger;

/**
 * Persists the current screen, the player-open flag, the top drawer state and the launcher page in
 * the private "app_state" preferences file. Writes use apply(), so later reads in this process see
 * them at once while disk writes happen in the background.
 */
public class AppState implements IAppState {

    private final static String TAG = "AppState";
    /**
     * A prefix ending in a dot; appending the activity's class name gives one boolean key per
     * activity class.
     */
    private final static String TOP_DRAWER_OPENED = "top_drawer_opened.";

    /**
     * Assigned once in the constructor; every read and edit goes through it.
     */
    private SharedPreferences mSpAppState;

    public AppState(Context context) {
        mSpAppState = context.getSharedPreferences(APP_STATE_FILE_NAME_SETTINGS, Context.MODE_PRIVATE);
    }

    @Override
    public Class getCurrentActivity() {
        // Holds the fully qualified name written by setCurrentActivity. An empty value, or a class
        // that no longer loads, logs and falls back to the launcher activity.
        String className = mSpAppState.getString(APP_STATE_ACTIVE_SCREEN_KEY, null);

        if (!TextUtils.isEmpty(className))
            try {
                Logger.d(TAG, "getCurrentActivity() = " + className);
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                // The exception is logged, and control falls through to the launcher default
                // below.
                Logger.e(e.getMessage(), e);
            }
        Logger.d(TAG, "getCurrentActivity() = null; [default]=" + Launcher.class);
        return Launcher.class;
    }

    @Override
    public int getLauncherPagePosition() {
        // 0 when no page has been saved yet.
        int position = mSpAppState.getInt(LAUNCHER_PAGE_POSITION, 0);
        Logger.d(TAG, "getLauncherPagePosition() = " + position);
        return position;
    }

    @Override
    public boolean isNeedRestoreActivity(Activity activity) {
        // Only these four screens report true; any other activity class returns false.
        Class activityClass = activity.getClass();
        // Exact class comparison: subclasses of these activities return false.
        boolean result = activityClass == Launcher.class
                || activityClass == WeatherActivity.class
                || activityClass == CitySettingActivity.class
                || activityClass == AboutActivity.class;

        Logger.d(TAG, "isNeedRestoreActivity(" + activity + ") = " + result);

        return result;
    }

    @Override
    public boolean isPlayerOpened() {
        // False until setOpenedPlayerState has stored a value.
        boolean opened = mSpAppState.getBoolean(PLAYER_OPENED, false);
        Logger.d(TAG, "isPlayerOpened() = " + opened);
        return opened;
    }

    /**
     * The top (player) drawer state is kept per activity class.
     */
    public boolean isTopDrawerViewOpened(Activity activity) {
        // Example: for the launcher the key is the prefix followed by the fully qualified name of
        // Launcher; a class with nothing stored reads false.
        return mSpAppState.getBoolean(TOP_DRAWER_OPENED + activity.getClass().getName(), false);
    }

    public void setTopDrawerViewState(Activity activity, boolean isOpened) {
        Logger.d(TAG, "setTopDrawerViewState(" + activity + ", " + isOpened + ");");
        // Builds the key the same way as isTopDrawerViewOpened; if the two differ, saved states
        // are never found again.
        mSpAppState.edit().putBoolean(TOP_DRAWER_OPENED + activity.getClass().getName(), isOpened).apply();
    }

    @Override
    public void saveLauncherPagePosition(int position) {
        Logger.d(TAG, "saveLauncherPagePosition(" + position + ");");
        // There is no range check: any int is stored and later returned as is by
        // getLauncherPagePosition.
        mSpAppState.edit().putInt(LAUNCHER_PAGE_POSITION, position).apply();
    }

    @Override
    public void setCurrentActivity(Activity currentPage) {
        Logger.d(TAG, "setCurrentActivity(" + currentPage + ");");
        // getName() yields the binary name that Class.forName accepts in getCurrentActivity.
        String className = currentPage.getClass().getName();
        // The exact runtime class is stored, so a subclass instance is restored as that subclass.
        mSpAppState.edit().putString(APP_STATE_ACTIVE_SCREEN_KEY, className).apply();
    }

    @Override
    public void setOpenedPlayerState(boolean isOpened) {
        Logger.d(TAG, "setOpenedPlayerState(" + isOpened + ");");
        mSpAppState.edit().putBoolean(PLAYER_OPENED, isOpened).apply();
    }

}
