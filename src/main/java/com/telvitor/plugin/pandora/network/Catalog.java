/*
 * Catalog node parsed from the server: id, title, station count and its nested stations and
 * categories; a list the JSON omits stays null.
 */
package com.telvitor.plugin.pandora.network;

import java.util.List;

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
