/*
 * Asks the user to confirm deleting an equalizer preset and, on the positive button, calls
 * onDeletePreset on the fragment set as this dialog's target fragment. The listener is read in
 * onCreate, so the target fragment has to be set before the dialog is shown. The negative button
 * only dismisses the dialog.
 */
package com.telvitor.dashlinq.ui.customElements.equalizer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telvitor.dashlinq.R;

public class DeletePresetDialog extends DialogFragment {

    private DeletePresetDialogListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A target fragment that does not implement DeletePresetDialogListener fails here with
            // ClassCastException, before any dialog is built.
            mListener = (DeletePresetDialogListener) getTargetFragment();
        } catch (final ClassCastException e) {
            throw new ClassCastException("Calling Fragment must implement OnAddFriendListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("");
        builder.setMessage(R.string.eq_delete_preset_dialog_message);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mListener.onDeletePreset();
            }
        });
        builder.setNegativeButton(android.R.string.no, null);

        return builder.create();
    }

    public interface DeletePresetDialogListener {
        void onDeletePreset();
    }
}
