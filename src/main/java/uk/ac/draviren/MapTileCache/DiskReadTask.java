/*
 * Reads one cached tile from disk on a background thread and prepares it with the cache's
 * serializer. It also stores the prepared tile in the memory cache and reports the outcome to a
 * listener in onPostExecute.
 */
package uk.ac.draviren.MapTileCache;

import android.os.AsyncTask;

final class DiskReadTask extends AsyncTask<TileKey, Void, TileKey> {
    final TileCacheManager cache;
    /**
     * 0 means loaded and 1 means not found. It is set in readFromDisk and read in onPostExecute.
     */
    private int resultCode;
    private TileLoadListener readListener;

    public DiskReadTask(TileCacheManager tilecache, TileLoadListener listener)
    {
        resultCode = 0;
        cache = tilecache;
        readListener = listener;
    }

    @Override
    protected final TileKey doInBackground(TileKey... tiles)
    {
        return readFromDisk(tiles);
    }

    @Override
    protected final void onPostExecute(TileKey result)
    {
        // Any other code calls no listener method.
        switch(resultCode)
        {
        case 0:
            readListener.onTileLoaded(result);
            break;

        case 1:
            readListener.onTileNotFound(result);
            break;

        default:
			// do nothing
            break;
        }
    }

    private TileKey readFromDisk(TileKey tiles[])
    {
        // Only the first key is read; any further keys are ignored.
        TileKey tile = tiles[0];
        
       	Object rawObj = cache.diskStore.get(tile);
       	Object preparedObj;
        if(rawObj == null) {
            resultCode = 1;
            preparedObj = null;
            // A miss also drops the entry from the disk store.
            cache.diskStore.remove(tile);
        } else {
            resultCode = 0;
	        try {
	        	rawObj = cache.serializer.prepare(rawObj);
	            cache.memoryCache.put(tile, rawObj);
	            preparedObj = rawObj;
	        } catch(Exception e) {
	        	preparedObj = rawObj;
	            cache.diskStore.remove(tile);
	            resultCode = 1;
	            e.printStackTrace();
	        }
        }
        
        // The result travels back on the key itself, so listeners read tile.value.
        tile.value = preparedObj;
        return tile;
    }
}
