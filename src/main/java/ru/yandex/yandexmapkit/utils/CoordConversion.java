/*
 * Converts between GeoPoint and the integer Point plane without keeping state. OverlayItem uses
 * toXY to give every item a map point, and toGeoPoint reverses the projection.
 */
package ru.yandex.yandexmapkit.utils;

/**
 * Converts between geographic coordinates and the map's zoom-23 pixel plane: a spherical Mercator
 * square of 2^31 units a side (zoom 23 at 128-pixel tiles, 2^(z+1) tiles a side at zoom z), x
 * growing east from longitude -180 and y growing south from latitude +85.0511.
 */
public final class CoordConversion {

    /**
     * A long, because 2^31 does not fit in an int.
     */
    public static final long WORLD_SIZE = 1L << 31;

    private static final double MAX_LAT = 85.0511287798;

    private CoordConversion() {
    }

    /**
     * Writes the map point of geo into point, or into a new Point when point is null, and returns
     * it.
     */
    public static Point toXY(GeoPoint geo, Point point) {
        if (point == null) {
            point = new Point();
        }
        // Clamping keeps y finite: at ±90 degrees sin is ±1 and the log's argument becomes
        // infinite or 0. Example: latitude 0 and longitude 0 give x = y = 0.5, the point (2^30,
        // 2^30).
        double lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, geo.getLat()));
        double sin = Math.sin(Math.toRadians(lat));
        double x = (geo.getLon() + 180.0) / 360.0;
        double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        point.x = Math.round(x * WORLD_SIZE);
        point.y = Math.round(y * WORLD_SIZE);
        return point;
    }

    public static GeoPoint toGeoPoint(Point point) {
        // Longitude is not wrapped, so an x outside 0..WORLD_SIZE gives degrees beyond ±180.
        double lon = (double) point.x / WORLD_SIZE * 360.0 - 180.0;
        double n = Math.PI - 2 * Math.PI * point.y / WORLD_SIZE;
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new GeoPoint(lat, lon);
    }
}
