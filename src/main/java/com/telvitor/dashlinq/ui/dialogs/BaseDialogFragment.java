/*
 * Subclasses get two helpers. One is a restore notification from onActivityCreated, sent only when
 * there is saved state, which passes the fragment and its arguments. The other is initFullScreen,
 * for dialogs that should cover the whole screen. OnDialogFragmentListener gives button clicks a
 * typed target that receives the fragment itself.
 */
package com.telvitor.dashlinq.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialog fragments. After recreation the hosting activity is told through
 * OnDialogFragmentRestoreState, so it can hook its listeners up again.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Implemented by an activity that wants to know when one of its dialogs was restored.
     */
    public interface OnDialogFragmentRestoreState {
        void onRestoreState(BaseDialogFragment dialogFragment, Bundle extra);
    }

    /**
     * Button callbacks of an alert shown as a dialog fragment.
     */
    public interface OnDialogFragmentListener {
        void onPositiveButtonClick(BaseDialogFragment dialogFragment);

        void onNegativeButtonClick(BaseDialogFragment dialogFragment);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity activity = getActivity();
        // savedInstanceState is non-null only on recreation, so the first show never triggers the
        // callback, and activities that do not implement the interface are skipped.
        if (savedInstanceState != null && activity instanceof OnDialogFragmentRestoreState) {
            ((OnDialogFragmentRestoreState) activity).onRestoreState(this, getArguments());
        }
    }

    /**
     * Makes the dialog's window fill the screen, without a title. Called from onCreateView,
     * before the dialog gets its content.
     */
    protected void initFullScreen() {
        final Dialog dialog = getDialog();
        // Skipped when there is no dialog yet, or when the dialog has no window.
        if (dialog != null && dialog.getWindow() != null) {
            // requestFeature throws once content has been added, so this ordering is required.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // MATCH_PARENT on both sides replaces the dialog window's default size.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
