/*
 * Converts podcast meta to and from the JSON stored in a playlist's META property, creating a new
 * Gson instance for each call.
 */
package com.telvitor.plugin.podcasts.storage;

import com.google.gson.Gson;

class MetaUtils {
    static String serialize(String alternativeId, String artist){
        final Gson gson = new Gson();
        return gson.toJson(new LibraryPodcastItem.PodcastMeta(alternativeId, artist));
    }

    static LibraryPodcastItem.PodcastMeta deserialize(String json){
        final Gson gson = new Gson();
        return gson.fromJson(json, LibraryPodcastItem.PodcastMeta.class);
    }
}
