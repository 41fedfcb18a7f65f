/*
 * Category record with href, id, name and a list of icon images.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

import java.util.List;

@Keep
class Category {
    public String href;
    public List<Image> icons;
    public String id;
    public String name;
}
