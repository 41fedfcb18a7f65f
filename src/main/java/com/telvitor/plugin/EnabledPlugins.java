/*
 * Builds the list of plugin package names to enable, starting with four fixed plugins and then
 * adding a set that depends on Config.isVLine(); the order of the list follows the order of the
 * add calls.
 */
package com.telvitor.plugin;

import com.telvitor.config.Config;

import java.util.ArrayList;
import java.util.List;

public class EnabledPlugins {

    public static List<String> getEnabledPlugins() {
        final List<String> result = new ArrayList<String>();

        result.add(Plugin.LOCAL.getPackage());
        result.add(Plugin.TUNEIN.getPackage());
        result.add(Plugin.GMUSIC.getPackage());

        result.add(Plugin.SPOTIFY.getPackage());

        // When isVLine is false only FINDMYCAR is added, giving five entries; otherwise A2DPSINK
        // and CARPLAY are added, giving six.
        if (!Config.isVLine()) {
            result.add(Plugin.FINDMYCAR.getPackage());
        } else {
            result.add(Plugin.A2DPSINK.getPackage());
            result.add(Plugin.CARPLAY.getPackage());
        }
        return result;
    }
}
