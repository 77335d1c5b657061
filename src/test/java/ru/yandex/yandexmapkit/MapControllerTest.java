/*
 * Tests the map through MapExampleActivity's MapView, with MapTestSupport's map server started
 * before each test. Touch, trackball and button input goes to the surface view or to the
 * controller's buttons. The results are read from the controller's map model, from its listeners,
 * or from drawn bitmaps through MapTestSupport. MapTestSupport.idle runs pending work after each
 * click, and drawUntil keeps drawing until a bitmap passes its check. One test reaches a surface
 * map's render thread by the thread's name.
 */
package ru.yandex.yandexmapkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ru.yandex.yandexmapkit.example.MapExampleActivity;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;

/**
 * Showing, moving and zooming the map, its screen buttons, the jams layer and startup through a
 * MapView as an app builds it, the example app's layout (static mode, built-in buttons), with the
 * stub map server. The surface mode draws in TileCacheTest.
 */
@RunWith(RobolectricTestRunner.class)
public class MapControllerTest {

    @Before
    public void setUp() throws Exception {
        MapTestSupport.startServer();
    }

    private static MapView exampleMap() {
        // setup() gives an activity that has been created, started and resumed, with its map view
        // built.
        return Robolectric.buildActivity(MapExampleActivity.class).setup().get().mapView;
    }

    private static boolean showsCentreTile(MapView mapView, Bitmap bitmap) {
        // tileSpot at 0.5, 0.5 gives the view's centre point and the colour expected there.
        return MapTestSupport.showsTile(bitmap, MapTestSupport.tileSpot(mapView.getMapController(), 0.5f, 0.5f));
    }

    @Test
    public void staticMapDrawsTheServersTiles() throws Exception {
        MapView mapView = exampleMap();
        // The example layout uses the static map view.
        assertTrue(mapView.getSurfaceView() instanceof MapStaticView);
        MapTestSupport.drawUntil(mapView, b -> showsCentreTile(mapView, b));
    }

