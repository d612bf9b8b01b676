package uk.ac.draviren.MapTileCache;

/**
 * Used by controls that need to receive callbacks when tiles are either downloaded from the web or created from existing local data
 *
 */
public interface TileLoadListener {
	/**
	 * Called when the requested tile is successfully downloaded (or created from local data)
	 */
	void onTileLoaded(TileKey tile);
	
	/**
	 * Called when the requested tile is not found on the server
	 */
	void onTileNotFound(TileKey tile);
	
	/**
	 * Called when the internet connection fails
	 */
	void onConnectionFailed(TileKey tile);
}
