/*
 * Converts phone signal strength callbacks to dBm and passes them to native code; a reading of 10
 * becomes -113 + 20 = -93.
 */
package ru.yandex.core;

import android.telephony.PhoneStateListener;

final class SignalStrengthListener extends PhoneStateListener {

    @Override
    public void onSignalStrengthChanged(int signalStrength) {
        super.onSignalStrengthChanged(signalStrength);
        signal(-113 + (signalStrength << 1));
    }

    private static native void signal(int signalStrength);

}
