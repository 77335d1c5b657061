/*
 * Gathers the phone's current GSM cell identifiers, operator codes, signal strength and,
 * optionally, nearby Wi-Fi access points, and packs them into a LocationResponse. The constructor
 * registers the object as a telephony listener, and the two callbacks keep overwriting the cached
 * cell and signal fields. collectCellInfo reads those fields together with the latest Wi-Fi scan
 * results, then starts a new scan at most once every 30 seconds. The static lastWifiScan timestamp
 * is shared by every instance, and stop unregisters the listener.
 */
package unnamed;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.List;

/**
 * <p>Сбор информации о сотовой сети и оконечном
 * оборудовании</p>
 *
 */
public final class CellInfoCollector extends PhoneStateListener {

    // идентификаторы кода страны, оператора и соты
    private String mnc;
    private String mcc;
    private int cid;
    private int lac;

    // флаг необходимости использовать WiFi
    private final boolean wifiEnabled;

    // сила сигнала
    private int signalStrength;
    /**
     * Stays false until the first onSignalStrengthChanged, so a signalStrength of 0 can be told
     * apart from a real reading.
     */
    private boolean signalReceived = false;
       
    // доступ к данным сотовой сети и менеджеру WiFi
    private TelephonyManager telephony;
    private WifiManager wifi;

    // время последнего сканирования WiFi
    public static volatile long lastWifiScan = 0;

    // признак готовности к работе
    private volatile boolean ready = false;

    /**
     * Конструктор
     * @param context контекст
     * @param useWifi true, если нужно собирать данные WiFi
     */
    public CellInfoCollector(Context context, boolean useWifi) {
        // Resetting the shared timestamp makes the first collectCellInfo with Wi-Fi start a scan
        // at once, because now - 0 exceeds 30 seconds.
        lastWifiScan = 0;
        wifiEnabled = useWifi;
        try {
            telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            telephony.listen(this, PhoneStateListener.LISTEN_CELL_LOCATION |
                            PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
            String operator = telephony.getNetworkOperator();
            // The operator string is split after three characters, e.g. "25001" gives mcc "250"
            // and mnc "01". A string of three or fewer characters leaves both null, so
            // collectCellInfo never adds a cell part.
            if (operator != null && operator.length() > 3) {
                mcc = operator.substring(0, 3);
                mnc = operator.substring(3);
            } else {
                mnc = null;
                mcc = null;
                // данных оператора нет - прослушивание прекращается
                telephony.listen(this, PhoneStateListener.LISTEN_NONE);
            }
            if (wifiEnabled) {
                wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            }
            // Reached only if nothing above threw; after an exception ready stays false and
            // collectCellInfo returns null.
            ready = true;
        } catch (Exception e) {
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSignalStrengthChanged(int asu) {
        signalReceived = true;
        signalStrength = asu;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCellLocationChanged(CellLocation location) {
        // Only GSM locations update lac and cid; other location types keep the previous values, 0
        // at first.
        if (location != null && location instanceof GsmCellLocation) {
            GsmCellLocation cellLocation = (GsmCellLocation)location;
            lac = cellLocation.getLac();
            cid = cellLocation.getCid();            
        }
    }
    
    /**
     * Возвращает текущую силу сигнала
     * @return сигнал
     */
    public int getSignalStrength(boolean asu) {
        if (asu) {
            return signalStrength;
        } else {
            // Converts ASU to dBm, e.g. asu 10 gives -113 + 20 = -93.
            return -113 + 2 * signalStrength;
        }
    }

    /**
     * Отключение слушателя состояния сотовой сети
     */
    public void stop() {
        telephony.listen(this, PhoneStateListener.LISTEN_NONE);
        telephony = null;
    }

    /**
     * <p>Сбор информации о сотовой сети и оконечном
     * оборудовании</p>
     */
    public LocationResponse collectCellInfo() {      
        // ожидание начальных данных
        if (!ready) {
            // A single 300 ms grace period for a constructor still running on another thread;
            // ready is volatile so its completion is seen here.
            try {
                Thread.sleep(300);
            } catch (Exception e) {
            }
            if (!ready) {
                return null;
            }
        }
        LocationResponse result = null;
        try {
            // The cell part is filled only when the operator codes were read at construction.
            if (mcc != null && mnc != null) {
                result = new LocationResponse();
                result.cellId = this.cid;
                result.lac = this.lac;
                result.mcc = this.mcc;
                result.mnc = this.mnc;
                result.signalStrength = getSignalStrength(false);
                result.signalReceived = signalReceived;
            }
            // The Wi-Fi part needs a manager (useWifi was true) and Wi-Fi switched on, and it
            // creates the result even without cell data.
            if (wifi != null && wifi.isWifiEnabled()) {
                List<ScanResult> list = wifi.getScanResults();
                if (result == null) {
                    result = new LocationResponse();
                }
                if (list != null && list.size() > 0) {                    
                    StringBuilder sb = new StringBuilder(200);
                    int size = list.size();
                    ScanResult scanResult;
                    char[] macAddr;
                    for (int i = 0; i < size; i++) {
                        scanResult = list.get(i);
                        // Each BSSID is upper-cased with its colons dropped, then joined to the
                        // level, e.g. "aa:bb:cc:dd:ee:ff" at -60 becomes "AABBCCDDEEFF:-60".
                        // Entries are separated by commas.
                        macAddr = scanResult.BSSID.toUpperCase().toCharArray();
                        for (int j = 0; j < macAddr.length; j++) {
                            if (macAddr[j] == ':') {
                                continue;
                            }
                            sb.append(macAddr[j]);
                        }
                        sb.append(':');
                        sb.append(scanResult.level);               
                        if (i < size -1) {
                            sb.append(',');
                        }
                    }
                    result.wifiData = sb.toString();
                } else {
                    result.wifiData = null;
                }
                long now = System.currentTimeMillis();
                // If the clock moved backwards, the timestamp is pulled back to now, so the 30 s
                // interval restarts instead of blocking scans.
                if (lastWifiScan > now) {
                    lastWifiScan = now;
                } else if (now - lastWifiScan > 30 * 1000) {
                    try {
                        // The timestamp is set before startScan, so a throwing scan still waits
                        // the full interval; the 300 ms sleep then follows.
                        lastWifiScan = now;
                        wifi.startScan();
                    } catch (Throwable t) {
                        try {
                            Thread.sleep(300);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (Throwable t) {
        }  
        // Null when neither the cell nor the Wi-Fi part applied; any Throwable returns whatever
        // was filled so far.
        return result;
    }

}
