/*
 * Builds display text for category items: a localized track-count description, and the tag, title
 * and track-number-with-duration lines that a list row shows.
 */
package com.telvitor.dashlinq.utils;

import android.content.Context;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.model.ViewHolder;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.utils.TimeUtils;
import com.telvitor.utils.Utils;

public class DataInfoUtils {

	public static String getCategoryItemDescription(CategoryItem playlistHeader) throws MediaDBException {
		// -6 marks an unknown count. If counting fails it stays negative, none of the branches
		// below append text, and the result is the empty string.
		int numberOfTracks = -6;
		try {
			numberOfTracks = playlistHeader.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL);
		} catch (MediaDBException ignored) {
		}
		int resource = 0;
		int plural = 0;
		StringBuilder info = new StringBuilder();
		resource = R.string.one_item;
		plural = R.plurals.N_items;
		// Folders and playlists count as songs; every other type uses the generic item strings.
		// For a playlist of 5 tracks the plural Nsongs is filled with 5.
		switch (playlistHeader.getType()) {
			case CATEGORY_TYPE_FOLDERS:
			case CATEGORY_TYPE_PLAYLISTS:
				resource = R.string.onesong;
				plural = R.plurals.Nsongs;
				break;
		}
		Context context = App.get();
		if (numberOfTracks == 1) {
			info.append(context.getString(resource));
		} else if (numberOfTracks > 1) {
			info.append(context.getResources().getQuantityString(plural, numberOfTracks, numberOfTracks));
		} else if (numberOfTracks == 0) {
			info.append(context.getText(R.string.no_tracks_title));
		}
		return info.toString();
	}

	public static ViewHolder.RowData getSongData(CategoryItem track, int trackIndex, int totalTracksCount, boolean withDuration) {
		// The duration property is in milliseconds, and integer division drops the fraction. So
		// 125499 ms becomes 125 s and is shown as 125000 ms, and anything under 1000 ms shows
		// "--:--".
		long duration = track.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DURATION) / 1000;
		String trackNumberString = Utils.makeTrackNumberString(trackIndex, totalTracksCount).toString();
		String secondLineStr;
		if (duration == 0) {
			secondLineStr = "--:--";
		} else {
			secondLineStr = TimeUtils.makeTimeString(duration * 1000);
		}

		String title = null;
		String[] extendedTitles = null;
		try {
			extendedTitles = track.getExtendedTitle();
		} catch (MediaDBException e) {
			e.printStackTrace();
		}
		// The first extended title wins; without one the line falls back to "artist - album".
		if (extendedTitles != null && extendedTitles.length > 0) {
			title = extendedTitles[0];
		} else {
			title = track.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST) + " - " + track.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM);
		}

		String tag = track.getTitle();

		// withDuration puts the duration on its own line; otherwise it follows the track number
		// after a space.
		String delimiter = withDuration ? "\n" : " ";

		return new ViewHolder.RowData(tag, title, trackNumberString + delimiter + secondLineStr);
	}

}
