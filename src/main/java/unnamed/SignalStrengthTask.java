package unnamed;

import ru.yandex.core.SignalStrengthRequest;

/**
 * Task for signal strength request
 */
public class SignalStrengthTask implements Runnable {
    final SignalStrengthRequest request;

    public SignalStrengthTask(SignalStrengthRequest request) {
        this.request = request;
    }

    public void run() {
        // A cancelled request gets no signal at all.
        if (request.cancelled) return;

        if (SignalStrengthRequest.lastSignalStrengthKnown) {
            // The known flag is passed with the value, so the receiver can tell a real reading
            // from the fallback.
            SignalStrengthRequest.signal(request.nativeHandle, true, SignalStrengthRequest.lastSignalStrength);
        } else {
            // When the strength is unknown, false is sent with 99 as the value.
            SignalStrengthRequest.signal(request.nativeHandle, false, 99);
        }
    }
}
