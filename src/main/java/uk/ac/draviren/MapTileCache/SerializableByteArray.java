/*
 * Serializable wrapper whose data field holds the payload DemCodec reads from decrypted, gunzipped
 * tiles.
 */
package uk.ac.draviren.MapTileCache;

import java.io.Serializable;

public class SerializableByteArray implements Serializable
{
	private static final long serialVersionUID = 7960724499743909080L;
	
	public byte[] data;
}
