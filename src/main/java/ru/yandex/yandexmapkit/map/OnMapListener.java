/*
 * Callback for the map gesture events the controller sends to each listener.
 */
package ru.yandex.yandexmapkit.map;

/**
 * Receives the map's gesture events (MapEvent.MSG_* codes).
 */
public interface OnMapListener {

    void onMapActionEvent(MapEvent event);
}
