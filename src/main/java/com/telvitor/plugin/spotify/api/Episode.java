package com.telvitor.plugin.spotify.api;

import java.util.List;

public class Episode {
    public String id;
    public String name;
    public String description;
    /**
     * Integer rather than int, so a missing value stays null, not zero.
     */
    public Integer durationMs;
    public List<Image> images = null;
}
