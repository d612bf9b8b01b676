/*
 * Holds ready-to-use tiles in memory in access order, evicting the least recently used beyond
 * maxSize. Each tile removed by eviction, remove or clear is passed to the codec's release. All
 * access after construction is synchronized on the map.
 */
package uk.ac.draviren.MapTileCache;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MemoryLRUCache
{
	private LinkedHashMap<TileKey, Object> map = null;
    
    int maxSize;

    TileSerializer codec;
    
	public MemoryLRUCache(int maxSize, TileSerializer serializer)
    {
        this.maxSize = maxSize;
		this.codec = serializer;

		// Subtract a few as we can't use them all
		maxSize = (int) (Runtime.getRuntime().maxMemory() / 1000000L - 6L);
		this.maxSize = Math.min(maxSize, this.maxSize);
		
        map = new LinkedHashMap<TileKey, Object>(this.maxSize, .75F, true)
        {
        	private static final long serialVersionUID = -5835954579726945481L;

        	@Override
        	protected boolean removeEldestEntry(Map.Entry<TileKey, Object> entry)
        	{
        		// Evicts through remove, so the evicted tile is released, and so returns false.
        		if (size() > MemoryLRUCache.this.maxSize) remove(entry.getKey());
        		return false;
        	}
        	
        	@Override
        	public Object remove(Object tileKey)
        	{
        		Object object = super.remove(tileKey);
        		
        		if(object != null)
        		{	
        			codec.release(object);
        		}
        		
        		return object;
        	}
        };
    }

    public final Object get(TileKey key)
    {
        Object image;

        synchronized (map)
        {
            image = map.get(key);
        }

        return image;
    }

    public final void put(TileKey tileKey, Object image)
    {
        synchronized (map)
        {
            map.put(tileKey, image);
        }
    }
    
	@Override
	public final String toString()
	{
		return "BGS_MEMORYCACHE";
	}

	/**
	 * map.clear does not go through the remove override, so each tile is released exactly once
	 * here.
	 */
	public final void clear() {
    	synchronized (map) {
			for (Object bitmap : map.values()) {
				codec.release(bitmap);
			}
			map.clear();
		}
	}
}
