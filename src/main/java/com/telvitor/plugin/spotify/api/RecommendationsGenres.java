/*
 * Holds a list of genre strings in the field genres.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

import java.util.List;

@Keep
class RecommendationsGenres {
    public List<String> genres;
}
