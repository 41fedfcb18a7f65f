/*
 * Preference showing a 0–100 seek bar that stores its value as an int under the preference key,
 * with a title made from a formatted string and a percent sign. onSetInitialValue seeds oldValue,
 * and onCreateView builds the bar from it. While the user drags, onProgressChanged moves oldValue
 * whenever the change listener accepts. On release, onStopTrackingTouch commits oldValue,
 * refreshes the title and notifies observers.
 */
package com.telvitor.dashlinq.ui.customElements.AppCompatPreference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.telvitor.dashlinq.R;
import com.telvitor.utils.Logger;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private static final int maximum = 100;
    private static final int interval = 1;

    /**
     * Last value the change listener accepted; this is what gets saved on release. It is 50 until
     * onSetInitialValue runs.
     */
    private float oldValue = 50;

    public SeekBarPreference(Context context) {
        super(context);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Builds the title from the stored value, falling back to oldValue when the key has no entry.
     */
    private void updatePreference() {

        SharedPreferences persisted = getSharedPreferences();
        int newValue = persisted.getInt(getKey(), (int) oldValue);
        String sTitle = String.format(getContext().getResources().getString(R.string.pref_reduce_volume_system_event_title), newValue) + "%";
        this.setTitle(sTitle);

    }

    /**
     * Commits synchronously, then builds the title from oldValue; the only caller passes oldValue,
     * so the two agree.
     */
    private void updatePreference(final int newValue) {

        SharedPreferences.Editor editor = getEditor();
        editor.putInt(getKey(), newValue);
        editor.commit();

        String sTitle = String.format(getContext().getResources().getString(R.string.pref_reduce_volume_system_event_title), (int) oldValue) + "%";
        this.setTitle(sTitle);

    }

    /**
     * Clamps into 0..maximum, so 130 becomes 100 and -5 becomes 0; with interval 1 the rounding
     * branch changes nothing.
     */
    private int validateValue(int current) {

        if (current > maximum)
            current = maximum;
        else if (current < 0)
            current = 0;
        else if (current % interval != 0)
            current = Math.round(((float) current) / interval) * interval;

        return current;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {

        super.onCreateView(parent);

        LayoutInflater ll = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayoutCompat view = (LinearLayoutCompat) ll.inflate(R.layout.mpl_seekbar_preference, parent, false);

        // Sets the title before the view is returned, so it shows the stored value at once.
        updatePreference();

        SeekBar seekBar = (SeekBar) view.findViewById(R.id.progress_bar);
        seekBar.setMax(maximum);
        seekBar.setProgress((int) oldValue);
        seekBar.setOnSeekBarChangeListener(this);

        return view;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {

        int dValue = a.getInt(index, 50);

        return validateValue(dValue);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        if (Logger.DEBUG)
            Logger.e(SeekBarPreference.class.getSimpleName(), "progress= " + progress);

        int newValue = progress;
        if (newValue % interval != 0) {
            newValue = Math.round(((float) newValue) / interval) * interval;
        }

        // When the listener rejects, the bar snaps back to the last accepted value and oldValue is
        // kept.
        if (!callChangeListener(newValue)) {
            seekBar.setProgress((int) oldValue);
            return;
        } else {
            oldValue = newValue;
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

        // When restoring, reads the stored int, or 50 if there is none. Otherwise it uses the
        // default from onGetDefaultValue and writes it, so the key exists afterwards.
        int temp = restoreValue ? getPersistedInt(50) : (Integer) defaultValue;

        if (!restoreValue)
            persistInt(temp);

        oldValue = temp;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

        if (Logger.DEBUG)
            Logger.e(SeekBarPreference.class.getSimpleName(), "start tracking touch");

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        if (Logger.DEBUG)
            Logger.e(SeekBarPreference.class.getSimpleName(), "stop tracking touch");

        // Aligns the bar with the accepted value before saving, so the bar, the stored value and
        // the title match.
        seekBar.setProgress((int) oldValue);
        updatePreference((int) oldValue);

        notifyChanged();
    }

}
