/*
 * Builds video and playlist items from raw field values and returns them typed as the media
 * database's base item classes, so callers depend only on TrackCategoryItem and CategoryItem.
 */
package com.telvitor.plugin.youtube.storage;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.TrackCategoryItem;

public final class CategoryItemFactory {
    /**
     * Each call builds a new VideoItem from the arguments as given, in the same order; nothing is
     * looked up or stored here.
     */
    public static TrackCategoryItem createVideoItem(final int id, final String title,
                                                    final String artist,
                                                    final String album,
                                                    final String thumbUrl,
                                                    final String channelTitle,
                                                    final String channelId,
                                                    final long viewCount,
                                                    final String duration) {
        return new VideoItem(id, title, artist, album,
                thumbUrl,
                channelTitle, channelId, viewCount, duration);
    }


    /**
     * The numeric id and the string actualId are both passed straight to PlaylistItem, together
     * with the remaining fields.
     */
    public static CategoryItem createPlaylistItem(final int id, final String actualId,
                                                  final String title,
                                                  final String channelId,
                                                  final int videoCount,
                                                  final String thumbUrl) {
        return new PlaylistItem(id, actualId, title, channelId, videoCount, thumbUrl);
    }
}
