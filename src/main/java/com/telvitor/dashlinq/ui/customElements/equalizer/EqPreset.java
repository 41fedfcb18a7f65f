/*
 * Holds one equalizer preset (id, title, preamp and band gains) as a serializable item the custom
 * spinner can list. Its icon depends on whether EqualizerFragment treats it as a system preset.
 * The default constructor makes five zeroed bands, and the package constructor copies the given
 * array, so later edits to the caller's array do not reach the preset.
 */
package com.telvitor.dashlinq.ui.customElements.equalizer;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.views.spinner.ICustomSpinnerItem;

import java.io.Serializable;
import java.util.Arrays;

public class EqPreset implements Serializable, ICustomSpinnerItem {
  private long mId;
  private String mTitle;
  private float mPreamp;
  private float[] mBands;

  EqPreset(long id, String title, float[] bands, float preamp) {
    this.mBands = bands.clone();
    this.mId = id;
    this.mTitle = title;
    this.mPreamp = preamp;
  }

  public EqPreset() {
    mBands = new float[5];
  }

  /**
   * Returns a new array of the same length that callers may edit without touching this preset,
   * whereas getBands hands out the live array that setBand writes to.
   */
  public float[] copyBands() {
    float[] result = new float[mBands.length];
    System.arraycopy(mBands, 0, result, 0, mBands.length);
    return result;
  }

  public void copyEqSettings(EqPreset preset) {
    this.mBands = preset.copyBands();
    this.mPreamp = preset.getPreamp();
  }

  public float[] generateArray() {
    return mBands.clone();
  }

  public float getBand(int index) {
    if (mBands == null)
      return 0;
    return mBands[index];
  }

  public float[] getBands() {
    return mBands;
  }

  @Override
  public int getIconRes() {
    return EqualizerFragment.isSystemPreset(this) ? R.drawable.ic_equalizer : R.drawable.ic_my_presets;
  }

  @Override
  public long getId() {
    return mId;
  }

  public float getPreamp() {
    return mPreamp;
  }

  @Override
  public String getTitle() {
    return mTitle;
  }

  public void setBand(int index, float value) {
    mBands[index] = value;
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
