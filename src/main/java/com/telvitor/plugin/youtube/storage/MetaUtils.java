/*
 * Converts playlist meta (channel id, channel title, unlinked flag) to and from JSON with Gson so
 * LocalStorage can store it as a string property; each call builds a fresh Gson.
 */
package com.telvitor.plugin.youtube.storage;

import com.google.gson.Gson;

class MetaUtils {


    static String toJson(String channelId, String channelTitle, boolean unlinked) {

        Gson gson = new Gson();
        return gson.toJson(new LibraryPlaylistItem.PlaylistMeta(channelId, channelTitle, unlinked));
    }

    static LibraryPlaylistItem.PlaylistMeta fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, LibraryPlaylistItem.PlaylistMeta.class);
    }

}
