package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class TileCacheManagerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        TileDiskCache.requestedVersion = -1;
    }

    private TileCacheManager startMap() {
        new MapView(activity, "key");
        return TileCacheManager.getInstance();
    }

    /**
     * A YNDX file holding one PNG as tile x=1, y=2 of zoom 3: zoom 3 keeps all its tiles in file
     * "000", and the index entry of a tile is its x and y bits interleaved, 9 here.
     */
    private File writeCacheFile(int color) throws Exception {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(color));
        g.fillRect(0, 0, 128, 128);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        int dataOffset = 10 + 16 * 6;
        byte[] file = new byte[dataOffset + png.size()];
        System.arraycopy("YNDX".getBytes("US-ASCII"), 0, file, 0, 4);
        Utils.writeShort(1, file, 4);
        Utils.writeInt(10, file, 6);
        Utils.writeInt(dataOffset, file, 10 + 9 * 6);
        Utils.writeShort(png.size(), file, 10 + 9 * 6 + 4);
        System.arraycopy(png.toByteArray(), 0, file, dataOffset, png.size());
        String root = new TileDiskCache(activity, null).getCachePath().replace("data/cache/ru-RU/100", "");
        File cacheFile = new File(root + "cache/3/000");
        cacheFile.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(cacheFile);
        out.write(file);
        out.close();
        return cacheFile;
    }

    private static Bitmap awaitBitmap(Tile tile) throws InterruptedException {
        for (int i = 0; i < 100 && tile.pendingKind == 0; i++) {
            Thread.sleep(50);
        }
        return tile.getOrLoadBitmap();
    }

    @Test
    public void readsTileFromDiskCache() throws Exception {
        writeCacheFile(Color.BLUE);
        Tile tile = startMap().getTile(1, 2, 3, TileCacheManager.TYPE_MAP);
        assertEquals(Color.BLUE, awaitBitmap(tile).getPixel(64, 64));
    }

    @Test
    public void newerVersionErasesCacheFiles() throws Exception {
        File file = writeCacheFile(Color.RED);
        TileDiskCache.requestedVersion = 2;
        Tile tile = startMap().getTile(1, 2, 3, TileCacheManager.TYPE_MAP);
        assertEquals(Color.RED, awaitBitmap(tile).getPixel(64, 64));
        for (int i = 0; i < 100 && file.exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse(file.exists());
    }
}
