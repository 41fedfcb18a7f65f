/*
 * Image record with a url and boxed width and height, either of which may be null.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

@Keep
class Image {
    public Integer height;
    public String url;
    public Integer width;
}
