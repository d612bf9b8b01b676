package uk.ac.draviren.iGeology3D;

/**
 * Updates map area and zoom from the current bounds
 */
final class MapUpdateRunnable implements Runnable {
    
    final MainActivity activity;
    
    MapUpdateRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity.logTag();
        // Both loaders are cleared before the new bounds are read and their tiles requested.
        activity.heightLoader.clear();
        activity.imageLoader.clear();
        BoundingBox bounds = activity.area.getBounds();
        activity.resetView();
        activity.zoomLevel = MainActivity.refinedZoomLevel(bounds) + MainActivity.zoomOffset(bounds);
        activity.applyZoom(activity.zoomLevel);
        // Reset so that a connection failure during these requests shows the network dialog again.
        activity.networkDialogShown = false;
        activity.requestHeightTiles(bounds);
        activity.requestImageTiles(bounds);
        MainActivity.logTag();
    }    
}
