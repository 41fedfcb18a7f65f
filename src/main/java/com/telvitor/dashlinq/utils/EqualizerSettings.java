/*
 * Holds the five current equalizer band levels. They are loaded on construction from the preset
 * row picked by the stored state id, and updateEqualizer replaces them later. Levels go in and out
 * only as array copies, so outside code never shares the internal array.
 */
package com.telvitor.dashlinq.utils;

import android.database.Cursor;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.ui.customElements.equalizer.EqualizerUtils;
import com.telvitor.utils.Logger;

public class EqualizerSettings {

    private static final int DEFAULT_PREAMP_LEVEL = 0;

    private float[] mBands;

    EqualizerSettings() {
        reloadEqualizer();
    }

    /**
     * Every cursor row is read, and each one overwrites the same array, so when there are several
     * rows the last one wins. With a null cursor all five bands stay at 0.
     */
    private void reloadEqualizer() {
        Cursor c = EQDatabaseHelper.getInstance(App.get()).getEqualizersPreset(EqualizerUtils.restoreCurrentStateId(App.get()));
        float[] tmpBands = new float[5];
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                float preAmpVolume = c.getFloat(2);
                for (int i = 0; i < 5; ++i) {
                    // Band i comes from column 3 + i, so columns 3 to 7 hold the five bands. For
                    // example, band 0 is column 3 and band 4 is column 7.
                    float bandVolume = c.getFloat(3 + i);
                    tmpBands[i] = bandVolume;
                }
                c.moveToNext();
            }
            c.close();
        }
        mBands = tmpBands;
        if (Logger.DEBUG) {
            Logger.d(EqualizerSettings.class.getSimpleName(), "reloadEqualizer " + this.toString());
        }
    }

    float[] getBands() {
        return mBands.clone();
    }

    void updateEqualizer(float[] bands, float preampLevel) {
        // A null argument resets all five bands to 0 instead of failing at the clone below.
        if (bands == null) {
            bands = new float[5];
        }
        mBands = bands.clone();

        if (Logger.DEBUG) {
            Logger.d(EqualizerSettings.class.getSimpleName(), "reloadEqualizer " + this.toString());
        }
    }
}
