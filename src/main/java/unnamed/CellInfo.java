package unnamed;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

/**
 * Get info about connected GSM cell from TelephonyManager
 */
public final class CellInfo {

    /**
     * These defaults remain when no GSM location or network operator is available.
     */
    public int cellId = -1;
    public int locationAreaCode = -1;
    public String mnc = "";
    public String mcc = "";

    CellInfo(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only a GsmCellLocation supplies cid and lac; any other type leaves both at -1.
        CellLocation cl = tm.getCellLocation();
        if (cl instanceof GsmCellLocation) {
            GsmCellLocation gcl = (GsmCellLocation) cl;
            cellId = gcl.getCid();
            locationAreaCode = gcl.getLac();
        }
        String netOperator = tm.getNetworkOperator(); // Mobile Country Code + Mobile Network Code
        // The first three digits are the MCC and the rest the MNC. Example: "12345" gives mcc
        // "123" and mnc "45".
        if (netOperator != null && netOperator.length() >= 3) {
            mcc = netOperator.substring(0, 3);
            mnc = netOperator.substring(3);
        }
    }

    public static CellInfo fromContext(Context context) {
        return new CellInfo(context);
    }
}
