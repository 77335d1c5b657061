package ru.yandex.yandexmapkit.map;

/**
 * Receives the result of Downloader.getGeoCode.
 */
public interface GeoCodeListener {

    /**
     * @param code the place found, or null when the lookup failed
     */
    boolean onFinishGeoCode(GeoCode code);
}
