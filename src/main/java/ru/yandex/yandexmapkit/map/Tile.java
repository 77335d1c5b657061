/*
 * Represents one map tile: its grid position, zoom and type, raw image data with an optional
 * index, the decoded bitmap, and an ordered list of per-layer render states. Raw data goes in
 * through setPureData. loadTile and decodeBitmap turn it into an RGB_565 bitmap sized to the
 * shared tileSize, and drawLayers paints each visible layer onto a mutable copy, recording which
 * layers are drawn in layerFlags. setBitmap recycles the replaced bitmap and pins or unpins the
 * tile in the shared TileCache. The decode options and tileSize are static and shared by all
 * tiles, and initDecodeOptions must have run before setTileSize or decodeBitmap.
 */
package ru.yandex.yandexmapkit.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.utils.Utils;

import unnamed.IndexEntry;
import unnamed.IndexFile;
import unnamed.RenderState;
import unnamed.TileBitmaps;
import unnamed.TileCache;
import unnamed.TileCacheManager;
import unnamed.TileLayer;

public class Tile {
    /**
     * A fixed four-byte marker; setPureData compares it with the first int of the data to decide
     * whether to build an index.
     */
    public static final int MAGIC = Utils.readInt(new byte[] {0x59, 0x54, 0x4c, 0x44}, 0);
    /**
     * Shared by all tiles. It is created once by initDecodeOptions and then changed in place by
     * setTileSize and decodeBitmap.
     */
    public static BitmapFactory.Options decodeOptions;

    public Tile(final Context context,
                final long key,
                final int tileX, final int tileY, final int zoom, final int type,
                final String label,
                final boolean ready,
                final boolean flipped) {

        // Every construction makes sure the shared decode options exist; once they do, this is
        // only a synchronized null check.
        initDecodeOptions(context);
        this.tileId = key;
        this.tileX = tileX;
        this.tileY = tileY;
        this.zoom = zoom;
        this.type = type;
        this.label = label;
        this.ready = ready;
        this.flipped = flipped;
        this.pending = false;
        this.mode = 0;
        this.flagS = false;
        this.flagT = false;
        this.fromDisk = false;
        this.flagX = false;
        this.counter = 0;
        this.flagV = false;
    }

    /**
     * Adds a layer's state only if the tile has none for it yet, keeping layers sorted by
     * ascending zOrder. A new state goes after any existing states with the same zOrder.
     */
    public void addSource(final TileLayer source) {

        if (this.layers == null) {
            this.layers = new ArrayList<RenderState>();
        }

        //ищем установленные источники
        RenderState state = this.findEntry(source);

        if (state == null) {
            //у источника еще нет состояния
            state = source.getState();
            //вставим его в коллекию где то в порядке zOrder
            int i = 0;
            while (i < this.layers.size()) {
                if (this.layers.get(i).getLayer().getZOrder() > source.getZOrder()) {
                    break;
                }
                i++;
            }
            // Inserting before existing entries shifts their indices, so the bits in layerFlags no
            // longer match their layers. All flags are cleared and the tile is marked dirty so
            // every layer is drawn again, whereas appending keeps the old bits valid. For example,
            // layers with zOrder 1 and 5 plus a new one with zOrder 3 put it at index 1, which
            // triggers the reset.
            if (this.layers.size() != i && this.layers.size() > 0) {/* если вставили не в конец обязательно сбрасываем флаг флэш и обнавляем битмапу*/
                //сброс флагов слоев
                this.layerFlags = 0;
                //отметка что тайл изменился
                this.markDirty();
            }
            this.layers.add(i, state);
        }
    }

    /**
     * @param source can @Nullable (не аннотируем)
     * @return state can @Nullable
     */
    public RenderState findEntry(final TileLayer source) {
        /* поиск состояния по TileLayer*/
        if (this.layers != null) {
            RenderState state;
            // Returns the first state whose layer equals the given one, or null when none match or
            // no layer list exists yet.
            for (int i = 0; i < this.layers.size(); i++) {
                state = this.layers.get(i);
                if (state.getLayer().equals(source)) {
                    return state;
                }
            }
        }
        return null;
    }

    public void markDirty() {
        this.redraw = true;
    }

    public boolean needsRedraw() {

        // The redraw flag is consumed: a markDirty is reported once and then cleared.
        if (this.redraw) {
            this.redraw = false;
            return true;
        }

        if (this.layers == null) {
            return false;
        }

        for (int i = 0; i < this.layers.size(); i++) {
            final TileLayer source = this.layers.get(i).getLayer();
            // Because && binds tighter than ||, this is true when a layer is hidden but still
            // marked drawn, or when any layer reports canDraw for this tile.
            if (!source.isVisible() && this.isBitSet(i) || source.canDraw(this)) {
                return true;
            }
        }
        return false;
    }

