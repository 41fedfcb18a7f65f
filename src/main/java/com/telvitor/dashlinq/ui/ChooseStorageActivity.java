/*
 * Shows a small chooser with a local and a USB storage icon, each labelled with its track count
 * from MediaStorage. Tapping an icon switches MediaStorage to that storage and closes the chooser.
 * The icon for the current storage is drawn pressed, and a touch outside the window also closes
 * it. On V-Line configurations, orientation is locked to landscape before super.onCreate.
 */
package com.telvitor.dashlinq.ui;

import android.annotation.TargetApi;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.e;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.customElements.SquareImageView;
import com.telvitor.media.MediaStorage;

@Deprecated
public class ChooseStorageActivity extends e {
	private SquareImageView mIconStorageLocal = null;
	private SquareImageView mIconStorageUsb = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if(Config.isVLine()) {
			Config.lockOrientationLandscape(this);
		}
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.select_storage));
		setFinishActivityOnTouchOutside(true);

		setContentView(R.layout.choose_storage_activity_layout);
		// setSelection and setOnClickListeners dereference both icons without checks, so the
		// layout must contain these ids.
		mIconStorageUsb = (SquareImageView) findViewById(R.id.iconStorageUsb);
		mIconStorageLocal = (SquareImageView) findViewById(R.id.iconStorageLocal);

		TextView textUsb = (TextView) findViewById(R.id.textStorageUsb);
		TextView textLocal = (TextView) findViewById(R.id.textStorageLocal);

		// A count of -1 is rendered as "..." by getTracksString.
		final int countLocalTracks = MediaStorage.get().getTracksCount(MediaStorage.STORAGE.LOCAL);

		if(textLocal != null) {
			textLocal.setText(getTracksString(countLocalTracks));
		}
		final int countUsbTracks = MediaStorage.get().getTracksCount(MediaStorage.STORAGE.USB);

		if(textUsb != null) {
			textUsb.setText(getTracksString(countUsbTracks));
		}

		// Must run after both icons are looked up above, since its runnables touch both of them.
		setSelection();

		setOnClickListeners();
	}

	private void setOnClickListeners() {
		mIconStorageLocal.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						selectStorage(MediaStorage.STORAGE.LOCAL);
					}
				}
		);

		mIconStorageUsb.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						selectStorage(MediaStorage.STORAGE.USB);
					}
				}
		);
	}

	/**
	 * Builds the count, a space and the R.string.tracks text, with only the count in bold. For
	 * example, 42 puts the bold span over characters 0 to 2, while -1 bolds the three-character
	 * "...".
	 */
	private Spannable getTracksString(int countLocalFiles) {
		String strNumberTracks;
		// -1 means the track count is not known yet
		if(countLocalFiles == -1) {
			strNumberTracks = "...";
		} else {
			strNumberTracks = String.valueOf(countLocalFiles);
		}
		Spannable spannable = new SpannableString(strNumberTracks + " " + getString(R.string.tracks));
		spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, strNumberTracks.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spannable;
	}

	private void selectStorage(MediaStorage.STORAGE storage) {
		// The false flag goes straight to switchStorage, and finish() follows at once, so the
		// chooser closes after a single pick.
		MediaStorage.get().switchStorage(ChooseStorageActivity.this, storage, false);
		finish();
	}

	private void setSelection() {
		Runnable activityStart;

		// Pressed state is set in a runnable posted to the icon, so it runs after onCreate
		// returns. Both icons are set each time, so exactly one appears pressed.
		if (MediaStorage.get().isUsbStorage()) {
			activityStart = new Runnable() {
				@Override
				public void run() {
					mIconStorageUsb.setPressed(true);
					mIconStorageLocal.setPressed(false);
				}
			};

			mIconStorageUsb.post(activityStart);
		} else {
			activityStart = new Runnable() {
				@Override
				public void run() {
					mIconStorageLocal.setPressed(true);
					mIconStorageUsb.setPressed(false);
				}
			};

			mIconStorageLocal.post(activityStart);
		}
	}

	@TargetApi(11)
	private void setFinishActivityOnTouchOutside(boolean isFinish) {
		// setFinishOnTouchOutside needs API 11, hence the TargetApi annotation on this wrapper.
		setFinishOnTouchOutside(isFinish);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Reapplied on every focus gain, so full-screen mode is configured again whenever the
			// chooser regains focus.
			App.configureActivityFullScreenMode(this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() ) {
			// Outside touches close the chooser directly; every other event goes to the default
			// handler.
			case MotionEvent.ACTION_OUTSIDE:
				finish();
				return true;
		}

		return super.onTouchEvent(event);
	}
}
