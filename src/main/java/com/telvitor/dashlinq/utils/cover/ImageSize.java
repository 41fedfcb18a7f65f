/*
 * Names the three cover image sizes and their text labels; the two display-dependent sizes are
 * filled in on first use.
 */
package com.telvitor.dashlinq.utils.cover;

import androidx.annotation.NonNull;

import com.telvitor.dashlinq.App;
import com.telvitor.utils.Logger;
import com.telvitor.utils.Size;
import com.telvitor.utils.Utils;

public enum ImageSize {
	ALBUM_COVER(null),
	PLAYER_COVER(null),
	TRACK_SMALL_COVER(new Size(100, 100));

	private Size mSize;

	ImageSize(Size size) {
		mSize = size;
	}

	/**
	 * The first call on a size that is still null computes both ALBUM_COVER and PLAYER_COVER from
	 * the display, e.g. 1080 gives 1080x1080 and 540x540; TRACK_SMALL_COVER stays at 100x100.
	 */
	@NonNull
	public Size getSize() {
		if (mSize == null) { // Init Size for ALBUM_COVER and PLAYER_COVER
			Logger.i("ImageSize", "[Init Size ] ");
			int resolution = Utils.getDisplaySize(App.get());
			PLAYER_COVER.mSize = new Size(resolution, resolution);
			ALBUM_COVER.mSize = new Size((int) (resolution / 2f), (int) (resolution / 2f));
		}
		return mSize;
	}

	/**
	 * Maps each constant to its label; the final empty return is reached by no constant.
	 */
	@NonNull
	@Override
	public String toString() {
		switch (this) {
			case PLAYER_COVER:
				return "large";
			case ALBUM_COVER:
				return "middle";
			case TRACK_SMALL_COVER:
				return "small";
		}
		return "";
	}
}
