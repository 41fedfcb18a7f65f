/*
 * Pairs an added_at string with the ShowSimple it wraps.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

@Keep
class ShowWrapper {
    public String added_at;
    public ShowSimple show;
}
