/*
 * Single callback to start playback of a category item at a given position, with a preferred
 * source name.
 */
package com.telvitor.core.player.ui.listeners;

import com.telvitor.db.CategoryItem;

public interface IStartPlaybackActivity {
    void onStartPlaybackActivity(CategoryItem cItem, int positionToPlay, String prefSourceName);
}
