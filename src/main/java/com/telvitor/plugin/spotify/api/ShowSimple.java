/*
 * Show record with an id, a name and a list of images.
 */
package com.telvitor.plugin.spotify.api;

import java.util.List;

class ShowSimple {
    public String id;
    public String name;
    public List<Image> images;
}
