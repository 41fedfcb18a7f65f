/*
 * Reads pref_stt_engine from the default shared preferences and resolves it to an Engine, first as
 * an ordinal index and then as an enum name matched without regard to case.
 */
package com.telvitor.dashlinq.speechtotext;

import android.content.Context;
import android.preference.PreferenceManager;

import com.telvitor.utils.Logger;

/**
 * The speech engine chosen in the "pref_stt_engine" preference (an engine name or its index),
 * GOOGLE when none is chosen.
 */
public class EngineUtils {
    private static final String TAG = EngineUtils.class.getSimpleName();
    public static final String PREF_STT_ENGINE = "pref_stt_engine";

    /**
     * @return the engine, or null when the stored value names none
     */
    public static IRecognitionEngine.Engine getDefaultSpeechEngine(Context context) {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_STT_ENGINE, null);
        // Missing or empty means nothing was chosen, so GOOGLE is returned.
        if (value == null || value.isEmpty()) {
            return IRecognitionEngine.Engine.GOOGLE;
        }
        IRecognitionEngine.Engine[] engines = IRecognitionEngine.Engine.values();
        try {
            // A number is taken as the ordinal. "0" gives GOOGLE, while "1" or "-1" is out of
            // range and returns null here without the warning below.
            int index = Integer.parseInt(value);
            return index >= 0 && index < engines.length ? engines[index] : null;
        } catch (NumberFormatException e) {
            // Not a number: it is matched by name, ignoring case, so "google" gives GOOGLE. No
            // match falls through to the warning and null.
            for (IRecognitionEngine.Engine engine : engines) {
                if (engine.name().equalsIgnoreCase(value)) {
                    return engine;
                }
            }
        }
        Logger.w(TAG, "unknown speech engine: " + value);
        return null;
    }
}
