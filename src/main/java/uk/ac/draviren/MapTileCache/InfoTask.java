/*
 * Fetches geology info for one pixel point on a background thread and reports the outcome to an
 * InfoListener. doInBackground takes x and y as two Floats and downloads JSON from baseUrl with
 * them appended. It records a status code, and onPostExecute, on the main thread, maps that code
 * to a single listener call.
 */
package uk.ac.draviren.MapTileCache;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

final public class InfoTask extends AsyncTask<Float, Void, GeologyInfo>
{
    /**
     * 0 means success, 1 means no usable info and 2 means a connection error. The background work
     * sets it and onPostExecute reads it.
     */
    private int status = 0;
	private InfoListener listener;
	private String baseUrl;
	
	public InfoTask(InfoListener listener, String baseUrl)
	{
		this.listener = listener;
		this.baseUrl = baseUrl;
	}
	
	@Override
	protected final GeologyInfo doInBackground(Float... params)
	{
		return fetchInfo(params);
	}
	
	@Override
	protected final void onPostExecute(GeologyInfo info)
	{
		switch (status)
		{
		case 0: // success
			listener.onInfoReceived(info);
			break;
	
		case 1: // could not retrieve info from server
			listener.onInfoUnavailable(info);
			break;

		case 2: // connection error
			listener.onConnectionError();
			break;

		default:
			break;
		}
	}
	
	private GeologyInfo fetchInfo(Float... params)
	{
		// At least two Floats must be passed, x first and then y.
		float px = params[0];
		float py = params[1];
		
		GeologyInfo info = null;
		
		try
		{
			info = downloadInfo(baseUrl, px, py);

			if (info == null)
			{
				status = 1;
			}
			else
			{
				status = 0;
			}
		}
		catch (IOException e)
		{
			status = 2;
		}
		catch (Exception e)
		{
			// Other failures, such as a malformed URL or a runtime error, are reported as
			// unavailable info.
			status = 1;
			e.printStackTrace();
		}

		return info;
	}
	
	private static GeologyInfo downloadInfo(String baseUrl, float px, float py) throws IOException
	{
	    HttpURLConnection connection = null;
		BufferedReader reader = null;
        InputStream inputStream = null;			

		GeologyInfo info = null;
		
		try
		{
			String url = baseUrl;
			// Appends with "&", so baseUrl must already contain a query string. The int cast
			// truncates toward zero, so 12.7 gives 12 and -3.9 gives -3.
			url += "&x=" + (int)px + "&y=" + (int)py;
			
			connection = (HttpURLConnection) new URL(url).openConnection();
		    connection.connect();
		    
			inputStream = connection.getInputStream();
			// Uses the platform default charset, and lines are joined without separators, which
			// JSON parsing tolerates.
			reader = new BufferedReader(new InputStreamReader(inputStream),4096);
			
			StringBuilder sb = new StringBuilder();
			String line;
			
			while ((line = reader.readLine()) != null)
			{
				sb.append(line);
			}
			
			String json = sb.toString();

			info = new GeologyInfo(px, py, json);
		}
		finally
		{
			if (reader != null)
			{
				reader.close();
			}
			
			if (inputStream != null)
			{
				inputStream.close();
			}
			
			if (connection!= null)
			{
				connection.disconnect();
			}
		}

		return info;
	}
	
}
