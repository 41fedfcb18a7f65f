/*
 * Request holding the list of uris passed to the constructor.
 */
package com.telvitor.plugin.spotify.api.model;

import java.util.List;

class URIsRequest {
    public List<String> uris;

    public URIsRequest(List<String> uris) {
        this.uris = uris;
    }
}
