/*
 * Bridges Android GPS callbacks to MyLocationOverlay. start registers for updates on the main
 * looper. Each fix writes position, speed, bearing and time into the overlay's GPS item before
 * posting to the overlay's handler. The fix flag gates both the one-time stats request and the
 * loss handling, and stop clears it, so the first fix after a restart counts as first again.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;

import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Listens to the GPS provider. Each fix moves the overlay's GPS item and asks the overlay's
 * handler to show and follow it (message 5); the first fix after a start also sends the stats
 * request (download type 2). Losing the provider drops the fix, shows the last cell answer if any
 * (message 5) and asks a cell lookup (message 1).
 */
public class GpsTracker implements LocationListener {

    private final MyLocationOverlay overlay;
    private LocationManager manager;
    /**
     * Volatile, so hasFix sees the latest value from any thread.
     */
    private volatile boolean fix = false;

    public GpsTracker(MyLocationOverlay overlay) {
        this.overlay = overlay;
    }

    public void start(MyLocationOverlay myLocation) {
        try {
            manager = (LocationManager) myLocation.getContext().getSystemService(Context.LOCATION_SERVICE);
            // At most one update per second, with no minimum distance. Any failure, such as a
            // missing permission, leaves manager null, so stop has nothing to remove.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper());
        } catch (Exception e) {
            manager = null;
        }
    }

    public void stop() {
        fix = false;
        if (manager != null) {
            manager.removeUpdates(this);
            manager = null;
        }
    }

    public boolean hasFix() {
        return fix;
    }

    public void onLocationChanged(Location location) {
        // Checked before fix is set, so the request goes out once per unbroken run of fixes.
        if (!fix) {
            overlay.getMapController().getDownloader().downloadProccess(overlay.getDownloader(), 2);
        }
        fix = true;
        GpsLocationItem item = overlay.getGpsItem();
        // The item is updated before the message, so the handler sees the new position.
        item.setGeoPoint(new GeoPoint(location.getLatitude(), location.getLongitude()));
        item.setSpeed(location.getSpeed());
        item.setBearing(location.getBearing());
        item.setTime(location.getTime());
        overlay.getHandler().sendEmptyMessage(5);
    }

    public void onProviderDisabled(String provider) {
        lostFix();
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Only OUT_OF_SERVICE drops the fix; a temporary outage keeps it.
        if (status == LocationProvider.OUT_OF_SERVICE) {
            lostFix();
        }
    }

    private void lostFix() {
        // The fix guard means repeated loss events post the messages only once.
        if (fix) {
            fix = false;
            if (overlay.getCellInfo() != null) {
                overlay.getHandler().sendEmptyMessage(5);
            }
            overlay.getHandler().sendEmptyMessage(1);
        }
    }
}
