/*
 * Gives search hits one shared read view, so callers can handle any implementing hit alike by
 * token, names, score and category type.
 */
package com.telvitor.plugin.pandora.network;

import com.telvitor.plugin.pandora.category.PandoraSearchItem;

interface SearchItem {
    String getMusicToken();

    String getArtistName();

    String getSongName();

    int getScore();

    PandoraSearchItem.Type getType();
}
