/*
 * Keeps one map marker's positions and image and turns them into a screen rectangle for drawing
 * and hit tests. setGeoPoint derives the zoom-23 map point through CoordConversion.toXY and drags
 * an attached balloon along. A renderer stores a screen point with setScreenPoint, and
 * getRectBounds combines that point with the drawable's anchor offsets. setDrawable resets the
 * anchor to the image centre, so a custom setOffsetCenterY must come after it.
 */
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * A marker on the map: a geo point (and its zoom-23 map point), the screen point found by the last
 * prepareDraw, a drawable placed so that its anchor (offsetCenterX/Y from its top-left corner,
 * shifted up by offsetY) is on the screen point, a priority (higher is drawn later, on top)
 * and an optional balloon that follows the item when it moves.
 */
public class OverlayItem implements Comparable {

    private GeoPoint geoPoint;
    private Point point;
    /**
     * Null until setScreenPoint is called; getRectBounds then treats it as (0, 0).
     */
    private ScreenPoint screenPoint;
    private Drawable drawable;
    /**
     * Extra upward shift of the whole rectangle, on top of offsetCenterY; a positive value moves
     * the image up.
     */
    private int offsetY = 0;
    private int offsetCenterX = 0;
    private int offsetCenterY = 0;
    private byte priority = 0;
    private boolean visible = true;
    private BalloonItem balloonItem;

    /**
     * balloonItem is still null here, so setGeoPoint only fills the geo and map points.
     */
    public OverlayItem(GeoPoint geoPoint, Drawable drawable) {
        setGeoPoint(geoPoint);
        setDrawable(drawable);
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
        // Passing null makes toXY allocate a fresh Point, so a Point handed out earlier by
        // getPoint is never changed in place.
        this.point = geoPoint == null ? null : CoordConversion.toXY(geoPoint, null);
        // A null geo point leaves the balloon where it was.
        if (balloonItem != null && geoPoint != null) {
            balloonItem.setGeoPoint(geoPoint);
        }
    }

    /**
     * Map point of the geo point in zoom-23 pixels.
     */
    public Point getPoint() {
        return point;
    }

    public ScreenPoint getScreenPoint() {
        return screenPoint;
    }

    public void setScreenPoint(ScreenPoint screenPoint) {
        this.screenPoint = screenPoint;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    /**
     * Sets the image; the anchor moves to the image's centre.
     */
    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        // A null drawable keeps the previous anchor offsets.
        if (drawable != null) {
            offsetCenterX = drawable.getIntrinsicWidth() / 2;
            offsetCenterY = drawable.getIntrinsicHeight() / 2;
        }
    }

    /**
     * Screen rectangle the drawable covers; empty at the screen point without a drawable.
     */
    public Rect getRectBounds() {
        ScreenPoint sp = screenPoint != null ? screenPoint : new ScreenPoint(0, 0);
        // The cast truncates the float coordinates. Example: screen point (100, 200) with a 40x60
        // image and offsetY 0 gives anchor (20, 30) and the rectangle (80, 170, 120, 230).
        int left = (int) sp.getX() - offsetCenterX;
        int top = (int) sp.getY() - offsetCenterY - offsetY;
        Drawable d = getDrawable();
        if (d == null) {
            return new Rect(left, top, left, top);
        }
        return new Rect(left, top, left + d.getIntrinsicWidth(), top + d.getIntrinsicHeight());
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public int getOffsetCenterY() {
        return offsetCenterY;
    }

    public void setOffsetCenterY(int offsetCenterY) {
        this.offsetCenterY = offsetCenterY;
    }

    public byte getPriority() {
        return priority;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public BalloonItem getBalloonItem() {
        return balloonItem;
    }

    public void setBalloonItem(BalloonItem balloonItem) {
        this.balloonItem = balloonItem;
    }

    /**
     * Lower priority first, so sorted items are drawn bottom to top.
     */
    public int compareTo(Object another) {
        // Priorities are bytes, so the difference stays within -255..255 and cannot overflow.
        return priority - ((OverlayItem) another).getPriority();
    }
}
