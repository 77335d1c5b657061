/*
 * Routes each request by path prefix and builds every answer afresh. Tiles are drawn as PNGs,
 * places.txt and cells.txt are reread from stubs/server relative to the working directory, and
 * stats counts per action last for the server's life. Any RuntimeException, such as a missing or
 * non-numeric parameter, becomes a 400 with the exception text in XML. start must run before port,
 * url or stop, since those read the server field it sets.
 */
package server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the map servers the library talks to (startup, map and jams tiles, geocoder, cell
 * location, stats), which cannot be had here. One JDK HttpServer on 127.0.0.1 and a free port:
 * <ul>
 * <li>/startup/ : uuid (derived from the device parameters), hosts 1 (map tiles), 2 (geocoder),
 * 3 (jams tiles), 14 (cell location), 15 (stats), all pointing back at this server; an
 * &lt;error&gt; when app_platform is missing.</li>
 * <li>/tiles?l=&amp;x=&amp;y=&amp;z= : a PNG drawn from its input: a map tile of one
 * colour derived from x, y, z with a dark border; a jams tile (l=trf) transparent with
 * half-transparent red and green lines; 404 outside the 2^(z+1) tiles a side.</li>
 * <li>/geocode?ll=lat,lon : the nearest place of places.txt as
 * result/addresses/object with ll in "lon,lat" order.</li>
 * <li>/cellid_location/?lac=&amp;cellid= : coordinates of the cell from cells.txt, with
 * nlatitude/nlongitude at its accuracy distance; an empty &lt;error/&gt; for an unknown cell.</li>
 * <li>/stats/?action= : counted and acknowledged.</li>
 * </ul>
 * Text answers are gzipped when the client sends a gzip parameter.
 * Run by hand: java -cp target/test-classes server.StubMapServer [port]
 */
public class StubMapServer {

    /** The folder of places.txt and cells.txt. */
    private final File dataDir = new File("stubs/server");
    private final Map<String, AtomicInteger> stats = new ConcurrentHashMap<String, AtomicInteger>();
    private HttpServer server;

    public StubMapServer start() throws IOException {
        return start(0);
    }

    public StubMapServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * The base URL clients use, e.g. for the ymk.server.url setting.
     */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/startup")) {
                text(ex, q, 200, startup(ex, q));
            } else if (path.startsWith("/tiles")) {
                tile(ex, q);
            } else if (path.startsWith("/geocode")) {
                text(ex, q, 200, geocode(q));
            } else if (path.startsWith("/cellid_location")) {
                text(ex, q, 200, cell(q));
            } else if (path.startsWith("/stats")) {
                String action = q.containsKey("action") ? q.get("action") : "";
                int count = stats.computeIfAbsent(action, k -> new AtomicInteger()).incrementAndGet();
                text(ex, q, 200, "<stats action=\"" + xml(action) + "\" count=\"" + count + "\"/>");
            } else {
                text(ex, q, 404, "<error>unknown path " + xml(path) + "</error>");
            }
        } catch (RuntimeException e) {
            text(ex, new HashMap<String, String>(), 400, "<error>" + xml(String.valueOf(e)) + "</error>");
        } finally {
            ex.close();
        }
    }

    private String startup(HttpExchange ex, Map<String, String> q) {
        if (!q.containsKey("app_platform")) {
            return "<startup><error>app_platform missing</error></startup>";
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        String self = "http://" + (host != null ? host : "127.0.0.1:" + port());
        String device = q.get("manufacturer") + "/" + q.get("model") + "/" + q.get("os_version");
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><startup>");
        sb.append("<uuid>").append(UUID.nameUUIDFromBytes(device.getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
        sb.append("</uuid><hosts>");
        for (int id : new int[] {1, 2, 3, 14, 15}) {
            sb.append("<host id=\"").append(id).append("\" url=\"").append(xml(self)).append("\"/>");
        }
        return sb.append("</hosts></startup>").toString();
    }

    private void tile(HttpExchange ex, Map<String, String> q) throws IOException {
        int x = Integer.parseInt(q.get("x"));
        int y = Integer.parseInt(q.get("y"));
        int z = Integer.parseInt(q.get("z"));
        int size = 128;
        String layer = q.containsKey("l") ? q.get("l") : "map";
        if (z < 0 || z > 23 || x < 0 || y < 0 || x >= 2 << z || y >= 2 << z) {
            send(ex, 404, "text/plain", "no such tile".getBytes(StandardCharsets.UTF_8), false);
            return;
        }
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        if (layer.contains("trf")) {
            g.setStroke(new BasicStroke(Math.max(2, size / 16)));
            g.setColor(new Color(230, 0, 0, 170));
            g.drawLine(0, size / 3, size, size / 3);
            g.setColor(new Color(0, 200, 0, 170));
            g.drawLine(2 * size / 3, 0, 2 * size / 3, size);
        } else {
            g.setColor(tileColor(x, y, z));
            g.fillRect(0, 0, size, size);
            g.setColor(new Color(40, 40, 40));
            g.drawRect(0, 0, size - 1, size - 1);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(ex, 200, "image/png", png.toByteArray(), false);
    }

    /**
     * One solid colour per tile: hue from x, y and z, light enough for overlays to show on it.
     */
    public static Color tileColor(int x, int y, int z) {
        float hue = ((x * 37 + y * 101 + z * 53) % 360) / 360f;
        return Color.getHSBColor(hue, 0.35f, 0.9f);
    }

    private String geocode(Map<String, String> q) throws IOException {
        String[] ll = q.get("ll").split(",");
        double lat = Double.parseDouble(ll[0]);
        double lon = Double.parseDouble(ll[1]);
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] place : read("places.txt")) {
            double d = distance(lat, lon, Double.parseDouble(place[0]), Double.parseDouble(place[1]));
            if (d < bestDistance) {
                bestDistance = d;
                best = place;
            }
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><addresses>");
        if (best != null) {
            sb.append("<object kind=\"").append(xml(best[2])).append("\" zoomid=\"").append(best[3]);
            sb.append("\" ll=\"").append(best[1]).append(',').append(best[0]);
            sb.append("\" title=\"").append(xml(best[4])).append("\" subtitle=\"").append(xml(best[5])).append("\"/>");
        }
        return sb.append("</addresses></result>").toString();
    }

    private String cell(Map<String, String> q) throws IOException {
        for (String[] c : read("cells.txt")) {
            if (c[0].equals(q.get("lac")) && c[1].equals(q.get("cellid"))) {
                double lat = Double.parseDouble(c[2]);
                double accuracy = Double.parseDouble(c[4]);
                // the point north of the cell at its accuracy distance
                double nlat = lat + Math.toDegrees(accuracy / 6371000.0);
                return String.format(Locale.US, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><location>"
                        + "<coordinates latitude=\"%s\" longitude=\"%s\" nlatitude=\"%.6f\" nlongitude=\"%s\"/></location>",
                        c[2], c[3], nlat, c[3]);
            }
        }
        // an empty error: the client then tells its own "not found" text
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><location><error/></location>";
    }

    private List<String[]> read(String name) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private void text(HttpExchange ex, Map<String, String> q, int code, String body) throws IOException {
        send(ex, code, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8), q.containsKey("gzip"));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body, boolean gzip) throws IOException {
        if (gzip) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream out = new GZIPOutputStream(zipped);
            out.write(body);
            out.close();
            body = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                q.put(key, value);
            }
        }
        return q;
    }

    private static String xml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws Exception {
        StubMapServer stub = new StubMapServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stub map server at " + stub.url() + " (set -Dymk.server.url=" + stub.url() + ")");
        Thread.currentThread().join();
    }
}
