/*
 * The GPS marker item, of type GPS, which remembers its map point from before each move.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;

/**
 * The GPS marker. It keeps the map point it had before the last move, so the overlay can shift
 * the map by the same distance.
 */
public class GpsLocationItem extends MyLocationItem {

    private Point previousPoint;

    public GpsLocationItem(GeoPoint geoPoint, Drawable marker) {
        super(geoPoint, marker);
        setType(GPS);
    }

    @Override
    public void setGeoPoint(GeoPoint geoPoint) {
        // Read before super replaces it. toXY makes a new Point each time, so this keeps the old
        // position; the first call leaves it null.
        previousPoint = getPoint();
        super.setGeoPoint(geoPoint);
    }

    public Point getPreviousPoint() {
        return previousPoint;
    }
}
