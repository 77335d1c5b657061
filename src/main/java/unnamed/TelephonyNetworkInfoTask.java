package unnamed;

import android.content.Context;
import android.telephony.TelephonyManager;

import ru.yandex.core.TelephonyNetworkInfoRequest;

/**
 * Task for telephony network info request
 */
public class TelephonyNetworkInfoTask implements Runnable {
    final TelephonyNetworkInfoRequest request;
    final Context context;

    public TelephonyNetworkInfoTask(TelephonyNetworkInfoRequest request, Context context) {
        this.request = request;
        this.context = context;
    }

    public void run() {
        // A cancelled request gets no signal at all.
        if (request.cancelled) return;
        // Cell info is read when the task runs, not when the task was created.
        CellInfo ci = CellInfo.fromContext(context);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        TelephonyNetworkInfoRequest.signal(request.nativeHandle, tm.getNetworkType(), tm.getDataActivity(), ci.mcc, ci.mnc);
    }
}
