/*
 * Stores map tiles in cache files on disk and serves them to TileCacheManager listeners from one
 * low-priority worker thread. requestTile and enqueueLoadedTile queue tiles under tilesLock and
 * start the worker if none runs. Each round of run writes a batch of loaded tiles with
 * writeTilesToDisk, reads the requested ones with readTilesFromDisk and answers every taken
 * request through notifyListeners. Both disk methods rely on locateTiles to turn a tile into a
 * file path and an index slot. Between rounds the worker waits on threadLock until notifyWorker,
 * requestFlush or stopThread wakes it, and a version change makes it erase the cache files.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.utils.Utils;

/**
 * Background worker that reads tile data from cache files on disk and hands each requested tile
 * back to the registered listeners. Loaded tiles are queued separately and written to the cache
 * files in batches.
 */
public final class TileDiskCache
  implements Runnable
{
  /**
   * The first four bytes are the file magic and bytes 4 and 5 hold the format version, which
   * setVersion overwrites; a new cache file starts with these six bytes followed by a four-byte
   * index offset.
   */
  private static final byte[] header = { 89, 78, 68, 88, 1, 0 };
  /**
   * Computed once when the class loads; a file whose first int differs from this is not read, and
   * writeTilesToDisk rebuilds it.
   */
  private static final int headerCheck = Utils.readInt(header, 0);
  private static final char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
  /**
   * reset raises currentVersion to this value, and schedules an erase, when it is the larger one.
   */
  public static int requestedVersion = -1;
  /**
   * Shared by all instances; it is stamped into the shared header by setVersion and into the
   * 38-byte prefix of every tile read from disk.
   */
  private static int currentVersion = 1;
  /**
   * Indices into the tile array of the tiles that belong to the file being read; the array doubles
   * when it fills.
   */
  private int[] fileTileIndices = new int[600];
  /**
   * Holds a file header or an index entry while reading; the reads here fill at most its first ten
   * bytes.
   */
  private byte[] readBuffer = new byte[6000];
  /**
   * Scratch space where locateTiles builds each path before turning it into a String.
   */
  private final char[] keyBuffer = new char[300];
  /**
   * One path prefix per zoom, basePath + cache + separator + zoom + separator, built when the
   * worker starts.
   */
  private final char[][] zoomPrefixes = new char[23][];
  /**
   * Index of the zoom digit in zoomPrefixes[0]; every tag shares the characters before it, so the
   * sort compares only what follows.
   */
  private static int commonPrefixLength;
  /**
   * Guards loadedTiles and requestedTiles.
   */
  private final Object tilesLock = new Object();
  /**
   * Guards workerThread and the wake flags; the worker waits on it between rounds.
   */
  private final Object threadLock = new Object();
  /**
   * Tiles with data waiting to be written to disk.
   */
  private final ArrayList<Tile> loadedTiles = new ArrayList<Tile>();
  /**
   * Tiles waiting to be read from disk and answered.
   */
  private final ArrayList<Tile> requestedTiles = new ArrayList<Tile>();
  private final String locale;
  private final char separator;
  /**
   * Per zoom 0..23, the value reset computes that sets how many hex digit pairs locateTiles takes
   * from the tile coordinates.
   */
  private final int[] zoomDigitCounts;
  /**
   * Set by notifyWorker and requestFlush so the worker starts another round instead of waiting;
   * cleared after each wait.
   */
  private boolean wakeUp;
  private boolean forceFlush;
  private boolean needsCleanup;
  private volatile int eraseProgress = 0;
  private boolean eraseRequested = false;
  private boolean eraseAborted = false;
  private boolean eraseRunning;
  /**
   * When true, a flushed batch is taken off the queue but not written.
   */
  private volatile boolean batchDisabled;
  public volatile boolean stopped;
  public volatile boolean interrupted;
  public volatile boolean ready;
  private ArrayList<TileCacheManager> listeners;
  private volatile Thread workerThread;
  private Context context;
  /**
   * 1 selects the removable-card root; any other value selects the platform's external storage
   * directory.
   */
  public static int storageType;
  private boolean storageFlag = false;
  /**
   * Set once by initBasePath, which leaves it alone once it is non-empty.
   */
  private String basePath = "";
  
  public TileDiskCache(Context context, String localeName)
  {
    this.listeners = new ArrayList<TileCacheManager>();
    String name = localeName;
    if (name == null) {
      name = "ru-RU";
    }
    this.workerThread = null;
    this.locale = name;
    this.separator = File.separatorChar;
    this.context = context;
    initBasePath();
    setStorageType(storageType);
    // Allocated before setContext, because setContext calls reset, which fills it.
    this.zoomDigitCounts = new int[24];
    setContext(context);
  }
  
  public void addListener(TileCacheManager manager)
  {
    synchronized (this.listeners)
    {
      this.listeners.add(manager);
    }
  }
  
  public void removeListener(TileCacheManager manager)
  {
    synchronized (this.listeners)
    {
      this.listeners.remove(manager);
    }
  }
  
  public String getCachePath()
  {
    if ((this.basePath == null) || (this.basePath.equals(""))) {
      initBasePath();
    }
    return this.basePath + getDataPath();
  }
  
  public char getSeparator()
  {
    return this.separator;
  }
  
  public void setContext(Context context)
  {
    this.context = context;
    reset();
  }
  
  /**
   * Puts the cache back in its accepting state and empties both queues; requests dropped here get
   * no callback.
   */
  public void reset()
  {
    this.ready = true;
    this.stopped = false;
    this.wakeUp = false;
    this.forceFlush = false;
    this.loadedTiles.clear();
    this.requestedTiles.clear();
    for (int i = 0; i < 24; i++) {
      this.zoomDigitCounts[i] = 0;
    }
    // number of bytes needed to hold the tile count of each zoom level
    for (int i = 0; i < 24; i++) {
      // For i = 4 the bound is 1024: count takes the values 1 and 256, so the entry is 2. For i =
      // 10 the bound is 4194304, and the entry is 3.
      for (long count = 1L; count < 4L << i * 2; count <<= 8) {
        this.zoomDigitCounts[i] += 1;
      }
    }
    this.interrupted = false;
    this.needsCleanup = false;
    if (requestedVersion > currentVersion) {
      setVersion(requestedVersion, true);
    }
  }
  
  public void setVersion(int version, boolean cleanup)
  {
    currentVersion = version;
    // Patches the version bytes of the shared header, so files created after this carry the new
    // version.
    Utils.writeShort(version, header, 4);
    // The cleanup flag only accumulates here; reset is what clears it. Cleanup erases the cache
    // files once the worker has answered the requests it holds.
    this.needsCleanup |= cleanup;
    this.eraseRequested |= cleanup;
  }
  
  /**
   * Picks the removable card when storageType is 1 and external storage is mounted, otherwise
   * external storage, or the app's private directory when nothing is mounted; with neither, "./"
   * becomes "/./" plus the app directory.
   */
  public synchronized void initBasePath()
  {
    String storageRoot = null;
    if (Environment.getExternalStorageState().equals("mounted")) {
      if (storageType == 1) {
        storageRoot = "/sdcard/external_sd";
      } else {
        storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
      }
    } else if (this.context != null) {
      storageRoot = this.context.getDir("yandexmaps", 0).getAbsolutePath();
    }
    String cacheRoot = buildCacheRoot(storageRoot != null ? storageRoot : "./");
    if (this.basePath.equals("")) {
      this.basePath = cacheRoot;
    }
  }
  
  /**
   * A forced stop, or one during an erase, detaches the worker so its loop ends at the next check;
   * otherwise interrupted makes it stop after the current write and leave queued requests to
   * flushPendingTiles. Either way a pending erase is cancelled, and the returned thread lets the
   * caller wait for it.
   */
  public Thread stopThread(boolean force)
  {
    Thread thread;
    synchronized (this.threadLock)
    {
      thread = this.workerThread;
      this.eraseRequested = false;
      if ((force) || (this.eraseRunning))
      {
        this.workerThread = null;
        this.stopped = true;
      }
      else
      {
        this.interrupted = true;
      }
      if (this.eraseRunning)
      {
        this.eraseRunning = false;
        this.eraseAborted = true;
      }
      this.threadLock.notifyAll();
    }
    return thread;
  }
  
  public void run()
  {
    try
    {
      initBasePath();
      // At zoom 10 on a '/' system the prefix is basePath + "cache/10/".
      for (int i = 0; i < this.zoomPrefixes.length; i++) {
        this.zoomPrefixes[i] = (this.basePath + "cache" + this.separator + i + this.separator).toCharArray();
      }
      commonPrefixLength = (this.zoomPrefixes[0].length - 2);
      this.forceFlush = false;
      this.ready = true;
    }
    catch (Throwable e)
    {
      // If setup fails the worker quits and answers every queued request with whatever data its
      // tile already holds.
      if (this.loadedTiles != null) {
        this.loadedTiles.clear();
      }
      this.workerThread = null;
      this.context = null;
      this.stopped = true;
      flushPendingTiles();
      return;
    }
    long lastFlushTime = System.currentTimeMillis();
    // Loops only while this thread is still the registered worker, so stopThread(true) or a
    // replacement worker ends it.
    while ((this.workerThread == Thread.currentThread()) && (!this.stopped))
    {
      Tile[] flushedTiles = null;
      Tile[] pendingTiles = null;
      synchronized (this.tilesLock)
      {
        int flush;
        // With no reads waiting, loaded tiles are written once 15 s have passed since the last
        // write. With reads waiting, writes hold off until 10 or more tiles are loaded, so reads
        // are answered first. forceFlush overrides both.
        if (this.requestedTiles.isEmpty()) {
          flush = (this.loadedTiles.size() > 0) && (System.currentTimeMillis() - lastFlushTime > 15000L) ? 1 : 0;
        } else {
          flush = this.loadedTiles.size() >= 10 ? 1 : 0;
        }
        if ((flush != 0) || (this.forceFlush))
        {
          this.forceFlush = false;
          flushedTiles = new Tile[this.loadedTiles.size()];
          this.loadedTiles.toArray(flushedTiles);
          this.loadedTiles.clear();
        }
        // An interrupted worker leaves requests queued, and flushPendingTiles answers them when
        // the worker exits.
        if (!this.interrupted)
        {
          int size = this.requestedTiles.size();
          if (size > 0)
          {
            pendingTiles = new Tile[size];
            this.requestedTiles.toArray(pendingTiles);
            this.requestedTiles.clear();
          }
        }
      }
      // Disk I/O runs outside tilesLock so callers can keep queuing; a failed write clears ready,
      // and enqueueLoadedTile then accepts nothing.
      if ((!this.batchDisabled) && (flushedTiles != null) && (flushedTiles.length > 0)) {
        lastFlushTime = System.currentTimeMillis();
        try
        {
          writeTilesToDisk(flushedTiles);
        }
        catch (Exception e)
        {
          this.ready = false;
        }
      }
      if (this.interrupted) {
        break;
      }
      if (pendingTiles != null)
      {
        try
        {
          // Tiles that already carry data are answered as they are, UncachedTile instances get no
          // disk read, and tiles with negative coordinates get TileBitmaps.EMPTY.
          ArrayList<Tile> diskTiles = new ArrayList<Tile>(pendingTiles.length);
          for (int j = 0; j < pendingTiles.length; j++) {
            if ((pendingTiles[j].getPureData() != null) && (pendingTiles[j].getPureData().length != 0))
            {
              pendingTiles[j].fromDisk = false;
              pendingTiles[j].setPureData(pendingTiles[j].getPureData());
            }
            else if (!(pendingTiles[j] instanceof UncachedTile))
            {
              pendingTiles[j].fromDisk = true;
              if ((pendingTiles[j].tileX >= 0) && (pendingTiles[j].tileY >= 0)) {
                diskTiles.add(pendingTiles[j]);
              } else {
                pendingTiles[j].setPureData(TileBitmaps.EMPTY);
              }
            }
          }
          if (diskTiles.size() > 0) {
            // toArray returns a new array, so the sort inside readTilesFromDisk leaves
            // pendingTiles in its order.
            readTilesFromDisk(diskTiles.toArray(new Tile[0]));
          }
        }
        catch (Exception e)
        {
          this.ready = false;
        }
        catch (Error e) {}
        // Every taken request is answered, with or without data, starting with the most recent
        // one.
        for (int k = pendingTiles.length - 1; k >= 0; k--) {
          notifyListeners(pendingTiles[k]);
        }
        // The map is repainted once per round, after all callbacks.
        TileCacheManager.getInstance().getMapController().notifyRepaint();
      }
      if ((this.eraseRequested) && (!this.interrupted))
      {
        eraseCache();
        setStorageType(storageType);
      }
      if ((!this.stopped) && (!this.interrupted)) {
        synchronized (this.threadLock)
        {
          // A pending wake-up or erase starts the next round at once instead of waiting.
          if ((this.wakeUp) || (this.eraseRequested))
          {
            Thread.yield();
          }
          else
          {
            try
            {
              this.threadLock.wait();
            }
            catch (InterruptedException e) {}
          }
          this.wakeUp = false;
        }
      }
    }
    // Clearing workerThread lets startWorker start a fresh thread on the next request. A worker
    // that a newer one replaced leaves the queues and flags to it.
    synchronized (this.threadLock)
    {
      if ((this.workerThread != null) && (this.workerThread != Thread.currentThread())) {
        return;
      }
      if (this.loadedTiles != null) {
        this.loadedTiles.clear();
      }
      this.workerThread = null;
      this.stopped = true;
      this.interrupted = false;
      flushPendingTiles();
    }
  }
  
  public void enqueueLoadedTile(Tile tile, TileCacheManager manager)
  {
    if ((AppInfo.requiresApiKey()) && (manager.getMapController().getApiKey() == null)) {
      return;
    }
    // Data shorter than 8 bytes, or 65536 bytes and longer, is refused; its length must fit the
    // two-byte field of an index entry.
    if ((tile.getPureData() == null) || (tile.getPureData().length < 8) || (tile.getPureData().length >= 65536)) {
      return;
    }
    // Zoom must lie in 0..23 and x and y below 2 << zoom; at zoom 3, for example, x and y must be
    // below 16.
    boolean valid = (tile.tileX >= 0) && (tile.tileY >= 0) && (tile.zoom >= 0) && (tile.zoom < 24) && (tile.tileX < (2 << tile.zoom)) && (tile.tileY < (2 << tile.zoom));
    if ((!valid) || (!this.ready)) {
      return;
    }
    Bitmap bitmap = null;
    try
    {
      bitmap = tile.getOrLoadBitmap();
    }
    catch (Throwable e) {}
    // A tile whose bitmap cannot be built is kept only if it is ready.
    if ((bitmap == null) && (!tile.ready)) {
      return;
    }
    synchronized (this.tilesLock)
    {
      this.loadedTiles.add(tile);
    }
    // startWorker starts a thread only when none exists, so this does not wake a worker that is
    // waiting.
    startWorker();
  }
  
  /**
   * Makes the next round write all loaded tiles, whatever their count or age.
   */
  public void requestFlush()
  {
    synchronized (this.threadLock)
    {
      this.forceFlush = true;
      this.wakeUp = true;
      this.threadLock.notifyAll();
    }
  }
  
  public void requestTile(Tile tile, TileCacheManager manager)
  {
    // When the cache is stopped or a required key is missing, the tile is answered at once with
    // whatever data it holds.
    if ((this.stopped) || ((AppInfo.requiresApiKey()) && (manager.getMapController().getApiKey() == null)))
    {
      notifyListeners(tile);
      return;
    }
    synchronized (this.tilesLock)
    {
      int x = tile.tileX;
      int y = tile.tileY;
      int zoom = tile.zoom;
      int type = tile.type;
      int size = this.requestedTiles.size();
      // If a tile with the same x, y, zoom and type is already queued, the call returns and this
      // Tile object gets no callback from here.
      for (int m = 0; m < size; m++)
      {
        Tile queued = this.requestedTiles.get(m);
        if ((queued.tileX == x) && (queued.tileY == y) && (queued.zoom == zoom) && (queued.type == type)) {
          return;
        }
      }
      this.requestedTiles.add(tile);
    }
    startWorker();
  }
  
  private void startWorker()
  {
    synchronized (this.threadLock)
    {
      if (this.workerThread != null) {
        return;
      }
      this.workerThread = new Thread(this);
      // Priority 1 is Thread.MIN_PRIORITY.
      this.workerThread.setPriority(1);
      this.workerThread.start();
    }
  }
  
  public void notifyWorker()
  {
    synchronized (this.threadLock)
    {
      this.wakeUp = true;
      this.threadLock.notifyAll();
    }
  }
  
  /**
   * Sets each tile's cache file path (tag) and the offset of its index entry in that file (indexEntryOffset).
   */
  private void locateTiles(Tile[] tiles)
  {
    // build the cache file path and the index offset of every tile
    for (int i = 0; i < tiles.length; i++)
    {
      Tile tile = tiles[i];
      char[] prefix = this.zoomPrefixes[tile.zoom];
      System.arraycopy(prefix, 0, this.keyBuffer, 0, prefix.length);
      int length = prefix.length;
      int baseX = 0;
      int baseY = 0;
      int digitCount = this.zoomDigitCounts[tile.zoom];
      // step starts at 16^(digitCount-1); each level takes one hex digit of x and of y relative to
      // the bases, then divides step by 16.
      int step = 1 << 4 * (digitCount - 1);
      int digitX = 0;
      int digitY = 0;
      // Example at zoom 10 (digitCount 3) with tileX 700 and tileY 300: step 256 gives digits 2
      // and 1 and bases 512 and 256, no directory is written, the file name starts "21", and the
      // in-file coordinates are 188 and 44.
      for (int level = 0; level < digitCount - 2; level++)
      {
        digitX = (tile.tileX - baseX) / step;
        digitY = (tile.tileY - baseY) / step;
        baseX += step * digitX;
        baseY += step * digitY;
        step >>= 4;
        // The first digitCount - 3 digit pairs become directories, and the last pair found starts
        // the file name; with digitCount 2 or less nothing is taken and the name starts "00".
        if (level < digitCount - 3)
        {
          this.keyBuffer[(length++)] = hexDigits[digitX];
          this.keyBuffer[(length++)] = hexDigits[digitY];
        }
        if (level < digitCount - 3) {
          this.keyBuffer[(length++)] = this.separator;
        }
      }
      this.keyBuffer[(length++)] = hexDigits[digitX];
      this.keyBuffer[(length++)] = hexDigits[digitY];
      int x = tile.tileX - baseX;
      int y = tile.tileY - baseY;
      // interleave the bits of x and y to get the entry index inside the file
      x = (x | x << 8) & 0xFF00FF;
      x = (x | x << 4) & 0xF0F0F0F;
      x = (x | x << 2) & 0x33333333;
      x = (x | x << 1) & 0x55555555;
      y = (y | y << 8) & 0xFF00FF;
      y = (y | y << 4) & 0xF0F0F0F;
      y = (y | y << 2) & 0x33333333;
      y = (y | y << 1) & 0x55555555;
      int offset = (x | y << 1) * 6;
      // The low four bits of the tile type end the name, so tile types share a directory but not a
      // file.
      this.keyBuffer[(length++)] = hexDigits[(tile.type & 0xF)];
      tile.tag = String.valueOf(this.keyBuffer, 0, length);
      tile.indexEntryOffset = offset;
    }
  }
  
  private Tile[] readTilesFromDisk(Tile[] tiles)
    throws IOException
  {
    // Returns the same array, reordered, with data set on the tiles found on disk.
    if ((tiles == null) || (tiles.length == 0) || (this.stopped)) {
      return tiles;
    }
    locateTiles(tiles);
    // sort by file path, and by index offset within the same file
    for (int i = 0; i < tiles.length; i++) {
      for (int j = i; j > 0; j--)
      {
        String previousPath = tiles[(j - 1)].tag;
        String path = tiles[j].tag;
        int pathLength = previousPath.length();
        boolean sameFile = pathLength == path.length();
        // Tags of equal length are compared from the last character down to just past
        // commonPrefixLength.
        if (sameFile) {
          for (int k = pathLength - 1; k > commonPrefixLength; k--) {
            if (previousPath.charAt(k) != path.charAt(k))
            {
              sameFile = false;
              break;
            }
          }
        }
        boolean ordered;
        if (sameFile) {
          ordered = tiles[(j - 1)].indexEntryOffset <= tiles[j].indexEntryOffset;
        } else {
          ordered = tiles[(j - 1)].tag.compareTo(tiles[j].tag) <= 0;
        }
        if (ordered) {
          break;
        }
        Tile swap = tiles[j];
        tiles[j] = tiles[(j - 1)];
        tiles[(j - 1)] = swap;
      }
    }
    // The sort groups each file's tiles, so each file is opened once, at the first tile of its
    // path.
    String lastPath = null;
    for (int i = 0; i < tiles.length; i++)
    {
      String path = tiles[i].tag;
      if (path.equals(lastPath)) {
        continue;
      }
      lastPath = path;
      RandomAccessFile file = null;
      try
      {
        File cacheFile = new File(tiles[i].tag);
        if (!cacheFile.exists()) {
          continue;
        }
        file = new RandomAccessFile(cacheFile, "r");
        // A file shorter than its 10-byte header, such as one partly written, is skipped.
        if (file.read(this.readBuffer, 0, 10) < 10) {
          continue;
        }
        // Header layout: four magic bytes, a two-byte version at 4 and a four-byte index offset at
        // 6.
        int magic = Utils.readInt(this.readBuffer, 0);
        int version = Utils.readShort(this.readBuffer, 4);
        if (magic != headerCheck) {
          continue;
        }
        // A file whose version is not 1 and is below currentVersion lowers currentVersion to its
        // version and schedules an erase.
        if ((version != 1) && (version < currentVersion)) {
          setVersion(version, true);
        }
        int indexOffset = Utils.readInt(this.readBuffer, 6);
        if ((indexOffset < 0) || (indexOffset > file.length())) {
          continue;
        }
        int count = 0;
        for (int j = 0; j < tiles.length; j++) {
          // Only tiles of this path still without data are read. The first value of each
          // entry is later used as a seek position and the second as a byte count.
          if ((tiles[j].tag.compareTo(path) == 0) && (tiles[j].getPureData() == null))
          {
            this.fileTileIndices[count] = j;
            count++;
            if (count >= this.fileTileIndices.length)
            {
              int[] grown = new int[this.fileTileIndices.length << 1];
              System.arraycopy(this.fileTileIndices, 0, grown, 0, this.fileTileIndices.length);
              this.fileTileIndices = grown;
            }
            file.seek(indexOffset + tiles[j].indexEntryOffset);
            try
            {
              file.readFully(this.readBuffer, 0, 6);
            }
            catch (Exception e)
            {
              // A short index read ends the whole call, and all tiles not yet read stay without
              // data.
              return tiles;
            }
            tiles[j].dataOffset = Utils.readInt(this.readBuffer, 0);
            tiles[j].dataLength = Utils.readShort(this.readBuffer, 4);
          }
        }
        // sort the tiles of this file by their data position
        for (int j = 0; j < count; j++) {
          // Reading in file order keeps each seek moving forward through the file.
          for (int k = j; (k > 0) && (tiles[this.fileTileIndices[(k - 1)]].dataOffset > tiles[this.fileTileIndices[k]].dataOffset); k--)
          {
            int swap = this.fileTileIndices[k];
            this.fileTileIndices[k] = this.fileTileIndices[(k - 1)];
            this.fileTileIndices[(k - 1)] = swap;
          }
        }
        for (int j = 0; j < count; j++)
        {
          Tile tile;
          try
          {
            tile = tiles[this.fileTileIndices[j]];
          }
          catch (Exception e)
          {
            continue;
          }
          // An offset of 0 is taken as an empty slot; written data never starts there, because the
          // header sits at 0.
          if (tile.dataOffset > 0)
          {
            // Entries that point past the end of the file are skipped.
            if ((tile.dataLength < 0) || (tile.dataOffset > file.length()) || (tile.dataLength > file.length() - tile.dataOffset)) {
              continue;
            }
            file.seek(tile.dataOffset);
            byte[] data;
            try
            {
              // After an OutOfMemoryError the allocation is tried once more, after two GC requests
              // and a 250 ms pause; a second failure reaches run.
              data = new byte[tile.dataLength + 38];
            }
            catch (OutOfMemoryError e)
            {
              System.gc();
              System.gc();
              try
              {
                Thread.sleep(250L);
              }
              catch (Exception e2) {}
              data = new byte[tile.dataLength + 38];
            }
            // 38-byte tile header followed by the raw data
            Utils.writeInt(Tile.MAGIC, data, 0);
            Utils.writeShort(1, data, 4);
            Utils.writeShort(1, data, 6);
            System.arraycopy(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, 0, data, 8, 16);
            Utils.writeShort(currentVersion, data, 24);
            Utils.writeInt(0, data, 26);
            Utils.writeInt(1, data, 30);
            Utils.writeInt(tile.dataLength, data, 34);
            int read;
            // Reads repeat until all dataLength bytes follow the 38-byte prefix. End of file stops the
            // batch and leaves this tile without data.
            for (int total = file.read(data, 38, data.length - 38); total + 38 < data.length; total += read)
            {
              read = file.read(data, total + 38, data.length - total - 38);
              if (read == -1) {
                return tiles;
              }
            }
            tile.setPureData(data);
          }
        }
      }
      finally
      {
        // Closes the file on every path out of the block, including each continue and early return
        // above.
        if (file != null) {
          try
          {
            file.close();
          }
          catch (Exception e) {}
        }
      }
    }
    return tiles;
  }
  
  /**
   * Appends each tile's data to its cache file and points the tile's index entry at it, in the form
   * readTilesFromDisk reads. A file that is missing or lacks the header is made anew: the header,
   * then an empty index. x and y inside a file are below 256, so the index has 65536 slots.
   */
  private void writeTilesToDisk(Tile[] tiles)
    throws IOException
  {
    locateTiles(tiles);
    byte[] entry = new byte[10];
    // Stops early once stopped is set; the rest of the batch is already off the queue and is not
    // written.
    for (int i = 0; (i < tiles.length) && (!this.stopped); i++)
    {
      byte[] data = tiles[i].getPureData();
      File cacheFile = new File(tiles[i].tag);
      cacheFile.getParentFile().mkdirs();
      RandomAccessFile file = new RandomAccessFile(cacheFile, "rw");
      try
      {
        // A new or foreign file is truncated and rebuilt: the header with index offset 10, then
        // the file is grown to 10 + 6*65536 = 393226 bytes to hold the index.
        if ((file.read(entry, 0, 10) < 10) || (Utils.readInt(entry, 0) != headerCheck))
        {
          System.arraycopy(header, 0, entry, 0, 6);
          Utils.writeInt(10, entry, 6);
          file.setLength(0);
          file.write(entry);
          file.setLength(10 + 6 * 65536);
        }
        // For an existing file this is the index offset that file already records.
        int indexOffset = Utils.readInt(entry, 6);
        // Data is always appended, so a rewritten tile leaves its old bytes in place and only its
        // entry moves to the new ones.
        int dataOffset = (int)file.length();
        file.seek(dataOffset);
        file.write(data);
        // The first six bytes of entry are reused as the index entry: a four-byte data offset and
        // a two-byte length.
        Utils.writeInt(dataOffset, entry, 0);
        Utils.writeShort(data.length, entry, 4);
        file.seek(indexOffset + tiles[i].indexEntryOffset);
        file.write(entry, 0, 6);
      }
      finally
      {
        file.close();
      }
    }
  }
  
  /**
   * Progress is 10 once the files are listed, then 10 + j*90/fileCount; with 50 files, j = 25
   * gives 55. A failed delete sets eraseAborted, and the loop then returns at its next check.
   */
  private void eraseCache()
  {
    // Runs on the worker thread; once an erase has been aborted this returns at once, and nothing
    // here clears eraseAborted.
    this.eraseRequested = false;
    this.eraseProgress = 0;
    if (this.eraseAborted) {
      return;
    }
    try
    {
      ArrayList<CacheFileEntry> files = new ArrayList<CacheFileEntry>();
      String externalRoot = null;
      // Files come from the external root, when mounted, and from the app's private directory,
      // each under cache and under the data path.
      if (Environment.getExternalStorageState().equals("mounted"))
      {
        if (storageType == 1) {
          externalRoot = buildCacheRoot("/sdcard/external_sd");
        } else {
          externalRoot = buildCacheRoot(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        collectCacheFiles(externalRoot + "cache" + this.separator, files, false);
        collectCacheFiles(externalRoot + getDataPath() + this.separator, files, false);
      }
      if (this.context != null)
      {
        String internalRoot = buildCacheRoot(this.context.getDir("yandexmaps", 0).getAbsolutePath());
        collectCacheFiles(internalRoot + "cache" + this.separator, files, false);
        collectCacheFiles(internalRoot + getDataPath() + this.separator, files, false);
      }
      this.eraseProgress = 10;
      int fileCount = files.size();
      for (int j = 0; j < fileCount; j++)
      {
        CacheFileEntry entry = files.get(j);
        if (this.eraseAborted) {
          return;
        }
        try
        {
          File file = new File(entry.directory + this.separator + entry.fileName);
          if (!file.delete())
          {
            this.eraseProgress = 100;
            this.eraseAborted = true;
          }
        }
        catch (Exception e)
        {
          this.eraseProgress = 100;
          this.eraseAborted = true;
        }
        this.eraseProgress = (10 + j * 90 / fileCount);
      }
      // After the files are deleted, the emptied directory trees are removed.
      deleteRecursive(new File(externalRoot + "cache").getAbsolutePath());
      deleteRecursive(new File(externalRoot + "data" + this.separator + "cache").getAbsolutePath());
      this.eraseProgress = 100;
      this.eraseRunning = false;
    }
    catch (Throwable e)
    {
      this.eraseProgress = 100;
      this.eraseAborted = true;
    }
  }
  
  private void collectCacheFiles(String directory, ArrayList<CacheFileEntry> entries, boolean withDetails)
  {
    File dir = new File(directory);
    if (!dir.exists()) {
      return;
    }
    File[] children = dir.listFiles();
    for (int i = 0; i < children.length; i++)
    {
      File file = children[i];
      // When an erase is aborted, the walk stops at the next entry unless details are wanted.
      if ((!withDetails) && (this.eraseAborted)) {
        return;
      }
      String name = file.getName();
      // Only names of up to three characters not starting with a dot are taken: zoom and hex-digit
      // directories, and tile files named by two hex digits plus a type digit.
      if (name.length() <= 3) {
        if (name.charAt(0) != '.') {
          if (file.isDirectory())
          {
            collectCacheFiles(file.getAbsolutePath(), entries, withDetails);
          }
          else
          {
            entries.add(new CacheFileEntry(directory, name));
          }
        }
      }
    }
  }
  
  private void deleteRecursive(String path)
  {
    File file = new File(path);
    if (!file.exists()) {
      return;
    }
    // Children go first, since a directory can be deleted only when it is empty.
    File[] children = file.listFiles();
    if ((children == null) || (children.length == 0))
    {
      file.delete();
      return;
    }
    for (File child : children) {
      deleteRecursive(child.getAbsolutePath());
    }
    file.delete();
  }
  
  private static String buildCacheRoot(String path)
  {
    // Adds a leading and a trailing separator where missing, then the app directory; "./" becomes
    // "/./" plus that directory and a separator.
    String root = path;
    if ((root.length() <= 0) || (root.charAt(root.length() - 1) != File.separatorChar)) {
      root = root + File.separatorChar;
    }
    if ((root.length() <= 0) || (!root.startsWith("" + File.separatorChar)))
    {
      root = File.separatorChar + root;
    }
    return root + "yandexmaps" + File.separatorChar;
  }
  
  /**
   * Answers every queued request with whatever data its tile holds, then empties the queue.
   */
  private synchronized void flushPendingTiles()
  {
    synchronized (this.tilesLock)
    {
      if ((this.requestedTiles != null) && (!this.requestedTiles.isEmpty())) {
        for (int i = 0; i < this.requestedTiles.size(); i++) {
          notifyListeners(this.requestedTiles.get(i));
        }
        this.requestedTiles.clear();
      }
    }
  }
  
  private void notifyListeners(Tile tile)
  {
    ArrayList<TileCacheManager> listenersCopy;
    synchronized (this.listeners)
    {
      // The list is copied under its lock so callbacks can add or remove listeners without
      // disturbing the loop.
      listenersCopy = new ArrayList<TileCacheManager>(this.listeners);
    }
    for (TileCacheManager manager : listenersCopy)
    {
      if (manager != null)
      {
        // The path that locateTiles stored in tag is cleared before each callback; a listener that
        // throws does not stop the others.
        tile.tag = null;
        try
        {
          manager.onTileLoaded(tile, true);
        }
        catch (Throwable e) {}
      }
    }
  }
  
  public void ensureStoragePermission()
  {
    hasWritePermission();
  }
  
  public boolean hasWritePermission()
  {
    // 0 is PackageManager.PERMISSION_GRANTED.
    if (this.context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
      return true;
    }
    return false;
  }
  
  public void setStorageType(int type)
  {
    String path = null;
    // Types other than 0 and 1 do nothing; type 1 also creates the removable card's data directory
    // if it is missing.
    switch (type)
    {
    case 0: 
      path = "/tmp/cache/" + this.locale + "/" + (Tile.isDebugMode() ? "200" : "100");
      break;
    case 1: 
      File file = new File("/sdcard/external_sd/yandexmaps/data/");
      if (!file.exists()) {
        file.mkdirs();
      }
      path = "/removable/cache/" + this.locale + "/" + (Tile.isDebugMode() ? "200" : "100");
      break;
    }
    if (path != null) {
      ensureStoragePermission();
    }
  }
  
  private String getDataPath()
  {
    // Path relative to basePath for the locale, with a different last part in debug mode.
    return "data/cache/" + this.locale + "/" + (Tile.isDebugMode() ? "200" : "100");
  }
  
  public void setStorageFlag(boolean flag)
  {
    // A change force-stops the worker without waiting for it, repeats storage setup and empties
    // the queues; the next request then starts a new worker.
    if (this.storageFlag != flag)
    {
      this.storageFlag = flag;
      stopThread(true);
      setStorageType(storageType);
      reset();
    }
  }
}
