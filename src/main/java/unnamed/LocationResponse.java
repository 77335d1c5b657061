package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;

import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;

/**
 * <p>Представление ответа на запрос
 * координат по сотовой сети</p>
 *
 */
public final class LocationResponse extends XmlHandler {

    /**
     * Код мобильного оператора
     */
    public String mnc;

    /**
     * Код страны
     */
    public String mcc;

    /**
     * Код соты
     */
    public int cellId;

    /**
     * Код локальной зоны
     */
    public int lac;

    /**
     * Широта
     */
    public float latitude;

    /**
     * Долгота
     */
    public float longitude;

    /**
     * <p>Расстояние в координатах карты между точкой ответа
     * и точкой nlatitude/nlongitude</p>
     */
    public int distance;

    /**
     * <p>Код ошибки; 1, если в ответе получен блок ошибки</p>
     */
    public int errorCode;
    
    /**
     * Описание ошибки
     */
    public String errorMessage;
    
    /**
     * true, если в ответе найден блок ошибки или координаты
     */
    private boolean parsed;
    
    /**
     * true, если в настоящий момент разбирается блок ошибки
     */
    private boolean inError = false;
    
    /**
     * Данные, полученные от сканера WiFi
     */
    public String wifiData;
    
    /**
     * X координата
     */
    public long mapX;
    
    /**
     * Y координата
     */
    public long mapY;
    
    

    // сила сигнала
    public int signalStrength;
    public boolean signalReceived;
    
    /**
     * Разбор потока, содержащего описание ответа
     * @param in поток
     * @return true, если обработка прошла без ошибок
     */
    public boolean parse(InputStream in) {
        try {
            // Only parsed is reset, so other fields keep values from earlier parses. Every
            // Throwable is swallowed. The result is true once an error or a valid coordinates
            // element was seen, even if reading failed later.
            parsed = false;
            XmlParser.parse(this, new InputStreamReader(in));
        } catch (Throwable e) {
        }
        return parsed;
    }

    @Override
    public void startElement(String name, XmlAttributes atts) {
        // An error element marks the response as parsed with errorCode 1. inError then stays set
        // for the rest of the document.
        if (name.equals("error")) {
            errorCode = 1;
            inError = true;
            parsed = true;
            return;
        }

        if (name.equals("coordinates")) {
            // Both latitude and longitude must parse, otherwise the element is ignored and parsed
            // keeps its value.
            try {
                latitude = Float.parseFloat(atts.getValue("latitude"));
                longitude = Float.parseFloat(atts.getValue("longitude"));
                Point p = CoordConversion.toXY(new GeoPoint(latitude, longitude), null);
                // mapX and mapY are taken from p before p goes to the second toXY call and is read
                // again as the other end.
                mapX = p.x;
                mapY = p.y;
                try {
                    // nlatitude and nlongitude are optional, and without them distance is 0.
                    // Example: dx 3 and dy 4 give distance 5.
                    float nlatitude = Float.parseFloat(atts.getValue("nlatitude"));
                    float nlongitude = Float.parseFloat(atts.getValue("nlongitude"));
                    CoordConversion.toXY(new GeoPoint(nlatitude, nlongitude), p);
                    long dx = mapX - p.x;
                    long dy = mapY - p.y;
                    distance = (int) Math.sqrt(dx * dx + dy * dy);
                } catch (Exception e) {
                    distance = 0;
                }
                parsed = true;
            } catch (Exception e) {
                return;
            }
        }
    }

    @Override
    public void characters(char[] ch, int length) {
        // Each text chunk after an error element replaces errorMessage, so only the last chunk is
        // kept.
        if (inError) {
            errorMessage = new String(ch, 0, length);
        }
    }

    @Override
    public void endElement(String name) {
    }
    
    /**
     * Проверка получения ошибки на запрос
     * @return true, если была ошибка
     */
    public boolean hasError() {
        return (errorCode == 1);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final LocationResponse other = (LocationResponse) obj;
        if ((this.mcc == null) ? (other.mcc != null) : !this.mcc.equals(other.mcc)) {
            return false;
        }
        if ((this.mnc == null) ? (other.mnc != null) : !this.mnc.equals(other.mnc)) {
            return false;
        }
        if (this.cellId != other.cellId) {
            return false;
        }
        if (this.lac != other.lac) {
            return false;
        }
        if (this.wifiData == null & other.wifiData != null) {
            return false;            
        } else {
            if (this.wifiData != null && !this.wifiData.equals(other.wifiData)) {
                return false;            
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses only cellId and lac, both compared by equals, so equal objects hash alike.
        int hash = 3;
        hash = 17 * hash + this.cellId;
        hash = 17 * hash + this.lac;
        return hash;
    }
}
