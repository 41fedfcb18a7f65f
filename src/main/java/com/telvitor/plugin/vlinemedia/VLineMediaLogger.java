/*
 * Writes Android debug and error lines under the caller's module tag, prefixed with "#" and this
 * logger's name; enabled records whether Logger.DEBUG or the force flag was set at construction.
 */
package com.telvitor.plugin.vlinemedia;

import android.util.Log;

import com.telvitor.utils.Logger;

public class VLineMediaLogger {

    private String tag;
    boolean forceDebug;
    public boolean enabled;

    public VLineMediaLogger(String name, boolean forceEnable) {
        this.tag = name;
        forceDebug = forceEnable;
        enabled = Logger.DEBUG || forceDebug;
    }

    public void logDebug(String moduleName, String text) {
        Log.d(moduleName, "#" + tag + " " + text);
    }

    public void logError(String moduleName, String text) {
        Log.e(moduleName, "#" + tag + " " + text);
    }
}
