/*
 * Static helpers. One looks up a resource string through the plugin's context and returns "---" if
 * that fails for any reason. The other returns the default locale's short date-and-time pattern.
 */
package com.telvitor.plugin.tunein.db;

import com.telvitor.plugin.tunein.Plugin;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

class TuneinUtils {

    public static String getString(int id) {
        try {
            return Plugin.getInstance().getContext().getString(id);
        } catch (Exception e) {
            return "---";
        }
    }

    public static String getLocalFormat() {
        SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT,
                Locale.getDefault());

        // The pattern is returned in localized form, written with the locale's own pattern
        // characters.
        return df.toLocalizedPattern();
    }
}
