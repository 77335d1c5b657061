/*
 * Lets a client follow location changes by receiving the updated location item.
 */
package ru.yandex.yandexmapkit.overlay.location;

/**
 * Called by MyLocationOverlay with the current location item after each location update.
 */
public interface OnMyLocationListener {

    void onMyLocationChange(MyLocationItem item);
}
