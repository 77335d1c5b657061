package unnamed;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.net.DownloadHandler;
import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.utils.Utils;

/**
 * Finds tiles: in the memory cache, else on disk through the TileDiskCache, else on the tile
 * server through the map's Downloader.
 */
public final class TileCacheManager {
    public static final int TYPE_MAP = 0;
    public static final int TYPE_JAMS = 1;
    /**
     * Startup host ids of the map and jams tile servers.
     */
    public static final int MAP_SERVER = 1;
    public static final int JAMS_SERVER = 3;

    private static TileCacheManager instance;

    private final TileCache cache = new TileCache(200, 400);
    private final TileDiskCache diskCache;
    private final MapController mapController;
    private int downloadId;

    private TileCacheManager(MapController mapController) {
        this.mapController = mapController;
        diskCache = new TileDiskCache(mapController.getContext(), null);
        diskCache.addListener(this);
    }

    /**
     * Makes the manager of this map the shared one; the disk worker of the previous one stops.
     */
    public static synchronized TileCacheManager init(MapController mapController) {
        if (instance != null) {
            instance.diskCache.stopThread(true);
        }
        instance = new TileCacheManager(mapController);
        return instance;
    }

    public static synchronized TileCacheManager getInstance() {
        return instance;
    }

    public TileCache getCache() {
        return cache;
    }

    public TileDiskCache getDiskCache() {
        return diskCache;
    }

    public MapController getMapController() {
        return mapController;
    }

    /**
     * The tile from memory; a tile not there is made and asked from the disk cache.
     */
    public Tile getTile(int x, int y, int zoom, int type) {
        long id = Tile.packKey(x, y, zoom, type);
        Tile tile = cache.getTile(id);
        if (tile != null) {
            return tile;
        }
        // made outside the cache's lock: the constructor takes Tile's class lock, which decoding
        // holds while it pins bitmaps in the cache
        if (type == TYPE_JAMS) {
            tile = new UncachedTile(mapController.getContext(), id, x, y, zoom, type, null, true, false);
        } else {
            tile = new Tile(mapController.getContext(), id, x, y, zoom, type, null, false, false);
        }
        synchronized (cache) {
            Tile cached = cache.getTile(id);
            if (cached != null) {
                return cached;
            }
            cache.putTile(id, tile);
        }
        diskCache.requestTile(tile, this);
        // a worker already started waits until it is woken
        diskCache.notifyWorker();
        return tile;
    }

    /**
     * The disk cache is done with the tile: data found is decoded when the tile is drawn, a tile
     * without data is downloaded.
     */
    public void onTileLoaded(Tile tile, boolean fromDisk) {
        byte[] data = tile.getPureData();
        if (data == TileBitmaps.EMPTY) {
            // the error bitmap: nothing to decode or download
        } else if (data != null && data.length > 0) {
            tile.pendingKind = 1;
        } else if (fromDisk) {
            int id;
            synchronized (this) {
                id = ++downloadId;
            }
            mapController.getDownloader().downloadProccess(new TileDownloadHandler(tile), id);
        }
    }

    private static String getTileUrl(Tile tile) {
        boolean jams = tile.type == TYPE_JAMS;
        return Downloader.getServer(jams ? JAMS_SERVER : MAP_SERVER) + "/tiles?l=" + (jams ? "trf" : "map")
            + "&x=" + tile.tileX + "&y=" + tile.tileY + "&z=" + tile.zoom;
    }

    /**
     * Fetches one tile; after the last failed attempt the tile gets the error bitmap.
     */
    private final class TileDownloadHandler implements DownloadHandler {
        private final Tile tile;

        TileDownloadHandler(Tile tile) {
            this.tile = tile;
        }

        public void onStartDownload(int downloadId) {
        }

        public DownloadJob onCreateDownloadJob(int downloadId) {
            return new DownloadJob(downloadId, getTileUrl(tile), this);
        }

        public boolean onFinishDownload(DownloadJob job, boolean lastAttempt) {
            byte[] data = job.getData();
            try {
                if (job.getResponseCode() == HttpURLConnection.HTTP_OK && data != null) {
                    tile.setPureData(Utils.isGzip(data) ? Utils.readAll(new GZIPInputStream(new ByteArrayInputStream(data))) : data);
                }
                else if (lastAttempt) {
                    tile.setPureData(TileBitmaps.emptyBytes);
                }
                else {
                    return false;
                }
            }
            catch (Exception e) {
                if (!lastAttempt) {
                    return false;
                }
                tile.setPureData(TileBitmaps.emptyBytes);
            }
            tile.pendingKind = 1;
            if (!(tile instanceof UncachedTile)) {
                diskCache.enqueueLoadedTile(tile, TileCacheManager.this);
            }
            mapController.notifyRepaint();
            return true;
        }
    }
}
