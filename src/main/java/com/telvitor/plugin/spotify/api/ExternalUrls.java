/*
 * Holds a single string field named spotify and nothing else.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

@Keep
class ExternalUrls {
    public String spotify;
}
