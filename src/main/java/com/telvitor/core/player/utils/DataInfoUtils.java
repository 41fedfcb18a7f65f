/*
 * Builds display text for media list rows. getCategoryItemDescription counts a category's tracks
 * recursively, turns the count into localized text and, for playlists, adds the last-played
 * position from player preferences. getSongData builds a row from a track's title, its number text
 * and its formatted duration.
 */
package com.telvitor.core.player.utils;

import android.content.Context;

import com.telvitor.core.R;
import com.telvitor.core.player.App;
import com.telvitor.core.player.ui.model.ViewHolder;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Track;

public class DataInfoUtils {
    public static String getCategoryItemDescription(CategoryItem categoryItem) throws MediaDBException {
        // The full recursive track array is loaded only for its length, and the sort type has no
        // effect on the count.
        int count = categoryItem.getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_TRACKNUM, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_RECURSIVE).length;

        StringBuilder sb = new StringBuilder();
        // Generic "item" wording by default; folders and playlists switch to "song" wording.
        int stringId = R.string.one_item;
        int pluralId = R.plurals.N_items;

        switch (categoryItem.getType()) {
            case CATEGORY_TYPE_FOLDERS:
            case CATEGORY_TYPE_PLAYLISTS: {
                stringId = R.string.onesong;
                pluralId = R.plurals.Nsongs;
                break;
            }
        }

        Context ctx = App.get();

        // A count of 1 uses a plain string, and larger counts use the plural with the count as the
        // format argument, so 5 yields the five-item form with 5 filled in. An array length is
        // never negative, so 0 is the only case left.
        if (count == 1) {
            sb.append(ctx.getString(stringId));
        } else if (count > 1) {
            sb.append(ctx.getResources().getQuantityString(pluralId, count, count));
        } else if (count == 0) {
            sb.append(ctx.getText(R.string.no_tracks_title));
        }

        if (categoryItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
            // The stored index is 0-based with -1 meaning none, and it is shown 1-based: index 4
            // displays as 5.
            final int lastPlayedTrackIndex = (App.getPlayerManager().getPreferences()).getTrackIndexByPl(categoryItem.getID());
            if (lastPlayedTrackIndex != -1) {
                sb.append(String.format(String.valueOf(ctx.getText(R.string.last_played_track)), (lastPlayedTrackIndex + 1)));
            }
        }

        return sb.toString();
    }


    public static ViewHolder.RowData getSongData(Track track, int position, int total, boolean twoColums) {
        // Milliseconds are cut down to whole seconds: 999 ms becomes 0 and shows "--:--", and
        // 61500 ms becomes 61 and is formatted from 61000.
        int duration = track.getDuration() / 1000;
        String trackNumText = Utils.makeTrackNumberString(position, total).toString();
        String durationText = duration == 0 ? "--:--" : Utils.makeTimeString(App.get(), duration * 1000).toString();
        String[] extendedTitle = null;
        // A failure here is only printed, and the title then falls back to "artist - album".
        try {
            extendedTitle = track.getExtendedTitle();
        } catch (MediaDBException e) {
            e.printStackTrace();
        }

        String title = extendedTitle != null && extendedTitle.length > 0 ? extendedTitle[0] : track.getArtistName() + " - " + track.getAlbumName();

        // In two-column mode the track number and the duration go on separate lines.
        String separator = twoColums ? "\n" : " ";
        durationText = trackNumText + separator + durationText;

        // The arguments are the track's own title, then the derived title, then the combined
        // number and duration text.
        return new ViewHolder.RowData(track.getTitle(), title, durationText);
    }
}
