/*
 * Common view of songs and artists in search results; toSearchItems sorts by getScore, highest
 * first.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

import com.telvitor.plugin.pandora.category.PandoraSearchItem;

@Keep
interface SearchItem {

    String getMusicToken();

    int getScore();

    PandoraSearchItem.Type getType();

    String getSongName();

    String getArtistName();
}
