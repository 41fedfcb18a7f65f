/*
 * Looks up a server base address in the default preferences by key. It falls back to the given
 * default when the key is unset, and also when App.get() returns null.
 */
package com.telvitor.dashlinq.utils;

import android.preference.PreferenceManager;

import com.telvitor.dashlinq.App;

/**
 * The base addresses of the web services the app and its plugins call. Each is a setting in the app's default
 * preferences under its own key, whose default is the address the code names; runs and tests point them at a local
 * replacement (README, "Stand-ins").
 */
public final class ServerSettings {

    private ServerSettings() {
    }

    public static String get(String key, String defaultAddress) {
        App app = App.get();
        // Without an App instance there is no Context to open preferences with.
        if (app == null) {
            return defaultAddress;
        }
        return PreferenceManager.getDefaultSharedPreferences(app).getString(key, defaultAddress);
    }
}