    private static Set<Looper> renderLoopers() {
        Set<Looper> loopers = new HashSet<Looper>();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Render threads of any map are named ymm-main.
            if (looper.getThread().getName().equals("ymm-main")) {
                loopers.add(looper);
            }
        }
        return loopers;
    }

    /** The surface comes back while the render thread has not yet taken the quit of its loss. */
    @Test
    public void surfaceBackBeforeItsQuitKeepsTheRenderThread() throws Exception {
        Set<Looper> before = renderLoopers();
        MapView mapView = MapTestSupport.surfaceMap();
        Set<Looper> started = renderLoopers();
        // Taking away the loopers that already ran before this map was built leaves only the new
        // map's render looper.
        started.removeAll(before);
        Handler render = new Handler(started.iterator().next());
        CountDownLatch hold = new CountDownLatch(1);
        CountDownLatch ran = new CountDownLatch(1);
        // Blocking the render thread keeps the quit posted by the surface's loss from running
        // before the surface comes back.
        render.post(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        MapSurfaceView surface = (MapSurfaceView) mapView.getSurfaceView();
        surface.surfaceDestroyed(surface.getHolder());
        // The surface comes back while the quit still waits behind the blocked task.
        surface.surfaceCreated(surface.getHolder());
        // If the thread had quit because of the loss, this task would never run and the latch
        // would time out.
        render.post(ran::countDown);
        hold.countDown();
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void dragMovesTheCentreAndTellsMapListeners() {
        MapView mapView = exampleMap();
        MapController controller = mapView.getMapController();
        List<Integer> events = new ArrayList<Integer>();
        // Each map event's message code is recorded in order.
        controller.addMapListener(e -> events.add(e.getMsg()));
        Point before = controller.getMapModel().getCenter();

        // Dragging by 80 and 60 pixels moves the centre the opposite way.
        MapTestSupport.drag(mapView.getSurfaceView(), 100, 150, 80, 60);

        // zoom 10: one screen pixel is 2^13 map units
        Point after = controller.getMapModel().getCenter();
        // The tolerance of 8192 allows one pixel of rounding: 80 pixels are 655360 units.
        assertEquals(before.x - 80 * 8192, after.x, 8192);
        assertEquals(before.y - 60 * 8192, after.y, 8192);
        // The first event is scroll begin and the last is scroll end, with at least one move
        // between them.
        assertEquals(MapEvent.MSG_SCROLL_BEGIN, (int) events.get(0));
        assertTrue(events.contains(MapEvent.MSG_SCROLL_MOVE));
        assertEquals(MapEvent.MSG_SCROLL_END, (int) events.get(events.size() - 1));
    }

    @Test
    public void doubleTapZoomsInTrackballAndAnimationMoveTheCentre() {
        MapView mapView = exampleMap();
        MapController controller = mapView.getMapController();
        View view = mapView.getSurfaceView();
        int zoom = controller.getMapModel().getZoom();
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            // Two taps 100 ms apart at the same point form a double tap.
            view.dispatchTouchEvent(MotionEvent.obtain(t + 100 * i, t + 100 * i, MotionEvent.ACTION_DOWN, 160, 200, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t + 100 * i, t + 100 * i + 30, MotionEvent.ACTION_UP, 160, 200, 0));
        }
        assertEquals(zoom + 1, controller.getMapModel().getZoom());

        long x = controller.getMapModel().getCenter().x;
        // A trackball move of 2 to the right moves the centre to the right.
        view.dispatchTrackballEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, 0, 0));
        assertTrue(controller.getMapModel().getCenter().x > x);

        Point target = CoordConversion.toXY(new GeoPoint(59.94, 30.31), null);
        controller.setPositionAnimationTo(target);
        // Two seconds of main-looper time let the animation finish exactly on the target.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(target.x, controller.getMapModel().getCenter().x);
        assertEquals(target.y, controller.getMapModel().getCenter().y);
    }

    @Test
    public void zoomButtonsChangeZoomAndDisableAtTheLimits() {
        MapController controller = exampleMap().getMapController();
        // Twenty clicks are more than needed, and idling after each one lets the zoom change
        // complete.
        for (int i = 0; i < 20; i++) {
            controller.zoomInButton.performClick();
            MapTestSupport.idle();
        }
        // The zoom stops at 17, where zoom-in becomes disabled; on the way down it stops at 1.
        assertEquals(17, controller.getMapModel().getZoom());
        assertFalse(controller.zoomInButton.isEnabled());
        assertTrue(controller.zoomOutButton.isEnabled());
        for (int i = 0; i < 20; i++) {
            controller.zoomOutButton.performClick();
            MapTestSupport.idle();
        }
        assertEquals(1, controller.getMapModel().getZoom());
        assertFalse(controller.zoomOutButton.isEnabled());
        assertTrue(controller.zoomInButton.isEnabled());
    }

    @Test
    public void builtInScreenButtonsShowAndHide() {
        MapView mapView = exampleMap();
        MapController controller = mapView.getMapController();
        assertEquals(View.VISIBLE, controller.screenButtons.getVisibility());
        mapView.showJamsButton(false);
        mapView.showZoomButtons(false);
        // Hiding the jams and zoom buttons uses GONE and leaves find-me visible.
        assertEquals(View.GONE, controller.semaphoreButton.getVisibility());
        assertEquals(View.GONE, controller.zoomOutButton.getVisibility());
        assertEquals(View.VISIBLE, controller.findMeButton.getVisibility());
        mapView.showBuiltInScreenButtons(false);
        // Hiding the whole button bar uses INVISIBLE instead of GONE.
        assertEquals(View.INVISIBLE, controller.screenButtons.getVisibility());
    }

    @Test
    public void jamsButtonDrawsJamsOverTheTiles() throws Exception {
        MapView mapView = exampleMap();
        MapController controller = mapView.getMapController();
        // a point on the stub jams tile's red line, away from its green one
        int[] spot = MapTestSupport.tileSpot(controller, 0.1f, 1 / 3f);
        // The tiles must show before jams are enabled, so that the change is measured against
        // them.
        MapTestSupport.drawUntil(mapView, b -> MapTestSupport.showsTile(b, spot));

        controller.semaphoreButton.performClick();
        MapTestSupport.idle();

        assertTrue(controller.semaphoreButton.isSelected());
        // Bits 8 to 15 of the ARGB colour are the green channel of the colour expected at that
        // spot.
        int green = spot[2] >> 8 & 0xff;
        // The drawn pixel must lose more than 60 of that green, as it does when the red line is
        // drawn over it.
        MapTestSupport.drawUntil(mapView, b -> (b.getPixel(spot[0], spot[1]) >> 8 & 0xff) < green - 60);
    }
}
