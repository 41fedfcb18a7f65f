/*
 * Builds the start intent for a plugin from its package, and maps package names with the prefix
 * below to the package of the PluginID whose short name matches. comparePackages applies that
 * mapping to both sides before comparing them.
 */
package com.telvitor.dashlinq.utils;

import android.content.Intent;
import android.text.TextUtils;

import com.telvitor.Constant;
import com.telvitor.plugin.PluginID;

/**
 * Plugin packages in launcher items and start intents.
 */
public class PluginsUtils {

    private static final String OLD_PACKAGE_PREFIX = "com.telvitor.";

    /**
     * The intent that starts a plugin from the launcher (apps grid, shortcuts, splash).
     */
    public static Intent getPluginStartIntent(String pluginPackage) {
        // The package travels as an extra, not as the intent's component, so whatever handles
        // ACTION_START_PLUGIN picks how the plugin starts.
        Intent intent = new Intent(Constant.ACTION_START_PLUGIN);
        intent.putExtra(Constant.EXTRA_PLUGIN_PACKAGE, pluginPackage);
        return intent;
    }

    /**
     * Earlier versions named the plugins "com.telvitor." + short name ("com.telvitor.aalinq",
     * "com.telvitor.glinq", "com.telvitor.tunein", ...; see connect.tools.Plugin). Such a package is
     * mapped to today's plugin package; any other is returned as it is.
     */
    public static String translateFromOldPackage(String pluginPackage) {
        // A null package, and any package without the prefix, skips the lookup and is returned
        // unchanged.
        if (pluginPackage != null && pluginPackage.startsWith(OLD_PACKAGE_PREFIX)) {
            // For example, "com.telvitor.abc" yields the short name "abc". If some PluginID's
            // getName equals "abc", its getPackage is returned; otherwise the input is returned
            // unchanged.
            String name = pluginPackage.substring(OLD_PACKAGE_PREFIX.length());
            for (PluginID id : PluginID.values()) {
                if (id.getName().equals(name)) {
                    return id.getPackage();
                }
            }
        }
        return pluginPackage;
    }

    /**
     * Whether two packages name the same plugin, old package names included.
     */
    public static boolean comparePackages(String package1, String package2) {
        // TextUtils.equals treats two nulls as equal and a single null as different, so null
        // packages need no separate check.
        return TextUtils.equals(translateFromOldPackage(package1), translateFromOldPackage(package2));
    }
}
