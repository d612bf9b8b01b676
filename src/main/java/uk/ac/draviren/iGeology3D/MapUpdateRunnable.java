package uk.ac.draviren.iGeology3D;

/**
 * Reloads the map and terrain tiles for the current terrain bounds
 */
final class MapUpdateRunnable implements Runnable {
    
    final MainActivity activity;
    
    MapUpdateRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Both caches are cancelled before the new bounds are read and their tiles requested.
        activity.demTileCache.cancelAll();
        activity.mapTileCache.cancelAll();
        BoundingBox bounds = activity.mapRenderer.getTerrainBounds();
        activity.tilesLoaded = 0;
        activity.tilesTotal = MainActivity.countMapTiles(bounds) + MainActivity.countDemTiles(bounds);
        activity.showLoadingProgress(activity.tilesTotal);
        // Reset so that a connection failure during these requests shows the network dialog again.
        activity.networkDialogShown = false;
        activity.requestDemTiles(bounds);
        activity.requestMapTiles(bounds);
    }    
}
