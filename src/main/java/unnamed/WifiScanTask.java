package unnamed;

import ru.yandex.core.WifiScanRequest;

/**
 * Task for wifi scan request
 */
public class WifiScanTask implements Runnable {
    final WifiScanRequest request;

    public WifiScanTask(WifiScanRequest request) {
        this.request = request;
    }

    public void run() {
        // A cancelled request gets no signal at all.
        if (request.cancelled) return;

        // Any request that is not cancelled is signalled with three zero-length arrays.
        String[] bssids = new String[0];
        String[] ssids = new String[0];
        int[] levels = new int[0];
        WifiScanRequest.signal(request.nativeHandle, bssids, ssids, levels);
    }
}
