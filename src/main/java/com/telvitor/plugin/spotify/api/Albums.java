/*
 * Holds a list of Album objects in the field albums.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

import java.util.List;

@Keep
class Albums {
    public List<Album> albums;
}
