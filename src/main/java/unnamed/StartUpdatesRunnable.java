package unnamed;

import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

/**
 * Starts the my-location updates on the UI thread: the cell/Wi-Fi collector (made once per start),
 * the GPS tracker and a first cell lookup.
 */
public class StartUpdatesRunnable implements Runnable {

    private final MyLocationOverlay overlay;

    public StartUpdatesRunnable(MyLocationOverlay overlay) {
        this.overlay = overlay;
    }

    public void run() {
        if (MyLocationOverlay.getLocationSource(overlay) == null) {
            MyLocationOverlay.setLocationSource(overlay,
                    new CellInfoCollector(MyLocationOverlay.getContext(overlay), true));
        }
        MyLocationOverlay.startTracker(overlay);
        MyLocationOverlay.getHandler(overlay).sendEmptyMessage(1);
    }
}
