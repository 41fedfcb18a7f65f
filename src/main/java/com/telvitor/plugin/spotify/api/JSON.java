/*
 * Thin wrapper over one shared Gson instance, converting between JSON strings and typed objects in
 * both directions.
 */
package com.telvitor.plugin.spotify.api;

import com.google.gson.Gson;

class JSON {
    private final Gson gson = new Gson();

    <T> T fromJson(String data, Class<T> classOfT) {
        return gson.fromJson(data, classOfT);
    }

    String toJson(Object data) {
        return gson.toJson(data);
    }
}
