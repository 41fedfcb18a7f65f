/*
 * Holds a category's id, name, href and its list of icon images.
 */
package com.telvitor.plugin.spotify.api.model;

import java.util.List;

class Category {
    public String id;
    public String name;
    public String href;
    public List<Image> icons;
}
