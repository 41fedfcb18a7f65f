/*
 * Plain public-field record; images starts as null, and the boxed duration field may also be null.
 */
package com.telvitor.plugin.spotify.api;

import java.util.List;

public class Episode {
    public String id;
    public String name;
    public String uri;
    public String description;
    public String release_date;
    public Integer duration_ms;
    public List<Image> images = null;
}
