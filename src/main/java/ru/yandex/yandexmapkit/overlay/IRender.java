/*
 * Strategy that draws one overlay item; Overlay defaults to drawing the item's drawable.
 */
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Canvas;

/**
 * Draws one item of an overlay on the map canvas at the item's screen point.
 */
public interface IRender {

    void draw(Canvas canvas, OverlayItem item);
}
