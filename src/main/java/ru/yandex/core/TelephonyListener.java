/*
 * Sends the current cell id, location area code and network codes to native code whenever the cell
 * location or the service state changes.
 */
package ru.yandex.core;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

import unnamed.CellInfo;

final class TelephonyListener extends PhoneStateListener {

    @Override
    public void onCellLocationChanged(CellLocation location) {
        super.onCellLocationChanged(location);
        // The callback argument is not used. Cell data is read fresh from the application context,
        // so both callbacks send the same kind of snapshot.
        CellInfo cellInfo = CellInfo.fromContext(CoreApplication.applicationContext);
        signal(cellInfo.cellId, cellInfo.locationAreaCode,
                cellInfo.mnc, cellInfo.mcc);
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        super.onServiceStateChanged(serviceState);
        CellInfo cellInfo = CellInfo.fromContext(CoreApplication.applicationContext);
        signal(cellInfo.cellId, cellInfo.locationAreaCode,
                cellInfo.mnc, cellInfo.mcc);
    }

    private static native void signal(int cellId, int locationAreaCode,
                                      String mnc, String mcc);

}
