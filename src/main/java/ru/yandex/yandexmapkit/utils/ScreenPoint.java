/*
 * An immutable float pixel position; the getRectBounds methods truncate it to int when they build
 * rectangles.
 */
package ru.yandex.yandexmapkit.utils;

/**
 * A point on the screen in pixels, from the view's top left corner.
 */
public class ScreenPoint {

    private float x;
    private float y;

    public ScreenPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
