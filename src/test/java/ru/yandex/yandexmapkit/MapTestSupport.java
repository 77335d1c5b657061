/*
 * Gives the map tests and the example run their shared steps: one map server per test JVM, a map
 * view drawn into a bitmap the way its mode draws, the screen spot and expected colour of the tile
 * under the centre, and a finger drag. A test usually starts the server, builds a view, then calls
 * drawUntil with a check built from tileSpot and showsTile. The looper is run before each drawing,
 * so results posted from download threads reach the view before it is drawn. The server is the
 * only shared state, and it is never stopped here.
 */
package ru.yandex.yandexmapkit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.util.function.Predicate;

import org.robolectric.Robolectric;

import ru.yandex.yandexmapkit.utils.Point;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

import server.StubMapServer;

/**
 * Shared steps of the map tests and the map example: the stub server, drawing a map view as its
 * mode does, finding a tile's pixels, a finger drag.
 */
public final class MapTestSupport {

    /**
     * Shared by every caller in the JVM and started at most once.
     */
    private static StubMapServer server;

    private MapTestSupport() {
    }

    /** Starts the stub map server once and points the library's server setting at it. */
    public static void startServer() throws IOException {
        if (server == null) {
            server = new StubMapServer().start();
        }
        // The property is set on every call, even when the server already runs, so a test that
        // cleared it gets it back.
        System.setProperty("ymk.server.url", server.url());
    }

    /** A surface-mode MapView in an activity, its surface made as the system makes it. */
    public static MapView surfaceMap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapView mapView = new MapView(activity, "test-key");
        activity.setContentView(mapView);
        MapSurfaceView surface = (MapSurfaceView) mapView.getSurfaceView();
        // The holder callbacks are called directly, so the surface view gets a 320 by 400 size
        // without a window.
        surface.surfaceCreated(surface.getHolder());
        surface.surfaceChanged(surface.getHolder(), 0, 320, 400);
        return mapView;
    }

    /**
     * Runs the main looper's pending tasks without moving its clock forward.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the map view shows: the static view draws itself, the surface view's frame is drawMap. */
    public static Bitmap draw(MapView mapView) {
        MapController c = mapView.getMapController();
        // The bitmap takes the controller's size, so the view must be laid out first;
        // Bitmap.createBitmap throws for a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(c.getWidth(), c.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (mapView.getSurfaceView() instanceof MapStaticView) {
            mapView.draw(canvas);
        } else {
            // The tiled surface is refreshed first so the frame uses the tiles that have arrived
            // by now.
            c.getTiledSurface().refresh();
            c.drawMap(canvas);
        }
        return bitmap;
    }

    /** Draws the map until the drawing passes the check, for up to 15 s. */
    public static Bitmap drawUntil(MapView mapView, Predicate<Bitmap> check) throws InterruptedException {
        // Tries about every 100 ms for 15 s of wall time. The looper is idled before each drawing
        // so downloaded tiles are posted to the view first.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            idle();
            Bitmap bitmap = draw(mapView);
            if (check.test(bitmap)) {
                return bitmap;
            }
        }
        // fail throws an AssertionError, so the null is never returned.
        fail("the map did not show the expected pixels");
        return null;
    }

    /**
     * Screen x and y of the point at fractions fx, fy inside the tile under the view's centre, and
     * the stub server's colour of that tile.
     */
    public static int[] tileSpot(MapController c, float fx, float fy) {
        int zoom = c.getMapModel().getZoom();
        Point p = c.get23Point(new ScreenPoint(c.getWidth() / 2f, c.getHeight() / 2f));
        // The map point is divided by a tile's side in the units of get23Point. For example, at
        // zoom 10 the unit is 2^20 = 1048576, and x = 5,000,000 gives tile column 4. The shift
        // needs a zoom of at most 30.
        long unit = 1L << (30 - zoom);
        int tx = (int) (p.x / unit);
        int ty = (int) (p.y / unit);
        // Builds the map point at the fractions inside that tile and projects it back to the
        // screen; 0.5, 0.5 gives the tile's middle.
        ScreenPoint s = c.getScreenPoint(new Point(tx * unit + (long) (unit * fx), ty * unit + (long) (unit * fy)));
        return new int[] {(int) s.getX(), (int) s.getY(), StubMapServer.tileColor(tx, ty, zoom).getRGB()};
    }

    /** Whether the drawing shows the tile's stub colour at the point inside it. */
    public static boolean showsTile(Bitmap bitmap, int[] spot) {
        return near(bitmap.getPixel(spot[0], spot[1]), spot[2]);
    }

    /** Whether two colours differ by at most 12 in each channel (tiles are decoded as RGB 565). */
    public static boolean near(int a, int b) {
        // Shifts 0, 8 and 16 compare blue, green and red, and alpha is ignored. For example, reds
        // of 0x10 and 0x1c differ by 12 and pass, while 0x1d fails.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((a >> shift & 0xff) - (b >> shift & 0xff)) > 12) {
                return false;
            }
        }
        return true;
    }

    /** A slow finger drag by dx, dy from x, y, ending at rest so that no fling follows. */
    public static void drag(View view, float x, float y, float dx, float dy) {
        // Every event shares the same down time t, so the view sees one gesture.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            // Four even steps, 50 ms apart. With dx = 80 the finger is at x + 20, 40, 60 and 80.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
        }
        // A move to the same final point 400 ms later leaves no recent motion, so the velocity at
        // release is near zero.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 650, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }
}
