/*
 * Checks balloon handling on a static map. Two items share a point in overlays of different
 * priority, and the listeners log show, click and hide events into one list. A tap on the point
 * shows the higher-priority item's balloon, a tap inside the balloon counts as a click, and a
 * second tap on the point hides it.
 */
package ru.yandex.yandexmapkit.overlay;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapTestSupport;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonOverlay;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ru.yandex.yandexmapkit.overlay.OverlayTestSupport.marker;
import static ru.yandex.yandexmapkit.overlay.OverlayTestSupport.tap;

@RunWith(RobolectricTestRunner.class)
public class OverlayBalloonTest {

    /**
     * One list for all balloons, so the test can assert the order of events across them.
     */
    private final List<String> events = new ArrayList<String>();

    /**
     * Each item gets its own overlay, so the given priority orders items across overlays. The cast
     * to byte wraps values above 127.
     */
    private OverlayItem addItem(MapController mc, GeoPoint point, int priority, String text) {
        Overlay overlay = new Overlay(mc);
        overlay.setPriority((byte) priority);
        OverlayItem item = new OverlayItem(point, marker(30));
        BalloonItem balloon = new BalloonItem(mc.getContext(), point);
        balloon.setText(text);
        balloon.setOnBalloonListener(new OnBalloonListener() {
            public void onBalloonViewClick(BalloonItem b, View view) {
                events.add("click " + b.getText());
            }
            public void onBalloonShow(BalloonItem b) {
                events.add("show " + b.getText());
            }
            public void onBalloonHide(BalloonItem b) {
                events.add("hide " + b.getText());
            }
            public void onBalloonAnimationStart(BalloonItem b) {
            }
            public void onBalloonAnimationEnd(BalloonItem b) {
            }
        });
        item.setBalloonItem(balloon);
        // The item must be in its overlay before the overlay goes to the manager.
        overlay.addOverlayItem(item);
        mc.getOverlayManager().addOverlay(overlay);
        return item;
    }

    @Test
    public void tapShowsTopItemBalloonAndTapAgainHidesIt() {
        MapView map = OverlayTestSupport.staticMap();
        MapController mc = map.getMapController();
        float cx = map.getWidth() / 2f;
        float cy = map.getHeight() / 2f;
        GeoPoint here = mc.getGeoPoint(new ScreenPoint(cx, cy));
        addItem(mc, here, 5, "under");
        // Same point, higher priority, so this item takes the tap at the centre.
        OverlayItem over = addItem(mc, here, 50, "over");
        BalloonOverlay balloon = mc.getOverlayManager().getBalloon();
        // the logo overlay draws its red placeholder in the bottom-right corner
        assertEquals(0xffd32f2f, MapTestSupport.draw(map).getPixel(map.getWidth() - 10, map.getHeight() - 10));

        // tap draws first, so the items have bounds to hit.
        tap(map, cx, cy);
        assertTrue(balloon.isVisible());
        assertSame(over.getBalloonItem(), balloon.getBalloonItem());
        // the shown balloon is drawn above the item and takes taps itself
        MapTestSupport.draw(map);
        assertTrue(balloon.getPrepareDrawList().contains(over.getBalloonItem()));
        android.graphics.Rect r = over.getBalloonItem().getRectBounds();
        // The balloon's bottom is above the tapped point, so it is drawn above the item.
        assertTrue(r.bottom < cy);
        // A tap inside the balloon logs a click and leaves the balloon shown.
        tap(map, r.centerX(), r.centerY());
        assertTrue(balloon.isVisible());

        // A second tap on the item hides its balloon.
        tap(map, cx, cy);
        assertFalse(balloon.isVisible());
        assertEquals("[show over, click over, hide over]", events.toString());
    }
}
