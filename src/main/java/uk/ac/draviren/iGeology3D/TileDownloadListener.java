package uk.ac.draviren.iGeology3D;

import uk.ac.draviren.MapTileCache.TileBytes;
import uk.ac.draviren.MapTileCache.TileKey;
import uk.ac.draviren.MapTileCache.TileLoadListener;

/**
 * Handles results of DEM tile loads
 */
final class TileDownloadListener
implements TileLoadListener {
    
    final MainActivity activity;
    
    TileDownloadListener(MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onTileLoaded(TileKey key) {
        
        // Store new tile in digital elevation model grid
        // key.value must be a TileBytes for DEM tiles; otherwise the cast throws
        // ClassCastException.
        activity.drawDemTile((TileBytes)key.value, key.tileX, key.tileY);
        // Every outcome, whether loaded, not found or failed, calls onTileLoaded exactly
        // once.
        activity.onTileLoaded();
    }
    
    @Override
    public void onTileNotFound(TileKey key) {
        // No user action needed
        activity.onTileLoaded();
    }
    
    @Override
    public void onConnectionFailed(TileKey key) {
        activity.onTileLoaded();
        // Show dialog on first failure only
        if (!activity.networkDialogShown) {
            activity.showDialog(3);
            // MapUpdateRunnable clears this flag, so the dialog can appear once again after each
            // map update.
            activity.networkDialogShown = true;
        }
    }
}
