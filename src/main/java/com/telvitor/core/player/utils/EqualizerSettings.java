/*
 * Holds the equalizer band bytes and preamp level, first loaded from the stored preset for the
 * current state and later replaced through reloadEqualizer or updateEqualizer. Each change raises
 * the updated flag, and setEqualizerUpdated normally clears it. On a duck the preamp drops to -11.
 * On focus gain the stored preamp is read back, and each later setEqualizerUpdated call moves the
 * preamp a quarter step toward it instead of changing the flag, so the flag stays raised until the
 * target is reached.
 */
package com.telvitor.core.player.utils;

import android.database.Cursor;

import com.telvitor.core.media.db.MediaDatabaseHelper;
import com.telvitor.core.player.App;
import com.telvitor.core.player.ui.widget.equalizer.EqActivity;
import com.telvitor.utils.Logger;

public class EqualizerSettings {

    public static int DEFAULT_PREAMP_LEVEL = 0;
    public static float PREAMP_MIN = -12.0f;
    public static float PREAMP_MAX = 12.0f;
    private boolean mEqualizerUpdated;
    /**
     * True while the preamp is still ramping back to the stored value after focus gain.
     */
    private boolean mAudioFocusGain;
    /**
     * Target preamp read from the stored preset when focus returns.
     */
    private int mEqualizerPreampBeforeLossFocus;
    /**
     * Fractional preamp used during a ramp; the config preamp is this value rounded.
     */
    private float mPreampTmp;

    public static class EqualizerConfig {
        /**
         * Five bands with two bytes each; the constructor fills all ten slots.
         */
        private byte[] mEqualizerConfig = new byte[10];
        private int mEqualizerPreamp;

        public EqualizerConfig(float[] equalizerSettings, float preamp) {
            // each of the 5 bands fills two bytes with the same value
            for (int i = 0; i < 5; i++) {
                // Settings of 1.0, 0.5 and 0.0 give bytes 0, 16 and 32.
                byte value = (byte) (int) Math.floor((1.0f - equalizerSettings[i]) * 32.0f);
                mEqualizerConfig[i * 2 + 1] = value;
                mEqualizerConfig[i * 2] = value;
            }
            // Math.round rounds halves upward, so -10.5 becomes -10.
            mEqualizerPreamp = Math.round(preamp);
        }

    }
    private EqualizerConfig mConf;

    public EqualizerSettings() {
        reloadEqualizer();
    }

    /**
     * Moves the preamp a quarter step toward the value read on focus gain, so four calls change it
     * by about 1 dB. The ramp continues from mPreampTmp, which the duck and focus gain handlers set.
     */
    private void restoreEqualizerPreamp() {
        if (mConf.mEqualizerPreamp < mEqualizerPreampBeforeLossFocus) {
            mPreampTmp += 0.25f;
        } else {
            mPreampTmp -= 0.25f;
        }
        mConf.mEqualizerPreamp = Math.round(mPreampTmp);

        // Example: from the duck level -11 toward a target of 0, the 43rd call leaves mPreampTmp
        // at -0.25, which rounds to 0 and ends the ramp.
        if (mEqualizerPreampBeforeLossFocus == mConf.mEqualizerPreamp) {
            mAudioFocusGain = false;
        }

        if (Logger.DEBUG) {
            Logger.v(EqualizerSettings.class.getSimpleName(), "restoreEqualizerPreamp " + " " + this.toString());
        }
    }

    public byte[] getEqualizerConfig() {
        // Returns the current config's array itself, not a copy; reloadEqualizer and
        // updateEqualizer swap in a new array instead of writing into this one.
        return mConf.mEqualizerConfig;
    }

    public int getEqualizerPreamp() {
        return mConf.mEqualizerPreamp;
    }

