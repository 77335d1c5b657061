/*
 * Watches connectivity broadcasts between start and cancel. Whenever the reachability status
 * changes, it notifies native code through the handle it was created with.
 * getNetworkReachabilityStatus classifies the active network as unreachable, mobile, or wifi for
 * everything else. onReceive compares the result with the last status, so repeated broadcasts with
 * the same result signal nothing. cancel must follow start, because it unregisters the receiver.
 */
package ru.yandex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ru.yandex.KD;

public class NetworkReachabilityListener extends BroadcastReceiver {

    private long nativeHandle;
    private Context ctx;
    private boolean cancelled = false;

    /**
     * Starts at -1, so the first broadcast signals whenever the computed status differs from -1.
     */
    private int lastStatus = -1;

    NetworkReachabilityListener(long aNativeHandle,
            Context context){
        nativeHandle = aNativeHandle;
        ctx = context;
    }

    static int getNetworkReachabilityStatus(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // No active network
        if (networkInfo == null)
            return KD.KD_NETWORK_NOT_REACHABLE_YAN;

        // Network is disconnected, disconnecting or in an unknown state.
        NetworkInfo.State state = networkInfo.getState();
        if (state.equals(NetworkInfo.State.DISCONNECTED) ||
                state.equals(NetworkInfo.State.DISCONNECTING) ||
                state.equals(NetworkInfo.State.UNKNOWN)) {
            return KD.KD_NETWORK_NOT_REACHABLE_YAN;
        }

        // Any connected type that is not one of the mobile variants, such as wifi or ethernet,
        // counts as reachable via wifi.
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
                return KD.KD_NETWORK_REACHABLE_VIA_WWAN_YAN;
            default:
                return KD.KD_NETWORK_REACHABLE_VIA_WIFI_YAN;
        }
    }

    void start() {
        ctx.registerReceiver(this,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    void cancel() {
        // The flag is set before unregistering and is checked first in onReceive, so a broadcast
        // that sees it signals nothing.
        cancelled = true;
        ctx.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (cancelled) return;

        int status = getNetworkReachabilityStatus(context);
        if (status != lastStatus) {
            lastStatus = status;
            // Only the handle is passed; the new status is not sent with it.
            signal(nativeHandle);
        }
    }

    private static native void signal(long nativeHandle);
}
