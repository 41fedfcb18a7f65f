/*
 * Builds display text for the current track: an "N of M" position label from the playback state,
 * and a title-plus-album Spannable. The position label reads the track count from the state's
 * category item and falls back to the real track list when the count is outdated.
 */
package com.telvitor.dashlinq.utils;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.OutdatedCountException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.db.UnknownCountException;
import com.telvitor.media.IMediaControl;

import java.util.Locale;

public class TrackInfoHelper {

	public static String getIndexTrackByListVLine(IMediaControl.MediaState state) {
		// The index is zero-based, so index 4 with 12 tracks yields "5 of 12".
		int currintPosition = state.mTrackIndex + 1;
		IMediaControl.MEDIA_CONTROL_EVENT control = state.mControlEvent;
		CategoryItem mCategoryItem = state.mCategoryItem;
		// This starting value remains in the label when the count cannot be found at all.
		int trackCount = -6;

		if (mCategoryItem != null) {
			try {
				trackCount = mCategoryItem.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL);
			} catch (OutdatedCountException e) {
				try {
					// An outdated count is replaced by the length of the full track list, fetched
					// at real-time priority.
					int[] tracksId = state.mCategoryItem.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
					trackCount = tracksId.length;
				} catch (MediaDBException e1) {
					// track count stays unknown
				}
			} catch (UnknownCountException e) {
				// track count stays unknown
			}
		} else {
			trackCount = 0;
		}

		// A negative index is mapped by the last control event: next-track shows the last position
		// (count), and prev-track shows 1. Any other event keeps index + 1, so -1 prints as 0.
		if (state.mTrackIndex < 0) {
			if (control == IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK)
				currintPosition = trackCount;
			else if (control == IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PREV_TRACK)
				currintPosition = 1;
		}

		// Locale.US keeps the digits and format fixed whatever the device locale.
		return String.format(Locale.US, "%d of %d", currintPosition, trackCount);
	}

	/**
	 * Track title followed by the album name, the album part in bold
	 */
	public static Spannable getTrackAndAlbumName(TrackCategoryItem mTrack) {
		String trackText = mTrack.getTitle();
		// The bold span begins right after the title, so " - " is bold too. For "Song" and "LP"
		// the result is "Song - LP" with " - LP" bold. With no album the span is empty at the end.
		int posTrackTitle = trackText.length();

		String mAlbumtext = mTrack.getAlbumName();
		if (!TextUtils.isEmpty(mAlbumtext))
			trackText += " - " + mAlbumtext;

		Spannable spannableBody = new SpannableString(trackText);
		spannableBody.setSpan(new StyleSpan(Typeface.BOLD), posTrackTitle, trackText.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spannableBody;
	}

}
