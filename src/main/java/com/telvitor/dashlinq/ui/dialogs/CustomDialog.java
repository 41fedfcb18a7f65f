package com.telvitor.dashlinq.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.Gravity;
import android.widget.TextView;

public class CustomDialog {
	/**
	 * Shows a one-button alert with centered message text. The OK listener is empty, so the button
	 * only closes the dialog. Returns the dialog already shown.
	 */
	public static Dialog showAlert(Context context, CharSequence message) {
		final Resources res = context.getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message).setPositiveButton(res.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.create();
		AlertDialog alert = builder.show();

		// The message view exists only once show() has built the dialog, so the gravity change has
		// to come after show().
		TextView text = alert.findViewById(android.R.id.message);
		text.setGravity(Gravity.CENTER);
		return alert;
	}

	public static Dialog showAlertDialog(Context context, CharSequence title, CharSequence message,
	                                     final DialogInterface.OnClickListener onClickYes,
	                                     final DialogInterface.OnClickListener onClickCancel) {
		final Resources res = context.getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		// Each button is added only when its listener is non-null; with both listeners null the
		// dialog has no buttons at all.
		if (onClickYes != null) {
			builder.setPositiveButton(res.getString(android.R.string.yes), onClickYes);
		}
		if (onClickCancel != null) {
			builder.setNegativeButton("Cancel", onClickCancel);
		}
		AlertDialog alert = builder.show();
		TextView text = alert.findViewById(android.R.id.message);
		text.setGravity(Gravity.CENTER);
		return alert;
	}

	/**
	 * Same as the two-argument form plus an optional title, but the message keeps its default
	 * gravity.
	 */
	public static Dialog showAlert(Context context, CharSequence title, CharSequence message) {
		final Resources res = context.getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(message).setPositiveButton(res.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		return builder.show();
	}
}
