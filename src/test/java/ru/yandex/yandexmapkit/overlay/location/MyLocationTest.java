/*
 * Drives MyLocationOverlay inside a Robolectric activity. start() puts the phone in a GSM cell or
 * in none, builds the map and records every location callback in changes, and fix() feeds GPS
 * fixes through the shadow LocationManager. Checks poll with await or wait with settle, because
 * cell lookups and geocoding answer on background threads and reach the overlay through the main
 * looper. Each test must call start before it uses the fields.
 */
package ru.yandex.yandexmapkit.overlay.location;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapTestSupport;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.R;
import ru.yandex.yandexmapkit.overlay.OverlayTestSupport;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;
import unnamed.AccuracyItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.yandex.yandexmapkit.overlay.OverlayTestSupport.await;

/**
 * My location through MapView with the stub server's /cellid_location and /geocode, Robolectric's
 * telephony, location and sensor managers.
 */
@RunWith(RobolectricTestRunner.class)
public class MyLocationTest {

    private Activity activity;
    private MapView map;
    private MapController mc;
    private MyLocationOverlay my;
    /**
     * Every item handed to the listener added in start, in call order; tests compare its size
     * before and after a step to see whether listeners were told.
     */
    private final List<MyLocationItem> changes = new ArrayList<MyLocationItem>();

    @Before
    public void startServer() throws Exception {
        MapTestSupport.startServer();
    }

