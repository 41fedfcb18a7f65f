/*
 * Lets the reorder dialog write back a new order of the entries and the set of checked values in
 * one call.
 */
package com.telvitor.dashlinq.ui.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.MultiSelectListPreference;

import java.util.LinkedHashSet;
import java.util.List;

/**
 * A multi-select list whose entries the user can also reorder (in
 * OrderedMultiSelectListPreferenceDialogFragment).
 */
public class OrderedMultiSelectListPreference extends MultiSelectListPreference {

    public OrderedMultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrderedMultiSelectListPreference(Context context) {
        super(context);
    }

    /**
     * Takes the entry values in their new display order and the checked ones: entries are
     * reordered to match, and the checked values are stored.
     */
    public void updateValues(List<String> sortedEntryValues, List<String> values) {
        final CharSequence[] entries = getEntries();
        final CharSequence[] entryValues = getEntryValues();
        final CharSequence[] newEntries = new CharSequence[sortedEntryValues.size()];
        final CharSequence[] newEntryValues = new CharSequence[sortedEntryValues.size()];
        for (int i = 0; i < sortedEntryValues.size(); i++) {
            // The index is looked up in the old entry values before they are replaced, so each
            // label moves with its value. For example, values [x, y, z] with labels [X, Y, Z],
            // sorted to [z, x, y], give labels [Z, X, Y].
            final int index = findIndexOfValue(sortedEntryValues.get(i));
            newEntryValues[i] = sortedEntryValues.get(i);
            newEntries[i] = index >= 0 && index < entries.length ? entries[index] : entryValues[i];
        }
        setEntries(newEntries);
        setEntryValues(newEntryValues);
        // The checked values are copied into a set, so duplicates in the list collapse.
        setValues(new LinkedHashSet<>(values));
    }
}
