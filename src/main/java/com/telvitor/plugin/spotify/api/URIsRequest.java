/*
 * Request body whose uris list is serialized to add tracks to a playlist.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

import java.util.List;

@Keep
class URIsRequest {
    public List<String> uris;

    public URIsRequest(List<String> trackURIs) {
        this.uris = trackURIs;
    }
}
