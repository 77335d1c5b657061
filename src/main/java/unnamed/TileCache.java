package unnamed;

import ru.yandex.yandexmapkit.map.Tile;

/**
 * <p>Кеш карты. Реализует логику {@code LRU-cache}</p>
 *
 */
public final class TileCache
{        
    /**
     * Тайлы по идентификатору
     */
    private final TileMap tileMap;

    /**
     * Самый новый элемент списка
     */
    private Tile head;
    
    /**
     * Самый старый элемент списка
     */
    private Tile tail;

    /**
     * Количество элементов в связывающем списке
     */
    private int size;

    /**
     * Размер кеша
     */
    private int capacity;

    /**
     * Количество зарезервированных тайлов
     */
    public static volatile int pinnedCount;

    /**
     * Порог количества зарезервированных тайлов,
     * после которого освобождаются неиспользуемые
     */
    private final int maxSize;
    
    /**
     * Количество тайлов, освобождаемых
     * с помощью метода TileCache#releaseUnused
     */
    private final int trimCount;

    
   
    /**
     * Конструктор
     * @param pinThreshold порог количества зарезервированных тайлов
     * @param capacity размер кеша
     */
    public TileCache(int pinThreshold, int capacity)
    {
        tileMap = new TileMap(capacity);
        this.capacity = capacity;
        maxSize = pinThreshold;
        
        // A sixth of the pin threshold, at least 1: 60 gives 10, 5 gives 1.
        trimCount = Math.max(maxSize / 6, 1);
        
        // pinnedCount is static, so each new cache resets the count shared by all caches.
        pinnedCount = 0;       
        size = 0;
    }

    /**
     * <p>Убирает тайлы вплоть до {@code maxSize} вне зависимости
     * от того, используются ли они или нет, освобождает ресурсы
     * bitmap.</p>
     * <p>Метод {@code TileCache#trimTo(int)} сбрасывает весь кеш
     * при {@code maxSize} == 0</p>
     * @param maxSize максимальное количество тайлов
     */
    private synchronized void trimTo(int maxSize)
    {
        if (maxSize < 0) {
            maxSize = 0;
        }
        while (size > maxSize)
        {
            removeOldest();
        }
        // A zero limit also empties the map and both ends, wiping the cache.
        if (maxSize == 0)
        {
            tileMap.clear();
            tail = null;
            head = null;
        }
    }

    /**
     * <p>Удаление самого старого элемента и очистка ресурсов битмапа</p>
     */
    private synchronized void removeOldest()
    {
        // Removes the tile from the list and the map. tile.clear() runs only when tile.getBitmap()
        // is non-null.
        Tile tile = removeTail();
        if (tile.getBitmap() != null)
        {
            tile.clear();       
        }
        tileMap.remove(tile.getTileId());
    }
    
    /**
     * <p>Удаление последней ссылки из связывающего списка</p>
     * @return последняя ссылка
     */
    private synchronized Tile removeTail()
    {
        Tile t = tail;
        if (t != null)
        {
            size--;
            
            // As linked in addToHead, nextTile points toward head and prevTile toward tail.
            // The tail's nextTile neighbour becomes the new tail.
            t.prevTile = null;
            Tile next = t.nextTile;
            t.nextTile = null;            
            if (next == null)
            {
                tail = head;
            } else {
                tail = next;
            }
        }
        
        return t;
    }
    
    /**
     * <p>Добавление элемента в голову связывающего списка</p>
     * @param tile тайл, который будет добавлен
     */
    private synchronized void addToHead(Tile tile)
    {
        size++;
        
        if (head == null)
        {
            head = tile;
            tail = tile;
            
            tile.nextTile = null;
            tile.prevTile = null;
            return;
        }
        
        // The old head's nextTile is the new tile, whose prevTile is the old head.
        head.nextTile = tile;
        tile.nextTile = null;
        tile.prevTile = head;
        head = tile;
    }
        
