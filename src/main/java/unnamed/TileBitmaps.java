package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;

import ru.yandex.yandexmapkit.map.Tile;

/**
 * Shared tile placeholders: a tile not loaded yet shows emptyBitmap, a tile that could not be had
 * shows errorBitmap.
 */
public final class TileBitmaps {
    /**
     * Data of a tile that failed to download; Tile.decodeBitmap turns it into errorBitmap.
     */
    public static final byte[] emptyBytes = new byte[0];

    /**
     * Data of a tile outside the map; nothing is decoded or downloaded for it.
     */
    public static final byte[] EMPTY = new byte[0];

    public static final Bitmap emptyBitmap = solid(Color.rgb(0xE8, 0xE4, 0xDC));

    public static final Bitmap errorBitmap = solid(Color.rgb(0xD0, 0xB0, 0xB0));

    private TileBitmaps() {
    }

    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(Tile.getTileSize(), Tile.getTileSize(), Bitmap.Config.RGB_565);
        bitmap.eraseColor(color);
        return bitmap;
    }
}
