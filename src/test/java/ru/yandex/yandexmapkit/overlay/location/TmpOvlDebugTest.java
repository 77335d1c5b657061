package ru.yandex.yandexmapkit.overlay.location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.overlay.MapTestSupport;
import ru.yandex.yandexmapkit.example.MapExampleActivity;

@RunWith(RobolectricTestRunner.class)
public class TmpOvlDebugTest {
    @Test
    public void debug() throws Exception {
        MapView map = org.robolectric.Robolectric.buildActivity(MapExampleActivity.class).setup().get().mapView;
        MapTestSupport.idle(100);
        map.getSurfaceView().dispatchWindowVisibilityChanged(android.view.View.VISIBLE);
        MapTestSupport.idle(100);
        MyLocationOverlay my = map.getMapController().getOverlayManager().getMyLocation();
        System.out.println("DBG size " + map.getWidth() + "x" + map.getHeight() + " attached=" + map.isAttachedToWindow() + " vis=" + map.getSurfaceView().getWindowVisibility());
        System.out.println("DBG source " + my.getLocationSource() + " enabled " + my.isEnabled());
        MapTestSupport.idle(1000);
        System.out.println("DBG source " + my.getLocationSource());
    }
}
