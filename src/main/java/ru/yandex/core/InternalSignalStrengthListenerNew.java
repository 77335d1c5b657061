/*
 * Listens for SignalStrength updates and converts each one to dBm in the static fields of
 * SignalStrengthRequest, clearing the known flag when no valid reading exists. unregister stops
 * all callbacks through LISTEN_NONE.
 */
package ru.yandex.core;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public class InternalSignalStrengthListenerNew extends InternalSignalStrengthListener
{
	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength)
	{
		super.onSignalStrengthsChanged(signalStrength);
		
		int asu = 0;
		if (signalStrength.isGsm()){
			asu = signalStrength.getGsmSignalStrength();
			// 99 marks an unknown value
			if (asu >= 0 && asu != 99) {
				SignalStrengthRequest.lastSignalStrengthKnown = true;
				SignalStrengthRequest.lastSignalStrength = - 113 + 2 * asu;
			} else {
				SignalStrengthRequest.lastSignalStrengthKnown = false;
			}
		} else {
			// Non-GSM readings try EVDO first, then CDMA, and only negative dBm values count as
			// readings.
			asu = signalStrength.getEvdoDbm();
			if (asu < 0) {
				SignalStrengthRequest.lastSignalStrengthKnown = true;
				SignalStrengthRequest.lastSignalStrength = asu;
			} else {
				asu = signalStrength.getCdmaDbm();
				if (asu < 0) {
					SignalStrengthRequest.lastSignalStrengthKnown = true;
					SignalStrengthRequest.lastSignalStrength = asu;
				} else {
					SignalStrengthRequest.lastSignalStrengthKnown = false;
				}
			}
		}
	}
	
	@Override
	void register(Context c)
	{
		TelephonyManager t = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
		t.listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}
	
	@Override
	void unregister(Context c)
	{
		TelephonyManager t = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
		t.listen(this, PhoneStateListener.LISTEN_NONE);
	}
}
