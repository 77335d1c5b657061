package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapModel;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.utils.Point;

/**
 * The map's tiles on the screen: which tiles the view shows at the model's centre and zoom, and
 * their bitmaps with the layers drawn over them. A tile at zoom z covers 2^(30-z) map units of
 * the zoom-23 plane, 2^(z+1) tiles a side.
 */
public class TiledSurface {
    private final MapController controller;
    private final TileCacheManager manager;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Tile[] tiles = new Tile[0];
    /**
     * Where each tile draws; columns are not wrapped around the world, so tiles right of the last
     * column draw there.
     */
    private TileIndex[] indices = new TileIndex[0];
    private int zoom;
    private long centerX;
    private long centerY;
    private int width;
    private int height;

    public TiledSurface(MapController controller) {
        this.controller = controller;
        this.manager = TileCacheManager.init(controller);
    }

    public float getZoomLevel() {
        return controller.getMapModel().getZoom();
    }

    /**
     * Screen pixels per map unit at this zoom.
     */
    public static float getScale(int zoom) {
        return Tile.getSizeFactor() * Tile.getDensityScale() / (float) (1 << (23 - zoom));
    }

    /**
     * The screen point of a zoom-23 map point, before any rotation.
     */
    public PointF toScreenPoint(Point point) {
        MapModel model = controller.getMapModel();
        Point center = model.getCenter();
        float scale = getScale(model.getZoom());
        return new PointF((point.x - center.x) * scale + controller.getWidth() / 2f,
                          (point.y - center.y) * scale + controller.getHeight() / 2f);
    }

    /**
     * Finds the visible tiles, asks for missing ones and draws arrived data and layers into their
     * bitmaps.
     * @return true when the view moved or some tile's picture changed
     */
    public synchronized boolean refresh() {
        MapModel model = controller.getMapModel();
        Point center = model.getCenter();
        int w = controller.getWidth();
        int h = controller.getHeight();
        if (w <= 0 || h <= 0) {
            return false;
        }
        boolean changed = zoom != model.getZoom() || centerX != center.x || centerY != center.y
            || width != w || height != h;
        zoom = model.getZoom();
        centerX = center.x;
        centerY = center.y;
        width = w;
        height = h;

        // A rotated map shows the whole circle around the centre.
        float halfW = w / 2f;
        float halfH = h / 2f;
        MapRotator rotator = controller.getMapRotator();
        if (rotator != null && rotator.getRoundedAngle() != 0) {
            halfW = halfH = (float) Math.sqrt(halfW * halfW + halfH * halfH);
        }
        float scale = getScale(zoom);
        long unit = 1L << (30 - zoom);
        int count = 2 << zoom;
        int left = (int) Math.floor((centerX - (double) halfW / scale) / unit);
        int right = (int) Math.floor((centerX + (double) halfW / scale) / unit);
        int top = Math.max(0, (int) Math.floor((centerY - (double) halfH / scale) / unit));
        int bottom = Math.min(count - 1, (int) Math.floor((centerY + (double) halfH / scale) / unit));

        int size = Math.max(0, (right - left + 1) * (bottom - top + 1));
        Tile[] visible = new Tile[size];
        TileIndex[] visibleIndices = new TileIndex[size];
        int i = 0;
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                Tile tile = manager.getTile(((x % count) + count) % count, y, zoom, TileCacheManager.TYPE_MAP);
                tile.visible = true;
                visible[i] = tile;
                visibleIndices[i++] = new TileIndex(x, y);
                if (controller.jams != null) {
                    tile.addSource(controller.jams);
                }
                changed |= update(tile);
            }
        }
        // visible tiles keep their bitmaps when the cache releases unused ones
        for (Tile tile : tiles) {
            tile.visible = false;
        }
        for (Tile tile : visible) {
            tile.visible = true;
        }
        tiles = visible;
        indices = visibleIndices;
        return changed;
    }

    /**
     * Decodes arrived data; draws layers that can draw, after a fresh decode when a hidden layer
     * is still drawn on the bitmap.
     */
    private static boolean update(Tile tile) {
        Bitmap before = tile.getBitmap();
        Bitmap bitmap = tile.getOrLoadBitmap();
        boolean changed = bitmap != before;
        if (bitmap != null && tile.needsRedraw()) {
            for (int i = 0; tile.layers != null && i < tile.layers.size(); i++) {
                TileLayer layer = tile.layers.get(i).getLayer();
                if (!layer.isVisible() && tile.isSourceDrawn(layer)) {
                    Tile.loadTile(tile);
                    break;
                }
            }
            tile.drawLayers();
            changed = true;
        }
        return changed;
    }

    /**
     * Draws the visible tiles at the model's current centre; a tile without a bitmap yet shows
     * the empty one.
     */
    public synchronized void draw(Canvas canvas) {
        MapModel model = controller.getMapModel();
        if (tiles.length == 0 || model.getZoom() != zoom) {
            return;
        }
        Point center = model.getCenter();
        float scale = getScale(zoom);
        long unit = 1L << (30 - zoom);
        float size = unit * scale;
        float x0 = controller.getWidth() / 2f;
        float y0 = controller.getHeight() / 2f;
        RectF rect = new RectF();
        for (int i = 0; i < tiles.length; i++) {
            Bitmap bitmap = tiles[i].getBitmap();
            if (bitmap == null || bitmap.isRecycled()) {
                bitmap = TileBitmaps.emptyBitmap;
            }
            rect.left = x0 + (indices[i].column * unit - center.x) * scale;
            rect.top = y0 + (indices[i].row * unit - center.y) * scale;
            rect.right = rect.left + size;
            rect.bottom = rect.top + size;
            canvas.drawBitmap(bitmap, null, rect, paint);
        }
    }
}