    /** The map in an activity whose phone is in the given cell (lac < 0: no operator, no Wi-Fi). */
    private void start(int lac, int cid) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        ((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // A negative lac leaves the shadow TelephonyManager with no network operator and no cell
        // location; Wi-Fi is off either way.
        if (lac >= 0) {
            shadowOf(tm).setNetworkOperator("25001");
            GsmCellLocation cell = new GsmCellLocation();
            cell.setLacAndCid(lac, cid);
            shadowOf(tm).setCellLocation(cell);
        }
        map = OverlayTestSupport.staticMap(activity);
        mc = map.getMapController();
        my = mc.getOverlayManager().getMyLocation();
        // Added before any listener a test adds, so it hears each change first.
        my.addMyLocationListener(new OnMyLocationListener() {
            public void onMyLocationChange(MyLocationItem item) {
                changes.add(item);
            }
        });
    }

    private GeoPoint centre() {
        return mc.getGeoPoint(new ScreenPoint(map.getWidth() / 2f, map.getHeight() / 2f));
    }

    private static boolean near(GeoPoint a, double lat, double lon) {
        return Math.abs(a.getLat() - lat) < 1e-4 && Math.abs(a.getLon() - lon) < 1e-4;
    }

    private void fix(double lat, double lon) {
        fix(lat, lon, 0f);
    }

    private void fix(double lat, double lon, float bearing) {
        OverlayTestSupport.idle(1000); // the tracker takes one fix a second
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setBearing(bearing);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** The marker's screen spot after the view draws itself. */
    private ScreenPoint drawnMarker() {
        MapTestSupport.draw(map);
        return my.getMyLocationItem().getScreenPoint();
    }

    private static boolean near(ScreenPoint a, ScreenPoint b) {
        return Math.abs(a.getX() - b.getX()) < 3 && Math.abs(a.getY() - b.getY()) < 3;
    }

    private boolean cellMode() {
        // False while no item is shown, so polling it needs no null check.
        return my.getMyLocationItem() != null && my.getMyLocationItem().getType() == MyLocationItem.LBS;
    }

    /** Lets background answers arrive and the main looper run them. */
    private static void settle() throws InterruptedException {
        // About one second each of looper time and real sleep, in 50 ms steps, so work posted from
        // other threads during a sleep is run by the next idle.
        for (int i = 0; i < 20; i++) {
            OverlayTestSupport.idle(50);
            Thread.sleep(50);
        }
    }

    @Test
    public void gpsFixesMoveTheMarkerAndTheMap() throws Exception {
        start(-1, 0);
        // Removes itself inside the first callback, while the overlay is still notifying; the
        // listener added after it must still hear that call and every later one.
        my.addMyLocationListener(new OnMyLocationListener() {
            public void onMyLocationChange(MyLocationItem item) {
                my.removeMyLocationListener(this);
            }
        });
        List<MyLocationItem> after = new ArrayList<MyLocationItem>();
        my.addMyLocationListener(after::add);
        fix(55.760186, 37.618711);
        // Auto scroll is on by default, so the first fix both becomes the shown item and centres
        // the map.
        assertTrue(await(() -> my.getMyLocationItem() == my.getGpsItem() && near(centre(), 55.760186, 37.618711)));
        assertTrue(near(my.getGpsItem().getGeoPoint(), 55.760186, 37.618711));
        assertEquals(my.getGpsItem(), changes.get(0));

        MapTestSupport.draw(map);
        fix(55.764800, 37.605800);
        assertTrue(await(() -> near(centre(), 55.764800, 37.605800)));
        assertTrue(near(my.getGpsItem().getGeoPoint(), 55.764800, 37.605800));
        assertEquals(2, changes.size());

        // From here the marker moves and listeners are told, but the centre stays on the previous
        // fix.
        my.setAutoScroll(false);
        fix(55.744400, 37.605600);
        assertTrue(await(() -> changes.size() == 3));
        assertTrue(near(my.getGpsItem().getGeoPoint(), 55.744400, 37.605600));
        assertTrue(near(centre(), 55.764800, 37.605800));
        assertEquals(changes, after); // the listener after one that removed itself is still told
    }

    @Test
    public void cellLookupPlacesTheCellMarkerFindMeCentresAndGpsWins() throws Exception {
        // Cell 7701/12346 resolves through the stub server to 55.7648, 37.6058, which places the
        // cell marker with no GPS fix.
        start(7701, 12346);
        assertTrue(await(() -> cellMode() && near(centre(), 55.764800, 37.605800)));
        assertTrue(near(my.getMyLocationItem().getGeoPoint(), 55.764800, 37.605800));
        MapTestSupport.draw(map);
        // Keeps the last AccuracyItem in the draw list; if there is none, circle stays null and
        // the check below throws.
        AccuracyItem circle = null;
        for (OverlayItem item : my.getPrepareDrawList()) {
            circle = item instanceof AccuracyItem ? (AccuracyItem) item : circle;
        }
        // the cell's 800 m accuracy: zoom-23 map units times metres per unit at this latitude
        assertEquals(800, circle.getRadius() * 40075016.7 / (1L << 31) * Math.cos(Math.toRadians(55.7648)), 8);
        assertTrue(circle.getScreenRadius() > 0);
        assertTrue(near(circle.getGeoPoint(), 55.764800, 37.605800));

        mc.setPositionAnimationTo(new GeoPoint(59.9, 30.3));
        assertTrue(await(() -> near(centre(), 59.9, 30.3)));
        // findMe drops the cell info at once, and a new lookup fills it and brings the centre back
        // from 59.9, 30.3 to the cell.
        my.findMe();
        assertNull(my.getCellInfo());
        assertTrue(await(() -> my.getCellInfo() != null && near(centre(), 55.764800, 37.605800)));

        fix(55.753930, 37.620795);
        assertTrue(await(() -> my.getMyLocationItem() == my.getGpsItem()));
        int seen = changes.size();
        // With GPS shown, the cell info is cleared and handler message 1 is sent by hand; the
        // checks require that neither step brings the cell info back, tells listeners or replaces
        // the GPS item.
        my.setCellInfo(null);
        my.getHandler().sendEmptyMessage(1);
        settle();
        assertNull(my.getCellInfo());
        assertEquals(seen, changes.size());
        assertEquals(my.getGpsItem(), my.getMyLocationItem());
    }

    @Test
    public void unknownCellWithFindMePendingSaysNotFound() throws Exception {
        // Cell 99999 is not in cells.txt, so the stub server answers with an empty error; on its
        // own that leaves no marker and no toast.
        start(7701, 99999);
        settle();
        assertNull(my.getMyLocationItem());
        assertNull(ShadowToast.getTextOfLatestToast());
        my.setFollowing(true); // before any location
        // With no location known, findMe turns following off and, after the failed lookup, shows
        // the library's not-found text as a toast.
        my.findMe();
        assertFalse(my.isFollowing());
        String notFound = activity.getString(R.string.ymk_findme_not_found);
        assertTrue(await(() -> notFound.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void followingTurnsTheMapToTheCompassBearingAndBack() throws Exception {
        start(7701, 12345);
        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sm).addSensor(compass);
        assertTrue(await(() -> cellMode() && near(centre(), 55.753930, 37.620795)));
        MapTestSupport.draw(map);
        my.setFollowing(true);
        // values[0] of TYPE_ORIENTATION is the azimuth in degrees: 90 means facing east, so the
        // map turns by -90.
        shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(compass).setValues(new float[] {90f, 0f, 0f}).build());
        assertTrue(await(() -> mc.getMapRotator().getAngle() == -90f)); // heading up: north to the left
        my.setFollowing(false);
        assertTrue(await(() -> mc.getMapRotator().getAngle() == 0f));
    }

    @Test
    public void followingGpsPutsTheRoadAheadAtTheTopAndKeepsTheMarkerSteady() throws Exception {
        start(-1, 0);
        double dLat = 0.01732, dLon = 0.01777; // about 2 km towards bearing 30
        fix(55.75, 37.62, 30f);
        assertTrue(await(() -> near(centre(), 55.75, 37.62)));
        MapTestSupport.draw(map);
        my.setFollowing(true);
        // Waits until the marker has a drawn spot and the overlay reports it at the centre; that
        // spot is the reference for the rest of the test.
        assertTrue(await(() -> drawnMarker() != null && my.isAtCenter()));
        ScreenPoint spot = my.getMyLocationItem().getScreenPoint();

        fix(55.75 + dLat, 37.62 + dLon, 30f);
        // Bearing 30 turns the map by -30 so that the direction of travel points up, while the
        // marker stays within 3 pixels of its spot.
        assertTrue(await(() -> mc.getMapRotator().getAngle() == -30f && near(drawnMarker(), spot)));
        // A point four steps along the same bearing must be drawn straight above the marker: the
        // same x within 3 pixels and at least 50 pixels higher.
        ScreenPoint ahead = mc.getScreenPoint(CoordConversion.toXY(new GeoPoint(55.75 + 4 * dLat, 37.62 + 4 * dLon), null));
        assertTrue(Math.abs(ahead.getX() - spot.getX()) < 3 && ahead.getY() < spot.getY() - 50);
        MapTestSupport.drawUntil(map, b -> MapTestSupport.showsTile(b, MapTestSupport.tileSpot(mc, 0.1f, 0.1f)));

        // After a further fix and settling, the marker must still sit on its spot, so the map
        // moved under it.
        fix(55.75 + 2 * dLat, 37.62 + 2 * dLon, 30f);
        assertTrue(await(() -> near(my.getGpsItem().getGeoPoint(), 55.75 + 2 * dLat, 37.62 + 2 * dLon)));
        settle();
        assertTrue(near(drawnMarker(), spot));
    }

    @Test
    public void gpsLossBringsBackTheCellMarkerAndItsCircle() throws Exception {
        start(7701, 12345);
        assertTrue(await(() -> cellMode()));
        fix(55.76, 37.61);
        assertTrue(await(() -> my.getMyLocationItem() == my.getGpsItem()));
        // Turning the GPS provider off must hand the shown item back to the cell marker at
        // 55.75393, 37.620795.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertTrue(await(() -> cellMode()));
        MapTestSupport.draw(map);
        assertTrue(my.getPrepareDrawList().contains(my.getMyLocationItem()));
        assertTrue(near(my.getMyLocationItem().getGeoPoint(), 55.753930, 37.620795));
        assertEquals(2, my.getPrepareDrawList().size()); // the marker and its accuracy circle

        my.setEnabled(false);
        my.findMe(); // my location is off: no lookup, no crash
        // settle runs whatever findMe may have posted to the main looper, so an exception there
        // still fails the test.
        settle();
    }

    @Test
    public void tapOnTheMarkerGeocodesItsPlaceIntoTheBalloon() throws Exception {
        start(7812, 2001);
        assertTrue(await(() -> cellMode() && near(centre(), 59.939095, 30.315868)));
        MapTestSupport.draw(map);
        ScreenPoint at = my.getMyLocationItem().getScreenPoint();
        // The balloon opens during the tap, while its text arrives later with the geocode answer
        // for the nearest place in places.txt.
        OverlayTestSupport.tap(map, at.getX(), at.getY());
        assertTrue(mc.getOverlayManager().getBalloon().isVisible());
        assertTrue(await(() -> "Saint Petersburg, Palace Square".equals(my.getMyLocationItem().getBalloonItem().getText())));

        OverlayTestSupport.tap(map, at.getX(), at.getY());
        assertFalse(mc.getOverlayManager().getBalloon().isVisible());
        settle();
        my.getMyLocationItem().getBalloonItem().setText("-");
        AccuracyItem circle = null;
        for (OverlayItem item : my.getPrepareDrawList()) {
            circle = item instanceof AccuracyItem ? (AccuracyItem) item : circle;
        }
        // A point 3 pixels inside the circle's screen edge and right of the marker's bounds; with
        // a screen radius of 60 it lies 57 pixels right of the marker.
        float edge = at.getX() + circle.getScreenRadius() - 3;
        assertTrue(edge > my.getMyLocationItem().getRectBounds().right);
        // A tap inside the circle but off the marker must neither open the balloon nor geocode
        // again.
        OverlayTestSupport.tap(map, edge, at.getY());
        settle();
        assertFalse(mc.getOverlayManager().getBalloon().isVisible());
        assertEquals("-", my.getMyLocationItem().getBalloonItem().getText());
    }
}
