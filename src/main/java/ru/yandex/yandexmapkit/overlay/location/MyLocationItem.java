package ru.yandex.yandexmapkit.overlay.location;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * User position marker with accuracy radius, speed, bearing, source type and fix time.
 */
public class MyLocationItem extends OverlayItem {

    private int radius = 0;
    private float speed = 0;
    private float bearing = 0;
    private int type;
    private long time;

    private boolean useCompass = false;

    /**
     * Source types. The overlay also checks type 3 for its accuracy item.
     */
    public static final int GPS = 1;
    public static final int LBS = 2;

    public MyLocationItem(GeoPoint geoPoint, Drawable marker) {
        super(geoPoint, marker);
    }

    /**
     * Location accuracy radius.
     */
    public int getRadius() {
        return radius;
    }

    /**
     * Location accuracy radius.
     */
    void setRadius(int radius) {
        this.radius = radius;
    }

    /**
     * Speed
     */
    public float getSpeed() {
        return speed;
    }

    /**
     * Speed
     */
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * Bearing
     */
    public float getBearing() {
        return bearing;
    }

    /**
     * Bearing
     */
    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    /**
     * Location source type, e.g. {@link #GPS} or {@link #LBS}.
     */
    public int getType() {
        return type;
    }

    /**
     * Location source type, e.g. {@link #GPS} or {@link #LBS}.
     */
    protected void setType(int type) {
        this.type = type;
    }

    /**
     * The time of this fix.
     */
    public long getTime() {
        return time;
    }

    /**
     * Set the time of this fix.
     */
    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Package-private; set on both location items by the overlay's setFollowing.
     */
    void setUseCompass(boolean useCompass) {
        this.useCompass = useCompass;
    }

    public boolean isUseCompass() {
        return useCompass;
    }
}
