/*
 * Holds the view state the controller and renderers share: a zoom and a centre kept in range by
 * their setters, plus rotation and perspective flags and a reusable inverse perspective matrix.
 */
package ru.yandex.yandexmapkit;

import android.graphics.Matrix;

import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;

/**
 * State of the map shown by a {@link MapController}: zoom level (1 to 17), centre as a zoom-23
 * map point, and the rotation and perspective flags that {@link unnamed.MapRotator} reads.
 */
public class MapModel {

    public static final int MIN_ZOOM = 1;
    public static final int MAX_ZOOM = 17;

    /**
     * Starts at level 10, with a fixed default centre converted once to a zoom-23 point.
     */
    private int zoom = 10;
    private Point center = CoordConversion.toXY(new GeoPoint(55.755814, 37.617635), null);

    private boolean blockRotate;
    private boolean needChangePivot;
    private boolean perspective;
    private final Matrix matrixPerspBack = new Matrix();

    public int getZoom() {
        return zoom;
    }

    /**
     * Levels outside 1 to 17 are clamped to the nearest one.
     */
    public void setZoom(int zoom) {
        // For example, 20 becomes 17 and 0 becomes 1.
        this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    public Point getCenter() {
        return center;
    }

    /**
     * The centre is kept inside the world square.
     */
    public void setCenter(Point center) {
        // Each coordinate is clamped to 0..WORLD_SIZE-1 on its own, into a new Point, so the
        // passed one is left unchanged; for example, an x of -5 becomes 0.
        long max = CoordConversion.WORLD_SIZE - 1;
        this.center = new Point(Math.max(0, Math.min(max, center.x)), Math.max(0, Math.min(max, center.y)));
    }

    public boolean isBlockRotate() {
        return blockRotate;
    }

    public boolean isNeedChangePivot() {
        return needChangePivot;
    }

    public boolean getPerspective() {
        return perspective;
    }

    /**
     * Inverse of the perspective transform, applied to screen points while perspective is on.
     */
    public Matrix getMatrixPerspBack() {
        // The same instance is returned each time, so changes made through it stay in the model.
        return matrixPerspBack;
    }
}
