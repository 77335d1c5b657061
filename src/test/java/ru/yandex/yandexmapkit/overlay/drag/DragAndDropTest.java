/*
 * Drags a draggable item on a static map and checks where it lands. A long press must start the
 * drag, moves then carry the item and not the map, and the release drops it under the finger minus
 * the drag offset. A second press checks that clearing the drag item mid-drag still lets the
 * release end the drag, so a later finger drag scrolls the map.
 */
package ru.yandex.yandexmapkit.overlay.drag;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapTestSupport;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.overlay.OverlayTestSupport;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static ru.yandex.yandexmapkit.overlay.OverlayTestSupport.idle;
import static ru.yandex.yandexmapkit.overlay.OverlayTestSupport.touch;

@RunWith(RobolectricTestRunner.class)
public class DragAndDropTest {

    @Test
    public void longPressDragAndReleaseMovesTheItem() {
        MapView map = OverlayTestSupport.staticMap();
        MapController mc = map.getMapController();
        float cx = map.getWidth() / 2f;
        float cy = map.getHeight() / 2f;
        GeoPoint centre = mc.getGeoPoint(new ScreenPoint(cx, cy));
        DragAndDropOverlay overlay = new DragAndDropOverlay(mc);
        // A 40 px marker at the screen centre, so the first press lands on it.
        DragAndDropItem item = new DragAndDropItem(centre, OverlayTestSupport.marker(40));
        item.setDragable(true);
        overlay.addOverlayItem(item);
        mc.getOverlayManager().addOverlay(overlay);
        // The item needs drawn bounds before a touch can hit it.
        MapTestSupport.draw(map);

        long down = SystemClock.uptimeMillis();
        touch(map, MotionEvent.ACTION_DOWN, cx, cy, down);
        // Moves the looper past the long-press timeout with the finger still down, which puts the
        // item in drag state 1.
        idle(ViewConfiguration.getLongPressTimeout() + 200);
        assertEquals(1, item.getDragState());
        // Both moves share the press's down time, so they continue the same gesture.
        touch(map, MotionEvent.ACTION_MOVE, cx + 30, cy + 20, down);
        touch(map, MotionEvent.ACTION_MOVE, cx + 60, cy + 40, down);
        touch(map, MotionEvent.ACTION_UP, cx + 60, cy + 40, down);
        idle(100);

        assertEquals(0, item.getDragState());
        // The item sits above the finger by its drag offset. With an offset of 20, a release at cy
        // + 40 drops it at the geo point of cy + 20.
        GeoPoint dropped = mc.getGeoPoint(new ScreenPoint(cx + 60, cy + 40 - item.getDragOffset()));
        assertEquals(dropped.getLat(), item.getGeoPoint().getLat(), 1e-7);
        assertEquals(dropped.getLon(), item.getGeoPoint().getLon(), 1e-7);
        // the map itself did not move
        assertEquals(centre.getLon(), mc.getGeoPoint(new ScreenPoint(cx, cy)).getLon(), 1e-7);

        // the drag item cleared during a drag: the release ends the drag and the map scrolls again
        MapTestSupport.draw(map);
        // The bounds are read after a fresh drawing, since the item has moved.
        Rect bounds = item.getRectBounds();
        down = SystemClock.uptimeMillis();
        touch(map, MotionEvent.ACTION_DOWN, bounds.exactCenterX(), bounds.exactCenterY(), down);
        idle(ViewConfiguration.getLongPressTimeout() + 200);
        assertEquals(1, item.getDragState());
        // Clears the drag item while the finger is still down; the release that follows must still
        // end the drag.
        overlay.clearDragItem();
        touch(map, MotionEvent.ACTION_UP, bounds.exactCenterX(), bounds.exactCenterY(), down);
        idle(100);
        // A later drag scrolls the map, so the centre's longitude changes.
        MapTestSupport.drag(map, 100, 150, 80, 60);
        assertNotEquals(centre.getLon(), mc.getGeoPoint(new ScreenPoint(cx, cy)).getLon(), 1e-7);
    }
}
