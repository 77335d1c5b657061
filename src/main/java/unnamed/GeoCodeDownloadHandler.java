/*
 * Performs reverse geocoding for one point. onCreateDownloadJob builds the request URL from the
 * point's latitude and longitude. The downloader then calls onFinishDownload, which decodes the
 * body through handleDownload and parseGeoCode into a fresh GeoCode and passes the outcome to the
 * listener. The boolean it returns decides whether the download is retried.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.yandex.yandexmapkit.map.GeoCode;
import ru.yandex.yandexmapkit.map.GeoCodeListener;
import ru.yandex.yandexmapkit.net.DownloadHandler;
import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Utils;

public class GeoCodeDownloadHandler implements DownloadHandler {

    private GeoCodeListener listener;
    private GeoPoint point;

    public GeoCodeDownloadHandler(GeoCodeListener listener, GeoPoint point) {
        this.listener = listener;
        this.point = point;
    }
    
    public DownloadJob onCreateDownloadJob(int downloadId) {
        // The base address comes from Downloader.getServer; the query carries "ll=lat,lon", ver=2
        // and a gzip flag, while handleDownload checks the body itself for actual compression.
        StringBuilder paramBuilder = new StringBuilder(Downloader.getServer(2));
        paramBuilder.append("/geocode?");
        paramBuilder.append("ll=");        
        paramBuilder.append(Utils.formatCoordinate(point.getLat()));
        paramBuilder.append(',');
        paramBuilder.append(Utils.formatCoordinate(point.getLon()));
        paramBuilder.append("&ver=2");
        paramBuilder.append("&gzip");                
        return new DownloadJob(1, paramBuilder.toString(), this);
    }

    /**
     * On a true return the listener is called exactly once. It gets the parsed GeoCode on success,
     * or null when nothing parsed on the last attempt. false comes back only for a failed
     * attempt that is not the last.
     */
    public boolean onFinishDownload(DownloadJob job, boolean lastAttempt) {
        // A new GeoCode for every attempt keeps fields from a failed, partly parsed attempt out of
        // the reported result.
        GeoCode geoCode = new GeoCode();
        if (handleDownload(job, geoCode)) {
            listener.onFinishGeoCode(geoCode);            
            return true;
        }

        if (lastAttempt) {
            listener.onFinishGeoCode(null);            
            return true;
        }

        return false;
    }

    public void onStartDownload(int downloadId) {
    }

    /**
     * Разбор потока данных, полученных от API геокодера
     * @param in поток данных
     */
    private static void parseGeoCode(InputStream in, GeoCode geoCode) throws XmlPullParserException, IOException {
        // The parser is not namespace-aware, and a null encoding in setInput lets it detect the
        // charset itself.
        XmlPullParserFactory factory;
        factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(false);
        XmlPullParser xpp;
        xpp = factory.newPullParser();
        xpp.setInput(in, null);
        
        // Tracks nesting: 0 before result, 1 inside result, 2 inside addresses, 3 inside object.
        // Only an object under result/addresses is read; each later such object overwrites the
        // fields, so the last one wins. Any result start tag resets the state to 1.
        int state = 0;
        int eventType = xpp.getEventType();
        String tag;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                tag = xpp.getName();
                if (tag.equals("result")) {
                    state = 1;                    
                } else if (state == 1 && tag.equals("addresses")) {
                    state = 2;
                } else if (state == 2 && tag.equals("object")) {
                    state = 3;
                    geoCode.setKind(xpp.getAttributeValue(null, "kind"));
                    // A missing or non-numeric zoomid attribute leaves 0.
                    int zoomId = 0;
                    try {
                        zoomId = Integer.parseInt(xpp.getAttributeValue(null, "zoomid"));
                    } catch (Exception e) {
                    }
                    geoCode.setZoomid(zoomId);
                    GeoPoint location = null;
                    try {
                        // An unparsable ll leaves both the geo point and the map point unset; on
                        // success the map XY is derived from the same location.
                        location = Utils.parseGeoPoint(xpp.getAttributeValue(null, "ll"), true);
                    } catch (Exception e) {
                    }
                    if (location != null) {
                        geoCode.setGeoPoint(location);
                        geoCode.setPoint(CoordConversion.toXY(location, null));
                    }
                    geoCode.setTitle(xpp.getAttributeValue(null, "title"));
                    geoCode.setSubtitle(xpp.getAttributeValue(null, "subtitle"));
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                tag = xpp.getName();
                // End tags step the state back, so a following object within the same addresses
                // block is read again.
                if (state == 3 && tag.equals("object")) {
                    state = 2;
                } else if (state == 2 && tag.equals("addresses")) {
                    state = 1;
                }
            }
            eventType = xpp.next();
        } 
    }

    public boolean handleDownload(DownloadJob job, GeoCode geoCode) {
        // A non-200 response or an absent body fails before the GeoCode is touched.
        if (job.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return false;
        }

        if (job.getData() == null) {
            return false;
        }

        InputStream in = null;
        ByteArrayInputStream bais = new ByteArrayInputStream(job.getData());
        // The body goes through GZIPInputStream only when Utils.isGzip accepts it. Any Throwable from
        // parsing gives false, though geoCode may already hold some fields.
        try {
            if (job.getData() != null) {
                in = (!Utils.isGzip(job.getData())) ? bais : new GZIPInputStream(bais);
                parseGeoCode(in, geoCode);
            }
        } catch (Throwable e) {
            return false;
        } finally {
            if (in != null) {
			    try {
				    in.close();
			    } catch (IOException e) {
			    }
		    }
        }
        // Also true when the XML held no object, in which case the listener receives a GeoCode
        // with no fields set.
        return true;
    }

}
