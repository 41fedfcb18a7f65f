/*
 * Keeps one Android Equalizer attached to the current audio session and applies the stored band
 * gains to it. setAudioSessionId replaces the equalizer when the session changes. update(float[],
 * float) hands new gains to the settings object, reapplies what its getBands returns, and maps
 * each gain onto the device's band level range.
 */
package com.telvitor.dashlinq.utils;

import android.media.audiofx.Equalizer;

import com.telvitor.utils.Logger;

import java.util.Locale;

public final class EqualizerHelper {
    private static final String TAG = "EqualizerHelper";

    private final EqualizerSettings mEqualizerSettings;
    private Equalizer mEqualizer;

    /**
     * Integer.MIN_VALUE marks that no equalizer is attached.
     */
    private int mCurrentAudioSessionId = Integer.MIN_VALUE;

    public EqualizerHelper() {
        mEqualizerSettings = new EqualizerSettings();
    }

    /**
     * Logs the band count, the level range, and each band's frequency range, center frequency and
     * current level.
     */
    private void dumpState() {
        if (mEqualizer == null)
            return;
        StringBuilder sb = new StringBuilder();
        sb.append("Number of bands: ").append(mEqualizer.getNumberOfBands()).append("\n");
        short[] levelRange = mEqualizer.getBandLevelRange();
        sb.append(String.format(Locale.US, "Band level range: [%d, %d]", levelRange[0], levelRange[1])).append("\n\n");
        for (short i = 0; i < mEqualizer.getNumberOfBands(); i++) {
            int[] freqRange = mEqualizer.getBandFreqRange(i);

            sb.append(String.format(Locale.US, "Band: %d. Frequency range: [%d, %d]. Center frequency: %d. Current level: %d", i, freqRange[0], freqRange[1], mEqualizer.getCenterFreq(i), mEqualizer.getBandLevel(i))).append("\n");
        }

        Logger.m(TAG, sb.toString());
    }

    public void setAudioSessionId(int sessionId) {
        try {
            Logger.d(TAG, "setAudioSessionId(): " + sessionId);

            if (mCurrentAudioSessionId == sessionId)
                return;

            if (mEqualizer != null) {
                mEqualizer.release();
                mEqualizer = null;
                // The session id is reset before the new Equalizer is created, so if creation
                // throws, the next call with the same id tries again instead of returning early.
                mCurrentAudioSessionId = Integer.MIN_VALUE;
            }

            // Priority Integer.MAX_VALUE requests the highest priority for this effect on the
            // session; stored gains are applied before the equalizer is enabled.
            mEqualizer = new Equalizer(Integer.MAX_VALUE, sessionId);
            update();
            mEqualizer.setEnabled(true);

            mCurrentAudioSessionId = sessionId;
        } catch (RuntimeException ex) {
            Logger.e(TAG, "Can't create equalizer: " + ex.getMessage());
        }
    }

    public void update(float[] bandGains, float preampGain) {
        mEqualizerSettings.updateEqualizer(bandGains, preampGain);
        update();
    }

    private void update() {
        if (mEqualizer == null)
            return;

        // Any exception stops the loop, so bands after the failing index keep their previous
        // levels.
        try {
            short[] levelRange = mEqualizer.getBandLevelRange();
            short min = levelRange[0];
            short max = levelRange[1];
            float[] gains = mEqualizerSettings.getBands();
            for (short i = 0; i < gains.length; i++) {
                // Maps a gain in [-1, 1] onto the equalizer's band level range
                float range = Math.abs(-1 - 1);
                // With range 2 the level is (max - min) * |1 - gain| / 2 + min. For a level range
                // of [-1500, 1500], gain 0 gives 0, gain -1 gives 1500 and gain 1 gives -1500.
                short bandLevel = (short) ((max - min) * (Math.abs(-gains[i] - -1) / range) + min);
                mEqualizer.setBandLevel(i, bandLevel);
                Logger.d(TAG, "bandLevel[" + i + "]: " + bandLevel);
            }
        } catch (Exception e) {
            Logger.e(TAG, "Can't update equalizer:" + e.getMessage());
        }
    }

}
