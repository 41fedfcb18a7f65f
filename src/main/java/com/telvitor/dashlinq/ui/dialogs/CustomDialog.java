/*
 * Static helpers that build, show and return platform AlertDialogs. Each dialog is shown as soon
 * as it is built and the shown instance is returned, so callers only keep it to dismiss it later.
 * Two of the helpers centre the message after showing, by looking up the platform message TextView
 * on the shown dialog. The track info dialog inflates its own layout and fills it from the playing
 * track, which it reads from the media state behind StreamServiceConnection, then wraps the layout
 * in a dialog with a single OK button.
 */
package com.telvitor.dashlinq.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.customElements.CustomTextViewScrolling;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.PluginID;
import com.telvitor.utils.TimeUtils;
import com.telvitor.utils.Utils;

public class CustomDialog {
	/**
	 * Shows an untitled message with one OK button whose listener does nothing, so the tap only
	 * closes the dialog.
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

		// The message view is looked up on the shown dialog because its content has been built by
		// then. Centring it only changes the gravity of the existing platform TextView.
		TextView text = alert.findViewById(android.R.id.message);
		text.setGravity(Gravity.CENTER);
		return alert;
	}

	/**
	 * Title and buttons are optional. A button is added only when its listener is non-null, so
	 * passing null for both listeners gives a dialog with no buttons that can only be closed
	 * another way.
	 */
	public static Dialog showAlertDialog(Context context, CharSequence title, CharSequence message,
	                                     final DialogInterface.OnClickListener onClickYes,
	                                     final DialogInterface.OnClickListener onClickCancel) {
		final Resources res = context.getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		if (onClickYes != null) {
			// The positive label comes from the platform "yes" string, while the negative label is
			// the literal text given on the next branch.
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
	 * Same as the single-argument showAlert but with an optional title. This variant leaves the
	 * message at its default gravity.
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

	/**
	 * Shows details of the playing track: its path (a web radio's title), size, format, bit rate,
	 * duration and sample rate. With no track, the layout is shown with its default contents.
	 */
	public static void showTrackInfoDialog(final Context context) {
		// Inflated without a parent because the dialog's setView attaches it later.
		View diagView = View.inflate(context, R.layout.trackinfo, null);

		// The state is requested with the GUI origin. When mTrack is null the whole fill-in block
		// is skipped and the layout keeps its default texts.
		final TrackCategoryItem currTrack = StreamServiceConnection.get().getMediaControl()
				.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mTrack;
		if (null != currTrack) {
			CustomTextViewScrolling scrollTextView = diagView.findViewById(R.id.textViewScrollingIdTrackFileName);
			// With the TuneIn plugin active the track has no useful file path, so its title is
			// shown instead. The scrolling view is set as its own touch listener.
			scrollTextView.setText(StreamServiceConnection.get().getPlugin() == PluginID.TUNEIN ? currTrack.getTitle() : currTrack.getFullPath());
			scrollTextView.setOnTouchListener(scrollTextView);

			// Size is shown in decimal megabytes with two decimals, for example 3456789 bytes
			// becomes "3.46".
			TextView textView = diagView.findViewById(R.id.track_filesize);
			textView.setText(String.format(context.getString(R.string.dialog_trackinfo_size_value), String.format("%.2f", currTrack.getSize() / 1000000f)));

			textView = diagView.findViewById(R.id.track_fileformat);
			String trackExt = currTrack.getExtensionString();
			// An empty or null extension hides the format row through
			// Utils.setVisibilityParentView instead of showing an empty value.
			if (TextUtils.isEmpty(trackExt)) {
				Utils.setVisibilityParentView(textView, View.GONE);
			} else {
				textView.setText(trackExt);
			}

			textView = diagView.findViewById(R.id.track_bitrate);
			// The bit rate is divided by 1000 and the localized unit suffix is appended, e.g.
			// 128000 becomes "128" followed by the suffix.
			textView.setText(String.valueOf(currTrack.getBitRate() / 1000) + context.getString(R.string.dialog_trackinfo_bitrate_value));

			textView = diagView.findViewById(R.id.track_duration);
			// The duration is formatted by TimeUtils.makeTimeString using the given context.
			textView.setText(TimeUtils.makeTimeString(context, currTrack.getDuration()).toString());

			textView = diagView.findViewById(R.id.track_samplerate);
			textView.setText(String.valueOf(currTrack.getSampleRate()));
		}

		// Passing null as the OK listener means the button only dismisses the dialog.
		new AlertDialog.Builder(context).setView(diagView).setPositiveButton(android.R.string.ok, null).create().show();
	}
}
