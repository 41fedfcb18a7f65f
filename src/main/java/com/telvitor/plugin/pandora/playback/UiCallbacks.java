/*
 * Receives cache updates from MediaCacheManager, which passes both finished tracks and playlists
 * to onTrackCached as category items.
 */
package com.telvitor.plugin.pandora.playback;

import com.telvitor.db.CategoryItem;

public interface UiCallbacks {
    void onTrackCached(final CategoryItem item);
    void onCacheUpdated();
}
