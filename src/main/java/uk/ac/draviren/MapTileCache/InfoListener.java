/*
 * Receives InfoTask results on the main thread; onInfoUnavailable may receive null.
 */
package uk.ac.draviren.MapTileCache;

public interface InfoListener
{
	void onInfoReceived(GeologyInfo info); 
	void onInfoUnavailable(GeologyInfo info); 
	void onConnectionError();
}
