/*
 * Holds one geocoding result: a title and subtitle, a kind string for which the OBJECT_KIND_
 * constants name values, a zoom id, and a location as both a Point and a GeoPoint. All of these
 * are set through plain setters, and getDisplayName joins subtitle and title into one label.
 */
package ru.yandex.yandexmapkit.map;

import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;

public class GeoCode {

    /**
     * These are the string values a kind can hold; setKind stores any string without checking it
     * against them.
     */
    public static final String OBJECT_KIND_HOUSE = "house";
    public static final String OBJECT_KIND_STREET = "street";
    public static final String OBJECT_KIND_METRO = "metro";
    public static final String OBJECT_KIND_DISTRICT = "district";
    public static final String OBJECT_KIND_LOCALITY = "locality";
    public static final String OBJECT_KIND_AREA = "area";
    public static final String OBJECT_KIND_PROVINCE = "province";
    public static final String OBJECT_KIND_COUNTRY = "country";
    public static final String OBJECT_KIND_HYDRO = "hydro";
    public static final String OBJECT_KIND_RAILWAY = "railway";
    public static final String OBJECT_KIND_ROUTE = "route";
    public static final String OBJECT_KIND_VEGETATION = "vegetation";
    public static final String OBJECT_KIND_CEMETERY = "cemetery";
    public static final String OBJECT_KIND_BRIDGE = "bridge";
    public static final String OBJECT_KIND_KM = "km";
    public static final String OBJECT_KIND_OTHER = "other";

    private String title;
    private String subtitle;
    private String kind;
    private int zoomid;
    private Point point;
    private GeoPoint geoPoint;

    /**
     * The subtitle goes in front only when it is non-null, non-empty and different from the title.
     * Subtitle "Moscow" with title "Tverskaya St" gives "Moscow, Tverskaya St", while an empty
     * subtitle, or one equal to the title, gives just the title. A null title is appended as the
     * text "null".
     */
    public String getDisplayName(){
        StringBuffer sb = new StringBuffer();
        if (subtitle != null && !subtitle.equals("") && !subtitle.equals(title)){
            sb.append(subtitle).append(", ");
        }
        sb.append(title);
        return sb.toString();
    }

    public String getTitle() {
        return title;
    }
    public String getSubtitle() {
        return subtitle;
    }
    public String getKind() {
        return kind;
    }
    public void setKind(String kind) {
        this.kind = kind;
    }
    public int getZoomid() {
        return zoomid;
    }
    public void setZoomid(int zoomid) {
        this.zoomid = zoomid;
    }
    public Point getPoint() {
        return point;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
    public void setPoint(Point point) {
        this.point = point;
    }
    public GeoPoint getGeoPoint() {
        return geoPoint;
    }
    public void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }
}
