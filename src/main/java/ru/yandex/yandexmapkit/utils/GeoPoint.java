/*
 * An immutable latitude/longitude pair in degrees, stored as given; CoordConversion.toXY clamps
 * the latitude when it projects.
 */
package ru.yandex.yandexmapkit.utils;

/**
 * A point on the Earth in degrees of latitude and longitude.
 */
public class GeoPoint {

    private double lat;
    private double lon;

    public GeoPoint(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
