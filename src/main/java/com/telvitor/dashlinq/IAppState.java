package com.telvitor.dashlinq;

import android.app.Activity;

/**
 * Key names in the "app_state" preferences file. Changing a key string strands values already
 * saved under the old one, and getters then return their defaults.
 */
public interface IAppState {
    String PLAYER_OPENED = "com.telvitor.player.opened";
    String APP_STATE_FILE_NAME_SETTINGS = "app_state";
    String APP_STATE_ACTIVE_SCREEN_KEY = "active_screen";
    String APP_STATE_ACTIVE_PLAYER_KEY = "active_player";
    String APP_STATE_PLAYER_POSITION_KEY = "player_position";
    String APP_STATE_ACTIVE_SCREEN_CATEGORY_ITEM = "active_screen_category_item";
    String APP_STATE_CATEGORY_ITEM_SCROLL_POSITION = "category_item_scroll_position";
    String APP_STATE_ITEM_JSON = "app.state.item.json";
    String LAUNCHER_PAGE_POSITION = "launcher.page.position";

    /**
     * @return saved activity class, or the launcher activity class by default
     */
    Class getCurrentActivity();

    /**
     * Save to SP the class name of the current activity
     *
     * @param currentPage current activity
     */
    void setCurrentActivity(Activity currentPage);

    boolean isPlayerOpened();

    void setOpenedPlayerState(boolean isOpened);

    int getLauncherPagePosition();

    void saveLauncherPagePosition(int position);

    boolean isNeedRestoreActivity(Activity activity);
}
