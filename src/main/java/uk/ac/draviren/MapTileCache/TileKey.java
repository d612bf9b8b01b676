/*
 * Identifies a tile by column, row and zoom. equals and hashCode use only these three fields, so
 * the value payload never affects map lookups. The fields are mutable, which is why LocalLRUCache
 * indexes a copy.
 */
package uk.ac.draviren.MapTileCache;

public final class TileKey
{
	public int tileX;
	public int tileY;
	public int zoom;
	
	/**
	 * Payload carried with the key, such as the prepared tile that TileDownloadTask returns.
	 */
	public Object value;
	
	public TileKey(int tx, int ty, int z)
	{
		tileX = tx;
		tileY = ty;
		zoom = z;
		value = null;
	}

	public TileKey()
	{
	}

	public TileKey(TileKey tileKey)
	{
		this.tileX = tileKey.tileX;
		this.tileY = tileKey.tileY;
		this.zoom = tileKey.zoom;
		this.value = tileKey.value;
	}

	@Override
	public final String toString()
	{
		return "[x=" + tileX + ", y=" + tileY + ", zoom=" + zoom + "]";
	}

	@Override
	public final int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// For example, (1, 2, 3) gives 31·1 + 1 = 32, then 31·32 + 2 = 994, then 31·994 + 3 =
		// 30817.
		result = prime * result + tileX;
		result = prime * result + tileY;
		result = prime * result + zoom;
		return result;
	}

	@Override
	public final boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof TileKey))
			return false;
		TileKey other = (TileKey) obj;
		if (tileX != other.tileX)
			return false;
		if (tileY != other.tileY)
			return false;
		if (zoom != other.zoom)
			return false;
		return true;
	}
}
