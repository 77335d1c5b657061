/*
 * Holds a native handle and posts a TelephonyNetworkInfoTask, given this request and the
 * application context, to a Handler on the calling thread, which needs a looper.
 */
package ru.yandex.core;

import android.content.Context;
import android.os.Handler;

import unnamed.TelephonyNetworkInfoTask;

public final class TelephonyNetworkInfoRequest {

    public long nativeHandle;
    public boolean cancelled = false;

    public TelephonyNetworkInfoRequest(long aNativeHandle) {
        nativeHandle = aNativeHandle;
    }

    public void start(){
        final Handler handler = new Handler();
        final Context ctx = CoreApplication.applicationContext;
        handler.post(new TelephonyNetworkInfoTask(this, ctx));
    }

    public void cancel(){
        // This only sets the public flag; the posted task stays queued.
        cancelled = true;
    }


    public static native void signal(long nativeHandle, int mobileNetworkType,
                                     int mobileDataActivity, String mcc,
                                     String mnc);
}
