package ru.yandex.core;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Handles sensor accuracy and updates,
 * wrapper used to transfer data to native library 
 */
public class AccelerometerListener implements SensorEventListener
{
    
    /**
     * The handle is passed back with every reading so the native side can tell which listener it
     * came from.
     */
    public AccelerometerListener(long listenerHandle)
    {
        nativeListenerHandle = listenerHandle;
    }

	private long nativeListenerHandle;
    /**
     * Template for system considerations 
     * on changed sensor availability 
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

    /**
     * Receives a new accelerometer's reading
     * and sends it to the native library.
     * @param event sensor's reading event
     */
        public void onSensorChanged(SensorEvent event)
	{
   		// Only the first three axis values are forwarded, stamped with wall-clock time at delivery
   		// rather than the sensor event time.
   		nativeOnSensorChanged(event.values[0], 
   				event.values[1], 
   				event.values[2], 
   				System.currentTimeMillis(),  
   				nativeListenerHandle);
	}

   private native void nativeOnSensorChanged(float x, float y, float z, long time, long listener);

}
