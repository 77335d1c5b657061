package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.yandex.yandexmapkit.map.Tile;

@RunWith(RobolectricTestRunner.class)
public class TileCacheTest {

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
        a.flagW = true;
        cache.releaseUnused();
        assertNotNull(a.getBitmap());
        assertNull(b.getBitmap());
        assertNotNull(c.getBitmap());
        assertSame(b, cache.getTile(2));
    }
}
