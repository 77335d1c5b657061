/*
 * Lets MapView reach either map view's controller and request repaints.
 */
package ru.yandex.yandexmapkit;

public abstract interface MapViewInterface
{
  public abstract void notifyRepaint();

  public abstract MapController getMapController();
}
