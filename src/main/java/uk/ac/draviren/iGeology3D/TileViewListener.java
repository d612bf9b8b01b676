package uk.ac.draviren.iGeology3D;

import android.graphics.Bitmap;

import uk.ac.draviren.MapTileCache.TileKey;
import uk.ac.draviren.MapTileCache.TileLoadListener;

/**
 * Forwards tile results to MainActivity. Every outcome calls onTileLoaded so the progress is counted.
 */
final class TileViewListener implements TileLoadListener {
	
	final MainActivity activity;

    TileViewListener(MainActivity activity) {
    	this.activity = activity;
    }

    @Override
    final public void onTileLoaded(TileKey tile) {
        // Assumes the prepared tile value is a Bitmap; any other type throws ClassCastException.
        activity.drawTile((Bitmap)tile.value, tile.tileX, tile.tileY);
        activity.onTileLoaded();
    }

    @Override
    final public void onTileNotFound(TileKey tile) {
        activity.drawTile(activity.unknownBitmap, tile.tileX, tile.tileY);
        activity.onTileLoaded();
    }

    @Override
    final public void onConnectionFailed(TileKey tile) {
        activity.onTileLoaded();
        // only report the first connection failure
        if(!activity.networkDialogShown) {
	        // Later failures stay silent while networkDialogShown is true.
	        activity.showDialog(3);
	        activity.networkDialogShown=true;
        }
    }
}
