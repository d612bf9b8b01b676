/*
 * Downloads one tile on a background thread, stores it in both caches and reports the outcome to a
 * TileLoadListener. retrieveTile builds the URL from the key and decodes the response with the
 * codec. loadTile writes the raw tile to disk, puts the prepared form in memory and attaches that
 * prepared form to the returned key. A result code set in the background selects the listener
 * method that onPostExecute calls on the main thread.
 */
package uk.ac.draviren.MapTileCache;

import android.os.AsyncTask;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

final public class TileDownloadTask extends AsyncTask<TileKey, Void, TileKey>
{
	private int resultCode = 0;
	private final MemoryLRUCache memoryCache;
	private final LocalLRUCache diskCache;
	private TileLoadListener listener;
	private String baseUrl;
	private TileSerializer codec;
    private boolean authenticate;
    /**
     * Sent as the Authorization header only when authenticate is true.
     */
    private String authHeader = "Basic aXBob25lX3VzZXI6R2VvbG9neTJhbGw=";
	
	public TileDownloadTask(TileLoadListener listener, MemoryLRUCache memoryCache, LocalLRUCache diskCache, String baseUrl, boolean authenticate, TileSerializer codec)
	{
		this.listener = listener;
		this.diskCache = diskCache;
		this.memoryCache = memoryCache;
		this.baseUrl = baseUrl;
		this.authenticate = authenticate;
		this.codec = codec;
	}
	
	@Override
	protected final TileKey doInBackground(TileKey... params)
	{
		return loadTile(params);
	}
	
	@Override
	protected final void onPostExecute(TileKey tileKey)
	{
		switch (resultCode)
		{
		case 0: // success
			listener.onTileLoaded(tileKey);
			break;
	
		case 1: // could not load tile from server
			listener.onTileNotFound(tileKey);
			break;
			
		case 2: // connection error
			listener.onConnectionFailed(tileKey);
			break;

		default:
			break;
		}
	}
	
	private Object retrieveTile(TileKey tileKey) throws IOException
	{
	    HttpURLConnection connection = null;
        InputStream inputStream = null;			

		String url = baseUrl;
		
		// For example, zoom 7, y 255, x 16 and ".png" give "L07/R000000ff/C00000010.png". A
		// negative value prints as its two's-complement hex.
		url += "L" + String.format("%02d", tileKey.zoom) + "/";
		url += "R" + String.format("%08x", tileKey.tileY) + "/";
		url += "C" + String.format("%08x", tileKey.tileX) + codec.getKey();
		
		Object tile = null;
		
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			
	        if (authenticate) connection.addRequestProperty("Authorization", authHeader);
			
	        connection.connect();
			
			inputStream = connection.getInputStream();
			tile = codec.decode(inputStream);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// The original exception type is kept, so loadTile can tell a FileNotFoundException,
			// which HttpURLConnection uses for a 404, from other IO failures.
			throw e;
		}
		finally
		{
			if (inputStream != null)
			{
				inputStream.close();
			}
			
			if (connection != null)
			{
				connection.disconnect();
			}
		}

		return tile;
	}
	
	private TileKey loadTile(TileKey... params)
	{
		TileKey tileKey = params[0];
		// The returned key is a copy. Its value holds the prepared tile on success and otherwise
		// whatever value the input key carried.
		TileKey returnTileKey = new TileKey(tileKey);
		Object tile = null;
		
		try
		{
			tile = retrieveTile(tileKey);
	
			// When the task is cancelled nothing is cached. AsyncTask then calls onCancelled
			// instead of onPostExecute, so resultCode is never read.
			if (isCancelled())
			{
			}
			else if (tile == null)
			{
				resultCode = 1;
			}
			else
			{
				resultCode = 0;
				// The raw tile goes to disk before prepare, because DemCodec.prepare decrypts the
				// same object in place and writing afterwards would store the decrypted data.
				diskCache.put(tileKey, tile);
				Object tilePrepared = this.codec.prepare(tile);
				memoryCache.put(tileKey, tilePrepared); 
				returnTileKey.value = tilePrepared;
			}
		}
		catch (MalformedURLException e)
		{
			resultCode = 1;
		}
		catch (FileNotFoundException e1)
		{
			resultCode = 1;
		}
		catch (IOException e)
		{
			// Any other IOException counts as a connection failure.
			resultCode = 2;
		}
		catch (Exception e)
		{
			resultCode = 1;
			// Prepare failures land here, and removing the tile stops a file that cannot be
			// decoded from being served from disk later.
			diskCache.remove(tileKey);
			e.printStackTrace();
		}

		return returnTileKey;
	}
	
}
