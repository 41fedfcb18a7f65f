/*
 * Static helpers that build and show platform AlertDialogs: plain OK alerts, a confirmation whose
 * buttons appear only for the listeners given, and a track-info dialog filled from the player's
 * current track. Each method configures a builder and shows the dialog at once. The alert variants
 * return the shown dialog so callers can dismiss it later.
 */
package com.telvitor.core.player.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.telvitor.core.R;
import com.telvitor.core.player.App;
import com.telvitor.core.player.ui.widget.CustomTextViewScrolling;
import com.telvitor.core.player.utils.Utils;
import com.telvitor.db.models.Track;
import com.telvitor.plugin.Plugin;

public class CustomDialog {

	public static Dialog showAlert (Context context, CharSequence message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message)
		.setPositiveButton(context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id)	{
			}
		});
		AlertDialog alert = builder.create();
		alert = builder.show();
		// The message view is read from the shown dialog to centre its text. The cast assumes the
		// platform layout holds a TextView under android.R.id.message.
		TextView messageText = (TextView)alert.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
		return alert;
	}

	public static Dialog showAlert (Context context, CharSequence title, CharSequence message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// A null title leaves the dialog without a title bar; the single-argument overload never
		// sets one.
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(message)
				.setPositiveButton(context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alert = builder.create();
		alert = builder.show();
		return alert;
	}

	public static Dialog showAlertDialog (Context context, String title, CharSequence message, OnClickListener okListener, OnClickListener cancelListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		// Buttons are added only for non-null listeners. With both listeners null the dialog has
		// no buttons at all.
		if (okListener != null) {
			builder.setPositiveButton(context.getResources().getString(android.R.string.yes), okListener);
		}
		if (cancelListener != null) {
			builder.setNegativeButton("Cancel", cancelListener);
		}
		AlertDialog alert = builder.create();
		alert = builder.show();
		TextView messageText = (TextView)alert.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
		return alert;
	}

	public static void showTrackInfoDialog(final Context context) {

		View diagView = View.inflate(context, R.layout.trackinfo, null);

		// The dialog describes whatever track the player's media state holds right now. With no
		// track, the layout is shown with its fields unfilled.
		final Track currTrack = App.getPlayerManager().getMediaControl().getMediaState().track;
		if (null != currTrack) {

			CustomTextViewScrolling mScrollTextView = ((CustomTextViewScrolling) diagView.findViewById(R.id.textViewScrollingIdTrackFileName));
			// TuneIn items show their title instead of a file path.
			if (App.getPlayerManager().getPluginId() == Plugin.TUNEIN) {
				mScrollTextView.setText(currTrack.getTitle());
			} else {
				mScrollTextView.setText(currTrack.getFullPath());
				// This writes a static field, so the pixel width of the URL becomes the default
				// scroll offset for every CustomTextViewScrolling, not only this one.
				CustomTextViewScrolling.mDefaultScrollX = (int) mScrollTextView.getPaint().measureText(currTrack.getURL());
			}
			mScrollTextView.setFadingEdgeLength(0);
			mScrollTextView.setOnTouchListener((View)mScrollTextView.getParent());

			TextView textView = (TextView) diagView.findViewById(R.id.track_filesize);
			// Bytes are divided by 1,000,000 and shown with two decimals, so 5,242,880 bytes gives
			// "5.24".
			textView.setText(String.format(context.getString(R.string.dialog_trackinfo_size_value), String.format("%.2f", currTrack.getSize() / 1000000f)));

			textView = (TextView) diagView.findViewById(R.id.track_fileformat);
			String trackExt = currTrack.getExtensionString();
			// With no extension the whole parent row is hidden, not just the empty text.
			if (TextUtils.isEmpty(trackExt)) {
				Utils.setVisibilityParentView(textView, View.GONE);
			} else {
				textView.setText(trackExt);
			}

			textView = (TextView) diagView.findViewById(R.id.track_bitrate);
			// Integer division drops the remainder, so a bit rate of 320,500 shows as "320"
			// followed by the unit string.
			textView.setText(String.valueOf(currTrack.getBitRate() / 1000) + context.getString(R.string.dialog_trackinfo_bitrate_value));

			textView = (TextView) diagView.findViewById(R.id.track_duration);
			textView.setText(Utils.makeTimeString(context, currTrack.getDuration()).toString());

			textView = (TextView) diagView.findViewById(R.id.track_samplerate);
			textView.setText(String.valueOf(currTrack.getSampleRate()));
		}

		AlertDialog.Builder infoDialog = new AlertDialog.Builder(context);
		infoDialog.setView(diagView);
		// A null listener still adds the OK button, which only dismisses the dialog.
		infoDialog.setPositiveButton(android.R.string.ok, null);
		infoDialog.create().show();
	}

}
