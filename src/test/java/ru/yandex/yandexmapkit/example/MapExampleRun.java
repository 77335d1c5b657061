/*
 * Runs the example activity end to end. It gives the phone a cell location, waits for the centre
 * tile and the location marker, then prints the centre and zoom around a zoom-in click and a drag.
 * When the sampled screen no longer shows the empty tile's colour, it saves a PNG.
 */
package ru.yandex.yandexmapkit.example;

import android.content.Context;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapTestSupport;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.overlay.OverlayTestSupport;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

import unnamed.TileBitmaps;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the map example under Robolectric with the stub map server and the native stand-in: prints
 * the map's centre and zoom before and after a zoom-in button click and a drag, and saves what the
 * app shows to target/example-map.png. Not a test: run it by name, mvn test -Dtest=MapExampleRun.
 */
@RunWith(RobolectricTestRunner.class)
public class MapExampleRun {

    @Test
    public void run() throws Exception {
        MapTestSupport.startServer();
        // Only created, so the telephony state can be set before start and resume.
        ActivityController<MapExampleActivity> app = Robolectric.buildActivity(MapExampleActivity.class).create();
        // the phone is in cell 7701/12345 of stubs/server/cells.txt
        TelephonyManager tm = (TelephonyManager) app.get().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperator("25001");
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(7701, 12345);
        shadowOf(tm).setCellLocation(cell);
        MapExampleActivity activity = app.start().resume().visible().get();
        MapView mapView = activity.mapView;
        MapController controller = mapView.getMapController();
        // Blocks until the centre tile shows its server colour, so the later readings are taken on
        // a loaded map.
        MapTestSupport.drawUntil(mapView, b -> MapTestSupport.showsTile(b, MapTestSupport.tileSpot(controller, 0.5f, 0.5f)));
        // Polls up to 100 times at 50 ms, about 5 s. If the marker never appears, the next line
        // throws a NullPointerException.
        for (int i = 0; i < 100 && controller.getOverlayManager().getMyLocation().getMyLocationItem() == null; i++) {
            MapTestSupport.idle();
            Thread.sleep(50);
        }
        GeoPoint me = controller.getOverlayManager().getMyLocation().getMyLocationItem().getGeoPoint();
        OverlayTestSupport.idle(1000); // the centring animation runs to its end
        System.out.println("my location: " + me.getLat() + ", " + me.getLon() + " (cell marker, map centred on it)");
        print("start", controller);
        // performClick runs the button's handler at once, and the idle that follows runs what it
        // posted.
        controller.zoomInButton.performClick();
        MapTestSupport.idle();
        print("after a zoom-in button click", controller);
        // Sent to the surface view, as a finger on the map would touch it.
        MapTestSupport.drag(mapView.getSurfaceView(), 100, 150, 80, 60);
        print("after a drag by (80, 60) px", controller);
        // until every tile has come: no spot of a 40 px grid shows the empty tile's colour
        int empty = TileBitmaps.emptyBitmap.getPixel(0, 0);
        Bitmap bitmap = MapTestSupport.drawUntil(mapView, b -> {
            // Samples x and y = 20, 60, 100, and so on, the middle of each 40 px cell. One sample
            // near that colour means a tile is still missing.
            for (int x = 20; x < b.getWidth(); x += 40) {
                for (int y = 20; y < b.getHeight(); y += 40) {
                    if (MapTestSupport.near(b.getPixel(x, y), empty)) {
                        return false;
                    }
                }
            }
            return true;
        });
        File png = new File("target", "example-map.png");
        // Creates the target directory if it is missing, so the stream can open.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    private static void print(String when, MapController controller) {
        // The geo point under the view's centre serves as the map's centre.
        GeoPoint centre = controller.getGeoPoint(new ScreenPoint(controller.getWidth() / 2f, controller.getHeight() / 2f));
        System.out.println(when + ": centre " + centre.getLat() + ", " + centre.getLon() + ", zoom " + controller.getMapModel().getZoom());
    }
}
