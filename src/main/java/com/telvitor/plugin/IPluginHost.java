/*
 * Declares host-side callbacks: starting a player by plugin string, plus activation notifications.
 */
package com.telvitor.plugin;

public interface IPluginHost {
    void startPlayer(String plugin);

    void onActivated();

    void onDeactivated();
}
