/*
 * Adds Back handling and a toast helper to the library preference fragment. It also replaces the
 * dialogs of two preference kinds: ordered multi-select lists always, and plain lists only on
 * V-Line. Both custom dialogs are keyed by the preference key and shown under one tag, and every
 * other preference gets the library dialog.
 */
package com.telvitor.dashlinq.ui.preference.fragment;

import android.app.DialogFragment;
import android.content.Context;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragment;

import com.telvitor.utils.ViewUtils;
import com.telvitor.config.Config;
import com.telvitor.dashlinq.ui.preference.OrderedMultiSelectListPreference;
import com.telvitor.dashlinq.ui.preference.OrderedMultiSelectListPreferenceDialogFragment;
import com.telvitor.dashlinq.ui.preference.VlineKeysSupportListPreferenceDialogFragment;

/**
 * Base of the settings screens' content (a framework fragment, as BasePreferenceActivity hosts it
 * in R.id.content). It opens the app's own dialogs for ordered multi-select lists and, on V-Line,
 * for plain lists.
 */
public abstract class BasePreferenceFragment extends PreferenceFragment {

    /**
     * One tag for the custom dialogs, so a second one is not opened while the first is shown.
     */
    private static final String DIALOG_FRAGMENT_TAG = "androidx.preference.PreferenceFragment.DIALOG";

    /**
     * Lets the screen handle Back first; false leaves it to the activity.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * The preference manager's context, used for toasts here and in subclasses.
     */
    public Context getPrefContext() {
        return getPreferenceManager().getContext();
    }

    protected void showToast(int textId) {
        ViewUtils.showToast(getPrefContext(), textId);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        DialogFragment dialog = null;
        // The ordered check comes first. OrderedMultiSelectListPreference is a
        // MultiSelectListPreference, not a ListPreference, so V-Line does not change its dialog.
        if (preference instanceof OrderedMultiSelectListPreference) {
            dialog = OrderedMultiSelectListPreferenceDialogFragment.newInstance(preference.getKey());
        } else if (Config.isVLine() && preference instanceof ListPreference) {
            dialog = VlineKeysSupportListPreferenceDialogFragment.newInstance(preference.getKey());
        }
        if (dialog == null) {
            super.onDisplayPreferenceDialog(preference);
            return;
        }
        if (getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG) != null) {
            return;
        }
        // The dialog gets only the key, and the target fragment links it back to this screen.
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
    }
}
