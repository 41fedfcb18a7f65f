/*
 * Filters every stored selection through an optional set of allowed values. With no set given, it
 * behaves as a plain multi-select list.
 */
package com.telvitor.dashlinq.ui.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.MultiSelectListPreference;

import java.util.HashSet;
import java.util.Set;

/**
 * A multi-select list in which only some entries can be chosen (e.g. the messaging apps that are
 * installed); the others stay listed but are dropped from the stored selection.
 */
public class DisabledMultiSelectListPreference extends MultiSelectListPreference {

    private Set<String> mEnabledValues;

    public DisabledMultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisabledMultiSelectListPreference(Context context) {
        super(context);
    }

    public void setEnabledValues(Set<String> enabledValues) {
        // The set is kept as given, not copied.
        mEnabledValues = enabledValues;
        // Re-applying the current values drops any stored choice that is no longer enabled. For
        // example, {a, b, c} with enabled {a, c} becomes {a, c}.
        setValues(getValues());
    }

    /**
     * Values that are not enabled are not stored.
     */
    @Override
    public void setValues(Set<String> values) {
        if (mEnabledValues == null) {
            super.setValues(values);
            return;
        }
        // Filtering a copy leaves the caller's set unchanged.
        Set<String> allowed = new HashSet<>(values);
        allowed.retainAll(mEnabledValues);
        super.setValues(allowed);
    }
}
