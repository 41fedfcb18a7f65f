/*
 * A catalog module's contents: its id and title, a station count, and lists of stations and nested
 * categories, each null when never set.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

import java.util.List;

@Keep
class Catalog {
    String categoryId;
    String title;
    int stationCount;
    List<Source> stations;
    List<Category> categories;

    public List<Category> getCategories() {
        return categories;
    }

    public String getCategoryId() {
        return categoryId;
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
