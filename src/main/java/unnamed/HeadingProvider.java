/*
 * start registers for orientation sensor events. onSensorChanged rounds the azimuth and pushes
 * each change into the overlay's current location item. stop unregisters and resets the last
 * bearing.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

/**
 * Compass bearing for following without GPS: each whole-degree change of the azimuth becomes the
 * current item's bearing, and the overlay follows it (message 5), which turns the map.
 */
public class HeadingProvider implements SensorEventListener {

    private final MyLocationOverlay overlay;
    private SensorManager manager;
    /**
     * No rounded azimuth can equal this value, so the first reading after a start always goes
     * through.
     */
    private int lastBearing = Integer.MIN_VALUE;

    public HeadingProvider(MyLocationOverlay overlay) {
        this.overlay = overlay;
    }

    public void start() {
        manager = (SensorManager) overlay.getContext().getSystemService(Context.SENSOR_SERVICE);
        // With no orientation sensor, nothing is registered and no bearing ever arrives.
        Sensor sensor = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        if (sensor != null) {
            manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        if (manager != null) {
            manager.unregisterListener(this);
            manager = null;
        }
        lastBearing = Integer.MIN_VALUE;
    }

    public void onSensorChanged(SensorEvent event) {
        // Rounding filters jitter: 12.2 and then 12.4 both give 12 and send one message, while
        // 12.4 and then 12.6 give 12 and 13 and send two.
        int bearing = Math.round(event.values[0]);
        MyLocationItem item = overlay.getMyLocationItem();
        // lastBearing is not updated while there is no item, so the same bearing is sent once an
        // item exists.
        if (bearing == lastBearing || item == null) {
            return;
        }
        lastBearing = bearing;
        item.setBearing(bearing);
        overlay.getHandler().sendEmptyMessage(5);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
