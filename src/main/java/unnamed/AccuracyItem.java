/*
 * Built at geo point (0, 0) with no drawable passed, so its rectangle depends only on its screen
 * point and screenRadius. Priority -1 makes compareTo sort it ahead of priority-0 items.
 */
package unnamed;

import android.graphics.Rect;

import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * The accuracy circle around the cell marker: type 3, its radius in map units (getRadius) and in
 * screen pixels at the current zoom (set by the overlay's prepareDraw). It lies under the markers.
 */
public class AccuracyItem extends MyLocationItem {

    private int screenRadius;

    public AccuracyItem() {
        super(new GeoPoint(0, 0), null);
        setType(3);
        setPriority((byte) -1);
    }

    public int getScreenRadius() {
        return screenRadius;
    }

    public void setScreenRadius(int screenRadius) {
        this.screenRadius = screenRadius;
    }

    @Override
    public Rect getRectBounds() {
        ScreenPoint sp = getScreenPoint() != null ? getScreenPoint() : new ScreenPoint(0, 0);
        // A square of side 2 * screenRadius centred on the screen point: radius 30 at (100, 100)
        // gives (70, 70, 130, 130).
        return new Rect((int) sp.getX() - screenRadius, (int) sp.getY() - screenRadius,
                (int) sp.getX() + screenRadius, (int) sp.getY() + screenRadius);
    }
}
