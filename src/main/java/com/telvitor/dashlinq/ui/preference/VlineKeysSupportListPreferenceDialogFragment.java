/*
 * A list-preference dialog with the stock behaviour; newInstance stores the preference key under
 * ARG_KEY so the base class can resolve the preference.
 */
package com.telvitor.dashlinq.ui.preference;

import android.app.Dialog;
import android.os.Bundle;

import androidx.preference.ListPreferenceDialogFragment;

public class VlineKeysSupportListPreferenceDialogFragment extends ListPreferenceDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Dialog creation is left entirely to the base class.
        return super.onCreateDialog(savedInstanceState);
    }

    public static VlineKeysSupportListPreferenceDialogFragment newInstance(String key) {
        VlineKeysSupportListPreferenceDialogFragment fragment = new VlineKeysSupportListPreferenceDialogFragment();
        Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }
}
