/*
 * Object with a single name field, set by its constructor, for JSON serialization.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

@Keep
class CreatePlaylistRequest {
    public String name;

    public CreatePlaylistRequest(String name) {
        this.name = name;
    }
}
