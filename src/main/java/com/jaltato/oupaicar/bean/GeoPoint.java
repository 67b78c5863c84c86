/*
 * Immutable coordinate pair; the constructor takes longitude first, then latitude, so swapped
 * arguments still compile.
 */
package com.jaltato.oupaicar.bean;

public class GeoPoint {
    private final double lng;
    private final double lat;

    public GeoPoint(double lng, double lat) {
        this.lng = lng;
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public double getLat() {
        return lat;
    }
}
