/*
 * An artist reference as the API returns it, kept intact under shrinking.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

@Keep
class ArtistSimple {
    public String id;
    public String name;
    public String uri;
}
