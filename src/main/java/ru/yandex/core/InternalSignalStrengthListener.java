/*
 * Phone state listener that subclasses attach to and detach from the telephony updates of a given
 * Context.
 */
package ru.yandex.core;

import android.content.Context;
import android.telephony.PhoneStateListener;

/**
 * Keeps SignalStrengthRequest's last known signal strength up to date while the application is
 * active; the variant for the SDK registers itself for its own kind of update.
 */
abstract class InternalSignalStrengthListener extends PhoneStateListener {

    abstract void register(Context c);

    abstract void unregister(Context c);
}