    public boolean isSourceDrawn(final TileLayer src) {

        if (this.layers == null) {
            return false;
        }

        for (int i = 0; i < this.layers.size(); i++) {
            if (this.layers.get(i).getLayer().equals(src)) {
                return this.isBitSet(i);
            }
        }
        return false;
    }

    private boolean isBitSet(final int i) {
        // Layer index 0 uses 0x2 and index 1 uses 0x4; bit 0 stays unused.
        final int bit = 2 << i;
        if ((this.layerFlags & bit) == bit) {
            return true;
        }
        else {
            return false;
        }
    }

    public boolean drawLayers() {

        // Nothing is drawn when there are no layers or the bitmap is the shared error bitmap.
        if (this.layers == null) {
            return false;
        }

        if (this.getBitmap() == TileBitmaps.errorBitmap) {
            return false;
        }

        /*create  cavas from null bitmap*/
        if (this.getBitmap() == null) {
            // A missing bitmap starts from a mutable copy of the shared empty bitmap, so drawing
            // does not touch the shared one. Storing the copy through setBitmap pins the tile.
            this.setBitmap(TileBitmaps.emptyBitmap.copy(Bitmap.Config.RGB_565, true));
            if (this.getBitmap() == null) {
                return false;
            }
        }

        /*create  cavas from immutable  bitmap*/
        if (!this.getBitmap().isMutable()) {
            // Canvas needs a mutable bitmap. The copy replaces the old one through setBitmap,
            // which recycles the original unless it is a shared bitmap.
            this.setBitmap(this.getBitmap().copy(Bitmap.Config.RGB_565, true));
            if (this.getBitmap() == null) {
                return false;
            }
        }

        boolean result = false;
        Canvas canvas = null;

        for (int i = 0; i < this.layers.size(); i++) {
            final int bit = 2 << i;
            final TileLayer source = this.layers.get(i).getLayer();

            if (source.isVisible() && (this.layerFlags & bit) != bit) {

                // The canvas is created lazily, so a pass in which every layer is hidden or
                // already drawn allocates none.
                if (canvas == null) {
                    canvas = new Canvas(this.getBitmap()); /*create  cavas from RGB565 bitmap*/
                }

                // A layer's bit is set only when drawTile reports success, so a failed layer is
                // tried again on the next call.
                if (source.drawTile(this, canvas)) {
                    this.layerFlags |= bit; /*set flag*/
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Builds the shared options once: RGB_565 output, the context's density as inDensity, and a
     * temp buffer of tileSize*tileSize*5 bytes, which is 81920 for 128.
     */
    public static synchronized BitmapFactory.Options initDecodeOptions(final Context context) {
        if (decodeOptions == null) {
            decodeOptions = new BitmapFactory.Options();
            decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            decodeOptions.inDither = false;
            decodeOptions.inPurgeable = true;
            decodeOptions.outHeight = decodeOptions.outWidth = tileSize;
            decodeOptions.inDensity = Utils.getDensityDpi(context);
            decodeOptions.inTempStorage = new byte[tileSize * tileSize * 5];
        }
        return decodeOptions;
    }

    public static synchronized boolean loadTile(final Tile tile) {

        /*skip already generated tile*/
        if (tile.ready) {
            return false;
        }

        // The result tells whether any layer had been drawn before this call, not whether decoding
        // worked.
        final boolean result = tile.layerFlags != 0;

        /*check cache presence and the need to decode the bitmap*/
        final TileCacheManager manager = TileCacheManager.getInstance();
        final TileCache cache = (manager != null) ? manager.getCache() : null;

        // Decoding happens only when the tile is not ready, a cache exists, and pendingKind is
        // non-zero.
        if (cache == null || tile.pendingKind == 0) {
            return result;
        }

        try {
            final Bitmap bitmap = decodeBitmap(tile);
            if (bitmap != null) {
                // renderedKind takes pendingKind only when a bitmap came back; a null result still
                // replaces the old bitmap.
                tile.renderedKind = tile.pendingKind;
            }
            tile.setBitmap(bitmap);
        }
        catch (final Throwable t) {
            // Any throwable, including OutOfMemoryError, calls releaseUnused on the cache and then
            // clears the tile, dropping its bitmap and its layer list.
            cache.releaseUnused();
            tile.clear();
        }

        // After a decode attempt, every layer state is reset and all drawn bits are cleared,
        // because the new bitmap carries none of the earlier layer drawings.
        tile.resetLayers();

        return result;
    }

    /**
     * Resets each layer state and clears all drawn bits but keeps the layer list; clear also
     * empties the list.
     */
    public void resetLayers() {
        if (this.layers != null) {
            for (final RenderState state: this.layers) {
                state.reset();
            }
        }
        this.layerFlags = 0;
    }

    public void clear() {
        this.setBitmap(null);
        this.renderedKind = 0;
        this.resetLayers();
        if (this.layers != null) {
            this.layers.clear();
        }
    }

    public void setPureData(final byte[] purData) {
        // Only data of at least 30 bytes that starts with MAGIC gets an index. Otherwise, or if the
        // index cannot be built, the data is kept with no index and decoding starts at offset 0.
        if (purData != null && purData.length >= 30 && Utils.readInt(purData, 0) == MAGIC) {
            this.pureData = purData;
            try {
                this.indexFile = new IndexFile(this.pureData);
                return;
            }
            catch (final Exception e) {
                // no usable index; the raw data is kept as is
            }
        }
        this.indexFile = null;
        this.pureData = purData;
    }

    public byte[] getPureData() {
        return this.pureData;
    }

    /**
     * Reads and writes go to the index's flags. Without an index the getter gives 0 and the setter
     * does nothing.
     */
    public int getHeaderValue() {
        return (this.indexFile != null) ? this.indexFile.flags : 0;
    }

    public void setHeaderValue(final int value) {
        if (this.indexFile != null) {
            this.indexFile.flags = value;
        }
    }

    /**
     * @return string can @Nullable
     */
    public String getHeaderString() {
        // Without an index this returns an empty string, not null.
        return (this.indexFile != null) ? this.indexFile.hexKey : "";
    }

    /**
     * Gives the offset of the first index entry, or 0 when there is no index or it has no entries.
     */
    public int getFirstEntryValue() {
        if (this.indexFile != null && this.indexFile.entries != null && this.indexFile.entries.size() > 0) {
            return ((IndexEntry) this.indexFile.entries.get(0)).offset;
        }
        return 0;
    }

    /**
     * @return bitmap can @Nullable
     */
    public static synchronized Bitmap decodeBitmap(final Tile tile) {
        Bitmap bitmap = null;

        // Returns null for a ready tile, a zero pendingKind or missing data. Data that is the
        // shared emptyBytes array, compared by identity, gives the shared error bitmap.
        if (tile.ready) {
            return bitmap;
        }

        if (tile.pendingKind == 0) {
            return bitmap;
        }

        if (tile.getPureData() == TileBitmaps.emptyBytes) {
            bitmap = TileBitmaps.errorBitmap;
            return bitmap;
        }

        try {
            if (tile.getPureData() != null) {
                // Decoding starts after the index when there is one. The target density is
                // inDensity times densityScale, which starts at 1.0, so a 320 dpi context decodes
                // at 320.
                final int offset = (tile.indexFile != null) ? tile.indexFile.dataOffset : 0;
                decodeOptions.inTargetDensity = (int) (decodeOptions.inDensity * densityScale);
                bitmap = BitmapFactory.decodeByteArray(tile.getPureData(),
                                                       offset, tile.getPureData().length - offset,
                                                       decodeOptions);
                // Flipping happens before scaling. A decoded width below tileSize, say 64 against
                // 128, is scaled up to a tileSize square and the smaller bitmap is recycled.
                if (bitmap != null && tile.flipped) {
                    bitmap = Utils.flipBitmap(bitmap);
                }

                if (bitmap != null && bitmap.getWidth() < tileSize) {     /* scale-up the tile*/
                    final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, tileSize, tileSize, true);
                    bitmap.recycle();
                    bitmap = scaledBitmap;
                }
            }
        }
        catch (final OutOfMemoryError ex) {
            // An OutOfMemoryError calls releaseUnused on the cache; after either catch, bitmap
            // keeps whatever value it had reached when the failure happened.
            TileCacheManager.getInstance().getCache().releaseUnused();
        }
        catch (final Exception ex) {
            //ignore
        }

        // A result in any other config, or with an unknown one, is copied to a mutable RGB_565
        // bitmap and the original is recycled. The copy can itself come back null.
        if (bitmap != null && (bitmap.getConfig() == null || bitmap.getConfig() != Bitmap.Config.RGB_565)) {
            final Bitmap decoded = bitmap;
            bitmap = decoded.copy(Bitmap.Config.RGB_565, true);
            decoded.recycle();
        }

        return bitmap;
    }

    /**
     * @return bitmap can @Nullable
     */
    public Bitmap getOrLoadBitmap() {
        // Loads only when there is no bitmap and the tile is not ready; the result can still be
        // null if loadTile skips decoding or decoding fails.
        if (this.getBitmap() == null && !this.ready) {
            loadTile(this);
        }
        return this.getBitmap();
    }

    /**
     * @return payload can @Nullable
     */
    public byte[] getPayload() {
        // Only a ready tile with an index gives a payload: a copy of the bytes from the index's
        // dataOffset to the end. For example, 1000 bytes with dataOffset 40 give 960 bytes, and an
        // offset past the end gives null.
        if (this.indexFile == null || !this.ready) {
            return null;
        }

        final int lengthLeft = this.pureData.length - this.indexFile.dataOffset;

        if (lengthLeft < 0) {
            return null;
        }

        final byte[] payload = new byte[lengthLeft];

        System.arraycopy(this.pureData, this.indexFile.dataOffset, payload, 0, payload.length);

        return payload;
    }

    public static long packKey(final int tileX,
                               final int tileY,
                               final int zoom,
                               final int type) {
        // Packs the address into one long: tileY in the low bits, tileX from bit 24, zoom from bit
        // 48 and type from bit 53, so zoom gets five bits. For x=1, y=2, zoom=3, type=0 the key is
        // (3<<48)|(1<<24)|2. The constructor stores its key argument as given.
        return (long) type << 53 | (long) zoom << 48 | (long) tileX << 24 | tileY;
    }

    public long getTileId() {
        return this.tileId;
    }

    public static float getDensityScale() {
        return densityScale;
    }

    public static int getTileSize() {
        return tileSize;
    }

    public static void setTileSize(final int width) {
        // Changes the size for all tiles and resizes the shared temp buffer to match.
        // decodeOptions must already exist; the first Tile constructor takes care of that.
        Tile.tileSize = width;
        decodeOptions.outHeight = decodeOptions.outWidth = tileSize;
        decodeOptions.inTempStorage = new byte[tileSize * tileSize * 5];
    }

    public static float getSizeFactor() {
        // The division is done in int before widening, so a tileSize of 256 gives 2.0 and 128
        // gives 1.0.
        return tileSize / 128;
    }

    public static void setDebugMode(final boolean debug) {
        Tile.debugMode = debug;
    }

    public static boolean isDebugMode() {
        return Tile.debugMode;
    }

    public final int tileX;

    public final int tileY;

    public final int zoom;

    public final int type;

    public boolean ready;

    public boolean flipped;

    public byte pendingKind;

    public byte renderedKind;

    public boolean pending;

    public String label;

    public Tile nextTile;

    public Tile prevTile;

    /**
     * A set bit 2 << i means layer i in layers has been drawn onto the bitmap. The bits are
     * cleared whenever indices shift or the bitmap is rebuilt.
     */
    public int layerFlags = 0;

    public String tag;

    private IndexFile indexFile;

    public int dataOffset;

    public int indexEntryOffset;

    public int dataLength;

    public byte mode;

    public boolean flagS;

    public boolean flagT;

    public boolean fromDisk;

    public boolean flagV;

    public boolean visible;

    public boolean flagX;

    public int counter;

    /**
     * Created on the first addSource and kept sorted by zOrder; its indices are the bit positions
     * used in layerFlags.
     */
    public List<RenderState> layers;

    /**
     * Set by markDirty and cleared by the next needsRedraw call.
     */
    private boolean redraw = false;

    private long tileId;

    private static float densityScale = 1.0f;

    /**
     * Shared by all tiles; it stays 128 unless setTileSize changes it.
     */
    private static int tileSize = 128;

    private static boolean debugMode = false;

    /**
     * Holds the raw tile bytes as passed to setPureData, including any bytes before the index's
     * dataOffset.
     */
    public byte[] pureData;

    private Bitmap bitmap;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(final Bitmap bitmap) {
        // The previous bitmap is recycled and the tile unpinned, unless the previous bitmap was
        // null or one of the shared empty and error bitmaps. The tile is then pinned only when the
        // new bitmap is a real one and a cache exists. A bitmap must not be used after it has been
        // replaced here.
        final Bitmap prevBitmap = this.bitmap;
        this.bitmap = bitmap;
        final TileCacheManager manager = TileCacheManager.getInstance();
        final TileCache cache = (manager != null) ? manager.getCache() : null;
        if (prevBitmap != null && prevBitmap != TileBitmaps.emptyBitmap &&
                prevBitmap != TileBitmaps.errorBitmap) {
            prevBitmap.recycle();
            if (cache != null) {
                cache.unpinTile(this);
            }
        }
        if (bitmap != null && bitmap != TileBitmaps.emptyBitmap &&
                bitmap != TileBitmaps.errorBitmap && cache != null) {
            cache.pinTile(this);
        }
    }

}
