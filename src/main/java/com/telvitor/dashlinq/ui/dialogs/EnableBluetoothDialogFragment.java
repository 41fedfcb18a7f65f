/*
 * Framework DialogFragment that asks the user to enable Bluetooth and reports a positive answer to
 * the fragment that opened it. show registers the parent as the target fragment before showing.
 * onCreate then casts that target to EnableBluetoothDialogListener, so a parent that does not
 * implement it fails early. The positive button calls the listener; the negative button only
 * closes the dialog.
 */
package com.telvitor.dashlinq.ui.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.telvitor.dashlinq.R;

public class EnableBluetoothDialogFragment extends DialogFragment {

	/**
	 * A fixed tag under which the fragment manager records the shown dialog.
	 */
	private static final String DIALOG_TAG = "EnableBluetoothDialogFragment";

	private EnableBluetoothDialogListener mListener;

	public static void show(Fragment parent) {
		final FragmentManager fm = parent.getFragmentManager();
		final DialogFragment dialogFragment = new EnableBluetoothDialogFragment();
		dialogFragment.setTargetFragment(parent, 0);
		dialogFragment.show(fm, DIALOG_TAG);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Check parent implements callbacks
		try {
			// A target of the wrong type is rethrown with an explanatory message. A null target
			// passes the cast and leaves mListener null.
			mListener = (EnableBluetoothDialogListener) getTargetFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException("Calling Fragment must implement EnableBluetoothDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.enable_bluetooth_dialog_title);
		builder.setMessage(R.string.enable_bluetooth_dialog_message);
		builder.setPositiveButton(R.string.enable_bluetooth_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mListener.onEnableBluetoothDialogClickPositiveButton();
			}
		});
		// A null listener makes the cancel button only dismiss the dialog.
		builder.setNegativeButton(R.string.enable_bluetooth_cancel, null);
		return builder.create();
	}

	public interface EnableBluetoothDialogListener {
		void onEnableBluetoothDialogClickPositiveButton();
	}
}
