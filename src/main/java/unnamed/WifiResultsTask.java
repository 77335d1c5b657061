package unnamed;

import android.net.wifi.ScanResult;

import java.util.List;

import ru.yandex.core.WifiScanRequest;

/**
 * Task for wifi scan request
 */
public class WifiResultsTask implements Runnable {
    final WifiScanRequest request;
    final List results;

    public WifiResultsTask(WifiScanRequest request, List results) {
        this.request = request;
        this.results = results;
    }

    public void run() {
        if (request.cancelled) return;

        // A null list is reported as zero results rather than skipped.
        final int size = results != null ? results.size() : 0;
        String[] bssids = new String[size];
        String[] ssids = new String[size];
        int[] levels = new int[size];
        if (size > 0) {
            int index = 0;
            // The arrays are parallel: index i in each one describes the same scan result.
            for (Object o : results) {
                final ScanResult r = (ScanResult) o;
                // The BSSID is upper-cased; the SSID is passed on as received.
                bssids[index] = r.BSSID.toUpperCase();
                ssids[index] = r.SSID;
                levels[index] = r.level;
                index++;
            }
        }
        WifiScanRequest.signal(request.nativeHandle, ssids, bssids, levels);
    }
}
