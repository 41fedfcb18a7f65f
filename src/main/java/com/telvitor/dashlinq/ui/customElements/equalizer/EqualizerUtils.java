/*
 * Stores and reads the id of the last selected equalizer preset in a private SharedPreferences
 * file.
 */
package com.telvitor.dashlinq.ui.customElements.equalizer;

import android.content.Context;
import android.content.SharedPreferences;

public class EqualizerUtils {

    private static final String PREF_NAME = "eq";
    private static final String PREF_CURRENT = "current";

    public static long restoreCurrentStateId(Context context){
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Returns 0 when nothing has been saved yet, so loadData looks up id 0 first.
        return prefs.getLong(PREF_CURRENT, 0);
    }

    public static void saveCurrentStateId(Context context, long id){
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREF_CURRENT, id);
        // apply() writes asynchronously and does not report failure.
        editor.apply();
    }
}
