package uk.ac.draviren.MapTileCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Front end for tile lookups. It checks the memory cache first, then the disk cache, and downloads
 * the tile only if both miss. At most 2 downloads and 2 disk reads run at once. The rest wait in
 * queues, and the listeners start the next one as each finishes.
 */
public final class TileCacheManager {

    public static final BitmapCodec bitmapCodec = new BitmapCodec();
    public static final DemCodec demCodec = new DemCodec();
    /**
     * Keys of tiles that are queued or downloading. For these, getTile returns the placeholder
     * without queuing the tile again.
     */
    HashSet<TileKey> inFlight;
    ArrayList<TileDownloadTask> downloadTasks;
    private LinkedList<TileKey> queuedDownloads;
    private boolean running;
    private String tileUrlBase;
    /**
     * Tiles the server reported as missing. This set is never cleared, so such tiles are not
     * requested again for the life of this manager.
     */
    HashSet<TileKey> notAvailable = null;
    int activeDownloads = 0;
    TileSerializer serializer;
    HashSet<TileKey> diskReading;
    ArrayList<DiskReadTask> readTasks;
    private LinkedList<TileKey> queuedReads;
    int activeReads = 0;
    LocalLRUCache diskStore = null;
    MemoryLRUCache memoryCache = null;
    private int maxDownloads;
    TileLoadListener callback;
	/**
	 * Built with this before the constructor body runs. They only keep the reference.
	 */
	private DownloadListener downloadListener = new DownloadListener(this);
    private DiskReadListener readListener = new DiskReadListener(this);
    /**
     * Reused for every lookup so no key is allocated per call. Because it is mutated, only copies
     * (new TileKey(probeTile)) are stored in the sets and queues. Set lookups with it depend on
     * TileKey equality over tileX, tileY and zoom.
     */
    private TileKey probeTile = new TileKey();

    public TileCacheManager(TileLoadListener callback, String baseUrl, String tileCacheDir, int numberCachedTiles, int numberMemoryTiles, TileSerializer serializer) {
    	
        this.tileUrlBase = baseUrl;
        // Lets tile paths be appended directly, e.g. "host" becomes "host/".
        if(!tileUrlBase.endsWith("/")) {
            tileUrlBase = tileUrlBase + "/";
        }
        this.running = true;
        this.callback = callback;
        this.serializer = serializer;
        memoryCache = new MemoryLRUCache(numberMemoryTiles, serializer);
        diskStore = new LocalLRUCache(tileCacheDir, numberCachedTiles, serializer);
        notAvailable = new HashSet<>();
        inFlight = new HashSet<>();
        queuedDownloads = new LinkedList<>();
        downloadTasks = new ArrayList<>();
        diskReading = new HashSet<>();
        queuedReads = new LinkedList<>();
        readTasks = new ArrayList<>();
        maxDownloads = 2;
    }

    /**
     * Returns the tile from memory if present, otherwise queues a disk read or download
     * and returns the given placeholder tile (or the unavailable tile if the server has none).
     */
    public final Object getTile(int x, int y, int z, Object tile, Object unavailableTile)
    {
        TileKey tk = null;
        
        probeTile.tileX = x;
        probeTile.tileY = y;
        probeTile.zoom = z;
        
        // Checked before the memory cache. While a download is pending, the caller's placeholder
        // is returned unchanged.
        boolean downloading = inFlight.contains(probeTile);
        if(!downloading)
        {
            try {
	            Object cached = memoryCache.get(probeTile);
	            if(cached != null) { // if the tile is in memory 
	                tile = cached;
	            }
	            else {
		            boolean onDisk = diskStore.contains(probeTile); // check to see if we have it on disk
		            if(onDisk) { // if on disk
			            boolean beingRead = diskReading.contains(probeTile); // check to see if it is currently being read from disk
			            if(!beingRead) { // if the tile is not being read from disk
			                tk = new TileKey(probeTile); // create tile record
			                diskReading.add(tk); // add the tile record to the disk reading table
			                queuedReads.add(tk); // add the tile to the disk reading queue
			                startDiskReads(); // ensure disk reading is in progress
			            }
	            	} // if on disk
	            	else { // not on disk or in memory 
	            		if(notAvailable.contains(probeTile)) {
					// This tile doesn't exist on the server, so return an unknown tile image
		                    tile = unavailableTile;

	            		} else {
				        tk = new TileKey(probeTile);
				        inFlight.add(tk);
				        queuedDownloads.add(tk);
				        startDownloads();
				}
	            	} // not on disk or in memory              	
	            } // on disk or not, not in memory
            } catch(Exception e) {
                e.printStackTrace();
                tile = unavailableTile;
                // tk is set only if this call created a record. Removing it from every queue lets
                // a later call retry the tile.
                if(tk != null) { // if a loader task was queued
                    queuedDownloads.remove(tk); // remove the tile from all possible queues
                    inFlight.remove(tk);
                    queuedReads.remove(tk);
                    diskReading.remove(tk);
                	}
            }
        }
        return tile;
    }
    
    final void startDownloads()
    {
        // Zero or negative when the limit is reached. Nothing more starts until a listener frees a
        // slot.
        int slots = maxDownloads - activeDownloads;
        if(slots > 0)
        {
            for(Iterator<TileKey> iterator = queuedDownloads.iterator(); slots > 0 && iterator.hasNext();) {
                TileKey tile = iterator.next();
                TileDownloadTask downloadTask = new TileDownloadTask(downloadListener, memoryCache, diskStore, tileUrlBase, running, serializer);
                downloadTask.execute(tile);
                // Locked because the listeners prune this list and cancelAll iterates it.
                synchronized(downloadTasks)
                {
                    downloadTasks.add(downloadTask);
                }
        		// The tile leaves the queue only once its task has been started.
        		iterator.remove();
                activeDownloads++;
                slots--;
            }
        }
    }

    final void startDiskReads()
    {
        int slots = 2 - activeReads;
        if(slots > 0)
        {
            for(Iterator<TileKey> iterator = queuedReads.iterator(); slots > 0 && iterator.hasNext();) {
                TileKey tile = iterator.next();
                DiskReadTask readTask = new DiskReadTask(this, readListener);
                readTask.execute(tile);
                synchronized(readTasks) {
                    readTasks.add(readTask);
                }
        		iterator.remove();
                activeReads++;
                slots--;
            }
        }
    }

    /**
     * Cancelled AsyncTasks get onCancelled instead of onPostExecute, so the listeners never
     * decrement the counters for them; they are reset to 0 here. notAvailable and both caches are
     * kept.
     */
    public final void cancelAll() {
	    synchronized(downloadTasks) {
	        for(int i = 0; i < downloadTasks.size(); i++) {
	            TileDownloadTask t = downloadTasks.get(i);
	            t.cancel(true);
	        }
	        downloadTasks.clear();
	    }
	    activeDownloads = 0;
	    synchronized(readTasks) {
	        for(int i = 0; i < readTasks.size(); i++) {
	            DiskReadTask t = readTasks.get(i);
	            t.cancel(true);
	        }
	
	        readTasks.clear();
	    }
    activeReads = 0;
    queuedDownloads.clear();
    inFlight.clear();
    queuedReads.clear();
    diskReading.clear();
    }
    
    /**
     * Only the memory cache is cleared. Tiles on disk are still found by getTile.
     */
    public final void clearMemory() {
    	memoryCache.clear();
    }
}
