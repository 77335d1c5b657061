/*
 * Tests TileCache directly for least-recently-used eviction and for releaseUnused sparing visible
 * tiles. It tests the disk cache through TileCacheManager's shared singleton by reading tiles back
 * after a map stops or a new manager starts. It also raises the static requestedVersion, which the
 * last test resets in finally.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.yandex.yandexmapkit.MapSurfaceView;
import ru.yandex.yandexmapkit.MapTestSupport;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.map.Tile;
import server.StubMapServer;

@RunWith(RobolectricTestRunner.class)
public class TileCacheTest {

    /**
     * An 8-by-8 bitmap tile stored under key x; the bitmap lets eviction show as getBitmap turning
     * null.
     */
    private static Tile put(TileCache cache, int x) {
        Tile tile = new Tile(RuntimeEnvironment.getApplication(), x, x, 0, 3, 0, null, false, false);
        tile.setBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565));
        cache.putTile(x, tile);
        return tile;
    }

    @Test
    public void evictsLeastRecentlyUsedTile() {
        TileCache cache = new TileCache(60, 3);
        Tile a = put(cache, 1);
        Tile b = put(cache, 2);
        Tile c = put(cache, 3);
        assertSame(b, cache.getTile(2)); // from the middle: a, c, b
        assertSame(a, cache.getTile(1)); // from the tail: c, b, a
        // c is now least recently used: the fourth put drops it and clears its bitmap, leaving b,
        // a, 4, so the fifth put drops b and keeps a.
        put(cache, 4);
        assertNull(cache.getTile(3));
        assertNull(c.getBitmap());
        put(cache, 5);
        assertNull(cache.getTile(2));
        assertSame(a, cache.getTile(1));
        assertNotNull(a.getBitmap());
    }

    @Test
    public void releaseUnusedKeepsVisibleTiles() {
        TileCache cache = new TileCache(6, 3); // releases one tile at a time
        Tile a = put(cache, 1);
        Tile b = put(cache, 2);
        Tile c = put(cache, 3);
        a.visible = true;
        // a is the oldest but visible, so the one release falls on b, the next oldest; b stays in
        // the cache with a null bitmap, and c is untouched.
        cache.releaseUnused();
        assertNotNull(a.getBitmap());
        assertNull(b.getBitmap());
        assertNotNull(c.getBitmap());
        assertSame(b, cache.getTile(2));
    }

    @Test
    public void stoppedMapLeavesItsTilesOnDiskForTheNextMap() throws Exception {
        StubMapServer server = new StubMapServer().start();
        System.setProperty("ymk.server.url", server.url());
        MapView first = MapTestSupport.surfaceMap();
        int[] spot = MapTestSupport.tileSpot(first.getMapController(), 0.5f, 0.5f);
        MapTestSupport.drawUntil(first, b -> MapTestSupport.showsTile(b, spot));
        MapSurfaceView surface = (MapSurfaceView) first.getSurfaceView();
        surface.surfaceDestroyed(surface.getHolder()); // stopping the map flushes the batch
        // Waits up to 10 s for the disk worker to finish writing.
        TileCacheManager.getInstance().getDiskCache().stopThread(false).join(10000);
        server.stop();
        // With the server stopped and the URL moved, the second map can show the tile only from
        // the disk cache.
        System.setProperty("ymk.server.url", "http://127.0.0.1:1");
        MapTestSupport.drawUntil(MapTestSupport.surfaceMap(), b -> MapTestSupport.showsTile(b, spot));
    }

    private static Tile loaded(int x, int fill) {
        // The tile's data is 100 + fill bytes, all equal to fill, so x and fill give each tile its
        // own size and content.
        Tile tile = new Tile(RuntimeEnvironment.getApplication(), 0, x, 2, 3, TileCacheManager.TYPE_MAP, null, true, false);
        byte[] data = new byte[100 + fill];
        Arrays.fill(data, (byte) fill);
        tile.setPureData(data);
        return tile;
    }

    private static byte[] readBack(TileCacheManager manager, int x) throws InterruptedException {
        Tile tile = manager.getTile(x, 2, 3, TileCacheManager.TYPE_MAP);
        // Polls up to 5 s for pendingKind to leave 0, then drops the first 38 bytes of the read
        // data so that the rest compares with what setPureData stored.
        for (int i = 0; i < 100 && tile.pendingKind == 0; i++) {
            Thread.sleep(50);
        }
        return Arrays.copyOfRange(tile.getPureData(), 38, tile.getPureData().length);
    }

    /**
     * Tiles x=1 and x=2 of y=2, zoom 3 share the cache file "000"; x=1 is written twice. A newer
     * cache version then erases the file.
     */
    @Test
    public void writesTilesOfOneFileAndPointsARewrittenTileAtItsNewData() throws Exception {
        new MapView(Robolectric.buildActivity(Activity.class).setup().get(), "test-key");
        TileCacheManager manager = TileCacheManager.getInstance();
        TileDiskCache disk = manager.getDiskCache();
        // a tile off the map is answered at once, so the worker is up before the flush is asked
        Tile probe = manager.getTile(-1, -1, 3, TileCacheManager.TYPE_MAP);
        for (int i = 0; i < 100 && probe.getPureData() == null; i++) {
            Thread.sleep(10);
        }
        Tile old = loaded(1, 7);
        Tile other = loaded(2, 8);
        // renewed is queued after old for the same x, so reading x=1 back must give its bytes, not
        // old's.
        Tile renewed = loaded(1, 9);
        for (Tile tile : new Tile[] {old, other, renewed}) {
            disk.enqueueLoadedTile(tile, manager);
        }
        disk.requestFlush();
        disk.stopThread(false).join(10000);
        // A new manager on the same controller has to read the flushed file from disk.
        TileCacheManager fresh = TileCacheManager.init(manager.getMapController());
        assertArrayEquals(renewed.getPureData(), readBack(fresh, 1));
        assertArrayEquals(other.getPureData(), readBack(fresh, 2));

        File file = new File(old.tag);
        // a partly written file of zoom 2, read in the same batch before the zoom-3 file
        File shortFile = new File(file.getParentFile().getParentFile(), "2" + File.separator + "000");
        shortFile.getParentFile().mkdirs();
        Files.write(shortFile.toPath(), new byte[] {89, 78, 68});
        TileCacheManager again = TileCacheManager.init(fresh.getMapController());
        // Asking for a zoom-2 tile makes the batch read the short file first; the zoom-3 tile must
        // still come back and the cache must stay ready.
        again.getTile(0, 0, 2, TileCacheManager.TYPE_MAP);
        assertArrayEquals(other.getPureData(), readBack(again, 2));
        assertTrue(again.getDiskCache().ready);
        TileDiskCache.requestedVersion = 2; // a newer cache version erases the cache files
        try {
            TileCacheManager.init(fresh.getMapController()).getTile(3, 3, 3, TileCacheManager.TYPE_MAP);
            // Polls up to 5 s for the new manager to delete the file.
            for (int i = 0; i < 100 && file.exists(); i++) {
                Thread.sleep(50);
            }
        } finally {
            TileDiskCache.requestedVersion = -1;
        }
        assertFalse(file.exists());
    }
}
