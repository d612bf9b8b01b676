/*
 * Receives the results of DiskReadTask and passes loaded and not-found tiles on to the cache's
 * client callback. It then frees that read's slot in TileCacheManager and starts more queued
 * reads.
 */
package uk.ac.draviren.MapTileCache;

import android.os.AsyncTask;

import java.util.Iterator;

final class DiskReadListener implements TileLoadListener {

    final TileCacheManager cache;

    DiskReadListener(TileCacheManager cache) {
        this.cache = cache;
    }

    /**
     * Runs after each finished read. Removing the key from diskReading lets getTile queue it
     * again. activeReads is lowered before startDiskReads so the freed slot is counted.
     */
    private void onReadFinished(TileKey tile) {
        if(tile != null) {
            cache.diskReading.remove(tile);
        }
        cache.activeReads = cache.activeReads - 1;
        // Locked because startDiskReads and cancelAll also change readTasks under this lock.
        synchronized(cache.readTasks) {
            for(Iterator<DiskReadTask> iterator = cache.readTasks.iterator(); iterator.hasNext();) {
                DiskReadTask task = iterator.next();
                if(task.getStatus() == AsyncTask.Status.FINISHED) {
                    iterator.remove();
                }
            }
        }
        cache.startDiskReads();
    }

    @Override
    public final void onTileLoaded(TileKey tile)
    {
        cache.callback.onTileLoaded(tile);
        onReadFinished(tile);
    }

    @Override
    public final void onTileNotFound(TileKey tile)
    {
        cache.callback.onTileNotFound(tile);
        onReadFinished(tile);
    }

    /**
     * DiskReadTask only reports loaded or not found, so no disk read leads here.
     */
    @Override
    public final void onConnectionFailed(TileKey tile)
    {
    }
}
