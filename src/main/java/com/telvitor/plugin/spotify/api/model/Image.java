/*
 * Holds an image url with its height and width, either possibly null.
 */
package com.telvitor.plugin.spotify.api.model;

class Image {
    public String url;
    public Integer height;
    public Integer width;
}
