/*
 * One catalog category with art, title, station count and stations, exposing a hashed id in the
 * same way as the search items.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

import com.telvitor.plugin.pandora.category.CacheModel;

import java.util.List;

@Keep
class Category {
    String artUrl;

    String categoryId;
    String title;
    int stationCount;
    List<Source> stations;

    public int compareTo(CacheModel another) {
        return 0;
    }

    public String getArtUrl() {
        return artUrl;
    }

    public String getCategoryId() {
        return categoryId;
    }

    /**
     * The hash of categoryId, or 0 when it is null; different ids can share a hash, so the value
     * is not unique.
     */
    public int getID() {
        return categoryId != null ? categoryId.hashCode() : 0;
    }

    public int getStationCount() {
        return stationCount;
    }

    public List<Source> getStations() {
        return stations;
    }

    public String getTitle() {
        return title;
    }
}
