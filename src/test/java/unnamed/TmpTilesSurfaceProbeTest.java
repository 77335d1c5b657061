package unnamed;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.utils.Point;
import server.StubMapServer;

@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class TmpTilesSurfaceProbeTest {
    @Test
    public void probe() throws Exception {
        StubMapServer server = new StubMapServer().start();
        System.setProperty("ymk.server.url", server.url());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapController c = new MapView(activity, "key").getMapController();
        c.sizeChanged(256, 256);
        c.getDownloader().startDownloads();
        c.getMapModel().setZoom(4);
        long unit = 1L << 26;
        c.getMapModel().setCenter(new Point(unit * 11 / 2, unit * 13 / 2));
        Bitmap out = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) { c.getTiledSurface().refresh(); Thread.sleep(50); }
        c.getTiledSurface().draw(new Canvas(out));
        System.err.println("PROBE centre " + Integer.toHexString(out.getPixel(128, 128)) + " expect " + Integer.toHexString(StubMapServer.tileColor(5, 6, 4).getRGB())
            + " corner " + Integer.toHexString(out.getPixel(10, 10)) + " expect " + Integer.toHexString(StubMapServer.tileColor(4, 5, 4).getRGB()));
        System.err.println("PROBE a() " + c.getTiledSurface().a(new Point(unit * 5, unit * 6)));
        c.setJamsVisible(true);
        for (int i = 0; i < 60; i++) { c.getTiledSurface().refresh(); Thread.sleep(50); }
        c.getTiledSurface().draw(new Canvas(out));
        ru.yandex.yandexmapkit.map.Tile mt = TileCacheManager.getInstance().getTile(5, 6, 4, 0);
        ru.yandex.yandexmapkit.map.Tile jt = TileCacheManager.getInstance().getTile(5, 6, 4, 1);
        System.err.println("PROBE jt data=" + (jt.getPureData() == null ? -1 : jt.getPureData().length) + " bmp=" + jt.getBitmap() + " drawn=" + mt.isSourceDrawn(c.jams) + " layers=" + mt.layers + " flags=" + mt.layerFlags + " vis=" + c.jams.isVisible() + " mbmp=" + mt.getBitmap()+ " mut=" + mt.getBitmap().isMutable());
        System.err.println("PROBE jams " + Integer.toHexString(out.getPixel(128, 106)) + " " + Integer.toHexString(out.getPixel(128, 128)));
        c.setJamsVisible(false);
        for (int i = 0; i < 10; i++) { c.getTiledSurface().refresh(); Thread.sleep(50); }
        c.getTiledSurface().draw(new Canvas(out));
        System.err.println("PROBE nojams " + Integer.toHexString(out.getPixel(128, 106)));
        server.stop();
    }
}
