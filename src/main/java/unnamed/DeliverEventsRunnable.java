/*
 * Holds no state: each run hands over whatever native events are queued at that moment.
 */
package unnamed;

import ru.yandex.core.CoreApplication;

/**
 * Posted by CoreApplication.signalThreadWithNativeEventLoop: hands the native side's queued
 * events over on the handler's thread.
 */
public class DeliverEventsRunnable implements Runnable {

    public void run() {
        CoreApplication.deliverEvents();
    }
}
