package com.telvitor.dashlinq.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;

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
        if (savedInstanceState != null && activity instanceof OnDialogFragmentRestoreState) {
            ((OnDialogFragmentRestoreState) activity).onRestoreState(this, getArguments());
        }
    }
}