    /**
     * <p>Перенос тайла в голову списка</p>
     * @param tile тайл, который будет перенесен
     */
    private synchronized void moveToHead(Tile tile)
    {
        if (tile == head)
        {
            return;
        }
        if (tile == tail)
        {
            // Tail case: its nextTile becomes tail before the tile is relinked at the head.
            tail = tile.nextTile;
            tail.prevTile = null;
            
            tile.nextTile = null;
            tile.prevTile = head;
            head.nextTile = tile;
            
            head = tile;
            return;
        }
        
        // Middle case: the two neighbours are joined around the tile.
        tile.nextTile.prevTile = tile.prevTile;
        tile.prevTile.nextTile = tile.nextTile;
        
        tile.nextTile = null;
        tile.prevTile = null;
        
        if (head == null) 
        {
            head = tile;
            tail = tile;
            tile.nextTile = null;
            tile.prevTile = null;
            return;
        }
        head.nextTile = tile;
        tile.nextTile = null;
        tile.prevTile = head;
        head = tile;     
    }

    /**
     * <p>Поиск тайла в кеше</p>
     * @param tileId идентификатор тайла
     * @return тайл или null в случае если его нет в кеше
     */
    public synchronized Tile getTile(long tileId)
    {
        Tile tile = tileMap.get(tileId);
        // With capacity 0 the map is only read, and nothing is linked or moved.
        if (tile != null && capacity > 0)
        {
            if (tileMap.contains(tileId))
            {
                moveToHead(tile);
            } else {
                addToHead(tile);
                tileMap.put(tileId, tile);
                // Eviction runs after insertion. With capacity at least 1, size above it means two
                // or more tiles, so the new head is never evicted.
                if(size > capacity) {
                    removeOldest();
                }
            }
        }
        return tile;
    }
    
    /**
     * <p>Перенос тайла на верхний уровень кеша</p>
     * @param tile тайл
     */
    public synchronized void touchTile(Tile tile)
    {
        if (capacity > 0 && tileMap.contains(tile.getTileId()))
        {
            moveToHead(tile);
        }
    }
     
    /**
     * <p>Заносит запись в кеш</p>
     * @param tileId уникальный идентификатор тайла
     * @param tile объект тайла
     */
    public synchronized void putTile(long tileId, Tile tile)
    {
        if (capacity > 0 && !tileMap.contains(tileId))
        {
            addToHead(tile);
            tileMap.put(tileId, tile);
            if(size > capacity) {
                removeOldest();
            }
        }
    }

    /**
     * Освобождает ресурсы не более чем {@code trimCount}
     * незарезервированных тайлов, начиная с самых старых.
     */
    public synchronized void releaseUnused() {
        // Walks from the oldest tile along nextTile. Tiles stay cached; visible ones are skipped.
        int remaining = trimCount;
        Tile tile = this.tail;
        while(remaining > 0 && tile != null) {
            if(tile.getBitmap() != null && !tile.visible) {
                tile.clear();
                --remaining;
            }
            tile = tile.nextTile;
        }
    }

    /**
     * Учет зарезервированного тайла; при превышении порога
     * вызывает {@link #releaseUnused()}
     * @param tile тайл, который необходимо зарезервировать
     */
    public synchronized void pinTile(Tile tile) {
        if(tileMap.contains(tile.getTileId())) {
            // Compares before incrementing: with maxSize 60, the pin that finds 61 already counted
            // calls releaseUnused.
            if(pinnedCount++ > maxSize) {
                releaseUnused();
            }
        }
    }

    /**
     * Уменьшение счетчика зарезервированных тайлов
     */
    public synchronized void unpinTile(Tile tile) {
        // Only tiles in the map change the count, matching pinTile.
        if(tileMap.contains(tile.getTileId())) {
            --pinnedCount;
        }
    }

    /**
     * <p>Сканирует элементы списка и освобождает ресурсы, занятые
     * bitmap-данными</p>
     * @see #trimTo(int)
     */
    void reset() {
        // trimTo(0) wipes everything. trimTo(capacity) then finds size 0 and does nothing.
        trimTo(0);
        trimTo(capacity);
    }
}
