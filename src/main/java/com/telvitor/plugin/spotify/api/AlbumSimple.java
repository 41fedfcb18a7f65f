/*
 * Album summary fields named exactly as the JSON keys; @Keep stops shrinking from renaming them.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

import java.util.List;

@Keep
class AlbumSimple {
    public String album_type;
    public List<ArtistSimple> artists;
    public String id;
    public List<Image> images;
    public String name;
    public String release_date;
    public String uri;
}
