/*
 * Playlist fields named as the API's JSON keys; owner is a UserPublic and images a list of Image,
 * and @Keep preserves these names through shrinking.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

import java.util.List;

/**
 * Fields PlaylistSimple and Playlist share; each adds its own tracks field.
 */
@Keep
class PlaylistBase {
    public Boolean collaborative;
    public String href;
    public String id;
    public List<Image> images;
    public String name;
    public UserPublic owner;
    public String snapshot_id;
    public String uri;
}
