/*
 * Turns orientation-sensor readings into a bearing for native code. The constructor fetches the
 * window and sensor services; start registers this object for the orientation sensor and cancel
 * unregisters it. Between those calls, onSensorChanged drops events that arrive less than 500 ms
 * apart, corrects the azimuth for display rotation and passes it to signal with the stored native
 * handle.
 */
package ru.yandex.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.WindowManager;

public class Compass implements SensorEventListener {

    private WindowManager windowManager;
    private SensorManager sensorManager;
    private long nativeHandle = 0;
    private long lastBearingChangeTime = 0;
    Compass(long handle) {
        nativeHandle = handle;
        windowManager = (WindowManager)CoreApplication.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        sensorManager = (SensorManager) 
                CoreApplication.getApplicationContext().
                getSystemService(Context.SENSOR_SERVICE);
    }
    
    void start() {
        // Any failure while registering is swallowed, so start then returns quietly and no updates
        // arrive.
        try {
            if (sensorManager != null) {
                Sensor s = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
                if (s != null) {
                    sensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
                }
            }
        } catch (Exception e) {}
    }
    
    void cancel() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }
    
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    public void onSensorChanged(SensorEvent event) {
        Sensor s = event.sensor;
        long time = System.currentTimeMillis();
        if (time - lastBearingChangeTime < 500) {  // throttle updates to one per 500 ms
            return;
        } else {
            // The timestamp advances before the sensor type is checked, so any accepted event
            // restarts the 500 ms window.
            lastBearingChangeTime = time;
        }
        if (s.getType() == Sensor.TYPE_ORIENTATION) {
            float offset = 0;
            // Rotation values 0 to 3 map to 0, 90, 180 and 270 degrees; any other value gets no
            // offset.
            switch (windowManager.getDefaultDisplay().getOrientation()) {
            case 0:
                offset = 0; break; 
            case 1: 
                offset = 90; break;
            case 2: 
                offset = 180; break;
            case 3: 
                offset = 270; break; 
            default: 
                offset = 0; 
            }
            float res = event.values[0] + offset;
            // Keeps the bearing in [0, 360) for non-negative input: an azimuth of 300 on rotation
            // 1 gives 390, then 30.
            res %= 360;
            signal(nativeHandle, res);
        }
    }
    
    private static native void signal(long nativeHandle, float bearing);

}
