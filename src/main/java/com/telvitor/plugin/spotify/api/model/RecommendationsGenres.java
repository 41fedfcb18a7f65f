/*
 * Holds the genre names as a plain list of strings.
 */
package com.telvitor.plugin.spotify.api.model;

import java.util.List;

class RecommendationsGenres {
    public List<String> genres;
}
