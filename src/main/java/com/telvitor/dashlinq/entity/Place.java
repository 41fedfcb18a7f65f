/*
 * Gson target for one place result: its name, formatted address and coordinates nested under
 * geometry.location. Gson fills the private fields by their serialized names; a missing geometry
 * or location makes the matching getter return null.
 */
package com.telvitor.dashlinq.entity;

import com.google.gson.annotations.SerializedName;

public class Place {

    @SerializedName("formatted_address")
    private String formattedAdress;

    @SerializedName("geometry")
    private Geometry geometry;

    @SerializedName("name")
    private String name;

    public String getFormattedAdress() {
        return formattedAdress;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public String getName() {
        return name;
    }

    public static class Geometry {
        @SerializedName("location")
        private SimpleLocation location;

        public SimpleLocation getLocation() {
            return location;
        }
    }

    public static class SimpleLocation {
        @SerializedName("lat")
        public double lat;

        @SerializedName("lng")
        public double lng;
    }

}
