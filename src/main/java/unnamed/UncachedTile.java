package unnamed;

import android.content.Context;

import ru.yandex.yandexmapkit.map.Tile;

/**
 * A tile that is never read from or written to the disk cache (jams change all the time).
 */
public class UncachedTile extends Tile {

    public UncachedTile(Context context, long key, int tileX, int tileY, int zoom, int type,
                        String label, boolean ready, boolean flipped) {
        super(context, key, tileX, tileY, zoom, type, label, ready, flipped);
    }
}
