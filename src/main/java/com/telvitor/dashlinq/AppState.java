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
    private final static String TOP_DRAWER_OPENED = "top_drawer_opened.";

    private SharedPreferences mSpAppState;

    public AppState(Context context) {
        mSpAppState = context.getSharedPreferences(APP_STATE_FILE_NAME_SETTINGS, Context.MODE_PRIVATE);
    }

    @Override
    public Class getCurrentActivity() {
        // Holds the fully qualified name written by setCurrentActivity. An empty value, or a class
        // that no longer loads, logs and falls back to the launcher activity.
        String aClass = mSpAppState.getString(APP_STATE_ACTIVE_SCREEN_KEY, null);

        if (!TextUtils.isEmpty(aClass))
            try {
                Logger.d(TAG, "getCurrentActivity() = " + aClass);
                return Class.forName(aClass);
            } catch (ClassNotFoundException e) {
                Logger.e(e.getMessage(), e);
            }
        Logger.d(TAG, "getCurrentActivity() = null; [default]=" + Launcher.class);
        return Launcher.class;
    }

    @Override
    public int getLauncherPagePosition() {
        // 0 when no page has been saved yet.
        int anInt = mSpAppState.getInt(LAUNCHER_PAGE_POSITION, 0);
        Logger.d(TAG, "getLauncherPagePosition() = " + anInt);
        return anInt;
    }

    @Override
    public boolean isNeedRestoreActivity(Activity activity) {
        Class aClass = activity.getClass();
        // Exact class comparison: subclasses of these activities return false.
        boolean result = aClass == Launcher.class
                || aClass == WeatherActivity.class
                || aClass == CitySettingActivity.class
                || aClass == AboutActivity.class;

        Logger.d(TAG, "isNeedRestoreActivity(" + activity + ") = " + result);

        return result;
    }

    @Override
    public boolean isPlayerOpened() {
        boolean aBoolean = mSpAppState.getBoolean(PLAYER_OPENED, false);
        Logger.d(TAG, "isPlayerOpened() = " + aBoolean);
        return aBoolean;
    }

    /**
     * The top (player) drawer state is kept per activity class.
     */
    public boolean isTopDrawerViewOpened(Activity activity) {
        return mSpAppState.getBoolean(TOP_DRAWER_OPENED + activity.getClass().getName(), false);
    }

    public void setTopDrawerViewState(Activity activity, boolean isOpened) {
        Logger.d(TAG, "setTopDrawerViewState(" + activity + ", " + isOpened + ");");
        mSpAppState.edit().putBoolean(TOP_DRAWER_OPENED + activity.getClass().getName(), isOpened).apply();
    }

    @Override
    public void saveLauncherPagePosition(int position) {
        Logger.d(TAG, "saveLauncherPagePosition(" + position + ");");
        mSpAppState.edit().putInt(LAUNCHER_PAGE_POSITION, position).apply();
    }

    @Override
    public void setCurrentActivity(Activity currentPage) {
        Logger.d(TAG, "setCurrentActivity(" + currentPage + ");");
        // getName() yields the binary name that Class.forName accepts in getCurrentActivity.
        String aClass = currentPage.getClass().getName();
        mSpAppState.edit().putString(APP_STATE_ACTIVE_SCREEN_KEY, aClass).apply();
    }

    @Override
    public void setOpenedPlayerState(boolean isOpened) {
        Logger.d(TAG, "setOpenedPlayerState(" + isOpened + ");");
        mSpAppState.edit().putBoolean(PLAYER_OPENED, isOpened).apply();
    }

}
