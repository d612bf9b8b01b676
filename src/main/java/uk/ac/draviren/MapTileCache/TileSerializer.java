package uk.ac.draviren.MapTileCache;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Converts tiles between disk, stream and in-memory forms. DiskReadTask calls prepare on whatever
 * the disk cache returns, before the result enters the memory cache. If prepare throws, the tile
 * is reported as not found and its disk copy is dropped.
 */
public interface TileSerializer {

    String getKey();
    
	/** <p>creates a tile object from its string form
	 * @param s - the tile data as a string
	 * @return The callers object type (e.g Map, Image, Bitmap etc)
	 */
	public Object fromString(String s);

	/** 
	 * <p>user code should notify the TileSerializer that the object is no longer used
	 * <p>non-singleton implementations should clean up any resources that were allocated during the lifetime of the object
	 * @param obj - the tile object
	 */
	public void release(Object obj);

	/** 
	 * <p>Writes the tile data to disk as a binary stream
	 * @param obj - the tile object
	 * @param dest - the opened stream to write the tile data to
	 */
	public void writeTo(Object obj, FileOutputStream dest);

	/**
	 * Converts serialized tile data into a tile object
	 * @param tileDataAsStream - the serialized tile data as a stream
	 * @return the tile object
	 */
	public Object decode(InputStream tileDataAsStream);

	/**
	 * <p>Allocates any memory/resources required by the tile data.
     * @param rawImage - the tile object as read from disk
     * @return the prepared data
     */
	public Object prepare(Object rawImage);
	
}
