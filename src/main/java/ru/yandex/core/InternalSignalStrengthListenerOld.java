/*
 * Older variant using the integer ASU callback and LISTEN_SIGNAL_STRENGTH, with the same static
 * results as the newer listener.
 */
package ru.yandex.core;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class InternalSignalStrengthListenerOld extends InternalSignalStrengthListener
{
	@Override
	public void onSignalStrengthChanged(int asu)
	{
		super.onSignalStrengthChanged(asu);
		
		// 99 marks an unknown value; asu 0 maps to -113 dBm.
		if (asu >= 0 && asu != 99) {
			SignalStrengthRequest.lastSignalStrengthKnown = true;
			SignalStrengthRequest.lastSignalStrength = -113 + 2 * asu;
		} else {
			SignalStrengthRequest.lastSignalStrengthKnown = false;
		}
	}
	
	@Override
	void register(Context c)
	{
		TelephonyManager t = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
		t.listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
	}
	
	@Override
	void unregister(Context c)
	{
		TelephonyManager t = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
		t.listen(this, PhoneStateListener.LISTEN_NONE);
	}
}
