/*
 * Runs a wifi scan and hands the results to native code. start registers for scan results and
 * starts the scan, or posts a WifiScanTask at once when wifi is off or the scan cannot start. Each
 * results broadcast then posts a WifiResultsTask on the same handler. start must run before
 * onReceive or cancel, because both use the context and handler it sets.
 */
package ru.yandex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.util.List;

import unnamed.WifiResultsTask;
import unnamed.WifiScanTask;

public final class WifiScanRequest extends BroadcastReceiver {

    public long nativeHandle;
    public boolean cancelled = false;

    private Context ctx;
    private Handler handler;

    public WifiScanRequest(long aNativeHandle) {
        nativeHandle = aNativeHandle;
    }

    void start() {
        ctx = CoreApplication.applicationContext;
        handler = new Handler();

        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        // The receiver is registered before the scan starts, so a results broadcast cannot arrive
        // unheard.
        ctx.registerReceiver(this, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        // When wifi is disabled, short-circuit evaluation means startScan is never attempted.
        if (!wifiManager.isWifiEnabled() || !wifiManager.startScan()) {
            handler.post(new WifiScanTask(this));
        }
    }

    void cancel() {
        ctx.unregisterReceiver(this);
        cancelled = true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        WifiManager wifiManager = (WifiManager)
                context.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results = wifiManager.getScanResults();
        handler.post(new WifiResultsTask(this, results) );
    }

    public static native void signal(long nativeHandle, String[] ssids,
                                     String[] bssids, int[] rssis);
}
