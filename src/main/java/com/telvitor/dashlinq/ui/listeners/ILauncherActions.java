/*
 * Callbacks for launcher widget taps on weather, player, navigation, home and voice, plus turning
 * navigation drawer swiping on or off.
 */
package com.telvitor.dashlinq.ui.listeners;

public interface ILauncherActions {
    void onWidgetWeatherClick();

    void onWidgetPlayerClick();

    void onWidgetNavigationClick();

    void onWidgetHomeClick();

    void onWidgetVoiceActionClick();

    void onNavigationDrawerSwipeEnable(boolean enable);
}
