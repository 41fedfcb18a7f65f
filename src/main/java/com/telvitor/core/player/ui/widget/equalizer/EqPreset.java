/*
 * Holds one serializable equalizer preset, made of an id, a title, a preamp gain and five band
 * gains, and is passed between screens as an intent extra.
 */
package com.telvitor.core.player.ui.widget.equalizer;

import java.io.Serializable;
import java.util.Arrays;

public class EqPreset implements Serializable {

    private long mId;

    private String mTitle;

    private float[] mBands;

    private float mPreamp;

    public EqPreset() {
        mBands = new float[5];
    }

    /**
     * Keeps the given array rather than a copy, so later writes by the caller show through.
     */
    public EqPreset(long id, String title, float[] values, float preamp) {
        mBands = values;
        mId = id;
        mTitle = title;
        mPreamp = preamp;
    }

    /**
     * Returns an independent copy, so edits to the copy never reach this preset.
     */
    public float[] copyBands() {
        float[] result = new float[mBands.length];
        System.arraycopy(mBands, 0, result, 0, mBands.length);
        return result;
    }

    /**
     * Copies bands and preamp but not the id or title, so the target keeps its identity.
     */
    public void copyEqSettings(EqPreset eq) {
        mBands = eq.copyBands();
        mPreamp = eq.getPreamp();
    }

    public float[] generateArray() {
        return mBands;
    }

    public float getBand(int band) {
        // Returns 0 when there is no array. A band index outside the array throws.
        return mBands == null ? 0 : mBands[band];
    }

    public float[] getBands() {
        return mBands;
    }

    public long getId() {
        return mId;
    }

    public float getPreamp() {
        return mPreamp;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setBand(int band, float value) {
        mBands[band] = value;
    }

    public void setPreamp(float preamp) {
        mPreamp = preamp;
    }

    @Override
    public String toString() {
        return "EqPreset{" +
                "mId=" + mId +
                ", mTitle='" + mTitle + '\'' +
                ", mPreamp=" + mPreamp +
                ", mBands=" + Arrays.toString(mBands) +
                '}';
    }
}
