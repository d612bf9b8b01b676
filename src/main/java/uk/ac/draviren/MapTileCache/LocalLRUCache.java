/*
 * Stores tiles as files under a per-codec folder in external storage and indexes them in memory by
 * TileKey with least-recently-used eviction. Files sit at root/zoom/x_y plus the codec's
 * extension, and the constructor scans this tree so tiles from earlier runs are found again. put
 * writes the file first and indexes it only on success. get looks up the path and has the codec
 * load it. Every removal from the index, by eviction or remove, deletes the file. After
 * construction, index access is synchronized on the map.
 */
package uk.ac.draviren.MapTileCache;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class LocalLRUCache
{
	/**
	 * Maps each key to its absolute file path. Access order means a get counts as a use.
	 */
	private LinkedHashMap<TileKey, String> entries = null;
    
    /**
     * Read on every insert, so a later change takes effect at the next put rather than at once.
     */
    public int maxEntries;    
    private TileSerializer codec;
    
    private String rootDir;
    private String subDir;

	public LocalLRUCache(String dirName, int maxEntries, TileSerializer serializer)
    {
        this.subDir = dirName;
        this.maxEntries = maxEntries;
        this.codec = serializer;

        File externalStorageDir = Environment.getExternalStorageDirectory();
    	// For example, dirName "dem" gives ".../Android/data/uk.ac.draviren/.tilecache/dem/".
    	this.rootDir = externalStorageDir.getAbsolutePath() + "/Android/data/uk.ac.draviren/.tilecache/";
        if (subDir != null) rootDir += subDir;
        if(!rootDir.endsWith("/")) rootDir += "/";
        
        // The third argument, true, selects access order, so the eldest entry is the least
        // recently used one.
        entries = new LinkedHashMap<TileKey, String>(maxEntries, 1.0f, true)
        {
        	private static final long serialVersionUID = 3884516619932793973L;

        	@Override
        	protected boolean removeEldestEntry(Map.Entry<TileKey, String> entry)
        	{
        		// Called after each insert. Once size exceeds maxEntries it drops the least recently
        		// used entry through remove, which deletes its file, and so returns false.
        		if (size() > LocalLRUCache.this.maxEntries) remove(entry.getKey());
        		return false;
        	}
        	
        	@Override
        	public String remove(Object tileKey)
        	{
        		// Goes through this override both for explicit removes and for eviction, so the
        		// file is deleted in both cases.
        		String value = super.remove(tileKey);
        		// Delete file from disk
        		if (value != null)
        		{
        			File tileFile = new File(value);
        			tileFile.delete();
        		}
        		return value;
        	}
        };

        indexExistingFiles();
    }
    
    private void indexExistingFiles()
    {
    	// populate "entries" from pre-existing tiles on SD card for fast access
    	File[] zoomFiles = new File(rootDir).listFiles();
    	if (zoomFiles != null)
    	{
			for (File dir : zoomFiles) 
			{
			    File[] imageFiles = dir.listFiles();
			    String zoom = dir.getName();
			    // A plain file in the root is no zoom folder.
			    if (imageFiles == null) continue;
			    
			    for (File imageFile : imageFiles)
			    {
			    	String fileName = imageFile.getName();
			    	// For example, "12_34.png" in folder "7" gives underscore 2 and dot 5, so
			    	// TileKey(12, 34, 7). A name without '_' or '.' throws
			    	// IndexOutOfBoundsException, which is caught. The extension is not checked.
			    	int underScorePos = fileName.indexOf('_');
			    	int dotPos = fileName.indexOf('.');
			    	
			    	try
			    	{
				    	int tileX = Integer.parseInt(fileName.substring(0, underScorePos));
				    	int tileY = Integer.parseInt(fileName.substring(underScorePos + 1, dotPos));
				    	int zoomInt = Integer.parseInt(zoom);
				    	TileKey tileKey = new TileKey(tileX, tileY, zoomInt);
				    	// If more files exist than maxEntries, each extra put evicts one entry and
				    	// deletes its file during the scan. Scan order sets which entries are
				    	// treated as eldest.
				    	entries.put(tileKey, imageFile.getAbsolutePath());
			    	}
			    	catch (NumberFormatException | IndexOutOfBoundsException n)
			    	{
			    		// ignore, just means it's not a tile file
			    	}
			    }
			}
    	}
    }

    public final boolean contains(TileKey tileKey)
    {
        synchronized (entries)
        {
            return entries.containsKey(tileKey);
        }
    }

    public final Object get(TileKey tileKey)
    {
    	String pathName = null;

        synchronized (entries)
        {
            pathName = entries.get(tileKey);
        }

        // For an unindexed key a null path reaches the codec, and DemCodec returns null for it.
        return codec.fromString(pathName);
    }

    public final void put(TileKey tileKey, Object object)
    {
    	// Always put to disk
    	File tileFile = new File(filePathFor(tileKey));
    	// Creates the zoom folder on first use.
    	tileFile.getParentFile().mkdirs();

		try (FileOutputStream fos = new FileOutputStream(tileFile))
		{
			codec.writeTo(object, fos);
			fos.flush();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return;
		}
		catch (IOException e)
		{
			// The partial file is deleted and the key no longer indexed.
			e.printStackTrace();
			remove(tileKey);
			return;
		}

        synchronized (entries)
        {
        	// An existing entry keeps its path, and containsKey does not count as an access, so a
        	// rewritten tile keeps its old recency. The copy stops later changes to the caller's
        	// key fields from altering the map key.
        	if (!entries.containsKey(tileKey))
        	{
	            TileKey copyTileKey = new TileKey(tileKey);
	            entries.put(copyTileKey, tileFile.getAbsolutePath());
        	}
        }
    }
    
	@Override
	public final String toString()
	{
		return "BGS_LOCALLRUCACHE";
	}

	/**
	 * The path is computed from the key, so the file is deleted even when the key was never
	 * indexed.
	 */
	public final void remove(TileKey tileKey)
	{
		File tileFile = new File(filePathFor(tileKey));
        synchronized (entries)
        {
        	if (entries.containsKey(tileKey))
        	{
	            entries.remove(tileKey);
        	}
        	
        	try
        	{
        		tileFile.delete();
        	}
        	catch (Exception e)
        	{
        		e.printStackTrace();
        	}
        }
	}
	
	private String filePathFor(TileKey tileKey)
	{
		// For example, zoom 7, x 12, y 34 and ".dat" give root + "7/12_34.dat".
		return rootDir + tileKey.zoom + "/" + tileKey.tileX + "_" + tileKey.tileY + codec.getKey();
	}
}
