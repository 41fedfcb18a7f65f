/*
 * Catalog category with art URL, id, title, station count and its stations.
 */
package com.telvitor.plugin.pandora.network;

import android.support.annotation.NonNull;

import com.telvitor.plugin.pandora.category.CacheModel;

import java.util.List;

class Category {

    String artUrl;
    String categoryId;
    String title;
    int stationCount;
    List<Source> stations;

    /**
     * Returns 0 for any argument, so it puts no order on categories.
     */
    public int compareTo(@NonNull CacheModel another) {
        return 0;
    }

    public String getArtUrl() {
        return artUrl;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public int getID() {
        // Int id from the hash of categoryId; a null id gives 0, and different ids with equal
        // hashes share a value.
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