    public int getEqualizerPreampWithDB() {
        // Reads the preamp from column 2 of the first row of the current preset.
        Cursor cursor = MediaDatabaseHelper.getInstance(App.get()).getEqualizersPreset(
                EqActivity.restoreCurrentStateId(App.get()));

        if (cursor != null) {
            try {
                cursor.moveToFirst();
                if (!(cursor.isAfterLast())) {
                    return Math.round(cursor.getFloat(2));
                }
            } catch (Throwable e) {

            } finally {
                cursor.close();
            }
        }

        return DEFAULT_PREAMP_LEVEL;
    }

    public boolean isEqualizerUpdated() {
        return mEqualizerUpdated;
    }

    public void onAudioFocusGain() {
        mEqualizerPreampBeforeLossFocus = getEqualizerPreampWithDB();
        if (Logger.DEBUG) {
            Logger.d(EqualizerSettings.class.getSimpleName(), "onAudioFocusGain " + this.toString());
            Logger.d(EqualizerSettings.class.getSimpleName(), "restore preamp to " + mEqualizerPreampBeforeLossFocus);
        }
        // The ramp starts from the current, possibly ducked, preamp; if it already equals the
        // target, no ramp starts.
        mPreampTmp = mConf.mEqualizerPreamp;
        mAudioFocusGain = mConf.mEqualizerPreamp != mEqualizerPreampBeforeLossFocus;
        mEqualizerUpdated = true;


    }

    public void onAudioFocusLossTransientCanDuck() {
        // Math.round(-12.0f) is -12, so ducking sets the preamp to -11.
        mConf.mEqualizerPreamp = Math.round(PREAMP_MIN) + 1;
        mPreampTmp = mConf.mEqualizerPreamp;
        mEqualizerUpdated = true;
        if (Logger.DEBUG) {
            Logger.d(EqualizerSettings.class.getSimpleName(), "AudioFocusLoss " + this.toString());
        }
    }

    public void reloadEqualizer() {
        Cursor cursor = MediaDatabaseHelper.getInstance(App.get()).getEqualizersPreset(
                EqActivity.restoreCurrentStateId(App.get()));

        float eqlRange = DEFAULT_PREAMP_LEVEL;
        float[] equalizerSettings = new float[5];

        if (cursor != null) {
            cursor.moveToFirst();
            // Each row overwrites the values, so the last row wins; a null or empty cursor leaves
            // zeros, which give band bytes of 32 and preamp 0.
            while (!(cursor.isAfterLast())) {
                eqlRange = cursor.getFloat(2);
                for (int i = 0; i < 5; i++) {
                    // Columns 3 to 7 hold the five band settings.
                    equalizerSettings[i] = cursor.getFloat(i + 3);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        mConf = new EqualizerConfig(equalizerSettings, eqlRange);
        mEqualizerUpdated = true;
        if (Logger.DEBUG) {
            Logger.d(EqualizerSettings.class.getSimpleName(), "reloadEqualizer " + this.toString());
        }
    }

    public void setEqualizerUpdated(boolean updated) {
        // While ramping, the argument is ignored and mEqualizerUpdated keeps its earlier value,
        // which is true from onAudioFocusGain.
        if (mAudioFocusGain) {
            restoreEqualizerPreamp();
        } else {
            mEqualizerUpdated = updated;
        }

    }

    @Override
    public String toString() {
        return "{ preampMin= " + PREAMP_MIN
                + " preampMax= " + PREAMP_MAX
                + " conf= " + Logger.bytesToHex(mConf.mEqualizerConfig)
                + " preamp before loss focus= " + mEqualizerPreampBeforeLossFocus
                + " preamp= " + mConf.mEqualizerPreamp
                + "}";
    }

    public void updateEqualizer(float[] equalizerSettings, float preamp){
        // Skips the database; equalizerSettings needs at least five entries.
        mConf = new EqualizerConfig(equalizerSettings, preamp);
        mEqualizerUpdated = true;
        if (Logger.DEBUG) {
            Logger.d(EqualizerSettings.class.getSimpleName(), "reloadEqualizer " + this.toString());
        }
    }
}
