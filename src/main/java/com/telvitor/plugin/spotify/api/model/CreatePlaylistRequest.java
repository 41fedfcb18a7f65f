/*
 * Request holding only the name given to the constructor.
 */
package com.telvitor.plugin.spotify.api.model;

class CreatePlaylistRequest {
    public String name;

    public CreatePlaylistRequest(String name) {
        this.name = name;
    }
}
