package unnamed;

import java.util.HashMap;

import ru.yandex.yandexmapkit.map.Tile;

/**
 * Tiles of the memory cache by tile id.
 */
public final class TileMap {
    private final HashMap<Long, Tile> tiles;

    public TileMap(int capacity) {
        tiles = new HashMap<Long, Tile>(Math.max(capacity, 1) * 2);
    }

    public Tile get(long tileId) {
        return tiles.get(tileId);
    }

    public boolean contains(long tileId) {
        return tiles.containsKey(tileId);
    }

    public void put(long tileId, Tile tile) {
        tiles.put(tileId, tile);
    }

    public void remove(long tileId) {
        tiles.remove(tileId);
    }

    public void clear() {
        tiles.clear();
    }
}
