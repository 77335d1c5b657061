package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.map.Tile;

/**
 * The traffic jams layer: draws the jams tile of the same place over each map tile while visible.
 */
public class JamsTileLayer implements TileLayer {
    private final MapController controller;
    private volatile boolean visible;

    public JamsTileLayer(MapController controller) {
        this.controller = controller;
    }

    public boolean canDraw(Tile tile) {
        return visible && !tile.isSourceDrawn(this) && getJamsBitmap(tile) != null;
    }

    public boolean drawTile(Tile tile, Canvas canvas) {
        Bitmap bitmap = getJamsBitmap(tile);
        if (bitmap == null) {
            return false;
        }
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
        return true;
    }

    /**
     * Each tile keeps its own state of this layer.
     */
    public RenderState getState() {
        return new RenderState(this);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public byte getZOrder() {
        return 1;
    }

    /**
     * The jams tile is asked for when first needed and decoded with its transparency, unlike map
     * tiles.
     */
    private Bitmap getJamsBitmap(Tile tile) {
        TileCacheManager manager = TileCacheManager.getInstance();
        if (manager == null || manager.getMapController() != controller) {
            return null;
        }
        Tile jams = manager.getTile(tile.tileX, tile.tileY, tile.zoom, TileCacheManager.TYPE_JAMS);
        Bitmap bitmap = jams.getBitmap();
        byte[] data = jams.getPureData();
        if (bitmap == null && data != null && data.length > 0) {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            jams.setBitmap(bitmap);
        }
        return bitmap;
    }
}
