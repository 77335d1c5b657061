/*
 * Describes a map layer and converts lists of layers to and from XML. parseLayers walks a pull
 * parser and reads each l element inside map_layers into a MapLayer, using defaults for missing or
 * malformed attributes. It returns null if parsing fails as a whole; the InputStream overload only
 * sets up a namespace-aware parser and delegates. toXml writes the non-custom layers back with the
 * same attribute names and 1/0 flags, in a form parseLayers accepts.
 */
package ru.yandex.yandexmapkit.map;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MapLayer {
    public int layerId;
    public String name;
    public String requestName;
    public int version;
    public boolean isService;
    public int sizeInPixels;
    public boolean isAllowNightMode;
    /**
     * This is false after construction, and layers that have it set are left out of toXml.
     */
    public boolean isCustom;

    public MapLayer(String requestName, int layerId, String layerName, int version,
                    boolean isService, int sizeInPixels, boolean isAllowNightMode) {
        this.requestName = requestName;
        this.layerId = layerId;
        this.name = layerName;
        this.version = version;
        this.isService = isService;
        this.sizeInPixels = sizeInPixels;
        this.isAllowNightMode = isAllowNightMode;
        isCustom = false;
    }

    public static List<MapLayer> parseLayers(XmlPullParser parser) {
        try {
            // A small state machine tracks position: 0 before map_layers opens, 1 inside it, and 2
            // inside an l element. An l start tag seen in state 0 is ignored, and a layer is added
            // only when its end tag arrives in state 2.
            int state = 0;
            int eventType = parser.getEventType();
            List<MapLayer> layers = new ArrayList<MapLayer>();
            MapLayer layer = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    if ("map_layers".equals(tagName)) {
                        state = 1;
                    }else if (state == 1 && "l".equals(tagName)) {
                        state = 2;
                        // A missing or non-numeric id throws inside this block, so layer stays
                        // null and that l element is skipped while parsing goes on. A missing
                        // request or name just leaves that field null.
                        try {
                            boolean allowsNightMode = true;
                            String request = parser.getAttributeValue(null, "request");
                            int layerId = Integer.parseInt(parser.getAttributeValue(null, "id"));
                            String layerName = parser.getAttributeValue(null, "name");
                            // Optional numeric attributes fall back to defaults when absent or
                            // malformed: ver becomes -1, service becomes false (only the value 1
                            // turns it on), and size_in_pixels becomes 128.
                            int version = -1;
                            try {
                                version = Integer.parseInt(parser.getAttributeValue(null, "ver"));
                            } catch (NumberFormatException e) {
                                //fall through
                            }
                            boolean isService = false;
                            try {
                                isService = 1 == Integer.parseInt(parser.getAttributeValue(null, "service"));
                            } catch (NumberFormatException e) {
                                //fall through
                            }
                            int sizeInPixels = 128;
                            try {
                                sizeInPixels = Integer.parseInt(parser.getAttributeValue(null, "size_in_pixels"));
                            } catch (NumberFormatException e) {
                                //fall through
                            }

                            // Night mode defaults to allowed. "no" or "0", in any letter case,
                            // turn it off, while "yes", "1" or any other value leave it on.
                            String nightModeAttr = parser.getAttributeValue(null, "allows_night_mode");
                            if (nightModeAttr != null) {
                                if ("no".equals(nightModeAttr.toLowerCase()) || "0".equals(nightModeAttr.toLowerCase())) {
                                    allowsNightMode = false;
                                } else if ("yes".equals(nightModeAttr.toLowerCase()) || "1".equals(nightModeAttr.toLowerCase())) {
                                    allowsNightMode = true;
                                }
                            }

                            layer = new MapLayer(request, layerId, layerName, version, isService, sizeInPixels, allowsNightMode);
                        }catch (Exception e){
                        }
                    }
                }else if (eventType == XmlPullParser.END_TAG) {
                    String tagName = parser.getName();

                    // Going back to state 1 lets the next l element in the same map_layers start a
                    // new layer.
                    if ("l".equals(tagName) && state == 2){
                        if (layer != null) {
                            layers.add(layer);
                        }
                        layer = null;
                        state = 1;
                    }
                }
                eventType = parser.next();
            }
            // An empty list means no l element was read successfully; null means something outside
            // the per-layer block threw.
            return layers;
        } catch (Exception e) {
        }
        return null;
    }

    public static List<MapLayer> parseLayers(InputStream is) {
        try{
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            // A null encoding lets the parser work out the encoding from the document. Any setup
            // failure returns null, the same as a parse failure.
            xpp.setInput(is, null);
            return parseLayers(xpp);
        }catch (Exception e){
        }
        return null;
    }

    public static String toXml(List<MapLayer> layers){
        // A null or empty list gives null rather than an empty document. A list holding only
        // custom layers still gives an empty map_layers element.
        if (layers == null || layers.size() == 0){
            return null;
        }
        StringBuilder xmlBuilder = new StringBuilder(100);
        xmlBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        xmlBuilder.append("<map_layers>");
        for (MapLayer layer: layers) {
            if (!layer.isCustom){
                xmlBuilder.append("<l ");
                // request and name are written only when non-null, and they are escaped. id,
                // service, size_in_pixels and allows_night_mode are always written, with service
                // and night mode as 1 or 0.
                if (layer.requestName != null) {
                    xmlBuilder.append("request").append("=\"").append(escapeXml(layer.requestName) + "\" ");
                }
                xmlBuilder.append("id").append("=\"").append(layer.layerId + "\" ");
                if (layer.name != null) {
                    xmlBuilder.append("name").append("=\"").append(escapeXml(layer.name) + "\" ");
                }
                // A negative version, such as the -1 default from parseLayers, is left out, so
                // reading the output back gives -1 again.
                if (layer.version >= 0) {
                    xmlBuilder.append("ver").append("=\"").append(layer.version + "\" ");
                }
                xmlBuilder.append("service").append("=\"").append((layer.isService?1:0) + "\" ");
                xmlBuilder.append("size_in_pixels").append("=\"").append(layer.sizeInPixels + "\" ");
                xmlBuilder.append("allows_night_mode").append("=\"").append((layer.isAllowNightMode?"1":"0") + "\" ");
                xmlBuilder.append("/> ");
            }
        }
        xmlBuilder.append("</map_layers>");
        return xmlBuilder.toString();
    }

    // escapes characters that are not allowed inside an attribute value
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // & must be replaced first; otherwise the & in "&lt;" would be escaped again. For example,
        // a<b becomes a&lt;b, not a&amp;lt;b.
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
