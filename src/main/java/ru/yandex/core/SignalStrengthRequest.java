/*
 * Holds a native handle and posts a SignalStrengthTask to a Handler bound to the calling thread's
 * looper, so start must run on a thread that has one.
 */
package ru.yandex.core;

import android.os.Handler;

import unnamed.SignalStrengthTask;

public final class SignalStrengthRequest {

    public long nativeHandle;
    public boolean cancelled = false;

	public static boolean lastSignalStrengthKnown;
	public static int lastSignalStrength;

    public SignalStrengthRequest(long aNativeHandle) {
        nativeHandle = aNativeHandle;
    }

    void start() {
        Handler handler = new Handler();
        handler.post(new SignalStrengthTask(this));
    }

    void cancel() {
        // This only sets the flag; the task that was already posted is not removed from the
        // handler.
        cancelled = true;
    }

    public static native void signal(long nativeHandle, boolean known, int rssi);
}
