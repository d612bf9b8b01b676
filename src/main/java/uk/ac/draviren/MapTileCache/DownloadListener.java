/*
 * Receives the results of TileDownloadTask and passes them to the cache's client callback. It then
 * frees that download's slot in TileCacheManager and starts more queued downloads.
 */
package uk.ac.draviren.MapTileCache;

import android.os.AsyncTask;

import java.util.Iterator;

final class DownloadListener implements TileLoadListener {

    final TileCacheManager cache;

    DownloadListener(TileCacheManager cache) {
        this.cache = cache;
    }

    /**
     * Removing the key from inFlight lets getTile look the tile up again. activeDownloads is
     * lowered before startDownloads so the freed slot is counted.
     */
    private void onDownloadFinished(TileKey tile) {
        if(tile != null) {
            cache.inFlight.remove(tile);
        }
        cache.activeDownloads = cache.activeDownloads - 1;
        synchronized(cache.downloadTasks) {
            for(Iterator<TileDownloadTask> iterator = cache.downloadTasks.iterator(); iterator.hasNext();) {
                TileDownloadTask task = iterator.next();
                if(task.getStatus() == AsyncTask.Status.FINISHED) {
                    iterator.remove();
                }
            }
        }
        cache.startDownloads();
    }

    @Override
    final public void onTileLoaded(TileKey tile) {
        cache.callback.onTileLoaded(tile);
        onDownloadFinished(tile);
    }

    @Override
    final public void onTileNotFound(TileKey tile) {
        // Recorded so later getTile calls return the unavailable tile without downloading again.
        // Connection failures are not recorded, so those tiles are requested again.
        cache.notAvailable.add(tile);
        cache.callback.onTileNotFound(tile);
        onDownloadFinished(tile);
    }

    @Override
    final public void onConnectionFailed(TileKey tile) {
        cache.callback.onConnectionFailed(tile);
        onDownloadFinished(tile);
    }
}
