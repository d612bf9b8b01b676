/*
 * Mutable byte holder that DemCodec reads into, stores and decrypts in place.
 */
package uk.ac.draviren.MapTileCache;

public final class TileBytes
{
	public byte[] bytes = null;
	public boolean valid = false;
}
